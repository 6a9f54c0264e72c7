package com.melmelor.camlist;

import static com.melmelor.AppTestSupport.cameras;
import static com.melmelor.AppTestSupport.idle;
import static com.melmelor.AppTestSupport.startApp;
import static com.melmelor.AppTestSupport.stopApp;
import static com.melmelor.AppTestSupport.waitFor;
import static com.melmelor.camlist.CamListTest.item;
import static com.melmelor.camlist.CamListTest.names;
import static com.melmelor.camlist.CamListTest.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.iv.imageview.R;
import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.toupview.TpLib;
import com.melmelor.toupview.popWindow.PopPanel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingTest {
    private static final String TAG = "CamSettingDialogFragment";
    private static final String CAM_A = "net CamA CAM0001 127.0.0.2 0x0b 1 1";
    private static final String CAM_B = "net CamB CAM0002 127.0.0.3 0x0b 0 0";
    private MainActivity main;
    private GridView grid;

    @After
    public void tearDown() {
        stopApp();
    }

    private void start() {
        main = startApp();
        grid = main.findViewById(R.id.grid_camlist);
    }

    /** Taps the settings button of the tile at pos; returns the dialog's window content. */
    private View openSettings(int pos) throws InterruptedException {
        // The list takes one tap each 500 ms: tap until the dialog shows.
        waitFor(() -> {
            if (fragment() == null)
                grid.getChildAt(pos).findViewById(R.id.btn_setsta).performClick();
            return fragment() != null;
        });
        idle(100);
        return fragment().getDialog().findViewById(R.id.wifi_set).getRootView();
    }

    private DialogFragment fragment() {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(TAG);
    }

    private static List<String> wifiList(View dialog) {
        ListView list = dialog.findViewById(R.id.list_wifi);
        List<String> ssids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            ssids.add((String) list.getAdapter().getItem(i));
        }
        return ssids;
    }

    /** The page that the Wi-Fi tab shows, once its scroll has ended: 0 password, 1 list, 2 add. */
    private static int page(View dialog) {
        idle(300);
        HorizonContainer pages = dialog.findViewById(R.id.container);
        assertTrue(pages.getWidth() > 0);
        assertEquals(0, pages.getScrollX() % pages.getWidth());
        return pages.getScrollX() / pages.getWidth();
    }

    /** OK as SetSTAModeView's 100 ms poll leaves it: its Timer's one thread runs a poll before a task due later. */
    private static View ok(View dialog) throws InterruptedException {
        View sta = dialog.findViewById(R.id.wifi_set);
        CountDownLatch polled = new CountDownLatch(1);
        ((Timer) ReflectionHelpers.getField(sta, "mTimer")).schedule(new TimerTask() {
            @Override
            public void run() {
                polled.countDown();
            }
        }, 150);
        waitFor(() -> polled.getCount() == 0);
        idle(10);
        return sta.findViewById(R.id.Title_RightBtn);
    }

    /** The STA mode parameter as the library keeps it for the camera at that library index. */
    private static int staMode(int index) {
        TpLib lib = TpLib.getInstance();
        lib.ChangeActiveCamera(index);
        return ReflectionHelpers.callInstanceMethod(lib, "getParamValue", ClassParameter.from(int.class, PopPanel.TOUPNAM_PARA_STA));
    }

    @Test
    public void keepsDecodingPerCameraAndSendsPickedWifiToCamera() throws Exception {
        cameras(CAM_A, CAM_B, "wifi CAM0001 LabNet Office");
        start();
        View dialog = openSettings(0);
        CheckBox hw = dialog.findViewById(R.id.bt_switch);
        assertTrue(hw.isChecked());
        hw.performClick();
        assertFalse(MyApp.assistant.getConfig().getBoolean("CAM0001", true));

        // Wi-Fi tab: the networks the camera sees; picking one asks only for the password.
        dialog.findViewById(R.id.bt_set_wifi).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.wifi_set).getVisibility());
        assertEquals(List.of("LabNet", "Office"), wifiList(dialog));
        assertEquals(1, page(dialog));
        ListView list = dialog.findViewById(R.id.list_wifi);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(0, page(dialog));
        View page = dialog.findViewById(R.id.page_enterpassword);
        assertEquals("Office", ((TextView) page.findViewById(R.id.text_ssid)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.input_ssid).getVisibility());
        assertFalse(ok(dialog).isEnabled());
        ((EditText) page.findViewById(R.id.input_password)).setText("secret12");
        assertTrue(ok(dialog).isEnabled());
        ok(dialog).performClick();
        idle(100);
        assertNull(fragment());

        // The list reads the switch back under the camera's id; the other camera keeps its own.
        stopApp();
        assertEquals(1, staMode(0));
        start();
        assertEquals(List.of("CamA", "CamB"), names(grid));
        assertFalse(item(grid, 0).isEnableHW());
        assertTrue(item(grid, 1).isEnableHW());
        // Without STA support the Wi-Fi tab is not offered.
        dialog = openSettings(1);
        assertTrue(((CheckBox) dialog.findViewById(R.id.bt_switch)).isChecked());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.bt_set_wifi).getVisibility());
    }

    @Test
    public void okNeedsSsidAndPasswordAndCancelStepsBack() throws Exception {
        cameras(CAM_A);
        start();
        View dialog = openSettings(0);
        dialog.findViewById(R.id.bt_set_wifi).performClick();
        assertFalse(ok(dialog).isEnabled());
        // A tap on the list's 1 px row below the networks (none here) opens nothing.
        ListView list = dialog.findViewById(R.id.list_wifi);
        View below = list.getChildAt(list.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, list.getWidth() / 2f, below.getTop(), 0));
        }
        assertEquals(1, page(dialog));
        dialog.findViewById(R.id.footer_wifilist).performClick();
        assertEquals(2, page(dialog));
        View page = dialog.findViewById(R.id.page_addwifi);
        EditText ssid = page.findViewById(R.id.input_ssid);
        EditText password = page.findViewById(R.id.input_password);
        assertEquals(View.VISIBLE, ssid.getVisibility());
        assertFalse(ok(dialog).isEnabled());
        ssid.setText("Guest");
        assertFalse(ok(dialog).isEnabled());
        ssid.setText("");
        password.setText("secret12");
        assertFalse(ok(dialog).isEnabled());
        ssid.setText("Guest");
        assertTrue(ok(dialog).isEnabled());

        // Cancel on an input page goes back to the list; there, it closes the dialog unsent.
        View cancel = dialog.findViewById(R.id.wifi_set).findViewById(R.id.Title_LeftBtn);
        cancel.performClick();
        assertEquals(1, page(dialog));
        assertEquals(View.GONE, ok(dialog).getVisibility());
        assertFalse(ok(dialog).isEnabled());
        cancel.performClick();
        idle(100);
        assertNull(fragment());
        assertEquals(0, staMode(0));
        // The dialog let go of the library's Wi-Fi list.
        assertNull(ReflectionHelpers.getField(TpLib.getInstance(), "mWifiListHandler"));

        // Back closes the dialog too, and removes it.
        openSettings(0);
        fragment().getDialog().onBackPressed();
        idle(100);
        assertNull(fragment());
    }

    @Test
    public void settingsWorkOnTheTappedCameraAmongSeveral() throws Exception {
        cameras(CAM_A, "wifi CAM0001 NetA");
        start();
        // A camera found later, listed after the known one but first in the library.
        cameras("net CamC CAM0003 127.0.0.4 0x0b 1 0", CAM_A, "wifi CAM0001 NetA", "wifi CAM0003 NetC");
        pull(main.findViewById(R.id.lyt_refresh));
        assertEquals(List.of("CamA", "CamC"), names(grid));
        View dialog = openSettings(1);
        dialog.findViewById(R.id.bt_set_wifi).performClick();
        assertEquals(List.of("NetC"), wifiList(dialog));

        // The list's thumbnail timer must not switch the camera while the dialog is open: after two
        // of its 1 s ticks (its one scheduler thread runs them before a task due later) CamC is
        // still the active camera and CamA's thumbnail is the one it had.
        Bitmap before = camA().getPreview();
        CountDownLatch ticked = new CountDownLatch(1);
        CamListPage page = (CamListPage) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CamListPage).findFirst().get();
        ((ScheduledExecutorService) ReflectionHelpers.getField(page, "mScheduler"))
                .schedule(ticked::countDown, 2100, TimeUnit.MILLISECONDS);
        waitFor(() -> ticked.getCount() == 0);
        assertEquals("CAM0003", TpLib.getInstance().GetCamID());
        assertSame(before, camA().getPreview());
        ListView list = dialog.findViewById(R.id.list_wifi);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ((EditText) dialog.findViewById(R.id.page_enterpassword).findViewById(R.id.input_password)).setText("secret12");
        ok(dialog).performClick();
        idle(100);
        assertNull(fragment());
        // Closed, the list goes on with its thumbnails.
        Bitmap shown = camA().getPreview();
        waitFor(() -> camA().getPreview() != shown);
        stopApp();
        assertEquals(1, staMode(0));
        assertEquals(0, staMode(1));
    }

    /** CamA's item, wherever the list (re-read in library order) has it. */
    private CamListItem camA() {
        return item(grid, names(grid).indexOf("CamA"));
    }
}
