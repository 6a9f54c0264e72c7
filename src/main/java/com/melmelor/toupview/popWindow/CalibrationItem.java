/*
 * Holds one saved calibration: its name, a unit code and the drawn length per unit; the empty
 * constructor gives NA, 0 and 1.
 */
package com.melmelor.toupview.popWindow;

public class CalibrationItem {
    public String name;
    public int unit;
    public float tmpScale;

    public CalibrationItem() {
        this.name = "NA";
        unit = 0;
        tmpScale = 1;
    }

    public CalibrationItem(String name, int unit, float tmpScale) {
        this.name = name;
        this.unit = unit;
        this.tmpScale = tmpScale;
    }
}
