/*
 * Draws the colour entries of the picker row: each is a filled disc in its GRAPHIC_LINECOLOR
 * colour, ringed in white when chosen.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.melmelor.toupview.TpConst;

/**
 * The colour picker: one swatch per TpConst.GRAPHIC_LINECOLOR.
 */
public class ColorPicker extends EntryPicker {

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs, TpConst.GRAPHIC_LINECOLOR.values());
    }

    @Override
    void drawEntry(Canvas canvas, Paint paint, int index, float w, float h, boolean chosen) {
        // r is half the shorter side, so the disc and ring stay inside the entry: a 36 x 36 dp
        // entry gets a 10.8 dp disc and a ring at 16 dp.
        float r = Math.min(w, h) / 2f;
        paint.setColor(TpConst.GRAPHIC_LINECOLOR.values()[index].color);
        canvas.drawCircle(w / 2f, h / 2f, r * 0.6f, paint);
        if (chosen) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * mDensity);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(w / 2f, h / 2f, r - 2 * mDensity, paint);
        }
    }
}
