/*
 * Feeds a GridView with thumbnails of the FileItem entries in a shared list, and shows a check box
 * on each cell for multi-select while edit mode is on. getView looks for each thumbnail in a
 * memory LRU cache keyed by file name. On a miss it starts a BitmapWorkerTask, which tries the
 * disk cache, then decodes with Utils.BITMAP.loadBitmap, and fills both caches. Each ImageView's
 * tag holds the task loading into it, so a recycled cell can cancel an outdated load and a
 * finished task can check that it still owns its view. Both caches are static, and releaseCache
 * evicts, flushes and closes them.
 */
package com.melmelor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.iv.imageview.R;
import com.melmelor.MainActivity;
import com.melmelor.file.ImageManager.FileItem;
import com.melmelor.util.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class FileAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    /**
     * Static and shared: each constructor call replaces it with a new cache sized to one eighth of
     * the heap limit, counted in KiB.
     */
    public static LruCache<String, Bitmap> mMemoryCache;
    public static TpDiskLruCache mDiskLruCache;
    private boolean mEditState = false;
    private int mChildWidth = 0;
    /**
     * The page keeps this count up to date; the adapter only stores it.
     */
    private int mCheckedItemCount;

    /**
     * The same list object the page passes in; the adapter reads it but never adds or removes
     * items.
     */
    public static LinkedList<FileItem> mData;

    FileAdapter(Context context, LinkedList<FileItem> data) {
        mData = data;
        mInflater = LayoutInflater.from(context);
        // The heap limit is taken in KiB so that the capacity and sizeOf use one unit: a 256 MiB
        // limit gives 262144 KiB and a cache of 32768 KiB.
        final int MAX_MEM = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int MEM_CACHE_SIZE = MAX_MEM / 8;
        mMemoryCache = new LruCache<String, Bitmap>(MEM_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Each entry costs its pixel bytes in KiB, so a 200x150 ARGB_8888 thumbnail
                // (120000 bytes) counts as 117.
                return bitmap != null ? bitmap.getByteCount() / 1024 : 0;
            }
        };
        // getCachePath creates the directory if it does not exist before the disk cache opens it.
        mDiskLruCache = new TpDiskLruCache(getCachePath());
        mCheckedItemCount = 0;
    }

    public int getChildWidth() {
        return mChildWidth;
    }

    public void setChildWidth(int childWidth) {
        mChildWidth = childWidth;
    }

    public void setEditState(boolean bEdit) {
        mEditState = bEdit;
    }

    public boolean isbEditState() {
        return mEditState;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    public int getCheckedItemCount() {
        return mCheckedItemCount;
    }

    public void setCheckedItemCount(int count) {
        mCheckedItemCount = count;
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Uses the view-holder pattern: child views are looked up once, on inflation, and recycled
        // cells reuse them through the tag.
        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.picview_items, null);
            holder = new ViewHolder();
            holder.tvName = view.findViewById(R.id.grid_name);
            holder.ivImg = view.findViewById(R.id.grid_img);
            holder.cbCheck = view.findViewById(R.id.grid_check);
            holder.iconVideo = view.findViewById(R.id.icon_video);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        if (mChildWidth > 0) {
            ViewGroup.LayoutParams layoutParams = holder.ivImg.getLayoutParams();
            // Keeps a 132:99 (4:3) width-to-height ratio: a column width of 264 gives a height of
            // 198.
            int height = mChildWidth * 99 / 132;
            layoutParams.height = height;
            holder.ivImg.setLayoutParams(layoutParams);
        }
        holder.cbCheck.setChecked(mData.get(i).isChecked());
        holder.cbCheck.setVisibility(mEditState ? View.VISIBLE : View.INVISIBLE);
        FileItem item = mData.get(i);
        // The memory cache is keyed by file name. The disk cache uses a hash of the name, and the
        // in-flight check compares paths.
        Bitmap bitmap = getBitmapFromMemCache(item.getName());
        if (bitmap != null) {
            // A load still running for the cell's previous item must not overwrite this picture.
            holder.ivImg.setTag(null);
            holder.ivImg.setImageBitmap(bitmap);
        } else {
            // cancelPotentialWork returns false if this view already has a task loading the same
            // path, so no second task starts. Otherwise it cancels any older task, and a new one
            // is launched.
            if (cancelPotentialWork(item.getPath(), holder.ivImg)) {
                loadItemImg(item, holder.ivImg);
            }
        }
        holder.tvName.setText(mData.get(i).getName());
        // Every type other than TYPE_IMAGE gets the video icon.
        holder.iconVideo.setVisibility(item.getFileType() == ImageManager.ITEM_TYPE.TYPE_IMAGE ? View.INVISIBLE : View.VISIBLE);
        return view;
    }

    /**
     * Clears the old picture and tags the view with the task before executing it, so
     * cancelPotentialWork and getAttachedImageView can match the view to this task.
     */
    private void loadItemImg(FileItem item, ImageView v) {
        BitmapWorkerTask task = new BitmapWorkerTask(v);
        v.setImageBitmap(null);
        v.setTag(task);
        task.execute(item);
    }

    private static class ViewHolder {
        CheckBox cbCheck;
        TextView tvName;
        ImageView ivImg;
        ImageView iconVideo;
    }

    /**
     * Loads one thumbnail off the UI thread. The view is held weakly so that a pending task does
     * not keep a discarded cell alive.
     */
    class BitmapWorkerTask extends AsyncTask<FileItem, String, Bitmap> {

        private final WeakReference<ImageView> imageViewReference;
        private String m_path;

        BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        String getImagePath() {
            return m_path;
        }

        @Override
        protected Bitmap doInBackground(FileItem... fileItems) {
            FileItem item = fileItems[0];
            String strName = item.getName();
            // m_path is set only once background work begins, so until then getImagePath returns
            // null and cancelPotentialWork treats the task as stale.
            m_path = item.getPath();
            String key = TpDiskLruCache.hashKeyForDiskLruCache(strName);
            Bitmap bitmap = mDiskLruCache.get(key);
            if (bitmap == null) {
                // The decode size comes from FilePage's static fields, which FilePage.findViews
                // fills from dimension resources.
                bitmap = Utils.BITMAP.loadBitmap(item, new Size(FilePage.mItemWidth, FilePage.mItemHeight));
                if (bitmap != null) {
                    mDiskLruCache.put(key, bitmap);
                }
            }
            // Runs on the background thread; addBitmapToMemoryCache skips a null bitmap.
            addBitmapToMemoryCache(strName, bitmap);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = getAttachedImageView();
            // Returns early when the view was collected, was re-tagged for another task, or
            // decoding gave nothing; a cancelled task does not reach onPostExecute.
            if (imageView == null || bitmap == null) {
                return;
            }
            imageView.setImageBitmap(bitmap);
        }

        private ImageView getAttachedImageView() {
            ImageView imageView = imageViewReference.get();
            BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            // Compares by identity: only the task the view is tagged with may set its picture.
            if (this == bitmapWorkerTask) {
                return imageView;
            }
            return null;
        }
    }

    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // The first bitmap stored for a name is kept; a later one for the same key is not put.
        if (getBitmapFromMemCache(key) == null) {
            if (bitmap == null) {
                return;
            }
            mMemoryCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    private boolean cancelPotentialWork(String path, ImageView imageView) {
        BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            String bitmapPath = bitmapWorkerTask.getImagePath();
            // A task with no path yet or with a different path is stale, and cancel(true) also
            // interrupts its thread.
            if ((bitmapPath == null) || !bitmapPath.equals(path)) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    private BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            // The cast relies on the tag being a BitmapWorkerTask or null, as loadItemImg and
            // getView set it.
            return (BitmapWorkerTask) imageView.getTag();
        }
        return null;
    }

    public static File getCachePath() {
        String strDir = MainActivity.mStrCacheDir;
        File dir = new File(strDir);
        if (!dir.exists()) {
            // mkdir creates only the final directory level.
            dir.mkdir();
        }
        return dir;
    }

    void releaseCache() {
        // FilePage.onDestroy calls this. The disk cache is flushed, then closed.
        mMemoryCache.evictAll();
        mDiskLruCache.flush();
        mDiskLruCache.close();
    }
}
