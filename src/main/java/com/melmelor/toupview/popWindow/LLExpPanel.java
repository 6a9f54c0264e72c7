/*
 * Pop-up panel for exposure control: an auto-exposure toggle, a low-light compensation toggle,
 * exposure-time and gain sliders, and a reset-to-defaults button. onCreateView finds the views,
 * init copies the inherited parameter objects and flags (mExptimeParam, mGainParam, mBAutoExp,
 * mBLowLight) into the widgets, and setHandler installs one Handler as mNotifyHandler. A slider
 * drag goes through onSeekbarChange, which stores the value and posts a message that the handler
 * turns into mLib.SetValue. Notification messages carrying a NOTIFY flag flow the other way: the
 * handler clamps their data into the parameter and moves the slider. While a stream is playing,
 * the sliders are editable only when auto exposure is off.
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

public class LLExpPanel extends PopPanel {
        /**
         * Views are looked up in onCreateView and stay null until then, so init, refreshParam and
         * the listeners rely on it having run first.
         */
        private View panelLlex = null;
        private ImageButton btnDefault = null;
        private ImageButton btnAuto = null;
        private ImageButton btnCompensation = null;
        private PanelSeekbar sbExptime = null;
        private PanelSeekbar sbExpgain = null;
        /**
         * Created once by setHandler and reused on later calls; onSeekbarChange checks it for null
         * before posting.
         */
        private Handler mHandler = null;

        public LLExpPanel() {
        }

        /**
         * Re-reads each enabled parameter into its slider. calcuPos runs first so the parameter's
         * derived position matches icurValue before the slider moves. A parameter whose bisAble is
         * false leaves its slider untouched.
         */
        @Override
        protected void refreshParam() {
            if (mExptimeParam.bisAble) {
                mExptimeParam.calcuPos();
                sbExptime.setValue(mExptimeParam.icurValue);
            }

            if (mGainParam.bisAble) {
                mGainParam.calcuPos();
                sbExpgain.setValue(mGainParam.icurValue);
            }
        }


        /**
         * Views must be resolved before init, which reads and enables them; the handler and
         * listeners are attached only after the widgets reach their initial state.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                panelLlex = inflater.inflate(R.layout.panel_llexp, container, false);
                btnAuto = panelLlex.findViewById(R.id.auto_llex);
                btnDefault = panelLlex.findViewById(R.id.default_llex);
                btnCompensation = panelLlex.findViewById(R.id.conpensation_llex);
                sbExptime = panelLlex.findViewById(R.id.sb_llextime);
                sbExpgain = panelLlex.findViewById(R.id.sb_llexgain);
                init();
                setHandler();
                setListenr();
                return panelLlex;
        }

        /**
         * Binds each slider to this panel under its parameter key; onSeekbarChange switches on
         * these same keys to tell the two sliders apart. Only the exposure-time slider gets the
         * time display mode.
         */
        @Override
        public void init() {
                sbExpgain.attach(this);
                sbExpgain.setKey(TOUPNAM_PARA_AGAIN);
                sbExptime.attach(this);
                sbExptime.setKey(TOUPNAM_PARA_EXPOTIME);
                sbExptime.showmode(PanelSeekbar.SHOW_TIME);
                // With a live stream, auto exposure is read back from the library, where 1 means
                // on. Compensation is usable only under auto exposure, and the two sliders only
                // without it. Without a stream every control is disabled.
                if (isPlaying()) {
                    mBAutoExp = mLib.GetValue(TOUPNAM_PARA_AEXPO) == 1;
                    btnAuto.setActivated(mBAutoExp);
                    btnCompensation.setEnabled(mBAutoExp);
                    btnCompensation.setActivated(mBLowLight);
                    sbExptime.setEnabled(!mBAutoExp);
                    sbExpgain.setEnabled(!mBAutoExp);
                    // Only parameters flagged bisAble get a range and a value here; otherwise the
                    // slider's range and value are left as they are.
                    if (mExptimeParam.bisAble) {
                        mExptimeParam.calcuPos();
                        sbExptime.setMaxValue(mExptimeParam.imax);
                        sbExptime.setMinValue(mExptimeParam.imin);
                        sbExptime.setValue(mExptimeParam.icurValue);
                    }

                    if (mGainParam.bisAble) {
                        mGainParam.calcuPos();
                        sbExpgain.setMaxValue(mGainParam.imax);
                        sbExpgain.setMinValue(mGainParam.imin);
                        sbExpgain.setValue(mGainParam.icurValue);
                    }
                } else {
                    btnAuto.setEnabled(false);
                    btnDefault.setEnabled(false);
                    btnCompensation.setEnabled(false);
                    sbExpgain.setEnabled(false);
                    sbExptime.setEnabled(false);
                }
        }

        /**
         * Builds the message handler once; later calls, such as the one from onShow, only point
         * the inherited mNotifyHandler back at the same instance. The no-argument Handler
         * constructor binds to the looper of the calling thread, so messages run on the thread
         * that first called this.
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
                    // getData never returns null. Messages sent with sendEmptyMessage get an empty
                    // bundle, so NOTIFY reads false for them.
                    Bundle bundle = msg.getData();
                    switch (msg.what) {
                        // exposure time: push the slider value while touched, otherwise take the notified value
                        case 1387:
                            // During a touch, the message came from onSeekbarChange, and the value
                            // already stored in the parameter is written to the library. Otherwise
                            // only messages flagged NOTIFY are applied.
                            if (mBTouched) {
                                mLib.SetValue(TOUPNAM_PARA_EXPOTIME, mExptimeParam.icurValue);
                            } else {
                                if (bundle.getBoolean("NOTIFY")) {
                                    mExptimeParam.icurValue = bundle.getInt("DATA");
                                    // Clamps the reported value into range: with imin 100 and imax
                                    // 1000, DATA 1500 becomes 1000 and DATA 40 becomes 100.
                                    if (mExptimeParam.icurValue > mExptimeParam.imax) {
                                        mExptimeParam.icurValue = mExptimeParam.imax;
                                    }
                                    if (mExptimeParam.icurValue < mExptimeParam.imin) {
                                        mExptimeParam.icurValue = mExptimeParam.imin;
                                    }
                                    mExptimeParam.calcuPos();
                                    sbExptime.setValue(mExptimeParam.icurValue);
                                }
                            }
                            break;
                        // exposure gain
                        case 1388:
                            // Same push-or-receive rule as the exposure-time case, applied to the
                            // gain parameter and slider.
                            if (mBTouched) {
                                mLib.SetValue(TOUPNAM_PARA_AGAIN, mGainParam.icurValue);
                            } else {
                                if (bundle.getBoolean("NOTIFY")) {
                                    mGainParam.icurValue = bundle.getInt("DATA");
                                    if (mGainParam.icurValue > mGainParam.imax) {
                                        mGainParam.icurValue = mGainParam.imax;
                                    }
                                    if (mGainParam.icurValue < mGainParam.imin) {
                                        mGainParam.icurValue = mGainParam.imin;
                                    }
                                    mGainParam.calcuPos();
                                    sbExpgain.setValue(mGainParam.icurValue);
                                }
                            }
                            break;
                        // Auto-exposure state changed: the widgets are re-synced from mBAutoExp,
                        // which this handler reads but does not set.
                        case 1398:
                            if (bundle.getBoolean("NOTIFY")) {
                                btnAuto.setActivated(mBAutoExp);
                                btnCompensation.setEnabled(mBAutoExp);
                                sbExpgain.setEnabled(!mBAutoExp);
                                sbExptime.setEnabled(!mBAutoExp);
                            }
                            break;
                        // Re-displays the stored current values without recalculating positions.
                        case 1394:
                            sbExptime.setValue(mExptimeParam.icurValue);
                            sbExpgain.setValue(mGainParam.icurValue);
                            break;
                        // The compensation button mirrors mBLowLight.
                        case 1404:
                            if(bundle.getBoolean("NOTIFY")){
                                btnCompensation.setActivated(mBLowLight);
                            }
                        default:
                            break;
                    }
                    // During a touch, every handled message ends with setResume, whichever branch
                    // ran.
                    if (mBTouched) {
                        setResume();
                    }
                }
            };
        }

        private void setListenr() {
            // Toggles the button first, then derives everything from its activated state. It
            // writes 1 or 0 for auto exposure, mirrors the state into mBAutoExp, and applies the
            // same enable rule as init.
            btnAuto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnAuto.setActivated(!btnAuto.isActivated());
                    if (btnAuto.isActivated()) {
                        mLib.SetValue(TOUPNAM_PARA_AEXPO, 1);
                    } else {
                        mLib.SetValue(TOUPNAM_PARA_AEXPO, 0);
                    }
                    mBAutoExp = btnAuto.isActivated();
                    btnCompensation.setEnabled(mBAutoExp);
                    sbExptime.setEnabled(!mBAutoExp);
                    sbExpgain.setEnabled(!mBAutoExp);
                }
            });

            // Flips the compensation button and writes 1 or 0 to the library. mBLowLight is not
            // changed here; the button is redrawn from it when message 1404 arrives with NOTIFY.
            btnCompensation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnCompensation.setActivated(!btnCompensation.isActivated());
                    mLib.SetValue(TOUPNAM_PARA_LOWLIGHTCOMPENSATION, btnCompensation.isActivated() ? 1 : 0);
                }
            });

            // Pauses on press and resumes on release around the reset tap. Returning false leaves
            // the event unconsumed, so the click listener below still fires.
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

            // Asks for confirmation first. On accept, both defaults are written to the library and
            // then shown on the sliders; reject does nothing. The parameters' icurValue fields are
            // not updated here.
            btnDefault.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    MainActivity.OnWarnCallback callback = new MainActivity.OnWarnCallback() {
                        @Override
                        public void onAccept() {
                            mLib.SetValue(TOUPNAM_PARA_EXPOTIME, mExptimeParam.idefault);
                            mLib.SetValue(TOUPNAM_PARA_AGAIN, mGainParam.idefault);
                            sbExpgain.setValue(mGainParam.idefault);
                            sbExptime.setValue(mExptimeParam.idefault);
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
         * Acts only on user-driven changes (mBTouched) and only when a handler exists. The value
         * is stored and its position recalculated at once. The library write is deferred to the
         * handler through message 1387 or 1388, where mBTouched selects the push branch. Other
         * keys are ignored.
         */
        @Override
        public void onSeekbarChange(int key, int value) {
            super.onSeekbarChange(key, value);
            if (mBTouched && mHandler != null) {
                switch (key) {
                    case TOUPNAM_PARA_EXPOTIME:
                        mExptimeParam.icurValue = value;
                        mExptimeParam.calcuPos();
                        mHandler.sendEmptyMessage(1387);
                        break;
                    case TOUPNAM_PARA_AGAIN:
                        mGainParam.icurValue = value;
                        mGainParam.calcuPos();
                        mHandler.sendEmptyMessage(1388);
                        break;
                }
            }
        }

        /**
         * Re-points mNotifyHandler at this panel's handler each time the panel is shown.
         */
        @Override
        protected void onShow() {
                super.onShow();
                setHandler();
        }

        /**
         * Passes the language change on so each slider can refresh its own text.
         */
        @Override
        public void onLanguageChanges() {
            super.onLanguageChanges();
            sbExpgain.onLanguageChanges();
            sbExptime.onLanguageChanges();
        }
}
