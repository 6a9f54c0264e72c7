/*
 * Shows the app's saved pictures and videos in a four-column grid and lets the user open,
 * multi-select, share or delete them. queryFileItem fills the static mData list from ImageManager
 * with every video and with pictures that TpLib reports as private, sorted from the highest serial
 * number down. The same list goes to FileAdapter and is returned by getFileItemList. A long press
 * toggles edit mode, in which taps toggle check marks, keep the adapter's checked count, and
 * enable delete and share while the count is above zero. Outside edit mode a tap passes the
 * position to the hosting activity.
 */
package com.melmelor.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.iv.imageview.R;
import com.melmelor.MainActivity;
import com.melmelor.toupview.TpLib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;

public class FilePage extends Fragment {
    private View mFileView = null;
    private static final String TAG = "FilePage";
    private Context mContext;
    private ImageButton mBtnDelete;
    private ImageButton mBtnShare;
    private GridView mPicView;
    /**
     * Static, so it outlives this fragment. FileAdapter.mData and getFileItemList hand out this
     * same object.
     */
    private static final LinkedList<ImageManager.FileItem> mData = new LinkedList<>();
    private FileAdapter mAdapter = null;
    /**
     * Static decode size that BitmapWorkerTask reads; findViews sets it and the height field
     * below.
     */
    public static int mItemWidth;
    public static int mItemHeight;
    private ImageManager mImageManager;
    private fileActivityListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFileView = inflater.inflate(R.layout.lyt_file, container, false);
        findViews();
        configMenu();
        setActionBarVisible(false);
        setActionBarAction(false);
        // Querying before the adapter is built lets the first layout show the data.
        queryFileItem();
        mAdapter = new FileAdapter(mContext, mData);
        // Splits the screen width, less one button width and four large margins, across four
        // columns: 1920 - 120 - 4*20 = 1720, giving 430 per column.
        int width = (MainActivity.ScreenWidth - getResources().getDimensionPixelSize(R.dimen.network_btn_size) - (getResources().getDimensionPixelSize(R.dimen.popWindow_marginLarge) * 4)) / 4;
        mAdapter.setChildWidth(width);
        setListeners();
        return mFileView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAdapter.releaseCache();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement fileActivityListener; any other context fails here at attach
            // time.
            mListener = (fileActivityListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onResume() {
        // queryFileItem builds new FileItem objects, so every item comes back unchecked after a
        // resume.
        queryFileItem();
        mAdapter.notifyDataSetInvalidated();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Leaves edit mode and hides and disables the buttons. The checked flags are left alone,
        // but the next resume re-queries fresh items.
        mAdapter.setEditState(false);
        mAdapter.setCheckedItemCount(0);
        setActionBarVisible(false);
        setActionBarAction(false);
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public boolean isQuitEditState() {
        // Returns true only if edit mode was already off. Otherwise it turns edit mode off, hides
        // the buttons and returns false, leaving the checked flags and count unchanged.
        boolean bEdit = mAdapter.isbEditState();
        if (bEdit) {
            mAdapter.setEditState(false);
            setActionBarVisible(false);
            mAdapter.notifyDataSetChanged();
        }
        return !bEdit;
    }

    private void configMenu() {
        mPicView.setNumColumns(4);
        mPicView.setGravity(Gravity.CENTER);
    }

    private void setActionBarAction(boolean enable) {
        mBtnDelete.setEnabled(enable);
        mBtnShare.setEnabled(enable);
    }

    private void setActionBarVisible(boolean show) {
        mBtnDelete.setVisibility(show ? View.VISIBLE : View.GONE);
        mBtnShare.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void findViews() {
        mBtnDelete = mFileView.findViewById(R.id.btn_delete);
        mBtnShare = mFileView.findViewById(R.id.btn_share);
        mPicView = mFileView.findViewById(R.id.file_grid);
        mItemWidth = getResources().getDimensionPixelSize(R.dimen.img_width);
        mItemHeight = getResources().getDimensionPixelSize(R.dimen.img_height);
        // requireNonNull throws if the fragment is not attached to a context.
        mImageManager = new ImageManager(Objects.requireNonNull(getContext()));
    }

    private final MainActivity.OnWarnCallback warnCallback = new MainActivity.OnWarnCallback() {
        @Override
        public void onAccept() {
            // The user confirmed: checked items are deleted from MediaStore and the list.
            deleteCheckedItem();
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onReject() {
            // The user declined: every flag is cleared. The delete click already set the count to
            // zero.
            for (int i = 0; i < mData.size(); i++) {
                mData.get(i).setChecked(false);
            }
            mAdapter.notifyDataSetChanged();
        }
    };

    private void setListeners() {
        mBtnDelete.setOnClickListener(listener_delete);
        mPicView.setAdapter(mAdapter);
        mPicView.setOnItemClickListener(listener_itemClick);
        mPicView.setOnItemLongClickListener(listener_itemLongClick);
        mBtnShare.setOnClickListener(view -> {
            ArrayList<Uri> list = new ArrayList<>();
            for (ImageManager.FileItem item : mData) {
                if (item.isChecked()) {
                    list.add(item.getUri());
                }
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
            intent.setType("*/*");
            startActivity(Intent.createChooser(intent, "文件分享到："));
        });
    }

    public void queryFileItem() {
        ArrayList<ImageManager.FileItem> list = mImageManager.query();
        mData.clear();
        for (ImageManager.FileItem item : list) {
            // Videos are always kept; pictures are kept only if TpLib reports them private.
            if (item.getFileType() == ImageManager.ITEM_TYPE.TYPE_VIDEO ||
                    isPrivatePicture(item.getPath())) {
                mData.add(item);
            }
        }
        Collections.sort(mData, new Comparator<ImageManager.FileItem>() {
            public int compare(ImageManager.FileItem item1, ImageManager.FileItem item2) {
                // Descending serial number: names numbered 12 and 7 come out as 12, then 7. A name
                // without digits has 0 and sorts after any positive number.
                return item2.getSn() - item1.getSn();
            }
        });
    }

    private final AdapterView.OnItemClickListener listener_itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mAdapter.isbEditState()) {
                // Toggles one item and moves the count by one. From 2 checked, unchecking one
                // leaves 1 and the buttons stay enabled; unchecking the last leaves 0 and disables
                // them.
                boolean check = mData.get(position).isChecked();
                check = !check;
                mData.get(position).setChecked(check);
                int count = mAdapter.getCheckedItemCount();
                count += check ? 1 : -1;
                setActionBarAction(count > 0);
                mAdapter.setCheckedItemCount(count);
                mAdapter.notifyDataSetChanged();
            } else {
                // The position indexes mData, the list getFileItemList returns.
                mListener.startBrowserActivity(position);
            }
        }
    };

    private final AdapterView.OnItemLongClickListener listener_itemLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View v, int i, long l) {
            boolean bEdit = mAdapter.isbEditState();
            // Shows the buttons when entering edit mode; they stay disabled until a tap checks an
            // item.
            mAdapter.setEditState(!bEdit);
            setActionBarVisible(!bEdit);
            mAdapter.notifyDataSetChanged();
            return true;
        }
    };

    private final View.OnClickListener listener_delete = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Asks for confirmation only in edit mode with checked items; the deletion itself runs
            // later, in warnCallback.onAccept. Either way, edit mode flips, the count is zeroed
            // and the buttons are hidden, so a press outside edit mode enters it.
            if (mAdapter.isbEditState() && mAdapter.getCheckedItemCount() > 0) {
                MainActivity.Alert2(view.getContext(), getResources().getString(R.string.str_warn), view.getResources().getString(R.string.str_browser_delete), null, null, warnCallback);
            }
            mAdapter.setEditState(!mAdapter.isbEditState());
            mAdapter.notifyDataSetChanged();
            mAdapter.setCheckedItemCount(0);
            setActionBarVisible(false);
        }
    };

    public void deleteCheckedItem() {
        // Removes through the iterator, so the list can change while it is walked. An item leaves
        // the list even if deleteImageFileItem only logged a failure.
        Iterator<ImageManager.FileItem> iterator = mData.iterator();
        while (iterator.hasNext()) {
            ImageManager.FileItem item = iterator.next();
            if (item.isChecked()) {
                mImageManager.deleteImageFileItem(item);
                iterator.remove();
            }
        }
        mAdapter.setCheckedItemCount(0);
    }

    public static boolean isPrivatePicture(String path) {
        return TpLib.getInstance().IsPrivatePicture(path);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing or hiding the fragment runs the same re-query or edit-mode reset as resume and
        // pause.
        if (!hidden) {
            onResume();
        } else {
            onPause();
        }
    }

    private void postUpdate() {
        FragmentActivity activity = Objects.requireNonNull(getActivity());
        // The adapter may be notified only on the UI thread, so this may be called from any
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The hosting activity implements this and opens the item at the tapped position.
     */
    public interface fileActivityListener {
        void startBrowserActivity(int position);
    }

    static LinkedList<ImageManager.FileItem> getFileItemList() {
        return mData;
    }
}
