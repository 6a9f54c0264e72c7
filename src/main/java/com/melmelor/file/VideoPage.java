/*
 * Plays a video file inside a pager page. While stopped, a preview image and a play button are
 * shown, and a bottom bar with a seek bar and time text tracks progress. Player state callbacks
 * drive the UI: play hides the preview and starts a progress refresh every 100 ms, pause and
 * finish cancel it, and prepared and finish reset the bar to position zero. Dragging the seek bar
 * pauses the player and releasing it reopens playback. Both hidden and onDestroy release the
 * player.
 */
package com.melmelor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.iv.imageview.R;
import com.melmelor.toupview.DecoderLib;
import com.melmelor.toupview.VideoView;
import com.melmelor.util.Logger;
import com.melmelor.util.Sync;
import com.melmelor.util.Utils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class VideoPage extends BasePage implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private static final String TAG = "videoPage";
    private ImageButton btn_start, btn_pause;
    private VideoView mVideo;
    private ImageView img_preview;
    private SeekBar videoSeekBar;
    private TextView timeView;
    private View processBar;
    private int duration;

    private ScheduledFuture<?> refreshProcess;
    private int barState = View.VISIBLE;

    public VideoPage(Context context) {
        super(context);
        View v = LayoutInflater.from(context).inflate(R.layout.lyt_browser_video, this, true);
        initAndFindViews(v);
        setListener(v);
    }

    @Override
    public void onTap(int visibile) {
        // The tap state is stored even when no video is open, so the play callback can restore it
        // later.
        barState = visibile;
        if (mVideo.isOpenTag()) setAutoBarVisible(visibile);
    }

    @Override
    public void onDoubleTap() {
        if (mVideo.isPlaying()) mVideo.pause();
        else mVideo.open();
    }

    private void setAutoBarVisible(int visibile) {
        changeBarVisible(visibile);
    }

    private void changeBarVisible(int visibile) {
        processBar.setVisibility(visibile);
    }

    private void restartSchedule() {
        // Keeps at most one live refresh task, starting at once and repeating every 100 ms.
        if (refreshProcess == null || refreshProcess.isCancelled())
            refreshProcess = Sync.schedule(this::refreshProcessBar, 0L, 100L, TimeUnit.MILLISECONDS);
    }

    private void cancleSchedule() {
        // cancel(true) may interrupt a running refresh. The cancelled state lets restartSchedule
        // create a new task later.
        if (refreshProcess != null && !refreshProcess.isCancelled()) refreshProcess.cancel(true);

    }

    //找到view
    private void initAndFindViews(View v) {
        mVideo = v.findViewById(R.id.video_view);
        btn_start = v.findViewById(R.id.btn_play);

        img_preview = v.findViewById(R.id.img_preview);

        processBar = v.findViewById(R.id.process_bar);
        videoSeekBar = v.findViewById(R.id.seek_progress);

        timeView = v.findViewById(R.id.currentTime);
    }

    //设置监听器
    private void setListener(View v) {
        btn_pause = v.findViewById(R.id.pause);
        btn_pause.setOnClickListener(this);
        v.findViewById(R.id.stop).setOnClickListener(this);
        v.findViewById(R.id.restart).setOnClickListener(this);

        btn_start.setOnClickListener(v1 -> mVideo.open());
        mVideo.setOnVideoStateChangeListener(videoStateChangeListener);
        videoSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public boolean isReachBoarder(float distanceX, MotionEvent event) {
        // The page may be swiped when the bar is hidden or the touch is above it. Example: page
        // height 1000 and bar 120 allow a raw Y below 880.
        return processBar.getVisibility()!=VISIBLE || event.getRawY()<getHeight()-processBar.getHeight();
    }

    @Override
    public void updateFileItem(ImageManager.FileItem item) {
        super.updateFileItem(item);
        mVideo.setVideoPath(item.getPath());
    }


    @Override
    protected void show() {
        tips(View.VISIBLE);
    }

    @Override
    protected void hidden() {
        release();
    }

    private void seekProcess(int position) {
        // The duration is re-read on every seek so the seek bar maximum follows the player.
        duration = mVideo.getDuration();
        videoSeekBar.setMax(duration);
        videoSeekBar.setProgress(position);
        mVideo.seek(position);
        timeView.setText(Utils.TIME.makeTimeString(position) + "/" + Utils.TIME.makeTimeString(duration));
    }

    private void initProcessBar() {
        cancleSchedule();
        tips(View.VISIBLE);
        seekProcess(0);
    }

    private void refreshProcessBar() {
        final int pos = mVideo.getPos();
        duration = mVideo.getDuration();
        videoSeekBar.setMax(duration);
        videoSeekBar.setProgress(pos);
        // The time text is posted through Sync.ui, while the seek bar is set directly inside the
        // task.
        Sync.ui(() -> timeView.setText(Utils.TIME.makeTimeString(pos) + "/" + Utils.TIME.makeTimeString(duration)));

    }

    @Override
    public void setThumbnail(Bitmap bitmap) {
        img_preview.setImageBitmap(bitmap);
        img_preview.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        release();
    }

    public void release() {
        cancleSchedule();
        mVideo.release();
        setAutoBarVisible(INVISIBLE);
        btn_start.setVisibility(INVISIBLE);
    }


    private void tips(int visibility) {
        switchActionBar(visibility);
        img_preview.setVisibility(visibility);
    }

    private void switchActionBar(int visibility) {
        btn_start.setVisibility(visibility);
        // The pause button is activated exactly when the play controls are not visible, that is,
        // while playing. onClick uses this state to choose between pause and open.
        btn_pause.setActivated(visibility != View.VISIBLE);
    }

    DecoderLib.SimpleVideoStateChangeListener videoStateChangeListener = new DecoderLib.SimpleVideoStateChangeListener() {

        @Override
        public void play() {
            tips(View.GONE);
            restartSchedule();
            setAutoBarVisible(barState);
        }

        @Override
        public void finish() {
            // At the end the bar is disabled and shown full. One second later it is reset to zero
            // and enabled again.
            processBar.setEnabled(false);
            videoSeekBar.setProgress(duration);
            cancleSchedule();
            Sync.delayUI(() -> {
                initProcessBar();
                processBar.setEnabled(true);
            }, 1000L);
        }

        @Override
        public void pause() {
            switchActionBar(View.VISIBLE);
            img_preview.setVisibility(View.INVISIBLE);
            cancleSchedule();
        }

        @Override
        public void prepared() {
            initProcessBar();//设置开始时间
        }

        @Override
        public void error(String msg) {
            Logger.INSTANCE().e(msg);
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek. The code's own setProgress calls arrive with fromUser false, so
        // they do not seek again.
        if (fromUser) seekProcess(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pausing for the drag stops the refresh task from moving the thumb under the finger.
        // onStopTrackingTouch resumes playback.
        mVideo.pause();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mVideo.open();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pause) {
            // An activated button means the video is playing, so it pauses; otherwise it opens
            // playback.
            if (btn_pause.isActivated()) mVideo.pause();
            else mVideo.open();
        } else if (id == R.id.restart) {
            mVideo.restart();
        } else if (id == R.id.stop) {
            mVideo.stop();
        }
    }


}
