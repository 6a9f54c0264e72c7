package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.melmelor.toupview.TpConst;

/**
 * A row with one line sample per TpConst.GRAPHIC_THICKNESS, in enum order. A tap marks the entry
 * and sends its index as msg.what to the handler; scrollTo(index) marks one without sending.
 */
public class ThicknessPicker extends LinearLayout {
    private Handler mHandler;

    public ThicknessPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        TpConst.GRAPHIC_THICKNESS[] widths = TpConst.GRAPHIC_THICKNESS.values();
        for (int i = 0; i < widths.length; i++) {
            final int index = i;
            final float width = widths[i].width * density;
            View entry = new View(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(width);
                    float y = getHeight() / 2f, pad = getWidth() / 5f;
                    canvas.drawLine(pad, y, getWidth() - pad, y, paint);
                    if (isActivated()) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(2 * density);
                        canvas.drawRect(density, density, getWidth() - density, getHeight() - density, paint);
                    }
                }
            };
            entry.setContentDescription(widths[i].name());
            entry.setOnClickListener(v -> {
                scrollTo(index);
                if (mHandler != null)
                    mHandler.sendEmptyMessage(index);
            });
            addView(entry, new LayoutParams(0, (int) (36 * density), 1f));
        }
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /** Shows entry index as the chosen one. */
    public void scrollTo(int index) {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setActivated(i == index);
    }
}
