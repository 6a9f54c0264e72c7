package com.melmelor.toupview;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * Carries the camera library's preview messages and ToupView's own record and capture results to
 * ToupView on the main thread.
 */
public class TpHandler extends Handler {
    private final WeakReference<ToupView> mView;

    public TpHandler(ToupView view) {
        super(Looper.getMainLooper());
        mView = new WeakReference<>(view);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        ToupView view = mView.get();
        if (view == null)
            return;
        switch (msg.what) {
            case 1410:  // a frame arrived: arg1 x arg2 is its size
                view.update(msg.arg1, msg.arg2);
                break;
            case 1415:  // the camera reports a value: arg1 is the parameter id, arg2 the value
                view.nativeNotify(msg.arg1, msg.arg2);
                break;
            case 1416:  // stream error
                view.warnExit();
                break;
            case 1438:  // recording started
                view.startRecordTimer();
                view.switchRecordStatus(1352);
                break;
            case 1439:  // recording stopped
            case 1440:  // starting or stopping failed
                view.switchRecordStatus(msg.what);
                break;
            case 1441:  // snapshot written
            case 1442:  // snapshot or save failed
            case 1443:  // picture saved
                view.finishCapture(msg.what);
                break;
        }
    }
}
