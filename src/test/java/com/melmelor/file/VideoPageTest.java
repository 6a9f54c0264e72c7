package com.melmelor.file;

import static com.melmelor.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.iv.imageview.R;
import com.melmelor.MainActivity;
import com.melmelor.toupview.VideoView;
import com.melmelor.util.Sync;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoPageTest {
    private static final int DURATION = 10000;
    private ActivityController<BrowserActivity> browser;

    @After
    public void tearDown() {
        if (browser != null) browser.pause().stop().destroy();
        stopApp();
    }

    /** Adds a recorded video to the gallery the way ToupView does when a recording stops. */
    private static String recordVideo(MainActivity act, String name) throws Exception {
        File file = new File(MainActivity.mStrDefaultDir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        ImageManager manager = new ImageManager(act);
        manager.insert(file, name, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        assertTrue(file.delete());
        String path = manager.getPath(name);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        return path;
    }

    /**
     * Lets the 100 ms refresh task run (Sync's one scheduler thread runs it before a task due
     * later), then runs what it posted. The wait keeps the looper's clock, which moves the video.
     */
    private static void refresh() throws InterruptedException {
        CountDownLatch refreshed = new CountDownLatch(1);
        Sync.delay(refreshed::countDown, 150);
        assertTrue(refreshed.await(10, TimeUnit.SECONDS));
        idle(10);
    }

    private static void touch(BrowserActivity act, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        act.dispatchTouchEvent(touchEvent(t, t, action, x, y));
    }

    private static void tap(BrowserActivity act, float x, float y) {
        touch(act, MotionEvent.ACTION_DOWN, x, y);
        touch(act, MotionEvent.ACTION_UP, x, y);
        idle(400);
    }

    @Test
    public void videoInGalleryPlaysPausesStopsRestartsSeeksAndResetsAtEnd() throws Exception {
        cameras();
        MainActivity main = startApp();
        recordVideo(main, "VIDEO_20240101120000.MP4");
        recordVideo(main, "VIDEO_20240102120000.MP4");
        main.findViewById(R.id.btn_filelist).performClick();
        idle(300);
        GridView grid = main.findViewById(R.id.file_grid);
        assertEquals(2, grid.getAdapter().getCount());
        ImageManager.FileItem item = (ImageManager.FileItem) grid.getAdapter().getItem(1);
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        // The viewer covers the main window, which the phone then hides; that also stops the
        // gallery's marquee labels, whose frames would otherwise move the clock on by themselves.
        main.getWindow().getDecorView().setVisibility(View.INVISIBLE);
        browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        idle(300);
        BrowserActivity act = browser.get();
        PageView pager = act.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        BasePage page = ((TpPageAdapter) pager.getAdapter()).getCurrentPage();
        assertTrue(page instanceof VideoPage);
        assertSame(item, page.mFileItem);

        View play = page.findViewById(R.id.btn_play), preview = page.findViewById(R.id.img_preview);
        View bar = page.findViewById(R.id.process_bar);
        SeekBar seek = page.findViewById(R.id.seek_progress);
        TextView time = page.findViewById(R.id.currentTime);
        VideoView video = page.findViewById(R.id.video_view);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(View.INVISIBLE, act.findViewById(R.id.btn_measure).getVisibility());

        play.performClick();
        idle(10);
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.GONE, preview.getVisibility());
        idle(3000);
        refresh();
        assertEquals(DURATION, seek.getMax());
        assertEquals(3100, seek.getProgress(), 100);
        assertEquals("00:00:03/00:00:10", time.getText().toString());

        // A tap hides the bars with the side bars, the next one shows them again.
        int w = act.getWindow().getDecorView().getWidth(), h = act.getWindow().getDecorView().getHeight();
        tap(act, w / 2f, h / 4f);
        assertEquals(View.GONE, bar.getVisibility());
        tap(act, w / 2f, h / 4f);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A swipe that starts on the bar's Stop button stays with the bar: the viewer does not page.
        int[] loc = new int[2];
        View stop = page.findViewById(R.id.stop);
        stop.getLocationInWindow(loc);
        float sx = loc[0] + stop.getWidth() / 2f, sy = loc[1] + stop.getHeight() / 2f;
        touch(act, MotionEvent.ACTION_DOWN, sx, sy);
        for (int i = 1; i <= 10; i++) {
            idle(10);
            touch(act, MotionEvent.ACTION_MOVE, sx + 26 * i, sy);
        }
        touch(act, MotionEvent.ACTION_UP, sx + 260, sy);
        idle(500);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(video.isPlaying());

        page.findViewById(R.id.pause).performClick();
        idle(1000);
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
        int paused = video.getPos();
        idle(1000);
        assertEquals(paused, video.getPos());
        page.findViewById(R.id.pause).performClick();
        idle(1000);
        assertTrue(video.isPlaying());
        assertEquals(paused + 1000, video.getPos(), 50);

        page.findViewById(R.id.restart).performClick();
        idle(500);
        assertTrue(video.isPlaying());
        assertEquals(500, video.getPos(), 50);

        // Drag the seek bar to 3/4 of its track: playback pauses while dragging and goes on from there.
        // The bar first shows the restarted position, so the touch does not land on its thumb.
        refresh();
        seek.getLocationInWindow(loc);
        float left = loc[0] + seek.getPaddingLeft(), track = seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight();
        float y = loc[1] + seek.getHeight() / 2f;
        touch(act, MotionEvent.ACTION_DOWN, left + track / 2, y);
        touch(act, MotionEvent.ACTION_MOVE, left + track * 0.6f, y);
        refresh(); // the drag paused playback, which stops the refresh task: a run under way ends first
        touch(act, MotionEvent.ACTION_MOVE, left + track * 0.75f, y);
        assertFalse(video.isPlaying());
        int dragged = seek.getProgress();
        assertEquals(7500, dragged, 100);
        touch(act, MotionEvent.ACTION_UP, left + track * 0.75f, y);
        idle(50);
        assertTrue(video.isPlaying());
        assertEquals(dragged + 50, video.getPos(), 50);
        refresh();
        assertEquals(video.getPos(), seek.getProgress(), 50);

        // Playing to the end: the bar shows the end, then resets to the start with the play button.
        idle(DURATION - video.getPos());
        assertFalse(video.isPlaying());
        assertFalse(bar.isEnabled());
        assertEquals(DURATION, seek.getProgress());
        idle(1000);
        assertTrue(bar.isEnabled());
        assertEquals(0, seek.getProgress());
        assertEquals("00:00:00/00:00:10", time.getText().toString());
        assertEquals(View.VISIBLE, play.getVisibility());

        play.performClick();
        idle(2000);
        page.findViewById(R.id.stop).performClick();
        assertFalse(video.isPlaying());
        idle(1000);
        assertEquals(0, seek.getProgress());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.VISIBLE, preview.getVisibility());
    }
}
