/*
 * Stand-in for the phone's media store (the provider behind android.provider.MediaStore, authority
 * "media"), which Robolectric does not provide. Tests and the start example register it:
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 *
 * One SQLite table holds every item, as the phone's files table does. Uris (any volume name, e.g.
 * external or external_primary): content://media/VOLUME/file[/ID] (all items),
 * .../images/media[/ID] (pictures), .../video/media[/ID] (videos); items are inserted into the
 * pictures or the videos.
 * Columns: _id, _data, _display_name, relative_path, bucket_display_name, mime_type (as the caller
 * gives it), media_type (1 picture, 3 video), is_pending.
 * An item's file is external storage + RELATIVE_PATH + DISPLAY_NAME; BUCKET_DISPLAY_NAME is the
 * folder's name. Queries leave out pending items. Update changes the row only. Delete also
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "files";
    private static final int FILES = 0, IMAGES = FileColumns.MEDIA_TYPE_IMAGE, VIDEO = FileColumns.MEDIA_TYPE_VIDEO, ITEM = 10;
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
                        + " media_type INTEGER, is_pending INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    // The collection's media type and the uri's id, joined with the caller's selection; args gives
    // the values of its '?', in order.
    private static String where(Uri uri, String selection) {
        int m = MATCHER.match(uri);
        String where = m % ITEM == FILES ? null : FileColumns.MEDIA_TYPE + "=?";
        if (m >= ITEM) where = DatabaseUtils.concatenateWhere(where, "_id=?");
        return DatabaseUtils.concatenateWhere(where, selection);
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        int m = MATCHER.match(uri);
        List<String> args = new ArrayList<>();
        if (m % ITEM != FILES) args.add(String.valueOf(m % ITEM));
        if (m >= ITEM) args.add(String.valueOf(ContentUris.parseId(uri)));
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = DatabaseUtils.concatenateWhere(FileColumns.IS_PENDING + "=0", where(uri, selection));
        return mHelper.getReadableDatabase().query(TABLE, projection, where, args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        File file = new File(new File(Environment.getExternalStorageDirectory(), v.getAsString(FileColumns.RELATIVE_PATH)),
                v.getAsString(FileColumns.DISPLAY_NAME));
        v.put(FileColumns.DATA, file.getPath());
        v.put(FileColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        v.put(FileColumns.MEDIA_TYPE, MATCHER.match(uri));
        return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insert(TABLE, null, v));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String where = where(uri, selection);
        String[] args = args(uri, selectionArgs);
        try (Cursor c = db.query(TABLE, new String[]{FileColumns.DATA}, where, args, null, null, null)) {
            //noinspection ResultOfMethodCallIgnored
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        return db.delete(TABLE, where, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Opens the item's file, creating its folder first.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file;
        try (Cursor c = mHelper.getReadableDatabase().query(TABLE, new String[]{FileColumns.DATA},
                where(uri, null), args(uri, null), null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException("No item " + uri);
            file = new File(c.getString(0));
        }
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
