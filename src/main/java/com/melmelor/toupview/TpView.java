package com.melmelor.toupview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The live picture (gl_view). The picture is fitted into the view keeping its aspect (the fit
 * rectangle, GL coordinates -1..1, y up), then zoomed by mScale about the view centre and moved by
 * mTrans. mTrans is in view pixels with y up, the units of trans(). An image pixel (ix, iy) of a
 * w x h picture shows at view pixel
 * (W / 2 + tx + s * f * (ix - w / 2), H / 2 - ty + s * f * (iy - h / 2)), f = min(W / w, H / h).
 */
public class TpView extends GLSurfaceView {
    public static final float MIN_SCALE = 1.0f, MAX_SCALE = 4.0f;
    final TpRender mRender;
    private final Point mVideoSize = new Point();
    private float mScale = 1.0f;
    private final PointF mTrans = new PointF();

    public TpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        mRender = new TpRender(this);
        setRenderer(mRender);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setOnCreateListener(TpRender.OnCreateListener listener) {
        mRender.setOnCreateListener(listener);
    }

    public synchronized void setCurrentVideoSize(int width, int height) {
        mVideoSize.set(width, height);
    }

    public synchronized Point getCurrentVideoSize() {
        return new Point(mVideoSize);
    }

    /**
     * Zooms by delta about the focus (x, y) in GL coordinates, keeping the scale in
     * [MIN_SCALE, MAX_SCALE].
     */
    public synchronized void scale(float delta, float x, float y) {
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScale * delta));
        delta = target / mScale;
        float fx = x * getWidth() / 2, fy = y * getHeight() / 2;
        mTrans.set(delta * (mTrans.x - fx) + fx, delta * (mTrans.y - fy) + fy);
        mScale = target;
    }

    public synchronized void trans(float dx, float dy) {
        mTrans.offset(dx, dy);
    }

    public void zoom() {
        requestRender();
    }

    /**
     * Keeps the picture covering the view where it is larger than the view, and centred where it
     * is smaller.
     */
    public synchronized void constrainTranslation() {
        RectF fit = getFitRect();
        float limX = Math.max(0, (fit.right * mScale - 1) * getWidth() / 2);
        float limY = Math.max(0, (fit.bottom * mScale - 1) * getHeight() / 2);
        mTrans.set(Math.max(-limX, Math.min(limX, mTrans.x)), Math.max(-limY, Math.min(limY, mTrans.y)));
    }

    public synchronized void resetMatrix() {
        mScale = 1.0f;
        mTrans.set(0, 0);
        requestRender();
    }

    public synchronized float getScale() {
        return mScale;
    }

    public synchronized PointF getTranslation() {
        return new PointF(mTrans.x, mTrans.y);
    }

    public void setMagnifierRect(float left, float right, float top, float bottom) {
        TpLib.getInstance().setMagnifierRect(left, right, top, bottom);
        requestRender();
    }

    /**
     * The picture's aspect-fit rectangle in GL coordinates (the whole view while the size is
     * unknown).
     */
    synchronized RectF getFitRect() {
        if (mVideoSize.x <= 0 || mVideoSize.y <= 0 || getWidth() <= 0 || getHeight() <= 0)
            return new RectF(-1, -1, 1, 1);
        float r = ((float) mVideoSize.x / mVideoSize.y) / ((float) getWidth() / getHeight());
        return r > 1 ? new RectF(-1, -1 / r, 1, 1 / r) : new RectF(-r, -1, r, 1);
    }

    /**
     * The zoom/pan transform in GL coordinates.
     */
    synchronized Matrix getGlMatrix() {
        Matrix matrix = new Matrix();
        matrix.setScale(mScale, mScale);
        if (getWidth() > 0 && getHeight() > 0)
            matrix.postTranslate(mTrans.x * 2 / getWidth(), mTrans.y * 2 / getHeight());
        return matrix;
    }
}
