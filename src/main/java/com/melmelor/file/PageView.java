package com.melmelor.file;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off with setPaging.
 */
public class PageView extends ViewPager {
    public PageView(Context context) {
        super(context);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    // When false, move events are not passed on, so the pager does not scroll
    private boolean m_bPaging = false;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The action is not masked, so multi-pointer actions fall into the default branch.
        int action = ev.getAction();
        boolean isPaging;
        switch (action) {
            // DOWN is always forwarded so the pager knows where a gesture starts.
            case MotionEvent.ACTION_DOWN:
                isPaging = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if(m_bPaging){
                    return super.onTouchEvent(ev);
                }
                isPaging = false;
                break;
            // UP is always forwarded so the pager can settle any drag, but it counts as consumed
            // only while paging.
            case MotionEvent.ACTION_UP:
                super.onTouchEvent(ev);
                isPaging = m_bPaging;
                break;
            default:
                super.onTouchEvent(ev);
                isPaging = false;
                break;
        }
        return isPaging;
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While paging is off, a move over a child does not start the pager's own drag either.
        if (!m_bPaging && ev.getAction() == MotionEvent.ACTION_MOVE) return false;
        return super.onInterceptTouchEvent(ev);
    }
    public void setPaging(boolean paging){
        m_bPaging = paging;
    }
    public boolean getPaging(){
        return m_bPaging;
    }
}
