package com.melmelor.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.melmelor.graphics.component.KeyButton;
import com.melmelor.toupview.TpConst;

import java.util.ArrayList;
import java.util.List;

/**
 * A measuring shape. Its key points are in image coordinates; draw maps them through the view
 * matrix, so line width and text keep their screen size at any zoom. mZoom turns image pixels
 * into pixels of the captured picture (GraphicLayer.setZoom).
 */
public abstract class BaseShape {
    public interface OnTouchUpListener {
        void touchUp(BaseShape shape);
    }

    /** Info text size in dp. */
    private static final float TEXT_SIZE = 14f;
    protected final List<KeyButton> mKeyPoints = new ArrayList<>();
    private TpConst.GRAPHIC_LINECOLOR mLineColor = TpConst.GRAPHIC_LINECOLOR.values()[0];
    private TpConst.GRAPHIC_THICKNESS mThickness = TpConst.GRAPHIC_THICKNESS.values()[0];
    private boolean mInfoVisible = true;
    protected float mZoom = 1f;
    private String[] mInfo = new String[0];
    private OnTouchUpListener mTouchUpListener;

    protected BaseShape(float... pts) {
        for (int i = 0; i + 1 < pts.length; i += 2)
            mKeyPoints.add(new KeyButton(pts[i], pts[i + 1]));
    }

    public abstract TpConst.SHAPE_TYPE getType();

    /** A new shape of this kind, with placeholder points. */
    protected abstract BaseShape create();

    /** A new shape of the same kind with the same points, properties, zoom and info. */
    public BaseShape copy() {
        BaseShape s = create().set(this);
        s.mZoom = mZoom;
        s.mInfo = mInfo;
        return s;
    }

    /** Draws the outline from the key points mapped to view coordinates (x0, y0, x1, y1, ...). */
    protected abstract void drawShape(Canvas canvas, float[] viewPts, Paint paint);

    /** Info lines for lengths given in picture pixels per unit (scale) and the unit's name. */
    protected abstract String[] buildInfo(float scale, String unit);

    /** True when view point (x, y) touches the shape, within tolerance view pixels. */
    public abstract boolean contains(float x, float y, Matrix matrix, float tolerance);

    public List<KeyButton> getKeyPoint() {
        return mKeyPoints;
    }

    public float[] getPoints() {
        float[] pts = new float[mKeyPoints.size() * 2];
        for (int i = 0; i < mKeyPoints.size(); i++) {
            pts[2 * i] = mKeyPoints.get(i).getPt().x;
            pts[2 * i + 1] = mKeyPoints.get(i).getPt().y;
        }
        return pts;
    }

    public void setPoints(float[] pts) {
        for (int i = 0; i < mKeyPoints.size() && 2 * i + 1 < pts.length; i++)
            mKeyPoints.get(i).getPt().set(pts[2 * i], pts[2 * i + 1]);
        onPointsChanged();
    }

    /** Lets a shape keep dependent key points in step with the ones that define it. */
    protected void onPointsChanged() {
    }

    /** Drags key point index to image point (x, y). */
    public void moveKey(int index, float x, float y) {
        mKeyPoints.get(index).getPt().set(x, y);
        onPointsChanged();
    }

    public void move(float dx, float dy) {
        for (KeyButton k : mKeyPoints)
            k.getPt().offset(dx, dy);
    }

    /** Maps every key point through m (scaling to another picture size, mirroring). */
    public void transform(Matrix m) {
        float[] pts = getPoints();
        m.mapPoints(pts);
        setPoints(pts);
    }

    /** Bounds of the key points in image coordinates. */
    public RectF getBounds() {
        float[] p = getPoints();
        RectF r = new RectF(p[0], p[1], p[0], p[1]);
        for (int i = 2; i + 1 < p.length; i += 2)
            r.union(p[i], p[i + 1]);
        return r;
    }

    public TpConst.GRAPHIC_LINECOLOR getLineColor() {
        return mLineColor;
    }

    public void setLineColor(TpConst.GRAPHIC_LINECOLOR color) {
        mLineColor = color;
    }

    public TpConst.GRAPHIC_THICKNESS getThickness() {
        return mThickness;
    }

    public void setThickness(TpConst.GRAPHIC_THICKNESS thickness) {
        mThickness = thickness;
    }

    public boolean isInfoVisible() {
        return mInfoVisible;
    }

    public void setInfoVisible(boolean visible) {
        mInfoVisible = visible;
    }

    /** Picture pixels per image pixel, used by the info text and Calibration.getLength. */
    public void setZoom(float zoom) {
        mZoom = zoom;
    }

    public void updateInfo(float scale, String unit) {
        mInfo = buildInfo(scale, unit);
    }

    public void setTouchUpListener(OnTouchUpListener listener) {
        mTouchUpListener = listener;
    }

    /** Called by the layer when a finger that moved this shape lifts. */
    public void touchUp() {
        if (mTouchUpListener != null)
            mTouchUpListener.touchUp(this);
    }

    /** Copies points, colour, thickness and info flag of a shape of the same kind; returns this. */
    public BaseShape set(BaseShape other) {
        setPoints(other.getPoints());
        mLineColor = other.mLineColor;
        mThickness = other.mThickness;
        mInfoVisible = other.mInfoVisible;
        return this;
    }

    /**
     * Draws the shape through matrix (image to canvas coordinates); density scales line width,
     * handles and text. A selected shape shows its key points.
     */
    public void draw(Canvas canvas, Matrix matrix, float density, boolean selected) {
        float[] pts = getPoints();
        matrix.mapPoints(pts);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mLineColor.color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mThickness.width * density);
        drawShape(canvas, pts, paint);
        if (selected) {
            for (KeyButton k : mKeyPoints)
                k.draw(canvas, matrix, paint, density);
        }
        if (mInfoVisible && mInfo.length > 0) {
            RectF r = new RectF();
            matrix.mapRect(r, getBounds());
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(TEXT_SIZE * density);
            paint.setShadowLayer(2 * density, 0, 0, Color.BLACK);
            float y = r.bottom + (KeyButton.RADIUS + 2) * density;
            for (String line : mInfo) {
                y += paint.getTextSize();
                canvas.drawText(line, r.left, y, paint);
            }
        }
    }
}
