package com.melmelor.toupview;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer of TpView. It runs on the GL thread: it sets the library's GL state up when the
 * surface exists, then tells the listener, and draws each frame with the view's current fit
 * rectangle and zoom/pan matrix.
 */
public class TpRender implements GLSurfaceView.Renderer {
    public interface OnCreateListener {
        void onCreate();
    }

    private final TpView mView;
    private volatile OnCreateListener mListener;

    TpRender(TpView view) {
        mView = view;
    }

    void setOnCreateListener(OnCreateListener listener) {
        mListener = listener;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        TpLib.getInstance().setup();
        OnCreateListener listener = mListener;
        if (listener != null)
            listener.onCreate();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        TpLib.getInstance().render(mView.getGlMatrix(), mView.getFitRect(), gl);
    }
}
