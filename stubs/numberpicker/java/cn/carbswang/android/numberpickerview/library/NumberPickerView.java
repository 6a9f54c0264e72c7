package cn.carbswang.android.numberpickerview.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * Stand-in for the NumberPickerView library, which no package registry serves: a small working
 * number picker on Android's own NumberPicker (scroll or tap to pick, setValue in code). It offers
 * the members AddCalibrationPanel calls: setDisplayedValues, setMinValue, setMaxValue, getValue.
 */
public class NumberPickerView extends NumberPicker {
    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
