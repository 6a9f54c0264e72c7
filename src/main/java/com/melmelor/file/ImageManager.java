/*
 * Reads and writes the app's entries in the shared MediaStore, under DCIM/<org name> on external
 * storage. query lists the entries whose bucket name equals that org name and wraps each one in a
 * FileItem. It also deletes the rows whose file no longer exists in that folder. One insert
 * overload registers an empty entry; the other copies a file's bytes into a new entry. On Android
 * 10 (Q) and later they set RELATIVE_PATH, and before it the absolute DATA path. FileItem carries
 * the URI, name, path, a numeric sort key taken from the name, an image or video type, and the
 * grid's checked flag.
 */
package com.melmelor.file;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.iv.imageview.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageManager {
    private static final String TAG = "ImageManager";
    private final String strOrg;
    private final String mStrPath;
    private final ContentResolver mContentResolver;
    private final String mDefaultPath;

    public ImageManager(Context context) {
        strOrg = context.getResources().getString(R.string.str_app_org);
        // The relative folder that Q-and-later inserts use; mDefaultPath builds on it.
        mStrPath = "DCIM/" + strOrg;
        // The absolute folder; the constructor creates it if it does not exist.
        mDefaultPath = Environment.getExternalStorageDirectory() + File.separator + mStrPath;
        mContentResolver = context.getContentResolver();
        File file = new File(mDefaultPath);
        if (!file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.mkdirs();
        }
    }

    private void loadItem(ArrayList<FileItem> list, Uri external, String selection, String[] args) {
        // The column order fixes the cursor indexes read below: 0 name, 1 id, 2 MIME type.
        String[] projection =
                new String[]{
                        MediaStore.Images.ImageColumns.DISPLAY_NAME,
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.MIME_TYPE
                };
        // If the query returns null, moveToNext throws and the catch logs it, leaving the list as
        // it was.
        try (Cursor cursor =
                    mContentResolver.query(
                            external,
                            projection,
                            selection,
                            args,
                            MediaStore.Images.ImageColumns.DISPLAY_NAME + " DESC")) {
            while (cursor.moveToNext()) {
                String imageName = cursor.getString(0);
                int id = cursor.getInt(1);
                String type = cursor.getString(2);
                Uri uri = ContentUris.withAppendedId(external, id);
                // The path is built from the default folder and the display name, not read from
                // the row.
                String path = mDefaultPath + File.separator + imageName;
                File file = new File(path);
                if (file.exists()) {
                    list.add(new FileItem(uri, imageName, path));
                } else {
                    // the file is gone from disk, drop the stale MediaStore entry
                    mContentResolver.delete(uri, null, null);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "requestQuery: " + e);
        }
    }

    public ArrayList<FileItem> query() {
        ArrayList<FileItem> list = new ArrayList<>();
        // The Files table holds both images and videos, so one query returns both.
        Uri external = MediaStore.Files.getContentUri("external");
        loadItem(list, external, MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME + " =?", new String[]{strOrg});
        return list;
    }

    public FileItem insert(String strName, Uri uri) {
        // Only registers the entry; no bytes are written here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return insertWithQApi(strName, uri);
        } else {
            return insertWithOldApi(strName, uri);
        }
    }

    /**
     * MediaStore places the file from RELATIVE_PATH. If insert returns null, the FileItem holds a
     * null URI, which toString prints as "null".
     */
    private FileItem insertWithQApi(String strName, Uri external) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, strName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, mStrPath);
        Uri uri = mContentResolver.insert(external, values);
        String path = mDefaultPath + File.separator + strName;
        return new FileItem(uri, strName, path);
    }

    /**
     * Before Q the full path goes in DATA.
     */
    private FileItem insertWithOldApi(String strName, Uri external) {
        ContentValues values = new ContentValues();
        String path = mDefaultPath + File.separator + strName;
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, strName);
        Uri uri = mContentResolver.insert(external, values);
        return new FileItem(uri, strName, path);
    }

    public void deleteImageFileItem(FileItem item) {
        try {
            // Failures are logged, not thrown, so the caller cannot tell whether the entry is
            // gone.
            mContentResolver.delete(item.getUri(), null, null);
        } catch (Exception e) {
            Log.e(TAG, "deleteImageFileItem: " + e);
        }
    }

    public void insert(File file, String strName, Uri uri) {
        // Same split as the other insert: DATA path before Q, RELATIVE_PATH from Q on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            copyToMediaStoreWithOldApi(file, strName, uri);
        } else {
            copyToMediaStoreWidthQApi(file, strName, uri);
        }
    }

    private void copyToMediaStoreWithOldApi(File file, String strName, Uri external) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, strName);
        values.put(MediaStore.Images.Media.DATA, mDefaultPath + File.separator + strName);
        Uri uri = mContentResolver.insert(external, values);
        try (OutputStream fileOutputStream = mContentResolver.openOutputStream(uri);
             FileInputStream fileInputStream = new FileInputStream(file)) {
            // Copies in 1024-byte chunks until read returns -1 at end of file: a 2500-byte file
            // takes reads of 1024, 1024 and 452.
            byte[] chunk = new byte[1024];
            for (int read; (read = fileInputStream.read(chunk)) > 0; ) {
                fileOutputStream.write(chunk, 0, read);
            }
        } catch (Exception e) {
            Log.e(TAG, "insertWithOldApi: " + e);
        }
    }

    private void copyToMediaStoreWidthQApi(File file, String strName, Uri external) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, strName);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, mStrPath);
        // IS_PENDING set to 1 hides the new entry from other apps while its bytes are written.
        values.put(MediaStore.Video.Media.IS_PENDING, 1);
        Uri uri = mContentResolver.insert(external, values);
        try (OutputStream fileOutputStream = mContentResolver.openOutputStream(uri);
             FileInputStream fileInputStream = new FileInputStream(file)) {
            byte[] chunk = new byte[1024];
            for (int read; (read = fileInputStream.read(chunk)) > 0; ) {
                fileOutputStream.write(chunk, 0, read);
            }
        } catch (Exception e) {
            Log.e(TAG, "insertWithQApi: " + e);
        } finally {
            // The finally block always clears the pending flag, even after a failed copy, so the
            // entry becomes visible. The update also rewrites the name and path. With no entry
            // (the insert gave null) there is nothing to update.
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            if (uri != null) mContentResolver.update(uri, values, null, null);
        }
    }

    public void updateFile(FileItem item, File file) {
        // This overwrites the contents of an existing MediaStore entry in place ("wt" truncates).
        try (OutputStream fileOutputStream = mContentResolver.openOutputStream(item.uri, "wt");
             FileInputStream fileInputStream = new FileInputStream(file)) {
            byte[] chunk = new byte[1024];
            for (int read; (read = fileInputStream.read(chunk)) > 0; ) {
                fileOutputStream.write(chunk, 0, read);
            }
        } catch (Exception e) {
            Log.e(TAG, "insertWithQApi: " + e);
        }
    }

    /**
     * Same naming rule that query uses to find files on disk.
     */
    public String getPath(String name) {
        return mDefaultPath + File.separator + name;
    }

    public enum ITEM_TYPE {
        TYPE_IMAGE,
        TYPE_VIDEO,
    }

    /**
     * Equality and hashing use only sn and path; URI, name and checked flag are ignored.
     */
    public static class FileItem {
        Uri uri;
        int sn;
        String strName;
        /**
         * Selection state for the grid; each new item starts unchecked.
         */
        boolean bIsChecked = false;
        String path;
        ITEM_TYPE type = ITEM_TYPE.TYPE_IMAGE;

        public FileItem(Uri uri, String strName, String path) {
            this.uri = uri;
            this.strName = strName;
            this.sn = getSerialNumberFromString(strName);
            this.path = path;
            // Only an .mp4 or .MP4 suffix marks a video; "clip.Mp4" or any other name is an image.
            if (strName.endsWith(".mp4") || strName.endsWith(".MP4")) {
                type = ITEM_TYPE.TYPE_VIDEO;
            }
        }

        public ITEM_TYPE getFileType() {
            return type;
        }

        public Uri getUri() {
            return uri;
        }

        public String getName() {
            return strName;
        }

        public int getSn() {
            return sn;
        }

        public String getPath() {
            return path;
        }

        public boolean isChecked() {
            return bIsChecked;
        }

        public void setChecked(boolean bIsChecked) {
            this.bIsChecked = bIsChecked;
        }

        public String toString() {
            return String.format("uri:%s\npath:%s\n", uri == null ? "null" : uri.toString(), path);
        }

        public boolean equals(Object obj) {
            if (this == obj) return true;
            if ((obj == null) || (getClass() != obj.getClass())) return false;
            FileItem item = ((FileItem) obj);
            return (this.sn == item.sn) && (this.path.equals(item.path));
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields equals compares, so equal items hash alike.
            return Objects.hash(path, sn);
        }

        // first run of digits in the file name, used as sort key
        private int getSerialNumberFromString(String str) {
            int filePart = 0;
            Pattern pattern = Pattern.compile("\\d+");
            Matcher matcher = pattern.matcher(str);
            if (matcher.find()) {
                try {
                    // "IMG_20_3.jpg" gives 20. A digit run too long for a long throws, which is
                    // logged and leaves 0; a value past int range is truncated by the cast.
                    filePart = (int) Long.parseLong(matcher.group());
                } catch (Exception e) {
                    Log.e(TAG, "getSerialNumberFromString: " + e);
                }
            }
            return filePart;
        }
    }

}
