/*
 * Shows horizontal and vertical flip toggles for the camera image and keeps three copies of each
 * state in step: the checkbox, the local mHflip or mVflip, and the inherited mBHFlip or mBVFlip.
 * Clicking a row writes the new state to the camera, then calls setFlipState. The camera parameter
 * id is used when the vertical-flip parameter reports bisAble, and the local id otherwise.
 * setFlipState changes a checkbox and notifies the FlipListener only when the state actually
 * differs. The Handler redisplays the inherited states when it receives messages 1413 and 1414.
 */
package com.melmelor.toupview.popWindow;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melmelor.toupview.R;
import com.melmelor.toupview.ToupView;

public class FlipPanel extends PopPanel {
    /**
     * These axis codes are passed to setFlipState and on to FlipListener.flipGraphicLayer.
     */
    public final static int FLIP_HORIZONTAL = 0;
    public final static int FLIP_VERTICAL = 1;

    private ViewGroup linearHorizontal;
    private ViewGroup linearVertical;

    private TextView textHflip;
    private TextView textVflip;

    private CheckBox cbHorizontal;
    private CheckBox cbVertical;

    /**
     * These hold the last state applied to the checkboxes, and setFlipState compares against them.
     * Because they start false, a first call with false does nothing.
     */
    private boolean mVflip = false;
    private boolean mHflip = false;

    /**
     * Selects between the camera and local parameter ids for both axes, based on whether the
     * vertical-flip parameter is available.
     */
    private boolean supportFlip = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.panel_flip, container, false);
        cbHorizontal = root.findViewById(R.id.cb_horizontal);
        cbVertical = root.findViewById(R.id.cb_vertical);
        linearHorizontal = root.findViewById(R.id.linear_horizontal);
        linearVertical = root.findViewById(R.id.linear_vertical);
        textHflip = root.findViewById(R.id.text_hflip);
        textVflip = root.findViewById(R.id.text_vflip);

        setListener();
        setHandler();
        init();

        return root;
    }

    @Override
    public void init() {
        if (isPlaying()) {
            supportFlip =  mLib.getParam(TOUPNAM_PARA_VFLIP).bisAble;
            // The rows are enabled when flip is supported or the flag bit is clear. They are
            // cleared and disabled only when flip is unsupported and the bit is set.
            if (supportFlip || (mLib.GetFlag() & ToupView.TOUPSAM_FLAG_OFFSET) == 0){
                // Read the current flip state from the camera unless flag 0x1000 is set
                if ((mLib.GetFlag() & ToupView.TOUPSAM_FLAG_OFFSET) == 0){
                    mBHFlip = mLib.GetValue(supportFlip ? TOUPNAM_PARA_HFLIP : TOUPNAM_PARA_HFLIP_LOCAL) == 1;
                    mBVFlip = mLib.GetValue(!supportFlip ? TOUPNAM_PARA_VFLIP_LOCAL : TOUPNAM_PARA_VFLIP) == 1;
                }

                // When the flag bit is set, the inherited mBHFlip and mBVFlip are shown as they
                // stand rather than read again.
                linearHorizontal.setEnabled(true);
                setFlipState(FLIP_HORIZONTAL, mBHFlip);
                linearVertical.setEnabled(true);
                setFlipState(FLIP_VERTICAL, mBVFlip);
            } else {
                // The checkboxes are cleared through setFlipState, so mHflip, mVflip and the
                // listener follow them.
                setFlipState(FLIP_VERTICAL, false);
                setFlipState(FLIP_HORIZONTAL, false);
                linearHorizontal.setEnabled(false);
                linearVertical.setEnabled(false);
            }
        }else {
            // The same clearing as the unsupported case is used when no stream is playing.
            setFlipState(FLIP_VERTICAL, false);
            setFlipState(FLIP_HORIZONTAL, false);
            linearHorizontal.setEnabled(false);
            linearVertical.setEnabled(false);
        }
    }

    /**
     * Receives the axis code each time setFlipState actually changes a checkbox.
     */
    public interface FlipListener{
        void flipGraphicLayer(int type);
    }

    private FlipListener m_flipListener = null;
    public void setFlipListener(FlipListener listener){
        this.m_flipListener = listener;
    }

    public void setListener() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean curEnable = false;
                int flip = 0;
                // The new state is the inverse of the checkbox. For example, an unchecked
                // horizontal box gives curEnable true, 1 is written, and setFlipState then checks
                // the box. Views other than the two rows return before any write.
                switch (v.getId()){
                    case R.id.linear_horizontal:
                        curEnable = !cbHorizontal.isChecked();
                        mBHFlip = curEnable;
                        // Availability is re-read on every click from param 36, which init also
                        // uses for both axes.
                        supportFlip = mLib.getParam(TOUPNAM_PARA_VFLIP).bisAble;
                        mLib.SetValue(!supportFlip ? TOUPNAM_PARA_HFLIP_LOCAL : TOUPNAM_PARA_HFLIP, curEnable?1:0);
                        flip = FLIP_HORIZONTAL;
                        break;

                    case R.id.linear_vertical:
                        curEnable = cbVertical.isChecked();
                        curEnable = !curEnable;
                        mBVFlip = curEnable;
                        supportFlip = mLib.getParam(TOUPNAM_PARA_VFLIP).bisAble;
                        mLib.SetValue(!supportFlip ? TOUPNAM_PARA_VFLIP_LOCAL : TOUPNAM_PARA_VFLIP, curEnable?1:0);
                        flip = FLIP_VERTICAL;
                        break;
                    default:
                        return;
                }

                setFlipState(flip, curEnable);
            }
        };
        linearHorizontal.setOnClickListener(listener);
        linearVertical.setOnClickListener(listener);
    }

    public void setHandler() {
        // A new Handler replaces mNotifyHandler on every call. It only redisplays the held mBHFlip
        // or mBVFlip, so those must be updated before the message is sent.
        mNotifyHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 1413:
                        setFlipState(FLIP_HORIZONTAL, mBHFlip);
                        break;

                    case 1414:
                        setFlipState(FLIP_VERTICAL, mBVFlip);
                        break;
                }
            }
        };
    }

    /**
     * Does nothing when curState equals the cached state, so the listener gets one call per real
     * change. Unknown flip codes are ignored.
     */
    private void setFlipState(int flip, boolean curState){
        switch (flip){
            case FLIP_HORIZONTAL:
                if (curState != mHflip){
                    cbHorizontal.setChecked(curState);
                    mHflip = curState;
                    if (m_flipListener != null) {
                        m_flipListener.flipGraphicLayer(flip);
                    }
                }
                break;

            case FLIP_VERTICAL:
                if (curState != mVflip){
                    cbVertical.setChecked(curState);
                    mVflip = curState;
                    if (m_flipListener != null) {
                        m_flipListener.flipGraphicLayer(flip);
                    }
                }
                break;
        }
    }

    @Override
    public void onLanguageChanges() {
        super.onLanguageChanges();

        // Labels are reloaded from resources so they pick up the new locale.
        textHflip.setText(R.string.str_lbl_horizontal);
        textVflip.setText(R.string.str_lbl_vertical);
    }
}
