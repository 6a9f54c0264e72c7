/*
 * Builds a scrollable vertical column with one clickable icon per ICONS entry and keeps at most
 * one of them activated. Each tap goes through onIconClick, which toggles the tapped icon, clears
 * any other and, when a handler is set, posts a Message telling which panel was tapped and whether
 * it is now selected. quitActiveIcon clears the mark without posting.
 */
package com.melmelor.toupview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.iv.imageview.R;

/**
 * The column of settings-panel icons (toolScroller): 0 white balance, 1 exposure, 2 colour,
 * 3 sharpness/denoise, 4 light, 5 flip. A tap activates an icon (or deactivates the active one)
 * and sends the handler a Message whose Bundle holds "panel_index" and "selected".
 */
public class PanelPicker extends ScrollView {
    private static final int[] ICONS = {
            R.drawable.ic_panel_wb, R.drawable.ic_panel_exp, R.drawable.ic_panel_color,
            R.drawable.ic_panel_misc, R.drawable.ic_panel_light, R.drawable.ic_panel_flip};
    private final LinearLayout mColumn;
    private Handler mHandler;
    private View mActive;

    public PanelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColumn = new LinearLayout(context);
        mColumn.setOrientation(LinearLayout.VERTICAL);
        addView(mColumn, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Each icon is as tall as this dimension and as wide as the column.
        int size = getResources().getDimensionPixelSize(R.dimen.network_btn_size);
        for (int i = 0; i < ICONS.length; i++) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(ICONS[i]);
            icon.setBackgroundResource(R.drawable.btn_bg);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            // Copied into a final local so each lambda captures its own index rather than the
            // changing loop variable.
            final int index = i;
            icon.setOnClickListener(v -> onIconClick(v, index));
            mColumn.addView(icon, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, size));
        }
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    private void onIconClick(View icon, int index) {
        // Tapping the active icon again gives false and leaves no icon active; tapping another
        // moves the mark. Example: icon 1 active, tapping icon 3 sends panel_index 3 with selected
        // true; tapping icon 3 again sends panel_index 3 with selected false.
        boolean selected = icon != mActive;
        // Runs before the new icon is marked, so only one icon is ever activated.
        quitActiveIcon();
        if (selected) {
            mActive = icon;
            icon.setActivated(true);
        }
        // Without a handler the mark still changes but no message is sent.
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putInt("panel_index", index);
            data.putBoolean("selected", selected);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Deactivates the active icon without telling the handler.
     */
    public void quitActiveIcon() {
        if (mActive != null)
            mActive.setActivated(false);
        mActive = null;
    }
}
