/*
 * Draws the thickness entries: a white horizontal line stroked at the GRAPHIC_THICKNESS width,
 * with a white frame around the chosen entry.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.melmelor.toupview.TpConst;

/**
 * The thickness picker: one line sample per TpConst.GRAPHIC_THICKNESS.
 */
public class ThicknessPicker extends EntryPicker {

    public ThicknessPicker(Context context, AttributeSet attrs) {
        super(context, attrs, TpConst.GRAPHIC_THICKNESS.values());
    }

    @Override
    void drawEntry(Canvas canvas, Paint paint, int index, float w, float h, boolean chosen) {
        paint.setColor(Color.WHITE);
        // The width is taken in dp; for example, THICK (6) on a density-2 screen strokes 12
        // pixels.
        paint.setStrokeWidth(TpConst.GRAPHIC_THICKNESS.values()[index].width * mDensity);
        // The line spans the middle three fifths of the entry.
        canvas.drawLine(w / 5f, h / 2f, w - w / 5f, h / 2f, paint);
        if (chosen) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * mDensity);
            // Inset by one dp so the two-dp frame stroke, centred on its edge, stays fully inside
            // the entry.
            canvas.drawRect(mDensity, mDensity, w - mDensity, h - mDensity, paint);
        }
    }
}
