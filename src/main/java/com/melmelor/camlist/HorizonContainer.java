package com.melmelor.camlist;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Its children are pages placed side by side, each as wide as the container; one page shows at a
 * time. The current page index may be read from any thread.
 */
public class HorizonContainer extends ViewGroup {
    private volatile int mIndex = 0;
    private ObjectAnimator mAnimator;

    public HorizonContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the page at once, without scrolling to it.
     */
    public void setStartPage(int index) {
        mIndex = index;
        if (mAnimator != null) mAnimator.cancel();
        scrollTo(index * getWidth(), 0);
        requestLayout();
    }

    /**
     * Scrolls to the page; the index changes at once.
     */
    public void scrollSwitch(int index) {
        mIndex = index;
        if (mAnimator != null) mAnimator.cancel();
        mAnimator = ObjectAnimator.ofInt(this, "scrollX", getScrollX(), index * getWidth());
        mAnimator.setDuration(250);
        mAnimator.start();
    }

    public int getChildIndex() {
        return mIndex;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        // A new width moves the current page back into view, unless a switch is still scrolling.
        if (mAnimator == null || !mAnimator.isRunning()) scrollTo(mIndex * width, 0);
    }
}
