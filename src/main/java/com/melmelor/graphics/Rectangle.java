/*
 * Dragging corner 2 or 3 writes its coordinates into points 0 and 1, then onPointsChanged rebuilds
 * 2 and 3 from them. Drawing sorts the corners with min and max; the info divides bounds times
 * zoom by the calibration scale; a hit test maps the bounds into view pixels.
 */
package com.melmelor.graphics;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.melmelor.graphics.component.KeyButton;
import com.melmelor.toupview.TpConst;

import java.util.Locale;

/**
 * An axis-aligned rectangle. Key points 0 and 1 are opposite corners and define it; 2 and 3 are
 * the other two corners, kept in step, so any corner can be dragged to resize. Its info gives
 * width and height.
 */
public class Rectangle extends BaseShape {
    /** Info formats (value, unit); GraphicLayer.reloadStringResource sets them from resources. */
    public static String sFmtWidth = "W: %.2f %s", sFmtHeight = "H: %.2f %s";

    public Rectangle(float left, float top, float right, float bottom) {
        // Key point order: (left, top), (right, bottom), (right, top), (left, bottom).
        super(left, top, right, bottom, right, top, left, bottom);
    }

    @Override
    public TpConst.SHAPE_TYPE getType() {
        return TpConst.SHAPE_TYPE.TYPE_RECTANGLE;
    }

    @Override
    protected BaseShape create() {
        return new Rectangle(0, 0, 0, 0);
    }

    @Override
    protected void onPointsChanged() {
        KeyButton a = mKeyPoints.get(0), b = mKeyPoints.get(1);
        mKeyPoints.get(2).getPt().set(b.getPt().x, a.getPt().y);
        mKeyPoints.get(3).getPt().set(a.getPt().x, b.getPt().y);
    }

    @Override
    public void moveKey(int index, float x, float y) {
        // Corner 2 owns point 1's x and point 0's y: moving it to (50, 10) sets those, and
        // onPointsChanged then puts corner 2 at (50, 10).
        if (index == 2) {
            mKeyPoints.get(1).getPt().x = x;
            mKeyPoints.get(0).getPt().y = y;
        } else if (index == 3) {
            mKeyPoints.get(0).getPt().x = x;
            mKeyPoints.get(1).getPt().y = y;
        } else {
            mKeyPoints.get(index).getPt().set(x, y);
        }
        onPointsChanged();
    }

    @Override
    protected void drawShape(Canvas canvas, float[] p, Paint paint) {
        // Dragged corners can cross, so min and max give the rectangle whichever way round they
        // lie.
        canvas.drawRect(Math.min(p[0], p[2]), Math.min(p[1], p[3]), Math.max(p[0], p[2]), Math.max(p[1], p[3]), paint);
    }

    @Override
    protected String[] buildInfo(float scale, String unit) {
        RectF r = getBounds();
        // A width of 100 image pixels at zoom 2 and scale 4 pixels per unit gives 50 units.
        return new String[]{
                String.format(Locale.US, sFmtWidth, r.width() * mZoom / scale, unit),
                String.format(Locale.US, sFmtHeight, r.height() * mZoom / scale, unit)};
    }

    @Override
    public boolean contains(float x, float y, Matrix matrix, float tolerance) {
        RectF r = new RectF();
        matrix.mapRect(r, getBounds());
        // A negative inset grows the rect by tolerance on each side, so any touch inside it or
        // near an edge counts.
        r.inset(-tolerance, -tolerance);
        return r.contains(x, y);
    }
}
