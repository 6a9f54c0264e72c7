/*
 * Lets the user name a freshly drawn calibration graphic and enter its real length and unit, then
 * stores the result in the layer's shared CalibrationData. newInstance hands over the
 * GraphicLayer, and init creates the calibration graphic and gives it focus. The accept button
 * turns the drawn length into a scale and rejects empty, unparsable, non-positive or duplicate
 * input with a tip. On success it refreshes and persists the layer before calling the listener.
 * Hiding the panel drops the graphic's focus and the keyboard; showing it again clears the fields
 * and refocuses the same graphic.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.melmelor.MainActivity;
import com.melmelor.graphics.Calibration;
import com.melmelor.toolbar.CalibrationData;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.R;
import com.melmelor.toupview.TpConst;

public class AddCalibrationPanel extends Fragment {

    private View mPanelAddCali;
    private EditText mName, mActualLength;
    private TextView mTextMagnification, mTextActualLength, mTextUnit;
    private Button mBtnCali, mBtnCancel;
    private String mCaliName;
    private NumberPickerView mNpvUnit;

    private GraphicLayer mGraphicLayer;
    private Calibration mCalibration;
    private CalibrationData mCalibrationData;
    private addCaliListener mListener;
    /**
     * The order of these names fixes the unit codes stored in CalibrationItem.
     */
    private final String[] mUnit = new String[]{"nm", "um", "mm", "cm", "m", "inch"};

    public static AddCalibrationPanel newInstance(GraphicLayer glayer) {
        AddCalibrationPanel fragment = new AddCalibrationPanel();
        // The layer is kept in a field, not in fragment arguments.
        fragment.mGraphicLayer = glayer;
        return fragment;
    }

    public AddCalibrationPanel() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mPanelAddCali = inflater.inflate(R.layout.panel_addcalibration,container,false);

        init();
        setListener();
        return mPanelAddCali;
    }

    /**
     * Called when the panel is done, after a cancel or a successful add.
     */
    public interface addCaliListener {
        void finishCali();
    }

    public void attach(addCaliListener lsn) {
        mListener = lsn;
    }
    private void init() {
        // A fresh calibration graphic is created once per view and given focus so the user can
        // draw it. A panel restored by the system through the plain constructor has no layer.
        if (mGraphicLayer != null) {
            mCalibration = (Calibration)mGraphicLayer.createGraphic(TpConst.SHAPE_TYPE.TYPE_CALIBRATION, null);
            mGraphicLayer.addFocusGraphic(mCalibration);
        }

        mName = mPanelAddCali.findViewById(R.id.name_calibration);
        mActualLength = mPanelAddCali.findViewById(R.id.length_calibration);
        mTextMagnification = mPanelAddCali.findViewById(R.id.text_magnification);
        mTextActualLength = mPanelAddCali.findViewById(R.id.text_actual_length);
        mTextUnit = mPanelAddCali.findViewById(R.id.text_unit);
        mBtnCali = mPanelAddCali.findViewById(R.id.add_calibration);
        mBtnCancel = mPanelAddCali.findViewById(R.id.cancel_calibration);
        mNpvUnit = mPanelAddCali.findViewById(R.id.npv_unitpicker);

        // The picker range 0..5 matches the six unit names.
        mNpvUnit.setDisplayedValues(mUnit);
        mNpvUnit.setMinValue(0);
        mNpvUnit.setMaxValue(mUnit.length - 1);

        if (mGraphicLayer != null)
            mCalibrationData = mGraphicLayer.mCalibrationData;
    }

    private void setListener() {
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.finishCali();
                }
            }
        });

        mBtnCali.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Length of the graphic the user drew on the layer, read at the moment accept is
                // pressed.
                double drawnLength = mCalibration.getLength();
                mCaliName = mName.getText().toString();
                if (mCaliName.isEmpty()) {
                    MainActivity.Tip((MainActivity) getContext(), R.string.str_calib_warning2, null);
                    return;
                }

                // Shifted by one, so picker index 0 (nm) is stored as unit 1 and index 5 (inch) as
                // 6.
                int unit = mNpvUnit.getValue() + 1;
                float tmpScale;  // drawn length per unit of the entered actual length
                String tmpUnitLength = mActualLength.getText().toString();
                try {
                    // Any parse failure, empty text included, shows the same warning and keeps the
                    // panel open.
                    tmpScale = Float.parseFloat(tmpUnitLength);
                } catch (Exception e) {
                    MainActivity.Tip((MainActivity) getContext(), R.string.str_calib_warning2, null);
                    return;
                }
                // A length of 0 or less shows the same warning and aborts.
                if (tmpScale <= 0) {
                    MainActivity.Tip((MainActivity) getContext(), R.string.str_calib_warning2, null);
                    return;
                }
                // Drawn length per entered unit, e.g. a 200 drawn length over an entered 50 gives
                // 4.
                tmpScale = (float) (drawnLength / tmpScale);

                CalibrationItem caliItem = new CalibrationItem(mCaliName, unit, tmpScale);

                // Names must be unique; the comparison is exact and case-sensitive, and a match
                // leaves the data unchanged.
                for (CalibrationItem item : mCalibrationData.mCaliArray) {
                    if (item.name.equals(mCaliName)) {
                        MainActivity.Tip((MainActivity) getContext(), R.string.str_calib_warning1, null);
                        return;
                    }
                }
                // The new item goes into the shared data first, so the layer's reload, info update
                // and shared preference write all include it.
                mCalibrationData.addItem(caliItem);
                mGraphicLayer.getLayerInfoFromCalibrationData();
                mGraphicLayer.updateInfo();
                mGraphicLayer.updateSharedPreference();
                if (mListener != null) {
                    mListener.finishCali();
                }
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);


        // Hiding takes focus from the calibration graphic and closes the keyboard for both text
        // fields.
        if (hidden) {
            if (mCalibration != null) {
                mGraphicLayer.removeFocusGraphic();
            }

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(mActualLength.getWindowToken(), 0);
        }

        // Each reshow starts from empty fields and reuses the graphic created in init rather than
        // making a new one.
        if (!hidden) {
            mName.setText("");
            mActualLength.setText("");
            mGraphicLayer.addFocusGraphic(mCalibration);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Labels are reloaded from resources so they follow the new configuration, such as a
        // changed language.
        mTextMagnification.setText(R.string.str_calib_magnification);
        mTextActualLength.setText(R.string.str_calib_actlength);
        mTextUnit.setText(R.string.str_calib_unit);
        mBtnCali.setText(R.string.str_calib_accept);
        mBtnCancel.setText(R.string.str_btn_cancel);
    }
}
