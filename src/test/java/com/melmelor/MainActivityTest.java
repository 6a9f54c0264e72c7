/*
 * Robolectric tests that start MainActivity through AppTestSupport and check the tab bar: which
 * page fragment is shown after each tab click, which tab buttons are activated, visible or
 * enabled, and which runtime permissions are requested. Each test writes its camera lines before
 * starting the app, and tearDown destroys the activity after every test.
 */
package com.melmelor;

import static com.melmelor.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.iv.imageview.R;
import com.melmelor.activity.InfoPage;
import com.melmelor.camlist.CamListPage;
import com.melmelor.file.FilePage;
import com.melmelor.toupview.ToupView;
import com.melmelor.toupview.TpConst;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() {
        stopApp();
    }

    /** The one fragment of the given class that is added and not hidden, or null. */
    static <T extends Fragment> T shown(MainActivity act, Class<T> cls) {
        // Page fragments can stay added while hidden, so only one that is added and not hidden
        // counts as the shown page; the first match is returned.
        for (Fragment f : act.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f) && f.isAdded() && !f.isHidden()) return cls.cast(f);
        return null;
    }

    private static void click(MainActivity act, int id) {
        act.findViewById(id).performClick();
        // 200 ms of looper time lets the click's fragment switch and view updates run before the
        // asserts.
        idle(200);
    }

    @Test
    public void startShowsCameraListTabsSwitchPagesAndPermissionsAreAsked() throws Exception {
        // One camera line so the camera grid later has a first cell to click.
        cameras("net Cam-A CAM0001 127.0.0.2 0x0b 1 1");
        MainActivity act = startApp();
        assertTrue(act.getApplication() instanceof MyApp);
        ShadowActivity.PermissionsRequest req = shadowOf(act).getLastRequestedPermission();
        assertEquals(100, req.requestCode);
        // containsAll lets the request hold more permissions than these three.
        assertTrue(Arrays.asList(req.requestedPermissions).containsAll(List.of(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)));

        View info = act.findViewById(R.id.btn_info), preview = act.findViewById(R.id.btn_mainview);
        assertNotNull(shown(act, CamListPage.class));
        assertEquals(TpConst.ePage.PAGE_CAMLIST, MainActivity.mEPage);
        assertTrue(act.findViewById(R.id.btn_camlist).isActivated());
        assertEquals(View.VISIBLE, info.getVisibility());
        // No camera has been opened yet, so the preview tab is still disabled.
        assertFalse(preview.isEnabled());

        click(act, R.id.btn_filelist);
        assertNotNull(shown(act, FilePage.class));
        assertNull(shown(act, CamListPage.class));
        assertEquals(View.GONE, info.getVisibility());
        assertFalse(act.findViewById(R.id.btn_camlist).isActivated());

        click(act, R.id.btn_camlist);
        assertNotNull(shown(act, CamListPage.class));
        assertNull(shown(act, FilePage.class));
        assertEquals(View.VISIBLE, info.getVisibility());

        click(act, R.id.btn_info);
        assertNotNull(shown(act, InfoPage.class));
        assertNull(shown(act, CamListPage.class));
        assertEquals(View.VISIBLE, info.getVisibility());

        // Opening a camera enables the preview tab; the info tab goes away on the preview page.
        click(act, R.id.btn_camlist);
        GridView grid = act.findViewById(R.id.grid_camlist);
        // Opening the first grid cell switches to ToupView, which needs the longer idle.
        grid.getChildAt(0).performClick();
        idle(500);
        assertTrue(preview.isEnabled());
        assertNotNull(shown(act, ToupView.class));
        assertEquals(View.GONE, info.getVisibility());
        // Leaving and coming back through the now enabled preview tab must show ToupView again and
        // hide the camera list.
        click(act, R.id.btn_camlist);
        click(act, R.id.btn_mainview);
        assertNotNull(shown(act, ToupView.class));
        assertNull(shown(act, CamListPage.class));
    }

    @Test
    public void nothingIsAskedWhenAllPermissionsAreHeld() throws Exception {
        // No camera lines: this test checks only the permission request.
        cameras();
        // Every permission the app may ask for is granted before start, so no request is expected.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.CHANGE_NETWORK_STATE);
        MainActivity act = startApp();
        assertNull(shadowOf(act).getLastRequestedPermission());
    }

    @Test
    public void infoTabShowsInfoPageWithNameAndVersion() throws Exception {
        cameras();
        MainActivity act = startApp();
        click(act, R.id.btn_info);
        InfoPage page = shown(act, InfoPage.class);
        assertNotNull(page);
        assertTrue(page.getView().isShown());
        assertEquals(act.getString(R.string.app_name), ((TextView) page.getView().findViewById(R.id.info_name)).getText().toString());
        // The version text is compared literally, so a changed version string fails this test.
        assertEquals("Version 1.0", ((TextView) page.getView().findViewById(R.id.info_version)).getText().toString());
    }
}
