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
 * A row with one swatch per TpConst.GRAPHIC_LINECOLOR, in enum order. A tap marks the swatch and
 * sends its index as msg.what to the handler; scrollTo(index) marks one without sending.
 */
public class ColorPicker extends LinearLayout {
    private Handler mHandler;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        TpConst.GRAPHIC_LINECOLOR[] colors = TpConst.GRAPHIC_LINECOLOR.values();
        for (int i = 0; i < colors.length; i++) {
            final int index = i;
            final int color = colors[i].color;
            View entry = new View(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    float r = Math.min(getWidth(), getHeight()) / 2f;
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(color);
                    canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r * 0.6f, paint);
                    if (isActivated()) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(2 * density);
                        paint.setColor(Color.WHITE);
                        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r - 2 * density, paint);
                    }
                }
            };
            entry.setContentDescription(colors[i].name());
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
