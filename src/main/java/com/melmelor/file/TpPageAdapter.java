/*
 * Pager adapter that builds one page per file item: ImagePage for images and VideoPage for videos.
 * It records the primary page, its position and its path. When the primary page changes it shows
 * the new page and hides the previous one, and it calls onDestroy on each page as it is removed
 * from the container. The list is held by reference, not copied.
 */
package com.melmelor.file;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.LinkedList;

public class TpPageAdapter extends PagerAdapter {
    private Context mContext;
    private BasePage mCurrentPage = null;
    private BasePage lastPage;
    private int mIndex = 0;
    private String mCurrentPath = null;
    private LinkedList<ImageManager.FileItem> mData = null;

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        mCurrentPage = (BasePage) object;
        mIndex = position;
        mCurrentPath = mData.get(position).getPath();

        // The pager may call setPrimaryItem again for the same page. Comparing with lastPage makes
        // show and hidden run only when the primary page actually changes.
        if (lastPage == null || !lastPage.equals(mCurrentPage)) mCurrentPage.show();

        if (lastPage != null && !lastPage.equals(mCurrentPage)) lastPage.hidden();

        lastPage = mCurrentPage;
    }

    TpPageAdapter(Context context, LinkedList<ImageManager.FileItem> data) {
        mContext = context;
        mData = data;
    }

    BasePage getCurrentPage() {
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
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        BasePage mPage = (BasePage) object;
        container.removeView(mPage);
        mPage.onDestroy();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BasePage mPage = null;
        ImageManager.FileItem item = mData.get(position);
        if (item.getFileType() == ImageManager.ITEM_TYPE.TYPE_IMAGE) {
            mPage = new ImagePage(mContext);
        } else if (item.getFileType() == ImageManager.ITEM_TYPE.TYPE_VIDEO) {
            mPage = new VideoPage(mContext);
        }
        mPage.updateFileItem(item);
        container.addView(mPage);
        return mPage;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE for every object makes the pager drop and rebuild all pages on
        // notifyDataSetChanged, so pages always match the current list.
        return POSITION_NONE;
    }
}
