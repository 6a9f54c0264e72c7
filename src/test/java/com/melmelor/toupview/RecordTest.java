/*
 * Drives the preview's record feature through the app under Robolectric. A simulated network
 * camera is listed, its tile is opened, a vertical fling on the capture button swaps in the record
 * button, and taps on that button start and stop recording. The checks follow the button's
 * activated state, the library's recording flag, the VIDEO_ file in the default folder, the clock
 * text, and the file's move into the gallery. Each test stops the app afterwards, so the next one
 * starts fresh.
 */
package com.melmelor.toupview;

import static com.melmelor.AppTestSupport.*;
import static com.melmelor.toupview.PreviewTest.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.iv.imageview.R;
import com.melmelor.MainActivity;
import com.melmelor.file.ImageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    @After
    public void tearDown() {
        stopApp();
    }

    /**
     * Sends the button, in its own coordinates, a down at its centre, three evenly spaced moves
     * and an up, all within 40 ms. With dy = -150 the moves reach y - 50, y - 100 and y - 150, so
     * a negative dy swipes up and a positive one swipes down. The idle after the up lets the
     * visibility change run before the caller asserts.
     */
    private static void fling(View button, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = button.getWidth() / 2f, y = button.getHeight() / 2f;
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++)
            button.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 3, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y + dy, 0));
        idle(100);
    }

    @Test
    public void flingToRecordThenRecordAVideoIntoTheGallery() throws Exception {
        cameras("net Cam-A CAM0001 127.0.0.2 0x0b 1 1");
        MainActivity act = startApp();
        View root = openTile(act, 0).getView();
        View capture = root.findViewById(R.id.btn_capture), record = root.findViewById(R.id.btn_record);
        TextView clock = root.findViewById(R.id.text_mode);

        // A fling up on the capture button swaps in the record button; the fling is no capture.
        fling(capture, -150);
        assertEquals(View.GONE, capture.getVisibility());
        assertEquals(View.VISIBLE, record.getVisibility());
        assertTrue(capture.isEnabled());

        record.performClick();
        idle(100);
        assertTrue(record.isActivated());
        assertTrue(TpLib.getInstance().IsRecording());
        // While recording runs, exactly one file named VIDEO_ plus fourteen digits and .MP4 must
        // exist in the default folder; its name is kept so the gallery entry can be matched later.
        File dir = new File(MainActivity.mStrDefaultDir);
        File[] videos = dir.listFiles((d, n) -> n.matches("VIDEO_\\d{14}\\.MP4"));
        assertEquals(1, videos.length);
        String name = videos[0].getName();
        // The clock runs while recording.
        assertEquals(View.VISIBLE, clock.getVisibility());
        // The clock must show one to nine elapsed seconds, so this waits for at least one tick
        // after the start.
        waitFor(() -> clock.getText().toString().matches("00:00:0[1-9]"));

        // A second tap stops it; the video moves into the gallery.
        record.performClick();
        idle(100);
        assertFalse(record.isActivated());
        assertFalse(TpLib.getInstance().IsRecording());
        ImageManager gallery = new ImageManager(act);
        // The move into the gallery completes later, so the gallery query is polled until an entry
        // with the recorded name appears. The file must then hold more than 20 bytes, and the copy
        // in the default folder must be gone.
        waitFor(() -> gallery.query().stream().anyMatch(i -> i.getName().equals(name)));
        assertTrue(new File(gallery.getPath(name)).length() > 20);
        assertFalse(new File(dir, name).exists());

        // A fling down on the record button brings the capture button back.
        fling(record, 150);
        assertEquals(View.VISIBLE, capture.getVisibility());
        assertEquals(View.GONE, record.getVisibility());
    }

    @Test
    public void theClockStartsAtZero() throws Exception {
        cameras("net Cam-A CAM0001 127.0.0.2 0x0b 1 1");
        MainActivity act = startApp();
        // The record button is looked up before the fling makes it visible; the same view object
        // is clicked afterwards.
        View root = openTile(act, 0).getView(), record = root.findViewById(R.id.btn_record);
        fling(root.findViewById(R.id.btn_capture), -150);
        record.performClick();
        idle(0);    // the start only, not the clock's next tick
        assertEquals("00:00:00", ((TextView) root.findViewById(R.id.text_mode)).getText().toString());
        record.performClick();  // stopped before the app closes; the video reaches the gallery
        waitFor(() -> !new ImageManager(act).query().isEmpty());
    }
}
