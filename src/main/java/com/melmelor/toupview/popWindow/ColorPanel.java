/*
 * Provides five sliders (hue, saturation, brightness, contrast and gamma) and a reset button that
 * read and drive camera image settings held in parameter objects inherited from PopPanel. While
 * mBTouched is set, dragging a slider stores the new value and posts a numbered message, and the
 * handler then passes that value to mLib.SetValue. When mBTouched is clear, a message with the
 * same code whose bundle has NOTIFY set moves the slider to DATA, clamped to the parameter's
 * range. The handler is created once and is published again as mNotifyHandler each time the panel
 * is shown.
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

public class ColorPanel extends PopPanel{
    private PanelSeekbar sbHue = null;
    private PanelSeekbar sbSaturation = null;
    private PanelSeekbar sbBrightness = null;
    private PanelSeekbar sbContrast = null;
    private PanelSeekbar sbGamma = null;
    private ImageButton btnDefault = null;

    /**
     * Created once in setHandler and kept across showings, so later calls only republish it as
     * mNotifyHandler.
     */
    private Handler mHandler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View panel = inflater.inflate(R.layout.panel_color, container, false);
        sbBrightness = panel.findViewById(R.id.sb_brightness);
        sbHue = panel.findViewById(R.id.sb_hue);
        sbContrast = panel.findViewById(R.id.sb_contrast);
        sbSaturation = panel.findViewById(R.id.sb_saturation);
        sbGamma = panel.findViewById(R.id.sb_gamma);
        btnDefault = panel.findViewById(R.id.default_color);

        // init must run first because it binds each slider to its key, which onSeekbarChange
        // switches on; the handler and listeners come after.
        init();
        setHandler();
        setListener();
        return panel;
    }

    @Override
    public void init(){
        // keys: 6 contrast, 7 hue, 8 saturation, 9 brightness, 10 gamma
        sbBrightness.attach(this);
        sbBrightness.setKey(TOUPNAM_PARA_BRIGHTNESS);
        sbGamma.attach(this);
        sbGamma.setKey(TOUPNAM_PARA_GAMMA);
        sbSaturation.attach(this);
        sbSaturation.setKey(TOUPNAM_PARA_SATURATION);
        sbContrast.attach(this);
        sbContrast.setKey(TOUPNAM_PARA_CONTRAST);
        sbHue.attach(this);
        sbHue.setKey(TOUPNAM_PARA_HUE);

        // Ranges and current values are loaded only while isPlaying is true; otherwise every
        // control, including the reset button, is disabled.
        if (isPlaying()) {
            // Gamma switches to decimal display only when the parameter is available.
            if (mGammaParam.bisAble)
                sbGamma.showmode(PanelSeekbar.SHWO_IN_DECIMAL);

            //update Hue parameter
            mHueParam.calcuPos();
            sbHue.setMinValue(mHueParam.imin);
            sbHue.setMaxValue(mHueParam.imax);
            sbHue.setValue(mHueParam.icurValue);
            sbHue.setEnabled(mHueParam.bisAble);

            //update Saturation parameter
            mSaturationParam.calcuPos();
            sbSaturation.setMinValue(mSaturationParam.imin);
            sbSaturation.setMaxValue(mSaturationParam.imax);
            sbSaturation.setValue(mSaturationParam.icurValue);
            sbSaturation.setEnabled(mSaturationParam.bisAble);

            //update Brightness parameter
            mBrightnessParam.calcuPos();
            sbBrightness.setMinValue(mBrightnessParam.imin);
            sbBrightness.setMaxValue(mBrightnessParam.imax);
            sbBrightness.setValue(mBrightnessParam.icurValue);
            sbBrightness.setEnabled(mBrightnessParam.bisAble);

            //update Contrast parameter
            mContrastParam.calcuPos();
            sbContrast.setMinValue(mContrastParam.imin);
            sbContrast.setMaxValue(mContrastParam.imax);
            sbContrast.setValue(mContrastParam.icurValue);
            sbContrast.setEnabled(mContrastParam.bisAble);

            //update Gamma parameter
            mGammaParam.calcuPos();
            sbGamma.setMinValue(mGammaParam.imin);
            sbGamma.setMaxValue(mGammaParam.imax);
            sbGamma.setValue(mGammaParam.icurValue);
            sbGamma.setEnabled(mGammaParam.bisAble);
        }else {
            sbHue.setEnabled(false);
            sbSaturation.setEnabled(false);
            sbBrightness.setEnabled(false);
            sbContrast.setEnabled(false);
            sbGamma.setEnabled(false);

            btnDefault.setEnabled(false);
        }
    }

    /**
     * Unlike init, this method updates only the slider positions and leaves the ranges and enabled
     * states unchanged.
     */
    @Override
    protected void refreshParam() {
        mHueParam.calcuPos();
        sbHue.setValue(mHueParam.icurValue);

        //update Saturation parameter
        mSaturationParam.calcuPos();
        sbSaturation.setValue(mSaturationParam.icurValue);

        //update Brightness parameter
        mBrightnessParam.calcuPos();
        sbBrightness.setValue(mBrightnessParam.icurValue);

        //update Contrast parameter
        mContrastParam.calcuPos();
        sbContrast.setValue(mContrastParam.icurValue);

        //update Gamma parameter
        mGammaParam.calcuPos();
        sbGamma.setValue(mGammaParam.icurValue);
    }

    private void setHandler() {

        // A second call, for example from onShow, reuses the existing handler rather than building
        // a new one.
        if(mHandler != null) {
            mNotifyHandler = mHandler;
            return;
        }

        // The no-argument Handler binds to the looper of the calling thread, which here is the
        // thread that creates or shows the panel.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Messages posted with sendEmptyMessage carry no data, so their bundle is empty
                // and NOTIFY reads as false.
                Bundle b = msg.getData();

                switch (msg.what) {
                    case 1389: // hue
                        // While the user is touching a control, the message only forwards the
                        // value that onSeekbarChange already stored, and the bundle is ignored.
                        if(mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_HUE, mHueParam.icurValue);
                            break;
                        }

                        boolean notified = b.getBoolean("NOTIFY");
                        if (notified) {
                            mHueParam.icurValue = b.getInt("DATA");
                            // Clamps the incoming value into the range from imin to imax; for
                            // example, with imax 100 a DATA of 120 is stored as 100.
                            if (mHueParam.icurValue > mHueParam.imax)
                                mHueParam.icurValue = mHueParam.imax;
                            if (mHueParam.icurValue < mHueParam.imin)
                                mHueParam.icurValue = mHueParam.imin;
                            mHueParam.calcuPos();
                            sbHue.setValue(mHueParam.icurValue);
                        }
                        break;
                    case 1390: // saturation
                        if(mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_SATURATION, mSaturationParam.icurValue);
                            break;
                        }

                        notified = b.getBoolean("NOTIFY");
                        if (notified) {
                            mSaturationParam.icurValue = b.getInt("DATA");
                            if (mSaturationParam.icurValue > mSaturationParam.imax)
                                mSaturationParam.icurValue = mSaturationParam.imax;
                            if (mSaturationParam.icurValue < mSaturationParam.imin)
                                mSaturationParam.icurValue = mSaturationParam.imin;
                            mSaturationParam.calcuPos();
                            sbSaturation.setValue(mSaturationParam.icurValue);
                        }
                        break;
                    case 1391: // brightness
                        if(mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_BRIGHTNESS, mBrightnessParam.icurValue);
                            break;
                        }

                        notified = b.getBoolean("NOTIFY");
                        if (notified) {
                            mBrightnessParam.icurValue = b.getInt("DATA");
                            if (mBrightnessParam.icurValue > mBrightnessParam.imax)
                                mBrightnessParam.icurValue = mBrightnessParam.imax;
                            if (mBrightnessParam.icurValue < mBrightnessParam.imin)
                                mBrightnessParam.icurValue = mBrightnessParam.imin;
                            mBrightnessParam.calcuPos();
                            sbBrightness.setValue(mBrightnessParam.icurValue);
                        }
                        break;
                    case 1392: // contrast
                        if(mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_CONTRAST, mContrastParam.icurValue);
                            break;
                        }

                        notified = b.getBoolean("NOTIFY");
                        if (notified) {
                            mContrastParam.icurValue = b.getInt("DATA");
                            if (mContrastParam.icurValue > mContrastParam.imax)
                                mContrastParam.icurValue = mContrastParam.imax;
                            if (mContrastParam.icurValue < mContrastParam.imin)
                                mContrastParam.icurValue = mContrastParam.imin;
                            mContrastParam.calcuPos();
                            sbContrast.setValue(mContrastParam.icurValue);
                        }
                        break;
                    case 1393: // gamma
                        if(mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_GAMMA, mGammaParam.icurValue);
                            break;
                        }
                        notified = b.getBoolean("NOTIFY");
                        if (notified) {
                            mGammaParam.icurValue = b.getInt("DATA");
                            if (mGammaParam.icurValue > mGammaParam.imax)
                                mGammaParam.icurValue = mGammaParam.imax;
                            if (mGammaParam.icurValue < mGammaParam.imin)
                                mGammaParam.icurValue = mGammaParam.imin;
                            mGammaParam.calcuPos();
                            sbGamma.setValue(mGammaParam.icurValue);
                        }
                        break;
                    // Resetting moves only the sliders to their default values and does not call
                    // mLib.
                    case 1396: // reset to defaults
                        sbHue.setValue(mHueParam.idefault);
                        sbContrast.setValue(mContrastParam.idefault);
                        sbBrightness.setValue(mBrightnessParam.idefault);
                        sbGamma.setValue(mGammaParam.idefault);
                        sbSaturation.setValue(mSaturationParam.idefault);
                        break;
                }

                // Whichever message code arrived, a touched state ends with setResume after the
                // value has been handled.
                if(mBTouched) {
                    setResume();
                }
            }
        };
        mNotifyHandler = mHandler;
    }

    private void setListener(){
        // Pressing the reset button pauses updates, and releasing it resumes them, whether or not
        // the user confirms the dialog.
        btnDefault.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    setPause();
                }
                if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                    setResume();
                }
                // Returning false lets the same touch still produce the click handled below.
                return false;
            }
        });

        btnDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs only if the user confirms the dialog; rejecting it leaves every value
                // unchanged.
                MainActivity.OnWarnCallback callback = new MainActivity.OnWarnCallback() {
                    @Override
                    public void onAccept() {
                        // Sliders that are disabled are skipped, so a parameter that is
                        // unavailable or not playing is neither sent a default nor moved.
                        if (sbHue.isEnabled()) {
                            mLib.SetValue(TOUPNAM_PARA_HUE, mHueParam.idefault);
                            sbHue.setValue(mHueParam.idefault);
                        }
                        if (sbSaturation.isEnabled()) {
                            mLib.SetValue(TOUPNAM_PARA_SATURATION, mSaturationParam.idefault);
                            sbSaturation.setValue(mSaturationParam.idefault);
                        }
                        if (sbContrast.isEnabled()) {
                            mLib.SetValue(TOUPNAM_PARA_CONTRAST, mContrastParam.idefault);
                            sbContrast.setValue(mContrastParam.idefault);
                        }
                        if (sbBrightness.isEnabled()) {
                            mLib.SetValue(TOUPNAM_PARA_BRIGHTNESS, mBrightnessParam.idefault);
                            sbBrightness.setValue(mBrightnessParam.idefault);
                        }

                        if (sbGamma.isEnabled()) {
                            mLib.SetValue(TOUPNAM_PARA_GAMMA, mGammaParam.idefault);
                            sbGamma.setValue(mGammaParam.idefault);
                        }
                    }
                    @Override
                    public void onReject() {
                    }
                };

                // The fourth text argument is passed as null, and only the confirm text is
                // supplied.
                MainActivity.Alert2(view.getContext(),
                        getResources().getString(R.string.str_warn),
                        view.getResources().getString(R.string.str_alert_reset),
                        view.getResources().getString(R.string.str_btn_confirm),
                        null,
                        callback);
            }
        });
    }

    @Override
    public void onSeekbarChange(int key, int value) {
        super.onSeekbarChange(key, value);
        // Slider changes are forwarded only while the user is touching a control and the handler
        // exists, so values set by code, such as those from handler notifications, produce no
        // message.
        if(mBTouched && mHandler != null)
            switch(key) {
                case TOUPNAM_PARA_BRIGHTNESS:
                    // The value is stored before the message is posted so that the handler sends
                    // this new value to mLib.SetValue.
                    mBrightnessParam.icurValue = value;
                    mBrightnessParam.calcuPos();
                    mHandler.sendEmptyMessage(1391);
                    break;
                case TOUPNAM_PARA_GAMMA:
                    mGammaParam.icurValue = value;
                    mGammaParam.calcuPos();
                    mHandler.sendEmptyMessage(1393);
                    break;
                case TOUPNAM_PARA_SATURATION:
                    mSaturationParam.icurValue = value;
                    mSaturationParam.calcuPos();
                    mHandler.sendEmptyMessage(1390);
                    break;
                case TOUPNAM_PARA_CONTRAST:
                    mContrastParam.icurValue = value;
                    mContrastParam.calcuPos();
                    mHandler.sendEmptyMessage(1392);
                    break;
                case TOUPNAM_PARA_HUE:
                    mHueParam.icurValue = value;
                    mHueParam.calcuPos();
                    mHandler.sendEmptyMessage(1389);
                    break;
            }
    }

    @Override
    protected void onShow() {
        super.onShow();
        // Publishes the handler again as mNotifyHandler each time the panel becomes visible.
        setHandler();
    }

    @Override
    public void onLanguageChanges() {
        // Forwards the language change to every slider so that each can redraw its own text.
        sbBrightness.onLanguageChanges();
        sbContrast.onLanguageChanges();
        sbGamma.onLanguageChanges();
        sbSaturation.onLanguageChanges();
        sbHue.onLanguageChanges();
    }
}
