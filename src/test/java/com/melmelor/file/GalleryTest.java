/*
 * Tests the files tab by putting pictures and a video into the media store through ImageManager
 * and opening the tab. They check the grid's order and filtering, thumbnail caching, select mode,
 * sharing, deleting and the back key. seed and openFilesTab are static so that BrowserTest reuses
 * them to open its viewer.
 */
package com.melmelor.file;

import static com.melmelor.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.iv.imageview.R;
import com.melmelor.MainActivity;
import com.melmelor.graphics.BaseShape;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The files tab, its filter and order. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private MainActivity act;

    @After
    public void tearDown() {
        stopApp();
    }

    /** Puts a 320x240 picture into the app's gallery folder; marked pictures keep the shapes. */
    static void seed(Context ctx, String name, boolean marked, List<BaseShape> shapes) throws IOException {
        // Each call overwrites the same seed.jpg, which stays in place after the insert; the
        // second test moves the last one.
        File file = new File(MainActivity.mStrDefaultDir, "seed.jpg");
        Bitmap bm = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // A flat colour, which BrowserTest's pixel check compares against.
        bm.eraseColor(Color.rgb(40, 90, 140));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Layer size equals picture size with scale 1 and unit 0, so shapes keep their
        // coordinates; unmarked seeds get no layer at all.
        if (marked)
            TpExifManager.SaveWithLayer(320, 240, 320, 240, file.getPath(), shapes, 1f, 0);
        // Only a name ending in upper-case ".MP4" goes to the video collection.
        new ImageManager(ctx).insert(file, name, name.endsWith(".MP4")
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    static GridView openFilesTab(MainActivity act) {
        act.findViewById(R.id.btn_filelist).performClick();
        idle(300);
        return act.findViewById(R.id.file_grid);
    }

    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((ImageManager.FileItem) adapter.getItem(i)).getName());
        return names;
    }

    private static List<String> stored(Context ctx) {
        List<String> names = new ArrayList<>();
        for (ImageManager.FileItem item : new ImageManager(ctx).query())
            names.add(item.getName());
        return names;
    }

    private static void longPress(GridView grid, int pos) {
        // Calls the listener directly instead of simulating a long touch.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(pos), pos, pos);
        idle(100);
    }

    private static void tap(GridView grid, int pos) {
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
        idle(100);
    }

    @Test
    public void filesTabListsSelectsSharesAndDeletes() throws Exception {
        cameras();
        act = startApp();
        seed(act, "IMG_0001.jpg", true, new ArrayList<>());
        seed(act, "IMG_0002.jpg", true, new ArrayList<>());
        seed(act, "VIDEO_20261217223500.MP4", false, null);
        GridView grid = openFilesTab(act);
        // Newest first: the video, seeded last, leads.
        assertEquals(List.of("VIDEO_20261217223500.MP4", "IMG_0002.jpg", "IMG_0001.jpg"), names(grid.getAdapter()));
        // Thumbnails come through the disk cache into the memory cache and the grid.
        waitFor(() -> FileAdapter.mMemoryCache.get("IMG_0002.jpg") != null);
        // The disk-cache file is named by the hashed display name.
        assertTrue(new File(MainActivity.mStrCacheDir, TpDiskLruCache.hashKeyForDiskLruCache("IMG_0002.jpg")).exists());
        idle(100);
        assertNotNull(((android.widget.ImageView) grid.getChildAt(1).findViewById(R.id.grid_img)).getDrawable());
        // A cell rebound to a cached picture keeps it when the load that it began before ends.
        waitFor(() -> FileAdapter.mMemoryCache.get("IMG_0001.jpg") != null);
        // With IMG_0001 evicted, getView(2) starts a load, which is captured instead of run; the
        // cell is then rebound to cached IMG_0002 before that stale load finishes.
        FileAdapter.mMemoryCache.remove("IMG_0001.jpg");
        List<Runnable> load = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(load::add);
        View cell = grid.getAdapter().getView(2, null, grid);
        ShadowPausedAsyncTask.overrideExecutor(null);
        grid.getAdapter().getView(1, cell, grid);
        load.get(0).run();
        idle(10);
        // The stale load must not overwrite the rebound cell's picture.
        assertSame(FileAdapter.mMemoryCache.get("IMG_0002.jpg"),
                ((BitmapDrawable) ((android.widget.ImageView) cell.findViewById(R.id.grid_img)).getDrawable()).getBitmap());

        View share = act.findViewById(R.id.btn_share), delete = act.findViewById(R.id.btn_delete);
        // A long press enters select mode; share stays disabled until one item is checked.
        longPress(grid, 0);
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.grid_check).getVisibility());
        assertFalse(share.isEnabled());
        tap(grid, 1);
        assertTrue(share.isEnabled());
        shadowOf(act).clearNextStartedActivities();
        share.performClick();
        Intent chooser = shadowOf(act).getNextStartedActivity();
        // The chooser wraps the send intent, which carries the checked items' URIs.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ImageManager.FileItem checked = (ImageManager.FileItem) grid.getAdapter().getItem(1);
        assertEquals(List.of(checked.getUri()), send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // After the confirmation, the item is gone from the grid, the store and the disk, and
        // select mode ends.
        delete.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.btn_ok).performClick();
        idle(100);
        assertEquals(List.of("VIDEO_20261217223500.MP4", "IMG_0001.jpg"), names(grid.getAdapter()));
        assertFalse(stored(act).contains("IMG_0002.jpg"));
        assertFalse(new File(checked.getPath()).exists());
        assertEquals(View.GONE, delete.getVisibility());

        // Back leaves select mode first, then goes home.
        longPress(grid, 0);
        shadowOf(act).clearNextStartedActivities();
        act.onBackPressed();
        assertEquals(View.GONE, delete.getVisibility());
        assertNull(shadowOf(act).getNextStartedActivity());
        act.onBackPressed();
        assertTrue(shadowOf(act).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void galleryShowsOwnPicturesBySerial() throws Exception {
        cameras();
        act = startApp();
        seed(act, "IMG_9.jpg", true, new ArrayList<>());
        seed(act, "IMG_10.jpg", true, new ArrayList<>());
        seed(act, "photo.jpg", true, new ArrayList<>());
        seed(act, "IMG_0011.jpg", false, null); // not marked by the camera library
        seed(act, "IMG_0012.jpg", true, new ArrayList<>());
        // Another folder's picture, and a row whose file is gone.
        File other = new File(Environment.getExternalStorageDirectory(), "DCIM/Other/IMG_0013.jpg");
        // mkdirs returns false if the folder already exists, so this asserts a fresh folder.
        assertTrue(other.getParentFile().mkdirs());
        assertTrue(new File(MainActivity.mStrDefaultDir, "seed.jpg").renameTo(other));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_0013.jpg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Other");
        act.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Leaves IMG_0012's row without a file.
        assertTrue(new File(new ImageManager(act).getPath("IMG_0012.jpg")).delete());

        GridView grid = openFilesTab(act);
        // IMG_10 before IMG_9 shows ordering by the number, not the text. The unmarked IMG_0011,
        // the other folder's IMG_0013 and the fileless IMG_0012 are all left out.
        assertEquals(List.of("IMG_10.jpg", "IMG_9.jpg", "photo.jpg"), names(grid.getAdapter()));
        // Listing the tab also removes the row whose file is gone.
        assertFalse(stored(act).contains("IMG_0012.jpg"));
    }
}
