/*
 * Shows the calibration entries held by a GraphicLayer's CalibrationData as a list inside a
 * fragment, where the user can pick the active entry, delete entries or ask the host to add one.
 * The host must call attach before the view is created, because init reads the layer at that point
 * and sets the list adapter only if a layer is present. Selecting or deleting an entry changes
 * mCaliIndex or the entry array directly. The layer then rebuilds its info from the calibration
 * data, and the listener is told through finishCali. Hiding the fragment saves the layer's
 * settings, and showing it again redraws the list.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melmelor.toolbar.CalibrationData;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.R;

import java.util.List;

/**
 * Besides the per-row delete button, the list itself can request a deletion through
 * deleteItemListener, and both requests end in onDelete.
 */
public class CalibrationPanel extends Fragment implements CalibrationList.deleteItemListener {
    private String TAG = "CalibrationPanel";
    private Context mContext;
    private CalibrationList mCalibrationList = null;
    private ImageButton mBtnAdd = null;
    private View mPanelCalibration = null;
    private CalibrationListener mListener = null;
    private GraphicLayer mGraphicLayer;
    private CalibrationData mCalibrationData = null;
    /**
     * Set only when init finds an attached layer; it wraps the same list as
     * mCalibrationData.mCaliArray, so data changes appear after notifyDataSetChanged.
     */
    private CalibrationAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPanelCalibration = inflater.inflate(R.layout.panel_calibrationlist, container,false);
        mCalibrationList = mPanelCalibration.findViewById(R.id.list_calibration);
        // Registers this fragment as the list's delete listener so that deleteItem below receives
        // its requests.
        mCalibrationList.attach(this);
        mBtnAdd = mPanelCalibration.findViewById(R.id.add_calibration);
        // Must follow the lookup of mBtnAdd on the line above, because it sets that button's image
        // matrix.
        setAddButton();
        init();
        setListener();
        return mPanelCalibration;
    }

    public void attach(CalibrationListener l, GraphicLayer layer) {
        mListener = l;
        mGraphicLayer = layer;
    }

    @Override
    public void onResume() {
        // Rebuilds every visible row so the check mark and rate text match data that may have
        // changed while the panel was hidden.
        mCalibrationList.invalidateViews();
        super.onResume();
    }

    @Override
    public void onDestroy() {super.onDestroy();}

    private void init(){
        if (mGraphicLayer != null) {
            mCalibrationData = mGraphicLayer.mCalibrationData;
            mAdapter = new CalibrationAdapter(mContext, R.layout.calibration_items, mCalibrationData.mCaliArray);
            mCalibrationList.setAdapter(mAdapter);
        }

        mBtnAdd = mPanelCalibration.findViewById(R.id.add_calibration);
    }

    private void setListener(){
        mBtnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null) {
                    mListener.onAddCalibration();
                }
            }
        });
    }

    class CalibrationAdapter extends BaseAdapter {
        private List<CalibrationItem> data;
        public CalibrationAdapter(Context context, int layout, List<CalibrationItem> data) {
            this.data = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            view = LayoutInflater.from(mContext).inflate(R.layout.calibration_items, parent, false);
            final TextView textName = view.findViewById(R.id.name_calibration);
            final TextView textRate = view.findViewById(R.id.rate_calibration);
            final ImageView checkImage = view.findViewById(R.id.check_calibration);
            final RelativeLayout viewCalibration = view.findViewById(R.id.calibration_view);
            final Button deleteCalibration = view.findViewById(R.id.delete_calibration);

            CalibrationItem item = (CalibrationItem) getItem(position);

            textName.setText(item.name);
            // The rate is shown with two decimals followed by the unit name; for example, tmpScale
            // 12.345 with unit 1 gives "12.35 px/" plus mUnit[1].
            textRate.setText(String.format("%.2f px" + "/" + GraphicLayer.mUnit[item.unit], item.tmpScale));
            // Unit 0 hides the rate entirely.
            textRate.setVisibility(item.unit == 0? View.GONE:View.VISIBLE);
            // INVISIBLE rather than GONE keeps the icon's space, so rows without the check stay
            // aligned with the selected one.
            checkImage.setVisibility(position ==
                    mCalibrationData.mCaliIndex ? View.VISIBLE:View.INVISIBLE);
            viewCalibration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the final value captured for this row, so tapping a row makes
                    // that row's entry the active calibration.
                    mCalibrationData.mCaliIndex = position;
                    mGraphicLayer.getLayerInfoFromCalibrationData();
                    mGraphicLayer.updateInfo();
                    if(mListener != null)
                        mListener.finishCali();
                    // Redraws all rows so that the check mark moves from the old selection to the
                    // new one.
                    notifyDataSetChanged();
                }
            });

            deleteCalibration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls the same list method as deleteItem before deleting, so both delete
                    // paths leave the list in the same state.
                    mCalibrationList.iniIndex();
                    onDelete(position);
                }
            });

            return view;
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    private void onDelete(int position) {
        // Read before deletion so that the comparison below uses the selection as it stood when
        // the row was removed.
        int index = mCalibrationData.mCaliIndex;
        mCalibrationData.deleteItem(position);
        mAdapter.notifyDataSetChanged();
        mGraphicLayer.getLayerInfoFromCalibrationData();
        mGraphicLayer.updateInfo();
        // The listener is told only when the removed entry was the active one.
        if (index == position && mListener != null) mListener.finishCali();
    }

    @Override
    public void deleteItem(int index) {
        mCalibrationList.iniIndex();
        onDelete(index);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if(!hidden) {
            // Calls onResume directly so the list redraws each time the panel is shown.
            onResume();
        }else{
            // Settings are persisted when the panel is hidden.
            mGraphicLayer.updateSharedPreference();
        }
        super.onHiddenChanged(hidden);
    }

    private void setAddButton() {
        // The next lines centre a size-by-size square in a width-by-height box; for example, width
        // 300, height 60 and size 40 give a destination rectangle from (130,10) to (170,50).
        float width = getResources().getDimensionPixelSize(R.dimen.popWindow_width);
        float height = getResources().getDimensionPixelSize(R.dimen.network_btn_size);
        float size = getResources().getDimensionPixelSize(R.dimen.arrow_size);
        float density = getContext().getResources().getDisplayMetrics().density;
        // The icon is taken as 50 dp square, so at density 2 the source rectangle is 100 by 100
        // pixels, and CENTER scaling by 0.4 fits it into the 40-pixel destination above.
        float iconBitmapSize = 50 * density;
        RectF rectDst = new RectF((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2);
        RectF rectSrc = new RectF(0, 0, iconBitmapSize, iconBitmapSize);
        Matrix matrix = mBtnAdd.getMatrix();
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setRectToRect(rectSrc, rectDst, Matrix.ScaleToFit.CENTER);
        matrix.postConcat(scaleMatrix);
        mBtnAdd.setImageMatrix(scaleMatrix);
    }

    public interface CalibrationListener {
        void onAddCalibration();
        void finishCali();
    }
}
