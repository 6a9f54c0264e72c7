/*
 * Measures the soft keyboard height by showing a zero-width, full-height PopupWindow over the
 * activity and watching how far its visible frame shrinks. Each global layout pass recomputes the
 * height and hands it to the registered listener. The popup is shown only after the activity's
 * content view has a window token, and listener updates stop once it is cleared.
 */
package com.melmelor;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.iv.imageview.R;

public class KeyBoardHeightProvider extends PopupWindow {
    private final View popView;
    private final View parentView;

    private int keyBoardHeight = 0;
    private int parentHeight = 0;

    private KeyBoardHeightListener m_listener;

    public KeyBoardHeightProvider(Activity context) {
        super(context);

        // ADJUST_RESIZE makes the popup's visible frame shrink when the keyboard opens, which the
        // layout listener reads.
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setInputMethodMode(INPUT_METHOD_NEEDED);
        final LayoutInflater inflater = context.getLayoutInflater();
        popView = inflater.inflate(R.layout.keyboardheight_ppwindow, null, false);
        parentView = context.findViewById(android.R.id.content);
        setContentView(popView);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        // Zero width keeps the popup from covering or catching touches, while full height lets it
        // span the keyboard area.
        setWidth(0);

        popView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(popView == null) return;
                parentHeight = parentView.getHeight();
                Rect rect = new Rect();
                popView.getWindowVisibleDisplayFrame(rect);
                // Keyboard height is the part of the parent below the visible frame, both in screen
                // coordinates: the parent starts below the status bar.
                int[] location = new int[2];
                parentView.getLocationOnScreen(location);
                // With the content view at y=80, height 2000 and the visible frame ending at 1280,
                // this gives 80+2000-1280 = 800; with the keyboard closed the frame ends at 2080
                // and the result is 0.
                keyBoardHeight = location[1] + parentHeight - rect.bottom;

                if(m_listener != null) {
                    m_listener.handlerKeyboard(keyBoardHeight);
                }
            }
        });
    }

    public void setKeyBoardHeightListener(KeyBoardHeightListener listener) {
        m_listener = listener;
    }

    public void start() {
        // showAtLocation needs the parent window attached, so an early call before attachment does
        // nothing and must be repeated later.
        if (!this.isShowing() && parentView.getWindowToken() != null) {
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void stop() {
        this.dismiss();
    }

    /**
     * Only the callback is dropped; the layout observer stays registered and keeps updating the
     * height field.
     */
    public void unregisterListener() {
        m_listener = null;
    }


    public interface KeyBoardHeightListener {
        void handlerKeyboard(int nHeight);
    }
}
