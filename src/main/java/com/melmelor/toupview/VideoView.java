package com.melmelor.toupview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface a video is drawn into. The file is opened by the first open(), which then plays;
 * pause, stop, restart and seek act on the open file. States reach the listener through DecoderLib.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
    private final DecoderLib mDecoder = new DecoderLib();
    private SurfaceHolder mHolder;
    private String mPath;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * A new path closes the file that was open.
     */
    public void setVideoPath(String path) {
        if (path != null && path.equals(mPath)) return;
        mDecoder.close();
        mPath = path;
    }

    public void setOnVideoStateChangeListener(DecoderLib.OnVideoStateChangeListener listener) {
        mDecoder.setListener(listener);
    }

    /**
     * Opens the file if needed (reporting prepared), then plays from the current position.
     */
    public void open() {
        if (mDecoder.isOpen() || (mPath != null && mDecoder.open(mPath, mHolder))) mDecoder.play();
    }

    public void pause() {
        mDecoder.pause();
    }

    public void stop() {
        mDecoder.stop();
    }

    /**
     * Plays from the start.
     */
    public void restart() {
        mDecoder.seek(0);
        open();
    }

    public void seek(int ms) {
        mDecoder.seek(ms);
    }

    public int getPos() {
        return mDecoder.getPos();
    }

    public int getDuration() {
        return mDecoder.getDuration();
    }

    public boolean isPlaying() {
        return mDecoder.isPlaying();
    }

    /**
     * True while a file is open (prepared, playing, paused or at its end).
     */
    public boolean isOpenTag() {
        return mDecoder.isOpen();
    }

    public void release() {
        mDecoder.close();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        mDecoder.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
        mDecoder.setDisplay(null);
    }
}
