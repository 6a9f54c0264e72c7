/*
 * Shows white-balance controls: red, green and blue gain seekbars, an auto button and a button for
 * balance over a rectangle drawn on a graphic layer. When the user moves a seekbar,
 * onSeekbarChange hands the move to the Handler, which writes the gain to mLib. Values the Handler
 * receives with a NOTIFY flag are clamped and shown on the seekbars instead. Every mode change,
 * whether from a button, init, a message or onHide, passes through changeWbState, which records
 * the current mode in mWbstate. In region mode the rectangle is placed on the layer, and each
 * touch-up sends its corners to mLib as the region.
 */
package com.melmelor.toupview.popWindow;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.melmelor.graphics.BaseShape;
import com.melmelor.graphics.Rectangle;
import com.melmelor.graphics.component.KeyButton;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.R;
import com.melmelor.toupview.TpConst;

import java.util.List;

public class ROIWBPanel extends PopPanel {

    private ImageButton btnAutowb,btnRoiwb;
    private PanelSeekbar sbWbr, sbWbg, sbWbb;
    private GraphicLayer mGraphicLayer;
    private Rectangle mGraphic;
    private Handler mHandler;
    private final String TAG = "ROIWB";
    /**
     * Last mode applied to the buttons. The -1 set for each new view matches no mode, so the first
     * changeWbState call always takes effect.
     */
    private int mWbstate = -1;
    /**
     * Modes exchanged with mLib under TOUPNAM_PARA_AWB and passed to changeWbState: WB_MANUAL
     * hides the ROI button and lets the seekbars move, WB_GLOBALAUTO shows the ROI button switched
     * off, and WB_ROI also places the rectangle on the layer.
     */
    private static final int WB_MANUAL = 0;
    private static final int WB_GLOBALAUTO = 1;
    private static final int WB_ROI = 2;
    /**
     * Reused on each touch-up to hold the rectangle's corners in sorted order.
     */
    private RectF rectRoi = new RectF();

    public ROIWBPanel() {
        super();
    }

    /**
     * Use this instead of the plain constructor, because only here is the graphic layer set;
     * without a layer no rectangle is created and region mode draws nothing.
     */
    public static ROIWBPanel newInstance(GraphicLayer layer) {
        ROIWBPanel fragment = new ROIWBPanel();
        fragment.mGraphicLayer = layer;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.panel_roiwb, container, false);
        // The new view's buttons show no mode yet.
        mWbstate = -1;

        btnAutowb = view.findViewById(R.id.btn_autowb);
        btnRoiwb = view.findViewById(R.id.btn_roiwb);

        sbWbr = view.findViewById(R.id.sb_wbr);
        sbWbg = view.findViewById(R.id.sb_wbg);
        sbWbb = view.findViewById(R.id.sb_wbb);

        // One rectangle is created per view. It is only added to the layer while ROI mode is on.
        // A panel restored by the system through the plain constructor has no layer and no
        // rectangle.
        if (mGraphicLayer != null) {
            mGraphic = (Rectangle) mGraphicLayer.createGraphic(TpConst.SHAPE_TYPE.TYPE_RECTANGLE, null);
            mGraphic.setInfoVisible(false);
        }

        // init needs the views found above; setListener comes last, and attaches the touch-up
        // listener only when mGraphic exists.
        init();
        setHandler();
        setListener();
        return view;
    }

    @Override
    protected void refreshParam() {
        // Pushes each able channel's current value back into its seekbar after recomputing its
        // position; seekbars of channels that are not able keep what they show.
        if(mWbrParam.bisAble){
            mWbrParam.calcuPos();
            sbWbr.setValue(mWbrParam.icurValue);
        }
        if(mWbgParam.bisAble){
            mWbgParam.calcuPos();
            sbWbg.setValue(mWbgParam.icurValue);
        }
        if(mWbbParam.bisAble){
            mWbbParam.calcuPos();
            sbWbb.setValue(mWbbParam.icurValue);
        }
    }

    @Override
    public void init(){
        super.init();
        //初始化数据
        sbWbr.setKey(TOUPNAM_PARA_WBREDGAIN);
        sbWbg.setKey(TOUPNAM_PARA_WBGREENGAIN);
        sbWbb.setKey(TOUPNAM_PARA_WBBLUEGAIN);
        sbWbr.attach(this);
        sbWbg.attach(this);
        sbWbb.attach(this);

        // Only while playing are the mode and the ranges read from the parameters, max and min
        // before the value; otherwise every control is disabled.
        if(isPlaying()){
            changeWbState(mLib.GetValue(TOUPNAM_PARA_AWB));
            if(mWbrParam.bisAble){
                sbWbr.setMaxValue(mWbrParam.imax);
                sbWbr.setMinValue(mWbrParam.imin);
                mWbrParam.calcuPos();
                sbWbr.setValue(mWbrParam.icurValue);
            }
            if(mWbgParam.bisAble){
                sbWbg.setMaxValue(mWbgParam.imax);
                sbWbg.setMinValue(mWbgParam.imin);
                mWbgParam.calcuPos();
                sbWbg.setValue(mWbgParam.icurValue);
            }
            if(mWbbParam.bisAble){
                sbWbb.setMaxValue(mWbbParam.imax);
                sbWbb.setMinValue(mWbbParam.imin);
                mWbbParam.calcuPos();
                sbWbb.setValue(mWbbParam.icurValue);
            }
        }else{
            sbWbr.setEnabled(false);
            sbWbg.setEnabled(false);
            sbWbb.setEnabled(false);
            btnRoiwb.setEnabled(false);
            btnAutowb.setEnabled(false);
        }
    }



    /**
     * 集中设置处理函数
     */
    private void setHandler() {
        // A handler made for an earlier view is reused and only reinstalled as mNotifyHandler, so
        // messages already queued on it are still handled.
        if(null != mHandler) {
            mNotifyHandler = mHandler;
            return;
        }

        // Built with the no-argument constructor, the handler runs on the looper of the thread
        // that first calls setHandler.
        mNotifyHandler = mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                Bundle data = msg.getData();
                switch(msg.what) {
                    case 1407:
                        // Message 1407 carries the red gain. While mBTouched is set, it sends the
                        // stored value to mLib. Otherwise a NOTIFY message brings a value in DATA,
                        // which is clamped into imin..imax before it is shown; for example, DATA
                        // 5000 with imax 4000 shows 4000.
                        if (mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_WBREDGAIN, mWbrParam.icurValue);
                        } else {
                            if (data.getBoolean("NOTIFY")) {
                                mWbrParam.icurValue = data.getInt("DATA");
                                if(mWbrParam.icurValue > mWbrParam.imax)
                                    mWbrParam.icurValue = mWbrParam.imax;
                                if(mWbrParam.icurValue < mWbrParam.imin)
                                    mWbrParam.icurValue = mWbrParam.imin;
                                mWbrParam.calcuPos();
                                sbWbr.setValue(mWbrParam.icurValue);
                            }
                        }
                        break;
                    // Same flow for the green gain.
                    case 1408:
                        if (mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_WBGREENGAIN, mWbgParam.icurValue);
                        } else {
                            if (data.getBoolean("NOTIFY")) {
                                mWbgParam.icurValue = data.getInt("DATA");
                                if(mWbgParam.icurValue > mWbgParam.imax)
                                    mWbgParam.icurValue = mWbgParam.imax;
                                if(mWbgParam.icurValue < mWbgParam.imin)
                                    mWbgParam.icurValue = mWbgParam.imin;
                                mWbgParam.calcuPos();
                                sbWbg.setValue(mWbgParam.icurValue);
                            }
                        }
                        break;
                    // Same flow for the blue gain.
                    case 1409:
                        if (mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_WBBLUEGAIN, mWbbParam.icurValue);
                        } else {
                            if (data.getBoolean("NOTIFY")) {
                                mWbbParam.icurValue = data.getInt("DATA");
                                if(mWbbParam.icurValue > mWbbParam.imax)
                                    mWbbParam.icurValue = mWbbParam.imax;
                                if(mWbbParam.icurValue < mWbbParam.imin)
                                    mWbbParam.icurValue = mWbbParam.imin;
                                mWbbParam.calcuPos();
                                sbWbb.setValue(mWbbParam.icurValue);
                            }
                        }
                        break;
                    // A NOTIFY message carries a mode in DATA and updates the buttons without
                    // writing anything back to mLib.
                    case 1397:
                        if (data.getBoolean("NOTIFY")) {
                            int state = data.getInt("DATA");
                            changeWbState(state);
                        }
                        break;
                }
                // setResume follows every message handled while mBTouched is set.
                if(mBTouched)
                    setResume();
            }
        };
    }
    private void setListener() {
        btnRoiwb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An activated ROI button means region mode is on, so a tap toggles between region
                // and global auto. The value is written to mLib first, and then the buttons
                // follow.
                int state = v.isActivated() ? WB_GLOBALAUTO : WB_ROI;
                mLib.SetValue(TOUPNAM_PARA_AWB,state);
                changeWbState(state);
            }
        });

        btnAutowb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both region and global auto leave this button activated, so tapping it from
                // either mode returns to manual; from manual it goes to global auto.
                int state = v.isActivated() ? WB_MANUAL : WB_GLOBALAUTO;
                mLib.SetValue(TOUPNAM_PARA_AWB, state);
                changeWbState(state);
            }
        });

        if(mGraphic != null)
        mGraphic.setTouchUpListener(new BaseShape.OnTouchUpListener() {
            @Override
            public void touchUp(BaseShape shape) {
                // Key points 0 and 1 are opposite corners in either order, and min and max sort
                // them; for example, (300,200) and (100,50) give left 100, top 50, right 300 and
                // bottom 200.
                List<KeyButton> listButton = shape.getKeyPoint();
                PointF ptUp = listButton.get(0).getPt();
                PointF ptDown = listButton.get(1).getPt();
                rectRoi.set(Math.min(ptUp.x, ptDown.x),
                        Math.min(ptUp.y, ptDown.y),
                        Math.max(ptUp.x, ptDown.x),
                        Math.max(ptUp.y, ptDown.y));
                mLib.SetValue(TOUPNAM_PARA_WBROITOP, (int) rectRoi.top);
                mLib.SetValue(TOUPNAM_PARA_WBROILEFT, (int) rectRoi.left);
                // With needMap set, the right and bottom edges go into the width and height slots
                // (300 and 200 in the example); otherwise the sizes 200 and 150 are sent. The
                // casts drop fractions.
                mLib.SetValue(TOUPNAM_PARA_WBROIWIDTH, (int) (needMap ?  rectRoi.right :  rectRoi.width()));
                mLib.SetValue(TOUPNAM_PARA_WBROIHEIGHT, (int) (needMap ?  rectRoi.bottom :  rectRoi.height()));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void changeWbState(int state){
        // Repeated states are ignored, which is why onCreateView resets mWbstate to -1 for each
        // new view.
        if (mWbstate == state)
            return;
        switch (state) {
            case WB_ROI:
                // Region mode is refused while the ROI button is hidden, which manual mode causes;
                // returning here also leaves mWbstate unchanged.
                if (btnRoiwb.getVisibility() == View.GONE)
                    return;
                btnRoiwb.setActivated(true);
                btnAutowb.setActivated(true);

                if (null != mGraphicLayer && null != mGraphic)
                    mGraphicLayer.addFocusGraphic(mGraphic);
                break;
            case WB_GLOBALAUTO:
                btnAutowb.setActivated(true);
                btnRoiwb.setVisibility(View.VISIBLE);
                btnRoiwb.setActivated(false);
                break;
            case WB_MANUAL:
                btnAutowb.setActivated(false);
                btnRoiwb.setVisibility(View.GONE);
                btnRoiwb.setActivated(false);
                break;
            default:
                // Unknown values change nothing and are not recorded.
                return;
        }

        // Only manual mode lets the user move a seekbar, and only for a channel whose parameter is
        // marked able.
        if(state == WB_MANUAL){
            sbWbr.setEnabled(mWbrParam.bisAble);
            sbWbg.setEnabled(mWbgParam.bisAble);
            sbWbb.setEnabled(mWbbParam.bisAble);
        }else{
            sbWbr.setEnabled(false);
            sbWbg.setEnabled(false);
            sbWbb.setEnabled(false);
        }

        // Any mode other than region takes the rectangle off the layer.
        if(state != WB_ROI){
            if(mGraphicLayer != null)
                mGraphicLayer.removeFocusGraphic();
        }
        mWbstate = state;
    }

    @Override
    public void onSeekbarChange(int key, int value) {
        super.onSeekbarChange(key, value);
        // Only user moves are acted on: the value is stored and a message is posted, so the write
        // to mLib happens in the handler.
        if(mBTouched) {
            if (mHandler != null) {
                switch (key){
                    case TOUPNAM_PARA_WBREDGAIN:
                        mWbrParam.icurValue = value;
                        mWbrParam.calcuPos();
                        mHandler.sendEmptyMessage(1407);
                        break;
                    case TOUPNAM_PARA_WBGREENGAIN:
                        mWbgParam.icurValue = value;
                        mWbgParam.calcuPos();
                        mHandler.sendEmptyMessage(1408);
                        break;
                    case TOUPNAM_PARA_WBBLUEGAIN:
                        mWbbParam.icurValue = value;
                        mWbbParam.calcuPos();
                        mHandler.sendEmptyMessage(1409);
                        break;
                }
            }
        }
    }

    protected void onShow(){
        super.onShow();
        // Reinstalls this panel's handler as mNotifyHandler each time the panel is shown.
        setHandler();
    }

    @Override
    protected void onHide(){
        super.onHide();
        // On hide the buttons reset to global auto and the rectangle is removed; nothing is
        // written to mLib here.
        changeWbState(WB_GLOBALAUTO);
    }
}
