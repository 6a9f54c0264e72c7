/*
 * Scans QR codes from the camera preview and returns the SSID and password of a scanned Wi-Fi code
 * to the calling activity. The SurfaceView's callbacks drive a ZxingDecoder. Creating the surface
 * builds the decoder if needed, opens the camera at an angle computed from the display rotation,
 * starts the preview and asks for one frame to be decoded. Destroying the surface stops and
 * releases it. Failed decodes request the next frame until a Wi-Fi result finishes with RESULT_OK
 * or the back button finishes with RESULT_CANCELED.
 */
package com.melmelor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.iv.imageview.R;

public class ScanActivity extends Activity {
    /**
     * Intent extra keys under which the Wi-Fi SSID and password are returned; callers must read
     * the result with these names.
     */
    public final static String EXTRA_SSID = "SSID";
    public final static String EXTRA_PASSWORD = "Password";

    private ZxingDecoder mZXingDecoder = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A status bar colour only shows when the window draws system bar backgrounds and the
        // translucent status flag is off, hence the two flag changes first.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getResources().getColor(R.color.theme_background));

        setContentView(R.layout.lyt_scan);
		findViews();
    }

    @Override
    protected void onResume() {
    	super.onResume();
        
    }
    
    @Override
	protected void onPause() {
    	super.onPause();
    }
    
    @Override
	protected void onDestroy() {
        // mZXingDecoder is only assigned in surfaceCreated, so it is still null if no surface was
        // ever created.
        if (mZXingDecoder != null) {
            mZXingDecoder.release();		
        }
		super.onDestroy();
	}
    
    private void findViews() {
        SurfaceView surfaceView = findViewById(R.id.scan_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(cameraViewCallback);

        ImageButton backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Lets the caller tell a back press from a scan, which returns RESULT_OK with
				// data.
				setResult(RESULT_CANCELED);
				finish();
			}
        });
    }
    
    private final SurfaceHolder.Callback cameraViewCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder surfaceHolder) {
            // surfaceDestroyed releases the decoder, which drops its callback, so a new one is built
            // when the surface is recreated. The camera is initialised again on every surfaceCreated.
            if (mZXingDecoder == null || !mZXingDecoder.isInit()) {
                ZxingDecoder.Builder builder = new ZxingDecoder.Builder();
                mZXingDecoder = builder.setResultType()
                                       .setRegion(getResources().getDimensionPixelSize(R.dimen.qrcode_regionwidth))
                                       .setCallback(zxingDecodeCallback)
                                       .setBarcodeFormat(BarcodeFormat.QR_CODE)
                                       .build();
            }
            // Runs on every surface creation, whether the decoder was just built or reused. The
            // orientation is read now so it matches the current rotation.
            mZXingDecoder.initCamera(surfaceHolder, getOrientation(ScanActivity.this));
            mZXingDecoder.startPreview();
            mZXingDecoder.requestDecodeNextPreview();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
            if (mZXingDecoder != null && mZXingDecoder.isInit()) {
                mZXingDecoder.stopPreview();
                mZXingDecoder.release();
            }
		}
    };
   
    private final ZxingDecoder.DecodeCallback zxingDecodeCallback = new ZxingDecoder.DecodeCallback() {

		@Override
		public void onFailed() {
			// Decoding is requested one preview frame at a time, so each failure must ask for the
			// next frame to keep scanning.
			mZXingDecoder.requestDecodeNextPreview();
		}

		@Override
		public void onSuccess(ParsedResult parsedResult) {
			// Only Wi-Fi results end the scan; other QR content is not acted on here.
			if (parsedResult instanceof WifiParsedResult) {
				WifiParsedResult wifiResult = (WifiParsedResult) parsedResult;
				finishWithWifiData(wifiResult.getSsid(), wifiResult.getPassword());
			}
		}
	};
    
    private void finishWithWifiData(String ssid, String password) {
    	Intent data = new Intent();
    	data.putExtra(EXTRA_SSID, ssid);
    	data.putExtra(EXTRA_PASSWORD, password);
    	setResult(RESULT_OK, data);
    	finish();
    }
    
    /**
     * Maps the display rotation to the angle passed to initCamera, correcting it by 270 degrees
     * when the display's shape disagrees with isInverted.
     */
    private int getOrientation(Context context) {
		int orientation = 0;
		Display display = ((android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// isInverted marks rotations whose natural layout is portrait
		boolean isInverted = false;
		switch (display.getRotation()) {
		case Surface.ROTATION_90:
			orientation = 0;
			break;
		case Surface.ROTATION_180:
			orientation = 270;
			isInverted = true;
			break;
		case Surface.ROTATION_270:
			orientation = 180;
			break;
		case Surface.ROTATION_0:
		default:
			orientation = 90;
			isInverted = true;
			break;
		}

		// Example: rotation 0 starts at 90 with isInverted set. On a taller-than-wide display the
		// test is false and 90 stays. On a wider display it is true, and 90 becomes (90 + 270) %
		// 360 = 0.
		if ((display.getHeight() > display.getWidth()) != isInverted)
			orientation = (orientation + 270) % 360;

		return orientation;
	}
}
