/*
 * Base fragment for camera-setting pop-up panels, holding shared static state: feature flags, save
 * settings and TpParam objects cached from TpLib by initParam. Parameter ids use the TOUPNAM
 * numbering. When needMap is set, convertMap and invertMap translate them to and from the TOUPSAM
 * numbering through the bidirectional paraMap. As a PanelSeekbar listener, it raises the shared
 * mBTouched flag while a slider moves and clears it when a drag ends. Showing the fragment
 * refreshes parameters if the camera library is alive, and hiding it drops the handler that notify
 * posts to.
 */
package com.melmelor.toupview.popWindow;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.TouchDelegate;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.melmelor.toupview.TpLib;
import com.melmelor.toupview.TpParam;

public class PopPanel extends Fragment implements PanelSeekbar.SeekbarListener {

    /**
     * TOUPNAM parameter ids, used as keys by initParam, getParam and paraMap. They share numeric
     * values with the TOUPSAM set below (0x01 is both EXPOTIME and AE), so an int alone does not
     * say which numbering it follows.
     */
    public static final int TOUPNAM_PARA_EXPOTIME = 0x01;
    public static final int TOUPNAM_PARA_AGAIN = 0x02;
    public static final int TOUPNAM_PARA_AEXPOTARGET = 0x03;
    public static final int TOUPNAM_PARA_TEMP = 0x04;
    public static final int TOUPNAM_PARA_TINT = 0x05;
    public static final int TOUPNAM_PARA_CONTRAST = 0x06;
    public static final int TOUPNAM_PARA_HUE = 0x07;
    public static final int TOUPNAM_PARA_SATURATION = 0x08;
    public static final int TOUPNAM_PARA_BRIGHTNESS = 0x09;
    public static final int TOUPNAM_PARA_GAMMA = 0x0a;
    public static final int TOUPNAM_PARA_AEXPO = 0x0b;
    public static final int TOUPNAM_PARA_AWB = 0x0c;
    public static final int TOUPNAM_PARA_BINSKIP = 0x0d;
    public static final int TOUPNAM_PARA_HZ = 0x0e;
    public static final int TOUPNAM_PARA_LOWLIGHTCOMPENSATION = 0x11;
    public static final int TOUPNAM_PARA_SHARPNESS = 0x12;
    public static final int TOUPNAM_PARA_WBREDGAIN = 0x13;
    public static final int TOUPNAM_PARA_WBGREENGAIN = 0x14;
    public static final int TOUPNAM_PARA_WBBLUEGAIN = 0x15;
    public static final int TOUPNAM_PARA_DENOISE = 0x16;
    public static final int TOUPNAM_PARA_STA = 0x17;
    public static final int TOUPNAM_PARA_WBROILEFT = 0x20;
    public static final int TOUPNAM_PARA_WBROITOP = 0x21;
    public static final int TOUPNAM_PARA_WBROIWIDTH = 0x22;
    public static final int TOUPNAM_PARA_WBROIHEIGHT = 0x23;
    public static final int TOUPNAM_PARA_VFLIP = 0x24;
    public static final int TOUPNAM_PARA_HFLIP = 0x25;
    /**
     * TINT, BINSKIP, STA and these two local flip ids have no paraMap entry, so convertMap returns
     * -1 for them when needMap is true.
     */
    public static final int TOUPNAM_PARA_VFLIP_LOCAL = 0x81;
    public static final int TOUPNAM_PARA_HFLIP_LOCAL = 0x82;
    /**
     * TOUPSAM parameter ids, the values of paraMap. invertMap turns them back into TOUPNAM ids.
     */
    public static final int TOUPSAM_PARA_AE = 0x01;
    public static final int TOUPSAM_PARA_AE_PRIORITY = 0x02;
    public static final int TOUPSAM_PARA_EXPTARGET = 0x03;
    public static final int TOUPSAM_PARA_EXPTIME = 0x04;
    public static final int TOUPSAM_PARA_AWB = 0x05;
    public static final int TOUPSAM_PARA_TEMP = 0x06;
    public static final int TOUPSAM_PARA_AWB_COMPO = 0x07;
    public final static int TOUPSAM_PARA_WBBLUE = 0x08;
    public final static int TOUPSAM_PARA_WBGREEN = 0x09;
    public final static int TOUPSAM_PARA_WBRED = 0x0a;
    public final static int TOUPSAM_PARA_BACKLIGHT = 0x0b;
    public final static int TOUPSAM_PARA_CHROME = 0x0c;
    public final static int TOUPSAM_PARA_HUE = 0x0d;
    public static final int TOUPSAM_PARA_HUE_AUTO = 0x0e;
    public final static int TOUPSAM_PARA_SATURATION = 0x0f;
    public final static int TOUPSAM_PARA_BRIGHTNESS = 0x10;
    public final static int TOUPSAM_PARA_CONTRAST = 0x11;
    public static final int TOUPSAM_PARA_CONTRAST_AUTO = 0x12;
    public static final int TOUPSAM_PARA_GAMMA = 0x13;
    public static final int TOUPSAM_PARA_GAIN = 0x14;
    public static final int TOUPSAM_PARA_POWER = 0x15;
    public static final int TOUPSAM_PARA_SHARPNESS = 0x16;
    public static final int TOUPSAM_PARA_DENOISE = 0x17;
    public static final int TOUPSAM_PARA_VFLIP = 0x18;
    public static final int TOUPSAM_PARA_HFLIP = 0x19;
    public static final int TOUPSAM_PARA_AEROILEFT = 0x1a;
    public static final int TOUPSAM_PARA_AEROITOP = 0x1b;
    public static final int TOUPSAM_PARA_AEROIRIGHT = 0x1c;
    public static final int TOUPSAM_PARA_AEROIBOTTOM = 0x1d;
    public static final int TOUPSAM_PARA_AWBROILEFT = 0x1e;
    public static final int TOUPSAM_PARA_AWBROITOP = 0x1f;
    public static final int TOUPSAM_PARA_AWBROIRIGHT = 0x20;
    public static final int TOUPSAM_PARA_AWBROIBOTTOM = 0x21;
    /**
     * Selects whether ids are translated. While false, convertMap and invertMap both return their
     * argument unchanged.
     */
    public static boolean needMap = false;
    // maps TOUPNAM parameter ids to TOUPSAM parameter ids
    public static BiMap<Integer, Integer> paraMap = HashBiMap.create();

    /**
     * Shared settings. Because they are static, every panel instance sees the same values and they
     * outlive any single fragment.
     */
    public static boolean mBVFlip = false;
    public static boolean mBHFlip = false;
    public static boolean mBAutoWB = false;
    public static boolean mBAutoExp = false;
    public static boolean mBSaveWithLayer = true;
    public static boolean mBSaveWithBurn = false;
    public static int mIFrequence = 0x02;
    public static boolean mBLowLight = false;

    /**
     * Cached parameter descriptors, filled by initParam and null until it runs.
     */
    public static TpParam mSharpnessParam;
    public static TpParam mDenoiseParam;
    public static TpParam mTempParam;
    public static TpParam mTintParam;
    public static TpParam mGainParam;
    public static TpParam mExptimeParam;
    public static TpParam mTargetParam;
    public static TpParam mWbrParam;
    public static TpParam mWbgParam;
    public static TpParam mWbbParam;
    public static String mStrImgPrefix = "IMG";
    /**
     * Raised by onSeekbarStart and onSeekbarChange, and cleared by onSeekbarStop and destroy. A
     * plus or minus press on a PanelSeekbar reaches onSeekbarChange with no stop callback, so the
     * flag then stays raised until a later drag ends or destroy runs.
     */
    static boolean mBTouched = false;
    public static TpParam mBrightnessParam;
    public static TpParam mContrastParam;
    public static TpParam mHueParam;
    public static TpParam mSaturationParam;
    public static TpParam mGammaParam;
    public static int mIImgSaveType = 1;
    public static int mIImgSaveFormat = 0;
    public static int mIImgIndex = 0;
    /**
     * Created lazily by initParam. isPlaying treats null as not playing.
     */
    static TpLib mLib = null;
    /**
     * Per-instance target for notify. It is null by default and reset to null by onHide, which
     * makes notify do nothing.
     */
    Handler mNotifyHandler = null;

    static {
        // A BiMap rejects a value already bound to another key, so each TOUPSAM id can appear only
        // once. All 24 entries here use distinct values, which lets invertMap look them up in
        // reverse.
        paraMap.put(TOUPNAM_PARA_LOWLIGHTCOMPENSATION, TOUPSAM_PARA_BACKLIGHT);
        paraMap.put(TOUPNAM_PARA_SHARPNESS, TOUPSAM_PARA_SHARPNESS);
        paraMap.put(TOUPNAM_PARA_WBREDGAIN, TOUPSAM_PARA_WBRED);
        paraMap.put(TOUPNAM_PARA_WBGREENGAIN, TOUPSAM_PARA_WBGREEN);
        paraMap.put(TOUPNAM_PARA_WBBLUEGAIN, TOUPSAM_PARA_WBBLUE);
        paraMap.put(TOUPNAM_PARA_DENOISE, TOUPSAM_PARA_DENOISE);
        paraMap.put(TOUPNAM_PARA_EXPOTIME, TOUPSAM_PARA_EXPTIME);
        paraMap.put(TOUPNAM_PARA_AGAIN, TOUPSAM_PARA_GAIN);
        paraMap.put(TOUPNAM_PARA_AEXPOTARGET, TOUPSAM_PARA_EXPTARGET);
        paraMap.put(TOUPNAM_PARA_TEMP, TOUPSAM_PARA_TEMP);
        paraMap.put(TOUPNAM_PARA_CONTRAST, TOUPSAM_PARA_CONTRAST);
        paraMap.put(TOUPNAM_PARA_HUE, TOUPSAM_PARA_HUE);
        paraMap.put(TOUPNAM_PARA_SATURATION, TOUPSAM_PARA_SATURATION);
        paraMap.put(TOUPNAM_PARA_BRIGHTNESS, TOUPSAM_PARA_BRIGHTNESS);
        paraMap.put(TOUPNAM_PARA_GAMMA, TOUPSAM_PARA_GAMMA);
        paraMap.put(TOUPNAM_PARA_AEXPO, TOUPSAM_PARA_AE);
        paraMap.put(TOUPNAM_PARA_AWB, TOUPSAM_PARA_AWB);
        paraMap.put(TOUPNAM_PARA_HZ, TOUPSAM_PARA_POWER);
        paraMap.put(TOUPNAM_PARA_WBROILEFT, TOUPSAM_PARA_AWBROILEFT);
        paraMap.put(TOUPNAM_PARA_WBROITOP, TOUPSAM_PARA_AWBROITOP);
        paraMap.put(TOUPNAM_PARA_WBROIWIDTH, TOUPSAM_PARA_AWBROIRIGHT);
        paraMap.put(TOUPNAM_PARA_WBROIHEIGHT, TOUPSAM_PARA_AWBROIBOTTOM);
        paraMap.put(TOUPNAM_PARA_VFLIP, TOUPSAM_PARA_VFLIP);
        paraMap.put(TOUPNAM_PARA_HFLIP, TOUPSAM_PARA_HFLIP);
    }

    public static int convertMap(int para) {
        if (needMap) {
            // With needMap set, SHARPNESS 0x12 gives TOUPSAM 0x16, while TINT 0x05 has no entry
            // and gives -1. The -1 marks an id with no counterpart.
            Integer map = paraMap.get(para);
            return map == null ? -1 : map;
        }
        return para;
    }

    public static int invertMap(int para) {
        if (needMap) {
            // Uses the reverse view of the same map, so 0x16 yields 0x12. Ids with no entry give
            // -1.
            Integer map = paraMap.inverse().get(para);
            return map == null ? -1 : map;
        }
        return para;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run before getParam can return anything but null. It passes TOUPNAM ids straight to
     * TpLib without convertMap, and reassigns every cached descriptor on each call.
     */
    public static void initParam() {
        if (mLib == null) {
            mLib = TpLib.getInstance();
        }
        mExptimeParam = mLib.getParam(TOUPNAM_PARA_EXPOTIME);
        mGainParam = mLib.getParam(TOUPNAM_PARA_AGAIN);
        mTargetParam = mLib.getParam(TOUPNAM_PARA_AEXPOTARGET);
        mSharpnessParam = mLib.getParam(TOUPNAM_PARA_SHARPNESS);
        mDenoiseParam = mLib.getParam(TOUPNAM_PARA_DENOISE);
        mWbrParam = mLib.getParam(TOUPNAM_PARA_WBREDGAIN);
        mWbgParam = mLib.getParam(TOUPNAM_PARA_WBGREENGAIN);
        mWbbParam = mLib.getParam(TOUPNAM_PARA_WBBLUEGAIN);
        mTempParam = mLib.getParam(TOUPNAM_PARA_TEMP);
        mTintParam = mLib.getParam(TOUPNAM_PARA_TINT);
        mBrightnessParam = mLib.getParam(TOUPNAM_PARA_BRIGHTNESS);
        mSaturationParam = mLib.getParam(TOUPNAM_PARA_SATURATION);
        mHueParam = mLib.getParam(TOUPNAM_PARA_HUE);
        mContrastParam = mLib.getParam(TOUPNAM_PARA_CONTRAST);
        mGammaParam = mLib.getParam(TOUPNAM_PARA_GAMMA);
    }

    /**
     * Only clears the touch flag. The cached parameters and mLib are kept.
     */
    public static void destroy() {
        mBTouched = false;
    }


    /**
     * Reads the static cache, so all instances get the same objects. Ids with no case here, such
     * as AEXPO or AWB, yield null, and so does any id before initParam has run.
     */
    public  TpParam getParam(int param) {
        TpParam tpParam = null;
        switch (param) {
            case TOUPNAM_PARA_EXPOTIME:
                tpParam = mExptimeParam;
                break;
            case TOUPNAM_PARA_AGAIN:
                tpParam = mGainParam;
                break;
            case TOUPNAM_PARA_AEXPOTARGET:
                tpParam = mTargetParam;
                break;
            case TOUPNAM_PARA_SHARPNESS:
                tpParam = mSharpnessParam;
                break;
            case TOUPNAM_PARA_DENOISE:
                tpParam = mDenoiseParam;
                break;
            case TOUPNAM_PARA_WBREDGAIN:
                tpParam = mWbrParam;
                break;
            case TOUPNAM_PARA_WBGREENGAIN:
                tpParam = mWbgParam;
                break;
            case TOUPNAM_PARA_WBBLUEGAIN:
                tpParam = mWbbParam;
                break;
            case TOUPNAM_PARA_TEMP:
                tpParam = mTempParam;
                break;
            case TOUPNAM_PARA_TINT:
                tpParam = mTintParam;
                break;
            case TOUPNAM_PARA_BRIGHTNESS:
                tpParam = mBrightnessParam;
                break;
            case TOUPNAM_PARA_SATURATION:
                tpParam = mSaturationParam;
                break;
            case TOUPNAM_PARA_HUE:
                tpParam = mHueParam;
                break;
            case TOUPNAM_PARA_CONTRAST:
                tpParam = mContrastParam;
                break;
            case TOUPNAM_PARA_GAMMA:
                tpParam = mGammaParam;
                break;
        }
        return tpParam;
    }

    /**
     * object becomes msg.what, and progress is stored under DATA next to a NOTIFY flag set to
     * true. Nothing is sent while mNotifyHandler is null, for example after onHide.
     */
    public void notify(int object, int progress) {
        if (null != mNotifyHandler) {
            Message msg = mNotifyHandler.obtainMessage();
            msg.what = object;
            Bundle data = new Bundle();
            data.putBoolean("NOTIFY", true);
            data.putInt("DATA", progress);
            msg.setData(data);
            mNotifyHandler.sendMessage(msg);
        }
    }


    void setPause(){
        mBTouched = true;
    }

    void setResume(){
        mBTouched = false;
    }

    /**
     * Maps a stored bar position to a parameter value as icurPos times fcoef plus imin. The (int)
     * cast then drops any fraction: position 50 with coefficient 0.5 and minimum 10 gives 35.
     */
    int posToValue(TpParam param) {
        return (int) (param.icurPos * param.fcoef + param.imin);
    }

    /**
     * False when initParam has never created mLib. Otherwise it returns whatever TpLib reports
     * through IsAlive.
     */
    boolean isPlaying() {
        return mLib != null && mLib.IsAlive();
    }

    @Override
    public void onSeekbarStart(int key, int value) {
        setPause();
    }

    /**
     * Raised again on every change, not only at start, so changes made with the plus and minus
     * buttons also set the flag.
     */
    @Override
    public void onSeekbarChange(int key, int value) {
        setPause();
    }

    @Override
    public void onSeekbarStop(int key, int value) {
        setResume();
    }

    public void init() {
    }

    public void onLanguageChanges() {
    }

    /**
     * Skips refreshParam when the library is absent or not alive. mNotifyHandler is not restored
     * here.
     */
    protected void onShow() {
        if (isPlaying()) {
            refreshParam();
        }
    }

    protected void onHide() {
        mNotifyHandler = null;
    }

    /**
     * Empty here. onShow calls it only while the library is alive.
     */
    protected void refreshParam() {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            onHide();
        } else {
            onShow();
        }
    }

    /**
     * Grows the touch area of view by dp on every side. Bounds come from getLeft and getTop, which
     * are relative to view's parent and are zero before layout, and the amount is applied as
     * pixels as given. For example, a 48 by 48 view at left 100, top 40 with dp 10 gives the rect
     * 90, 30, 158, 98. A View holds one TouchDelegate, so a second call on the same parent
     * replaces the first.
     */
    public static void expandButton(View parent, View view, int dp) {
        Rect rect = new Rect();
        rect.left = view.getLeft();
        rect.top = view.getTop();
        rect.bottom = rect.top + view.getHeight();
        rect.right = rect.left + view.getWidth();
        rect.left -= dp;
        rect.top -= dp;
        rect.bottom += dp;
        rect.right += dp;

        parent.setTouchDelegate(new TouchDelegate(rect, view));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onLanguageChanges();
    }
}
