package com.melmelor.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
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
    private static final int GLYPH_RECT = 0, GLYPH_UNDO = 1, GLYPH_REDO = 2, GLYPH_DELETE = 3, GLYPH_PROP = 4, GLYPH_CALI = 5;
    private final ImageButton mBtnRect, mBtnUndo, mBtnRedo, mBtnDelete, mBtnProp, mBtnCali;
    private GraphicLayer mLayer;
    private final Runnable mOnChange = this::updateTopItem;
    private Handler mPanelPropHandler;

    public ToolButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        mBtnRect = addButton(R.id.tool_rectangle, R.string.msr_rectangle, GLYPH_RECT);
        mBtnUndo = addButton(R.id.tool_undo, R.string.msr_undo, GLYPH_UNDO);
        mBtnRedo = addButton(R.id.tool_redo, R.string.msr_redo, GLYPH_REDO);
        mBtnDelete = addButton(R.id.tool_delete, R.string.msr_delete, GLYPH_DELETE);
        mBtnProp = addButton(R.id.btn_prop, R.string.msr_prop, GLYPH_PROP);
        mBtnCali = addButton(R.id.btn_calibration, R.string.msr_calibration, GLYPH_CALI);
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

    private ImageButton addButton(int id, int description, int glyph) {
        ImageButton b = new ImageButton(getContext());
        b.setId(id);
        b.setContentDescription(getContext().getString(description));
        b.setImageDrawable(new Glyph(glyph, getResources().getDisplayMetrics().density));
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

    /** The shared history and the layer outlive this bar (a closed viewer): stop hearing them. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        GraphicLayer.mCommandManager.removeOnChangeListener(mOnChange);
        if (mLayer != null)
            mLayer.setOnTopItemChangeListener(null);
    }

    /**
     * Updates the buttons from the layer, and tells the property panel: what 0 (nothing selected:
     * hide it) or 1 (read the selected shape again).
     */
    public void updateTopItem() {
        TpConst.SHAPE_TYPE top = mLayer != null ? mLayer.hasTopItem() : TpConst.SHAPE_TYPE.TYPE_NONE;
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

    /** A button's icon, drawn in code; faded while the button is disabled. */
    private static class Glyph extends Drawable {
        private final int mKind;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Glyph(int kind, float density) {
            mKind = kind;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2 * density);
            mPaint.setColor(0xFFFFFFFF);
        }

        @Override
        public int getIntrinsicWidth() {
            return (int) (mPaint.getStrokeWidth() * 12);
        }

        @Override
        public int getIntrinsicHeight() {
            return getIntrinsicWidth();
        }

        @Override
        public void draw(Canvas c) {
            boolean enabled = false;
            for (int s : getState())
                enabled |= s == android.R.attr.state_enabled;
            mPaint.setAlpha(enabled ? 255 : 90);
            RectF b = new RectF(getBounds());
            float cx = b.centerX(), cy = b.centerY(), r = Math.min(b.width(), b.height()) / 3;
            switch (mKind) {
                case GLYPH_RECT:
                    c.drawRect(cx - r, cy - r * 0.7f, cx + r, cy + r * 0.7f, mPaint);
                    break;
                case GLYPH_UNDO:
                case GLYPH_REDO: {
                    // An arc over the centre ending in an arrow head on the left (mirrored for redo).
                    c.save();
                    if (mKind == GLYPH_REDO)
                        c.scale(-1, 1, cx, cy);
                    c.drawArc(new RectF(cx - r, cy - r * 0.6f, cx + r, cy + r * 1.4f), 0, -180, false, mPaint);
                    Path head = new Path();
                    head.moveTo(cx - r * 1.4f, cy);
                    head.lineTo(cx - r, cy + r * 0.5f);
                    head.lineTo(cx - r * 0.6f, cy);
                    c.drawPath(head, mPaint);
                    c.restore();
                    break;
                }
                case GLYPH_DELETE:
                    c.drawLine(cx - r, cy - r, cx + r, cy + r, mPaint);
                    c.drawLine(cx - r, cy + r, cx + r, cy - r, mPaint);
                    break;
                case GLYPH_PROP:
                    // Three lines of growing width.
                    for (int i = 0; i < 3; i++) {
                        Paint p = new Paint(mPaint);
                        p.setStrokeWidth(mPaint.getStrokeWidth() * (i + 1) / 2);
                        c.drawLine(cx - r, cy + (i - 1) * r * 0.7f, cx + r, cy + (i - 1) * r * 0.7f, p);
                    }
                    break;
                case GLYPH_CALI:
                    // A ruler: a line with ticks.
                    c.drawLine(cx - r, cy + r * 0.4f, cx + r, cy + r * 0.4f, mPaint);
                    for (int i = 0; i <= 4; i++) {
                        float x = cx - r + i * r / 2;
                        c.drawLine(x, cy + r * 0.4f, x, cy - r * (i % 2 == 0 ? 0.6f : 0.1f), mPaint);
                    }
                    break;
            }
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        protected boolean onStateChange(int[] state) {
            invalidateSelf();
            return true;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
