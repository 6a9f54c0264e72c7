/*
 * Tests the preview tab's resolution list with two cameras under Robolectric. Long-pressing the
 * tab opens a ResolutionPanel popup, and picking a row switches the live size, closes the popup
 * and updates the preview's size text. After the app restarts, the picked size comes back only for
 * the camera it was picked on. tearDown stops the app after each test, so every startApp begins
 * from a fresh start.
 */
package com.melmelor.toupview.popWindow;

import static com.melmelor.AppTestSupport.*;
import static com.melmelor.toupview.PreviewTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iv.imageview.R;
import com.melmelor.MainActivity;
import com.melmelor.toupview.TpLib;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResolutionTest {
    @After
    public void tearDown() {
        stopApp();
    }

    /** Long-presses the preview tab and returns the resolution list it opens. */
    private static PopupWindow longPressPreviewTab(MainActivity act) {
        assertTrue(act.findViewById(R.id.btn_mainview).performLongClick());
        // Waits before reading the latest popup, so the one the long press opened is the one
        // checked.
        idle(100);
        // The application shadow reports the most recently shown popup window, which should be the
        // resolution list just opened.
        PopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(list instanceof ResolutionPanel && list.isShowing());
        return list;
    }

    /** The fps/size text of the preview, switched on. */
    private static TextView sizeText(MainActivity act) {
        View root = preview(act).getView();
        root.findViewById(R.id.btn_info).performClick();
        return root.findViewById(R.id.text_mode);
    }

    @Test
    public void pickedSizeSwitchesTheCameraAndIsKeptForIt() throws Exception {
        cameras("net Cam-A CAM0001 127.0.0.2 0x0b 1 1", "net Cam-B CAM0002 127.0.0.3 0x0b 1 1");
        MainActivity act = startApp();
        openTile(act, 0);
        TextView text = sizeText(act);
        PopupWindow list = longPressPreviewTab(act);
        TextView current = list.getContentView().findViewById(R.id.resolution);
        // The current size starts at 1920x1080 before any pick.
        assertEquals("1920x1080", current.getText().toString());
        RecyclerView rows = list.getContentView().findViewById(R.id.list);
        // The list offers three sizes, and row 1 is 1280x720, as the later asserts show.
        assertEquals(3, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The camera switches (1417): the list, the size text and the frames follow.
        waitFor(() -> text.getText().toString().startsWith("1280x720 "));
        assertFalse(list.isShowing());
        assertEquals("1280x720", current.getText().toString());
        // The live size index 1 matches the adapter position of the clicked row.
        assertEquals(1, TpLib.getInstance().GetLiveSizeIndex());

        // After a restart the choice comes back for that camera only.
        stopApp();
        act = startApp();
        // Camera B is opened first to show that the saved choice is not applied to every camera,
        // since B still reports 1920x1080.
        openTile(act, 1);
        TextView textB = sizeText(act);
        // The trailing space makes the prefix match the whole size token, not a longer size that
        // starts with the same digits.
        waitFor(() -> textB.getText().toString().startsWith("1920x1080 "));
        openTile(act, 0);
        TextView textA = sizeText(act);
        waitFor(() -> textA.getText().toString().startsWith("1280x720 "));
        // Reopening the list confirms that its current size for camera A also reflects the
        // restored choice.
        list = longPressPreviewTab(act);
        assertEquals("1280x720", ((TextView) list.getContentView().findViewById(R.id.resolution)).getText().toString());
    }
}
