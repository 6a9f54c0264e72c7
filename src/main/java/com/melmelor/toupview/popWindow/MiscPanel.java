/*
 * Pop-up panel with sharpness and denoise sliders plus a reset-to-defaults button. init binds each
 * slider to its parameter key and, while a stream is playing, enables it only when the matching
 * inherited parameter (mSharpnessParam, mDenoiseParam) is flagged bisAble; the reset button is
 * usable if either slider is. Slider drags go through onSeekbarChange, which stores the value and
 * posts 1405 or 1406. The handler installed as mNotifyHandler then writes the value to mLib; for
 * NOTIFY messages it instead clamps incoming data into the parameter and moves the slider.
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

public class MiscPanel extends PopPanel {
        /**
         * Views stay null until onCreateView, so the other methods rely on it having run first.
         */
        private View panelMisc = null;
        private ImageButton btnDefault = null;
        private PanelSeekbar sbSharpness = null;
        private PanelSeekbar sbDenoise = null;
        private Handler mHandler = null;

        public MiscPanel() {
        }

        /**
         * Moves only sliders whose parameter is enabled, recalculating the position before each
         * move.
         */
        @Override
        protected void refreshParam() {
            if (mSharpnessParam.bisAble) {
                mSharpnessParam.calcuPos();
                sbSharpness.setValue(mSharpnessParam.icurValue);
            }

            if (mDenoiseParam.bisAble) {
                mDenoiseParam.calcuPos();
                sbDenoise.setValue(mDenoiseParam.icurValue);
            }
        }

        /**
         * Views are looked up before init touches them; the handler and listeners are attached
         * afterwards.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                panelMisc = inflater.inflate(R.layout.panel_misc, container, false);
                btnDefault = panelMisc.findViewById(R.id.default_misc);
                sbSharpness = panelMisc.findViewById(R.id.sb_sharpness);
                sbDenoise = panelMisc.findViewById(R.id.sb_denoise);
                init();
                setHandler();
                setListener();
                return panelMisc;
        }

        /**
         * The keys set here are the ones onSeekbarChange switches on to tell the sliders apart.
         */
        @Override
        public void init() {
                sbSharpness.attach(this);
                sbSharpness.setKey(TOUPNAM_PARA_SHARPNESS);
                sbDenoise.attach(this);
                sbDenoise.setKey(TOUPNAM_PARA_DENOISE);
                // With a stream, each slider's enabled state follows its parameter's bisAble flag.
                // Without one, all three controls are disabled.
                if (isPlaying()) {
                    sbSharpness.setEnabled(mSharpnessParam.bisAble);
                    sbDenoise.setEnabled(mDenoiseParam.bisAble);
                    if (mSharpnessParam.bisAble) {
                        mSharpnessParam.calcuPos();
                        sbSharpness.setMinValue(mSharpnessParam.imin);
                        sbSharpness.setMaxValue(mSharpnessParam.imax);
                        sbSharpness.setValue(mSharpnessParam.icurValue);
                    }
                    if (mDenoiseParam.bisAble) {
                        mDenoiseParam.calcuPos();
                        sbDenoise.setValue(mDenoiseParam.icurValue);
                        sbDenoise.setMaxValue(mDenoiseParam.imax);
                        sbDenoise.setMinValue(mDenoiseParam.imin);
                    }

                    // Reset is available as long as at least one slider can change.
                    btnDefault.setEnabled(mSharpnessParam.bisAble ||mDenoiseParam.bisAble);

                }else {
                    sbSharpness.setEnabled(false);
                    sbDenoise.setEnabled(false);
                    btnDefault.setEnabled(false);
                }
        }

        /**
         * Created once; repeat calls only re-point mNotifyHandler at the existing instance. The
         * handler runs on the looper of the thread that first calls this.
         */
        private void setHandler() {
            if (mHandler != null) {
                mNotifyHandler = mHandler;
                return;
            }
            mNotifyHandler = mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Messages from onSeekbarChange carry an empty bundle, so their NOTIFY flag
                    // reads false.
                    Bundle bundle = msg.getData();
                    switch (msg.what) {
                        // denoise: push the slider value while touched, otherwise take the notified value
                        case 1406:
                            // During a touch, the value that onSeekbarChange stored is written to
                            // the library. Otherwise a NOTIFY message supplies DATA, clamped into
                            // the parameter's range; for example, imin 0, imax 100 and DATA 120
                            // give 100.
                            if (mBTouched) {
                                mLib.SetValue(TOUPNAM_PARA_DENOISE, mDenoiseParam.icurValue);
                            } else {
                                if (bundle.getBoolean("NOTIFY")) {
                                    mDenoiseParam.icurValue = bundle.getInt("DATA");
                                    if (mDenoiseParam.icurValue > mDenoiseParam.imax) {
                                        mDenoiseParam.icurValue = mDenoiseParam.imax;
                                    }
                                    if (mDenoiseParam.icurValue < mDenoiseParam.imin) {
                                        mDenoiseParam.icurValue = mDenoiseParam.imin;
                                    }
                                    mDenoiseParam.calcuPos();
                                    sbDenoise.setValue(mDenoiseParam.icurValue);
                                }
                            }
                            break;
                        // sharpness
                        case 1405:
                            // Same push-or-receive rule as the denoise case, applied to sharpness.
                            if (mBTouched) {
                                mLib.SetValue(TOUPNAM_PARA_SHARPNESS, mSharpnessParam.icurValue);
                            } else {
                                if (bundle.getBoolean("NOTIFY")) {
                                    mSharpnessParam.icurValue = bundle.getInt("DATA");
                                    if (mSharpnessParam.icurValue > mSharpnessParam.imax) {
                                        mSharpnessParam.icurValue = mSharpnessParam.imax;
                                    }
                                    if (mSharpnessParam.icurValue < mSharpnessParam.imin) {
                                        mSharpnessParam.icurValue = mSharpnessParam.imin;
                                    }
                                    mSharpnessParam.calcuPos();
                                    sbSharpness.setValue(mSharpnessParam.icurValue);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Any message handled during a touch ends with setResume.
                    if (mBTouched) {
                        setResume();
                    }
                }
            };
        }

        private void setListener() {
            // Press pauses and release resumes. Returning false keeps the event unconsumed, so the
            // click listener still runs.
            btnDefault.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        setPause();
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        setResume();
                    }
                    return false;
                }
            });

            // After confirmation, only enabled sliders get their default written to the library
            // and displayed, so parameters that init disabled are left alone. Reject does nothing.
            btnDefault.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    MainActivity.OnWarnCallback callback = new MainActivity.OnWarnCallback() {
                        @Override
                        public void onAccept() {
                            if(sbSharpness.isEnabled()){
                                mLib.SetValue(TOUPNAM_PARA_SHARPNESS, mSharpnessParam.idefault);
                                sbSharpness.setValue(mSharpnessParam.idefault);
                            }

                            if(sbDenoise.isEnabled()){
                                mLib.SetValue(TOUPNAM_PARA_DENOISE, mDenoiseParam.idefault);
                                sbDenoise.setValue(mDenoiseParam.idefault);
                            }
                        }

                        @Override
                        public void onReject() {

                        }
                    };
                    MainActivity.Alert2(view.getContext(), getResources().getString(R.string.str_warn), view.getResources().getString(R.string.str_alert_reset), view.getResources().getString(R.string.str_btn_confirm), null, callback);
                }
            });
        }

        /**
         * Acts only on user drags while a handler exists. It stores the value, recalculates the
         * position and posts 1405 or 1406, so the library write happens in the handler. Unknown
         * keys fall to default and do nothing.
         */
        @Override
        public void onSeekbarChange(int key, int value) {
            super.onSeekbarChange(key, value);
            if (mBTouched && mHandler != null) {
                switch (key) {
                    case TOUPNAM_PARA_SHARPNESS:
                        mSharpnessParam.icurValue = value;
                        mSharpnessParam.calcuPos();
                        mHandler.sendEmptyMessage(1405);
                        break;
                    case TOUPNAM_PARA_DENOISE:
                        mDenoiseParam.icurValue = value;
                        mDenoiseParam.calcuPos();
                        mHandler.sendEmptyMessage(1406);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Re-points mNotifyHandler at this panel each time it is shown.
         */
        @Override
        protected void onShow() {
                super.onShow();
                setHandler();
        }

        /**
         * Forwards the language change to both sliders so each refreshes its own text.
         */
        @Override
        public void onLanguageChanges() {
            super.onLanguageChanges();
            sbDenoise.onLanguageChanges();
            sbSharpness.onLanguageChanges();
        }
}
