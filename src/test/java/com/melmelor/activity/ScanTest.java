/*
 * Drives the QR scanning screen under Robolectric, from MainActivity's QR button through to the
 * network request. openScan() runs ScanActivity with the intent MainActivity asked for and keeps
 * that intent. createSurface() reports a W x H preview surface to the activity. Frames from
 * qrFrame() are fed to the shadow camera, and decode() waits until the decoder has handled them.
 * Each test then checks the result the activity ends with, and what MainActivity shows or requests
 * when the result is handed back through receiveResult.
 */
package com.melmelor.activity;

import static com.melmelor.AppTestSupport.cameras;
import static com.melmelor.AppTestSupport.idle;
import static com.melmelor.AppTestSupport.startApp;
import static com.melmelor.AppTestSupport.stopApp;
import static com.melmelor.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.iv.imageview.R;
import com.melmelor.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * This is the size of the faked preview surface and of every frame that qrFrame builds.
     */
    private static final int W = 640, H = 480;
    private MainActivity main;
    private ActivityController<ScanActivity> scan;
    private Intent request;

    @Before
    public void setUp() throws Exception {
        // CAMERA is granted before the app starts, and cameras() is given no camera lines.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        cameras();
        main = startApp();
    }

    @After
    public void tearDown() {
        if (scan != null) {
            // This runs only when a test opened ScanActivity, and takes it through pause, stop and
            // destroy.
            scan.pause().stop().destroy();
        }
        stopApp();
    }

    /** Taps the QR button and runs the ScanActivity that MainActivity asked for. */
    private ScanActivity openScan() {
        main.findViewById(R.id.btn_qr).performClick();
        idle(10);
        // The intent is kept in request because receiveResult must later answer that same request.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), request.getComponent().getClassName());
        // setup() takes ScanActivity through create, start and resume with that intent.
        scan = Robolectric.buildActivity(ScanActivity.class, request).setup();
        return scan.get();
    }

    /** The phone creates the preview surface (Robolectric's SurfaceView never does): W x H. */
    private static void createSurface(ScanActivity activity) {
        SurfaceView view = activity.findViewById(R.id.scan_view);
        SurfaceHolder fake = view.getHolder();
        // The proxy answers getSurfaceFrame with a W x H rectangle and forwards every other method
        // to Robolectric's holder.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (p, m, a) -> m.getName().equals("getSurfaceFrame")
                        ? new Rect(0, 0, W, H) : m.invoke(fake, a));
        // Every callback registered on the view's holder receives surfaceCreated with the proxy.
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
        }
    }

    /** An NV21 preview frame (W x H) whose luminance shows the text as a QR code in its middle. */
    private static byte[] qrFrame(String text) throws Exception {
        // The result is a 200 x 200 pixel matrix, in which set bits are dark pixels.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // NV21 holds W*H luminance bytes followed by W*H/2 chroma bytes, 640*480*3/2 = 460800 in
        // all; the fill with 255 makes the luminance white.
        byte[] frame = new byte[W * H * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                if (qr.get(x, y)) {
                    // The code is centered in the luminance plane, offset by (H-200)/2 = 140 rows
                    // and (W-200)/2 = 220 columns, so its pixel (0,0) lands at byte 140*640+220 =
                    // 89820. Chroma is left at 255.
                    frame[(y + (H - 200) / 2) * W + x + (W - 200) / 2] = 0;
                }
            }
        }
        return frame;
    }

    /** Waits until the decoder's one thread has worked on the frames given so far. */
    private void decode() throws InterruptedException {
        // The count-down task is queued behind the frames already given, so once it has run they
        // have been decoded. mZXingDecoder and EXECUTOR are read by reflection, so these names
        // must match the fields.
        CountDownLatch done = new CountDownLatch(1);
        ((Executor) ReflectionHelpers.getField(ReflectionHelpers.getField(scan.get(), "mZXingDecoder"), "EXECUTOR"))
                .execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        idle(10);
    }

    private static Map<?, ?> networkRequests() {
        // Robolectric's connectivity shadow keeps requested network callbacks in this static map,
        // and each value holds its NetworkRequest in a field named request.
        return ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
    }

    private Camera camera() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(scan.get(), "mZXingDecoder"), "mCamera");
    }

    @Test
    public void scannedWifiCodeAsksAndConnects() throws Exception {
        ScanActivity activity = openScan();
        createSurface(activity);
        assertTrue(shadowOf(camera()).isPreviewing());
        // This is the common Wi-Fi QR text: T is the security type, S the network name and P the
        // password.
        shadowOf(camera()).invokePreviewCallback(qrFrame("WIFI:T:WPA;S:LabNet;P:secret12;;"));
        decode();
        // A Wi-Fi code with a name ends scanning at once with RESULT_OK, carrying the name and
        // password as extras.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("LabNet", result.getStringExtra(ScanActivity.EXTRA_SSID));
        assertEquals("secret12", result.getStringExtra(ScanActivity.EXTRA_PASSWORD));

        // MainActivity shows a dialog naming the network, and only its OK button leads to a
        // network request.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        idle(10);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertTrue(((TextView) ask.findViewById(R.id.editNote_text)).getText().toString().contains("LabNet"));
        ask.findViewById(R.id.btn_ok).performClick();
        idle(10);
        Map<?, ?> requests = networkRequests();
        // Exactly one network is requested.
        assertEquals(1, requests.size());
        NetworkRequest asked = ReflectionHelpers.getField(requests.values().iterator().next(), "request");
        WifiNetworkSpecifier wifi = (WifiNetworkSpecifier) asked.getNetworkSpecifier();
        assertEquals("LabNet", wifi.ssidPatternMatcher.getPath());
        // The passphrase is kept in quotes, as WifiConfiguration stores ASCII passphrases.
        assertEquals("\"secret12\"", wifi.wifiConfiguration.preSharedKey);
    }

    @Test
    public void scanningGoesOnWhenTheSurfaceComesBack() throws Exception {
        ScanActivity activity = openScan();
        createSurface(activity);
        // The app goes to the background and back: the surface goes and is created again.
        SurfaceView view = activity.findViewById(R.id.scan_view);
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            // The callbacks are told that the surface is gone, with the view's own holder passed
            // in.
            cb.surfaceDestroyed(view.getHolder());
        }
        createSurface(activity);
        // camera() is read again, so this checks whichever camera the decoder holds after the new
        // surface.
        assertTrue(shadowOf(camera()).isPreviewing());
        shadowOf(camera()).invokePreviewCallback(qrFrame("WIFI:T:WPA;S:LabNet;P:secret12;;"));
        decode();
        assertTrue(activity.isFinishing());
        assertEquals("LabNet", shadowOf(activity).getResultIntent().getStringExtra(ScanActivity.EXTRA_SSID));
    }

    @Test
    public void otherCodesBackAndEmptySsidConnectNothing() throws Exception {
        ScanActivity activity = openScan();
        createSurface(activity);
        // A Wi-Fi code without SSID, then a code that is no Wi-Fi code: scanning goes on.
        shadowOf(camera()).invokePreviewCallback(qrFrame("WIFI:T:WPA;S:;P:secret12;;"));
        decode();
        shadowOf(camera()).invokePreviewCallback(qrFrame("http://127.0.0.1/"));
        decode();
        // Neither code ends the activity: the first has an empty name, and the second is no Wi-Fi
        // code.
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Back ends the scan as cancelled, with no result intent.
        assertNull(shadowOf(activity).getResultIntent());

        Dialog before = ShadowDialog.getLatestDialog();
        // A cancellation and an OK with an empty name are both handed to MainActivity.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(ScanActivity.EXTRA_SSID, "").putExtra(ScanActivity.EXTRA_PASSWORD, "secret12"));
        idle(10);
        // The same dialog as before means that no dialog was shown.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertTrue(networkRequests().isEmpty());
    }
}
