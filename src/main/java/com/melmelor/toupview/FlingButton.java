/*
 * Turns a vertical fling on an image button into a fling callback instead of a click. onTouchEvent
 * clears mFlung on each press and feeds every event to the GestureDetector, whose onFling sets
 * mFlung when the fling matches mDirect; the lift that ends such a gesture reaches the button as a
 * cancel, so its click listener does not fire.
 */
package com.melmelor.toupview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * The capture or record button. A tap clicks it; a vertical fling in its direction (0 up, 1 down)
 * calls the fling listener instead.
 */
public class FlingButton extends ImageButton {
    public interface OnFlingListener {
        void onFling();
    }

    private OnFlingListener mListener;
    private int mDirect = 0;
    private boolean mFlung = false;
    private final GestureDetector mDetector;

    public FlingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts only when it is mostly vertical and goes the set way: mDirect 0
                // needs a negative velocityY (screen y grows downward, so upward), any other
                // mDirect a positive one. Example: velocityX 100, velocityY -800 with mDirect 0
                // matches.
                if (Math.abs(velocityY) > Math.abs(velocityX) && (mDirect == 0 ? velocityY < 0 : velocityY > 0)) {
                    mFlung = true;
                    if (mListener != null)
                        mListener.onFling();
                }
                return mFlung;
            }
        });
    }

    public void setOnFlingListener(OnFlingListener listener) {
        mListener = listener;
    }

    public void setFlingDirect(int direct) {
        mDirect = direct;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Cleared on each press so an earlier gesture's fling cannot swallow this one's click.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            mFlung = false;
        mDetector.onTouchEvent(event);
        if (mFlung && event.getActionMasked() == MotionEvent.ACTION_UP) {
            // A fling is no click: the button sees the lift as a cancel.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
