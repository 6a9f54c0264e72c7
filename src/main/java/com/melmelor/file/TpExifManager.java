package com.melmelor.file;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.melmelor.graphics.BaseShape;
import com.melmelor.graphics.Calibration;
import com.melmelor.graphics.Rectangle;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.TpConst;
import com.melmelor.toupview.TpLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the shapes and the calibration in a picture, through the camera library's picture data
 * (TpLib.SaveExifToFile / ExtractExifFromFile), which also marks the picture as this app's.
 * Data: magic, picture width and height, LayerInfo (scale, unit), then per shape its type,
 * colour, thickness, info flag and key points (picture pixels).
 */
public class TpExifManager {
    private static final String TAG = "TpExifManager";
    private static final int MAGIC = 0x54504C31; // "TPL1"

    /** The calibration a picture was measured with. */
    public static class LayerInfo {
        /** Picture pixels per unit (1 for pixels). */
        public float scale = 1f;
        /** Index of GraphicLayer.mUnit (0 pixels). */
        public int unit = 0;
    }

    /**
     * Stores the shapes (layerW x layerH coordinates, scaled to the imgW x imgH picture) in the
     * picture at path, and marks it.
     */
    public static boolean SaveWithLayer(int imgW, int imgH, int layerW, int layerH, String path, List<BaseShape> shapes, float scale, int unit) {
        Matrix m = new Matrix();
        if (layerW > 0 && layerH > 0)
            m.setScale((float) imgW / layerW, (float) imgH / layerH);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(imgW);
            out.writeInt(imgH);
            out.writeFloat(scale);
            out.writeInt(unit);
            out.writeInt(shapes.size());
            for (BaseShape s : shapes) {
                BaseShape c = s.copy();
                c.transform(m);
                float[] pts = c.getPoints();
                out.writeInt(c.getType().ordinal());
                out.writeInt(c.getLineColor().ordinal());
                out.writeInt(c.getThickness().ordinal());
                out.writeBoolean(c.isInfoVisible());
                out.writeInt(pts.length);
                for (float f : pts)
                    out.writeFloat(f);
            }
        } catch (IOException e) {
            return false;
        }
        return TpLib.getInstance().SaveExifToFile(path, path, bytes.toByteArray());
    }

    /**
     * Draws the shapes (w x h coordinates, scaled to the bitmap) with their info into bm, writes
     * it to file as JPEG and marks it, keeping the calibration only.
     */
    public static boolean SaveWithBurn(Bitmap bm, int w, int h, File file, List<BaseShape> shapes, float scale, int unit) {
        Bitmap out = bm.isMutable() ? bm : bm.copy(Bitmap.Config.ARGB_8888, true);
        Matrix m = new Matrix();
        if (w > 0 && h > 0)
            m.setScale((float) out.getWidth() / w, (float) out.getHeight() / h);
        Canvas canvas = new Canvas(out);
        // Lines and text grow with the picture: screen size on a picture 1000 px across.
        float density = Math.max(1f, Math.max(out.getWidth(), out.getHeight()) / 1000f);
        for (BaseShape s : shapes) {
            BaseShape c = s.copy();
            c.transform(m);
            c.setZoom(1f);
            c.updateInfo(scale, GraphicLayer.mUnit[unit]);
            c.draw(canvas, new Matrix(), density, false);
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (IOException e) {
            Log.e(TAG, "SaveWithBurn: " + e);
            return false;
        }
        return SaveWithLayer(out.getWidth(), out.getHeight(), out.getWidth(), out.getHeight(), file.getPath(), new ArrayList<>(), scale, unit);
    }

    /**
     * The shapes kept in the picture at path, scaled to a w x h bitmap of it; info gets the
     * calibration kept with them (pixels when the picture has none).
     */
    public static List<BaseShape> ExtractShapeListFromFile(String path, int w, int h, LayerInfo info) {
        List<BaseShape> shapes = new ArrayList<>();
        info.scale = 1f;
        info.unit = 0;
        byte[] data = TpLib.getInstance().ExtractExifFromFile(path);
        if (data == null || data.length == 0)
            return shapes;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != MAGIC)
                return shapes;
            int imgW = in.readInt(), imgH = in.readInt();
            float scale = in.readFloat();
            int unit = in.readInt();
            Matrix m = new Matrix();
            if (imgW > 0 && imgH > 0)
                m.setScale((float) w / imgW, (float) h / imgH);
            for (int n = in.readInt(); n > 0; n--) {
                TpConst.SHAPE_TYPE type = TpConst.SHAPE_TYPE.values()[in.readInt()];
                BaseShape s = type == TpConst.SHAPE_TYPE.TYPE_CALIBRATION ? new Calibration(0, 0, 0, 0) : new Rectangle(0, 0, 0, 0);
                s.setLineColor(TpConst.GRAPHIC_LINECOLOR.values()[in.readInt()]);
                s.setThickness(TpConst.GRAPHIC_THICKNESS.values()[in.readInt()]);
                s.setInfoVisible(in.readBoolean());
                float[] pts = new float[in.readInt()];
                for (int i = 0; i < pts.length; i++)
                    pts[i] = in.readFloat();
                s.setPoints(pts);
                s.transform(m);
                shapes.add(s);
            }
            info.scale = scale;
            info.unit = unit;
        } catch (IOException e) {
            Log.e(TAG, "ExtractShapeListFromFile: " + e);
            shapes.clear();
        }
        return shapes;
    }
}
