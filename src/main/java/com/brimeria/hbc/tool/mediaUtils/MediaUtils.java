/*
 * Records microphone audio to a single file per session, as AAC in an MPEG-4 container.
 * setTargetDir and setTargetName must be called before record, which builds the file from them.
 * One of the two stop methods then stops and releases the recorder, and stopRecordUnSave also
 * deletes the file. isRecording tells whether a recording started and has not yet been stopped.
 */
package com.brimeria.hbc.tool.mediaUtils;

import android.app.Activity;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * 录音：record() 开始录到 targetDir/targetName，stopRecordSave() 停止并保留文件，
 * stopRecordUnSave() 停止并删除文件。
 */
public class MediaUtils {
    /** 录音，AudioRecorded 使用的唯一类型 */
    public static final int MEDIA_AUDIO = 0;

    private Activity activity;
    private int recorderType = MEDIA_AUDIO;
    private File targetDir;
    private String targetName;
    private File targetFile;
    private MediaRecorder mediaRecorder;
    private boolean isRecording = false;

    public MediaUtils(Activity activity) {
        this.activity = activity;
    }

    public void setRecorderType(int type) {
        this.recorderType = type;
    }

    public void setTargetDir(File file) {
        this.targetDir = file;
    }

    public void setTargetName(String name) {
        this.targetName = name;
    }

    public void record() {
        targetFile = new File(targetDir, targetName);
        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs this order: source, then output format, then encoder and output
        // file, all before prepare.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOutputFile(targetFile.getAbsolutePath());
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            isRecording = true;
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    public void stopRecordSave() {
        stopRecord();
    }

    public void stopRecordUnSave() {
        stopRecord();
        if (targetFile != null && targetFile.exists()) {
            targetFile.delete();
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    private void stopRecord() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // 录音时间过短时 stop 会抛出异常，此时文件无效
                e.printStackTrace();
            }
            // The recorder is released whether or not stop succeeded.
            mediaRecorder.release();
            mediaRecorder = null;
        }
        // Cleared even when no recorder existed, so a second stop has no further effect.
        isRecording = false;
    }
}
