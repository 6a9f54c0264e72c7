package com.melmelor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows one picture with its own zoom and pan. At scale 1 the picture fits the view, centred with
 * its aspect kept. The state is the scale (1..MAX_SCALE) and the translation of the picture's
 * centre from the view's centre in view pixels, y up. An image pixel (ix, iy) of a picture iw x ih
 * lands at view pixel
 * x = W/2 + t.x + (ix - iw/2) * k, y = H/2 - t.y + (iy - ih/2) * k, with k = min(W/iw, H/ih) * scale.
 * Along each axis the picture is centred while it is smaller than the view; otherwise it always
 * covers the view, so an edge stops exactly at the view's edge.
 */
public class BitmapView extends View {
    private static final float MAX_SCALE = 8f;
    private Bitmap mBitmap;
    private float mScale = 1f;
    private final PointF mTrans = new PointF();
    private final Matrix mMatrix = new Matrix();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public BitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the zoom and pan, so a full picture that replaces its preview of the same aspect stays
     * where the preview was.
     */
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        constrain();
        invalidate();
    }

    public void resetMatrix() {
        mScale = 1f;
        mTrans.set(0, 0);
        invalidate();
    }

    /**
     * Scales by factor around the focus point (view pixels, y down), within 1..MAX_SCALE.
     */
    public void onScale(float factor, float focusX, float focusY) {
        float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
        float k = scale / mScale;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The picture's centre moves away from the focus by k, so the point under the focus stays.
        mTrans.set(focusX + (cx + mTrans.x - focusX) * k - cx, cy - (focusY + (cy - mTrans.y - focusY) * k));
        mScale = scale;
        constrain();
        invalidate();
    }

    /**
     * Moves the picture by dx to the right and dy upward, in view pixels.
     */
    public void trans(float dx, float dy) {
        mTrans.offset(dx, dy);
        constrain();
        invalidate();
    }

    public float getScale() {
        return mScale;
    }

    public PointF getTranslation() {
        return new PointF(mTrans.x, mTrans.y);
    }

    /**
     * The picture's rectangle in view pixels (the whole view while there is no picture).
     */
    public RectF getMatrixRectF() {
        PointF size = scaledSize();
        float left = (getWidth() - size.x) / 2 + mTrans.x;
        float top = (getHeight() - size.y) / 2 - mTrans.y;
        return new RectF(left, top, left + size.x, top + size.y);
    }

    private PointF scaledSize() {
        float w = getWidth(), h = getHeight();
        if (mBitmap != null && mBitmap.getWidth() > 0 && mBitmap.getHeight() > 0) {
            float iw = mBitmap.getWidth(), ih = mBitmap.getHeight();
            // The fitted side is set to the view's side itself, so at scale 1 it matches exactly.
            if (iw * h >= ih * w) h = ih * w / iw;
            else w = iw * h / ih;
        }
        return new PointF(w * mScale, h * mScale);
    }

    private void constrain() {
        PointF size = scaledSize();
        float maxX = Math.max(0, (size.x - getWidth()) / 2);
        float maxY = Math.max(0, (size.y - getHeight()) / 2);
        mTrans.set(Math.max(-maxX, Math.min(maxX, mTrans.x)), Math.max(-maxY, Math.min(maxY, mTrans.y)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        constrain();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) return;
        RectF rect = getMatrixRectF();
        mMatrix.setScale(rect.width() / mBitmap.getWidth(), rect.height() / mBitmap.getHeight());
        mMatrix.postTranslate(rect.left, rect.top);
        canvas.drawBitmap(mBitmap, mMatrix, mPaint);
    }
}
