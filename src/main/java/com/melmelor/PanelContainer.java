package com.melmelor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A side bar of the preview and the picture viewer (leftBar, rightBar): a vertical column of
 * controls that the pages show and hide together.
 */
public class PanelContainer extends LinearLayout {
    public PanelContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
