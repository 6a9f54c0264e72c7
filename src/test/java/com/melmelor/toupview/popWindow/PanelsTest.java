/*
 * Tests the camera setting panels that the preview's tool column opens: white balance, exposure,
 * colour, misc, light frequency and flip. With a simulated camera, each panel's sliders show the
 * values and ranges TpLib reports, and a drag or a button writes through TpLib. Values the camera
 * reports later move the sliders to match. Other tests cover which panel classes the camera flags
 * select, disabled controls on the demo tile, panels brought back after the activity is recreated,
 * the mapping between panel ids and USB ids, and TpParam's slider position arithmetic. The root
 * field holds the opened preview's view, which pick reads.
 */
package com.melmelor.toupview.popWindow;

import static com.melmelor.AppTestSupport.*;
import static com.melmelor.toupview.PreviewTest.*;
import static org.junit.Assert.*;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.iv.imageview.R;
import com.melmelor.MainActivity;
import com.melmelor.graphics.BaseShape;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.TpLib;
import com.melmelor.toupview.TpParam;
import com.melmelor.util.Sync;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
    /**
     * The panels write to the single library instance; GetValue on it confirms what reached the
     * camera.
     */
    private final TpLib lib = TpLib.getInstance();
    /**
     * Each UI test sets this after opening a tile, before calling pick.
     */
    private View root;

    @After
    public void tearDown() {
        // needMap is static and the preview handler lives on the singleton library, so both are
        // cleared here or they would carry into the next test.
        PopPanel.needMap = false;
        lib.setPreviewHandler(null);
        stopApp();
    }

    /** Taps the picker's icon and returns the settings panel that shows. */
    private PopPanel pick(MainActivity act, int icon) {
        // The picker icons are the children of the scroller's first child. In these tests, icon 0
        // is white balance, 1 is exposure, 2 colour, 3 misc, 4 light and 5 flip.
        ViewGroup column = (ViewGroup) ((ViewGroup) root.findViewById(R.id.toolScroller)).getChildAt(0);
        column.getChildAt(icon).performClick();
        idle(500);
        View container = root.findViewById(R.id.panelContainer);
        // Only an added, visible PopPanel whose view sits directly in panelContainer counts. Other
        // panels may still be in the manager, hidden or placed elsewhere.
        for (Fragment f : act.getSupportFragmentManager().getFragments())
            if (f instanceof PopPanel && f.isAdded() && !f.isHidden() && f.getView().getParent() == container)
                return (PopPanel) f;
        return null;
    }

    private static PanelSeekbar bar(PopPanel panel, int id) {
        return panel.getView().findViewById(id);
    }

    /** Drags the slider's thumb to the given fraction of its track, pausing as a finger would. */
    private static void drag(PanelSeekbar sb, float to) {
        SeekBar bar = sb.findViewById(R.id.seekbar_bar);
        // x1 is the requested fraction of the track inside the padding. With width 400 and 20 px
        // of padding on each side, to = 0.75 gives 20 + 0.75 × 360 = 290; y stays at the bar's
        // vertical centre.
        float y = bar.getHeight() / 2f, x1 = bar.getPaddingLeft() + to * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // The touch goes down at the bar's horizontal centre, moves to x1 in one step and lifts
        // there. The pauses let each event's handling run, as it would between real touches.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        idle(20);
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y, 0));
        idle(20);
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, y, 0));
        idle(20);
    }

    private static int range(PanelSeekbar sb) {
        // The SeekBar's max is the span of positions, for temperature 15000 - 2000.
        return ((SeekBar) sb.findViewById(R.id.seekbar_bar)).getMax();
    }

    @Test
    public void panelsShowWriteAndFollowTheCamera() throws Exception {
        cameras("net Cam-A CAM0001 127.0.0.2 0x0b 1 1");
        MainActivity act = startApp();
        root = openTile(act, 0).getView();

        // White balance (temperature and tint for these flags): the camera's values and ranges.
        PopPanel wb = pick(act, 0);
        assertTrue(wb instanceof WBPanel);
        PanelSeekbar temp = bar(wb, R.id.sb_wbtemp);
        assertEquals(6503, temp.getCurrentValue());
        assertEquals(15000 - 2000, range(temp));
        assertEquals(1000, bar(wb, R.id.sb_wbtint).getCurrentValue());
        // A drag writes the value to the camera.
        drag(temp, 0.75f);
        int dragged = temp.getCurrentValue();
        assertNotEquals(6503, dragged);
        // The camera must hold the value the slider now shows, so the drag wrote through to the
        // camera.
        assertEquals(dragged, lib.GetValue(PopPanel.TOUPNAM_PARA_TEMP));
        // Reset asks first, then writes the defaults.
        wb.getView().findViewById(R.id.default_wb).performClick();
        idle(100);
        // Before the question is accepted, the camera still holds the dragged value.
        assertEquals(dragged, lib.GetValue(PopPanel.TOUPNAM_PARA_TEMP));
        acceptDialog();
        assertEquals(6503, lib.GetValue(PopPanel.TOUPNAM_PARA_TEMP));
        assertEquals(6503, temp.getCurrentValue());
        // Auto white balance: the values the camera then reports (1415) move the sliders.
        wb.getView().findViewById(R.id.auto_wb).performClick();
        // Auto white balance changes the camera's temperature. The wait ends only when the slider
        // also shows the new reported value.
        waitFor(() -> lib.GetValue(PopPanel.TOUPNAM_PARA_TEMP) != 6503 && temp.getCurrentValue() == lib.GetValue(PopPanel.TOUPNAM_PARA_TEMP));

        PopPanel exp = pick(act, 1);
        assertEquals(120, bar(exp, R.id.sb_exposure).getCurrentValue());
        assertEquals(220 - 16, range(bar(exp, R.id.sb_exposure)));
        waitFor(() -> bar(exp, R.id.sb_exptime).getCurrentValue() == lib.GetValue(PopPanel.TOUPNAM_PARA_EXPOTIME));

        PopPanel color = pick(act, 2);
        assertEquals(0, bar(color, R.id.sb_hue).getCurrentValue());
        assertEquals(360, range(bar(color, R.id.sb_hue)));
        drag(bar(color, R.id.sb_saturation), 0.25f);
        assertEquals(bar(color, R.id.sb_saturation).getCurrentValue(), lib.GetValue(PopPanel.TOUPNAM_PARA_SATURATION));
        assertNotEquals(128, lib.GetValue(PopPanel.TOUPNAM_PARA_SATURATION));

        PopPanel misc = pick(act, 3);
        assertEquals(50, bar(misc, R.id.sb_sharpness).getCurrentValue());
        drag(bar(misc, R.id.sb_denoise), 0.5f);
        // Half of the denoise track lands on the value 50.
        assertEquals(50, lib.GetValue(PopPanel.TOUPNAM_PARA_DENOISE));

        PopPanel light = pick(act, 4);
        assertEquals(View.VISIBLE, light.getView().findViewById(R.id.check_dc).getVisibility());
        light.getView().findViewById(R.id.btn_AC50).performClick();
        // The AC 50 button writes 1 to the frequency parameter and shows its check mark.
        assertEquals(1, lib.GetValue(PopPanel.TOUPNAM_PARA_HZ));
        assertEquals(View.VISIBLE, light.getView().findViewById(R.id.check_ac50).getVisibility());

        // Flip mirrors the picture through the camera and the shapes with it.
        root.findViewById(R.id.tool_rectangle).performClick();
        idle(100);
        GraphicLayer layer = root.findViewById(R.id.videographicview);
        BaseShape shape = layer.getGraphicList().get(0);
        // The corner is copied into a new PointF, so the saved value stays put when the shape's
        // own point changes.
        PointF corner = new PointF(shape.getKeyPoint().get(0).getPt().x, shape.getKeyPoint().get(0).getPt().y);
        PopPanel flip = pick(act, 5);
        flip.getView().findViewById(R.id.linear_horizontal).performClick();
        idle(100);
        assertEquals(1, lib.GetValue(PopPanel.TOUPNAM_PARA_HFLIP));
        // A horizontal flip mirrors x across the 1920-pixel frame: a corner at x 300 moves to
        // 1620, and y stays the same.
        assertEquals(1920 - corner.x, shape.getKeyPoint().get(0).getPt().x, 0.01f);
        assertEquals(corner.y, shape.getKeyPoint().get(0).getPt().y, 0.01f);
    }

    /** The system recreates the activity (a new language, say) with the panels added: they come back without a layer. */
    @Test
    public void panelsComeBackWhenTheActivityIsRecreated() throws Exception {
        cameras("net Roi CAM1 127.0.0.2 0x0820 0 0");
        MainActivity act = startApp();
        root = openTile(act, 0).getView();
        assertTrue(pick(act, 0) instanceof ROIWBPanel);
        root.findViewById(R.id.btn_calibration).performClick();     // no calibration yet: the add panel
        idle(500);
        List<Throwable> died = new CopyOnWriteArrayList<>();     // from the app's threads
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // During recreation, uncaught exceptions from any thread are collected instead of reaching
        // the default handler. The old handler is restored in finally, so other tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
        try {
            act.recreate();
            settlePreview();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Nothing may have thrown while the panels were rebuilt.
        assertEquals(List.of(), died);
        MainActivity again = controller().get();
        assertNotSame(act, again);
        List<Class<?>> restored = new ArrayList<>();
        // Only fragments that have a view count as shown again. Both panels that were open before
        // recreation must be among them.
        for (Fragment f : again.getSupportFragmentManager().getFragments())
            if (f.getView() != null)
                restored.add(f.getClass());
        assertTrue(restored.containsAll(List.of(ROIWBPanel.class, AddCalibrationPanel.class)));
    }

    /** Every control that acts (a slider or a clickable view) in the panel's tree. */
    private static void controls(View v, List<View> out) {
        // A PanelSeekbar counts as one control and its children are not searched, so its inner
        // SeekBar is not counted a second time.
        if (v instanceof PanelSeekbar || v.hasOnClickListeners())
            out.add(v);
        if (v instanceof ViewGroup && !(v instanceof PanelSeekbar))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                controls(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void withoutAPlayingCameraTheControlsAreDisabled() throws Exception {
        cameras();
        MainActivity act = startApp();
        root = openTile(act, 0).getView();      // the demo tile
        // Icons 0 to 5 are opened in turn. Each panel must hold at least one control, and every
        // one of them must be disabled; a failure message names the panel and the view.
        for (int i = 0; i < 6; i++) {
            PopPanel panel = pick(act, i);
            List<View> found = new ArrayList<>();
            controls(panel.getView(), found);
            assertFalse(found.isEmpty());
            for (View c : found)
                assertFalse(panel.getClass().getSimpleName() + " " + c, c.isEnabled());
        }
    }

    @Test
    public void cameraFlagsPickTheWhiteBalanceAndExposurePanels() throws Exception {
        cameras("net Roi CAM1 127.0.0.2 0x0820 0 0",        // ROI wins over UVC
                "net Uvc CAM2 127.0.0.3 0x21 0 0",          // UVC (exactly UVC | AP: low-light exposure)
                "net UvcGain CAM3 127.0.0.4 0x60 0 0",      // UVC wins over WB gains
                "net Gain CAM4 127.0.0.5 0x48 0 0",
                "net Plain CAM5 127.0.0.6 0x0b 0 0");
        // Row i holds the white balance and exposure panel classes expected for the tile at
        // position i, in the order the cameras are listed.
        Class<?>[][] expected = {{ROIWBPanel.class, ExpPanel.class}, {AWBPanel.class, LLExpPanel.class},
                {AWBPanel.class, ExpPanel.class}, {RGBWBPanel.class, ExpPanel.class}, {WBPanel.class, ExpPanel.class}};
        MainActivity act = startApp();
        for (int i = 0; i < expected.length; i++) {
            root = openTile(act, i).getView();
            assertEquals(expected[i][0], pick(act, 0).getClass());
            assertEquals(expected[i][1], pick(act, 1).getClass());
        }
    }

    @Test
    public void usbIdsAreMappedBothWays() {
        // With needMap off, both maps return the id unchanged.
        PopPanel.needMap = false;
        assertEquals(PopPanel.TOUPNAM_PARA_TINT, PopPanel.convertMap(PopPanel.TOUPNAM_PARA_TINT));
        assertEquals(0x0b, PopPanel.invertMap(0x0b));
        PopPanel.needMap = true;
        // Each pair is a panel id and its USB id: convertMap maps the first to the second, and
        // invertMap maps it back.
        int[][] roles = {{0x01, 0x04}, {0x02, 0x14}, {0x13, 0x0a}, {0x15, 0x08}, {0x24, 0x18}, {0x25, 0x19}};
        for (int[] r : roles) {
            assertEquals(r[1], PopPanel.convertMap(r[0]));
            assertEquals(r[0], PopPanel.invertMap(r[1]));
        }
        // Every key of paraMap must survive a round trip through both maps.
        for (int id : PopPanel.paraMap.keySet())
            assertEquals(id, PopPanel.invertMap(PopPanel.convertMap(id)));
        // No USB counterpart: -1 both ways.
        assertEquals(-1, PopPanel.convertMap(PopPanel.TOUPNAM_PARA_TINT));
        assertEquals(-1, PopPanel.invertMap(PopPanel.TOUPSAM_PARA_AE_PRIORITY));
        // A value a USB camera reports reaches the preview under the panels' id.
        List<String> got = new ArrayList<>();
        // The handler records each message as what, arg1 and arg2. A USB exposure time of 5000
        // must arrive as what 1415, arg1 1, arg2 5000.
        lib.setPreviewHandler(new Handler(Looper.getMainLooper(), m -> got.add(m.what + " " + m.arg1 + "=" + m.arg2)));
        lib.ParamCallBack(PopPanel.TOUPSAM_PARA_EXPTIME, 5000);
        idle(10);
        assertEquals(List.of("1415 1=5000"), got);
    }

    @Test
    public void sliderPositionGivesTheValueBack() {
        // A coefficient other than 1 and a minimum other than 0: position (60 - 10) / 2.
        TpParam p = new TpParam();
        p.imin = 10;
        p.icurValue = 60;
        p.fcoef = 2;
        // calcuPos gives position (60 - 10) / 2 = 25, and posToValue reverses it: 25 × 2 + 10 =
        // 60.
        p.calcuPos();
        assertEquals(25, p.icurPos);
        assertEquals(60, new PopPanel().posToValue(p));
    }

    @Test
    public void rgbResetShowsTheDefaults() throws Exception {
        cameras("net Gain CAM4 127.0.0.2 0x48 0 0");
        MainActivity act = startApp();
        root = openTile(act, 0).getView();
        // After the preview's own re-read (the scheduler has one thread).
        CountDownLatch reread = new CountDownLatch(1);
        // A task queued after the re-read counts the latch down, so waiting on it, for up to five
        // seconds, ensures the re-read has finished.
        Sync.delay(reread::countDown, 50);
        assertTrue(reread.await(5, TimeUnit.SECONDS));
        PopPanel wb = pick(act, 0);
        PanelSeekbar red = bar(wb, R.id.sb_wbr);
        drag(red, 0.75f);
        assertNotEquals(0, lib.GetValue(PopPanel.TOUPNAM_PARA_WBREDGAIN));
        // A finger taps Reset, then Confirm: the camera reports the default, the slider follows.
        View reset = wb.getView().findViewById(R.id.default_rgbwb);
        long t = SystemClock.uptimeMillis();
        // Raw down and up events are sent instead of performClick, so the click goes through the
        // button's touch handling as a finger's would.
        reset.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        reset.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(100);
        acceptDialog();
        // Accepting the question writes 0 at once. The slider changes only after the camera
        // reports the value, so it is polled.
        assertEquals(0, lib.GetValue(PopPanel.TOUPNAM_PARA_WBREDGAIN));
        waitFor(() -> red.getCurrentValue() == 0);
    }
}
