/*
 * Fragment panel that edits the line color, line thickness and info visibility of the top item on
 * an attached GraphicLayer. init reads the top item's properties into two enum ordinals and a
 * three-way info state, then mirrors them onto the two scrolling pickers and the info button. It
 * runs when the view is built and again each time the fragment is shown. Picker selections arrive
 * as Handler messages whose what field is an ordinal, and they are passed back to the layer.
 * attach must be called before that for any change to reach a layer.
 */
package com.melmelor.toupview.popWindow;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.R;
import com.melmelor.toupview.TpConst;

public class PropPanel extends Fragment {
    private String TAG = "PropPanel";

    private GraphicLayer                    mGraphiclayer = null;
    private ColorPicker                     colorPicker = null;
    private ThicknessPicker                 thicknessPicker = null;
    private ImageButton                     btnShowInfo = null;

    /**
     * Ordinals into GRAPHIC_LINECOLOR and GRAPHIC_THICKNESS; the same numbers are used as the
     * scroll positions of the two pickers.
     */
    private int mColorID = 0;
    private int mThicknessID = 0;
    /**
     * Info button states: DISABLE greys the button out, NORMAL enables it without highlight, and
     * ACTIVED enables and highlights it.
     */
    private static final int DISABLE = 0;
    private static final int NORMAL = 1;
    private static final int ACTIVED = 2;
    private int infoState = DISABLE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.panel_propset, container, false);
        btnShowInfo = v.findViewById(R.id.showInfo_prop);
        colorPicker = v.findViewById(R.id.scroller_colorpicker);
        thicknessPicker = v.findViewById(R.id.scroller_thicknesspicker);

        // init touches all three views, so it must come after the findViewById calls.
        init();
        setListener();
        return v;
    }

    public void attach(GraphicLayer graphiclayer) {
        mGraphiclayer = graphiclayer;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * With no layer attached the lookup is skipped, and the last stored indices and state are
     * applied to the views again unchanged.
     */
    public void init() {
        if(null != mGraphiclayer) {
            TpConst.SHAPE_TYPE topType = mGraphiclayer.getTopItemType();
            if(TpConst.SHAPE_TYPE.TYPE_NONE != topType) {
                mColorID       = mGraphiclayer.GetTopItemLineColor().ordinal();
                mThicknessID   = mGraphiclayer.GetTopItemThickness().ordinal();
                // These four item types have no info display to toggle, so the button is disabled
                // for them.
                if(TpConst.SHAPE_TYPE.TYPE_CALIBRATION == topType ||
                        TpConst.SHAPE_TYPE.TYPE_SCALEBAR == topType ||
                        TpConst.SHAPE_TYPE.TYPE_DOT == topType ||
                        TpConst.SHAPE_TYPE.TYPE_TEXT == topType) {
                    infoState = DISABLE;
                } else {
                    infoState = mGraphiclayer.IsTopItemInfoVisible() ? ACTIVED : NORMAL;
                }
            } else {
                // With no top item, both pickers go back to index 0 and the info button is enabled
                // but off.
                mColorID = 0;
                mThicknessID = 0;
                infoState = NORMAL;
            }
        }

        switch (infoState) {
            case DISABLE:
                btnShowInfo.setEnabled(false);
                btnShowInfo.setActivated(false);
                break;
            case NORMAL:
                btnShowInfo.setEnabled(true);
                btnShowInfo.setActivated(false);
                break;
            case ACTIVED:
                btnShowInfo.setEnabled(true);
                btnShowInfo.setActivated(true);
                break;
            default:
                break;
        }
        colorPicker.scrollTo(mColorID);
        thicknessPicker.scrollTo(mThicknessID);
    }

    private void setListener() {
        btnShowInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The highlight is flipped first, so the state passed on is the one the user now
                // sees.
                btnShowInfo.setActivated(!btnShowInfo.isActivated());
                onInfoStateChange(btnShowInfo.isActivated());
            }
        });

        // A Handler built without a Looper binds to the current thread's looper, here the UI
        // thread that runs onCreateView; the picker's chosen index arrives in msg.what.
        Handler colorHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                onColorChange(msg.what);
            }
        };
        colorPicker.setHandler(colorHandler);

        Handler thicknessHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                onThicknessChange(msg.what);
            }
        };
        thicknessPicker.setHandler(thicknessHandler);
    }

    public void onColorChange(int id) {
        mColorID = id;
        if(null != mGraphiclayer) {
            // values()[id] throws if the picker sends an id at or past the number of color
            // constants.
            mGraphiclayer.onChangeLineColor(TpConst.GRAPHIC_LINECOLOR.values()[mColorID]);
        }
    }

    private void onThicknessChange(int id) {
        mThicknessID = id;
        if(null != mGraphiclayer) {
            mGraphiclayer.onChangeLineThickness(TpConst.GRAPHIC_THICKNESS.values()[mThicknessID]);
        }
    }

    private void onInfoStateChange(boolean checked) {
        // Clicks on a DISABLE panel change nothing; otherwise the stored state follows the button
        // before the layer is told to switch visibility.
        if(DISABLE != infoState) {
            infoState   = checked ? ACTIVED : NORMAL;
            if(null != mGraphiclayer) {
                mGraphiclayer.onChangeInfoVisible();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The top item may have changed while the panel was hidden, so every reappearance re-reads
        // it.
        if(!hidden) {
            init();
        }
    }
}
