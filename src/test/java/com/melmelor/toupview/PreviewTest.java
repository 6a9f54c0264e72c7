package com.melmelor.toupview;

import static com.melmelor.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Message;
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

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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

    /** Taps the camera tile at index, as a user would, and waits for its preview. */
    public static ToupView openTile(MainActivity act, int index) throws InterruptedException {
        Thread.sleep(600);      // the list takes one click per 500 ms
        act.findViewById(R.id.btn_camlist).performClick();
        idle(100);
        GridView grid = act.findViewById(R.id.grid_camlist);
        grid.setSelection(index);
        idle(100);
        grid.getChildAt(index - grid.getFirstVisiblePosition()).performClick();
        waitFor(() -> preview(act) != null);
        return preview(act);
    }

    /** Sends a touch with the given pointers (x, y pairs, window coordinates) through the window. */
    private static void touch(MainActivity act, long down, long time, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        act.dispatchTouchEvent(MotionEvent.obtain(down, time, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0x1002, 0));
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
    public void streamErrorShowsTipThenReturnsToTheList() throws Exception {
        cameras("net Cam-A CAM0001 127.0.0.2 0x0b 1 1");
        MainActivity act = startApp();
        openTile(act, 0);
        // The open camera leaves the setting: the library reports a stream error (1416).
        cameras();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView tip = ShadowDialog.getLatestDialog().findViewById(R.id.editNote_text);
        assertEquals(act.getString(R.string.str_open_cam_fail), tip.getText().toString());
        acceptDialog();
        idle(500);
        assertNull(preview(act));
        assertEquals(TpConst.ePage.PAGE_CAMLIST, MainActivity.mEPage);
        assertFalse(act.findViewById(R.id.btn_mainview).isEnabled());
    }

    @Test
    public void zoomStaysWithinBounds() {
        TpView v = new TpView(org.robolectric.RuntimeEnvironment.getApplication(), null);
        v.layout(0, 0, 800, 400);
        v.setCurrentVideoSize(1600, 1200);      // narrower than the view: fit x is -2/3..2/3
        v.scale(10, 0, 0);
        assertEquals(TpView.MAX_SCALE, v.getScale(), 0);
        v.scale(0.01f, 0, 0);
        assertEquals(TpView.MIN_SCALE, v.getScale(), 0);
        // Zooming about a focus keeps that point where it was.
        v.scale(2, 0.5f, 0.5f);
        float[] focus = {0.5f, 0.5f};
        v.getGlMatrix().mapPoints(focus);
        assertArrayEquals(new float[]{0.5f, 0.5f}, focus, 1e-5f);
        // The picture keeps covering the view where it is larger, and stays centred where smaller.
        v.trans(-1000, 1000);
        v.constrainTranslation();
        assertEquals(-(2f / 3 * 2 - 1) * 400, v.getTranslation().x, 0.01f);
        assertEquals((1 * 2 - 1) * 200, v.getTranslation().y, 0.01f);
        v.scale(0.5f, 0, 0);
        v.constrainTranslation();
        assertEquals(0, v.getTranslation().length(), 0);
        v.scale(3, 0, 0);
        v.resetMatrix();
        assertEquals(1, v.getScale(), 0);
        assertEquals(0, v.getTranslation().length(), 0);
    }

    /** Records what TpHandler calls on its ToupView, and on which thread. */
    static class Recorder extends ToupView {
        final List<String> calls = new ArrayList<>();
        Thread thread;

        private void log(String s) {
            calls.add(s);
            thread = Thread.currentThread();
        }

        @Override public void update(int w, int h) { log("update " + w + "x" + h); }
        @Override public void nativeNotify(int id, int v) { log("notify " + id + "=" + v); }
        @Override public void warnExit() { log("warnExit"); }
        @Override public void switchRecordStatus(int m) { log("record " + m); }
        @Override public void startRecordTimer() { log("timer"); }
        @Override public void finishCapture(int m) { log("capture " + m); }
    }

    @Test
    public void handlerRoutesMessagesToThePreviewOnTheMainThread() throws Exception {
        Recorder view = new Recorder();
        TpHandler handler = new TpHandler(view);
        int[][] msgs = {{1410, 640, 480}, {1415, 19, -5}, {1416, 0, 0}, {1438, 0, 0}, {1439, 0, 0}, {1440, 0, 0},
                {1441, 0, 0}, {1442, 0, 0}, {1443, 0, 0}, {1417, 0, 0}};
        for (int[] m : msgs) {
            Thread t = new Thread(() -> handler.sendMessage(Message.obtain(handler, m[0], m[1], m[2])));
            t.start();
            t.join();
        }
        idle(100);
        assertEquals(List.of("update 640x480", "notify 19=-5", "warnExit", "timer", "record 1352", "record 1439",
                "record 1440", "capture 1441", "capture 1442", "capture 1443"), view.calls);
        assertEquals(android.os.Looper.getMainLooper().getThread(), view.thread);
    }
}
