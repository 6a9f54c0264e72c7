/*
 * White-balance panel built on the PopPanel base, with red, green and blue gain seekbars, an auto
 * white balance button and a reset-to-defaults button. Each channel's state sits in the inherited
 * mWbrParam, mWbgParam and mWbbParam objects, whose bisAble, imin, imax, idefault and icurValue
 * fields decide what the bars show. One Handler carries traffic both ways. While the user is
 * touching, a seekbar move stores the value and posts 1407, 1408 or 1409, which the handler turns
 * into a mLib.SetValue call. Otherwise, messages flagged NOTIFY update the stored value and the
 * bar. The handler is installed as mNotifyHandler when the view is created and again on every
 * show.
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

public class RGBWBPanel extends PopPanel {

    private View panelRgbwb = null;
    private ImageButton btnWb = null;
    private ImageButton btnDefault = null;
    private PanelSeekbar sbWbr = null;
    private PanelSeekbar sbWbg = null;
    private PanelSeekbar sbWbb = null;

    /**
     * Created once and then kept, so later calls to setHandler register the same Handler instead
     * of building a new one.
     */
    private Handler mHandler = null;

    /**
     * Re-syncs each enabled bar from its stored value. calcuPos runs before setValue, the same
     * order used in init and in the handler.
     */
    @Override
    protected void refreshParam() {
        if(mWbrParam.bisAble) {
            mWbrParam.calcuPos();
            sbWbr.setValue(mWbrParam.icurValue);
        }
        if(mWbgParam.bisAble) {
            mWbgParam.calcuPos();
            sbWbg.setValue(mWbgParam.icurValue);
        }
        if(mWbbParam.bisAble) {
            mWbbParam.calcuPos();
            sbWbb.setValue(mWbbParam.icurValue);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        panelRgbwb = inflater.inflate(R.layout.panel_rgbwb, container, false);
        btnWb = panelRgbwb.findViewById(R.id.push_rgbwb);
        btnDefault = panelRgbwb.findViewById(R.id.default_rgbwb);
        sbWbr = panelRgbwb.findViewById(R.id.sb_wbr);
        sbWbg = panelRgbwb.findViewById(R.id.sb_wbg);
        sbWbb = panelRgbwb.findViewById(R.id.sb_wbb);

        // init needs the views found above. setHandler must run before the first touched seekbar
        // change, because onSeekbarChange ignores changes while mHandler is null.
        init();
        setHandler();

        setListener();
        return panelRgbwb;
    }

    @Override
    public void init() {
        // Each bar is linked to this panel and tagged with its parameter key; onSeekbarChange
        // switches on that key to tell the three bars apart.
        sbWbr.attach(this);
        sbWbr.setKey(TOUPNAM_PARA_WBREDGAIN);
        sbWbg.attach(this);
        sbWbg.setKey(TOUPNAM_PARA_WBGREENGAIN);
        sbWbb.attach(this);
        sbWbb.setKey(TOUPNAM_PARA_WBBLUEGAIN);

        // While playing, each bar is enabled only if its channel reports bisAble. When not
        // playing, every control is disabled. btnDefault is only set in the not-playing branch.
        if(isPlaying()) {
            sbWbr.setEnabled(mWbrParam.bisAble);
            sbWbg.setEnabled(mWbgParam.bisAble);
            sbWbb.setEnabled(mWbbParam.bisAble);

            if(mWbrParam.bisAble){
                sbWbr.setMaxValue(mWbrParam.imax);
                sbWbr.setMinValue(mWbrParam.imin);
                mWbrParam.calcuPos();
                sbWbr.setValue(mWbrParam.icurValue);
            }
            if(mWbgParam.bisAble) {
                sbWbg.setMaxValue(mWbgParam.imax);
                sbWbg.setMinValue(mWbgParam.imin);
                mWbgParam.calcuPos();
                sbWbg.setValue(mWbgParam.icurValue);
            }
            if(mWbbParam.bisAble) {
                sbWbb.setMaxValue(mWbbParam.imax);
                sbWbb.setMinValue(mWbbParam.imin);
                mWbbParam.calcuPos();
                sbWbb.setValue(mWbbParam.icurValue);

            }
            btnWb.setEnabled(true);
        }else{
            sbWbr.setEnabled(false);
            sbWbg.setEnabled(false);
            sbWbb.setEnabled(false);
            btnWb.setEnabled(false);
            btnDefault.setEnabled(false);
        }
    }

    private void setHandler() {
        // On later calls the existing handler is reused and only re-registered with the base.
        if(null != mHandler) {
            mNotifyHandler = mHandler;
        } else {
            mNotifyHandler = mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Bundle data = msg.getData();

                    // These codes pair with the sends in onSeekbarChange: 1407 is red, 1408 green
                    // and 1409 blue.
                    switch (msg.what) {
                        case 1407:
                            // While touched, the icurValue already stored by onSeekbarChange is
                            // written to the library.
                            if (mBTouched) {
                                mLib.SetValue(TOUPNAM_PARA_WBREDGAIN, mWbrParam.icurValue);
                            } else {
                                // Only messages whose NOTIFY flag is true carry a value. It is
                                // clamped to imin..imax; with a range of 0..255, an incoming 300
                                // becomes 255 and -4 becomes 0.
                                if(data.getBoolean("NOTIFY")) {
                                    mWbrParam.icurValue = data.getInt("DATA");
                                    if(mWbrParam.icurValue > mWbrParam.imax ) {
                                        mWbrParam.icurValue = mWbrParam.imax;
                                    }
                                    if(mWbrParam.icurValue < mWbrParam.imin) {
                                        mWbrParam.icurValue = mWbrParam.imin;
                                    }

                                    mWbrParam.calcuPos();
                                    sbWbr.setValue(mWbrParam.icurValue);
                                }
                            }
                            break;
                        case 1408:
                            if (mBTouched) {
                                mLib.SetValue(TOUPNAM_PARA_WBGREENGAIN, mWbgParam.icurValue);
                            } else {
                                if(data.getBoolean("NOTIFY")) {
                                    mWbgParam.icurValue = data.getInt("DATA");
                                    if(mWbgParam.icurValue > mWbgParam.imax ) {
                                        mWbgParam.icurValue = mWbgParam.imax;
                                    }
                                    if(mWbgParam.icurValue < mWbgParam.imin) {
                                        mWbgParam.icurValue = mWbgParam.imin;
                                    }

                                    mWbgParam.calcuPos();
                                    sbWbg.setValue(mWbgParam.icurValue);
                                }
                            }
                            break;
                        case 1409:
                            if (mBTouched) {
                                mLib.SetValue(TOUPNAM_PARA_WBBLUEGAIN, mWbbParam.icurValue);
                            } else {
                                if(data.getBoolean("NOTIFY")) {
                                    mWbbParam.icurValue = data.getInt("DATA");
                                    if(mWbbParam.icurValue > mWbbParam.imax ) {
                                        mWbbParam.icurValue = mWbbParam.imax;
                                    }
                                    if(mWbbParam.icurValue < mWbbParam.imin) {
                                        mWbbParam.icurValue = mWbbParam.imin;
                                    }
                                    mWbbParam.calcuPos();
                                    sbWbb.setValue(mWbbParam.icurValue);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // After a touched message is handled, setResume is called once per message,
                    // pairing with the setPause on touch down.
                    if (mBTouched) {
                        setResume();
                    }
                }
            };
        }
    }

    private void setListener() {
        btnWb.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both buttons call setPause on finger down and setResume on finger up. Returning
                // false lets the click listener below still fire.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setPause();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setResume();
                }
                return false;
            }
        });
        btnWb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests a one-shot auto white balance by writing 1 to the AWB parameter.
                mLib.SetValue(TOUPNAM_PARA_AWB, 1);
            }
        });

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
        btnDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset runs only after the user confirms in a warning dialog; onReject does
                // nothing.
                MainActivity.OnWarnCallback listener = new MainActivity.OnWarnCallback() {
                    @Override
                    public void onAccept() {
                        // Only enabled channels are reset. Each one writes its idefault to the
                        // library, and its bar is then set from the stored icurValue.
                        if(sbWbr.isEnabled()) {
                            mLib.SetValue(TOUPNAM_PARA_WBREDGAIN, mWbrParam.idefault);
                            sbWbr.setValue(mWbrParam.icurValue);
                        }
                        if(sbWbg.isEnabled()) {
                            mLib.SetValue(TOUPNAM_PARA_WBGREENGAIN, mWbgParam.idefault);
                            sbWbg.setValue(mWbgParam.icurValue);
                        }
                        if(sbWbb.isEnabled()) {
                            mLib.SetValue(TOUPNAM_PARA_WBBLUEGAIN, mWbbParam.idefault);
                            sbWbb.setValue(mWbbParam.icurValue);
                        }
                    }
                    @Override
                    public void onReject() {
                    }
                };
                MainActivity.Alert2(v.getContext(), getResources().getString(R.string.str_warn), v.getResources().getString(R.string.str_alert_reset), v.getResources().getString(R.string.str_btn_confirm), null, listener);
            }
        });
    }

    @Override
    public void onSeekbarChange(int key, int data) {
        super.onSeekbarChange(key, data);

        // Changes count here only while the user is touching and after the handler exists;
        // otherwise only the base class handles them.
        if(mBTouched && null != mHandler) {
            switch (key){
                case TOUPNAM_PARA_WBREDGAIN:
                    // The value is stored and recomputed now, but the library write is posted, so
                    // it runs on the handler's next turn on its looper.
                    mWbrParam.icurValue = data;
                    mWbrParam.calcuPos();
                    mHandler.sendEmptyMessage(1407);
                    break;
                case TOUPNAM_PARA_WBGREENGAIN:
                    mWbgParam.icurValue = data;
                    mWbgParam.calcuPos();
                    mHandler.sendEmptyMessage(1408);
                    break;
                case TOUPNAM_PARA_WBBLUEGAIN:
                    mWbbParam.icurValue = data;
                    mWbbParam.calcuPos();
                    mHandler.sendEmptyMessage(1409);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
        setHandler();
    }

    @Override
    public void onLanguageChanges() {
        sbWbb.onLanguageChanges();
        sbWbg.onLanguageChanges();
        sbWbr.onLanguageChanges();
    }
}
