/*
 * Runs the live preview screen for one camera. It opens the camera through TpLib and draws frames
 * in a GL view (TpView), with a GraphicLayer overlay on top that is kept on the same scale and
 * translation. Touch, pinch, tap and long-press gestures move the view and overlay together and
 * drive a magnifier. Adjustment panels are fragments shown one at a time in a container, and
 * stills and videos are captured and inserted into the media store. Settings live in static
 * PopPanel fields; they are restored from SharedPreferences when the view is created and saved on
 * hide. onShow and onHide pair with resume/pause and hidden changes, and mViewState guards them so
 * each runs once per transition.
 */
package com.melmelor.toupview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Size;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melmelor.KeyBoardHeightProvider;
import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.PanelContainer;
import com.melmelor.camlist.CamListItem;
import com.melmelor.camlist.CamListPage;
import com.melmelor.file.ImageManager;
import com.melmelor.file.TpExifManager;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toolbar.MagnifierView;
import com.melmelor.toolbar.ToolButtonView;
import com.melmelor.toupview.popWindow.AWBPanel;
import com.melmelor.toupview.popWindow.AddCalibrationPanel;
import com.melmelor.toupview.popWindow.CalibrationPanel;
import com.melmelor.toupview.popWindow.ColorPanel;
import com.melmelor.toupview.popWindow.ExpPanel;
import com.melmelor.toupview.popWindow.FlipPanel;
import com.melmelor.toupview.popWindow.LLExpPanel;
import com.melmelor.toupview.popWindow.LightPanel;
import com.melmelor.toupview.popWindow.MiscPanel;
import com.melmelor.toupview.popWindow.OptionPanel;
import com.melmelor.toupview.popWindow.PopPanel;
import com.melmelor.toupview.popWindow.PropPanel;
import com.melmelor.toupview.popWindow.RGBWBPanel;
import com.melmelor.toupview.popWindow.ROIWBPanel;
import com.melmelor.toupview.popWindow.ResolutionPanel;
import com.melmelor.toupview.popWindow.WBPanel;
import com.melmelor.util.Sync;
import com.melmelor.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * The fragment also serves as the 200 ms timer task posted on mTimerHandler, the pinch listener,
 * the touch listener of its root view, and the callback target of both calibration panels.
 */
public class ToupView extends Fragment implements Runnable, ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener, CalibrationPanel.CalibrationListener, AddCalibrationPanel.addCaliListener {
    private static final String TAG = ToupView.class.getSimpleName();
    /**
     * TOUPNAM values are single bits that getPpWb tests with a mask. The TOUPSAM values all carry
     * the 0x1000 bit, and getPpWb and getPpExp compare them with ==, so a TOUPSAM value with extra
     * bits set matches none of them.
     */
    public static final int TOUPNAM_FLAG_WIFI_AP = 0x01;
    public static final int TOUPNAM_FLAG_WIFI_STA = 0x02;
    public static final int TOUPNAM_FLAG_ETHERNET = 0x04;
    public static final int TOUPNAM_FLAG_CAPTURE = 0x08;
    public static final int TOUPNAM_FLAG_AWBCHECKMODE = 0x10;
    public static final int TOUPNAM_FLAG_UVC = 0x20;
    public static final int TOUPNAM_FLAG_WBGAIN = 0x40;
    public static final int TOUPNAM_FLAG_MULTICAST = 0x80;
    public static final int TOUPNAM_FLAG_AWBROI = 0x0800;
    public static final int TOUPSAM_FLAG_NORMAL = 0x1001;
    public static final int TOUPSAM_FLAG_OFFSET = 0x1000;
    public static final int TOUPSAM_FLAG_XCAM = 0x1002;
    public static final int TOUPSAM_FLAG_ALPHA = 0x1004;
    public static final int TOUPSAM_FLAG_4K = 0x1008;
    public static final int TOUPSAM_FLAG_XU = 0x1010;

    /**
     * Static, so it is shared by every instance; newInstance overwrites it. The value "CameraDemo"
     * selects the demo bitmap path in the GL create listener and changes the check in LostTest.
     */
    public static String mCameraID = "CameraDemo";
    /**
     * Set only by newInstance, so it must be set before onCreateView: restorePrefs, savePrefs and
     * LostTest all read it.
     */
    private static CamListItem mCameraItem;

    private PanelPicker mPanelPicker;
    private View mToupview;
    private Context mContext = null;
    private ImageManager mImageManager;

    private FlingButton mBtnCapture, mBtnRecord;

    private boolean mBRecording = false;
    /**
     * True while the capture button is the one on screen; doChange flips it each time it swaps the
     * capture and record buttons.
     */
    private boolean mBCapture = true;
    private String mImageName;
    private String mVideoName;
    /**
     * Set when a snapshot starts and cleared only by the 1442 or 1443 result in finishCapture;
     * while it is set, further capture clicks and stray results are ignored.
     */
    private boolean mStartCapture = false;

    /**
     * mTime holds the elapsed recording time in ms. startRecordTimer subtracts it from the start
     * time so the clock continues from that value, and switchRecordStatus resets it to 0.
     */
    private long mStartTime, mTime = 0;
    /**
     * The one panel fragment currently shown; showPanel sets it and hideActivePanel hides it and
     * sets it back to null.
     */
    private Fragment ppActive = null;
    private KeyBoardHeightProvider keyBoardHeightProvider = null;

    private GestureDetector mGesture = null;
    private Handler mTimerHandler = null;
    /**
     * Given to mLib in onCreate as the preview handler, and used here to post the record and
     * capture result codes 1438 to 1443.
     */
    private Handler mHandler = new TpHandler(this);
    private PanelContainer mLeftbar = null, mRightbar = null;
    private ToolButtonView mToolButtonView = null;
    private TpView mGlView = null;
    private GraphicLayer mGraphicLayer = null;
    private ToupViewListener mListener;
    private TextView tvTimer = null;
    private TpLib mLib = null;
    /**
     * Lower and upper bounds for the GL view scale, enforced in onScale.
     */
    private float mInitScale = TpView.MIN_SCALE, mMaxScale = TpView.MAX_SCALE;
    /**
     * The last touch position and the id of the pointer being tracked for a one-finger pan; -1
     * means none, so the next move only re-bases the position.
     */
    private PointF downPoint = new PointF();
    private int touchPointID = -1;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Last frame size passed to update(int, int); it is used to skip unchanged sizes and is shown
     * in the FPS text.
     */
    private int mWidth = 0, mHeight = 0;
    /**
     * Static, so the magnifier view and its show flag are shared by every instance of this
     * fragment.
     */
    public static MagnifierView mMagnifierView;
    public static boolean mBShowMagnifier;

    public boolean mDispatchEvent = false;
    /**
     * Makes onShow and onHide idempotent, since both onResume/onPause and onHiddenChanged call
     * them for the same transition.
     */
    private TpConst.eState mViewState = TpConst.eState.STATE_UNCERTAIN;
    /**
     * Every snapshot is first written to this fixed path, then processed and inserted into the
     * media store under mImageName.
     */
    private final String mTempFilePath = MainActivity.mStrDefaultDir + File.separator + "000.jpg";


    /**
     * Computes the magnifier window in normalized device coordinates (-1..1, y up) for mLib and
     * moves the magnifier view. By default the window sits top-right: with a screen width of 1000
     * and a magnifier 250 wide, left = 1 - 0.5 = 0.5 and right = 1.
     */
    public void shiftMagnifier(float x, float y) {
        float left = 1 - ((float) mMagnifierView.getWidth() / (float) MainActivity.ScreenWidth) * 2;
        float right = 1;
        float bottom = 1 - ((float) mMagnifierView.getHeight() / (float) MainActivity.ScreenHeight) * 2;
        float top = 1;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMagnifierView.getLayoutParams();

        // The touch x is shifted by the left bar width when the bars show, so it can be compared
        // with bounds measured from the screen edge.
        if (mLeftbar.getVisibility() == View.VISIBLE)
            x += mLeftbar.getWidth();

        // When the finger is inside the top-right area the magnifier covers, the window moves to
        // the bottom-right so it does not hide the point being magnified. For example, with a
        // screen height of 1000 and a magnifier 250 high, bottom = -1 and top = -0.5.
        if (x < MainActivity.ScreenWidth && x > MainActivity.ScreenWidth - mMagnifierView.getWidth() && y >= 0 && y < mMagnifierView.getHeight()) {
            left = 1 - ((float) mMagnifierView.getWidth() / (float) MainActivity.ScreenWidth) * 2;
            bottom = -1;
            top = -1 + ((float) mMagnifierView.getHeight() / (float) MainActivity.ScreenHeight) * 2;
            if (params != null) {
                params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        } else {
            if (params != null) {
                params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
        }

        // With the bars showing, the right edge moves in by the right bar width and the left edge
        // moves out by the left bar width. With bars 100 wide on a 1000-wide screen, right = 0.8
        // and left = 0.5 - 0.2 = 0.3.
        if (mLeftbar.getVisibility() == View.VISIBLE) {
            left -= ((float) mLeftbar.getWidth() / (float) MainActivity.ScreenWidth) * 2;
            right = 1 - ((float) mRightbar.getWidth() / (float) MainActivity.ScreenWidth) * 2;
        }

        // With the bars hidden the view is aligned to the parent end; with them showing, that rule
        // is removed.
        if (mLeftbar.getVisibility() == View.VISIBLE)
            params.removeRule(RelativeLayout.ALIGN_PARENT_END);
        else
            params.addRule(RelativeLayout.ALIGN_PARENT_END);

        mMagnifierView.setLayoutParams(params);

        mLib.setMagnifierRect(left, right, top, bottom);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The library instance is fetched once. The preview handler is set here so its messages
        // reach mHandler before any view exists; releasePlayer clears it again.
        if (mLib == null)
            mLib = TpLib.getInstance();
        mLib.setPreviewHandler(mHandler);
    }

    /**
     * The camera goes into static fields rather than fragment arguments, so creating a new
     * instance changes the camera for every instance.
     */
    public static ToupView newInstance(CamListItem cam) {
        ToupView view = new ToupView();
        mCameraItem = cam;
        mCameraID = mCameraItem.getID();
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mToupview = inflater.inflate(R.layout.lyt_toupview, container, false);
        mToupview.setOnTouchListener(this);

        mContext = getContext();
        mImageManager = new ImageManager(mContext);
        // Must run before the resolution is chosen below, because it loads the saved size index
        // for this camera into mSizeIndex.
        restorePrefs();

        // If the camera cannot be opened, a warning is shown whose accept button asks the host to
        // handle the lost camera.
        if (!mLib.InitCamera(mCameraItem))
            warnExit();
        // The camera reports values (1415) from its first frames, before onShow re-reads them.
        PopPanel.initParam();

        findviews();
        keyBoardHeightProvider = new KeyBoardHeightProvider(getActivity());
        setListeners();
        registerGestureListener();

        // A saved index is used only if it fits the list. For example, a saved index of 5 with
        // three sizes is replaced by the camera's current index. With an empty list the saved
        // value is kept, and a value of -1 skips SetLiveSize.
        sizeList = mLib.GetSupportPreviewSize();
        rsProp.updateList(sizeList);
        if (sizeList.size() > 0 && (mSizeIndex < 0 || mSizeIndex >= sizeList.size())) {
            mSizeIndex = mLib.GetLiveSizeIndex();
        }
        if (mSizeIndex >= 0) {
            mLib.SetLiveSize(mSizeIndex);
            rsProp.changeActiveSize(mSizeIndex);
        }

        // The live size sizes both the overlay and the GL view. The overlay zoom is also given the
        // capture width, so drawn items can be mapped between the live and capture resolutions.
        Size size = mLib.GetLiveSize();
        initSize(size.getWidth(), size.getHeight());
        if (mGraphicLayer != null) {
            mGraphicLayer.setZoom(size.getWidth(), size.getHeight(), mLib.GetCaptureSize().x);
        }

        // The magnifier's size is known only after layout, so this waits for the first layout
        // pass. It removes itself so it runs once, then sets the default top-right window on the
        // GL view.
        mMagnifierView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mMagnifierView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float left = 1 - ((float) mMagnifierView.getWidth() / (float) MainActivity.ScreenWidth) * 2;
                float bottom = 1 - ((float) mMagnifierView.getHeight() / (float) MainActivity.ScreenHeight) * 2;
                mGlView.setMagnifierRect(left, 1, 1, bottom);
            }
        });

        return mToupview;
    }

    public void warnExit() {
        warnTipThenExit(R.string.str_open_cam_fail);
    }

    private void registerGestureListener() {
        // Builds the pinch and tap detectors that onTouch feeds with every event.
        mScaleGestureDetector = new ScaleGestureDetector(mContext, this);
        mGesture = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                TpConst.SHAPE_TYPE type = mGraphicLayer.getTopItemType();
                // If an overlay shape other than the focus graphic is on top, the tap hides that
                // shape. Otherwise it toggles both bars, and the host tab follows the bars' new
                // visibility.
                if (type != TpConst.SHAPE_TYPE.TYPE_NONE && type != TpConst.SHAPE_TYPE.TYPE_FOUCSGRAPHIC) {
                    mGraphicLayer.hideTopGraphic();
                } else {
                    mLeftbar.setVisibility(mLeftbar.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                    mRightbar.setVisibility(mRightbar.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                    if (mListener != null)
                        mListener.hideTab(mLeftbar.getVisibility() == View.VISIBLE);
                }
                return true;
            }

            @Override
            public void onLongPress(@NonNull MotionEvent e) {
                // Maps the press into overlay image space with invertPoints, then normalizes it
                // against the image bounds into a 0..1 fraction. For example, bounds from 100 to
                // 900 and a point at 500 give 0.5.
                float ex = e.getX(), ey = e.getY();
                shiftMagnifier(ex, ey);
                float[] pts = {ex, ey};
                pts = mGraphicLayer.invertPoints(pts);
                float tx = (pts[0] - mGraphicLayer.getBoundLeft()) / (mGraphicLayer.getBoundRight() - mGraphicLayer.getBoundLeft());
                float ty = (pts[1] - mGraphicLayer.getBoundTop()) / (mGraphicLayer.getBoundBottom() - mGraphicLayer.getBoundTop());
                mLib.setPressPt(tx, ty);
                // Setting mBShowMagnifier makes ACTION_MOVE in onTouch keep moving the magnifier;
                // ACTION_UP clears it.
                mMagnifierView.setVisibility(View.VISIBLE);
                mBShowMagnifier = true;
                update();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Both matrices are reset together so the overlay stays aligned with the video.
                mGlView.resetMatrix();
                mGraphicLayer.resetMatrix();
                return true;
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement ToupViewListener. Otherwise the cast fails and a
            // ClassCastException is thrown with a message naming the context.
            mListener = (ToupViewListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + "OnArticleSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the null checks before mListener calls skip callbacks after detach.
        mListener = null;
    }

    private void restorePrefs() {
        // The size index and the flip flags are keyed by the camera's tag, so each camera keeps
        // its own values. The other settings are shared by all cameras.
        SharedPreferences sp = MyApp.assistant.getConfig();
        PopPanel.mStrImgPrefix = sp.getString("Config_Prefx", PopPanel.mStrImgPrefix);
        PopPanel.mIImgSaveFormat = sp.getInt("Config_ImgFmt", PopPanel.mIImgSaveFormat);
        PopPanel.mIFrequence = sp.getInt("Config_fe", PopPanel.mIFrequence);
        PopPanel.mBSaveWithLayer = sp.getBoolean("Config_SaveWithLayer", PopPanel.mBSaveWithLayer);
        PopPanel.mBSaveWithBurn = sp.getBoolean("Config_SaveWithBurn", PopPanel.mBSaveWithBurn);
        mSizeIndex = sp.getInt(mCameraItem.getTag(), -1);
        PopPanel.mBVFlip = sp.getBoolean(mCameraItem.getTag() + "vFlip", false);
        PopPanel.mBHFlip = sp.getBoolean(mCameraItem.getTag() + "hFlip", false);

        // image_index defaults to -1; without recovering it from saved files names would repeat
        restorePrefsImageIndex(sp);
    }

    private void savePrefs() {
        // apply() writes in the background. The image index is stored so the next session's file
        // names continue from it.
        MyApp.assistant.getEditor()
                .putString("Config_Prefx", PopPanel.mStrImgPrefix)
                .putInt("Config_ImgType", PopPanel.mIImgSaveType)
                .putInt("Config_ImgFmt", PopPanel.mIImgSaveFormat)
                .putBoolean("Config_SaveWithLayer", PopPanel.mBSaveWithLayer)
                .putBoolean("Config_SaveWithBurn", PopPanel.mBSaveWithBurn)
                .putInt("Config_fe", PopPanel.mIFrequence)
                .putBoolean(mCameraItem.getTag() + "vFlip", PopPanel.mBVFlip)
                .putBoolean(mCameraItem.getTag() + "hFlip", PopPanel.mBHFlip)
                .putInt("image_index", PopPanel.mIImgIndex)
                .apply();
        // The size index is written only when known, so -1 never overwrites a camera's saved
        // resolution.
        if (mSizeIndex != -1) {
            MyApp.assistant.getEditor().putInt(mCameraItem.getTag(), mSizeIndex).apply();
        }
    }

    /**
     * Handles the lost-camera message. It warns only when all of these hold: the camera is not a
     * USB one (its detach is reported by the USB monitor, and it is never enumerated here);
     * mCameraID is not among the enumerated cameras; and either cameras were found or the ID is
     * not the demo one.
     */
    public void LostTest() {
        // EnumCams returns the number of cameras found; GetCamID is queried for each index from 0
        // to n - 1.
        int n = mLib.EnumCams();
        if ((n != 0 || !mCameraID.equals("CameraDemo")) && mCameraItem.getType() != CamListItem.CameraType.ToupSAM) {
            for (int i = 0; i < n; i++) {
                if (mLib.GetCamID(i).equals(mCameraID))
                    return;
            }
            // The callback is removed before warning, so further lost-camera messages are not
            // handled and do not stack more dialogs.
            mLib.setCamCallback(null);
            warnTipThenExit(R.string.str_error_connect);
        }
    }

    private void warnTipThenExit(int resID) {
        // Accepting the dialog asks the host to handle the lost camera; rejecting it does nothing
        // and leaves this screen open.
        MainActivity.Tip(getActivity(), resID, new MainActivity.OnWarnCallback() {
            @Override
            public void onAccept() {
                if (mListener != null)
                    mListener.handleLostEvent();
            }

            @Override
            public void onReject() {
            }
        });
    }

    @Override
    public void onResume() {
        // A hidden fragment is not shown here; it is shown later through onHiddenChanged.
        if (!isHidden())
            onShow();
        super.onResume();
    }

    private void onShow() {
        if (mViewState == TpConst.eState.STATE_SHOW)
            return;
        mViewState = TpConst.eState.STATE_SHOW;
        // Starts the timer loop; run reposts itself every 200 ms until onHide removes it.
        mTimerHandler.post(this);
        // Restores the timer text mode that onHide saved in preState.
        switchTvTimerState(preState);
        if (mLib != null && mLib.IsAlive()) {
            mGlView.onResume();

            // Restarting can fail. Only for a ToupSAM camera does failure show the replug warning.
            if (!mLib.RestartCamera() && mCameraItem.getType() == CamListItem.CameraType.ToupSAM)
                warnTipThenExit(R.string.str_replug_usb);

            // This callback is installed on every show and removed on hide, so lost-camera and
            // resolution messages are handled only while the screen is visible.
            mLib.setCamCallback(new Handler() {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    switch (msg.what) {
                        // camera lost handler
                        case 1411:
                            LostTest();
                            break;
                        // resolution changed
                        case 1417:
                            // The new index is read back from the library rather than taken from
                            // the message. msg.obj carries a Boolean that tells whether the switch
                            // worked.
                            mSizeIndex = mLib.GetLiveSizeIndex();
                            Size size = sizeList.get(mSizeIndex);
                            boolean ok = (Boolean) msg.obj;
                            if (ok) {
                                initSize(size.getWidth(), size.getHeight());
                                if (mGraphicLayer != null) {
                                    mGraphicLayer.setZoom(size.getWidth(), size.getHeight(), mLib.GetCaptureSize().x);
                                }
                                // Overlay items are deleted because they were placed against the
                                // old image size.
                                mGraphicLayer.deleteAllItem();
                                rsProp.changeActiveSize(mSizeIndex);
                                Toast.makeText(getContext(), size.toString(), Toast.LENGTH_SHORT).show();
                                // Flip and exposure are pushed again 50 ms after the switch, the
                                // same as on show.
                                Sync.delay(() -> setBackValue(), 50);
                            } else {
                                Toast.makeText(getContext(), R.string.str_res_erro, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }
            });
            // After a 50 ms delay the panel parameters are re-read from the camera, then the saved
            // flip and exposure values are written back.
            Sync.delay(() -> {
                PopPanel.initParam();
                setBackValue();
            }, 50);
        }
        update();
        // Posted so it runs after layout. If the add-calibration panel is showing, keyboard
        // tracking restarts so the panel container is lifted above the keyboard.
        mToupview.post(new Runnable() {
            @Override
            public void run() {
                //弹出键盘监听
                if (!ppAddCali.isHidden())
                    keyBoardHeightProvider.start();
            }
        });
        // rebind image layer
        mToolButtonView.bindGraphicLayer(mGraphicLayer, null);
        // Refreshes the tool buttons for the overlay's current top item.
        mToolButtonView.updateTopItem();
    }

    private void onHide() {
        if (mViewState == TpConst.eState.STATE_HIDE)
            return;
        mViewState = TpConst.eState.STATE_HIDE;
        // Stops the 200 ms timer loop.
        mTimerHandler.removeCallbacks(this);
        mListener.switchToLongClickMode(false);

        if (mLib != null && mLib.IsAlive()) {
            // An active recording is stopped, and its result goes to mHandler as 1439 or 1440.
            // Only when not recording is the timer mode saved, so the mode from before the
            // recording is kept.
            if (mBRecording) {
                boolean success = mLib.StopRecord();
                mHandler.sendEmptyMessage(success ? 1439 : 1440);
            } else {
                preState = tvState;
            }
            // The GL view and camera are paused, and the callback is removed so hidden screens
            // ignore camera messages.
            mGlView.onPause();
            mLib.PauseCamera();
            mLib.setCamCallback(null);
        }

        hideActivePanel();
        mPanelPicker.quitActiveIcon();
        // Saves settings on every hide, including the image index that was bumped by captures.
        savePrefs();

        if (mBRecording) {
            Toast toast = Toast.makeText(mContext.getApplicationContext(), getString(R.string.str_return_waring), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        if (rsProp.isShowing())
            rsProp.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isHidden())
            onHide();
    }

    @Override
    public void onDestroy() {
        // Releases the camera and clears the static panel state. The undo and redo stacks are
        // static, so they are emptied here to keep them from carrying into the next camera screen.
        releasePlayer();
        PopPanel.destroy();
        mGraphicLayer.updateSharedPreference();
        GraphicLayer.mCommandManager.clearRedo();
        GraphicLayer.mCommandManager.clearUndo();
        keyBoardHeightProvider.unregisterListener();
        keyBoardHeightProvider.stop();
        if (mListener != null)
            mListener.hideTab(true);
        super.onDestroy();
    }

    /**
     * Panel fragments, created once in findviews and shown in panelContainer through ppManager.
     */
    private PopPanel ppWb, ppExp, ppMisc, ppLight, ppColor, ppFlip;
    private CalibrationPanel ppCali;
    private AddCalibrationPanel ppAddCali;
    private PropPanel ppProp;
    private FragmentManager ppManager;
    private ResolutionPanel rsProp;
    private ImageButton hintUp, hintDown;
    /**
     * Index into sizeList of the active resolution; -1 means not yet known.
     */
    private int mSizeIndex = -1;

    private void findviews() {
        // The overlay must be found first: getPpWb may hand it to ROIWBPanel, and the panels
        // created below attach to it.
        mGraphicLayer = mToupview.findViewById(R.id.videographicview);
        getPpWb();
        getPpExp();
        ppMisc = new MiscPanel();
        ppColor = new ColorPanel();
        ppLight = new LightPanel();
        ppFlip = new FlipPanel();
        ppCali = new CalibrationPanel();
        ppProp = new PropPanel();
        // Created here, on the thread running onCreateView, which is where run is posted.
        mTimerHandler = new Handler();

        rsProp = new ResolutionPanel(mContext);
        rsProp.setAnimationStyle(R.style.LeftInLeftOutAnim);
        rsProp.setWidth(getResources().getDimensionPixelSize(R.dimen.camera_height));

        // Both calibration panels report back to this fragment through finishCali and
        // onAddCalibration.
        ppAddCali = AddCalibrationPanel.newInstance(mGraphicLayer);
        ppProp.attach(mGraphicLayer);
        ppCali.attach(this, mGraphicLayer);
        ppAddCali.attach(this);

        mMagnifierView = mToupview.findViewById(R.id.magnifier);
        mGlView = mToupview.findViewById(R.id.gl_view);
        // Runs when the GL renderer is created. For the demo camera with a bitmap, the bitmap
        // becomes the frame source and sets the image size and the overlay zoom.
        mGlView.setOnCreateListener(new TpRender.OnCreateListener() {
            @Override
            public void onCreate() {
                if (CamListPage.mBmpDemo != null && mCameraID.equals("CameraDemo")) {
                    mLib.setStaticBitmap(CamListPage.mBmpDemo);
                    initSize(CamListPage.mBmpDemo.getWidth(), CamListPage.mBmpDemo.getHeight());
                    if (mGraphicLayer != null)
                        mGraphicLayer.setZoom(CamListPage.mBmpDemo.getWidth(), CamListPage.mBmpDemo.getHeight(), CamListPage.mBmpDemo.getWidth());
                }
            }
        });

        tvTimer = mToupview.findViewById(R.id.text_mode);
        mToolButtonView = mToupview.findViewById(R.id.toolButtonView);
        // Message 0 hides the properties panel and any other value re-initializes it. Both cases
        // are ignored unless the panel is added and visible.
        mToolButtonView.setPanelPropHandler(new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if (!ppProp.isAdded())
                    return;
                if (!ppProp.isHidden()) {
                    if (msg.what == 0) {
                        ppManager.beginTransaction().hide(ppProp).commit();
                    } else
                        ppProp.init();
                }
            }
        });
        mToolButtonView.EnableCali(true);

        mLeftbar = mToupview.findViewById(R.id.leftBar);
        mRightbar = mToupview.findViewById(R.id.rightBar);
        panelContainer = mToupview.findViewById(R.id.panelContainer);
        RelativeLayout.LayoutParams reParams = (RelativeLayout.LayoutParams) panelContainer.getLayoutParams();
        reParams.alignWithParent = true;

        ppManager = getActivity().getSupportFragmentManager();
        mPanelPicker = mToupview.findViewById(R.id.toolScroller);
        RelativeLayout.LayoutParams toolScrollerLayoutParams = (RelativeLayout.LayoutParams) mPanelPicker.getLayoutParams();
        // The panel picker is made three button sizes high.
        toolScrollerLayoutParams.height = getResources().getDimensionPixelSize(R.dimen.network_btn_size) * 3;
        mPanelPicker.setLayoutParams(toolScrollerLayoutParams);

        mBtnCapture = mToupview.findViewById(R.id.btn_capture);
        mBtnRecord = mToupview.findViewById(R.id.btn_record);
        btnCalib = mToolButtonView.findViewById(R.id.btn_calibration);
        btnProp = mToolButtonView.findViewById(R.id.btn_prop);
        hintUp = mToupview.findViewById(R.id.hint_up);
        hintDown = mToupview.findViewById(R.id.hint_down);

        // The picker reports a panel index from 0 to 5 and whether it is selected. A selection
        // shows that panel; a deselection hides the active one. Other indices do nothing.
        mPanelPicker.setHandler(new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                Bundle data = msg.getData();
                int idx = data.getInt("panel_index");
                boolean selected = data.getBoolean("selected");
                if (selected) {
                    switch (idx) {
                        case 0:
                            showPanel(ppWb);
                            break;
                        case 1:
                            showPanel(ppExp);
                            break;
                        case 2:
                            showPanel(ppColor);
                            break;
                        case 3:
                            showPanel(ppMisc);
                            break;
                        case 4:
                            showPanel(ppLight);
                            break;
                        case 5:
                            showPanel(ppFlip);
                            break;
                    }
                } else
                    hideActivePanel();
            }
        });

        ((FlipPanel) ppFlip).setFlipListener(new FlipPanel.FlipListener() {
            @Override
            public void flipGraphicLayer(int type) {
                mGraphicLayer.flip(type);
            }
        });
    }

    /**
     * Only an exact flag value of 33 or TOUPSAM_FLAG_NORMAL gets LLExpPanel. Because the test is
     * an equality, 33 with any extra bit set gets ExpPanel.
     */
    private void getPpExp() {
        int flags = mLib.GetFlag();
        if (33 == flags || flags == TOUPSAM_FLAG_NORMAL)
            ppExp = new LLExpPanel();
        else
            ppExp = new ExpPanel();
    }

    /**
     * Checks run in order and the first match wins. For example, flags 0x0860 get the ROI panel
     * even though the UVC and gain bits are also set, 0x40 alone gets RGBWBPanel, and 0x01 gets
     * WBPanel.
     */
    private void getPpWb() {
        int flags = mLib.GetFlag();
        if ((flags & TOUPNAM_FLAG_AWBROI) != 0 || flags == TOUPSAM_FLAG_4K || flags == TOUPSAM_FLAG_XU) {
            ppWb = ROIWBPanel.newInstance(mGraphicLayer);
        } else if ((flags & TOUPNAM_FLAG_UVC) != 0 || flags == TOUPSAM_FLAG_NORMAL) {
            ppWb = new AWBPanel();
        } else if ((flags & TOUPNAM_FLAG_WBGAIN) != 0 || flags == TOUPSAM_FLAG_XCAM || flags == TOUPSAM_FLAG_ALPHA) {
            ppWb = new RGBWBPanel();
        } else {
            ppWb = new WBPanel();
        }
    }

    private void setListeners() {
        mBtnCapture.setOnClickListener(onBtnCaptureClicked);
        // A fling on either button calls doChange, which swaps capture and record mode.
        mBtnCapture.setOnFlingListener(new FlingButton.OnFlingListener() {
            @Override
            public void onFling() {
                doChange();
            }
        });
        mBtnCapture.setFlingDirect(0);

        mBtnRecord.setOnClickListener(onBtnRecordClicked);
        mBtnRecord.setOnFlingListener(new FlingButton.OnFlingListener() {
            @Override
            public void onFling() {
                doChange();
            }
        });
        mBtnRecord.setFlingDirect(1);

        btnCalib.setOnClickListener(onPanelPickerClick);
        btnProp.setOnClickListener(onPanelPickerClick);
        keyBoardHeightProvider.setKeyBoardHeightListener(keyBoardHeightListener);
        // Each list row's tag is its size index, and choosing the current index does nothing.
        // mSizeIndex is not set here; it is read back from the library when the resolution-changed
        // message arrives.
        rsProp.setListener(v -> {
            int sizeIndex = (int) v.getTag();
            if (sizeIndex == mSizeIndex)
                return;
            if (mLib.IsAlive())
                mLib.SetLiveSize(sizeIndex);
            rsProp.dismiss();
        });

        // left fps info
        mToupview.findViewById(R.id.btn_info).setOnClickListener(v -> {
            // While a recording is running, the timer keeps showing the time. The choice is stored
            // in preState instead and applied when recording ends.
            boolean actived = !v.isActivated();
            if (tvState == ViewState.VIDEO)
                preState = actived ? ViewState.FPS : ViewState.HIDE;
            else
                switchTvTimerState(actived ? ViewState.FPS : ViewState.HIDE);
            v.setActivated(actived);
        });
    }

    /**
     * Writes the static flip flags as 0 or 1, and the exposure time and analog gain held in ppWb's
     * parameter table, back to the camera.
     */
    private void setBackValue() {
        mLib.SetValue(PopPanel.TOUPNAM_PARA_HFLIP, PopPanel.mBHFlip ? 1 : 0);
        mLib.SetValue(PopPanel.TOUPNAM_PARA_VFLIP, PopPanel.mBVFlip ? 1 : 0);
        if (ppWb != null) {
            mLib.SetValue(PopPanel.TOUPNAM_PARA_EXPOTIME, ppWb.getParam(PopPanel.TOUPNAM_PARA_EXPOTIME).icurValue);
            mLib.SetValue(PopPanel.TOUPNAM_PARA_AGAIN, ppWb.getParam(PopPanel.TOUPNAM_PARA_AGAIN).icurValue);
        }
    }

    public void showResolutionPanel(int xoff) {
        // The same offset is used for both x and y.
        rsProp.showAsDropDown(mLeftbar, xoff, xoff);
    }

    private void doChange() {
        // Ignored when no camera is alive or while recording, so the record button cannot be
        // swapped away mid-recording.
        if (isPlaying() && !mBRecording) {
            if (mBCapture) {
                mBtnCapture.setVisibility(View.GONE);
                mBtnRecord.setVisibility(View.VISIBLE);
                hintDown.setVisibility(View.VISIBLE);
                hintUp.setVisibility(View.INVISIBLE);
            } else {
                mBtnRecord.setVisibility(View.GONE);
                mBtnCapture.setVisibility(View.VISIBLE);
                hintDown.setVisibility(View.INVISIBLE);
                hintUp.setVisibility(View.VISIBLE);
            }
            mBCapture = !mBCapture;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both detectors see every event before the pan and magnifier handling below. Returning
        // true keeps the rest of the gesture coming to this listener.
        mGesture.onTouchEvent(event);
        mScaleGestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downPoint.set(event.getX(), event.getY());
                touchPointID = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE:
                // While the magnifier is up, a move retargets it with the same normalization as
                // onLongPress instead of panning.
                if (mBShowMagnifier) {
                    shiftMagnifier(event.getX(), event.getY());
                    float[] pts = {event.getX(0), event.getY(0)};
                    pts = mGraphicLayer.invertPoints(pts);
                    float px = (pts[0] - mGraphicLayer.getBoundLeft()) / (mGraphicLayer.getBoundRight() - mGraphicLayer.getBoundLeft());
                    float py = (pts[1] - mGraphicLayer.getBoundTop()) / (mGraphicLayer.getBoundBottom() - mGraphicLayer.getBoundTop());
                    mLib.setPressPt(px, py);
                    update();
                } else {
                    // More than one pointer means a pinch. Dropping the tracked id makes the next
                    // one-finger move re-base rather than jump.
                    if (event.getPointerCount() > 1) {
                        touchPointID = -1;
                    } else {
                        if (event.getPointerId(0) != touchPointID) {
                            touchPointID = event.getPointerId(0);
                            downPoint.set(event.getX(), event.getY());
                        } else {
                            // Deltas are incremental because downPoint is reset after each step. A
                            // move from (200,300) to (210,290) gives dx 10 and dy 10, since GL y
                            // points up.
                            float dx = event.getX() - downPoint.x;
                            float dy = downPoint.y - event.getY();    // reversed y-axis
                            mGlView.trans(dx, dy);
                            downPoint.set(event.getX(), event.getY());
                            // Clamps the GL translation and copies it into the overlay so the two
                            // stay aligned.
                            constrainTranslation();
                            update();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Any lift ends the magnifier and the pan tracking.
                mBShowMagnifier = false;
                mMagnifierView.setVisibility(View.INVISIBLE);
                touchPointID = -1;
                update();
                break;
        }
        return true;
    }

    /**
     * Hours are not wrapped. For example, 3,725,000 ms gives 1 h, 2 min, 5 s, which formats as
     * "01:02:05". Padding keeps only the last two digits, so 100 hours shows "00".
     */
    private String getFormatTime(long time) {
        long second = (time / 1000) % 60;
        long minute = (time / 1000 / 60) % 60;
        long hour = (time / 1000 / 60 / 60);
        String secondStr = ("00" + second).substring(("00" + second).length() - 2);
        String minuteStr = ("00" + minute).substring(("00" + minute).length() - 2);
        String hourStr = ("00" + hour).substring(("00" + hour).length() - 2);
        return new StringBuilder().append(hourStr).append(":").append(minuteStr).append(":").append(secondStr).toString();
    }

    private String getFormatFPS() {
        if (isPlaying()) {
            double fps = mLib.GetFps();
            // Gives text such as "1920x1080   fps:29.97", formatted with the default locale.
            return String.format("%dx%d   fps:%.2f", mWidth, mHeight, fps);
        } else
            return "";
    }

    @Override
    public void run() {
        // Reposts first, so the loop continues whatever happens below; in HIDE mode only the
        // repost runs.
        mTimerHandler.postDelayed(this, 200);
        switch (tvState) {
            case VIDEO:
                Date curDate = new Date();
                mTime = curDate.getTime() - mStartTime;
                tvTimer.setText(getFormatTime(mTime));
                break;
            case FPS:
                tvTimer.setText(getFormatFPS());
                break;
        }
    }

    public boolean isPlaying() {
        return mLib != null && mLib.IsAlive();
    }

    public void startRecordTimer() {
        mStartTime = new Date().getTime();
        // Backdating the start by mTime continues an earlier count; for example, mTime 5000 makes
        // the clock start at 00:00:05.
        mStartTime -= mTime;
    }

    public void releasePlayer() {
        mLib.ReleaseCamera();
        mLib.setPreviewHandler(null);
    }

    public void nativeNotify(int iEventID, int param) {
        // Each camera parameter report updates the owning panel's stored value and forwards a
        // panel-specific code to its notify. Auto exposure and auto white balance set only the
        // static flags.
        switch (iEventID) {
            case PopPanel.TOUPNAM_PARA_EXPOTIME:
                ppExp.getParam(PopPanel.TOUPNAM_PARA_EXPOTIME).icurValue = param;
                ppExp.notify(1387, param);
                break;
            case PopPanel.TOUPNAM_PARA_AGAIN:
                ppExp.getParam(PopPanel.TOUPNAM_PARA_AGAIN).icurValue = param;
                ppExp.notify(1388, param);
                break;
            case PopPanel.TOUPNAM_PARA_AEXPOTARGET:
                ppExp.getParam(PopPanel.TOUPNAM_PARA_AEXPOTARGET).icurValue = param;
                ppExp.notify(1386, param);
                break;
            case PopPanel.TOUPNAM_PARA_TEMP:
                ppWb.getParam(PopPanel.TOUPNAM_PARA_TEMP).icurValue = param;
                ppWb.notify(1384, param);
                break;
            case PopPanel.TOUPNAM_PARA_TINT:
                ppWb.getParam(PopPanel.TOUPNAM_PARA_TINT).icurValue = param;
                ppWb.notify(1385, param);
                break;
            case PopPanel.TOUPNAM_PARA_CONTRAST:
                ppColor.getParam(PopPanel.TOUPNAM_PARA_CONTRAST).icurValue = param;
                ppColor.notify(1392, param);
                break;
            case PopPanel.TOUPNAM_PARA_HUE:
                ppColor.getParam(PopPanel.TOUPNAM_PARA_HUE).icurValue = param;
                ppColor.notify(1389, param);
                break;
            case PopPanel.TOUPNAM_PARA_SATURATION:
                ppColor.getParam(PopPanel.TOUPNAM_PARA_SATURATION).icurValue = param;
                ppColor.notify(1390, param);
                break;
            case PopPanel.TOUPNAM_PARA_BRIGHTNESS:
                ppColor.getParam(PopPanel.TOUPNAM_PARA_BRIGHTNESS).icurValue = param;
                ppColor.notify(1391, param);
                break;
            case PopPanel.TOUPNAM_PARA_GAMMA:
                ppColor.getParam(PopPanel.TOUPNAM_PARA_GAMMA).icurValue = param;
                ppColor.notify(1393, param);
                break;
            case PopPanel.TOUPNAM_PARA_AEXPO:
                PopPanel.mBAutoExp = param != 0;
                ppExp.notify(1398, param);
                break;
            case PopPanel.TOUPNAM_PARA_AWB:
                PopPanel.mBAutoWB = param != 0;
                ppWb.notify(1397, param);
                break;
            case PopPanel.TOUPNAM_PARA_HZ:
                // The code is offset by the value, so each light mode gets its own code; for
                // example, param 1 sends 1400.
                ppLight.notify(1399 + param, param);
                break;
            case PopPanel.TOUPNAM_PARA_LOWLIGHTCOMPENSATION:
                // Low-light state is taken only while the tint parameter is unavailable.
                if (!ppWb.getParam(PopPanel.TOUPNAM_PARA_TINT).bisAble) {
                    PopPanel.mBLowLight = param != 0;
                    ppWb.notify(1404, param);
                }
                break;
            case PopPanel.TOUPNAM_PARA_SHARPNESS:
                ppMisc.getParam(iEventID).icurValue = param;
                ppMisc.notify(1405, param);
                break;
            case PopPanel.TOUPNAM_PARA_WBREDGAIN:
                ppWb.getParam(iEventID).icurValue = param;
                ppWb.notify(1407, param);
                break;
            case PopPanel.TOUPNAM_PARA_WBGREENGAIN:
                ppWb.getParam(iEventID).icurValue = param;
                ppWb.notify(1408, param);
                break;
            case PopPanel.TOUPNAM_PARA_WBBLUEGAIN:
                ppWb.getParam(iEventID).icurValue = param;
                ppWb.notify(1409, param);
                break;
            case PopPanel.TOUPNAM_PARA_DENOISE:
                ppMisc.getParam(iEventID).icurValue = param;
                ppMisc.notify(1406, param);
                break;
            // The camera-side and local flip reports both set the same static flag that
            // setBackValue later writes back.
            case PopPanel.TOUPNAM_PARA_HFLIP:
            case PopPanel.TOUPNAM_PARA_HFLIP_LOCAL:
                PopPanel.mBHFlip = param != 0;
                ppFlip.notify(1413, param);
                break;
            case PopPanel.TOUPNAM_PARA_VFLIP:
            case PopPanel.TOUPNAM_PARA_VFLIP_LOCAL:
                PopPanel.mBVFlip = param != 0;
                ppFlip.notify(1414, param);
                break;
        }
    }

    /**
     * What the timer text shows: nothing, size and frame rate, or the recording clock.
     */
    enum ViewState {
        HIDE,
        FPS,
        VIDEO
    }

    private ViewState tvState = ViewState.FPS;
    private FrameLayout panelContainer;
    private List<Size> sizeList;

    public void switchRecordStatus(int message) {
        // Only 1352 counts as a started recording; any other message is handled as a stop.
        boolean ok = (1352 == message);
        if (ok) {
            mBtnRecord.setActivated(true);
            // The current text mode is saved so it can be restored when the recording stops.
            preState = tvState;
            switchTvTimerState(ViewState.VIDEO);
            mBRecording = true;
        } else {
            mBtnRecord.setActivated(false);
            switchTvTimerState(preState);
            mBRecording = false;
            // On a background task, the finished video in the default directory is inserted into
            // the media store's video collection, the local copy is deleted, and a sync command is
            // run.
            Sync.submit(new Runnable() {
                @Override
                public void run() {
                    File videoFile = new File(MainActivity.mStrDefaultDir + File.separator + mVideoName);
                    if (videoFile.exists()) {
                        mImageManager.insert(videoFile, mVideoName, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        videoFile.delete();
                        Utils.execCommand("sh", "sync");
                    }
                }
            });
        }
        mTime = 0;
    }

    /**
     * Needs sizeList, which is set in onCreateView. Long-click mode is on only outside recording
     * and only when the camera lists at least one size.
     */
    private void switchTvTimerState(ViewState state) {
        tvState = state;
        switch (tvState) {
            case VIDEO:
                tvTimer.setVisibility(View.VISIBLE);
                tvTimer.setTextColor(mContext.getColor(R.color.clock));
                mListener.switchToLongClickMode(false);
                Date curDate = new Date();
                mTime = curDate.getTime() - mStartTime;
                tvTimer.setText(getFormatTime(mTime));
                break;
            case FPS:
                tvTimer.setVisibility(View.VISIBLE);
                tvTimer.setTextColor(mContext.getColor(R.color.white));
                mListener.switchToLongClickMode(sizeList.size() > 0);
                tvTimer.setText(getFormatFPS());
                break;
            case HIDE:
                tvTimer.setVisibility(View.INVISIBLE);
                mListener.switchToLongClickMode(sizeList.size() > 0);
                break;
        }
    }

    public void update() {
        mLib.setMagnifierShow(mBShowMagnifier);
        mGlView.requestRender();
    }

    /**
     * Frame sizes are compared first, so a repeated 1920x1080 frame skips initSize and only
     * redraws.
     */
    public void update(int width, int height) {
        mLib.setMagnifierShow(mBShowMagnifier);
        if (mWidth != width || mHeight != height) {
            initSize(width, height);
            mWidth = width;
            mHeight = height;
        }
        update();
    }

    public void initSize(int width, int height) {
        // Both targets are checked for null because the GL create callback can call this before
        // findviews has set everything up.
        if (mGraphicLayer != null) {
            mGraphicLayer.setupImageRect(width, height);
        }
        if (mGlView != null) {
            mGlView.setCurrentVideoSize(width, height);
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    /**
     * The focus is converted to normalized device coordinates; for example, on a 1000-wide screen,
     * x = 250 maps to -0.5. Scaling happens only when growing below the maximum or shrinking above
     * the minimum.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float curScale = mGlView.getScale();
        float sx = detector.getFocusX();
        float sy = detector.getFocusY();
        float x = sx * 2 / MainActivity.ScreenWidth - 1;
        float y = -sy * 2 / MainActivity.ScreenHeight + 1;
        float delta = detector.getScaleFactor();
        // The factor is clamped so the target stays in range. For example, at scale 3 with a
        // maximum of 4, a factor of 1.5 would reach 4.5, so delta becomes 4/3.
        if ((curScale < mMaxScale && delta > 1) || (curScale > mInitScale && delta < 1)) {
            float targetScale = delta * curScale;
            if (targetScale > mMaxScale) {
                delta = mMaxScale / curScale;
            }
            targetScale = delta * curScale;
            if (targetScale < mInitScale) {
                delta = mInitScale / curScale;
            }
            mGlView.scale(delta, x, y);
            constrainTranslation();
            mGlView.zoom();
            mGraphicLayer.postInvalidate();
            update();
            return true;
        }
        // Returning false lets ScaleGestureDetector keep accumulating the factor from the last
        // accepted event.
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    private void constrainTranslation() {
        mGlView.constrainTranslation();
        // The overlay copies the GL scale and translation after clamping, so drawn items track the
        // video.
        mGraphicLayer.resetMatrix(mGlView.getScale(), mGlView.getTranslation());
    }

    public interface ToupViewListener {
        /**
         * true means the bars are now visible.
         */
        void hideTab(boolean show);
        void handleLostEvent();
        void switchToLongClickMode(boolean bLong);
    }

    public void finishCapture(int message) {
        // Results that arrive with no capture in progress are dropped.
        if (!mStartCapture) return;
        switch (message) {
            case 1441:
                // Runs off the main thread because decoding, flipping and re-encoding the full
                // image is slow. Results go back to the main thread through mHandler.
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        File file = new File(mTempFilePath);
                        if (file.exists()) {
                            if (PopPanel.mBSaveWithLayer) {
                                int w = mGlView.getCurrentVideoSize().x;
                                int h = mGlView.getCurrentVideoSize().y;
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inMutable = true;
                                Bitmap bm = BitmapFactory.decodeFile(file.getPath(), options);
                                // Pixels are flipped in software only when the camera has no
                                // usable vertical-flip parameter and a flip is set, so the saved
                                // file matches the flipped preview.
                                if (!mLib.getParam(PopPanel.TOUPNAM_PARA_VFLIP).bisAble && (PopPanel.mBHFlip || PopPanel.mBVFlip)) {
                                    int width = bm.getWidth();
                                    int height = bm.getHeight();
                                    try {
                                        int pixels[] = new int[width * height];
                                        int[] mirrorlinePM = new int[width];
                                        int pos = 0;
                                        int mirrorPos = width;
                                        bm.getPixels(pixels, 0, width, 0, 0, width, height);
                                        if (PopPanel.mBHFlip) {
                                            // Each row swaps pixel j with its mirror; with width
                                            // 4, pixels 0↔3 and 1↔2 swap, and the middle pixel of
                                            // an odd width stays put.
                                            for (int i = 0; i < height; i++) {
                                                pos = i * width;
                                                mirrorPos = (i + 1) * width - 1;
                                                for (int j = 0; j < width / 2; j++) {
                                                    mirrorlinePM[j] = pixels[pos];
                                                    pixels[pos++] = pixels[mirrorPos];
                                                    pixels[mirrorPos--] = mirrorlinePM[j];
                                                }
                                            }
                                        }
                                        if (PopPanel.mBVFlip) {
                                            // Rows i and height - 1 - i swap, element by element,
                                            // through the row buffer.
                                            for (int i = 0; i < height / 2; i++) {
                                                pos = i * width;
                                                mirrorPos = (height - i - 1) * width;
                                                for (int j = 0; j < width; j++) {
                                                    mirrorlinePM[j] = pixels[pos];
                                                    pixels[pos++] = pixels[mirrorPos];
                                                    pixels[mirrorPos++] = mirrorlinePM[j];
                                                }
                                            }
                                        }
                                        try {
                                            bm.setPixels(pixels, 0, width, 0, 0, width, height);
                                            FileOutputStream fos = new FileOutputStream(file, false);
                                            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                            fos.flush();
                                            fos.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                    }
                                }
                                // With burn-in, the overlay shapes are drawn into the image;
                                // otherwise they go into the file's metadata through
                                // SaveWithLayer, scaled from the video size w×h.
                                if (PopPanel.mBSaveWithBurn) {
                                    TpExifManager.SaveWithBurn(bm, w, h, file, mGraphicLayer.getGraphicList(), mGraphicLayer.getScale(), mGraphicLayer.getUnit());
                                } else {
                                    TpExifManager.SaveWithLayer(bm.getWidth(), bm.getHeight(), w, h, file.getPath(), mGraphicLayer.getGraphicList(), mGraphicLayer.getScale(), mGraphicLayer.getUnit());
                                }

                            } else {
                                // Without the layer option, SaveWithLayer is called with zero
                                // sizes and an empty shape list, so no shapes are stored.
                                TpExifManager.SaveWithLayer(0, 0, 0, 0, file.getPath(), new ArrayList<>(), mGraphicLayer.getScale(), mGraphicLayer.getUnit());
                            }
                            mImageManager.insert(file, mImageName, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            mHandler.sendEmptyMessage(1443);
                        }
                        // Message 1442 is sent on every path. If 1443 was handled first, it has
                        // already cleared mStartCapture, and the guard at the top drops the 1442.
                        mHandler.sendEmptyMessage(1442);
                    }
                };
                // Returns without re-enabling the button; that waits for the 1442 or 1443 result.
                Executors.newSingleThreadExecutor().execute(task);
                return;
            case 1442: {
                Toast toast = Toast.makeText(mContext.getApplicationContext(), getString(R.string.str_picsave_failed), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                mStartCapture = false;
            }
            break;
            case 1443: {
                Toast toast = Toast.makeText(mContext.getApplicationContext(), getString(R.string.str_picsave_success), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                mStartCapture = false;
            }
            break;
        }
        mBtnCapture.setEnabled(true);
    }

    @Override
    public void finishCali() {
        hideActivePanel();
    }

   /**
    * The add-calibration panel replaces the calibration list, and the calibration button stays
    * highlighted.
    */
   @Override
    public void onAddCalibration() {
        hideActivePanel();
        btnCalib.setActivated(true);
        showPanel(ppAddCali); }

    private ImageButton btnProp, btnCalib;

    /**
     * Hides every added panel in one transaction and clears both tool buttons.
     */
    private void hideAllPanel() {
        btnProp.setActivated(false);
        btnCalib.setActivated(false);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (ppExp.isAdded()) ft.hide(ppExp);
        if (ppColor.isAdded()) ft.hide(ppColor);
        if (ppMisc.isAdded()) ft.hide(ppMisc);
        if (ppLight.isAdded()) ft.hide(ppLight);
        if (ppWb.isAdded()) ft.hide(ppWb);
        if (ppProp.isAdded()) ft.hide(ppProp);
        if (ppCali.isAdded()) ft.hide(ppCali);
        if (ppAddCali.isAdded()) ft.hide(ppAddCali);
        ft.commit();
    }

    private void hideActivePanel() {
        if (ppActive == null) {
            return;
        }
        // The panel is hidden rather than removed, so its fragment and state are reused by the
        // next showPanel.
        if (ppActive.isAdded()) {
            ppManager.beginTransaction().hide(ppActive).commit();
        }
        ppActive = null;
        btnProp.setActivated(false);
        btnCalib.setActivated(false);
    }

    private void showPanel(Fragment fragment) {
        // Hides the previous panel first, so at most one panel shows.
        hideActivePanel();
        // Panels that are not PopPanels, such as properties and calibration, clear the picker's
        // highlight.
        if (!(fragment instanceof PopPanel)) {
            mPanelPicker.quitActiveIcon();
        }
        FragmentTransaction ft = ppManager.beginTransaction();
        ft.setCustomAnimations(R.anim.in_lefttoright, R.anim.out_righttoleft);
        // A fragment is added the first time and only shown after that.
        if (!fragment.isAdded())
            ft.add(R.id.panelContainer, fragment);
        else {
            ft.show(fragment);
        }
        ft.commit();
        if (fragment instanceof AddCalibrationPanel) {
            // While the add-calibration panel is open, the tool buttons are disabled.
            mToolButtonView.forbidBtn();
        }
        ppActive = fragment;
    }

    private final View.OnClickListener onBtnCaptureClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The GL view is hidden while the snapshot is taken. The image index is bumped before
            // the name is built, so the name uses the new index.
            if (isPlaying() && !mStartCapture) {
                mGlView.setVisibility(View.INVISIBLE);
                mBtnCapture.setEnabled(false);
                PopPanel.mIImgIndex++;
                mImageName = OptionPanel.getCustomedImgName();
                mLib.TakeSnapShot(mTempFilePath, false);
                mGlView.setVisibility(View.VISIBLE);
                mStartCapture = true;
            } else {
                // Otherwise the demo bitmap is written to the temp path and run through the same
                // save step, under the next name. mkdir creates only the last missing directory.
                mStartCapture = true;
                PopPanel.mIImgIndex++;
                mImageName = OptionPanel.getCustomedImgName();
                File file = new File(mTempFilePath);
                try {
                    if (!file.exists()) {
                        file.getParentFile().mkdir();
                    }
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                    CamListPage.mBmpDemo.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    finishCapture(1442);
                    return;
                }
                finishCapture(1441);
            }
        }
    };

    private final View.OnClickListener onBtnRecordClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isPlaying()) {
                // The file name is "VIDEO_" plus a 14-digit local time stamp from year to second.
                // Start sends 1438 on success and 1440 on failure; stop sends 1439 or 1440.
                if (!mLib.IsRecording()) {
                    SimpleDateFormat filePathFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                    Date createTimeData = new Date();
                    String timeString = filePathFormat.format(createTimeData);
                    mVideoName = "VIDEO_" + timeString + ".MP4";
                    mHandler.sendEmptyMessage(mLib.StartRecord(MainActivity.mStrDefaultDir + File.separator + mVideoName) ? 1438 : 1440);
                } else
                    mHandler.sendEmptyMessage(mLib.StopRecord() ? 1439 : 1440);
            }
        }
    };

    private final View.OnClickListener onPanelPickerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicking an active button closes its panel.
            if (v.isActivated()) {
                hideActivePanel();
                return;
            }
            switch (v.getId()) {
                case R.id.btn_prop:
                    showPanel(ppProp);
                    btnProp.setActivated(true);
                    break;
                case R.id.btn_calibration:
                    // With saved calibrations the list panel opens; with none, the add panel opens
                    // directly.
                    if (mGraphicLayer.mCalibrationData.mCaliCount > 0)
                        showPanel(ppCali);
                    else
                        showPanel(ppAddCali);
                    btnCalib.setActivated(true);
                    break;
            }
        }
    };

    /**
     * The timer text mode to return to after a recording or a hide; it starts as HIDE.
     */
    private ViewState preState = ViewState.HIDE;

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding and showing through the fragment manager go through the same paths as pause and
        // resume.
        if (hidden)
            onHide();
        else
            onShow();
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The overlay's drawn strings are reloaded so they follow the new configuration.
        if (mGraphicLayer != null)
            mGraphicLayer.reloadStringResource();
    }

    KeyBoardHeightProvider.KeyBoardHeightListener keyBoardHeightListener = new KeyBoardHeightProvider.KeyBoardHeightListener() {
        @Override
        public void handlerKeyboard(int height) {
            RelativeLayout.LayoutParams reParams = (RelativeLayout.LayoutParams) panelContainer.getLayoutParams();
            // Lifts the panel container above the keyboard; for example, a 600 px keyboard and a
            // 24 px margin give a bottom margin of 624.
            reParams.bottomMargin = height + getResources().getDimensionPixelSize(R.dimen.popWindow_marginLarge);
            panelContainer.setLayoutParams(reParams);
        }
    };

    private void restorePrefsImageIndex(SharedPreferences sp) {
        // default value -1 equals preference has no image_index value
        PopPanel.mIImgIndex = sp.getInt("image_index", -1);
        // With no saved index, the largest serial number among saved pictures is used. For
        // example, serials 3 and 7 give 7, so the next capture uses 8. With no pictures the index
        // stays -1, and the first capture uses 0.
        if (-1 == PopPanel.mIImgIndex) {

            List<ImageManager.FileItem> results = mImageManager.query();

            for (ImageManager.FileItem item : results) {

                // Only pictures carry the index; a video's digits are its time stamp.
                if (item.getFileType() == ImageManager.ITEM_TYPE.TYPE_IMAGE && item.getSn() > PopPanel.mIImgIndex) {
                    PopPanel.mIImgIndex = item.getSn();
                }
            }
        }
    }
}
