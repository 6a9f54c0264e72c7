package com.melmelor.toolbar;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.iv.imageview.R;
import com.melmelor.graphics.Calibration;
import com.melmelor.toupview.TpConst;

/**
 * The measuring tool bar: rectangle, undo, redo, delete, properties (btn_prop) and calibration
 * (btn_calibration). The page that holds it handles btn_prop and btn_calibration itself; the
 * other buttons act on the bound GraphicLayer and the shared history. Buttons follow the layer:
 * delete needs a selected shape, undo/redo their history, and all but calibration are off while a
 * calibration line is being drawn. Vertical.
 */
public class ToolButtonView extends LinearLayout {
    private final ImageButton mBtnRect, mBtnUndo, mBtnRedo, mBtnDelete, mBtnProp, mBtnCali;
    private GraphicLayer mLayer;
    private final Runnable mOnChange = this::updateTopItem;
    private Handler mPanelPropHandler;

    public ToolButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        mBtnRect = addButton(R.id.tool_rectangle, R.string.msr_rectangle, R.drawable.ic_tool_rect);
        mBtnUndo = addButton(R.id.tool_undo, R.string.msr_undo, R.drawable.ic_tool_undo);
        mBtnRedo = addButton(R.id.tool_redo, R.string.msr_redo, R.drawable.ic_tool_redo);
        mBtnDelete = addButton(R.id.tool_delete, R.string.msr_delete, R.drawable.ic_delete);
        mBtnProp = addButton(R.id.btn_prop, R.string.msr_prop, R.drawable.ic_tool_prop);
        mBtnCali = addButton(R.id.btn_calibration, R.string.msr_calibration, R.drawable.ic_tool_calibration);
        mBtnRect.setOnClickListener(v -> {
            if (mLayer != null)
                mLayer.addGraphic(mLayer.createGraphic(TpConst.SHAPE_TYPE.TYPE_RECTANGLE, null));
        });
        mBtnUndo.setOnClickListener(v -> GraphicLayer.mCommandManager.undo());
        mBtnRedo.setOnClickListener(v -> GraphicLayer.mCommandManager.redo());
        mBtnDelete.setOnClickListener(v -> {
            if (mLayer != null)
                mLayer.deleteTopItem();
        });
        updateTopItem();
    }

    private ImageButton addButton(int id, int description, int icon) {
        ImageButton b = new ImageButton(getContext());
        b.setId(id);
        b.setContentDescription(getContext().getString(description));
        b.setImageResource(icon);
        b.setBackgroundResource(R.drawable.btn_bg);
        int size = getResources().getDimensionPixelSize(R.dimen.network_btn_size);
        LayoutParams lp = new LayoutParams(size, size);
        lp.topMargin = getResources().getDimensionPixelSize(R.dimen.icon_gap);
        addView(b, lp);
        return b;
    }

    /**
     * Makes the buttons act on layer and follow its selection and the history. Both callers pass
     * null for listener, which is not used.
     */
    public void bindGraphicLayer(GraphicLayer layer, Runnable listener) {
        if (mLayer != null && mLayer != layer)
            mLayer.setOnTopItemChangeListener(null);
        mLayer = layer;
        if (layer != null)
            layer.setOnTopItemChangeListener(mOnChange);
        GraphicLayer.mCommandManager.setOnChangeListener(mOnChange);
        updateTopItem();
    }

    /**
     * The shared history and the layer outlive this bar (a closed viewer): stop hearing them, and
     * drop what was sent to the property panel and not yet handled.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        GraphicLayer.mCommandManager.removeOnChangeListener(mOnChange);
        if (mLayer != null)
            mLayer.setOnTopItemChangeListener(null);
        if (mPanelPropHandler != null)
            mPanelPropHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Updates the buttons from the layer, and tells the property panel: what 0 (nothing selected:
     * hide it) or 1 (read the selected shape again).
     */
    public void updateTopItem() {
        TpConst.SHAPE_TYPE top = mLayer != null ? mLayer.getTopItemType() : TpConst.SHAPE_TYPE.TYPE_NONE;
        boolean selected = top != TpConst.SHAPE_TYPE.TYPE_NONE && top != TpConst.SHAPE_TYPE.TYPE_FOUCSGRAPHIC;
        if (mLayer != null && mLayer.getFocusGraphic() instanceof Calibration) {
            forbidBtn();
        } else {
            mBtnRect.setEnabled(mLayer != null);
            mBtnUndo.setEnabled(GraphicLayer.mCommandManager.canUndo());
            mBtnRedo.setEnabled(GraphicLayer.mCommandManager.canRedo());
            mBtnDelete.setEnabled(selected);
            mBtnProp.setEnabled(true);
        }
        if (!selected)
            mBtnProp.setActivated(false);
        if (mPanelPropHandler != null)
            mPanelPropHandler.sendEmptyMessage(selected ? 1 : 0);
    }

    public void setPanelPropHandler(Handler handler) {
        mPanelPropHandler = handler;
    }

    /** Shows or hides the calibration button. */
    public void EnableCali(boolean enable) {
        mBtnCali.setVisibility(enable ? VISIBLE : GONE);
    }

    /** Turns off every button but calibration (while a calibration line is drawn). */
    public void forbidBtn() {
        mBtnRect.setEnabled(false);
        mBtnUndo.setEnabled(false);
        mBtnRedo.setEnabled(false);
        mBtnDelete.setEnabled(false);
        mBtnProp.setEnabled(false);
    }
}
