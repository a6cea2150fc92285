/*
 * Shows a bottom popup for hold-to-talk voice recording with playback, and hands the recorded file
 * to a listener. Holding the record button starts MediaUtils and a one-second ticker thread that
 * counts up and stops on its own at 60. Releasing stops the recorder and saves unless both
 * timestamps fall in the same second. After a save, prepare loads the file into a MediaPlayer for
 * playback with a countdown. Pressing sure sets isSave and dismisses; the dismiss listener then
 * delivers or deletes the file. isDown, timeLength and mediaPlayer are shared between the UI
 * thread and worker threads.
 */
package com.brimeria.hbc.tool;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.brimeria.hbc.R;
import com.brimeria.hbc.tool.mediaUtils.MediaUtils;
import com.hjq.toast.ToastUtils;

import java.io.File;
import java.io.IOException;

public class AudioRecorded implements View.OnTouchListener, View.OnClickListener {
    private View parent,audioContent;
    private Context context;
    private Activity activity;
    private PopupWindow audioWindow;
    private TextView audioInfo,cancel,sure;
    private ImageView audioBtn,play_or_pause;
    /**
     * Seconds counted by the recording ticker; reset to 0 on release and when the 60-second limit
     * is reached.
     */
    private int timeLength = 0;
    /**
     * isDown is written on the UI thread and polled by the ticker thread to end its loop. isSave
     * decides at dismiss time whether the file is kept.
     */
    private boolean isDown = false,isSave = false;
    /**
     * Press and release times in whole seconds since the epoch, used only to measure how long the
     * button was held.
     */
    private long downTime,upTime;
    private MediaUtils mediaUtils;
    private File audioFile;
    private MediaPlayer mediaPlayer;
    private OnCompletionListener onCompletionListener;

    public AudioRecorded(Context context, Activity activity, View parent, OnCompletionListener onCompletionListener) {
        this.context = context;
        this.activity = activity;
        this.parent = parent;
        this.onCompletionListener = onCompletionListener;
        // Order matters: initMediaUtils sets audioFile, which initMediaPlayer reads, and
        // initPopupWindow creates the views that registerListener wires up.
        initMediaUtils();
        initPopupWindow();
        initMediaPlayer();
        registerListener();
    }

    private void initMediaUtils() {
        // The name is fixed once per instance from Utils.getDate(), so recording and playback of
        // this instance share one path.
        audioFile = new File(context.getExternalFilesDir(null).getPath(), Utils.getDate() + ".mp3");
        mediaUtils = new MediaUtils(activity);
        mediaUtils.setRecorderType(0);
        mediaUtils.setTargetDir(context.getExternalFilesDir(null));
        mediaUtils.setTargetName(audioFile.getName());
    }

    private void initPopupWindow() {
        audioWindow = new PopupWindow();
        audioWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        audioWindow.setHeight(Utils.dp2px(context,250));
        audioWindow.setBackgroundDrawable(new ColorDrawable(Color.RED));
        audioWindow.setOutsideTouchable(true);
        audioWindow.setAnimationStyle(R.style.windowAnim);

        audioContent = LayoutInflater.from(context).
                inflate(R.layout.audio_content,(ViewGroup) parent,false);

        audioWindow.setContentView(audioContent);

        audioBtn = audioContent.findViewById(R.id.audioBtn);
        play_or_pause = audioContent.findViewById(R.id.play_or_pause);
        audioInfo = audioContent.findViewById(R.id.audioInfo);
        cancel = audioContent.findViewById(R.id.cancel);
        sure = audioContent.findViewById(R.id.sure);
    }

    /**
     * Resets and reuses an existing player, or creates one after release. It then sets
     * the data source and prepares synchronously; an IOException is only printed.
     */
    private void initMediaPlayer() {
        try {
            // The completion listener only resets the icon; the playback countdown thread ends by
            // itself once isPlaying turns false.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        play_or_pause.setImageResource(R.drawable.start);
                    }
                });
            } else {
                mediaPlayer.reset();
            }
            // On API 24 and above the file is read through a FileProvider URI built from the
            // authorities string resource; older versions use the plain path.
            if (Build.VERSION.SDK_INT >= 24) {
                Uri uriForFile = FileProvider.getUriForFile(context, context.getResources().getString(R.string.authorities),audioFile);
                mediaPlayer.setDataSource(context,uriForFile);
            }else {
                mediaPlayer.setDataSource(audioFile.getPath());
            }
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void registerListener() {
        audioBtn.setOnTouchListener(this);
        play_or_pause.setOnClickListener(this);
        sure.setOnClickListener(this);
        cancel.setOnClickListener(this);

        audioWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Fades the parent back to full opacity however the popup was closed.
                hideAnim();
                // The file is handed over only when sure was pressed, a listener exists and the
                // file is on disk. Otherwise any existing file is deleted, so a saved recording
                // with a null listener is discarded.
                if (isSave && onCompletionListener != null && audioFile.exists()) {
                    onCompletionListener.onCompletion(audioFile);
                } else if (audioFile.exists()) {
                    audioFile.delete();
                }
                // Releasing here means a later show() has no player until the next recording's
                // prepare() creates one.
                if (mediaPlayer != null){
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        });
    }

    public void show(){
        if (!audioWindow.isShowing()){
            audioWindow.showAtLocation(parent, Gravity.BOTTOM,0,0);
            showAnim();
        }
    }
    public void hide(){
        if (audioWindow.isShowing()){
            audioWindow.dismiss();
        }
    }

    private void showAnim() {
        // Dims the parent from full to half opacity over 500 ms while the popup is shown; hideAnim
        // reverses it.
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f,0.5f);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                parent.setAlpha((Float) valueAnimator.getAnimatedValue());
            }
        });
        animator.start();
    }
    private void hideAnim(){
        ValueAnimator animator = ValueAnimator.ofFloat(0.5f,1f);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                parent.setAlpha((Float) valueAnimator.getAnimatedValue());
            }
        });
        animator.start();
    }
    /**
     * Counts recording seconds on a background thread. Each pass posts one UI update and then
     * sleeps one second, and the loop ends once isDown turns false.
     */
    private void startThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isDown) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Formats seconds as M:SS below 60: for example, 7 shows 0:07 and 42
                            // shows 0:42.
                            if (timeLength < 10){
                                audioInfo.setText("0:0" + timeLength);
                            }else {
                                audioInfo.setText("0:" + timeLength);
                            }
                            // Reaching 60 ends the recording. The tick that shows 0:60 clears
                            // isDown so the loop exits, then saves the file and loads it for
                            // playback.
                            if (timeLength == 60){
                                isDown = false;
                                timeLength = 0;
                                mediaUtils.stopRecordSave();
                                prepare();
                            }else {
                                timeLength++;
                            }
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Reloads the player from the saved file, shows the play icon and displays the length in whole
     * seconds. For example, 12500 ms gives 12, shown as 0:12.
     */
    private void prepare() {
        initMediaPlayer();
        play_or_pause.setImageResource(R.drawable.start);
        play_or_pause.setVisibility(View.VISIBLE);
        int duration = mediaPlayer.getDuration() / 1000;
        if (duration < 10){
            audioInfo.setText("0:0" + duration);
        }else {
            audioInfo.setText("0:" + duration);
        }
    }

    /**
     * Starts playback plus a countdown thread that reads mediaPlayer off the UI thread until it is
     * null or no longer playing.
     */
    private void play() {
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            play_or_pause.setImageResource(R.drawable.pause);
            new Thread(new Runnable() {
                int currentTime = 0;
                @Override
                public void run() {
                    // Starting at duration + 1 and decrementing before the first display makes the
                    // first shown value the full length; for example, 12 s shows 0:12, then 0:11,
                    // and so on.
                    currentTime = mediaPlayer.getDuration() / 1000 + 1;
                    while (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        if (currentTime > 0) {
                            currentTime--;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (currentTime < 10) {
                                    audioInfo.setText("0:0" + currentTime);
                                } else {
                                    audioInfo.setText("0:" + currentTime);
                                }
                            }
                        });
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * The position is not kept: reset clears the player and prepare reloads the file from the
     * start, which also ends the countdown loop.
     */
    private void pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.reset();
            prepare();
        }
    }

    /**
     * Returning true for every event keeps ACTION_UP coming to this listener after ACTION_DOWN.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        switch (action){
            case MotionEvent.ACTION_DOWN:

                isDown = true;
                // A repeated ACTION_DOWN while recording only sets isDown again; it starts no
                // second recorder or ticker.
                if (!mediaUtils.isRecording()){
                    downTime = System.currentTimeMillis() / 1000;
                    mediaUtils.record();
                    startThread();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Clearing isDown ends the ticker loop after its current sleep.
                isDown = false;
                timeLength = 0;
                if (mediaUtils.isRecording()){
                    upTime = System.currentTimeMillis() / 1000;
                    long interval = upTime - downTime;
                    // The interval is in whole seconds. A press from 100.9 s to 101.1 s gives 1
                    // and is saved, while one from 100.1 s to 100.9 s gives 0 and is dropped. A
                    // negative interval takes neither branch.
                    if (interval == 0){
                        mediaUtils.stopRecordUnSave();
                        ToastUtils.show("时间太短了!");
                    }else if (interval > 0){
                        mediaUtils.stopRecordSave();
                        prepare();
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.play_or_pause:
                if (mediaPlayer.isPlaying()){
                    pause();
                }else {
                    play();
                }
                break;
            case R.id.cancel:
                // Cancel and sure are both ignored while the recorder is running.
                if (!mediaUtils.isRecording()){
                    if (mediaPlayer != null){
                        // Cancel drops the playback state and hides the play button but leaves the
                        // file in place. The file is deleted at dismiss unless sure is pressed
                        // afterwards.
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    play_or_pause.setVisibility(View.GONE);
                    audioInfo.setText("按住说话");
                }
                break;
            case R.id.sure:
                if (!mediaUtils.isRecording()){
                    // isSave must be set before hide(), because the dismiss listener reads it to
                    // choose between delivering and deleting the file.
                    isSave = true;
                        hide();
                }
                break;
        }
    }

    public interface OnCompletionListener{
        void onCompletion(File file);
    }
}
