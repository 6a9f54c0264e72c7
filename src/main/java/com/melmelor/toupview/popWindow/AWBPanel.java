/*
 * Drives the white balance pop-up: an auto toggle, a reset-to-default button and a temperature
 * seekbar, all written to the device through mLib. init builds the controls from mTempParam and
 * mBAutoWB, and disables them when isPlaying() is false. Updates come back through a Handler that
 * setHandler also publishes as mNotifyHandler, and notified values update the controls. Seekbar
 * drags from onSeekbarChange are queued as message 1384 and sent from that handler.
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

public class AWBPanel extends PopPanel {

  private Handler mHandler;
  private ImageButton mBtnAuto = null;
  private ImageButton mBtnDefault = null;
  private PanelSeekbar mSbAwb = null;
   
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  @Override
  protected void refreshParam() {
    // Only an available temperature parameter is pushed to the seekbar; otherwise it keeps its
    // last value.
    if(mTempParam.bisAble)
    {
      mSbAwb.setValue(mTempParam.icurValue);
    }
  }
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the Layout for this fragment
    View view = inflater.inflate(R.layout.panel_awb, container, false);
    
    mBtnAuto = view.findViewById(R.id.auto_awb);
    mBtnDefault = view.findViewById(R.id.default_awb);
    mSbAwb = view.findViewById(R.id.awb_temp_seekbar);

    init();
    setHandler();
    setListener();
    return view;
  }

  @Override
  public void init() {
    if(isPlaying()) {
      mBtnAuto.setActivated(mBAutoWB);
      mBtnAuto.setEnabled(true);

      // enable seekbar if available.
      mSbAwb.attach(this);
      // The value is set here and again below, once the range and calcuPos have been applied; when
      // the parameter is unavailable, only this first call runs.
      mSbAwb.setValue(mTempParam.icurValue);
      mSbAwb.setKey(TOUPNAM_PARA_TEMP);
      mSbAwb.setEnabled(mTempParam.bisAble && !mBAutoWB);
      if (mTempParam.bisAble) {
        mSbAwb.setMaxValue(mTempParam.imax);
        mSbAwb.setMinValue(mTempParam.imin);
        mTempParam.calcuPos();
        mSbAwb.setValue(mTempParam.icurValue);
      }
    } else {
      mBtnAuto.setEnabled(false);
      mSbAwb.setEnabled(false);
      mBtnDefault.setEnabled(false);
    }
  }

  private void setHandler() {
    // Reuses the handler made on an earlier call, so showing the panel again only republishes it
    // as mNotifyHandler.
    if(mHandler != null) {
      mNotifyHandler = mHandler;
      return;
    }
    mNotifyHandler = mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        final Bundle _data = new Bundle();
        _data.putAll(msg.getData());

        switch (msg.what) {
        // auto white balance state changed
        case 1397: {
          // Only messages flagged NOTIFY change the controls.
          if(!_data.getBoolean("NOTIFY"))
            break;
          mBtnAuto.setActivated(mBAutoWB);
          mSbAwb.setEnabled(!mBAutoWB);
          break;
        }
        // white temperature value changed
        case 1384: {
          // While the user is dragging, the value already stored by onSeekbarChange is sent to the
          // device. Otherwise a notified value is clamped into [imin, imax], e.g. DATA 16000 with
          // imax 15000 shows 15000.
          if(mBTouched) {
            mLib.SetValue(TOUPNAM_PARA_TEMP,mTempParam.icurValue);
          }else {
            if(!_data.getBoolean("NOTIFY")) break;
            mTempParam.icurValue = _data.getInt("DATA");
            if(mTempParam.icurValue > mTempParam.imax) mTempParam.icurValue = mTempParam.imax;
            if(mTempParam.icurValue < mTempParam.imin) mTempParam.icurValue = mTempParam.imin;
            mTempParam.calcuPos();
            mSbAwb.setValue(mTempParam.icurValue);
          }
          break;
        }
        }
        // setResume runs after every message handled while mBTouched is set, whatever its code.
        if(mBTouched){
          setResume();
        }
      }
    };
  }

  private void setListener() {
    mBtnAuto.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mBtnAuto.setActivated(!mBtnAuto.isActivated());
        mBAutoWB = mBtnAuto.isActivated();
        // Enabled only when auto is off and the temperature parameter is available.
        mSbAwb.setEnabled(!(mBAutoWB || !mTempParam.bisAble));
        mLib.SetValue(TOUPNAM_PARA_AWB, mBAutoWB?1:0);
      }
    });
    mBtnDefault.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
          setPause();
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          setResume();
        }
        // Returning false leaves the event unconsumed, so the click listener below still fires.
        return false;
      }
    });
    mBtnDefault.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        MainActivity.OnWarnCallback callback = new MainActivity.OnWarnCallback() {
          @Override
          public void onAccept() {
            // The default temperature is sent only if the seekbar is enabled, and this check has
            // to run before auto mode is switched on below, which disables it.
            if (mSbAwb.isEnabled()) {
              mLib.SetValue(TOUPNAM_PARA_TEMP, mTempParam.idefault);
            }
            mBtnAuto.setActivated(true);
            mSbAwb.setValue(mTempParam.idefault);
            mBAutoWB = true;
            mSbAwb.setEnabled(!mBAutoWB);
            // A reset always switches auto white balance on, sent as 1.
            mLib.SetValue(TOUPNAM_PARA_AWB, mBAutoWB?1:0);
          }
          @Override
          public void onReject() {
          }
        };
        MainActivity.Alert2(view.getContext(),
            AWBPanel.this.getResources().getString(R.string.str_warn),
            view.getResources().getString(R.string.str_alert_reset),
            view.getResources().getString(R.string.str_btn_confirm),
            null, callback);
      }
    });
  }
  
  @Override
  public void onSeekbarChange(int key, int value) {
    super.onSeekbarChange(key, value);
    // Only user drags are forwarded: the value is stored and message 1384 makes the handler send
    // it to the device.
    if(mBTouched && mHandler != null) {
      mTempParam.icurValue = value;
      mTempParam.calcuPos();
      mHandler.sendEmptyMessage(1384);
    }
  }

  @Override
  protected void onShow() {
    super.onShow();
    // Re-registers this panel's handler each time the panel is shown.
    setHandler();
  }

  @Override
  public void onLanguageChanges() {
    super.onLanguageChanges();
    mSbAwb.onLanguageChanges();
  }
}
