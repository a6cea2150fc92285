/*
 * A small template where subclasses supply the layout and view setup through two hooks called in a
 * fixed order during onCreate. The player is typed by T, so subclasses reach their own VideoView
 * subtype without casting.
 */
package com.brimeria.hbc.actitivy;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * Base of the screens with a video player: onCreate sets getLayoutResId() as the content, then
 * calls initView(), where the subclass finds mVideoView. Subclasses pause, resume and release the
 * player and pass Back to it themselves.
 */
public class VideoBaseActivity<T extends VideoView> extends AppCompatActivity {

    protected T mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        initView();
    }

    /**
     * The default of 0 is not a layout id, so every subclass must override this.
     */
    protected int getLayoutResId() {
        return 0;
    }

    protected void initView() {
    }
}
