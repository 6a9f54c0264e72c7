/*
 * An abstract full-screen page that shows one file item and loads its bitmap off the UI thread.
 * updateFileItem or reload starts a BitmapWorkerTask and keeps it as the view tag, and onDestroy
 * cancels it through that tag. The task first publishes any memory-cached bitmap as an early
 * thumbnail, then decodes the file, caches the result and hands it to setThumbnail. Subclasses
 * supply setThumbnail and isReachBoarder and may override the gesture and edit hooks, which do
 * nothing by default.
 */
package com.melmelor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Size;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melmelor.util.Utils;

public abstract class BasePage extends FrameLayout {
    /**
     * The item the page shows; reload reads it, so it must be set, normally through
     * updateFileItem, before reload runs.
     */
    protected ImageManager.FileItem mFileItem;
    private boolean mIsEdit = false;

    public BasePage(@NonNull Context context) {
        this(context, null);
    }

    public BasePage(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BasePage(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BasePage(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Cancels the task held in the tag, interrupting it if it is running, then drops the tag so
     * the view no longer refers to the task.
     */
    public void onDestroy() {
        cancelPotentialWork();
        setTag(null);
    }

    /**
     * BrowserActivity toggles its side bars on a single tap only while this returns true.
     */
    public boolean shapesHided() {
        return true;
    }

    public void onTap(int visibility) {

    }

    public void onScale(float scaleFactor, float focusX, float focusY) {

    }

    public void loadBack(Object... args) {

    }

    public void onDoubleTap() {

    }

    public void resetView() {

    }

    public void trans(float dx, float dy) {

    }

    protected void show() {

    }

    protected void hidden() {

    }

    public boolean hasBeenModified() {
        return false;
    }

    public void setEdit(boolean isEdit) {
        mIsEdit = isEdit;
    }

    public boolean isEdit() {
        return mIsEdit;
    }

    /**
     * dx is the previous touch x minus the current x, so it is positive when the finger moves
     * left; returning true lets the pager take over the swipe.
     */
    public abstract boolean isReachBoarder(float dx, MotionEvent event);



    public void updateFileItem(@NonNull ImageManager.FileItem item) {
        // Compares references, so passing the item already shown starts no new load.
        if (item != mFileItem) {
            mFileItem = item;
            reload(false);
        }
    }

    /**
     * With true, the cache refresh finishes on the calling thread before the new task is created;
     * the tag then holds only the newest task, which is the one onDestroy cancels.
     */
    public void reload(boolean isNeeded2UpdateCache) {
        if (isNeeded2UpdateCache) {
            updateCacheInBackground(mFileItem);
        }
        BitmapWorkerTask task = new BitmapWorkerTask();
        setTag(task);
        task.execute(mFileItem);
    }

    private void updateCacheInBackground(ImageManager.FileItem item) {
        // run() is called directly, so this work happens on the caller's thread. The memory entry
        // is keyed by the item name, and the disk entry by a hash of that name; the bitmap is
        // decoded at the FilePage item size.
        new Runnable() {
            @Override
            public void run() {
                String code = item.getName();
                final String hashName = TpDiskLruCache.hashKeyForDiskLruCache(code);
                final Bitmap bm = Utils.BITMAP.loadBitmap(item, new Size(FilePage.mItemWidth, FilePage.mItemHeight));
                // The memory entry is replaced only when one already exists under this name and
                // the file gave a bitmap (the cache cannot hold null). The disk cache is always
                // written.
                if (bm != null && FileAdapter.mMemoryCache.get(code) != null) {
                    FileAdapter.mMemoryCache.remove(code);
                    FileAdapter.mMemoryCache.put(code, bm);
                }
                FileAdapter.mDiskLruCache.put(hashName, bm);
            }
        }.run();
    }


    public abstract void setThumbnail(Bitmap bm);


    private boolean cancelPotentialWork() {
        BitmapWorkerTask task = (BitmapWorkerTask) getTag();
        // True when no task is stored or the cancel request was accepted.
        return task == null || task.cancel(true);
    }

    /**
     * Progress carries the cached bitmap for a quick first display, and the result carries the
     * bitmap decoded from the file.
     */
    class BitmapWorkerTask extends AsyncTask<ImageManager.FileItem, Bitmap, Bitmap> {
        private String mPath = null;

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            setThumbnail(bitmap);
        }

        @Override
        protected Bitmap doInBackground(ImageManager.FileItem... params) {
            ImageManager.FileItem item = params[0];
            mPath = item.getPath();
            // The memory cache here is keyed by a hash of the path; a hit goes to
            // onProgressUpdate, which calls setThumbnail on the UI thread.
            final String hashName = TpDiskLruCache.hashKeyForDiskLruCache(mPath);
            Bitmap bm = FileAdapter.mMemoryCache.get(hashName);
            if (bm != null) {
                publishProgress(bm);
            }
            // When cancelled, bm keeps the cached value or null, and that is what loadBack
            // receives; onPostExecute is not called for a cancelled task.
            if (!isCancelled()) {
                bm = Utils.BITMAP.loadBitmap(item, null);
                if (bm != null) {
                    FileAdapter.mMemoryCache.put(hashName, bm);
                }
            }
            // Runs on the worker thread, so an override must not touch views directly.
            loadBack(bm);
            return bm;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            setThumbnail(values[0]);
        }

        /**
         * Null until doInBackground has started.
         */
        public String getmPath() {
            return mPath;
        }
    }//end class BitmapWorkerTask
}//end class BasePage
