/*
 * Builds the room's video layout in code: a FrameLayout stacking the video view, a DanmakuView,
 * the media controller and a centred ProgressBar, with each kept in a field so tests can reach
 * them. bind wires the shared VideoPlayer singleton to the controller, the video view and the
 * progress view, and gives the video view the same controller. Tests call bind after setup and
 * before any setDataSource.
 */
package com.branovel.branovel.view.Video;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.robolectric.Robolectric;

import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * The room's video layout (viewVideoLayout: video, danmaku, controller, buffering view), bound to
 * the player as the room's setupPlayer binds it.
 */
public class VideoHost extends FragmentActivity {
    FrameLayout layout;
    NEVideoView videoView;
    DanmakuView danmakuView;
    NEMediaController controller;
    View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new FrameLayout(this);
        layout.addView(videoView = new NEVideoView(this));
        layout.addView(danmakuView = new DanmakuView(this));
        // NEMediaController is built with an empty attribute set from Robolectric.
        layout.addView(controller = new NEMediaController(this, Robolectric.buildAttributeSet().build()));
        layout.addView(progress = new ProgressBar(this), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);
    }

    VideoPlayer bind() {
        // getInstance returns the shared player, so tests clear VideoPlayer.instance afterwards to
        // get a new one next time.
        VideoPlayer player = VideoPlayer.getInstance();
        player.setMediaController(controller);
        player.setVideoView(videoView);
        player.setProgressView(progress);
        videoView.setMediaController(controller);
        return player;
    }
}
