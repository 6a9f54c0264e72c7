package com.melmelor.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Thumbnail cache on disk: one PNG file per key in the cache folder. Entries are written at once,
 * and the least recently used files are removed once the folder holds more than MAX_SIZE bytes.
 */
public class TpDiskLruCache {
    private static final long MAX_SIZE = 20L * 1024 * 1024;
    private final File mDir;

    public TpDiskLruCache(File dir) {
        mDir = dir;
        //noinspection ResultOfMethodCallIgnored
        mDir.mkdirs();
    }

    /**
     * MD5 of the key as 32 lowercase hex digits, so any name becomes a valid file name.
     */
    public static String hashKeyForDiskLruCache(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }

    public synchronized Bitmap get(String key) {
        File file = new File(mDir, key);
        if (!file.exists()) return null;
        // The file time marks the last use, which decides what trim removes first.
        //noinspection ResultOfMethodCallIgnored
        file.setLastModified(System.currentTimeMillis());
        return BitmapFactory.decodeFile(file.getPath());
    }

    public synchronized void put(String key, Bitmap bitmap) {
        if (bitmap == null) return;
        try (FileOutputStream out = new FileOutputStream(new File(mDir, key))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return;
        }
        trim();
    }

    private void trim() {
        File[] files = mDir.listFiles();
        if (files == null) return;
        long size = 0;
        for (File f : files) size += f.length();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && size > MAX_SIZE; i++) {
            size -= files[i].length();
            //noinspection ResultOfMethodCallIgnored
            files[i].delete();
        }
    }

    /**
     * Every put is already on disk when it returns, so nothing is pending here.
     */
    public void flush() {
    }

    /**
     * Holds no open files; the cache stays usable after this.
     */
    public void close() {
    }
}
