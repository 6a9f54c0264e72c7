/*
 * Shows one image file per pager page, recycling page views and loading each picture with a
 * background task. instantiateItem reuses a detached page or builds a new one, cancels any task on
 * its view that targets another file, and starts a BitmapWorkerTask whose handle is stored as the
 * view's tag. The task shows a cached thumbnail first, then the fully decoded file and the shapes
 * read from it. Thumbnails live in the memory and disk caches shared with FileAdapter.
 * setPrimaryItem records which page, position and path are current for the getters.
 */
package com.melmelor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.iv.imageview.R;
import com.melmelor.graphics.BaseShape;
import com.melmelor.toolbar.GraphicLayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PageAdapter extends PagerAdapter {
    private Context mContext;
    /**
     * These three are set only in setPrimaryItem, so they stay null or zero until the pager first
     * reports a primary item.
     */
    private Page mCurrentPage = null;
    private int mIndex = 0;
    private String mCurrentPath = null;
    /**
     * Detached pages kept for reuse, at most five, each tagged with its ViewHolder.
     */
    private LinkedList<View> mCacheViews = null;
    private LinkedList<ImageManager.FileItem> mData = null;
    private LruCache<String, Bitmap> mMemoryCache = null;
    private TpDiskLruCache mDiskCache = null;

    PageAdapter(Context context, LinkedList<ImageManager.FileItem> data){
        mContext = context;
        mData = data;
        mCacheViews = new LinkedList<View>();
        // Both caches are FileAdapter's static instances, so thumbnails stored here are seen by
        // the file list too. The memory cache is keyed by file name, the disk cache by the hashed
        // name.
        mMemoryCache = FileAdapter.mMemoryCache;
        mDiskCache = FileAdapter.diskLruCache;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        mCurrentPage = (Page) object;
        mIndex = position;
        mCurrentPath = mData.get(position).getPath();
    }

    Page getCurrentPage() {
        return mCurrentPage;
    }

    String getCurrentPath() {
        return mCurrentPath;
    }

    int getCurrentPos() {
        return mIndex;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the pager destroy and rebuild every page on notifyDataSetChanged, so
        // changes to mData show without position tracking.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View page = (View) object;
        // The ViewHolder tag is set in instantiateItem, so every page arriving here carries one.
        BitmapView bitmapView = ((ViewHolder)(page.getTag())).bitmapView;
        ((ViewHolder) (page.getTag())).graphicLayer.resetGraphicLayer();
        container.removeView(page);
        BitmapWorkerTask task = (BitmapWorkerTask) bitmapView.getTag();
        // A running task is cancelled so it cannot draw into a view about to be reused. Clearing
        // the tag lets cancelPotentialWork see no task when the view comes back.
        if(task != null){
            task.cancel(true);
            bitmapView.setTag(null);
            bitmapView.setImageBitmap(null);
        }
        // Pages beyond five are dropped rather than pooled.
        if(mCacheViews.size() < 5){
            mCacheViews.add(page);
        }
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageManager.FileItem data = mData.get(position);
        View page;
        ViewHolder holder;
        // A recycled page keeps its holder, so the findViewById lookups run only once per view.
        if(mCacheViews.size() == 0) {
            holder = new ViewHolder();
            page = new Page(mContext, data);
            holder.bitmapView = page.findViewById(R.id.bitmapview);
            holder.graphicLayer = page.findViewById(R.id.imggraphicview);
            page.setTag(holder);
        }else{
            page =  mCacheViews.removeFirst();
            holder = (ViewHolder) page.getTag();
        }
        // This is false only when the view's task already loads this same path, which avoids
        // starting a second task.
        if(cancelPotentialWork(data.getPath(), holder.bitmapView)){
            loadItemImg(data, holder.bitmapView, holder.graphicLayer);
        }
        // Resets the transforms so a reused view does not keep the zoom or pan of its previous
        // page.
        holder.bitmapView.resetMatrix();
        holder.graphicLayer.resetMatrix();
        container.addView(page);
        return page;
    }

    /**
     * The tag is set before execute so cancelPotentialWork and destroyItem can find the task. A
     * null bitmapView is allowed; the task then has no view to update.
     */
    void loadItemImg(ImageManager.FileItem data, BitmapView bitmapView, GraphicLayer graphicLayer){
        BitmapWorkerTask task = new BitmapWorkerTask(bitmapView, graphicLayer);
        if (bitmapView != null) {
            bitmapView.setTag(task);
            bitmapView.setImageBitmap(null);
        }
        task.execute(data);
    }

    private boolean cancelPotentialWork(String path, BitmapView bitmapView){
        BitmapWorkerTask task = getBitmapWorkerTask(bitmapView);
        if(task != null){
            // m_path is assigned only once doInBackground starts. A task still waiting in the
            // queue reports null, so it is cancelled and replaced even if it targets the same
            // file.
            String taskPath = task.getM_path();
            if((taskPath == null) || (!taskPath.equals(path))){
                task.cancel(true);
            }else{
                return false;
            }
        }
        return true;
    }

    private BitmapWorkerTask getBitmapWorkerTask(BitmapView bitmapView){
        if(bitmapView != null){
            return (BitmapWorkerTask) bitmapView.getTag();
        }
        return null;
    }

    /**
     * Rebuilds the thumbnail from the file at the current item size. A memory entry is replaced
     * only if one already exists, while the disk cache is always written. run() is called
     * directly, so all this work happens on the calling thread before the method returns.
     */
    void updateCacheInBackground(ImageManager.FileItem item){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String path = item.getPath();
                String name = item.getName();
                String key = TpDiskLruCache.hashKeyForDiskLruCache(name);
                Bitmap bitmap = FileAdapter.createImageThumbnail(path, FilePage.m_itemWidth, FilePage.m_itemHeight);
                if(mMemoryCache.get(name) != null){
                    mMemoryCache.remove(name);
                    mMemoryCache.put(name, bitmap);
                }
                mDiskCache.put(key, bitmap);
                }
        };
        runnable.run();
    }
    /**
     * Views are held weakly so that a task outliving its page does not keep the page in memory.
     */
    class BitmapWorkerTask extends AsyncTask<ImageManager.FileItem, Bitmap, Bitmap> {
        private WeakReference<BitmapView> bitmapViewWeakReference;
        private WeakReference<GraphicLayer> graphicLayerWeakReference;
        /**
         * Filled during the shape extraction in doInBackground and read in onPostExecute, which
         * runs after doInBackground returns.
         */
        private TpExifManager.LayerInfo layerInfo = new TpExifManager.LayerInfo();
        private List<BaseShape> shapes = new ArrayList<>();
        private String m_path = null;

        BitmapWorkerTask(@Nullable BitmapView view, @Nullable GraphicLayer graphicLayer){
            if(view != null) {
                bitmapViewWeakReference = new WeakReference<BitmapView>(view);
            }
            if(graphicLayer != null){
                graphicLayerWeakReference = new WeakReference<GraphicLayer>(graphicLayer);
            }
        }
        @Override
        protected Bitmap doInBackground(ImageManager.FileItem... data) {
            ImageManager.FileItem item = data[0];
            m_path = item.getPath();
            String name = item.getName();
            Bitmap bitmap;
            boolean fromCache = true;
            // Lookup order is memory by name, then disk by hashed key; a disk hit is copied into
            // memory.
            bitmap = mMemoryCache.get(name);
            String key = TpDiskLruCache.hashKeyForDiskLruCache(name);
            if(bitmap == null) {
                if((bitmap = mDiskCache.get(key)) == null){
                    fromCache = false;
                }else{
                    mMemoryCache.put(name, bitmap);
                }
            }
            // A cached thumbnail goes to onProgressUpdate on the UI thread as a preview while the
            // full file decodes.
            if(fromCache){
                publishProgress(bitmap);
            }
            // After cancel, decoding is skipped. AsyncTask then calls onCancelled instead of
            // onPostExecute, so the bitmap returned here is not shown.
            if(!isCancelled()) {
                bitmap = BitmapFactory.decodeFile(m_path);
                // A corrupt, unreadable or deleted file decodes to null: there is nothing to show.
                if(bitmap == null) return null;
                if(!fromCache) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int reqWidth = FilePage.m_itemWidth;
                    int reqHeight = FilePage.m_itemHeight;
                    // Halves both sides while both exceed the item size. Example: 4000x3000 with a
                    // 400x300 item goes 2000x1500, 1000x750, 500x375, 250x187 and stops because
                    // 250 is not above 400.
                    while ((width > reqWidth) && (height > reqHeight)) {
                        width /= 2;
                        height /= 2;
                    }
                    // The scaled copy is stored only when no thumbnail was cached, so later loads
                    // of this file take the preview path.
                    Bitmap cache = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    mMemoryCache.put(name, cache);
                    mDiskCache.put(key, cache);
                }
                // Shapes are mapped using the full decoded size, not the thumbnail size.
                shapes = TpExifManager.ExtractShapeListFromFile(m_path, bitmap.getWidth(), bitmap.getHeight(), layerInfo);
            }
            return bitmap;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            if(bitmapViewWeakReference == null){
                return;
            }
            Bitmap bitmap = values[0];
            BitmapView bitmapView = bitmapViewWeakReference.get();
            if(bitmapView != null){
                bitmapView.setImageBitmap(bitmap);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Nothing is applied unless both views were given at construction. A null result from
            // a failed decode clears the picture.
            if((bitmapViewWeakReference != null) && (graphicLayerWeakReference != null)) {
                BitmapView bitmapView = bitmapViewWeakReference.get();
                if (bitmapView != null) {
                    bitmapView.setImageBitmap(bitmap);
                }
                GraphicLayer graphicLayer = graphicLayerWeakReference.get();
                if(graphicLayer != null && bitmap != null){
                    graphicLayer.setLayerInfo(layerInfo);
                    graphicLayer.setZoom(bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth());
                    graphicLayer.setupImageRect(bitmap.getWidth(), bitmap.getHeight());
                    graphicLayer.setM_graphicList(shapes);
                }
            }
        }

        public String getM_path() {
            return m_path;
        }
    }
    /**
     * Stored as each page's tag so that recycled pages skip the view lookups.
     */
    public static class ViewHolder{
        BitmapView bitmapView;
        GraphicLayer graphicLayer;
    }
}
