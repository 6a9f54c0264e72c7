/*
 * Checks the camera grid on MainActivity's list under Robolectric: its names and tile views,
 * thumbnails, pull to refresh, cameras that vanish, the demo tile, and thumbnails continuing after
 * a pull that starts on a tile. Each test sets the camera lines with cameras() before startApp(),
 * and sets them again before a pull or EnumCams to change what the list reads. The static helpers
 * item(), names() and pull() are also used by CameraSettingTest.
 */
package com.melmelor.camlist;

import static com.melmelor.AppTestSupport.cameras;
import static com.melmelor.AppTestSupport.idle;
import static com.melmelor.AppTestSupport.startApp;
import static com.melmelor.AppTestSupport.stopApp;
import static com.melmelor.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.iv.imageview.R;
import com.melmelor.AppTestSupport;
import com.melmelor.MainActivity;
import com.melmelor.toupview.TpLib;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CamListTest {
    /**
     * CamA and CamB differ in their last field. In the first test, CamA's tile shows its name in
     * txt_camName and gets a thumbnail, while CamB's uses nopreview_camName and its thumbnail
     * stays null.
     */
    private static final String CAM_A = "net CamA CAM0001 127.0.0.2 0x0b 0 1";
    private static final String CAM_B = "net CamB CAM0002 127.0.0.3 0x0b 0 0";
    private static final String CAM_C = "net CamC CAM0003 127.0.0.4 0x0b 1 1";

    @After
    public void tearDown() {
        stopApp();
    }

    /**
     * Adapter entries are cast, so every entry must be a CamListItem.
     */
    static CamListItem item(GridView grid, int i) {
        return (CamListItem) grid.getAdapter().getItem(i);
    }

    /**
     * Names come in adapter order, and tests compare whole lists, so both order and count matter.
     */
    static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(item(grid, i).getName());
        }
        return names;
    }

    /**
     * A pull to refresh: the layout shows its spinner and calls its listener. Robolectric does not
     * run the spinner's view animation, at whose end the layout calls the listener, so it is called
     * here.
     */
    static void pull(SwipeRefreshLayout layout) {
        // The listener is read by reflection from mListener, so that name must match the field.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        idle(100);
    }

    @Test
    public void listShowsCamerasThumbnailsRefreshesAndDropsVanished() throws Exception {
        cameras(CAM_A, CAM_B);
        MainActivity main = startApp();
        GridView grid = main.findViewById(R.id.grid_camlist);
        assertEquals(List.of("CamA", "CamB"), names(grid));
        assertEquals("CamA", ((TextView) grid.getChildAt(0).findViewById(R.id.txt_camName)).getText().toString());
        assertEquals("CamB", ((TextView) grid.getChildAt(1).findViewById(R.id.nopreview_camName)).getText().toString());

        // The thumbnail comes from the library through 1412, one camera a second.
        waitFor(() -> item(grid, 0).getPreview() != null);
        Bitmap thumb = item(grid, 0).getPreview();
        assertEquals(160, thumb.getWidth());
        // Idling before the image view is read lets the tile be bound to the new bitmap, and
        // assertSame checks for that very Bitmap object.
        idle(100);
        ImageView iv = grid.getChildAt(0).findViewById(R.id.img_camPre);
        assertSame(thumb, ((BitmapDrawable) iv.getDrawable()).getBitmap());
        assertNull(item(grid, 1).getPreview());

        // A pull reads the cameras again.
        cameras(CAM_A, CAM_B, CAM_C);
        SwipeRefreshLayout refresh = main.findViewById(R.id.lyt_refresh);
        pull(refresh);
        // The refresh handler has turned the spinner off by the time pull returns.
        assertFalse(refresh.isRefreshing());
        assertEquals(List.of("CamA", "CamB", "CamC"), names(grid));

        // CamB leaves the setting; the library notices and reports it (1411 after its 2 s timer),
        // once the timer of the pull's change has let go.
        TpLib lib = TpLib.getInstance();
        waitFor(() -> !(Boolean) ReflectionHelpers.getField(lib, "mBLocked"));
        idle(100);
        cameras(CAM_A, CAM_C);
        lib.EnumCams();
        idle(100);
        // Right after EnumCams the list still holds three cameras; the drop to two comes later.
        assertEquals(3, grid.getAdapter().getCount());
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals(List.of("CamA", "CamC"), names(grid));
    }

    @Test
    public void demoTileOnlyWhileNoCameraIsListed() throws Exception {
        cameras();
        MainActivity main = startApp();
        GridView grid = main.findViewById(R.id.grid_camlist);
        assertEquals(List.of("CameraDemo"), names(grid));
        CamListItem demo = item(grid, 0);
        assertEquals(CamListItem.CameraType.NONE, demo.getType());
        // A tenth of the picture in drawable demo, shown as the tile's picture without settings.
        assertEquals(CamListPage.mBmpDemo.getWidth() / 10, demo.getPreview().getWidth());
        View tile = grid.getChildAt(0);
        assertSame(demo.getPreview(), ((BitmapDrawable) ((ImageView) tile.findViewById(R.id.img_camPre)).getDrawable()).getBitmap());
        assertEquals(View.GONE, tile.findViewById(R.id.btn_setsta).getVisibility());

        SwipeRefreshLayout refresh = main.findViewById(R.id.lyt_refresh);
        cameras(CAM_B);
        pull(refresh);
        // The demo tile goes as soon as a camera is listed and returns when the list is empty
        // again.
        assertEquals(List.of("CamB"), names(grid));
        cameras();
        pull(refresh);
        assertEquals(List.of("CameraDemo"), names(grid));
    }

    @Test
    public void aPullStartedOnATileLetsTheThumbnailsGoOn() throws Exception {
        cameras(CAM_A);
        MainActivity main = startApp();
        GridView grid = main.findViewById(R.id.grid_camlist);
        AppTestSupport.waitFor(() -> item(grid, 0).getPreview() != null);
        // The finger goes down on the tile and pulls: the list takes the touch, the tile gets
        // ACTION_CANCEL.
        View tile = grid.getChildAt(0);
        int[] at = new int[2];
        tile.getLocationInWindow(at);
        // The touch point is the tile's center in window coordinates, and it is dispatched from
        // the decor view so that every parent, the list included, sees it.
        float x = at[0] + tile.getWidth() / 2f, y = at[1] + tile.getHeight() / 2f;
        View root = main.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves, 20 ms and 40 px apart, reach 200 px below the start, where the up lands at
        // t+120.
        for (int i = 1; i <= 5; i++)
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + 40 * i, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + 200, 0));
        pull(main.findViewById(R.id.lyt_refresh));
        Bitmap before = item(grid, 0).getPreview();
        // A new thumbnail object after the cancelled touch and the pull shows that thumbnail
        // updates went on.
        AppTestSupport.waitFor(() -> item(grid, 0).getPreview() != before);
    }
}
