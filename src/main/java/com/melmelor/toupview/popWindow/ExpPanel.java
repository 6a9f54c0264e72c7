/*
 * Runs the exposure pop-up panel, with sliders for auto-exposure target, exposure time and gain,
 * an auto toggle and a reset button, all bound to camera parameters through mLib. When the user
 * drags a slider while mBTouched is set, the value goes into the shared parameter object and a
 * message is posted, and the Handler then writes it to the camera and calls setResume. Messages
 * flagged NOTIFY go the other way: they clamp a camera value to imin..imax and show it on the
 * slider. In auto mode only the target slider is enabled, and in manual mode only time and gain
 * are.
 */
package com.melmelor.toupview.popWindow;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.melmelor.MainActivity;
import com.melmelor.toupview.R;

public class ExpPanel extends PopPanel {

    private PanelSeekbar sbExptarget = null;
    private PanelSeekbar sbExptime = null;
    private PanelSeekbar sbExpgain = null;
    private ImageButton btnAuto = null;
    private ImageButton btnDefault = null;

    private Handler mHandler;


    /**
     * Re-syncs each slider from its parameter object and skips any parameter whose bisAble is
     * false. calcuPos runs before setValue so the derived position agrees with icurValue.
     */
    @Override
    protected void refreshParam() {
        if (mTargetParam.bisAble) {
            mTargetParam.calcuPos();
            sbExptarget.setValue(mTargetParam.icurValue);
        }
        if (mExptimeParam.bisAble){
            mExptimeParam.calcuPos();
            sbExptime.setValue(mExptimeParam.icurValue);
        }
        if (mGainParam.bisAble){
            mGainParam.calcuPos();
            sbExpgain.setValue(mGainParam.icurValue);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.panel_exp, container, false);
        sbExptarget = root.findViewById(R.id.sb_exposure);
        sbExptime = root.findViewById(R.id.sb_exptime);
        sbExpgain = root.findViewById(R.id.sb_gain);
        btnAuto = root.findViewById(R.id.auto_exp);
        btnDefault = root.findViewById(R.id.default_exp);

        // init must come after the findViewById calls because it dereferences every widget, and
        // setHandler and setListener need those fields assigned too.
        init();
        setHandler();
        setListener();

        return root;
    }

    @Override
    public void init() {
        // setKey gives each slider the key that onSeekbarChange switches on, so the three sliders
        // can be told apart there.
        sbExptarget.attach(this);
        sbExptarget.setKey(TOUPNAM_PARA_AEXPOTARGET);
        sbExptime.attach(this);
        sbExptime.setKey(TOUPNAM_PARA_EXPOTIME);
        sbExptime.showmode(PanelSeekbar.SHOW_TIME);
        sbExpgain.attach(this);
        sbExpgain.setKey(TOUPNAM_PARA_AGAIN);

        // With a playing stream, an auto-exposure read of exactly 1 means auto, and any other
        // value means manual. With no stream, every control is disabled and no parameter is read.
        if (isPlaying()) {
            mBAutoExp = mLib.GetValue(TOUPNAM_PARA_AEXPO) == 1;
            sbExptarget.setEnabled(mBAutoExp);
            sbExptime.setEnabled(!mBAutoExp);
            sbExpgain.setEnabled(!mBAutoExp);
            btnAuto.setActivated(mBAutoExp);

            if (mTargetParam.bisAble){
                mTargetParam.calcuPos();
                // The range is set before the value, so the current value is placed inside the
                // parameter's own bounds.
                sbExptarget.setMinValue(mTargetParam.imin);
                sbExptarget.setMaxValue(mTargetParam.imax);
                sbExptarget.setValue(mTargetParam.icurValue);
            }
            if (mExptimeParam.bisAble){
                mExptimeParam.calcuPos();
                sbExptime.setMaxValue(mExptimeParam.imax);
                sbExptime.setMinValue(mExptimeParam.imin);
                sbExptime.setValue(mExptimeParam.icurValue);
            }
            if (mGainParam.bisAble){
                mGainParam.calcuPos();
                sbExpgain.setMaxValue(mGainParam.imax);
                sbExpgain.setMinValue(mGainParam.imin);
                sbExpgain.setValue(mGainParam.icurValue);
            }
        } else {
            btnAuto.setEnabled(false);
            sbExptarget.setEnabled(false);
            sbExptime.setEnabled(false);
            sbExpgain.setEnabled(false);
            btnDefault.setEnabled(false);
        }
    }

    /**
     * A later call, such as the one from onShow, reuses the Handler built the first time and only
     * points mNotifyHandler at it again, so each panel instance keeps a single Handler.
     */
    private void setHandler() {
        if (mHandler != null){
            mNotifyHandler = mHandler;
            return;
        }

        // A Handler built with no Looper argument binds to the calling thread's Looper, so
        // handleMessage runs on the thread that first called setHandler.
        mNotifyHandler = mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                switch (msg.what) {
                    // This case serves the target slider. During a drag the value held locally is
                    // written to the camera and the notify path is skipped; otherwise a NOTIFY
                    // bundle carries the camera's value in DATA.
                    case 1386:
                        if (mBTouched){
                            mLib.SetValue(TOUPNAM_PARA_AEXPOTARGET, mTargetParam.icurValue);
                            break;
                        }
                        if (bundle.getBoolean("NOTIFY")){
                            mTargetParam.icurValue = bundle.getInt("DATA");
                            // An out-of-range value is clamped before the slider moves. For
                            // example, with imin 16 and imax 220, a reported 250 becomes 220 and a
                            // reported 5 becomes 16.
                            if (mTargetParam.icurValue > mTargetParam.imax){
                                mTargetParam.icurValue = mTargetParam.imax;
                            }
                            if (mTargetParam.icurValue < mTargetParam.imin){
                                mTargetParam.icurValue = mTargetParam.imin;
                            }
                            mTargetParam.calcuPos();
                            sbExptarget.setValue(mTargetParam.icurValue);
                        }
                        break;

                    // Gain uses the same write-or-clamp pattern as the target case, keyed to its
                    // own parameter and slider.
                    case 1388:
                        if (mBTouched){
                            mLib.SetValue(TOUPNAM_PARA_AGAIN, mGainParam.icurValue);
                            break;
                        }
                        if (bundle.getBoolean("NOTIFY")){
                            mGainParam.icurValue = bundle.getInt("DATA");
                            if (mGainParam.icurValue > mGainParam.imax){
                                mGainParam.icurValue = mGainParam.imax;
                            }
                            if (mGainParam.icurValue < mGainParam.imin){
                                mGainParam.icurValue = mGainParam.imin;
                            }
                            mGainParam.calcuPos();
                            sbExpgain.setValue(mGainParam.icurValue);
                        }
                        break;

                    // Exposure time uses the same write-or-clamp pattern, so a camera-side change
                    // made during a drag is not shown until the drag ends.
                    case 1387:
                        if (mBTouched){
                            mLib.SetValue(TOUPNAM_PARA_EXPOTIME, mExptimeParam.icurValue);
                            break;
                        }
                        if (bundle.getBoolean("NOTIFY")){
                            mExptimeParam.icurValue = bundle.getInt("DATA");
                            if (mExptimeParam.icurValue > mExptimeParam.imax){
                                mExptimeParam.icurValue = mExptimeParam.imax;
                            }
                            if (mExptimeParam.icurValue < mExptimeParam.imin){
                                mExptimeParam.icurValue = mExptimeParam.imin;
                            }
                            mExptimeParam.calcuPos();
                            sbExptime.setValue(mExptimeParam.icurValue);
                        }
                        break;

                    // This case reads only NOTIFY from the bundle and reapplies the enabled split
                    // from mBAutoExp, so mBAutoExp must already hold the new mode when the message
                    // arrives.
                    case 1398:
                        if (bundle.getBoolean("NOTIFY")){
                            btnAuto.setActivated(mBAutoExp);
                            sbExptarget.setEnabled(mBAutoExp);
                            sbExptime.setEnabled(!mBAutoExp);
                            sbExpgain.setEnabled(!mBAutoExp);
                        }
                        break;

                    // The reset case moves the sliders to their defaults without writing to the
                    // camera and without checking NOTIFY.
                    case 1394:
                        sbExptarget.setValue(mTargetParam.idefault);
                        sbExptime.setValue(mExptimeParam.idefault);
                        sbExpgain.setValue(mGainParam.idefault);
                        break;
                }

                // Every message handled while mBTouched is set ends with setResume, including
                // codes that match no case.
                if (mBTouched){
                    setResume();
                }

            }
        };
    }

    private void setListener() {
        // The button's activated state is the source of truth. For example, clicking an activated
        // button makes it inactive, sets mBAutoExp false and sends 0, which disables the target
        // slider and enables time and gain.
        btnAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAuto.setActivated(!btnAuto.isActivated());
                mBAutoExp = btnAuto.isActivated();
                mLib.SetValue(TOUPNAM_PARA_AEXPO, mBAutoExp ? 1 : 0);
                sbExptarget.setEnabled(mBAutoExp);
                sbExptime.setEnabled(!mBAutoExp);
                sbExpgain.setEnabled(!mBAutoExp);
            }
        });

        // setPause on press and setResume on release bracket the tap. Returning false leaves the
        // event to normal handling, so the click listener below still fires.
        btnDefault.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setPause();
                }
                if (event.getAction()==MotionEvent.ACTION_UP){
                    setResume();
                }
                return false;
            }
        });

        btnDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults are applied only after the user confirms the warning dialog, and
                // rejecting it does nothing. Each default is written to the camera first and then
                // shown on its slider.
                MainActivity.OnWarnCallback callback = new MainActivity.OnWarnCallback() {
                    @Override
                    public void onAccept() {
                        // 恢复自动曝光的默认值
                        mLib.SetValue(TOUPNAM_PARA_AEXPOTARGET, mTargetParam.idefault);
                        sbExptarget.setValue(mTargetParam.idefault);
                        mLib.SetValue(TOUPNAM_PARA_EXPOTIME, mExptimeParam.idefault);
                        sbExptime.setValue(mExptimeParam.idefault);
                        mLib.SetValue(TOUPNAM_PARA_AGAIN, mGainParam.idefault);
                        sbExpgain.setValue(mGainParam.idefault);
                    }

                    @Override
                    public void onReject() {

                    }
                };
                MainActivity.Alert2(v.getContext(), getResources().getString(R.string.str_warn),
                        v.getResources().getString(R.string.str_alert_reset),
                        v.getResources().getString(R.string.str_btn_confirm), null,
                        callback);

            }
        });
    }

    /**
     * The superclass call runs for every key. Only drags made with mBTouched set and a live
     * Handler go further: the value is stored and its position recalculated, and the camera write
     * is left to handleMessage, which performs it if mBTouched still holds when the empty message
     * arrives.
     */
    @Override
    public void onSeekbarChange(int key, int value) {
        super.onSeekbarChange(key, value);
        if (mBTouched && mHandler != null){
            switch (key){
                case TOUPNAM_PARA_AEXPOTARGET:
                    mTargetParam.icurValue = value;
                    mTargetParam.calcuPos();
                    mHandler.sendEmptyMessage(1386);
                    break;

                case TOUPNAM_PARA_AGAIN:
                    mGainParam.icurValue = value;
                    mGainParam.calcuPos();
                    mHandler.sendEmptyMessage(1388);
                    break;

                case TOUPNAM_PARA_EXPOTIME:
                    mExptimeParam.icurValue = value;
                    mExptimeParam.calcuPos();
                    mHandler.sendEmptyMessage(1387);
                    break;
            }
        }
    }

    /**
     * Each time the panel is shown, mNotifyHandler is pointed at this panel's Handler again, and
     * setHandler reuses that Handler instead of building a new one.
     */
    @Override
    protected void onShow() {
        super.onShow();

        setHandler();
    }

    /**
     * The sliders refresh their own labels after the base panel has refreshed.
     */
    @Override
    public void onLanguageChanges() {
        super.onLanguageChanges();
        sbExpgain.onLanguageChanges();
        sbExptarget.onLanguageChanges();
        sbExptime.onLanguageChanges();
    }
}
