/*
 * Popup that lists sizes, marks one as active and shows the active size as text. The caller
 * supplies the sizes through updateList and picks the active entry with changeActiveSize, which
 * also rebinds the rows. One click listener from setListener is shared by every row's button, and
 * each button's tag holds its row position so the listener can tell which size was chosen.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelor.toupview.R;

import java.util.List;

public class ResolutionPanel extends PopupWindow {

    private View root;
    private RecyclerView listview;
    private TextView nowResTV;
    private View.OnClickListener listener;
    private MyItemRecyclerViewAdapter adapter;
    private int activeIndex;
    private List<Size> mValues;

    private Context context;


    public ResolutionPanel(Context context) {
        super(context);
        this.context = context;
        root = LayoutInflater.from(context).inflate(R.layout.panel_resolution_list, null, false);
        setContentView(root);
        setFocusable(true);

        findViews();
    }



    /**
     * Only stores the list, and the rows are rebuilt on the next changeActiveSize. The list must
     * be set before the adapter is asked for items, since getItemCount reads its size.
     */
    public void updateList(List<Size> items) {
        mValues = items;
    }

    /**
     * An index outside the list still becomes active, but then the text is left unchanged and no
     * row is marked.
     */
    public void changeActiveSize(int index){
        activeIndex = index;
        if(null != mValues && index >= 0 && index < mValues.size()){
            String resolution = mValues.get(index).toString();
            nowResTV.setText(resolution);
        }
        if(null != adapter)
            adapter.notifyDataSetChanged();
    }

    public void setListener(View.OnClickListener listener) {
        this.listener  = listener;
    }


    private void findViews() {
        listview = root.findViewById(R.id.list);
        nowResTV = root.findViewById(R.id.resolution);
        listview.setLayoutManager(new LinearLayoutManager(context));
        listview.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        listview.setAdapter(adapter = new MyItemRecyclerViewAdapter());
    }

    private class MyItemRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.panel_resolution_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // The listener is read at bind time, so one set later reaches a row only once that row
            // is bound again.
            holder.content.setOnClickListener(listener);
            holder.content.setActivated(activeIndex == position);
            holder.setPosition(position, mValues.get(position).toString());
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final Button content;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            content = view.findViewById(R.id.content);
        }

        public void setPosition(int position, String str){
            content.setText(str);
            // The position in the tag lets the shared listener find the chosen size.
            content.setTag(position);
        }
    }
}
