package com.melmelor.file;

import static com.melmelor.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.iv.imageview.R;
import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.graphics.BaseShape;
import com.melmelor.graphics.Calibration;
import com.melmelor.graphics.Rectangle;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.PreviewTest;
import com.melmelor.toupview.TpConst;
import com.melmelor.toupview.TpLib;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The picture viewer, the shapes kept in a picture, and the page borders. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private ActivityController<BrowserActivity> browser;
    private BrowserActivity browserActivity;
    private long downTime;

    @After
    public void tearDown() {
        if (browser != null)
            browser.pause().stop().destroy();
        stopApp();
    }

    /** Seeds IMG_0001 (a rectangle kept as a layer) and IMG_0002; taps IMG_0001, the second. */
    private void openViewer() throws Exception {
        cameras();
        MainActivity act = startApp();
        GalleryTest.seed(act, "IMG_0001.jpg", true, List.of(new Rectangle(40, 30, 200, 150)));
        GalleryTest.seed(act, "IMG_0002.jpg", true, new ArrayList<>());
        GridView grid = GalleryTest.openFilesTab(act);
        shadowOf(act).clearNextStartedActivities();
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        browser = Robolectric.buildActivity(BrowserActivity.class, shadowOf(act).getNextStartedActivity()).setup();
        browserActivity = browser.get();
        waitFor(() -> page() != null && page().getBitmapView().getMatrixRectF().height() == 240);
    }

    private ImagePage page() {
        PageView pager = browserActivity.findViewById(R.id.viewpager);
        ImageManager.FileItem item = FilePage.getFileItemList().get(pager.getCurrentItem());
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((BasePage) pager.getChildAt(i)).mFileItem == item)
                return (ImagePage) pager.getChildAt(i);
        }
        return null;
    }

    private void touch(int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN)
            downTime = now;
        browserActivity.dispatchTouchEvent(touchEvent(downTime, now, action, xy));
        idle(10);
    }

    /** One finger from (x, y) by (dx, dy) in ten steps. */
    private void drag(float x, float y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++)
            touch(MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private void tap(int id) {
        View v = browserActivity.findViewById(id);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        drag(at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0, 0);
        idle(100);
    }

    /** Lets the screen draw for a second, which runs the pager's scrolling. */
    private void frames() {
        View root = browserActivity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            idle(16);
            root.draw(canvas);
        }
    }

    private static List<BaseShape> kept(ImageManager.FileItem item) {
        return TpExifManager.ExtractShapeListFromFile(item.getPath(), 320, 240, new TpExifManager.LayerInfo());
    }

    /** Answers the latest dialog, after checking it asks about text. */
    private static void answer(int text, int button) {
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(ask.getContext().getString(text), ((TextView) ask.findViewById(R.id.editNote_text)).getText().toString());
        ask.findViewById(button).performClick();
        idle(100);
    }

    @Test
    public void viewerZoomsPagesAndSavesShapes() throws Exception {
        openViewer(); // items: IMG_0002, IMG_0001
        PageView pager = browserActivity.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        ImagePage page = page();
        assertEquals("IMG_0001.jpg", page.mFileItem.getName());
        assertEquals(new RectF(40, 30, 200, 150), page.getGraphicLayer().getGraphicList().get(0).getBounds());

        // Pinch, then drag: the picture zooms and pans, and the shapes follow it.
        float cx = page.getWidth() / 2f, cy = page.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, cx - 90, cy);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 90, cy, cx + 90, cy);
        for (int i = 1; i <= 10; i++)
            touch(MotionEvent.ACTION_MOVE, cx - 90 - 6 * i, cy, cx + 90 + 6 * i, cy);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 150, cy, cx + 150, cy);
        touch(MotionEvent.ACTION_UP, cx - 150, cy);
        BitmapView view = page.getBitmapView();
        assertTrue(view.getScale() > 1.3f);
        drag(cx, cy, 30, 0);
        assertEquals(30, view.getTranslation().x, 0.01f);
        RectF shown = view.getMatrixRectF();
        float[] corner = page.invertPoints(new float[]{shown.left + shown.width() / 8, shown.top + shown.height() / 8});
        assertEquals(40, corner[0], 0.1f);
        assertEquals(30, corner[1], 0.1f);
        assertEquals(1, pager.getCurrentItem()); // panning inside the picture does not page

        // At its edge the picture no longer pans; the pager takes the swipe.
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_UP, cx, cy);
        idle(60);
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_UP, cx, cy); // double tap: back to the whole picture
        assertEquals(1f, view.getScale(), 0f);
        idle(500);
        drag(40, cy, 260, 0);
        assertEquals(0, pager.getCurrentItem());
        frames();

        // Measure, add a rectangle, confirm: the shape is kept as a layer in the same item.
        assertEquals(View.GONE, browserActivity.findViewById(R.id.toolButtonView).getVisibility());
        tap(R.id.btn_measure);
        assertEquals(View.VISIBLE, browserActivity.findViewById(R.id.toolButtonView).getVisibility());
        tap(R.id.tool_rectangle);
        tap(R.id.btn_confirm);
        answer(R.string.str_alert_save, R.id.btn_ok);
        ImageManager.FileItem item = FilePage.getFileItemList().get(0);
        assertEquals("IMG_0002.jpg", item.getName());
        assertEquals(1, kept(item).size());
        assertEquals(2, new ImageManager(browserActivity).query().size());
        assertFalse(GraphicLayer.mCommandManager.canUndo());

        tap(R.id.btn_return); // nothing changed since
        assertTrue(browserActivity.isFinishing());
    }

    @Test
    public void burnToggleAndReturnPrompt() throws Exception {
        openViewer();
        ImageManager.FileItem item = page().mFileItem;
        tap(R.id.btn_measure);
        tap(R.id.btn_burn);
        tap(R.id.tool_rectangle);
        RectF added = page().getGraphicLayer().getGraphicList().get(1).getBounds();
        tap(R.id.btn_confirm);
        answer(R.string.str_alert_save, R.id.btn_ok);
        // Both shapes are now pixels of the picture, no longer a layer.
        assertEquals(0, kept(item).size());
        Bitmap bm = BitmapFactory.decodeFile(item.getPath());
        int px = bm.getPixel((int) added.left, (int) added.centerY());
        assertTrue(Color.red(px) > 110 && Color.blue(px) < 100); // background: 40, 90, 140
        waitFor(() -> page().getGraphicLayer().getGraphicList().isEmpty());

        // The picture is spoiled meanwhile: a burn save leaves it as it is, and the reload ends.
        byte[] spoiled = "not a picture".getBytes();
        Path path = new File(item.getPath()).toPath();
        Files.write(path, spoiled);
        tap(R.id.btn_measure);
        tap(R.id.tool_rectangle);
        tap(R.id.btn_confirm);
        answer(R.string.str_alert_save, R.id.btn_ok);
        assertArrayEquals(spoiled, Files.readAllBytes(path));
        AsyncTask<?, ?, ?> reload = (AsyncTask<?, ?, ?>) page().getTag();
        waitFor(() -> reload.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(reload.isCancelled()); // an error in its load would end it as cancelled

        // Leaving with an unsaved shape asks; declining leaves the picture as it was.
        tap(R.id.btn_measure);
        tap(R.id.tool_rectangle);
        tap(R.id.btn_return);
        assertFalse(browserActivity.isFinishing());
        answer(R.string.str_alert_save, R.id.btn_cancel);
        assertTrue(browserActivity.isFinishing());
        assertEquals(0, kept(item).size());
    }

    @Test
    public void shapesAndLayerInfoRoundTripWithScaling() throws Exception {
        File file = File.createTempFile("pic", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        Rectangle rect = new Rectangle(100, 50, 300, 150);
        rect.setLineColor(TpConst.GRAPHIC_LINECOLOR.GREEN);
        rect.setThickness(TpConst.GRAPHIC_THICKNESS.THICK);
        rect.setInfoVisible(false);
        List<BaseShape> shapes = List.of(rect, new Calibration(10, 20, 110, 20));
        assertFalse(TpLib.getInstance().IsPrivatePicture(file.getPath()));
        // Drawn on a 960x540 layer, kept for the 1920x1080 picture, read for a 480x270 bitmap.
        assertTrue(TpExifManager.SaveWithLayer(1920, 1080, 960, 540, file.getPath(), shapes, 2.5f, 3));
        assertTrue(TpLib.getInstance().IsPrivatePicture(file.getPath()));
        assertEquals(new RectF(100, 50, 300, 150), rect.getBounds()); // the layer's own shapes stay
        TpExifManager.LayerInfo info = new TpExifManager.LayerInfo();
        List<BaseShape> back = TpExifManager.ExtractShapeListFromFile(file.getPath(), 480, 270, info);
        assertEquals(2, back.size());
        assertEquals(new RectF(50, 25, 150, 75), back.get(0).getBounds());
        assertEquals(TpConst.GRAPHIC_LINECOLOR.GREEN, back.get(0).getLineColor());
        assertEquals(TpConst.GRAPHIC_THICKNESS.THICK, back.get(0).getThickness());
        assertFalse(back.get(0).isInfoVisible());
        assertTrue(back.get(1) instanceof Calibration);
        assertEquals(new RectF(5, 10, 55, 10), back.get(1).getBounds());
        assertEquals(2.5f, info.scale, 0f);
        assertEquals(3, info.unit);

        // A picture with nothing kept gives no shapes and pixels as its calibration.
        File plain = File.createTempFile("plain", ".jpg");
        try (FileOutputStream out = new FileOutputStream(plain)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        assertTrue(TpExifManager.ExtractShapeListFromFile(plain.getPath(), 64, 48, info).isEmpty());
        assertEquals(1f, info.scale, 0f);
        assertEquals(0, info.unit);

        // Burning scales the shapes from the layer to the bitmap.
        Bitmap white = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        assertTrue(TpExifManager.SaveWithBurn(white, 200, 150, plain, List.of(new Rectangle(50, 50, 150, 100)), 1f, 0));
        Bitmap burned = BitmapFactory.decodeFile(plain.getPath());
        assertTrue(Color.green(burned.getPixel(100, 150)) < 80);
        assertEquals(Color.WHITE, burned.getPixel(50, 75) | 0x0f0f0f);
        assertTrue(TpLib.getInstance().IsPrivatePicture(plain.getPath()));
    }

    @Test
    public void borderChecksFollowZoomAndPan() {
        ImagePage page = new ImagePage(org.robolectric.RuntimeEnvironment.getApplication());
        page.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 320, 470);
        BitmapView view = page.getBitmapView();
        page.setThumbnail(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // Whole picture: either way pages, no move does not.
        assertTrue(page.isReachBoarder(5, null) && page.isReachBoarder(-5, null));
        assertFalse(page.isReachBoarder(0, null));
        // Zoomed by an uneven scale about a point off the centre, so the edges fall between pixels.
        view.resetMatrix();
        view.onScale(1.37f, 123, 77);
        assertFalse(page.isReachBoarder(5, null) || page.isReachBoarder(-5, null));
        view.trans(-10000, 0); // right edge at the view's right
        assertTrue(page.isReachBoarder(5, null));
        assertFalse(page.isReachBoarder(-5, null));
        view.trans(10000, 0);
        assertTrue(page.isReachBoarder(-5, null));
        assertFalse(page.isReachBoarder(5, null));
        // A tall picture is narrower than the view until zoomed past its width.
        view.resetMatrix();
        page.setThumbnail(Bitmap.createBitmap(240, 480, Bitmap.Config.ARGB_8888));
        assertTrue(page.isReachBoarder(5, null) && page.isReachBoarder(-5, null));
        view.onScale(1.5f, 160, 235);
        assertFalse(page.isReachBoarder(5, null) || page.isReachBoarder(-5, null));
    }

    @Test
    public void burnSaveOverACameraPictureThenLeave() throws Exception {
        // The camera's picture (an uncompressed BMP) is far larger than its burned JPEG.
        MyApp.assistant.getEditor().putBoolean("Config_SaveWithBurn", false).apply();
        cameras("net CamA CAM1 127.0.0.2 0x0b 1 1");
        MainActivity act = startApp();
        PreviewTest.openTile(act, 0);
        act.findViewById(R.id.btn_capture).performClick();
        waitFor(() -> new ImageManager(act).query().size() == 1);
        ImageManager.FileItem item = viewFirst(act);
        // A rectangle kept as a layer, then one more and both burned in.
        tap(R.id.btn_measure);
        tap(R.id.tool_rectangle);
        tap(R.id.btn_confirm);
        answer(R.string.str_alert_save, R.id.btn_ok);
        assertEquals(1, kept(item).size());
        Runnable reload = burnHoldingTheReload();
        // The file is the burned picture alone: no old bytes, no old layer after it.
        assertEquals(new File(MainActivity.mStrDefaultDir, "000.jpg").length(), new File(item.getPath()).length());
        assertEquals(0, kept(item).size());

        // Leaving while the reload runs throws nothing, whether the destroy comes after the
        // reload's post to the tool bar, or between that post and the bar's message to the panel.
        leave(reload, false);
        viewFirst(act);
        leave(burnHoldingTheReload(), true);
    }

    private ImageManager.FileItem viewFirst(MainActivity act) throws InterruptedException {
        GridView grid = GalleryTest.openFilesTab(act);
        shadowOf(act).clearNextStartedActivities();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        browser = Robolectric.buildActivity(BrowserActivity.class, shadowOf(act).getNextStartedActivity()).setup();
        browserActivity = browser.get();
        waitFor(() -> page() != null && ((AsyncTask<?, ?, ?>) page().getTag()).getStatus() == AsyncTask.Status.FINISHED);
        return page().mFileItem;
    }

    /** Burns a new rectangle in and returns the page's reload, which has not run yet. */
    private Runnable burnHoldingTheReload() {
        tap(R.id.btn_measure);
        tap(R.id.btn_burn);
        tap(R.id.tool_rectangle);
        tap(R.id.btn_confirm);
        List<Runnable> reload = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(reload::add);
        answer(R.string.str_alert_save, R.id.btn_ok);
        ShadowPausedAsyncTask.overrideExecutor(null);
        return reload.get(0);
    }

    /** Leaves the viewer, ends the reload on a worker, then destroys the viewer: now, or queued. */
    private void leave(Runnable reload, boolean destroyQueued) throws InterruptedException {
        tap(R.id.btn_return);
        assertTrue(browserActivity.isFinishing());
        Thread worker = new Thread(reload);
        worker.start();
        worker.join();
        ActivityController<BrowserActivity> viewer = browser;
        browser = null;
        if (destroyQueued)
            new Handler(Looper.getMainLooper()).post(() -> viewer.pause().stop().destroy());
        else
            viewer.pause().stop().destroy();
        idle(100);
    }
}
