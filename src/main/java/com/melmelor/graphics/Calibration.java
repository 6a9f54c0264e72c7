package com.melmelor.graphics;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.melmelor.toupview.TpConst;

/**
 * The calibration line: two end key points with short ticks across each end. Its length, in
 * pixels of the captured picture, is divided by the real length the user enters.
 */
public class Calibration extends BaseShape {

    public Calibration(float x0, float y0, float x1, float y1) {
        super(x0, y0, x1, y1);
    }

    @Override
    public TpConst.SHAPE_TYPE getType() {
        return TpConst.SHAPE_TYPE.TYPE_CALIBRATION;
    }

    @Override
    protected BaseShape create() {
        return new Calibration(0, 0, 0, 0);
    }

    /** Drawn length in image pixels, scaled by the zoom to pixels of the captured picture. */
    public double getLength() {
        float[] p = getPoints();
        return Math.hypot(p[2] - p[0], p[3] - p[1]) * mZoom;
    }

    @Override
    protected void drawShape(Canvas canvas, float[] p, Paint paint) {
        canvas.drawLine(p[0], p[1], p[2], p[3], paint);
        double len = Math.hypot(p[2] - p[0], p[3] - p[1]);
        if (len == 0)
            return;
        // Unit normal times half a tick (4 line widths).
        float tick = paint.getStrokeWidth() * 4;
        float nx = (float) (-(p[3] - p[1]) / len) * tick, ny = (float) ((p[2] - p[0]) / len) * tick;
        canvas.drawLine(p[0] - nx, p[1] - ny, p[0] + nx, p[1] + ny, paint);
        canvas.drawLine(p[2] - nx, p[3] - ny, p[2] + nx, p[3] + ny, paint);
    }

    @Override
    protected String[] buildInfo(float scale, String unit) {
        return new String[0];
    }

    @Override
    public boolean contains(float x, float y, Matrix matrix, float tolerance) {
        float[] p = getPoints();
        matrix.mapPoints(p);
        float dx = p[2] - p[0], dy = p[3] - p[1];
        float len2 = dx * dx + dy * dy;
        // Distance from (x, y) to the segment: project, clamp to the ends, measure.
        float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - p[0]) * dx + (y - p[1]) * dy) / len2));
        return Math.hypot(x - (p[0] + t * dx), y - (p[1] + t * dy)) <= tolerance;
    }
}
