/*
 * A row layout whose off-screen children are revealed by scrolling it sideways. onLayout relies on
 * childWidth from the last onMeasure. After each layout, leftBorder and rightBorder record the
 * outer edges of the first and last child.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class CalibrationItemView extends RelativeLayout {
    private int childWidth;
    int leftBorder, rightBorder;

    public CalibrationItemView(Context context) {
        this(context, null);
    }

    public CalibrationItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setHorizontalScrollBarEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
        }
        childWidth = getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // place children side by side, each as wide as this view
        if (changed) {
            for (int i = 0; i < getChildCount(); i++) {
                View childview = getChildAt(i);
                // For a 300 px row, child 0 spans 0 to 300 and child 1 spans 300 to 600, beyond
                // the row's own bounds.
                childview.layout(i * childWidth, 0, (i + 1) * childWidth, getMeasuredHeight());
            }
        }
        leftBorder = getChildAt(0).getLeft();
        rightBorder = getChildAt(getChildCount() - 1).getRight();
    }
}
