/*
 * Shows one image file as a page that stacks a bitmap view with a graphic layer of shapes drawn
 * over it, both inflated from page_view. Pan and zoom go to the bitmap view first, and its
 * resulting scale and translation are then copied into the graphic layer so the shapes stay
 * aligned with the pixels. Touches reach the children only while edit mode is on. The two save
 * methods write the item's image to the fixed file 000.jpg in the default directory and then hand
 * that file to ImageManager to replace the item.
 */
package com.melmelor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.iv.imageview.R;
import com.melmelor.MainActivity;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.TpConst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Page extends RelativeLayout {
    private final String TAG = "page";
    private boolean isEdit = false;

    private BitmapView m_bitmapView;
    private GraphicLayer m_graphicLayer;
    private ImageManager.FileItem m_fileItem;

    public Page(Context context, AttributeSet attrs, ImageManager.FileItem _item) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.page_view, this, true);

        m_fileItem = _item;
        findViews();
    }

    public Page(Context context, ImageManager.FileItem _item) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.page_view, this, true);

        m_fileItem = _item;
        findViews();
    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (isEdit) {
            requestDisallowInterceptTouchEvent(true);
            return super.dispatchTouchEvent(event);
        } else {
            requestDisallowInterceptTouchEvent(false);
            return false;
        }
    }

    /**
     * Must run after the inflate in both constructors, because the ids only exist once page_view
     * has been added to this layout.
     */
    private void findViews() {
        m_bitmapView = findViewById(R.id.bitmapview);
        m_graphicLayer = findViewById(R.id.imggraphicview);
    }

    public boolean hasNoTopItem() {
        // True when the layer reports TYPE_NONE as its top item type.
        return m_graphicLayer.getTopItemType() == TpConst.SHAPE_TYPE.TYPE_NONE;
    }

    public void resetView() {
        m_graphicLayer.resetMatrix();
        m_bitmapView.resetMatrix();
    }

    public GraphicLayer getGraphicLayer() {
        return m_graphicLayer;
    }

    public void onBtnMeasureClicked(boolean enable) {
        // Disabling also deactivates the layer's current item. postInvalidate requests a redraw
        // and can be called from any thread.
        m_graphicLayer.setClickable(enable);
        if (!enable) m_graphicLayer.setInActive();
        m_graphicLayer.postInvalidate();
    }

    public void onScale(float mScale, float fx, float fy) {
        // The bitmap view must scale first, because the layer reads the scale and translation that
        // this step produces.
        m_bitmapView.onScale(mScale, fx, fy);
        m_graphicLayer.resetMatrix(m_bitmapView.getScale(), m_bitmapView.getTranslation());
    }

    public void trans(float x, float y) {
        m_bitmapView.trans(x, y);
        m_graphicLayer.resetMatrix(m_bitmapView.getScale(), m_bitmapView.getTranslation());
    }

    public float[] invertPoints(float[] points) {
        return m_graphicLayer.invertPoints(points);
    }

    public BitmapView getBitmapView() {
        return m_bitmapView;
    }

    /**
     * True when the image's left edge lies at or to the right of the view's left edge. For
     * example, in a 1000 px view a rect from 20 to 900 gives true, while a rect from -200 to 1300
     * gives false.
     */
    public boolean isBorderLeftTriggered() {
        RectF matrixRectF = m_bitmapView.getMatrixRectf();

        int viewWidth = getWidth();
        float imgWidth = matrixRectF.width();

        if (imgWidth > viewWidth) {
            if (matrixRectF.left < 0 && matrixRectF.right > viewWidth)
                return false;
        }
        return matrixRectF.left >= 0;
    }

    /**
     * True when the image's right edge lies at or inside the view's width. For example, in a 1000
     * px view a rect from -500 to 1000 gives true.
     */
    public boolean isBorderRightTriggered() {
        RectF matrixRectF = m_bitmapView.getMatrixRectf();

        int viewWidth = getWidth();
        float imgWidth = matrixRectF.width();

        if (imgWidth > viewWidth) {
            if (matrixRectF.left < 0 && matrixRectF.right > viewWidth)
                return false;
        }
        return matrixRectF.right <= viewWidth;
    }

    /**
     * Burns the shapes into the item's image through the fixed file 000.jpg in the default
     * directory.
     */
    public void saveWithBurn() {
        String defaultPath =  MainActivity.m_strDefaultDir;
        File file = new File(defaultPath,"000.jpg");
        File parent = file.getParentFile();
        // Creates the default directory if it is missing, so the burned file can be written into
        // it.
        if (parent != null && !parent.exists()) parent.mkdirs();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Asks for a mutable bitmap so its pixels can be changed in place, since decodeFile
        // otherwise returns an immutable one.
        options.inMutable=true;
        Bitmap bitmap = BitmapFactory.decodeFile(m_fileItem.getPath(),options);
        if (bitmap!=null){
            int inWidth = bitmap.getWidth();
            int inHeight = bitmap.getHeight();
            TpExifManager.SaveWithBurn(bitmap,inWidth,inHeight,file,m_graphicLayer.getGraphicList(),
                    m_graphicLayer.getScale(), m_graphicLayer.getUnit());
            // Only a picture burned just now replaces the item; a source that cannot be decoded
            // leaves it as it is.
            ImageManager imageManager = new ImageManager(getContext());
            imageManager.updateFile(m_fileItem,file);
        }
    }

    public void saveWithLayer() {
        String defaultPath =  MainActivity.m_strDefaultDir;
        File file = new File(defaultPath,"000.jpg");
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        // Copies the item's content through the content resolver into 000.jpg in 1 KB chunks. Any
        // failure while opening or copying logs the error and returns before the item is updated.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
             InputStream inputStream = getContext().getContentResolver().openInputStream(m_fileItem.uri)) {

            byte[] buffer = new byte[1024];
            int count = 0;
            while ((count = inputStream.read(buffer)) > 0) fileOutputStream.write(buffer, 0 ,count);

        }catch (Exception e){
            Log.e(TAG, "saveWithLayer: "+e );
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the header to get the width and height, which are then passed as both the
        // source size and the output size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(),options);
        TpExifManager.SaveWithLayer(options.outWidth,options.outHeight,options.outWidth,options.outHeight,
                file.getAbsolutePath(),
                m_graphicLayer.getGraphicList(),m_graphicLayer.getScale(),m_graphicLayer.getUnit());
        ImageManager imageManager = new ImageManager(getContext());
        imageManager.updateFile(m_fileItem,file);
    }

    public void resetShapes() {
        m_graphicLayer.resetShapes();
    }

    public void updateGraphicLayer() {
       m_graphicLayer.updateCopyList();
    }

    public void hideShapes(boolean isHidden) {
        m_graphicLayer.hideTopGraphic();
    }

    public boolean hasBeenModified() {
        // commandManager is static, so this reports the undo history shared across GraphicLayer,
        // not one kept for this page alone.
        return GraphicLayer.commandManager.canUndo();
    }
}
