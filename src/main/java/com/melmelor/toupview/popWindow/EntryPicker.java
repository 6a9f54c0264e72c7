package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row with one entry per enum value, in enum order. A tap marks the entry and sends its index
 * as msg.what to the handler; scrollTo(index) marks one without sending.
 */
abstract class EntryPicker extends LinearLayout {
    protected final float mDensity;
    private Handler mHandler;

    EntryPicker(Context context, AttributeSet attrs, Enum<?>[] values) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mDensity = getResources().getDisplayMetrics().density;
        for (int i = 0; i < values.length; i++) {
            final int index = i;
            View entry = new View(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    drawEntry(canvas, new Paint(Paint.ANTI_ALIAS_FLAG), index, getWidth(), getHeight(), isActivated());
                }
            };
            entry.setContentDescription(values[i].name());
            entry.setOnClickListener(v -> {
                scrollTo(index);
                if (mHandler != null)
                    mHandler.sendEmptyMessage(index);
            });
            addView(entry, new LayoutParams(0, (int) (36 * mDensity), 1f));
        }
    }

    /** Draws entry index into a w x h view; chosen marks the chosen one. */
    abstract void drawEntry(Canvas canvas, Paint paint, int index, float w, float h, boolean chosen);

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /** Shows entry index as the chosen one. */
    public void scrollTo(int index) {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setActivated(i == index);
    }
}
