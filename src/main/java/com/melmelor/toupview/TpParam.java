package com.melmelor.toupview;

/**
 * One camera parameter as the panels use it: range, default, current value and whether the camera
 * offers it. A slider position maps back to the value as icurPos * fcoef + imin.
 */
public class TpParam {
    public int imax;
    public int imin;
    public int idefault;
    public int icurValue;
    public int icurPos;
    public float fcoef = 1.0f;
    public boolean bisAble;

    public void calcuPos() {
        icurPos = Math.round((icurValue - imin) / fcoef);
    }
}
