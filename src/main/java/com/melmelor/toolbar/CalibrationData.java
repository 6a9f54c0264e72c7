/*
 * Keeps a list of calibration items and the selected index, loading them from SharedPreferences
 * and writing them back. Index 0 always holds a default item, which is not saved. The constructor
 * reads the count, then each item's name, then its scale and unit by name. addItem and deleteItem
 * change only memory, so saveToSharedPreference must run to keep changes.
 */
package com.melmelor.toolbar;

import android.content.SharedPreferences;

import com.melmelor.toupview.popWindow.CalibrationItem;

import java.util.ArrayList;
import java.util.List;

public class CalibrationData {

    public List<CalibrationItem> mCaliArray;
    /**
     * Counts stored items only, so mCaliArray.size() is mCaliCount + 1.
     */
    public int mCaliCount;
    public int mCaliIndex;
    private final SharedPreferences mSharedPreferences;

    CalibrationData(SharedPreferences sharedPreference) {
        mSharedPreferences = sharedPreference;
        mCaliCount = mSharedPreferences.getInt("cali_count", 0);
        mCaliArray = new ArrayList<>();

        // index 0 holds the default item; stored items follow from index 1
        mCaliArray.add(new CalibrationItem());
        for (int i = 0; i < mCaliCount; i++) {
            String itemName = mSharedPreferences.getString("item_" + i, "NA");
            // Scale and unit keys are built from the item name, so items sharing a name share
            // these values.
            float tmpScale = mSharedPreferences.getFloat(itemName + "_scale", 1f);
            int unit = mSharedPreferences.getInt(itemName + "_unit", 0);
            CalibrationItem item = new CalibrationItem(itemName, unit, tmpScale);
            mCaliArray.add(item);
        }
        mCaliIndex = mSharedPreferences.getInt("Config_CaliIndex", 0);
    }

    public CalibrationItem getCalibrationItem() {
        return mCaliArray.get(mCaliIndex);
    }

    public void addItem(CalibrationItem calibrationItem) {
        mCaliCount++;
        mCaliArray.add(calibrationItem);
        // Selects the new item: with 2 stored items the list grows to 4 entries and the index
        // becomes 3.
        mCaliIndex = mCaliArray.size() - 1;
    }

    public void deleteItem(int deletePosition) {
        // The bound is mCaliCount because the last stored item sits at list index mCaliCount.
        if (deletePosition < 0 || deletePosition > mCaliCount)
            return;

        mCaliArray.remove(deletePosition);
        mCaliCount--;

        // Keeps the same item selected: with index 3, deleting position 1 moves the index to 2.
        if (mCaliIndex > deletePosition) {
            mCaliIndex--;
        } else if (mCaliIndex == deletePosition) {
            //delete the present index, change the index
            mCaliIndex = 0;
        }
    }

    public void saveToSharedPreference(){
        SharedPreferences.Editor editorP = mSharedPreferences.edit();

        editorP.putInt("cali_count", mCaliCount).apply();
        editorP.putInt("Config_CaliIndex", mCaliIndex).commit();
        for (int i = 0; i < mCaliCount; i++) {
            // Adds 1 to skip the default item at index 0, matching the item_i keys read in the
            // constructor.
            String itemName =  mCaliArray.get(i + 1).name;
            editorP.putString("item_" + i, itemName).commit();
            int unit =  mCaliArray.get(i + 1).unit;
            editorP.putInt(itemName + "_unit", unit).commit();
            float tmpScale =  mCaliArray.get(i + 1).tmpScale;
            editorP.putFloat(itemName + "_scale", tmpScale).commit();
        }
    }

}
