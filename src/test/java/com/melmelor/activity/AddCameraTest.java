/*
 * Drives MainActivity's add-camera popup under Robolectric. setUp lists one camera, starts the
 * app, opens the popup with the add button and keeps the popup and its keypad view. type() turns
 * characters into taps on a 3x4 grid of that keypad, address() reads the field the keypad fills,
 * and add() presses the popup's right title button. One test adds an address whose camera is
 * listed only after the popup opened, then tries a subnet that holds none. The other checks how
 * the keypad edits the text and that malformed addresses only raise the format tip.
 */
package com.melmelor.activity;

import static com.melmelor.AppTestSupport.cameras;
import static com.melmelor.AppTestSupport.idle;
import static com.melmelor.AppTestSupport.startApp;
import static com.melmelor.AppTestSupport.stopApp;
import static com.melmelor.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.iv.imageview.R;
import com.melmelor.MainActivity;
import com.melmelor.camlist.CamListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {
    private MainActivity main;
    private PopupWindow popup;
    private View keyboard;

    @Before
    public void setUp() throws Exception {
        cameras("net CamA CAM0001 127.0.0.2 0x0b 0 1");
        main = startApp();
        main.findViewById(R.id.btn_add).performClick();
        idle(100);
        // After idle(100), the newest popup that Robolectric recorded is the add popup, and the
        // keypad is looked up inside its content.
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        keyboard = popup.getContentView().findViewById(R.id.keyboard);
    }

    @After
    public void tearDown() {
        stopApp();
    }

    /** Taps keys of the 3x4 keypad: digits, '.' for the dot key, '<' for delete. */
    private void type(String keys) {
        // The keypad is split into three columns and four rows of equal size.
        float w = keyboard.getWidth() / 3f, h = keyboard.getHeight() / 4f;
        for (char c : keys.toCharArray()) {
            // Maps a key to its cell index, row by row: '1' to '9' give 0 to 8, '.' gives 9, '0'
            // gives 10 and '<' gives 11. Any other character falls outside the grid, so '/' is
            // typed as "..". For example, '5' is cell 4, at column 1 and row 1, tapped at (1.5w,
            // 1.5h); '<' is cell 11, tapped at (2.5w, 3.5h).
            int i = c == '.' ? 9 : c == '<' ? 11 : c == '0' ? 10 : c - '1';
            float x = (i % 3 + 0.5f) * w, y = (i / 3 + 0.5f) * h;
            long t = SystemClock.uptimeMillis();
            // A down and an up 50 ms later, both at the cell's center, make one tap.
            keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle(10);
    }

    private String address() {
        return ((TextView) popup.getContentView().findViewById(R.id.tv_ipaddress)).getText().toString();
    }

    private void clear() {
        // The loop ends only because each delete shortens the text until it is empty.
        while (!address().isEmpty()) {
            type("<");
        }
    }

    private void add() {
        popup.getContentView().findViewById(R.id.Title_RightBtn).performClick();
        idle(10);
    }

    /** The tip now shown, checked and closed. */
    private void assertTip(int strId) {
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals(main.getString(strId), ((TextView) tip.findViewById(R.id.editNote_text)).getText().toString());
        tip.findViewById(R.id.btn_ok).performClick();
        idle(10);
    }

    @Test
    public void addsListedCameraAndTellsWhenNoneAnswers() throws Exception {
        assertTrue(popup.isShowing());
        // A camera at 127.0.0.7 that the list has not read yet.
        cameras("net CamA CAM0001 127.0.0.2 0x0b 0 1", "net CamX CAM0009 127.0.0.7 0x0b 0 1");
        type("127.0.0.7..32");
        assertEquals("127.0.0.7/32", address());
        View progress = popup.getContentView().findViewById(R.id.ProgressBar);
        add();
        // While the add waits for an answer, the progress bar shows and the add button is
        // disabled.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(popup.getContentView().findViewById(R.id.Title_RightBtn).isEnabled());
        // The library reports the camera (1411, after its 2 s timer); the popup closes after 5 s.
        PopupWindow adding = popup;
        // mSuccess is read by reflection from the popup that sent the request, and the test waits
        // for it before expecting that popup to close.
        waitFor(() -> (Boolean) ReflectionHelpers.getField(adding, "mSuccess"));
        assertTrue(popup.isShowing());
        waitFor(() -> !popup.isShowing());
        // The list reads the cameras again and shows it.
        GridView grid = main.findViewById(R.id.grid_camlist);
        // The list now holds the first camera and CamX, with CamX at index 1.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("CamX", ((CamListItem) grid.getAdapter().getItem(1)).getName());

        // No camera in an unknown subnet: after the wait, the tip says so.
        main.findViewById(R.id.btn_add).performClick();
        idle(100);
        // Each opening gives a new popup window, so popup and keyboard are fetched again, because
        // type(), address() and add() all use these fields.
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        keyboard = popup.getContentView().findViewById(R.id.keyboard);
        type("127.0.1.0..24");
        // The dialog is kept so that the wait ends on a newly shown dialog, not on one left from
        // earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        add();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertTip(R.string.str_error_notfound);
        assertTrue(popup.isShowing());
        // After the not-found tip is closed, the popup stays open and its progress bar is hidden.
        assertEquals(View.INVISIBLE, popup.getContentView().findViewById(R.id.ProgressBar).getVisibility());
    }

    @Test
    public void keypadBuildsAddressAndMalformedOnesAreRefused() {
        // Two dots in a row make the mask separator; a third one is a dot again; delete breaks a pair.
        type("1..");
        assertEquals("1/", address());
        type(".");
        assertEquals("1/.", address());
        // The delete removes the third dot, leaving "1/", and the next dot is again a plain dot.
        type("<.");
        assertEquals("1/.", address());
        // The digit is removed again, leaving "1/.".
        type("3<");
        assertEquals("1/.", address());
        clear();

        // The cases are: empty text, too few or too many parts, an octet above 255, a /16 mask
        // (while /32 and /24 pass in the other test), and two masks.
        String[] malformed = {"", "127.0.1", "127.0.0.1.5", "256.0.0.1", "127.0.0.1/16", "127.0.0.1/24/32"};
        for (String a : malformed) {
            type(a.replace("/", ".."));
            // This confirms that the keypad produced the text exactly before the text is judged.
            assertEquals(a, address());
            Dialog before = ShadowDialog.getLatestDialog();
            add();
            // The address is the assertion message, so a failure names the case.
            assertNotSame(a, before, ShadowDialog.getLatestDialog());
            assertTip(R.string.str_error_format);
            // Nothing was sent: no wait has started.
            assertTrue(a, popup.getContentView().findViewById(R.id.ProgressBar).getVisibility() != View.VISIBLE);
            clear();
        }
    }
}
