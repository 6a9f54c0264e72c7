package com.melmelor.graphics.component;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

/**
 * A key point of a shape (a corner or an end) in image coordinates. The selected shape draws its
 * key points as handles; dragging a handle reshapes the shape.
 */
public class KeyButton {
    /** Handle radius in dp. */
    public static final float RADIUS = 6f;
    private final PointF mPt;

    public KeyButton(float x, float y) {
        mPt = new PointF(x, y);
    }

    public PointF getPt() {
        return mPt;
    }

    /** Maps the point through the view matrix into view coordinates. */
    private float[] toView(Matrix matrix) {
        float[] p = {mPt.x, mPt.y};
        matrix.mapPoints(p);
        return p;
    }

    /** True when view point (x, y) lies within tolerance (view pixels) of this key point. */
    public boolean hit(float x, float y, Matrix matrix, float tolerance) {
        float[] p = toView(matrix);
        return Math.hypot(p[0] - x, p[1] - y) <= tolerance;
    }

    public void draw(Canvas canvas, Matrix matrix, Paint paint, float density) {
        float[] p = toView(matrix);
        Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(p[0], p[1], RADIUS * density, paint);
        paint.setStyle(style);
    }
}
