package com.melmelor.toupview;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

/**
 * Decodes one video file through android.media.MediaPlayer and reports its states to the
 * listener: prepared once the file is open, play and pause as playback starts and stops, finish at
 * the end of the file or on stop, error when the file cannot be opened or played.
 * Position and duration may be read from any thread.
 */
public class DecoderLib {
    public interface OnVideoStateChangeListener {
        void prepared();

        void play();

        void pause();

        void finish();

        void error(String msg);
    }

    public static class SimpleVideoStateChangeListener implements OnVideoStateChangeListener {
        @Override
        public void prepared() {
        }

        @Override
        public void play() {
        }

        @Override
        public void pause() {
        }

        @Override
        public void finish() {
        }

        @Override
        public void error(String msg) {
        }
    }

    private MediaPlayer mPlayer;
    private OnVideoStateChangeListener mListener;
    // Kept after close, so the progress bar keeps its range once the player is gone.
    private volatile int mDuration;

    public void setListener(OnVideoStateChangeListener listener) {
        mListener = listener;
    }

    /**
     * Opens and prepares the file, drawing into holder when it is given. Returns false (after
     * reporting the error) when the file cannot be played.
     */
    public boolean open(String path, SurfaceHolder holder) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            if (holder != null) player.setDisplay(holder);
            player.prepare();
        } catch (Exception e) {
            player.release();
            mListener.error("open " + path + ": " + e);
            return false;
        }
        player.setOnCompletionListener(mp -> mListener.finish());
        player.setOnErrorListener((mp, what, extra) -> {
            mListener.error("play error " + what + "/" + extra);
            return true;
        });
        synchronized (this) {
            mPlayer = player;
            mDuration = player.getDuration();
        }
        mListener.prepared();
        return true;
    }

    public synchronized boolean isOpen() {
        return mPlayer != null;
    }

    public synchronized void setDisplay(SurfaceHolder holder) {
        if (mPlayer != null) mPlayer.setDisplay(holder);
    }

    public void play() {
        if (!isOpen() || isPlaying()) return;
        mPlayer.start();
        mListener.play();
    }

    public void pause() {
        if (!isPlaying()) return;
        mPlayer.pause();
        mListener.pause();
    }

    /**
     * Closes the player and reports finish, so the page returns to its start.
     */
    public void stop() {
        if (!isOpen()) return;
        close();
        mListener.finish();
    }

    /**
     * Moves to ms, kept within 0..duration.
     */
    public synchronized void seek(int ms) {
        if (mPlayer != null) mPlayer.seekTo(Math.max(0, Math.min(ms, mDuration)));
    }

    public synchronized int getPos() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mDuration;
    }

    public synchronized boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    /**
     * Releases the player without reporting a state.
     */
    public synchronized void close() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
