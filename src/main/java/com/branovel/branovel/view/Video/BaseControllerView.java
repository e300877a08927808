/*
 * An abstract FrameLayout whose concrete controller content comes from a subclass hook, plus
 * holders for the player interface and the show and hide callbacks supplied from outside. The
 * constructor adds the subclass's view as its only child at creation time. The player and both
 * listeners are injected later through setters, so subclass code that reads them must allow for
 * calls made before injection.
 */
package com.branovel.branovel.view.Video;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 自定义控制界面基类
 */

public abstract class BaseControllerView extends FrameLayout {


    /**
     * The player a controller drives.
     */
    public interface MediaPlayerControl{
        void start();
        void pause();
        int getDuration();
        int getCurrentPosition();
        void seekTo(long pos);
        boolean isPlaying();
        int getBufferPercentage();
        boolean canPause();
        boolean canSeekBackward();
        boolean canSeekForward();
        void setLooping(boolean looping);
        void takeSnapshot();
        void setMute(boolean mute);
        void setAspectRatio(int aspectRatio);
        String getStreamType();
    }
    public interface ShowListener{
        void onShown();
    }
    public interface HiddenListener{
        void onHidden();
    }
    public BaseControllerView(@NonNull  Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // createControllerView runs inside the superclass constructor, before subclass field
        // initializers execute, so an implementation sees its own fields still at their default
        // values.
        addView(createControllerView());
    }

    public abstract View createControllerView();

    /**
     * These fields stay null until their setters run.
     */
    MediaPlayerControl mediaPlayerControl;
    ShowListener showListener;
    HiddenListener hiddenListener;

    public void setMediaPlayerControl(MediaPlayerControl mediaPlayerControl) {
        this.mediaPlayerControl = mediaPlayerControl;
    }

    public void setShowListener(ShowListener showListener) {
        this.showListener = showListener;
    }

    public void setHiddenListener(HiddenListener hiddenListener) {
        this.hiddenListener = hiddenListener;
    }
}
