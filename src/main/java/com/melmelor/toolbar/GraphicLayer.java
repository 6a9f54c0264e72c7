package com.melmelor.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.iv.imageview.R;
import com.melmelor.MyApp;
import com.melmelor.file.TpExifManager;
import com.melmelor.graphics.BaseShape;
import com.melmelor.graphics.Calibration;
import com.melmelor.graphics.Rectangle;
import com.melmelor.toupview.TpConst;
import com.melmelor.toupview.popWindow.CalibrationItem;
import com.melmelor.toupview.popWindow.FlipPanel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

/**
 * The shapes drawn over the picture (the preview's TpView or the viewer's BitmapView). Shapes are
 * kept in image coordinates (setupImageRect gives the image size); the view matrix fits the image
 * rect into this view (centred, aspect kept), zooms it about the view centre and pans it, as
 * TpView and BitmapView do (resetMatrix): image point (ix, iy) of a w x h image shows at
 * (W / 2 + tx + s * f * (ix - w / 2), H / 2 - ty + s * f * (iy - h / 2)), f = min(W / w, H / h),
 * with translation t in view pixels, y up. While clickable, touches edit the shapes: a touch on a
 * shape selects it (the top item) and drags it, a touch on a key point of the selected shape drags
 * that point; touches elsewhere are left to the parent. The focus graphic
 * (the ROI rectangle, the calibration line being drawn) is edited the same way but is not part of
 * the shape list and keeps no history.
 */
public class GraphicLayer extends View {
    /** Undo/redo history, shared by every layer; each command acts on its own layer. */
    public static final CommandManager mCommandManager = new CommandManager();
    /** Unit names by CalibrationItem.unit: 0 pixels, 1..6 as AddCalibrationPanel stores them. */
    public static final String[] mUnit = {"px", "nm", "um", "mm", "cm", "m", "inch"};
    /** Touch tolerance around shapes and key points, in dp. */
    private static final float TOUCH_DP = 24f;

    public CalibrationData mCalibrationData;
    private List<BaseShape> mGraphicList = new ArrayList<>();
    private List<BaseShape> mCopyList = new ArrayList<>();
    private BaseShape mTopItem, mFocusGraphic;
    private final TpExifManager.LayerInfo mLayerInfo = new TpExifManager.LayerInfo();
    private int mImgW, mImgH;
    private float mZoom = 1f, mScale = 1f;
    private final PointF mTrans = new PointF();
    private final Matrix mMatrix = new Matrix(), mInverse = new Matrix();
    private Runnable mOnTopItemChange;
    // the drag in progress: shape, its state at touch down, key point index (-1 for the body)
    private BaseShape mDragShape, mDragBefore;
    private int mDragKey = -1;
    private boolean mMoved;
    private final PointF mLast = new PointF();

    public GraphicLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        mCalibrationData = new CalibrationData(MyApp.assistant.getConfig());
        getLayerInfoFromCalibrationData();
        reloadStringResource();
    }

    /** Called (on the main thread) when the top item or the focus graphic changes. */
    public void setOnTopItemChangeListener(Runnable listener) {
        mOnTopItemChange = listener;
    }

    /**
     * A new shape, not yet on the layer. rect (image coordinates) bounds it; null takes the middle
     * half of the visible part of the image. A calibration runs across the middle of rect.
     */
    public BaseShape createGraphic(TpConst.SHAPE_TYPE type, RectF rect) {
        if (rect == null) {
            RectF img = new RectF(0, 0, mImgW, mImgH);
            rect = new RectF(0, 0, getWidth(), getHeight());
            mInverse.mapRect(rect);
            if (!rect.intersect(img))
                rect.set(img);
            rect.inset(rect.width() / 4, rect.height() / 4);
        }
        BaseShape s;
        switch (type) {
            case TYPE_RECTANGLE:
                s = new Rectangle(rect.left, rect.top, rect.right, rect.bottom);
                break;
            case TYPE_CALIBRATION:
                s = new Calibration(rect.left, rect.centerY(), rect.right, rect.centerY());
                break;
            default:
                return null;
        }
        s.setZoom(mZoom);
        s.updateInfo(getScale(), unitName());
        return s;
    }

    /** Adds a shape to the list as an undoable command and selects it. */
    public void addGraphic(BaseShape shape) {
        shape.setZoom(mZoom);
        mCommandManager.execute(new ListCommand(this, shape, true));
    }

    /** Deletes the selected shape as an undoable command. */
    public void deleteTopItem() {
        if (mTopItem != null)
            mCommandManager.execute(new ListCommand(this, mTopItem, false));
    }

    public void addFocusGraphic(BaseShape shape) {
        mFocusGraphic = shape;
        shape.setZoom(mZoom);
        updateInfo();
        notifyTopItemChange();
    }

    public void removeFocusGraphic() {
        if (mDragShape == mFocusGraphic)
            mDragShape = null;
        mFocusGraphic = null;
        postInvalidate();
        notifyTopItemChange();
    }

    public BaseShape getFocusGraphic() {
        return mFocusGraphic;
    }

    /** Type of the selected shape; TYPE_FOUCSGRAPHIC when only a focus graphic is shown. */
    public TpConst.SHAPE_TYPE getTopItemType() {
        if (mTopItem != null)
            return mTopItem.getType();
        return mFocusGraphic != null ? TpConst.SHAPE_TYPE.TYPE_FOUCSGRAPHIC : TpConst.SHAPE_TYPE.TYPE_NONE;
    }

    /** Unselects the top item (its key points are hidden). */
    public void hideTopGraphic() {
        select(null);
    }

    public void setInActive() {
        mDragShape = null;
        select(null);
    }

    /** The shape that property changes apply to: the top item, else the focus graphic. */
    private BaseShape target() {
        return mTopItem != null ? mTopItem : mFocusGraphic;
    }

    public TpConst.GRAPHIC_LINECOLOR GetTopItemLineColor() {
        BaseShape s = target();
        return s != null ? s.getLineColor() : TpConst.GRAPHIC_LINECOLOR.values()[0];
    }

    public TpConst.GRAPHIC_THICKNESS GetTopItemThickness() {
        BaseShape s = target();
        return s != null ? s.getThickness() : TpConst.GRAPHIC_THICKNESS.values()[0];
    }

    public boolean IsTopItemInfoVisible() {
        BaseShape s = target();
        return s != null && s.isInfoVisible();
    }

    public void onChangeLineColor(TpConst.GRAPHIC_LINECOLOR color) {
        changeTarget(s -> s.setLineColor(color));
    }

    public void onChangeLineThickness(TpConst.GRAPHIC_THICKNESS thickness) {
        changeTarget(s -> s.setThickness(thickness));
    }

    public void onChangeInfoVisible() {
        changeTarget(s -> s.setInfoVisible(!s.isInfoVisible()));
    }

    private void changeTarget(Consumer<BaseShape> edit) {
        BaseShape s = target();
        if (s == null)
            return;
        BaseShape before = s.copy();
        edit.accept(s);
        if (mGraphicList.contains(s))
            mCommandManager.add(new StateCommand(this, s, before, s.copy()));
        postInvalidate();
    }

    /** Removes every shape (the picture size changed) and the history that refers to them. */
    public void deleteAllItem() {
        mGraphicList.clear();
        mDragShape = null;
        mCommandManager.clearUndo();
        mCommandManager.clearRedo();
        select(null);
        postInvalidate();
    }

    /** Mirrors the shapes with the picture: FlipPanel.FLIP_HORIZONTAL (0) or FLIP_VERTICAL (1). */
    public void flip(int type) {
        Matrix m = new Matrix();
        if (type == FlipPanel.FLIP_HORIZONTAL)
            m.setScale(-1, 1, mImgW / 2f, 0);
        else
            m.setScale(1, -1, 0, mImgH / 2f);
        for (BaseShape s : mGraphicList)
            s.transform(m);
        if (mFocusGraphic != null)
            mFocusGraphic.transform(m);
        postInvalidate();
    }

    public List<BaseShape> getGraphicList() {
        return mGraphicList;
    }

    /** Takes shapes read from a picture; they also become the saved state (resetShapes). */
    public void setM_graphicList(List<BaseShape> list) {
        mGraphicList = list != null ? list : new ArrayList<>();
        mDragShape = null;
        mTopItem = null;
        for (BaseShape s : mGraphicList)
            s.setZoom(mZoom);
        updateCopyList();
        updateInfo();
        notifyTopItemChange();
    }

    /** Keeps the current shapes as the saved state. */
    public void updateCopyList() {
        mCopyList = copyOf(mGraphicList);
    }

    /** Returns to the saved state, dropping unsaved edits. */
    public void resetShapes() {
        mGraphicList = copyOf(mCopyList);
        mDragShape = null;
        mTopItem = null;
        for (BaseShape s : mGraphicList)
            s.setZoom(mZoom);
        updateInfo();
        notifyTopItemChange();
    }

    private static List<BaseShape> copyOf(List<BaseShape> list) {
        List<BaseShape> copy = new ArrayList<>();
        for (BaseShape s : list)
            copy.add(s.copy());
        return copy;
    }

    /** Picture pixels per unit of the calibration in use (1 for pixels). */
    public float getScale() {
        return mLayerInfo.scale;
    }

    /** Unit of the calibration in use, an index of mUnit. */
    public int getUnit() {
        return mLayerInfo.unit;
    }

    private String unitName() {
        return mUnit[getUnit()];
    }

    /** Uses the calibration kept with a picture. */
    public void setLayerInfo(TpExifManager.LayerInfo info) {
        mLayerInfo.scale = info.scale;
        mLayerInfo.unit = info.unit;
        updateInfo();
    }

    /** Uses the selected calibration (call updateInfo to show it). */
    public void getLayerInfoFromCalibrationData() {
        CalibrationItem item = mCalibrationData.getCalibrationItem();
        mLayerInfo.scale = item.tmpScale;
        mLayerInfo.unit = item.unit;
    }

    /** Recomputes every info text from the zoom and the calibration in use. */
    public void updateInfo() {
        for (BaseShape s : mGraphicList)
            s.updateInfo(getScale(), unitName());
        if (mFocusGraphic != null)
            mFocusGraphic.updateInfo(getScale(), unitName());
        postInvalidate();
    }

    public void updateSharedPreference() {
        mCalibrationData.saveToSharedPreference();
    }

    public void reloadStringResource() {
        Rectangle.sFmtWidth = getContext().getString(R.string.msr_info_width);
        Rectangle.sFmtHeight = getContext().getString(R.string.msr_info_height);
        updateInfo();
    }

    /**
     * Image w x h is shown as the preview, whose pictures are captureWidth wide: one image pixel
     * measures captureWidth / w picture pixels.
     */
    public void setZoom(int w, int h, int captureWidth) {
        mZoom = (w > 0 && captureWidth > 0) ? (float) captureWidth / w : 1f;
        for (BaseShape s : mGraphicList)
            s.setZoom(mZoom);
        if (mFocusGraphic != null)
            mFocusGraphic.setZoom(mZoom);
        updateInfo();
    }

    public void setupImageRect(int w, int h) {
        mImgW = w;
        mImgH = h;
        rebuildMatrix();
    }

    public void resetMatrix() {
        resetMatrix(1f, new PointF());
    }

    /** The picture's zoom (about the view centre) and pan (view pixels, y up). */
    public void resetMatrix(float scale, PointF translation) {
        mScale = scale;
        mTrans.set(translation);
        rebuildMatrix();
    }

    private void rebuildMatrix() {
        mMatrix.reset();
        if (mImgW > 0 && mImgH > 0 && getWidth() > 0 && getHeight() > 0)
            mMatrix.setRectToRect(new RectF(0, 0, mImgW, mImgH), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        mMatrix.postScale(mScale, mScale, getWidth() / 2f, getHeight() / 2f);
        mMatrix.postTranslate(mTrans.x, -mTrans.y);
        mMatrix.invert(mInverse);
        postInvalidate();
    }

    /** Maps view points (x0, y0, x1, y1, ...) to image points; returns a new array. */
    public float[] invertPoints(float[] pts) {
        float[] out = pts.clone();
        mInverse.mapPoints(out);
        return out;
    }

    public float getBoundLeft() {
        return 0;
    }

    public float getBoundTop() {
        return 0;
    }

    public float getBoundRight() {
        return mImgW;
    }

    public float getBoundBottom() {
        return mImgH;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rebuildMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        for (BaseShape s : mGraphicList)
            s.draw(canvas, mMatrix, density, s == mTopItem);
        if (mFocusGraphic != null)
            mFocusGraphic.draw(canvas, mMatrix, density, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isClickable())
            return false;
        float[] p = invertPoints(new float[]{e.getX(), e.getY()});
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!startDrag(e.getX(), e.getY()))
                    return false;
                mLast.set(p[0], p[1]);
                mMoved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragShape == null)
                    return false;
                if (mDragKey >= 0) {
                    mDragShape.moveKey(mDragKey, clamp(p[0], 0, mImgW), clamp(p[1], 0, mImgH));
                } else {
                    // The body keeps inside the image.
                    RectF b = mDragShape.getBounds();
                    mDragShape.move(clamp(p[0] - mLast.x, -b.left, mImgW - b.right), clamp(p[1] - mLast.y, -b.top, mImgH - b.bottom));
                }
                mLast.set(p[0], p[1]);
                mMoved = true;
                mDragShape.updateInfo(getScale(), unitName());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragShape == null)
                    return false;
                BaseShape s = mDragShape;
                mDragShape = null;
                if (mMoved && mGraphicList.contains(s))
                    mCommandManager.add(new StateCommand(this, s, mDragBefore, s.copy()));
                s.touchUp();
                return true;
        }
        return mDragShape != null;
    }

    private static float clamp(float v, float min, float max) {
        return max > min ? Math.max(min, Math.min(max, v)) : v;
    }

    /** Picks what a touch at view point (x, y) drags; false when it touches nothing. */
    private boolean startDrag(float x, float y) {
        float tol = TOUCH_DP * getResources().getDisplayMetrics().density;
        BaseShape hit = null;
        int key = -1;
        if (mFocusGraphic != null) {
            key = keyAt(mFocusGraphic, x, y, tol);
            if (key >= 0 || mFocusGraphic.contains(x, y, mMatrix, tol))
                hit = mFocusGraphic;
        }
        if (hit == null && mTopItem != null && (key = keyAt(mTopItem, x, y, tol)) >= 0)
            hit = mTopItem;
        for (int i = mGraphicList.size() - 1; hit == null && i >= 0; i--) {
            if (mGraphicList.get(i).contains(x, y, mMatrix, tol))
                hit = mGraphicList.get(i);
        }
        if (hit == null)
            return false;
        if (hit != mFocusGraphic)
            select(hit);
        mDragShape = hit;
        mDragKey = key;
        mDragBefore = hit.copy();
        return true;
    }

    private int keyAt(BaseShape s, float x, float y, float tol) {
        for (int i = 0; i < s.getKeyPoint().size(); i++) {
            if (s.getKeyPoint().get(i).hit(x, y, mMatrix, tol))
                return i;
        }
        return -1;
    }

    private void select(BaseShape s) {
        if (mTopItem == s)
            return;
        mTopItem = s;
        postInvalidate();
        notifyTopItemChange();
    }

    private void notifyTopItemChange() {
        if (mOnTopItemChange == null)
            return;
        if (Looper.myLooper() == Looper.getMainLooper())
            mOnTopItemChange.run();
        else
            new Handler(Looper.getMainLooper()).post(this::notifyTopItemChange);
    }

    /** One change of one layer's shapes: apply(true) does it, apply(false) undoes it. */
    abstract static class Command {
        protected final GraphicLayer mLayer;
        protected final BaseShape mShape;

        Command(GraphicLayer layer, BaseShape shape) {
            mLayer = layer;
            mShape = shape;
        }

        abstract void apply(boolean redo);
    }

    /** Adds (add true) or deletes a shape; undo does the opposite, at the same list position. */
    static class ListCommand extends Command {
        private final boolean mAdd;
        private final int mIndex;

        ListCommand(GraphicLayer layer, BaseShape shape, boolean add) {
            super(layer, shape);
            mAdd = add;
            mIndex = add ? layer.mGraphicList.size() : layer.mGraphicList.indexOf(shape);
        }

        @Override
        void apply(boolean redo) {
            List<BaseShape> list = mLayer.mGraphicList;
            if (redo == mAdd) {
                list.add(Math.min(mIndex, list.size()), mShape);
                mLayer.select(mShape);
            } else {
                list.remove(mShape);
                if (mLayer.mTopItem == mShape)
                    mLayer.select(null);
            }
            mLayer.updateInfo();
        }
    }

    /** A move, resize or property change: the shape's state before and after. */
    static class StateCommand extends Command {
        private final BaseShape mBefore, mAfter;

        StateCommand(GraphicLayer layer, BaseShape shape, BaseShape before, BaseShape after) {
            super(layer, shape);
            mBefore = before;
            mAfter = after;
        }

        @Override
        void apply(boolean redo) {
            mShape.set(redo ? mAfter : mBefore);
            if (mLayer.mGraphicList.contains(mShape))
                mLayer.select(mShape);
            mLayer.updateInfo();
        }
    }

    /** The undo and redo stacks. The change listener hears every change of either stack. */
    public static class CommandManager {
        private final Deque<Command> mUndo = new ArrayDeque<>(), mRedo = new ArrayDeque<>();
        private Runnable mOnChange;

        public void setOnChangeListener(Runnable listener) {
            mOnChange = listener;
        }

        public void removeOnChangeListener(Runnable listener) {
            if (mOnChange == listener)
                mOnChange = null;
        }

        /** Does the command and records it. */
        void execute(Command c) {
            c.apply(true);
            add(c);
        }

        /** Records a command that is already done; the redo history ends here. */
        void add(Command c) {
            mUndo.push(c);
            mRedo.clear();
            changed();
        }

        public boolean canUndo() {
            return !mUndo.isEmpty();
        }

        public boolean canRedo() {
            return !mRedo.isEmpty();
        }

        public void undo() {
            step(mUndo, mRedo, false);
        }

        public void redo() {
            step(mRedo, mUndo, true);
        }

        private void step(Deque<Command> from, Deque<Command> to, boolean redo) {
            if (from.isEmpty())
                return;
            Command c = from.pop();
            c.apply(redo);
            to.push(c);
            changed();
        }

        public void clearUndo() {
            mUndo.clear();
            changed();
        }

        public void clearRedo() {
            mRedo.clear();
            changed();
        }

        private void changed() {
            if (mOnChange != null)
                mOnChange.run();
        }
    }
}
