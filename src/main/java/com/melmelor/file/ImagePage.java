/*
 * Shows one image file as a pager page, with a bitmap view holding the picture and a graphic layer
 * drawn over it holding measurement shapes. Scale and pan gestures move the bitmap view first and
 * then copy its scale and translation into the layer, so the shapes stay lined up with the
 * picture. Once the decoded bitmap arrives, loadBack reads the shapes stored with the file. The
 * two save methods each write a copy to the same output file and hand it to ImageManager: one
 * burns the shapes into the pixels, the other keeps them as a layer. Children get touches only
 * while the page is in edit mode.
 */
package com.melmelor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import com.iv.imageview.R;
import com.melmelor.MainActivity;
import com.melmelor.graphics.BaseShape;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.TpConst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class ImagePage extends BasePage {
    private final String TAG = "page";
    private BitmapView mBitmapView;
    private GraphicLayer mGraphicLayer;
    private List<BaseShape> shapes;
    private TpExifManager.LayerInfo layerInfo = new TpExifManager.LayerInfo();

    public ImagePage(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.page_view, this, true);
        findViews();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // In edit mode the parent is told not to intercept, so drawing on the layer is not taken
        // over by a swipe. Otherwise the event is refused without reaching the children, and the
        // parent handles the gesture.
        if (isEdit()) {
            requestDisallowInterceptTouchEvent(true);
            return super.dispatchTouchEvent(ev);
        } else {
            requestDisallowInterceptTouchEvent(false);
            return false;
        }
    }

    @Override
    public void onDoubleTap() {
        resetView();
    }

    private void findViews() {

        mBitmapView = findViewById(R.id.bitmapview);
        mGraphicLayer = findViewById(R.id.imggraphicview);
    }

    @Override
    public void resetView() {
        // Both matrices are reset together so the shapes and the picture go back to the same base
        // position.
        mGraphicLayer.resetMatrix();
        mBitmapView.resetMatrix();

    }

    public GraphicLayer getGraphicLayer() {
        return mGraphicLayer;
    }

    public void onBtnMeasureClicked(boolean enable) {
        mGraphicLayer.setClickable(enable);
        // Turning measuring off also sets the layer inactive. postInvalidate schedules a redraw
        // and may be called off the UI thread.
        if (!enable) mGraphicLayer.setInActive();
        mGraphicLayer.postInvalidate();
    }

    @Override
    public void onScale(float scale, float focusX, float focusY) {
        // The bitmap view must apply the gesture first, because the layer then reads the view's
        // updated scale and translation.
        mBitmapView.onScale(scale, focusX, focusY);
        mGraphicLayer.resetMatrix(mBitmapView.getScale(), mBitmapView.getTranslation());
    }

    @Override
    public void trans(float dx, float dy) {
        mBitmapView.trans(dx, dy);
        mGraphicLayer.resetMatrix(mBitmapView.getScale(), mBitmapView.getTranslation());
    }

    public float[] invertPoints(float[] f) {
        return mGraphicLayer.invertPoints(f);
    }

    public BitmapView getBitmapView() {
        return mBitmapView;
    }

    @Override
    public boolean isReachBoarder(float distanceX, MotionEvent event) {
        // A positive distanceX counts as reaching the border only when the right edge is in view,
        // and a negative one only when the left edge is. Zero never does.
        return (distanceX > 0 && isBorderRightTriggered()) || (distanceX < 0 && this.isBorderLeftTriggered());
    }

    @Override
    public void setThumbnail(Bitmap bitmap) {
        mBitmapView.setImageBitmap(bitmap);
    }

    @Override
    public void loadBack(Object... obj) {
        Bitmap bitmap = (Bitmap) obj[0];
        // A file that cannot be decoded (corrupt or gone) gives null and has no shapes to read.
        if (bitmap == null) return;
        // Shapes are read from the file and scaled against the bitmap's pixel size. layerInfo is
        // passed to the call and then handed to the layer.
        shapes = TpExifManager.ExtractShapeListFromFile(mFileItem.getPath(), bitmap.getWidth(), bitmap.getHeight(), layerInfo);
        mGraphicLayer.setLayerInfo(layerInfo);
        mGraphicLayer.setZoom(bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth());
        mGraphicLayer.setupImageRect(bitmap.getWidth(), bitmap.getHeight());
        mGraphicLayer.setM_graphicList(shapes);
    }

    @Override
    public void onDestroy() {
        setEdit(false);
        resetView();
    }


    /**
     * An image wider than the page that overhangs both sides reaches no border. Example with a
     * page 1000 wide: rect left -200, right 1400 gives false; rect left 0, right 800 gives true
     * because left >= 0.
     */
    private boolean isBorderLeftTriggered() {
        RectF matrixF = mBitmapView.getMatrixRectF();
        int width = getWidth();
        if (matrixF.width() > width &&
                matrixF.left < 0 && matrixF.right > width) return false;
        return matrixF.left >= 0;
    }

    private boolean isBorderRightTriggered() {
        RectF matrixF = mBitmapView.getMatrixRectF();
        int width = getWidth();
        if (matrixF.width() > width &&
                matrixF.left < 0 && matrixF.right > width) return false;
        return matrixF.right <= width;
    }

    public void saveWithBurn() {
        // Both save methods write this same fixed name in the default directory, so each save
        // overwrites the previous output.
        File file = new File(MainActivity.mStrDefaultDir, "000.jpg");

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoded as mutable so the bitmap passed to SaveWithBurn can be changed in place.
        options.inMutable = true;
        Bitmap mBitmap = BitmapFactory.decodeFile(mFileItem.getPath(), options);
        if (mBitmap != null) {
            TpExifManager.SaveWithBurn(mBitmap, mBitmap.getWidth(), mBitmap.getHeight(), file, mGraphicLayer.getGraphicList(), mGraphicLayer.getScale(), mGraphicLayer.getUnit());
            // Only a picture burned just now replaces the item; a source that cannot be decoded
            // leaves it as it is.
            new ImageManager(getContext()).updateFile(mFileItem, file);
        }
    }

    //只存一个图层，不烧录，即时显示
    public void saveWithLayer() {
        File file = new File(MainActivity.mStrDefaultDir, "000.jpg");
        // The original bytes are copied 1 KB at a time through the content resolver. Any failure
        // is logged and returns before the item is updated.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
             InputStream inputStream = getContext().getContentResolver().openInputStream(mFileItem.uri)) {
            int len;
            byte[] buffer = new byte[1024];
            while ((len = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, len);
            }
        } catch (Exception e) {
            Log.e(TAG, "saveWithLayer: " + e);
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, which gives width and height without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        TpExifManager.SaveWithLayer(options.outWidth, options.outHeight, options.outWidth, options.outHeight, file.getAbsolutePath(), mGraphicLayer.getGraphicList(), mGraphicLayer.getScale(), mGraphicLayer.getUnit());
        new ImageManager(getContext()).updateFile(mFileItem, file);
    }

    public void resetShapes() {
        mGraphicLayer.resetShapes();
    }

    public void updateGraphicLayer() {
        mGraphicLayer.updateCopyList();
    }

    @Override
    public boolean shapesHided() {
        // Returns true when nothing is on top. Otherwise it hides the top graphic and returns
        // false, so the caller knows this call already acted.
        boolean isHided = mGraphicLayer.getTopItemType() == TpConst.SHAPE_TYPE.TYPE_NONE;
        if (!isHided) mGraphicLayer.hideTopGraphic();
        return isHided;
    }

    @Override
    public boolean hasBeenModified() {
        // The command manager is a static field of GraphicLayer, so its undo history is shared by
        // every layer instance.
        return GraphicLayer.mCommandManager.canUndo();
    }


}
