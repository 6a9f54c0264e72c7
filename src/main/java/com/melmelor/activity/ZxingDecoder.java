/*
 * Drives one Android camera for barcode scanning. initCamera opens it and fits a square scan
 * region centered in the preview. startPreview starts frames and periodic autofocus. Each
 * requestDecodeNextPreview takes one frame, which a single background thread crops to that region
 * and decodes with ZXing. The decoded text is parsed, either generically or as Wi-Fi settings, and
 * handed to the DecodeCallback, or onFailed is reported. The other methods return early until
 * initCamera has run, and release drops both the camera and the callback.
 */
package com.melmelor.activity;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraConfigurationUtils;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.WifiResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ZxingDecoder {
    private static final String TAG = "ZxingDecoder";
    private Camera mCamera;
    private Point mPreviewSize;
    private Rect mRegion;
    private int mRegionWidth;
    private AutoFocusManager mAutoFocusManager;
    /**
     * One worker thread, so frames are decoded one at a time in arrival order.
     */
    private final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    private DecodeCallback mDecodeCallback;
    private Reader mReader;
    private ResultParser mParser;
    /**
     * Set when a frame arrives and cleared when its decode ends; volatile because the camera
     * callback sets it and the worker thread clears it.
     */
    private volatile boolean mIsWork = false;

    public interface DecodeCallback {
        void onSuccess(ParsedResult result);

        void onFailed();
    }

    /**
     * Asks for only the next preview frame, so the caller must ask again after each result. Does
     * nothing before initCamera, after release, or while a frame is still decoding. Synchronized
     * with release so the camera is not released mid-call.
     */
    public synchronized void requestDecodeNextPreview() {
        if (mCamera == null || mIsWork) {
            return;
        }
        mCamera.setOneShotPreviewCallback(mPreviewCallback);
    }

    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            mIsWork = true;
            DecodeTask task = new DecodeTask(data);
            EXECUTOR.execute(task);
        }
    };

    public boolean isInit() {
        return mCamera != null;
    }

    /**
     * Only the first call has effect while a camera is open, and it must run before startPreview.
     */
    public void initCamera(SurfaceHolder holder, int degree) {
        if (mCamera != null) {
            return;
        }

        mCamera = Camera.open();

        boolean portrait;
        Rect frame = holder.getSurfaceFrame();
        portrait = frame.width() < frame.height();
        Point realSize = new Point(frame.width(), frame.height());
        // Preview sizes are landscape, so in portrait the sides are swapped to make realSize.x the
        // longer side before picking the closest preview size.
        if (portrait) {
            realSize.set(frame.height(), frame.width());
        }
        mPreviewSize = CameraConfigurationUtils.findBestPreviewSizeValue(mCamera.getParameters(), realSize);
        Camera.Parameters parameters = mCamera.getParameters();
        try {
            parameters.setPreviewSize(mPreviewSize.x, mPreviewSize.y);
            mCamera.setParameters(parameters);
        } catch (RuntimeException run) {
            Log.e(TAG, "initCamera: set preview size failed");
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewSize.set(size.width, size.height);
        }
        mRegion = new Rect();
        // Scale the on-screen region width to preview coordinates and center it
        int previewWidth = mRegionWidth * mPreviewSize.x / realSize.x;
        mCamera.setDisplayOrientation(degree);
        // Example: region width 600 on a 1920x1080 surface with a 1280x720 preview gives
        // 600*1280/1920 = 400 and region (440,160)-(840,560). setDisplayOrientation turns only the
        // displayed image, so the region stays in preview coordinates.
        mRegion.set((mPreviewSize.x - previewWidth) / 2, (mPreviewSize.y - previewWidth) / 2,
                (mPreviewSize.x + previewWidth) / 2, (mPreviewSize.y + previewWidth) / 2);
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (Exception ex) {
            Log.e(TAG, "initCamera: set holder " + ex);
        }
    }

    /**
     * A fresh AutoFocusManager is made per start because a cancelled Timer cannot be scheduled
     * again; stopPreview drops the old one.
     */
    public void startPreview() {
        if (mCamera == null) {
            return;
        }
        mCamera.startPreview();
        if (mAutoFocusManager == null) {
            mAutoFocusManager = new AutoFocusManager(mCamera);
            mAutoFocusManager.start();
        }
    }

    public void stopPreview() {
        if (mCamera == null) {
            return;
        }
        mCamera.stopPreview();
        if (mAutoFocusManager != null) {
            mAutoFocusManager.stop();
            mAutoFocusManager = null;
        }
    }

    public synchronized void release() {
        if (mCamera == null) {
            return;
        }
        // Autofocus stops first so the timer does not call a released camera; afterwards isInit is
        // false and initCamera may open the camera again.
        if(mAutoFocusManager != null) {
            mAutoFocusManager.stop();
            mAutoFocusManager = null;
        }
        mCamera.release();
        mCamera = null;
        mDecodeCallback = null;
    }

    private class DecodeTask implements Runnable {
        byte[] data;

        DecodeTask(byte[] data) {
            this.data = data;
        }

        @Override
        public void run() {
            ParsedResult result = null;
            // Reads only the luminance plane of the YUV frame, cropped to mRegion and not
            // mirrored; mPreviewSize must match the frame, which initCamera ensures.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
                    mPreviewSize.x, mPreviewSize.y,
                    mRegion.left, mRegion.top,
                    mRegion.width(), mRegion.height(),
                    false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                // decode throws when no code is found, and WifiResultParser returns null for
                // non-Wi-Fi text; both leave result null, so onFailed is reported.
                Result rawResult = mReader.decode(bitmap);
                if(mParser == null) {
                    result = ResultParser.parseResult(rawResult);
                } else {
                    result = mParser.parse(rawResult);
                }
            } catch (Exception e) {
                Log.d(TAG, "decodeTask " + e);
            }
            // Cleared before the callback so that it can request the next frame.
            mIsWork = false;

            // Runs on the executor thread, not the main thread; release() clears the callback so a
            // frame still decoding after release is not reported. It is read once, as release() may
            // clear it meanwhile.
            DecodeCallback callback = mDecodeCallback;
            if (callback != null) {
                if (result == null) {
                    callback.onFailed();
                } else {
                     callback.onSuccess(result);
                }
            }
        }
    }

    /**
     * Starts with a MultiFormatReader, generic parsing, region width 0 and no callback; build
     * returns the same decoder every time.
     */
    public static class Builder {
        private final ZxingDecoder  mDecoder = new ZxingDecoder();
        Builder() {
            mDecoder.mReader = new MultiFormatReader();
        }

        Builder setRegion(int regionWidth) {
            mDecoder.mRegionWidth = regionWidth;
            return this;
        }
        /**
         * Only QR_CODE swaps in a QR-only reader; other formats keep the MultiFormatReader.
         */
        Builder setBarcodeFormat(BarcodeFormat format) {
            if(format == BarcodeFormat.QR_CODE) {
                mDecoder.mReader = new QRCodeReader();
            }
            return this;
        }
        Builder setResultType() {
            mDecoder.mParser = new WifiResultParser();
            return this;
        }
        Builder setCallback(DecodeCallback callback) {
            mDecoder.mDecodeCallback = callback;
            return this;
        }
        ZxingDecoder build() {
            return mDecoder;
        }
    }

    /**
     * Calls autoFocus on a timer thread at once and then every 1000 ms; focus results are ignored
     * and failures only logged.
     */
    private static class AutoFocusManager implements Camera.AutoFocusCallback {
        Camera mCamera;
        private final TimerTask mAutoFocusTask;
        private Timer mTimer;
        AutoFocusManager(Camera camera) {
            mCamera = camera;
            mAutoFocusTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        mCamera.autoFocus(AutoFocusManager.this);
                    } catch (RuntimeException run) {
                        Log.e(TAG, "autoFocusTask " + run);
                    }
                }
            };
        }

        public void start() {
            mTimer = new Timer();
            mTimer.schedule(mAutoFocusTask, 0, 1000);
        }

        /**
         * Needs start to have run first, since mTimer is created there.
         */
        public void stop() {
            mAutoFocusTask.cancel();
            mTimer.cancel();
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {

        }
    }
}
