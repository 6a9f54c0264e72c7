/*
 * Bridges a native camera library to the Android UI and draws its frames with OpenGL ES 2.0. One
 * shared instance from getInstance wraps the native calls in public methods, mapping parameter ids
 * through PopPanel on the way in and out. Other public entry points become Handler messages for
 * the preview and camera handlers held in static fields. On the GL thread, setup must run first to
 * build the program, vertex buffer and two textures. render then draws the current frame into a
 * rectangle mapped by a Matrix and, when enabled, a magnifier quad with a crosshair; all passes
 * reuse one vertex array and one direct buffer, so each pass rewrites what it needs before
 * drawing.
 */
package com.melmelor.toupview;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Size;

import com.melmelor.camlist.CamListItem;
import com.melmelor.camlist.USBMonitor;
import com.melmelor.toupview.popWindow.PopPanel;
import com.melmelor.util.ShaderUtil;
import com.melmelor.util.Sync;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.opengles.GL10;

/**
 * State is per instance except the two handlers and pressPt, which are static and so shared by
 * every instance.
 */
public class TpLib {
    private String TAG = "TpLib";
    /**
     * Bytes per float; the 20-float vertex array needs 80 bytes in the direct buffer.
     */
    private static final int FLOAT_BYTE_LENGTH = 4;

    /**
     * Static, set through setCamCallback; receives enumeration, preview-data and live-size
     * results, and null means those messages are dropped.
     */
    private static Handler camHandler = null;
    /**
     * Receives frame, error, parameter and capture messages; while null they are dropped.
     */
    private static Handler previewHandler = null;

    /**
     * Magnifier centre from setPressPt; renderMagnifier clamps the sampled window against 0..1, so
     * it is read as texture coordinates.
     */
    private static final PointF pressPt = new PointF(0, 0);
    private boolean mBShowMagnifier = false;
    /**
     * Guard for EnumCallBack: true while a delayed notification is pending; volatile because the
     * timer thread clears it.
     */
    private volatile boolean mBLocked = false;
    private static TpLib sInstance = null;

    private int mProgram = 0;

    /**
     * Magnifier rectangle in the coordinates fed to the position attribute; renderMagnifier and
     * renderWindow use it for the quad, the sampled window size and the crosshair.
     */
    private float magnifierTop = 0, magnifierRight = 0, magnifierLeft = 0, magnifierBtm = 0;
    private int mPositionAttributeLocation;
    private int mTexCoordAttributeLocation;

    private int texture1;
    private int texture2;
    /**
     * textures[0] holds the image sampled on unit 0, textures[1] the second texture on unit 1 when
     * hardware decoding is reported; null until GenTexture runs, which render checks.
     */
    private int[] textures;

    private Handler mWifiListHandler = null;

    /**
     * Direct, native-order buffer read by GL from client memory; its position selects the float
     * where the next attribute pointer starts.
     */
    private FloatBuffer mVertexBuffer;

    /**
     * Five floats (20 bytes) per vertex in triangle-strip order: bottom-left, bottom-right,
     * top-left, top-right, with v running opposite to y. Also a scratch array that render,
     * renderMagnifier and renderWindow overwrite on each pass.
     */
    private final float[] mVertices = new float[]{
            // x, y, z, u, v
            -1f, -1f, 0.0f, 0f, 1f,
            1f, -1f, 0.0f, 1f, 1f,
            -1f, 1f, 0.0f, 0f, 0f,
            1f, 1f, 0.0f, 1f, 0f
    };

    /**
     * Maps the UI id with PopPanel.convertMap before every native query; bisAble is true when the
     * native call returns 0, and calcuPos runs last so it sees every field filled.
     */
    public TpParam getParam(int id) {
        TpParam tpParam = new TpParam();
        int tpId = PopPanel.convertMap(id);
        tpParam.imax = getParamMax(tpId);
        tpParam.imin = getParamMin(tpId);
        tpParam.idefault = getParamDft(tpId);
        tpParam.bisAble = getParamIsAble(tpId) == 0;
        tpParam.icurValue = getParamValue(tpId);
        tpParam.calcuPos();
        return tpParam;
    }

    public void setMagnifierShow(boolean bShow) {
        mBShowMagnifier = bShow;
    }

    /**
     * Argument order is left, right, top, bottom; top is expected above btm, since heights are
     * computed as top minus bottom.
     */
    public void setMagnifierRect(float left, float right, float top, float btm) {
        magnifierLeft = left;
        magnifierRight = right;
        magnifierTop = top;
        magnifierBtm = btm;
    }

    /**
     * Needs a current GL context and must run before render or setStaticBitmap, which rely on the
     * program, attribute locations, buffer and textures made here.
     */
    public void setup() {
        mProgram = createProgram();
        mPositionAttributeLocation = GLES20.glGetAttribLocation(mProgram, "position");
        mTexCoordAttributeLocation = GLES20.glGetAttribLocation(mProgram, "");

        // Disable back face culling
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        mVertexBuffer = ByteBuffer.allocateDirect(mVertices.length * FLOAT_BYTE_LENGTH)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertexBuffer.put(mVertices);
        // Rewind so GL reads from the first vertex.
        mVertexBuffer.position(0);

        // Sampler uniform locations; render points texture1 at unit 0 and texture2 at unit 1.
        texture1 = GLES20.glGetUniformLocation(mProgram, "texture1");
        texture2 = GLES20.glGetUniformLocation(mProgram, "texture2");

        GenTexture();
    }

    public void setPressPt(float x, float y) {
        pressPt.x = x;
        pressPt.y = y;
    }

    /**
     * Configures the bound texture: edges clamp, minification picks the nearest texel and
     * magnification filters bilinearly, so no mipmaps are required.
     */
    private void setTexure(int texId) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    }

    /**
     * Creates two new texture names on every call and replaces the array; RestartCamera calls it
     * again.
     */
    public void GenTexture() {
        textures = new int[2];
        GLES20.glGenTextures(2, textures, 0);
        for (int texId : textures) {
            setTexure(texId);
        }
    }

    /**
     * Uploads into textures[0] on unit 0; a null bitmap leaves the texture as it was. The sampler
     * uniform is set on whichever program is current.
     */
    public void setStaticBitmap(Bitmap bitmap) {
        if (null == bitmap) {
            return;
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glUniform1i(texture1, 0);
    }

    /**
     * Draws one frame: clear, bind frame textures, map fitRect through mat to the quad corners,
     * draw, then the magnifier if shown. Returns early when textures were never created.
     */
    public void render(Matrix mat, RectF fitRect, GL10 gl) {
        if (textures == null || textures[0] == 0) {
            return;
        }

        GLES20.glClearColor(0.1490196f, 0.1490196f, 0.1490196f, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(mProgram);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);

        // Without new data the texture already on unit 0 is drawn as it is, such as a static
        // bitmap.
        if (haveData()) {
            step(0);

            // When hardware decoding is reported, a second texture is filled on unit 1; otherwise
            // only unit 0 is.
            boolean bHW = isHWDecode();
            if (bHW) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
                step(1);
            }

            GLES20.glUniform1i(texture1, 0);
            GLES20.glUniform1i(texture2, 1);

            int iHwDecode = GLES20.glGetUniformLocation(mProgram, "");
            GLES20.glUniform1i(iHwDecode, bHW ? 1 : 0);
        }


        // 0 selects the image path in the shader; renderWindow leaves it at 1, so this reset is
        // needed on every frame.
        int location = GLES20.glGetUniformLocation(mProgram, "bDrawWindow");
        GLES20.glUniform1i(location, 0);

        // Corners in strip order: top-left, top-right, bottom-left, bottom-right.
        float[] position = new float[]{fitRect.left, fitRect.top, fitRect.right, fitRect.top, fitRect.left, fitRect.bottom, fitRect.right, fitRect.bottom};

        // Transforms the pairs in place; for example a scale of 0.5 turns (-1, 1) into (-0.5,
        // 0.5).
        mat.mapPoints(position);

        // Each mapped corner gets its texture coordinate: top-left (0,1), top-right (1,1),
        // bottom-left (0,0), bottom-right (1,0).
        mVertices[0] = position[0];
        mVertices[1] = position[1];
        mVertices[2] = 0.0f;
        mVertices[3] = 0.0f;
        mVertices[4] = 1.0f;
        mVertices[5] = position[2];
        mVertices[6] = position[3];
        mVertices[7] = 0.0f;
        mVertices[8] = 1.0f;
        mVertices[9] = 1.0f;
        mVertices[10] = position[4];
        mVertices[11] = position[5];
        mVertices[12] = 0.0f;
        mVertices[13] = 0.0f;
        mVertices[14] = 0.0f;
        mVertices[15] = position[6];
        mVertices[16] = position[7];
        mVertices[17] = 0.0f;
        mVertices[18] = 1.0f;
        mVertices[19] = 0.0f;

        // Rewind before and after the bulk put, which advances the position by 20.
        mVertexBuffer.position(0);
        mVertexBuffer.put(mVertices);
        mVertexBuffer.position(0);

        // A 20-byte stride steps over a whole vertex; moving the position to 3 makes the second
        // pointer start at u of the first vertex.
        GLES20.glVertexAttribPointer(mPositionAttributeLocation, 3, GLES20.GL_FLOAT, false, 20, mVertexBuffer);
        mVertexBuffer.position(3);
        GLES20.glVertexAttribPointer(mTexCoordAttributeLocation, 2, GLES20.GL_FLOAT, false, 20, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mPositionAttributeLocation);
        GLES20.glEnableVertexAttribArray(mTexCoordAttributeLocation);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (mBShowMagnifier) {
            renderMagnifier(pressPt.x, pressPt.y, gl);
        }
    }

    /**
     * Draws a zoomed copy of the area around the centre into the magnifier rectangle. The sampled
     * window is one eighth of the rectangle's size, kept inside 0..1 by clamping and then shifting
     * it back to full size.
     */
    private void renderMagnifier(float centerX, float centerY, GL10 gl) {
        float gap = 8;
        // For example left 0.5 and right 0.9 give a window 0.05 wide.
        float gridWidth = (magnifierRight - magnifierLeft) / gap;
        float gridHeight = (magnifierTop - magnifierBtm) / gap;

        float wLeft = centerX - gridWidth / 2, wRight = centerX + gridWidth / 2;
        wLeft = wLeft < 0 ? 0 : wLeft;
        wRight = wRight > 1 ? 1 : wRight;

        float wBtm = centerY - gridHeight / 2, wTop = centerY + gridHeight / 2;
        wBtm = wBtm < 0 ? 0 : wBtm;
        wTop = wTop > 1 ? 1 : wTop;

        // Shift at the far edge: with centre 0.98 and width 0.05, wRight clamps to 1 and wLeft
        // becomes 0.95. A window clamped at 0 is widened back from 0 on the next line.
        wLeft = wRight == 1 ? (wRight - gridWidth) : wLeft;
        wRight = wLeft == 0 ? (wLeft + gridWidth) : wRight;

        wBtm = wTop == 1 ? (wTop - gridHeight) : wBtm;
        wTop = wBtm == 0 ? (wBtm + gridHeight) : wTop;

        // The quad takes the window's coordinates, with the larger v (wTop) on the bottom edge,
        // the same flip as in the default mVertices.
        mVertices[0] = magnifierLeft;
        mVertices[1] = magnifierBtm;
        mVertices[2] = 0.0f;
        mVertices[3] = wLeft;
        mVertices[4] = wTop;
        mVertices[5] = magnifierRight;
        mVertices[6] = magnifierBtm;
        mVertices[7] = 0.0f;
        mVertices[8] = wRight;
        mVertices[9] = wTop;
        mVertices[10] = magnifierLeft;
        mVertices[11] = magnifierTop;
        mVertices[12] = 0.0f;
        mVertices[13] = wLeft;
        mVertices[14] = wBtm;
        mVertices[15] = magnifierRight;
        mVertices[16] = magnifierTop;
        mVertices[17] = 0.0f;
        mVertices[18] = wRight;
        mVertices[19] = wBtm;

        mVertexBuffer.position(0);
        mVertexBuffer.put(mVertices);
        mVertexBuffer.position(0);

        GLES20.glVertexAttribPointer(mPositionAttributeLocation, 3, GLES20.GL_FLOAT, false, 20, mVertexBuffer);
        mVertexBuffer.position(3);
        GLES20.glVertexAttribPointer(mTexCoordAttributeLocation, 2, GLES20.GL_FLOAT, false, 20, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mPositionAttributeLocation);
        GLES20.glEnableVertexAttribArray(mTexCoordAttributeLocation);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Attributes are disabled before renderWindow switches the position layout.
        GLES20.glDisableVertexAttribArray(mPositionAttributeLocation);
        GLES20.glDisableVertexAttribArray(mTexCoordAttributeLocation);
        renderWindow(gl);
    }

    /**
     * Draws the frame and crosshair with bDrawWindow set to 1. It reads the quad positions
     * renderMagnifier left in the buffer, so it relies on following that call.
     */
    public void renderWindow(GL10 gl) {
        mVertexBuffer.position(0);

        int location = GLES20.glGetUniformLocation(mProgram, "bDrawWindow");
        GLES20.glUniform1i(location, 1);

        GLES20.glVertexAttribPointer(mPositionAttributeLocation, 3, GLES20.GL_FLOAT, false, 20, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mPositionAttributeLocation);
        if (magnifierTop > 0.9) {
            GLES20.glLineWidth(10);
            GLES20.glDrawElements(GLES20.GL_LINE_STRIP, 3, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(new byte[]{}));
            GLES20.glLineWidth(5);
            GLES20.glDrawElements(GLES20.GL_LINE_STRIP, 3, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(new byte[]{}));
            GLES20.glDrawElements(GLES20.GL_POINTS, 1, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(new byte[]{}));
        } else {
            GLES20.glLineWidth(10);
            GLES20.glDrawElements(GLES20.GL_LINE_STRIP, 3, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(new byte[]{}));
            GLES20.glLineWidth(5);
            GLES20.glDrawElements(GLES20.GL_LINE_STRIP, 3, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(new byte[]{}));
            GLES20.glDrawElements(GLES20.GL_POINTS, 1, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(new byte[]{}));
        }
        GLES20.glDisableVertexAttribArray(mPositionAttributeLocation);

        // Crosshair: four segments along the rectangle's midlines, from 10% to 40% and 60% to 90%
        // of each side, leaving the centre open. For example left 0.5 and width 0.4 give
        // horizontal segments 0.54–0.66 and 0.74–0.86.
        float width = magnifierRight - magnifierLeft;
        float height = magnifierTop - magnifierBtm;

        mVertices[0] = magnifierLeft + width / 10;
        mVertices[1] = magnifierBtm + height / 2;
        mVertices[2] = magnifierLeft + width * 4 / 10;
        mVertices[3] = magnifierBtm + height / 2;

        mVertices[4] = magnifierLeft + width * 6 / 10;
        mVertices[5] = magnifierBtm + height / 2;
        mVertices[6] = magnifierLeft + width * 9 / 10;
        mVertices[7] = magnifierBtm + height / 2;


        mVertices[8] = magnifierLeft + width / 2;
        mVertices[9] = magnifierBtm + height / 10;
        mVertices[10] = magnifierLeft + width / 2;
        mVertices[11] = magnifierBtm + height * 4 / 10;

        mVertices[12] = magnifierLeft + width / 2;
        mVertices[13] = magnifierBtm + height * 6 / 10;
        mVertices[14] = magnifierLeft + width / 2;
        mVertices[15] = magnifierBtm + height * 9 / 10;

        // Writes packed x,y pairs from position 0; all 20 floats are copied but only the first 16
        // are read.
        mVertexBuffer.put(mVertices);
        mVertexBuffer.position(0);

        // Two floats per vertex with an 8-byte stride, for this pass only.
        GLES20.glVertexAttribPointer(mPositionAttributeLocation, 2, GLES20.GL_FLOAT, false, 8, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mPositionAttributeLocation);

        GLES20.glLineWidth(5);
        // Draws vertex pairs 0-1, 2-3, 4-5 and 6-7 as separate segments.
        for (int i = 0; i < 8; i += 2) {
            GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, i, 2);
        }

        GLES20.glDisableVertexAttribArray(mPositionAttributeLocation);

    }

    private int createProgram() {
        return ShaderUtil.createProgram();
    }

    /**
     * Maps the UI option id and returns true when the native setter returns 0.
     */
    public boolean SetValue(int option, int value) {
        int nOption = PopPanel.convertMap(option);
        return (0 == setParamValue(nOption, value));
    }

    public void setWifiListHandler(Handler handler) {
        mWifiListHandler = handler;
    }

    /**
     * Posts the list with what 0 under keys "length" and "data"; data must be non-null while a
     * handler is set, since its length is read.
     */
    public void updateWifiList(String[] data) {
        if (null != mWifiListHandler) {
            int count = data.length;
            Bundle bundle = new Bundle();
            bundle.putInt("length", count);
            bundle.putStringArray("data", data);
            Message message = new Message();
            message.setData(bundle);
            message.what = 0;
            mWifiListHandler.sendMessage(message);
        }
    }

    /**
     * Same id mapping as SetValue.
     */
    public int GetValue(int nOption) {
        int nTpOption = PopPanel.convertMap(nOption);
        return getParamValue(nTpOption);
    }

    public int GetFlag() {
        return getCamFlag();
    }

    public String GetCamName() {
        return getCamName();
    }

    public String GetCamID() {
        return getCamID();
    }

    public String GetCamName(int nIndex) {
        return getCamNamebyIndex(nIndex);
    }

    public String GetCamID(int nIndex) {
        return getCamIDbyIndex(nIndex);
    }

    public void CapturePreviewImg() {
        capturePreviewImg();
    }

    public boolean ChangeActiveCamera(int nIndex) {
        return changeActiveCamera(nIndex);
    }

    public void Init(AssetManager am) {
        init(am);
    }

    public void Fini() {
        fini();
    }

    public int EnumCams() {
        return enumCams();
    }

    /**
     * Without a USB control block the camera is selected by its list index and initialised with
     * its hardware-decoding flag, and PopPanel.needMap is cleared. With one, the device is opened
     * from its USB ids, bus, device number and descriptor, and needMap is set. Returns true when
     * the native result is 0.
     */
    public boolean InitCamera(CamListItem camListItem) {
        int nRet;
        USBMonitor.UsbControlBlock pCtrlBlock = camListItem.getUsbControlBlock();
        if (pCtrlBlock == null) {
            changeActiveCamera(camListItem.getIndex());
            nRet = initCamera(camListItem.isEnableHW());
            PopPanel.needMap = false;
        } else {
            nRet = openDevice(pCtrlBlock.getVenderId(), pCtrlBlock.getProductId(), pCtrlBlock.getBusNum(), pCtrlBlock.getDevNum(), pCtrlBlock.getFileDescriptor(), pCtrlBlock.getUSBFSName());
            PopPanel.needMap = true;
        }
        return (nRet == 0);
    }

    public void PauseCamera() {
        pauseCamera();
    }

    public boolean AddIp(long thiz, int id) {
        return addIp(thiz, id);
    }

    /**
     * New textures are generated before the native restart, so this has to run where GL calls are
     * valid.
     */
    public boolean RestartCamera() {
        GenTexture();
        return restartCamera();
    }

    public boolean StopRecord() {
        return stopRecord();
    }

    public boolean StartRecord(String filePath) {
        return startRecord(filePath);
    }

    public void ReleaseCamera() {
        releaseCamera();
    }

    public boolean IsAlive() {
        return isAlive();
    }

    /**
     * The flag picks the SD-card or the local snapshot call.
     */
    public void TakeSnapShot(String path, boolean nToSdcard) {
        if (nToSdcard) {
            takeSnapShotSD(path);
        } else {
            takeSnapShotLocal(path);
        }
    }

    public boolean IsRecording() {
        return isRecording();
    }

    public boolean SupportStillCapture() {
        return supportStillCapture();
    }

    /**
     * Lazily creates the shared instance under the class lock.
     */
    public static TpLib getInstance() {
        synchronized (TpLib.class) {
            if (sInstance == null) {
                sInstance = new TpLib();
            }
        }
        return sInstance;
    }

    /**
     * Forwards both arguments unchanged as arg1 and arg2.
     */
    public void DoUpdateFrame(int arg1, int arg2) {
        if (previewHandler != null) {
            Message msg = previewHandler.obtainMessage();
            msg.what = 1410;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            previewHandler.sendMessage(msg);
        }
    }

    /**
     * Pauses the camera before notifying; the message carries no error code.
     */
    public void ErrorCallBack(int errCode) {
        pauseCamera();
        if (previewHandler != null) {
            Message msg = previewHandler.obtainMessage();
            msg.what = 1416;
            previewHandler.sendMessage(msg);
        }
    }

    public double GetFps() {
        return getFps();
    }

    /**
     * The native result must hold the width at index 0 and the height at index 1.
     */
    public Size GetLiveSize() {
        int[] data = getLiveSize();
        return new Size(data[0], data[1]);
    }

    /**
     * Each element must be an int[] of width and height; a null result gives an empty list.
     */
    public List<Size> GetSupportPreviewSize() {
        List<Size> list = new ArrayList<Size>();
        Object[] data = getSupportSize();
        if (null != data) {
            for (Object item : data) {
                int[] pcSize = (int[]) item;
                list.add(new Size(pcSize[0], pcSize[1]));
            }
        }
        return list;
    }

    /**
     * Runs the native change through Sync.run and posts its result as a Boolean in msg.obj;
     * without a camera handler the result is discarded.
     */
    public void SetLiveSize(int nIndex) {
        Sync.run(() -> {
            Message msg = Message.obtain();
            msg.what = 1417;
            boolean bSuc = setLiveSize(nIndex);
            msg.obj = bSuc;
            if (camHandler != null)
                camHandler.sendMessage(msg);
        });
    }

    public int GetLiveSizeIndex() {
        return getLiveSizeIndex();
    }

    public Point GetCaptureSize() {
        int[] data = getCaptureSize();
        return new Point(data[0], data[1]);
    }

    /**
     * The bytes are stored under a key equal to the camera id, so a receiver reads "CameraID"
     * first and uses its value as the key.
     */
    public void PreviewCallBack(String camId, byte[] data) {
        if (camHandler != null) {
            Message msg = camHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("CameraID", camId);
            bundle.putByteArray(camId, data);
            msg.what = 1412;
            msg.setData(bundle);
            camHandler.sendMessage(msg);
        }
    }

    /**
     * Collapses bursts: the first call schedules one notification 2000 ms later, and calls made
     * while it is pending do nothing. The timer thread sends it, clears the flag and cancels its
     * own Timer.
     */
    public synchronized void EnumCallBack() {
        if (!mBLocked) {
            mBLocked = true;
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (camHandler != null) {
                        Message msg = camHandler.obtainMessage();
                        msg.what = 1411;
                        camHandler.sendMessage(msg);
                    }
                    mBLocked = false;
                    timer.cancel();
                }
            }, 2000);
        }
    }

    /**
     * Converts the native id back to the UI id with invertMap, the reverse of the mapping SetValue
     * applies.
     */
    public void ParamCallBack(int nId, int value) {
        int ID = PopPanel.invertMap(nId);
        if (previewHandler != null) {
            Message msg = previewHandler.obtainMessage();
            msg.what = 1415;
            msg.arg1 = ID;
            msg.arg2 = value;
            previewHandler.sendMessage(msg);
        }
    }

    /**
     * Sends one message code for errCode 0 and another for any other value.
     */
    public void CaptureCallBack(int errCode) {
        if (previewHandler != null) {
            Message msg = previewHandler.obtainMessage();
            msg.what = (errCode == 0) ? 1441 : 1442;
            previewHandler.sendMessage(msg);
        }
    }

    public void setPreviewHandler(Handler pHandler) {
        previewHandler = pHandler;
    }

    public void setCamCallback(Handler pHandler) {
        camHandler = pHandler;
    }

    public boolean GetSupportSTA(int port) {
        return getSupportSTA(port);
    }

    public boolean SaveExifToFile(String filename, String newFile, byte[] data) {
        return saveExifToFile(filename, newFile, data);
    }

    public void GetWifiList() {
        getWifiList();
    }

    public boolean PutWiFi(String ssid, String passwd) {
        return putWifi(ssid, passwd);
    }

    public boolean GetSupportPreview(int id) {
        return getSupportPreview(id);
    }

    public int SetParamValueByID(int id, int value) {
        return setParamValueByID(id, value);
    }

    public byte[] ExtractExifFromFile(String filePath) {
        return extractExifFromFile(filePath);
    }

    public boolean IsPrivatePicture(String filePath) {
        return isPrivatePicture(filePath);
    }

    static {
        // Loads the native library when the class is initialised, before any native method can be
        // called.
        System.loadLibrary("jnilib");
    }

    /**
     * Native entry points, all private, so they are reached only through this class's methods,
     * which add id mapping or type conversion where needed.
     */
    private native int getParamMax(int id);

    private native int getParamMin(int id);

    private native int getParamDft(int id);

    private native int getParamIsAble(int id);

    private native int getParamValue(int id);

    private native int getCamFlag();

    private native String getCamName();

    private native String getCamID();

    private native String getCamNamebyIndex(int nIndex);

    private native String getCamIDbyIndex(int nIndex);

    private native void capturePreviewImg();

    private native boolean changeActiveCamera(int nIndex);

    private native void init(AssetManager pAssetManager);

    private native void fini();

    private native int enumCams();

    private native int initCamera(boolean bEnableHW);

    private native void pauseCamera();

    private native boolean addIp(long thiz, int id);

    private native boolean restartCamera();

    private native boolean stopRecord();

    private native boolean startRecord(String path);

    private native void releaseCamera();

    private native boolean isAlive();

    private native void takeSnapShotSD(String path);

    private native void takeSnapShotLocal(String path);

    private native boolean isRecording();

    private native boolean supportStillCapture();

    private native double getFps();

    private native int[] getLiveSize();

    private native Object[] getSupportSize();

    private native boolean setLiveSize(int nIndex);

    private native int getLiveSizeIndex();

    private native int[] getCaptureSize();

    private native boolean getSupportSTA(int port);

    private native boolean saveExifToFile(String filename, String newFile, byte[] data);

    private native int setParamValue(int id, int value);

    private native void getWifiList();

    private native boolean putWifi(String ssid, String password);

    private native boolean getSupportPreview(int id);

    private native int setParamValueByID(int id, int value);

    private native byte[] extractExifFromFile(String filePath);

    private native boolean isPrivatePicture(String filePath);

    /**
     * isHWDecode, haveData and step are called only from render, on the GL thread.
     */
    private native boolean isHWDecode();

    private native boolean haveData();

    private native void step(int id);

    private native int openDevice(int venderId, int productId, int busNum, int devNum, int fd, String USBFSName);

}
