/*
 * Binds a list of CamListItem to square item views and passes user actions to a Handler as
 * Messages. Item clicks send CLICK_IMG_PRE and the STA button sends CLICK_BTN_STA, each with the
 * position in arg1. Every touch also sends what 0, with arg1 0 on press and 1 on release or
 * cancel. One shared mClickable flag blocks all clicks for 500 ms after any click.
 */
package com.melmelor.camlist;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iv.imageview.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CamListAdapter extends BaseAdapter {
    static final int CLICK_BTN_SET = 0;
    static final int CLICK_BTN_STA = 1;
    static final int CLICK_IMG_PRE = 2;
    private final LayoutInflater mInflater;
    private final Handler mHandler;
    private final ArrayList<CamListItem> mData;
    /**
     * Side in pixels of each square item, starting from the camera_width dimension; a new value
     * applies only when getView next runs.
     */
    private int mChildW;
    /**
     * Top and bottom margin of each item, set by setVerticalSpacing.
     */
    private int mChildHSpace;
    /**
     * Shared by every item's click listener, so one click blocks all items.
     */
    private boolean mClickable = true;

    public static class ViewHolder
    {
        View viewContainer;
        TextView tvCamName1;
        TextView tvCamName2;
        ImageView ivCamImg;
        LinearLayout lyt;
        View viewBtn;
    }

    CamListAdapter(Context context, ArrayList<CamListItem> data, Handler handler) {
        mInflater = LayoutInflater.from(context);
        // The caller's list is kept as is, so its changes show once the adapter is told its data
        // changed.
        mData = data;
        mHandler = handler;
        mChildW = context.getResources().getDimensionPixelSize(R.dimen.camera_width);
    }

    public int getChildWidth() { return mChildW; }
    public void setChildWidth(int val) { mChildW = val; }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int pos) {
        return mData.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null)
        {
            // Children are looked up once and cached in a ViewHolder kept as the tag, so recycled
            // views skip findViewById.
            convertView = mInflater.inflate(R.layout.camera_items, null);
            holder = new ViewHolder();
            holder.tvCamName1 = convertView.findViewById(R.id.txt_camName);
            holder.ivCamImg = convertView.findViewById(R.id.img_camPre);
            holder.tvCamName2 = convertView.findViewById(R.id.nopreview_camName);
            holder.lyt = convertView.findViewById(R.id.preview_layout);
            holder.viewBtn = convertView.findViewById(R.id.btn_setsta);
            holder.viewContainer = convertView.findViewById(R.id.camera_item);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        // camera_item must sit in a RelativeLayout or the cast throws. Size and margins are reset
        // on each bind because a recycled view may hold old values.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.viewContainer.getLayoutParams();
        layoutParams.width = mChildW;
        layoutParams.height = mChildW;
        layoutParams.setMargins(0, mChildHSpace, 0, mChildHSpace);
        holder.viewContainer.setLayoutParams(layoutParams);

        CamListItem iData = mData.get(pos);
        // Only ToupNAM items show the button; for others it is GONE, so a listener left from an
        // earlier binding cannot be clicked.
        if (iData.getType() == CamListItem.CameraType.ToupNAM)
        {
            holder.viewBtn.setVisibility(View.VISIBLE);
            holder.viewBtn.setOnClickListener(new OnItemChildClickListener(CLICK_BTN_STA, pos));
        }
        else
        {
            holder.viewBtn.setVisibility(View.GONE);
        }

        // Items with a preview show name and bitmap in preview_layout; others show only the name
        // in nopreview_camName.
        if (iData.isSupportPreview())
        {
            holder.lyt.setVisibility(View.VISIBLE);
            holder.tvCamName2.setVisibility(View.GONE);
            holder.tvCamName1.setText(iData.getName());
            holder.ivCamImg.setImageBitmap(iData.getPreview());
        }
        else
        {
            holder.lyt.setVisibility(View.GONE);
            holder.tvCamName2.setText(iData.getName());
            holder.tvCamName2.setVisibility(View.VISIBLE);
        }

        convertView.setOnClickListener(new OnItemChildClickListener(CLICK_IMG_PRE, pos));

        // Report press (arg1 = 0) and release (arg1 = 1) to the handler
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = 0;
                        mHandler.sendMessage(msg);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = 1;
                        mHandler.sendMessage(msg);
                        break;
                    }
                }
                // Returning false leaves the event unconsumed so the click listener still runs.
                return false;
            }
        });

        return convertView;
    }

    public void setVerticalSpacing(int val)
    {
        mChildHSpace = val;
    }

    private class OnItemChildClickListener implements View.OnClickListener
    {
        private final int type;
        private final int pos;

        private OnItemChildClickListener(int type, int pos)
        {
            this.type = type;
            this.pos = pos;
        }

        @Override
        public void onClick(View v)
        {
            // Example: taps on two items 200 ms apart send only the first message; clicks work
            // again once the timer sets the flag back after 500 ms.
            if (!mClickable)
            {
                return;
            }
            // Ignore further clicks for 500 ms
            mClickable = false;
            // Each accepted click makes its own Timer, and so its own thread.
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread, not the main thread; the timer's thread then ends.
                    mClickable = true;
                    timer.cancel();
                }
            };
            timer.schedule(task, 500);
            Message msg = mHandler.obtainMessage();
            msg.what = type;
            msg.arg1 = pos;
            mHandler.sendMessage(msg);
        }
    }
}
