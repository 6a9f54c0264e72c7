/*
 * Tests measurement shapes on the live preview's layer and on the picture viewer's layer, plus
 * white-balance ROI reporting and the layer's view-to-image mapping. openPreview starts the app
 * and waits until the layer knows its image size. toView, drag and touch then turn image points
 * into one-finger gestures dispatched to a GraphicLayer. editRectangle runs a fixed edit sequence,
 * recording a state string after each step, then checks that undo walks back through every
 * recorded state and redo walks forward again. previewMeasure and viewerMeasure share that
 * sequence, so both layers are held to the same undo and redo behaviour.
 */
package com.melmelor.toolbar;

import static com.melmelor.AppTestSupport.idle;
import static com.melmelor.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.iv.imageview.R;
import com.melmelor.AppTestSupport;
import com.melmelor.MainActivity;
import com.melmelor.file.BasePage;
import com.melmelor.file.BrowserActivity;
import com.melmelor.graphics.BaseShape;
import com.melmelor.toupview.PreviewTest;
import com.melmelor.toupview.TpConst;
import com.melmelor.toupview.TpLib;
import com.melmelor.toupview.popWindow.PopPanel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
    /**
     * Only viewerMeasure sets this; in the other tests it stays null and tearDown skips it.
     */
    private ActivityController<BrowserActivity> mBrowser;

    @After
    public void tearDown() {
        // The viewer goes through pause, stop and destroy before the app is stopped.
        if (mBrowser != null)
            mBrowser.pause().stop().destroy();
        AppTestSupport.stopApp();
    }

    /** Starts the app with cameras, taps the first camera tile and waits for the preview's image size. */
    public static View openPreview(String... cameras) throws Exception {
        AppTestSupport.cameras(cameras);
        MainActivity act = AppTestSupport.startApp();
        View root = PreviewTest.openTile(act, 0).getView();
        GraphicLayer layer = root.findViewById(R.id.videographicview);
        // getBoundRight stays 0 until the layer has an image size, and toView divides by it, so
        // gestures built before this would land in the wrong place.
        waitFor(() -> layer.getBoundRight() > 0);
        return root;
    }

    /** One finger: down at the first point, moves through the middle ones, up at the last. */
    public static void touch(View v, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // Each pair of values is one point: the first pair gives DOWN, the last pair (i ==
            // length - 2) gives UP, and any others give MOVE. For example, 8 values give DOWN,
            // MOVE, MOVE, UP; a single pair gives only DOWN.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share downTime t, so the view treats them as one gesture, and an event
            // time of t + i keeps them in increasing order.
            MotionEvent e = MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        // Lets the work posted by the gesture run before the caller checks the result.
        idle(50);
    }

    /** View point of image point (x, y) at scale 1, no pan. */
    public static float[] toView(GraphicLayer l, float x, float y) {
        float w = l.getBoundRight(), h = l.getBoundBottom();
        // The fit scale is the smaller of the two ratios, so the whole image fits. For a 400x300
        // layer and an 800x400 image, f = min(0.5, 0.75) = 0.5.
        float f = Math.min(l.getWidth() / w, l.getHeight() / h);
        // The offset from the image centre is scaled by f and added to the view centre, so image
        // point (400, 200) lands at (200, 150) in the example above.
        return new float[]{l.getWidth() / 2f + f * (x - w / 2), l.getHeight() / 2f + f * (y - h / 2)};
    }

    /** Drags key point k of s by (dx, dy) view pixels (k -1: the body from its centre). */
    public static void drag(GraphicLayer l, BaseShape s, int k, float dx, float dy) {
        PointF p = k < 0 ? new PointF(s.getBounds().centerX(), s.getBounds().centerY()) : s.getKeyPoint().get(k).getPt();
        float[] v = toView(l, p.x, p.y);
        // The gesture goes down, moves halfway, moves to the end and lifts there, so the move
        // reaches the target before UP. For dx = 20 and dy = 10 the points are v, v + (10, 5), v +
        // (20, 10) and v + (20, 10).
        touch(l, v[0], v[1], v[0] + dx / 2, v[1] + dy / 2, v[0] + dx, v[1] + dy, v[0] + dx, v[1] + dy);
    }

    /**
     * Folds the first shape's points, colour, thickness and info flag into one string, or "none"
     * for an empty layer. Equal strings show that undo or redo restored all of these.
     */
    static String state(GraphicLayer l) {
        if (l.getGraphicList().isEmpty())
            return "none";
        BaseShape s = l.getGraphicList().get(0);
        return Arrays.toString(s.getPoints()) + s.getLineColor() + s.getThickness() + s.isInfoVisible();
    }

    /** Adds, moves, resizes, recolours, thickens, hides info and deletes; undo and redo walk the states back and forth. */
    static void editRectangle(View root, GraphicLayer layer) {
        // Index 0 is the empty layer, and each of the seven edits below adds one entry, for eight
        // in all.
        List<String> states = new ArrayList<>();
        states.add(state(layer));
        root.findViewById(R.id.tool_rectangle).performClick();
        idle(50);
        // The tool adds a shape at once, with no drawing gesture, and it is at index 0 of the
        // list.
        assertEquals(TpConst.SHAPE_TYPE.TYPE_RECTANGLE, layer.getTopItemType());
        BaseShape rect = layer.getGraphicList().get(0);
        states.add(state(layer));
        RectDelta before = new RectDelta(rect);
        drag(layer, rect, -1, 20, 10);
        // Inverting the view origin and the drag vector and taking their difference gives the
        // drag's size in image units, with any pan offset cancelled out.
        float[] img = layer.invertPoints(new float[]{0, 0, 20, 10});
        // A body drag shifts all four edges by the same amount.
        before.assertMoved(rect, img[2] - img[0], img[3] - img[1], img[2] - img[0], img[3] - img[1]);
        states.add(state(layer));
        // corner 3 (left, bottom) resizes the left and bottom edges
        before = new RectDelta(rect);
        drag(layer, rect, 3, -10, 15);
        img = layer.invertPoints(new float[]{0, 0, -10, 15});
        // Only the left and bottom edges move, so top and right must shift by 0.
        before.assertMoved(rect, img[2] - img[0], 0, 0, img[3] - img[1]);
        states.add(state(layer));

        root.findViewById(R.id.btn_prop).performClick();
        idle(50);
        ((ViewGroup) root.findViewById(R.id.scroller_colorpicker)).getChildAt(2).performClick();
        idle(50);
        // The picker child's index matches the enum ordinal: child 2 gives colour values()[2], and
        // child 3 below gives thickness values()[3].
        assertEquals(TpConst.GRAPHIC_LINECOLOR.values()[2], rect.getLineColor());
        states.add(state(layer));
        ((ViewGroup) root.findViewById(R.id.scroller_thicknesspicker)).getChildAt(3).performClick();
        idle(50);
        assertEquals(TpConst.GRAPHIC_THICKNESS.values()[3], rect.getThickness());
        states.add(state(layer));
        root.findViewById(R.id.showInfo_prop).performClick();
        idle(50);
        assertFalse(rect.isInfoVisible());
        states.add(state(layer));
        root.findViewById(R.id.tool_delete).performClick();
        idle(50);
        assertTrue(layer.getGraphicList().isEmpty());
        states.add(state(layer));

        // The loop starts at size - 2 because the last entry is the current state. With eight
        // states the first undo must bring back index 6 (before the delete), and the last one
        // index 0.
        for (int i = states.size() - 2; i >= 0; i--) {
            root.findViewById(R.id.tool_undo).performClick();
            assertEquals(states.get(i), state(layer));
        }
        // Once back at the empty layer, there is nothing left to undo.
        assertFalse(root.findViewById(R.id.tool_undo).isEnabled());
        // Redo replays indices 1 to 7 in order, ending at "none" after the delete.
        for (int i = 1; i < states.size(); i++) {
            root.findViewById(R.id.tool_redo).performClick();
            assertEquals(states.get(i), state(layer));
        }
        assertFalse(root.findViewById(R.id.tool_redo).isEnabled());
        idle(50);
    }

    /** Bounds of a shape before an edit; assertMoved checks each edge's shift. */
    static class RectDelta {
        /**
         * Holds left, top, right and bottom in that order.
         */
        final float[] b;

        RectDelta(BaseShape s) {
            b = new float[]{s.getBounds().left, s.getBounds().top, s.getBounds().right, s.getBounds().bottom};
        }

        void assertMoved(BaseShape s, float l, float t, float r, float bottom) {
            float[] a = {s.getBounds().left, s.getBounds().top, s.getBounds().right, s.getBounds().bottom};
            // Each edge may be off by up to 0.5 image units, which allows for rounding in the
            // view-to-image mapping.
            assertArrayEquals(new float[]{b[0] + l, b[1] + t, b[2] + r, b[3] + bottom}, a, 0.5f);
        }
    }

    @Test
    public void previewMeasure() throws Exception {
        View root = openPreview("net CamA CAM1 127.0.0.2 0x0b 1 1");
        editRectangle(root, root.findViewById(R.id.videographicview));
    }

    @Test
    public void viewerMeasure() throws Exception {
        View root = openPreview("net CamA CAM1 127.0.0.2 0x0b 1 1");
        // Capturing first gives the gallery a picture for the viewer to open.
        root.findViewById(R.id.btn_capture).performClick();
        MainActivity act = (MainActivity) root.getContext();
        String saved = act.getString(R.string.str_picsave_success);
        // The capture finishes asynchronously, so the test waits until the latest toast is the
        // success text.
        waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        act.findViewById(R.id.btn_filelist).performClick();
        idle(100);
        ViewGroup grid = act.findViewById(R.id.file_grid);
        // The grid fills asynchronously, so the test waits until it has a tile before clicking it.
        waitFor(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        idle(100);
        // Under Robolectric the click only records the intent, so the test builds the viewer from
        // it.
        Intent intent = shadowOf(act).getNextStartedActivity();
        mBrowser = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        BrowserActivity viewer = mBrowser.get();
        // a real tap: the viewer learns its current page from the touch's ACTION_DOWN
        View measure = viewer.findViewById(R.id.btn_measure);
        int[] at = new int[2];
        measure.getLocationInWindow(at);
        float x = at[0] + measure.getWidth() / 2f, y = at[1] + measure.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
        // After the tap, the viewer's tool buttons are shown.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.toolButtonView).getVisibility());
        GraphicLayer layer = viewer.findViewById(R.id.imggraphicview);
        // the page's load gives the layer its picture's size, then the picture's shapes
        View page = layer;
        // Walks up the parents until it reaches the page that holds the layer.
        while (!(page instanceof BasePage))
            page = (View) page.getParent();
        // The page keeps its load task in its view tag.
        AsyncTask<?, ?, ?> load = (AsyncTask<?, ?, ?>) page.getTag();
        waitFor(() -> load.getStatus() == AsyncTask.Status.FINISHED);
        // The decor view is passed as root so editRectangle can find the tool buttons anywhere in
        // the viewer's window.
        editRectangle(viewer.getWindow().getDecorView(), layer);
    }

    @Test
    public void roiWhiteBalanceReportsCorners() throws Exception {
        View root = openPreview("net CamR CAMR 127.0.0.3 0x0809 1 1");
        GraphicLayer layer = root.findViewById(R.id.videographicview);
        ViewGroup picker = root.findViewById(R.id.toolScroller);
        ((ViewGroup) picker.getChildAt(0)).getChildAt(0).performClick();
        idle(100);
        root.findViewById(R.id.btn_autowb).performClick();
        root.findViewById(R.id.btn_roiwb).performClick();
        idle(50);
        BaseShape roi = layer.getFocusGraphic();
        assertEquals(TpConst.SHAPE_TYPE.TYPE_FOUCSGRAPHIC, layer.getTopItemType());
        // Drags key point 0 of the ROI by (-30, -20) view pixels.
        drag(layer, roi, 0, -30, -20);
        TpLib lib = TpLib.getInstance();
        // After the ROI drag, the library's auto white balance parameter reads 2.
        assertEquals(2, lib.GetValue(PopPanel.TOUPNAM_PARA_AWB));
        // Each ROI parameter is the shape's bound cast to int, which drops the fraction: a left
        // edge of 12.7 reports 12.
        assertEquals((int) roi.getBounds().left, lib.GetValue(PopPanel.TOUPNAM_PARA_WBROILEFT));
        assertEquals((int) roi.getBounds().top, lib.GetValue(PopPanel.TOUPNAM_PARA_WBROITOP));
        assertEquals((int) roi.getBounds().width(), lib.GetValue(PopPanel.TOUPNAM_PARA_WBROIWIDTH));
        assertEquals((int) roi.getBounds().height(), lib.GetValue(PopPanel.TOUPNAM_PARA_WBROIHEIGHT));
        // The ROI shape is the layer's focus graphic, not an entry in its graphic list, so the
        // list stays empty.
        assertTrue(layer.getGraphicList().isEmpty());
    }

    /** View points map back to image points through the fit, the zoom about the centre and the pan (y up). */
    @Test
    public void inverseMappingZoomedAndPanned() {
        GraphicLayer l = new GraphicLayer(RuntimeEnvironment.getApplication(), null);
        // The layer is 400x300 view pixels.
        l.layout(0, 0, 400, 300);
        // With an 800x400 image, the fit scale is f = min(400/800, 300/400) = 0.5.
        l.setupImageRect(800, 400);
        l.resetMatrix(2f, new PointF(30, 20));
        // f = 0.5: x = 200 + 30 + (ix - 400), y = 150 - 20 + (iy - 200)
        assertArrayEquals(new float[]{100, 50, 600, 300}, l.invertPoints(new float[]{-70, -20, 430, 230}), 1e-3f);
        // With no zoom and no pan, x = 200 + 0.5(ix - 400): view 0 gives 0 and view 400 gives 800.
        // Likewise view y 100 gives 100 and view y 200 gives 300.
        l.resetMatrix();
        assertArrayEquals(new float[]{0, 100, 800, 300}, l.invertPoints(new float[]{0, 100, 400, 200}), 1e-3f);
    }
}
