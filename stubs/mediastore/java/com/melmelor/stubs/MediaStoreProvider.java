/*
 * Stand-in for the phone's media store (the provider behind android.provider.MediaStore, authority
 * "media"), which Robolectric does not provide. Tests and the start example register it:
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 *
 * One SQLite table holds every item, as the phone's files table does. Uris (any volume name, e.g.
 * external or external_primary): content://media/VOLUME/file[/ID] (all items),
 * .../images/media[/ID] (pictures), .../video/media[/ID] (videos).
 * Columns: _id, _data, _display_name, relative_path, bucket_display_name, mime_type, media_type
 * (1 picture, 3 video), is_pending, date_added, date_modified (seconds).
 * An item's file is external storage + RELATIVE_PATH + DISPLAY_NAME, or DATA when only that is
 * given; BUCKET_DISPLAY_NAME is the folder's name. Queries leave out pending items. Delete also
 * deletes the files, and openFile opens the item's file.
 */
package com.melmelor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "files";
    private static final int FILES = 0, IMAGES = 1, VIDEO = 3, ITEM = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/file", FILES);
        MATCHER.addURI("media", "*/file/#", FILES + ITEM);
        MATCHER.addURI("media", "*/images/media", IMAGES);
        MATCHER.addURI("media", "*/images/media/#", IMAGES + ITEM);
        MATCHER.addURI("media", "*/video/media", VIDEO);
        MATCHER.addURI("media", "*/video/media/#", VIDEO + ITEM);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, relative_path TEXT, bucket_display_name TEXT, mime_type TEXT,"
                        + " media_type INTEGER, is_pending INTEGER DEFAULT 0, date_added INTEGER, date_modified INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int m = MATCHER.match(uri);
        if (m < 0) throw new IllegalArgumentException("Unknown uri " + uri);
        return m;
    }

    // The collection's media type and the uri's id, joined with the caller's selection.
    private static String where(Uri uri, String selection) {
        int m = match(uri);
        String where = m % ITEM == FILES ? null : FileColumns.MEDIA_TYPE + "=" + m % ITEM;
        if (m >= ITEM) where = DatabaseUtils.concatenateWhere(where, "_id=" + ContentUris.parseId(uri));
        return DatabaseUtils.concatenateWhere(where, selection);
    }

    // Fills DATA, DISPLAY_NAME, RELATIVE_PATH and BUCKET_DISPLAY_NAME from RELATIVE_PATH and
    // DISPLAY_NAME, or from DATA when there is no RELATIVE_PATH.
    private static void locate(ContentValues v) {
        String root = Environment.getExternalStorageDirectory().getPath() + "/";
        String rel = v.getAsString(FileColumns.RELATIVE_PATH);
        File file = rel != null || !v.containsKey(FileColumns.DATA)
                ? new File(root + (rel != null ? rel : ""), v.getAsString(FileColumns.DISPLAY_NAME))
                : new File(v.getAsString(FileColumns.DATA));
        String parent = file.getParent() + "/";
        v.put(FileColumns.DATA, file.getPath());
        v.put(FileColumns.DISPLAY_NAME, file.getName());
        v.put(FileColumns.RELATIVE_PATH, parent.startsWith(root) ? parent.substring(root.length()) : null);
        v.put(FileColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = DatabaseUtils.concatenateWhere(FileColumns.IS_PENDING + "=0", where(uri, selection));
        return mHelper.getReadableDatabase().query(TABLE, projection, where, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int m = match(uri);
        if (m >= ITEM) throw new IllegalArgumentException("Insert into an item: " + uri);
        ContentValues v = new ContentValues(values);
        locate(v);
        String name = v.getAsString(FileColumns.DISPLAY_NAME);
        String mime = v.getAsString(FileColumns.MIME_TYPE);
        if (mime == null) mime = URLConnection.guessContentTypeFromName(name);
        if (mime == null) mime = m == VIDEO || name.toLowerCase().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        v.put(FileColumns.MIME_TYPE, mime);
        v.put(FileColumns.MEDIA_TYPE, m != FILES ? m : mime.startsWith("video/") ? VIDEO : IMAGES);
        long now = System.currentTimeMillis() / 1000;
        v.put(FileColumns.DATE_ADDED, now);
        v.put(FileColumns.DATE_MODIFIED, now);
        long id = mHelper.getWritableDatabase().insert(TABLE, null, v);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /**
     * A new name or folder moves the item's file along.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String[] cols = {"_id", FileColumns.DATA, FileColumns.DISPLAY_NAME, FileColumns.RELATIVE_PATH};
        int count = 0;
        try (Cursor c = db.query(TABLE, cols, where(uri, selection), selectionArgs, null, null, null)) {
            while (c.moveToNext()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                v.putAll(values);
                if (values.containsKey(FileColumns.DATA) && !values.containsKey(FileColumns.RELATIVE_PATH))
                    v.remove(FileColumns.RELATIVE_PATH);
                locate(v);
                File old = new File(c.getString(1));
                File moved = new File(v.getAsString(FileColumns.DATA));
                //noinspection ResultOfMethodCallIgnored
                if (old.exists() && !old.equals(moved)) old.renameTo(moved);
                v.put(FileColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                count += db.update(TABLE, v, "_id=" + c.getLong(0), null);
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String where = where(uri, selection);
        try (Cursor c = db.query(TABLE, new String[]{FileColumns.DATA}, where, selectionArgs, null, null, null)) {
            //noinspection ResultOfMethodCallIgnored
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        return db.delete(TABLE, where, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = mHelper.getReadableDatabase().query(TABLE, new String[]{FileColumns.MIME_TYPE},
                where(uri, null), null, null, null, null)) {
            return match(uri) >= ITEM && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Opens the item's file; a mode that writes creates its folder first.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = null;
        try (Cursor c = mHelper.getReadableDatabase().query(TABLE, new String[]{FileColumns.DATA},
                where(uri, null), null, null, null, null)) {
            if (match(uri) >= ITEM && c.moveToFirst()) file = new File(c.getString(0));
        }
        if (file == null) throw new FileNotFoundException("No item " + uri);
        //noinspection ResultOfMethodCallIgnored
        if (!"r".equals(mode)) file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
