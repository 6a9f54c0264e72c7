/*
 * A full-screen file browser that pages through the shared FilePage item list, starting at the
 * "index" intent extra, and lets the user annotate image pages. dispatchTouchEvent keeps the pager
 * locked until the current page reports that a horizontal drag has reached its border, while the
 * gesture and scale detectors route taps, scrolls, double taps and pinches to mCurrentPage. The
 * measure button enters edit mode: the tool bar is bound to the page's graphic layer and the
 * property panel fragment is attached. Confirm or return leaves edit mode and, if the page was
 * modified, asks whether to save; the burn toggle decides whether saving burns shapes into the
 * image or stores them as a layer. The undo and redo stacks live in the shared GraphicLayer
 * command manager and are cleared whenever edits are saved or discarded.
 */
package com.melmelor.file;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.iv.imageview.R;
import com.melmelor.MainActivity;
import com.melmelor.PanelContainer;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toolbar.ToolButtonView;
import com.melmelor.toupview.popWindow.PropPanel;

import java.util.LinkedList;

public class BrowserActivity extends FragmentActivity implements ScaleGestureDetector.OnScaleGestureListener {
    private GestureDetector mGesture=null;
    private ScaleGestureDetector mScaleGestureDetector = null;

    private ImageButton mBtnReturn;
    private ImageButton mBtnMeasure;
    private ImageButton mBtnBurn;
    private ImageButton mBtnConfirm;
    private ToolButtonView mToolButtonView = null;
    private ImageButton mBtnProp;
    private PageView mPageView;

    private PropPanel mPropPanel;
    /**
     * The same list FilePage returns; setMenu and saveModifiedLayer index into it by pager
     * position.
     */
    private LinkedList<ImageManager.FileItem> mData;
    private PanelContainer mLeftBar = null;
    private PanelContainer mRightBar =null;
    /**
     * Refreshed from the adapter on each ACTION_DOWN and page selection; every gesture callback
     * dereferences it without a null check.
     */
    private BasePage mCurrentPage=null;
    private TpPageAdapter mPageAdapter;
    /**
     * Burn mode chooses the save path in saveModifiedLayer; edit mode turns off the paging logic
     * in dispatchTouchEvent.
     */
    private Boolean mIsBurnMode, mIsEditMode;
    /**
     * Scaled touch slop in pixels; horizontal moves smaller than this are not checked against the
     * page border.
     */
    private float mMinSlop = 0.f;
    /**
     * The x and y of the last touch that was acted on; dispatchTouchEvent measures dx from it.
     */
    private final PointF mTouchPoint = new PointF();

    {
        mIsBurnMode = mIsEditMode = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.lyt_imagebrowser);
        mMinSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        findViews();
        setListeners();
        mData = FilePage.getFileItemList();
        int pos = getIntent().getIntExtra("index", 0);
        mPageAdapter = new TpPageAdapter(BrowserActivity.this, mData);
        mPageView.setAdapter(mPageAdapter);
        mPropPanel = new PropPanel();
        getSupportFragmentManager().beginTransaction().add(R.id.proppanel_container, mPropPanel)
                .hide(mPropPanel).commit();
        // Registered before setCurrentItem so that the jump to the start position is reported
        // through onPageSelected.
        mPageView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A new page may keep its earlier zoom and offset, so resetView returns it to the
                // default view before the menu is updated.
                mCurrentPage = mPageAdapter.getCurrentPage();
                if (mCurrentPage != null) {
                    mCurrentPage.resetView();
                }
                setMenu(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mPageView.setCurrentItem(pos);
        // Also called directly, so the menu matches the first page even if no selection event
        // fires.
        setMenu(pos);
        mGesture = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Taps only toggle the bars while the page has its shapes hidden; both bars always
                // change together, and the page is given the new left bar visibility.
                if (mCurrentPage.shapesHided()) {
                    if (mLeftBar.getVisibility() == View.GONE) {
                        mLeftBar.setVisibility(View.VISIBLE);
                        mRightBar.setVisibility(View.VISIBLE);
                    }
                    else {
                        mLeftBar.setVisibility(View.GONE);
                        mRightBar.setVisibility(View.GONE);
                    }
                    mCurrentPage.onTap(mLeftBar.getVisibility());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The horizontal scroll distance is negated before it reaches the page, while the
                // vertical distance is passed unchanged.
                mCurrentPage.trans(-distanceX, distanceY);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                mCurrentPage.onDoubleTap();
                return true;
            }
        });

        mScaleGestureDetector = new ScaleGestureDetector(this, this);

        // Starts the browser with no leftover shapes or undo and redo history from an earlier
        // screen.
        clearRedoAndUndoStack();
    }

    private void setMenu(int pos) {
        // The measure button is shown only for image items, because the measure handler casts the
        // current page to ImagePage.
        boolean isImageItem = mData.get(pos).getFileType() == ImageManager.ITEM_TYPE.TYPE_IMAGE;
        mBtnMeasure.setVisibility(!isImageItem ? View.INVISIBLE : View.VISIBLE);
    }

    private void findViews() {
        mBtnReturn = findViewById(R.id.btn_return);
        mBtnMeasure = findViewById(R.id.btn_measure);
        mBtnBurn = findViewById(R.id.btn_burn);
        mBtnConfirm = findViewById(R.id.btn_confirm);
        mLeftBar=findViewById(R.id.leftBar);
        mRightBar=findViewById(R.id.rightBar);
        mToolButtonView = findViewById(R.id.toolButtonView);
        mToolButtonView.EnableCali(false);
        // Messages from the tool bar are ignored while the panel is hidden; what 0 hides the
        // panel, and any other value reinitialises it.
        mToolButtonView.setPanelPropHandler(new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if (mPropPanel.isHidden()) return;
                if (msg.what == 0) {
                    getSupportFragmentManager().beginTransaction().hide(mPropPanel).commit(); //close
                } else {
                    mPropPanel.init();
                }
            }
        });
        mBtnProp =  mToolButtonView.findViewById(R.id.btn_prop);
        FrameLayout propContainer = findViewById(R.id.proppanel_container);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) propContainer.getLayoutParams();
        // Lets the panel container align to the parent when the view it is anchored to is GONE.
        p.alignWithParent = true;
        mPageView = findViewById(R.id.viewpager);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        float focusx = detector.getFocusX();
        float focusy = detector.getFocusY();
        // Forwards the incremental factor and the focus point, so a factor of 1.1 at (200, 300)
        // zooms the page 10% around that point.
        mCurrentPage.onScale(scaleFactor, focusx, focusy);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true makes the detector keep delivering onScale for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    void setListeners() {
        mBtnReturn.setOnClickListener(onBtnReturnClicked);
        mBtnMeasure.setOnClickListener(onBtnMeasureClicked);
        mBtnBurn.setOnClickListener(onBtnBurnClicked);
        mBtnConfirm.setOnClickListener(onBtnConfirmClicked);
        mBtnProp.setOnClickListener(onBtnPropClick);
        GraphicLayer.mCommandManager.clearRedo();
        GraphicLayer.mCommandManager.clearUndo();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector is fed only while two or more pointers are down, so a single finger
        // never starts a pinch.
        if (event.getPointerCount() > 1) {
            mScaleGestureDetector.onTouchEvent(event);
        }
        mGesture.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Paging is locked on each ACTION_DOWN and unlocked only when a single-finger move outside
        // edit mode reaches the page border. With a slop of 8 and a touch at x 100, a move to 95
        // gives dx 5 and is ignored, and the stored point stays at 100; a move to 90 gives dx 10,
        // so the border is checked and the point moves to 90.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mPageView.setPaging(false);
                mGesture.onTouchEvent(event);
                mTouchPoint.set(event.getX(), event.getY());
                mCurrentPage = mPageAdapter.getCurrentPage();
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                //只允许单点拖动
                if (event.getPointerCount() < 2 && !mIsEditMode) {
                    float dx = mTouchPoint.x - event.getX();
                    if (Math.abs(dx) < mMinSlop) {
                        break;
                    }
                    if (mCurrentPage.isReachBoarder(dx, event)) {
                        mPageView.setPaging(true);
                    }
                    mTouchPoint.set(event.getX(), event.getY());
                } else {
                    mTouchPoint.set(event.getX(), event.getY());
                }
            }
            break;
            default:
                break;
        }
        // The event always reaches the views, so the pager sees the drag once setPaging(true) has
        // been called.
        return super.dispatchTouchEvent(event);
    }


    private final OnClickListener onBtnMeasureClicked = new OnClickListener() {
        @Override
        public void onClick(View view) {
            view.setSelected(!view.isSelected());
            // Edit mode is always entered here, whatever the button's selected state; the tool bar
            // and property panel are then bound to the page's graphic layer.
            mIsEditMode = true;
            changeEditMode();
            ImagePage page = (ImagePage) mCurrentPage;
            mToolButtonView.bindGraphicLayer(page.getGraphicLayer(), null);
            mPropPanel.attach(page.getGraphicLayer());
            mPropPanel.init();
            if (page != null) page.onBtnMeasureClicked(mIsEditMode);
        }

    };

    private final OnClickListener onBtnPropClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button's activated state tracks whether the property panel is shown.
            if (v.isActivated()) {
                v.setActivated(false);
                getSupportFragmentManager().beginTransaction().hide(mPropPanel).commit(); //close
            } else {
                v.setActivated(true);
                getSupportFragmentManager().beginTransaction().show(mPropPanel).commit();

            }
        }
    };

    /**
     * Burn mode saves the shapes into the image, resets the view, clears the shapes and history,
     * and reloads with a cache update so the thumbnails show the burned result. Otherwise the
     * shapes are saved as a layer and only the command history is cleared.
     */
    private void saveModifiedLayer(boolean finishNeeded) {
        ImagePage page = (ImagePage) mCurrentPage;
        page.updateGraphicLayer();
        if (mIsBurnMode) {//存盘
            page.saveWithBurn();
            page.resetView();

            clearRedoAndUndoStack();

            ImageManager.FileItem item = mData.get(mPageAdapter.getCurrentPos());
            mCurrentPage.reload(true);//刷新图片
        } else {//存储layer
            page.saveWithLayer();
            GraphicLayer.mCommandManager.clearRedo();
            GraphicLayer.mCommandManager.clearUndo();
        }
    }

    private void clearRedoAndUndoStack(){
        // Also removes the page's drawn shapes, so it both discards unsaved edits and clears the
        // history.
        if (mCurrentPage != null)
            ((ImagePage) mCurrentPage).resetShapes();
        GraphicLayer.mCommandManager.clearRedo();
        GraphicLayer.mCommandManager.clearUndo();
    }

    /**
     * Used when leaving edit mode with Confirm: accepting saves the edits, and rejecting discards
     * the shapes and history.
     */
    private final MainActivity.OnWarnCallback mConfirmCallback = new MainActivity.OnWarnCallback() {
        @Override
        public void onAccept() {
            saveModifiedLayer(false);
        }

        @Override
        public void onReject() {
            clearRedoAndUndoStack();
        }
    };

    /**
     * Same choice as mConfirmCallback, but the activity finishes after either answer.
     */
    private final MainActivity.OnWarnCallback mExitCallback = new MainActivity.OnWarnCallback() {
        @Override
        public void onAccept() {
            saveModifiedLayer(true);
            finish();
        }

        @Override
        public void onReject() {
            clearRedoAndUndoStack();
            finish();
        }
    };


    private final OnClickListener onBtnReturnClicked = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            mIsEditMode = false;
            mBtnMeasure.setVisibility(View.VISIBLE);
            mBtnConfirm.setVisibility(View.GONE);
            mToolButtonView.setVisibility(View.GONE);
            mBtnBurn.setVisibility(View.GONE);

            // Unmodified pages close at once; otherwise the activity closes only through
            // mExitCallback.
            if (mCurrentPage.hasBeenModified()) {
                //存盘提示框
                Context ctx = view.getContext();
                MainActivity.Alert2(ctx, ctx.getResources().getString(R.string.str_warn),
                        ctx.getString(R.string.str_alert_save), null, null,
                        mExitCallback);
            } else {
                finish();
            }
        }
    };

    private final OnClickListener onBtnBurnClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The toggle only changes the icon and the toast; it takes effect when
            // saveModifiedLayer runs.
            mIsBurnMode = !mIsBurnMode;
            if (mIsBurnMode) {
                mBtnBurn.setImageResource(R.drawable.measure_burn);
                Toast.makeText(BrowserActivity.this, R.string.str_measure_burn, Toast.LENGTH_SHORT).show();
            } else {
                mBtnBurn.setImageResource(R.drawable.measure_layer);
                Toast.makeText(BrowserActivity.this, R.string.str_measure_layer, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private final OnClickListener onBtnConfirmClicked = new OnClickListener() {
        @Override
        public void onClick(View view) {
            mIsEditMode = false;
                    changeEditMode();
                    if (mCurrentPage.hasBeenModified()) {
                        //存盘提示框
                        Context ctx = view.getContext();
                        MainActivity.Alert2(ctx, ctx.getResources().getString(R.string.str_warn),
                                ctx.getString(R.string.str_alert_save), null, null,
                                mConfirmCallback);
                    }
                    // These run after Alert2 returns, whatever answer the user later gives to the
                    // dialog.
                    GraphicLayer.mCommandManager.clearRedo();
                    GraphicLayer.mCommandManager.clearUndo();
        }
    };

    private void changeEditMode() {
        // Shows the editing controls and hides the measure button in edit mode, and the reverse
        // outside it; the page's edit flag is kept in step, and the property panel is closed on
        // leaving edit mode.
        if (mIsEditMode) {
            mBtnMeasure.setVisibility(View.GONE);
            mBtnConfirm.setVisibility(View.VISIBLE);
            mToolButtonView.setVisibility(View.VISIBLE);
            mBtnBurn.setVisibility(View.VISIBLE);
            mCurrentPage.setEdit(true);
        } else {
            mBtnMeasure.setVisibility(View.VISIBLE);
            mBtnConfirm.setVisibility(View.GONE);
            mToolButtonView.setVisibility(View.GONE);
            mBtnBurn.setVisibility(View.GONE);
            mCurrentPage.setEdit(false);
            if (!mPropPanel.isHidden())
                getSupportFragmentManager().beginTransaction().hide(mPropPanel).commit();
        }
    }


}
