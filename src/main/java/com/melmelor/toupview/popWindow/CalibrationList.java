/*
 * A ListView that lets the user drag a touched row sideways. onInterceptTouchEvent records the
 * touched row in index and snaps the previously touched row back. Once a move passes the touch
 * slop, it decides the direction and takes the gesture. onTouchEvent then scrolls that row with
 * the finger, and on release updateItem snaps it shut or part-way open. Only rows after the first
 * visible one (index above 0) react.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.melmelor.toupview.R;

public class CalibrationList extends ListView {
    private final String TAG = "CalibrationList";
    /**
     * Touched row as a position among the visible children, not an adapter position; a touch
     * outside any row gives a negative value.
     */
    private int index;
    private final PointF touchdown;

    /**
     * Furthest a row may be scrolled; it starts from the popWindow_width dimension and is replaced
     * by this list's measured width.
     */
    private int childWidth;
    private final int minStep;
    /**
     * Orientation decided for the current drag; it carries over when a move fits neither test in
     * JudgeScrollOrientation.
     */
    private boolean isHorizonScroll = true, needJudgeAtFirstDown = false;

    public CalibrationList(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        childWidth = context.getResources().getDimensionPixelSize(R.dimen.popWindow_width);

        minStep = ViewConfiguration.get(context).getScaledTouchSlop();
        touchdown = new PointF(0, 0);
    }

    public CalibrationList(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CalibrationList(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public CalibrationList(Context context) {
        this(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            view.measure(widthMeasureSpec, heightMeasureSpec);
        }
        childWidth = getMeasuredWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchdown.set(ev.getX(), ev.getY());

                // pointToPosition gives an adapter position or -1, so subtracting the first
                // visible position yields an index for getChildAt.
                int resultIndex = pointToPosition((int) touchdown.x, (int) touchdown.y) - getFirstVisiblePosition();
                // Touching a different row closes the one touched before.
                if (resultIndex != index) {
                    if (getChildAt(index) != null) {
                        getChildAt(index).scrollTo(0, 0);
                    }
                    index = resultIndex;
                }
                needJudgeAtFirstDown = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (index > 0) {
                    // moves within the touch slop are not intercepted
                    if (Math.abs(ev.getX() - touchdown.x) < minStep && Math.abs(ev.getY() - touchdown.y) < minStep) {
                        break;
                    }
                    JudgeScrollOrientation(ev);
                    // Returning true takes the gesture from the row, so onTouchEvent receives the
                    // following moves.
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int resultIndex;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchdown.set(event.getX(), event.getY());
                resultIndex = pointToPosition((int) touchdown.x, (int) touchdown.y) - getFirstVisiblePosition();
                index = resultIndex;
                break;
            case MotionEvent.ACTION_MOVE:
                if (index > 0) {
                    if (isHorizonScroll) {
                        // The finger's movement since the last event, clamped so the row scrolls
                        // between 0 and childWidth; e.g. with childWidth 400 and scrollX 380, a 50
                        // px drag left scrolls only 20.
                        int tmpChildScrollX = (int) (touchdown.x - event.getX());
                        if (getChildAt(index).getScrollX() + tmpChildScrollX < 0) {
                            tmpChildScrollX = -getChildAt(index).getScrollX();
                        }
                        if (getChildAt(index).getScrollX() + tmpChildScrollX > childWidth) {
                            tmpChildScrollX = childWidth - getChildAt(index).getScrollX();
                        }
                        getChildAt(index).scrollBy(tmpChildScrollX, 0);
                        // The reference point moves with each step, so the next delta is
                        // incremental.
                        touchdown.x = event.getX();
                        return true;
                    } else {
                        // A vertical drag closes an opened row.
                        if (getChildAt(index).getScrollX() != 0) {
                            getChildAt(index).scrollTo(0, 0);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (index > 0) {
                    updateItem();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void updateItem() {
        // Snaps by position, e.g. with childWidth 400 a scroll under 100 closes the row, while 100
        // or more opens it to 133.
        if (getChildAt(index).getScrollX() < childWidth / 4) {
            getChildAt(index).scrollTo(0, 0);
        } else {
            getChildAt(index).scrollTo(childWidth / 3, 0);
        }
    }

    public void iniIndex(){
        // Index 0 turns off sideways handling until the next touch down picks a row.
        this.index=0;
    }

    private void JudgeScrollOrientation(MotionEvent event) {
        if (!needJudgeAtFirstDown) return;
        // Vertical only when the x move stays within the slop and the y move exceeds it;
        // horizontal in the mirrored case.
        if ((Math.abs(event.getX() - touchdown.x) < minStep && Math.abs(event.getY() - touchdown.y) > minStep)) {
            isHorizonScroll = false;
        }
        if (Math.abs(event.getX() - touchdown.x) > minStep && Math.abs(event.getY() - touchdown.y) < minStep) {
            isHorizonScroll = true;
        }
    }

    public interface deleteItemListener {
        void deleteItem(int index);
    }

    public void attach(deleteItemListener dlsn) {

    }
}
