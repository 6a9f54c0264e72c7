package com.melmelor.toupview;

import static com.melmelor.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.iv.imageview.R;
import com.melmelor.MainActivity;
import com.melmelor.camlist.CamListPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    @After
    public void tearDown() {
        stopApp();
    }

    /** The preview fragment that is showing, or null. */
    public static ToupView preview(MainActivity act) {
        for (Fragment f : act.getSupportFragmentManager().getFragments())
            if (f instanceof ToupView && f.isAdded() && !f.isHidden() && f.getView() != null)
                return (ToupView) f;
        return null;
    }

    /** Taps the camera tile at index, as a user would, and waits for its preview to settle. */
    public static ToupView openTile(MainActivity act, int index) throws InterruptedException {
        act.findViewById(R.id.btn_camlist).performClick();
        idle(100);
        GridView grid = act.findViewById(R.id.grid_camlist);
        grid.setSelection(index);
        idle(100);
        // The list takes one click per 500 ms: tap until the preview shows.
        waitFor(() -> {
            if (preview(act) == null)
                grid.getChildAt(index - grid.getFirstVisiblePosition()).performClick();
            return preview(act) != null;
        });
        settlePreview();
        return preview(act);
    }

    /** Sends a touch with the given pointers (x, y pairs, window coordinates) through the window. */
    private static void touch(MainActivity act, long down, long time, int action, float... xy) {
        act.dispatchTouchEvent(touchEvent(down, time, action, xy));
    }

    private static void tap(MainActivity act, float x, float y, long wait) {
        long t = SystemClock.uptimeMillis();
        touch(act, t, t, MotionEvent.ACTION_DOWN, x, y);
        idle(50);
        touch(act, t, t + 50, MotionEvent.ACTION_UP, x, y);
        idle(wait);
    }

    /** Accepts the tip or question that shows. */
    public static void acceptDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        d.findViewById(R.id.btn_ok).performClick();
        idle(100);
    }

    @Test
    public void previewShowsFramesAndFollowsGestures() throws Exception {
        cameras("net Cam-A CAM0001 127.0.0.2 0x0b 1 1");
        MainActivity act = startApp();
        ToupView page = openTile(act, 0);
        View root = page.getView();
        TpView gl = root.findViewById(R.id.gl_view);
        TextView text = root.findViewById(R.id.text_mode);
        root.findViewById(R.id.btn_info).performClick();
        // Frames from the library's thread reach update(w, h): the text shows their size and rate.
        waitFor(() -> text.getText().toString().matches("1920x1080 +fps:([89]|10)\\.00"));
        assertEquals(new android.graphics.Point(1920, 1080), gl.getCurrentVideoSize());

        // Pinch apart: the picture zooms up to its bound.
        int[] loc = new int[2];
        gl.getLocationInWindow(loc);
        float[] c = {loc[0] + gl.getWidth() / 2f, loc[1] + gl.getHeight() / 2f};
        long t = SystemClock.uptimeMillis();
        touch(act, t, t, MotionEvent.ACTION_DOWN, c[0], c[1] - 60);
        touch(act, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c[0], c[1] - 60, c[0], c[1] + 60);
        for (int i = 1; i <= 12; i++)
            touch(act, t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, c[0], c[1] - 60 - 25 * i, c[0], c[1] + 60 + 25 * i);
        touch(act, t, t + 300, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c[0], c[1] - 360, c[0], c[1] + 360);
        touch(act, t, t + 310, MotionEvent.ACTION_UP, c[0], c[1] - 360);
        idle(500);
        assertEquals(TpView.MAX_SCALE, gl.getScale(), 0.001f);

        // A drag pans by the finger's move (y up), and a long drag stops at the picture's edge.
        PointF before = gl.getTranslation();
        t = SystemClock.uptimeMillis();
        touch(act, t, t, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(act, t, t + 20, MotionEvent.ACTION_MOVE, c[0] + 10, c[1] + 5);
        touch(act, t, t + 40, MotionEvent.ACTION_MOVE, c[0] + 20, c[1] + 10);
        PointF moved = gl.getTranslation();
        assertEquals(before.x + 20, moved.x, 0.5f);
        assertEquals(before.y - 10, moved.y, 0.5f);
        touch(act, t, t + 60, MotionEvent.ACTION_MOVE, c[0] + 5000, c[1] + 10);
        touch(act, t, t + 80, MotionEvent.ACTION_UP, c[0] + 5000, c[1] + 10);
        RectF fit = gl.getFitRect();
        assertEquals((fit.right * gl.getScale() - 1) * gl.getWidth() / 2, gl.getTranslation().x, 0.5f);
        idle(500);

        // A double tap resets the zoom.
        tap(act, c[0], c[1], 100);
        tap(act, c[0], c[1], 500);
        assertEquals(1f, gl.getScale(), 0f);
        assertEquals(0, gl.getTranslation().length(), 0);

        // A single tap hides the side bars and the tab bar, another one shows them.
        tap(act, c[0], c[1], 500);
        assertEquals(View.GONE, root.findViewById(R.id.leftBar).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.rightBar).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.tab_menu).getVisibility());
        tap(act, c[0], c[1], 500);
        assertEquals(View.VISIBLE, root.findViewById(R.id.leftBar).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.tab_menu).getVisibility());

        // A long press shows the magnifier until the finger lifts.
        View magnifier = root.findViewById(R.id.magnifier);
        t = SystemClock.uptimeMillis();
        touch(act, t, t, MotionEvent.ACTION_DOWN, c[0], c[1]);
        idle(1000);
        assertEquals(View.VISIBLE, magnifier.getVisibility());
        assertTrue(ToupView.mBShowMagnifier);
        touch(act, t, t + 1000, MotionEvent.ACTION_UP, c[0], c[1]);
        idle(100);
        assertEquals(View.INVISIBLE, magnifier.getVisibility());
    }

    @Test
    public void demoTileHandsTheDemoPictureToTheLibrary() throws Exception {
        cameras();
        MainActivity act = startApp();
        ToupView page = openTile(act, 0);
        TpView gl = page.getView().findViewById(R.id.gl_view);
        assertFalse(page.isPlaying());
        // No GL runs here: the renderer is called as GLSurfaceView would call it.
        gl.mRender.onSurfaceCreated(null, null);
        assertEquals(new android.graphics.Point(CamListPage.mBmpDemo.getWidth(), CamListPage.mBmpDemo.getHeight()),
                gl.getCurrentVideoSize());
    }

    @Test
    public void lostCameraShowsTipsThenReturnsToTheList() throws Exception {
        cameras("net Cam-A CAM0001 127.0.0.2 0x0b 1 1");
        MainActivity act = startApp();
        openTile(act, 0);
        // The open camera leaves the setting: the library reports a stream error (1416), then
        // the changed camera list (1411, after its 2 s timer), where the camera is missing.
        cameras();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog error = ShadowDialog.getLatestDialog();
        TextView tip = error.findViewById(R.id.editNote_text);
        assertEquals(act.getString(R.string.str_open_cam_fail), tip.getText().toString());
        waitFor(() -> ShadowDialog.getLatestDialog() != error && ShadowDialog.getLatestDialog().isShowing());
        tip = ShadowDialog.getLatestDialog().findViewById(R.id.editNote_text);
        assertEquals(act.getString(R.string.str_error_connect), tip.getText().toString());
        acceptDialog();
        idle(500);
        assertNull(preview(act));
        assertEquals(TpConst.ePage.PAGE_CAMLIST, MainActivity.mEPage);
        assertFalse(act.findViewById(R.id.btn_mainview).isEnabled());
        // The first tip, accepted after, changes nothing.
        error.findViewById(R.id.btn_ok).performClick();
        idle(500);
        assertEquals(TpConst.ePage.PAGE_CAMLIST, MainActivity.mEPage);
    }
}
