/*
 * Tests capture from the preview and how the next IMG_nnnn index is chosen. Each test configures
 * cameras, starts the app and opens the first tile. It then uses capture, which clears old toasts,
 * taps the capture button, waits for the given toast and returns the gallery names. The saved
 * picture is checked for its path, width, mirroring and either its stored shapes or outlines drawn
 * into the pixels, depending on the Config_SaveWithBurn preference. tearDown stops the app after
 * each test.
 */
package com.melmelor.toupview;

import static com.melmelor.AppTestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.provider.MediaStore;

import com.iv.imageview.R;
import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.file.ImageManager;
import com.melmelor.file.TpExifManager;
import com.melmelor.graphics.BaseShape;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.popWindow.PopPanel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Capture in the preview, and the picture index rule. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * Reassigned by each test, and again after the restart; capture and addRectangle both read it.
     */
    private MainActivity act;

    @After
    public void tearDown() {
        stopApp();
    }

    /** Taps capture and waits for the toast; returns the gallery's names, newest first. */
    private List<String> capture(int toast) throws InterruptedException {
        // Clearing toasts first keeps a toast left over from an earlier capture from ending the
        // wait too soon.
        ShadowToast.reset();
        act.findViewById(R.id.btn_capture).performClick();
        String text = act.getString(toast);
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        List<String> names = new ArrayList<>();
        for (ImageManager.FileItem item : new ImageManager(act).query())
            names.add(item.getName());
        return names;
    }

    /**
     * Returns the preview layer, whose new rectangle is at index 0.
     */
    private GraphicLayer addRectangle() {
        act.findViewById(R.id.tool_rectangle).performClick();
        idle(100);
        return act.findViewById(R.id.videographicview);
    }

    @Test
    public void captureSavesMirroredPictureWithLayer() throws Exception {
        // Capture and UVC flags: still capture at 1920x1080, no flip by the camera.
        MyApp.assistant.getEditor().putBoolean("Config_SaveWithBurn", false).apply();
        cameras("net CamU CAM2 127.0.0.3 0x28 1 1");
        act = startApp();
        PreviewTest.openTile(act, 0);
        RectF shape = addRectangle().getGraphicList().get(0).getBounds();
        // Set directly on the static field before capture, so this picture is saved mirrored.
        PopPanel.mBVFlip = true; // as the flip panel sets it
        // With an empty gallery, the first picture gets index 0000.
        assertEquals(List.of("IMG_0000.jpg"), capture(R.string.str_picsave_success));

        ImageManager.FileItem item = new ImageManager(act).query().get(0);
        assertEquals(new File(android.os.Environment.getExternalStorageDirectory(),
                "DCIM/" + act.getString(R.string.str_app_org) + "/IMG_0000.jpg").getPath(), item.getPath());
        Bitmap bm = BitmapFactory.decodeFile(item.getPath());
        assertEquals(1920, bm.getWidth());
        // The frame's green rises downward; mirrored, the top row is the bright one.
        assertTrue(Color.green(bm.getPixel(5, 0)) > 200 && Color.green(bm.getPixel(bm.getWidth() - 5, 0)) > 200);
        TpExifManager.LayerInfo info = new TpExifManager.LayerInfo();
        // With burning off, the rectangle is read back from the file for a 1920x1080 picture, and
        // its left and bottom edges must match the drawn shape within 0.5.
        List<BaseShape> kept = TpExifManager.ExtractShapeListFromFile(item.getPath(), 1920, 1080, info);
        assertEquals(1, kept.size());
        assertEquals(shape.left, kept.get(0).getBounds().left, 0.5f);
        assertEquals(shape.bottom, kept.get(0).getBounds().bottom, 0.5f);

        // The second capture takes the next index, and it appears first in the list.
        assertEquals(List.of("IMG_0001.jpg", "IMG_0000.jpg"), capture(R.string.str_picsave_success));
        // The index survives a restart of the app.
        stopApp();
        act = startApp();
        PreviewTest.openTile(act, 0);
        // After the restart, the count goes on to 0002 rather than starting again.
        assertEquals("IMG_0002.jpg", capture(R.string.str_picsave_success).get(0));
    }

    @Test
    public void failedSnapshotThenBurnedCapture() throws Exception {
        MyApp.assistant.getEditor().putBoolean("Config_SaveWithBurn", true).apply();
        cameras("net CamA CAM1 127.0.0.2 0x0b 1 1");
        act = startApp();
        PreviewTest.openTile(act, 0);
        // The camera library cannot write its snapshot where a folder stands.
        File temp = new File(MainActivity.mStrDefaultDir, "000.jpg");
        assertTrue(temp.mkdirs());
        // The failed capture adds nothing to the gallery and shows the failure toast.
        assertEquals(List.of(), capture(R.string.str_picsave_failed));
        // The capture button is enabled again after a failure, so the next capture can go ahead.
        assertTrue(act.findViewById(R.id.btn_capture).isEnabled());

        // The folder must go, or the next snapshot would fail as well; delete works here because
        // the folder is empty.
        assertTrue(temp.delete());
        RectF shape = addRectangle().getGraphicList().get(0).getBounds();
        assertEquals(1, capture(R.string.str_picsave_success).size());
        ImageManager.FileItem item = new ImageManager(act).query().get(0);
        // With burning on, the saved file counts as a private picture and has no shapes to read
        // back.
        assertTrue(TpLib.getInstance().IsPrivatePicture(item.getPath()));
        assertEquals(0, TpExifManager.ExtractShapeListFromFile(item.getPath(), 1920, 1080, new TpExifManager.LayerInfo()).size());
        // The outline is in the pixels: red where the frame is mid green.
        int px = BitmapFactory.decodeFile(item.getPath()).getPixel((int) shape.left, (int) shape.centerY());
        assertTrue(Color.red(px) > 180 && Color.green(px) < 80);
    }

    @Test
    public void demoCaptureTakesIndexFromPicturesOnly() throws Exception {
        // With no cameras, the first tile is the demo tile.
        cameras();
        act = startApp();
        // The gallery holds picture 7 and a video, and no index was kept.
        ImageManager manager = new ImageManager(act);
        File file = new File(MainActivity.mStrDefaultDir, "seed.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The seed is written through SaveWithLayer with an empty shape list before it is inserted
        // into the gallery.
        TpExifManager.SaveWithLayer(0, 0, 0, 0, file.getPath(), new ArrayList<>(), 1f, 0);
        manager.insert(file, "IMG_0007.jpg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The same file is also inserted as a video, so the gallery holds both kinds of entry.
        manager.insert(file, "VIDEO_20261217223500.MP4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

        PreviewTest.openTile(act, 0); // the demo tile
        // The new index is one past the highest picture index, 7, and the video does not count.
        // contains is used because the gallery also lists the seeded entries.
        assertTrue(capture(R.string.str_picsave_success).contains("IMG_0008.jpg"));
    }
}
