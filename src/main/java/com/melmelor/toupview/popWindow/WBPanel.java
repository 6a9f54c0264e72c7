/*
 * Shows colour temperature and tint seekbars plus an auto button and a reset-to-default button.
 * When the user moves a seekbar, onSeekbarChange hands the move to the Handler, which writes the
 * value to mLib. Values the Handler receives with a NOTIFY flag are clamped and shown instead.
 * Both buttons call setPause on touch down and setResume on touch up around their click, and the
 * reset asks for confirmation before it writes the defaults.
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

public class WBPanel extends PopPanel {

    private ImageButton btnAuto = null;
    private ImageButton btnDefault = null;
    private PanelSeekbar sbTemp = null;
    private PanelSeekbar sbTint = null;

    private Handler mHandler = null;

    @Override
    protected void refreshParam() {
        if(mTempParam.bisAble){
            mTempParam.calcuPos();
            sbTemp.setValue(mTempParam.icurValue);
        }

        if(mTintParam.bisAble){
            mTintParam.calcuPos();
            sbTint.setValue(mTintParam.icurValue);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.panel_wb, container, false);

        btnAuto = view.findViewById(R.id.auto_wb);
        btnDefault = view.findViewById(R.id.default_wb);
        sbTemp = view.findViewById(R.id.sb_wbtemp);
        sbTint = view.findViewById(R.id.sb_wbtint);

        // init needs the seekbars and buttons found above; setListener then wires the buttons.
        init();
        setHandler();
        setListener();
        return view;
    }

    @Override
    public void init() {
        //初始化数据
        sbTemp.attach(this);
        sbTemp.setKey(TOUPNAM_PARA_TEMP);

        sbTint.attach(this);
        sbTint.setKey(TOUPNAM_PARA_TINT);
        // While playing, each seekbar is enabled by its parameter's flag and takes its range and
        // value, and the auto button follows the tint flag. Otherwise all four controls are
        // disabled.
        if (isPlaying()) {
            sbTemp.setEnabled(mTempParam.bisAble);
            sbTint.setEnabled(mTintParam.bisAble);
            if (mTempParam.bisAble) {
                mTempParam.calcuPos();

                sbTemp.setMaxValue(mTempParam.imax);
                sbTemp.setMinValue(mTempParam.imin);
                sbTemp.setValue(mTempParam.icurValue);
            }

            if (mTintParam.bisAble) {
                mTintParam.calcuPos();
                sbTint.setMaxValue(mTintParam.imax);
                sbTint.setMinValue(mTintParam.imin);
                sbTint.setValue(mTintParam.icurValue);
            }
            btnAuto.setEnabled(mTintParam.bisAble);
        }else{
            sbTemp.setEnabled(false);
            sbTint.setEnabled(false);
            btnAuto.setEnabled(false);
            btnDefault.setEnabled(false);
        }

    }

    /**
     * 集中设置处理函数
     */
    private void setHandler() {
        // A handler made for an earlier view is reused and only reinstalled as mNotifyHandler.
        if(null != mHandler) {
            mNotifyHandler = mHandler;
            return;
        }

        // Built with the no-argument constructor, the handler runs on the looper of the thread
        // that first calls setHandler.
        mNotifyHandler = mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                Bundle data = msg.getData();
                switch(msg.what) {
                    case 1384:
                        // Message 1384 carries the temperature. While mBTouched is set, it sends
                        // the stored value to mLib. Otherwise a NOTIFY message brings a value in
                        // DATA, which is clamped into imin..imax; for example, DATA 1000 with imin
                        // 2000 shows 2000.
                        if (mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_TEMP, mTempParam.icurValue);
                        } else {
                            if (data.getBoolean("NOTIFY")) {
                                mTempParam.icurValue = data.getInt("DATA");
                                if(mTempParam.icurValue > mTempParam.imax)
                                    mTempParam.icurValue = mTempParam.imax;
                                if(mTempParam.icurValue < mTempParam.imin)
                                    mTempParam.icurValue = mTempParam.imin;
                                mTempParam.calcuPos();
                                sbTemp.setValue(mTempParam.icurValue);
                            }
                        }
                        break;
                    case 1385:
                        // Same flow for the tint.
                        if (mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_TINT, mTintParam.icurValue);
                        } else {
                            if (data.getBoolean("NOTIFY")) {
                                mTintParam.icurValue = data.getInt("DATA");
                                if(mTintParam.icurValue > mTintParam.imax)
                                    mTintParam.icurValue = mTintParam.imax;
                                if(mTintParam.icurValue < mTintParam.imin)
                                    mTintParam.icurValue = mTintParam.imin;
                                mTintParam.calcuPos();
                                sbTint.setValue(mTintParam.icurValue);
                            }
                        }
                        break;

                }
                // setResume follows every message handled while mBTouched is set.
                if(mBTouched)
                    setResume();
            }
        };
    }

    private void setListener() {
        btnAuto.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed, so the click listener still runs
                // between the pause and the resume.
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    setPause();
                if(event.getAction() == MotionEvent.ACTION_UP)
                    setResume();
                return false;
            }
        });
        btnAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes 1 to the AWB parameter; the seekbars are not touched here.
                mLib.SetValue(TOUPNAM_PARA_AWB,1);
            }
        });
        btnDefault.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    setPause();
                if(event.getAction() == MotionEvent.ACTION_UP)
                    setResume();
                return false;
            }
        });
        btnDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                MainActivity.OnWarnCallback callback = new MainActivity.OnWarnCallback() {
                    @Override
                    public void onAccept() {
                        // Only enabled seekbars are reset, each one both in mLib and on screen, to
                        // its parameter's default.
                        if(sbTemp.isEnabled()){
                            mLib.SetValue(TOUPNAM_PARA_TEMP,mTempParam.idefault);
                            sbTemp.setValue(mTempParam.idefault);
                        }
                        if(sbTint.isEnabled()){
                            mLib.SetValue(TOUPNAM_PARA_TINT,mTintParam.idefault);
                            sbTint.setValue(mTintParam.idefault);
                        }
                    }
                    @Override
                    public void onReject() {
                    }
                };
                // The reset runs only through the callback's onAccept; rejecting does nothing.
                MainActivity.Alert2(v.getContext(), getResources().getString(R.string.str_warn), v.getResources().getString(R.string.str_alert_reset),
                        v.getResources().getString(R.string.str_btn_confirm), null, callback);
            }
        });
    }

    @Override
    public void onSeekbarChange(int key, int value) {
        super.onSeekbarChange(key, value);
        // Only user moves are acted on: the value is stored and a message is posted, so the write
        // to mLib happens in the handler.
        if(mBTouched) {
            if (mHandler != null) {
                switch (key){
                    case TOUPNAM_PARA_TEMP:
                        mTempParam.icurValue = value;
                        mTempParam.calcuPos();
                        mHandler.sendEmptyMessage(1384);
                        break;
                    case TOUPNAM_PARA_TINT:
                        mTintParam.icurValue = value;
                        mTintParam.calcuPos();
                        mHandler.sendEmptyMessage(1385);
                        break;
                }
            }
        }
    }

    protected void onShow(){
        super.onShow();
        // Reinstalls this panel's handler as mNotifyHandler each time the panel is shown.
        setHandler();
    }

    public void onLanguageChanges(){
        // Passes the language change on to both seekbars after the base panel.
        super.onLanguageChanges();
        sbTemp.onLanguageChanges();
        sbTint.onLanguageChanges();
    }
}
