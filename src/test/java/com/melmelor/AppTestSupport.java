package com.melmelor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.melmelor.stubs.MediaStoreProvider;
import com.melmelor.util.Sync;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Starts the app as the phone would, with the camera setting that a test gives. */
public final class AppTestSupport {
    private static ActivityController<MainActivity> sController;

    private AppTestSupport() {
    }

    /** Writes the camera library stand-in's setting file (TPLIB_CAMERAS), one line each. */
    public static void cameras(String... lines) throws IOException {
        try (Writer w = new FileWriter(System.getenv("TPLIB_CAMERAS"))) {
            for (String line : lines) {
                w.write(line + "\n");
            }
        }
    }

    /** Registers the media store, runs MainActivity through its lifecycle and lets it settle. */
    public static MainActivity startApp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        sController = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        return sController.get();
    }

    /** The controller of the activity that startApp started (or that recreate made). */
    public static ActivityController<MainActivity> controller() {
        return sController;
    }

    /** Destroys the activity started by startApp, which resets MainActivity's static page. */
    public static void stopApp() {
        if (sController != null) {
            sController.pause().stop().destroy();
            sController = null;
        }
        idle(100);
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits until cond holds: real time for the camera library's threads, looper time for the app. */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(100);
        }
        assertTrue(cond.getAsBoolean());
    }

    /** The text that view v draws, line by line. */
    public static List<String> drawnText(View v) {
        List<String> text = new ArrayList<>();
        v.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                text.add(s);
            }
        });
        return text;
    }

    /**
     * Waits for the work that showing a preview leaves on the app's threads: the size switch that
     * TpLib.SetLiveSize runs on Sync's pool (its 1417 clears the shapes when the preview already
     * listens), then the re-read of the panel parameters that ToupView schedules 50 ms ahead on
     * Sync's one scheduler thread, which runs its tasks in time order.
     */
    public static void settlePreview() throws InterruptedException {
        ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(Sync.class, "sPool");
        waitFor(() -> pool.getActiveCount() == 0);
        idle(100);
        CountDownLatch reread = new CountDownLatch(1);
        Sync.delay(reread::countDown, 50);
        waitFor(() -> reread.getCount() == 0);
        idle(100);
    }

    /** A touch with the given pointers (x, y pairs) as the touch screen reports it. */
    public static MotionEvent touchEvent(long down, long time, int action, float... xy) {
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
        return MotionEvent.obtain(down, time, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
