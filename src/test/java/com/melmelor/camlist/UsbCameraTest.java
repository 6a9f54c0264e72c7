/*
 * Drives the main window through Robolectric's shadow USB manager: it registers a device,
 * broadcasts its attach, taps its tile in the camera grid, answers the permission request as the
 * system would, then detaches it. After each step it checks which tiles are listed, whether a
 * preview fragment is open, the page held in MainActivity.mEPage and the camera library's state.
 * The helpers share the application and its shadow manager. Each test starts the app through the
 * shared test support, and tearDown stops it.
 */
package com.melmelor.camlist;

import static com.melmelor.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.iv.imageview.R;
import com.melmelor.MainActivity;
import com.melmelor.toupview.ToupView;
import com.melmelor.toupview.TpConst;
import com.melmelor.toupview.TpLib;
import com.melmelor.toupview.popWindow.PopPanel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {
    /**
     * Must equal the action the app uses for its permission request, or answerPermission's lookup
     * finds nothing.
     */
    private static final String PERMISSION = "com.melmelor.USB_PERMISSION";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow decides which devices exist and whether permission is held; broadcasts alone
     * change neither.
     */
    private final ShadowUsbManager usb = shadowOf(app.getSystemService(UsbManager.class));

    @After
    public void tearDown() {
        stopApp();
    }

    /** A device at /dev/bus/usb/BBB/DDD with one interface of the given class. */
    static UsbDevice device(String name, int vid, int pid, int devClass, int ifClass, String product) {
        // One configuration with a single interface of class ifClass, so the device reports just
        // that interface class.
        UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0, 0);
        cfg.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "if", ifClass, 0, 0)});
        return new UsbDevice.Builder(name, vid, pid, devClass, 0, 0, "Maker", product, "1.0",
                new UsbConfiguration[]{cfg}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String pkg) {
                        return "SN1";
                    }
                });
    }

    private static UsbDevice camera() {
        // Vendor 0x0547 and product 0x1234 match the entry that startWithAttachedCamera passes to
        // cameras().
        return device("/dev/bus/usb/001/002", 0x0547, 0x1234, 0xEF, UsbConstants.USB_CLASS_VIDEO, "USB-Microscope");
    }

    private void send(String action, UsbDevice dev) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, dev));
        // Lets the main looper deliver the broadcast and redraw before the caller asserts.
        idle(300);
    }

    private MainActivity startWithAttachedCamera(UsbDevice cam) throws Exception {
        // The camera entry is set before startApp, and the device is added without permission
        // before its attach broadcast, so a tap has to ask.
        cameras("usb 0547 1234 0x1001 USB-Microscope");
        MainActivity act = startApp();
        usb.addOrUpdateUsbDevice(cam, false);
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, cam);
        return act;
    }

    /**
     * Scans only the grid's laid-out children and matches a name shown in either label; null means
     * no such tile.
     */
    private static View tile(MainActivity act, String name) {
        GridView grid = act.findViewById(R.id.grid_camlist);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View c = grid.getChildAt(i);
            TextView t1 = c.findViewById(R.id.txt_camName), t2 = c.findViewById(R.id.nopreview_camName);
            if ((t1.isShown() && name.contentEquals(t1.getText())) || (t2.isShown() && name.contentEquals(t2.getText())))
                return c;
        }
        return null;
    }

    /**
     * The first ToupView among the attached fragments, or null once the preview is closed.
     */
    private static ToupView preview(MainActivity act) {
        for (Fragment f : act.getSupportFragmentManager().getFragments())
            if (f instanceof ToupView) return (ToupView) f;
        return null;
    }

    /**
     * Dismisses the dialog after reading it, so a later call cannot pass on a dialog still left
     * open.
     */
    private static String tipText() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        String text = ((TextView) d.findViewById(R.id.editNote_text)).getText().toString();
        d.dismiss();
        return text;
    }

    /** The permission request that openDevice left with the system, answered as the system would. */
    private void answerPermission(UsbDevice dev, boolean granted) throws Exception {
        // FLAG_NO_CREATE returns the app's pending intent with this action, package and request
        // code 0, or null if none was made; FLAG_MUTABLE lets send fill in the extras below.
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent(PERMISSION).setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull("permission was not asked", pi);
        // Permission is granted in the shadow before the reply arrives, so the app's own check
        // agrees with the extra.
        if (granted) usb.addOrUpdateUsbDevice(dev, true);
        pi.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, dev).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle(500);
    }

    @Test
    public void attachListsCameraTapAsksPermissionGrantOpensPreviewDetachCloses() throws Exception {
        UsbDevice cam = camera();
        MainActivity act = startWithAttachedCamera(cam);
        assertNotNull(tile(act, "USB-Microscope"));
        assertNull(tile(act, "CameraDemo"));

        // Device class 0 with a mass-storage interface: expected to give the not-a-camera tip and
        // no tile.
        UsbDevice disk = device("/dev/bus/usb/001/003", 0x0781, 0x5567, 0, UsbConstants.USB_CLASS_MASS_STORAGE, "Disk");
        usb.addOrUpdateUsbDevice(disk, false);
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, disk);
        assertEquals(act.getString(R.string.str_not_cam_device), tipText());
        assertNull(tile(act, "Disk"));

        tile(act, "USB-Microscope").performClick();
        idle(300);
        // The tap alone opens nothing; the list page stays until permission is answered.
        assertNull(preview(act));
        assertEquals(TpConst.ePage.PAGE_CAMLIST, MainActivity.mEPage);

        answerPermission(cam, true);
        assertNotNull(preview(act));
        assertEquals(TpConst.ePage.PAGE_TOUPVIEW, MainActivity.mEPage);
        assertTrue(act.findViewById(R.id.btn_mainview).isEnabled());
        assertTrue("opened without the control block", PopPanel.needMap);
        assertTrue(TpLib.getInstance().IsAlive());
        // 0x1001 is the flag given in the cameras() entry.
        assertEquals(0x1001, TpLib.getInstance().GetFlag());

        // Removed from the shadow before the broadcast, so a fresh device query no longer finds
        // it.
        usb.removeUsbDevice(cam);
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, cam);
        assertNull(preview(act));
        assertEquals(TpConst.ePage.PAGE_CAMLIST, MainActivity.mEPage);
        assertFalse(act.findViewById(R.id.btn_mainview).isEnabled());
        assertNull(tile(act, "USB-Microscope"));
        assertNotNull(tile(act, "CameraDemo"));
    }

    @Test
    public void restartedAppClosesPreviewOfCameraDetachedInBackground() throws Exception {
        // An earlier main window of this process was closed: the app-wide monitor goes on.
        startApp();
        // Closing the first window before the real start checks that the app-wide monitor still
        // works for a later window.
        stopApp();
        UsbDevice cam = camera();
        MainActivity act = startWithAttachedCamera(cam);
        assertNotNull(tile(act, "USB-Microscope"));
        tile(act, "USB-Microscope").performClick();
        idle(300);
        answerPermission(cam, true);
        assertNotNull(preview(act));
        // The copy kept for the open camera holds what the list's item holds.
        GridView grid = act.findViewById(R.id.grid_camlist);
        CamListItem item = (CamListItem) grid.getAdapter().getItem(0), copy = item.clone();
        // 4660 and 1351 are the decimal values of product 0x1234 and vendor 0x0547.
        assertEquals("Cam_USB-Microscope_4660_1351", copy.getTag());
        // The clone shares the item's control block object rather than holding its own.
        assertSame(item.getUsbControlBlock(), copy.getUsbControlBlock());

        // Unplugged while the app is in the background: the preview closes once it is back.
        ActivityController<?> activity = controller();
        // Background the window before the unplug, so the detach broadcast arrives while it is
        // stopped.
        activity.pause().stop();
        usb.removeUsbDevice(cam);
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, cam);
        activity.start().resume();
        // The close happens on return to the foreground, so the idle comes after resume.
        idle(300);
        assertNull(preview(act));
        assertEquals(TpConst.ePage.PAGE_CAMLIST, MainActivity.mEPage);
        assertFalse(act.findViewById(R.id.btn_mainview).isEnabled());
        assertNotNull(tile(act, "CameraDemo"));
    }

    @Test
    public void deniedPermissionShowsTipAndOpensNothing() throws Exception {
        UsbDevice cam = camera();
        MainActivity act = startWithAttachedCamera(cam);
        tile(act, "USB-Microscope").performClick();
        idle(300);
        answerPermission(cam, false);
        assertEquals(act.getString(R.string.str_usb_permition_diny), tipText());
        assertNull(preview(act));
        assertFalse(act.findViewById(R.id.btn_mainview).isEnabled());
        assertEquals(TpConst.ePage.PAGE_CAMLIST, MainActivity.mEPage);
    }
}
