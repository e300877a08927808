/*
 * Runs the overlay controls for the live-room player, binding views from its layout once in the
 * constructor. Clicks reach the player through mediaPlayerControl or reach listeners that the room
 * registers. Most interactions call show(), which refreshes the label and thumb and restarts the
 * auto-hide timer. The full-screen flag lives here: the button and exitFullScreen flip it and
 * notify the listener, while setFullScreen sets it without doing so.
 */
package com.branovel.branovel.view.Video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.branovel.branovel.R;
import com.branovel.branovel.model.Const;
import com.branovel.branovel.model.EvenbusMessage;
import com.branovel.branovel.util.UserSession.PrefsHelper;
import com.facebook.drawee.view.SimpleDraweeView;

import org.greenrobot.eventbus.EventBus;

/**
 * 直播间的播放控制条：轻点视频显示，3 秒后隐藏。
 * Bottom bar: play/pause, progress, full-screen button (portraitToolbar); in full screen also the
 * barrage bar and fullScreenToolbar (switch line, gift, gift effects); top bar: back and the
 * anchor. The room moves switchLineButton and giftButton between the two toolbars.
 */
public class NEMediaController extends BaseControllerView {

    /** Posted with the new gift-effects setting (Boolean) when it is switched here. */
    public static final String giftEffectsAction = NEMediaController.class.getName() + "GIFT_EFFECTS_ACTION";

    /**
     * The number of milliseconds before show() hides the controller again.
     */
    static final int DEFAULT_TIMEOUT = 3000;

    /** Set before OnFullScreenListener is called, so the listener reads the new mode. */
    public boolean isFullScreen;
    /**
     * Only this toolbar's visibility follows setFullScreen; the portrait toolbar is left as it is.
     */
    public ViewGroup fullScreenToolbar;
    public ViewGroup portraitToolbar;
    public View switchLineButton;
    public View giftButton;

    View titleBar;
    View backButton;
    View barrageBar;
    View fullScreenButton;
    TextView playPauseButton;
    SeekBar seekBar;
    CheckBox barrageCheck;
    CheckBox giftEffectsCheck;
    SimpleDraweeView anchorHead;
    TextView anchorNameText;
    TextView roomInfoText;

    OnFullScreenListener fullScreenListener;
    OnSendBarrageListener sendBarrageListener;
    OnSwitchLineListener switchLineListener;

    /**
     * show() posts this, and hide(), show() and seek-bar touches remove it, so at most one hide is
     * ever pending.
     */
    Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Kept as a field so refreshSettings can detach it while it loads the checkbox from
     * preferences, then attach it again.
     */
    CompoundButton.OnCheckedChangeListener giftEffectsChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The choice is persisted first and then broadcast. show() keeps the bar up after the
            // tap.
            PrefsHelper.getInstance().putBoolean(Const.SP_OPEN_GIFT_CHAT, isChecked).apply();
            EventBus.getDefault().post(new EvenbusMessage(giftEffectsAction, isChecked));
            show();
        }
    };

    /**
     * refreshSettings must follow bindViews because it uses giftEffectsCheck.
     */
    public NEMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews();
        refreshSettings();
    }

    @Override
    public View createControllerView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.layout_media_controller, this, false);
    }

    void bindViews() {
        titleBar = findViewById(R.id.llTitleBar);
        backButton = findViewById(R.id.tvBack);
        anchorHead = findViewById(R.id.ivAnchorHead);
        anchorNameText = findViewById(R.id.tvAnchorName);
        roomInfoText = findViewById(R.id.tvRoomInfo);
        portraitToolbar = findViewById(R.id.llPortraitToolbar);
        playPauseButton = findViewById(R.id.tvPlayPause);
        seekBar = findViewById(R.id.sbProgress);
        fullScreenButton = findViewById(R.id.tvFullScreen);
        barrageBar = findViewById(R.id.llBarrageBar);
        barrageCheck = findViewById(R.id.cbBarrage);
        fullScreenToolbar = findViewById(R.id.llFullScreenToolbar);
        switchLineButton = findViewById(R.id.tvSwitchLine);
        giftButton = findViewById(R.id.tvGift);
        giftEffectsCheck = findViewById(R.id.cbGiftEffects);

        // The back button only leaves full screen. In portrait it does nothing, because
        // exitFullScreen returns early.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitFullScreen();
            }
        });
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until setMediaPlayer has supplied a player.
                if (mediaPlayerControl == null) return;
                if (mediaPlayerControl.isPlaying()) {
                    mediaPlayerControl.pause();
                } else {
                    mediaPlayerControl.start();
                }
                // show() restarts the 3-second timer and refreshes the label through
                // updateProgress.
                show();
            }
        });
        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controller's layout does not change here; only the flag flips and the
                // listener is called.
                isFullScreen = !isFullScreen;
                if (fullScreenListener != null) fullScreenListener.onFullScreen(isFullScreen);
            }
        });
        findViewById(R.id.tvSendBarrage).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sendBarrageListener != null) sendBarrageListener.onSendBarrage();
            }
        });
        // Toggling danmaku only keeps the bar visible. The state is read later through
        // getBarrageStatus.
        barrageCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                show();
            }
        });
        switchLineButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchLineListener != null) switchLineListener.onSwitchLine();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Cancelling the pending hide keeps the bar on screen while the thumb is dragged,
                // and show() on release starts a fresh timer.
                removeCallbacks(hideTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayerControl != null && mediaPlayerControl.getDuration() > 0) {
                    // Scales the thumb to a time: with a 120000 ms duration, progress 250 of max
                    // 1000 seeks to 30000 ms. The long cast keeps duration * progress from
                    // overflowing int, and a duration of 0 or less skips seeking.
                    mediaPlayerControl.seekTo((long) mediaPlayerControl.getDuration() * seekBar.getProgress() / seekBar.getMax());
                }
                show();
            }
        });
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        setMediaPlayerControl(player);
        // The label and thumb are refreshed at once, so they match the new player before the first
        // show().
        updateProgress();
    }

    public void setAnchorView(View view) {
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the controller and hides it after timeout ms (0 = stays until hide()).
     */
    public void show(int timeout) {
        setVisibility(VISIBLE);
        updateProgress();
        // Any earlier hide is cancelled before the new one is posted, so repeated taps extend the
        // time instead of hiding early.
        removeCallbacks(hideTask);
        if (timeout > 0) postDelayed(hideTask, timeout);
        if (showListener != null) showListener.onShown();
    }

    public void hide() {
        // Removing the callback first means a hide made by hand leaves no pending timer behind.
        removeCallbacks(hideTask);
        setVisibility(GONE);
        if (hiddenListener != null) hiddenListener.onHidden();
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    void updateProgress() {
        if (mediaPlayerControl == null) return;
        // The label names the action a tap will take: "暂停" (pause) while playing and "播放" (play)
        // otherwise.
        playPauseButton.setText(mediaPlayerControl.isPlaying() ? "暂停" : "播放");
        int duration = mediaPlayerControl.getDuration();
        if (duration > 0) {
            // The thumb position is max * position / duration in long arithmetic, so position
            // 30000 of 120000 with max 1000 gives 250. When the duration is not positive, the
            // thumb stays where it is.
            seekBar.setProgress((int) ((long) seekBar.getMax() * mediaPlayerControl.getCurrentPosition() / duration));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only these playback controls follow enabled; back, barrage, switch line and gift are not
        // touched.
        playPauseButton.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        fullScreenButton.setEnabled(enabled);
    }

    /**
     * Leaves full screen through the listener, as the full-screen button does.
     */
    public void exitFullScreen() {
        // In portrait this is a no-op, so the listener hears only about real changes.
        if (!isFullScreen) return;
        isFullScreen = false;
        if (fullScreenListener != null) fullScreenListener.onFullScreen(false);
    }

    /**
     * Lays the controller out for the mode; the listener is not called.
     */
    public void setFullScreen(boolean fullScreen) {
        // Only the flag and the full-screen toolbar change. The portrait toolbar, barrage bar and
        // title bar keep their state until the setters below adjust them.
        isFullScreen = fullScreen;
        fullScreenToolbar.setVisibility(fullScreen ? VISIBLE : GONE);
    }

    public void setAnchorInfo(String headPic, String nickname, String roomInfo) {
        anchorHead.setImageURI(headPic);
        anchorNameText.setText(nickname);
        roomInfoText.setText(roomInfo);
    }

    public void setSeekBarVisible(boolean visible) {
        seekBar.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * A null clarity keeps the label it has.
     */
    public void setSwitchLineVisible(boolean visible, String clarity) {
        switchLineButton.setVisibility(visible ? VISIBLE : GONE);
        // The cast assumes that the switch-line view in the layout is a TextView.
        if (clarity != null) ((TextView) switchLineButton).setText(clarity);
    }

    public void setFullScreenButtonVisible(boolean visible) {
        fullScreenButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setBarrageBarVisible(boolean visible) {
        barrageBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setBackButtonHidden(boolean hidden) {
        backButton.setVisibility(hidden ? GONE : VISIBLE);
    }

    public void setTitleVisible(boolean visible) {
        titleBar.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Reads the gift-effects setting again (it may have been switched elsewhere).
     */
    public void refreshSettings() {
        // The listener is removed while the saved value is applied, so loading it neither rewrites
        // preferences, posts giftEffectsAction nor calls show(). A missing preference defaults to
        // on.
        giftEffectsCheck.setOnCheckedChangeListener(null);
        giftEffectsCheck.setChecked(PrefsHelper.getInstance().getBoolean(Const.SP_OPEN_GIFT_CHAT, true));
        giftEffectsCheck.setOnCheckedChangeListener(giftEffectsChangeListener);
    }

    /**
     * 1 = danmaku on, 0 = off.
     */
    public int getBarrageStatus() {
        return barrageCheck.isChecked() ? 1 : 0;
    }

    public void setOnHiddenListener(OnHiddenListener listener) {
        setHiddenListener(listener);
    }

    public void setOnShownListener(OnShownListener listener) {
        setShowListener(listener);
    }

    public void setOnFullScreenListener(OnFullScreenListener listener) {
        this.fullScreenListener = listener;
    }

    public void setOnSendBarrageListener(OnSendBarrageListener listener) {
        this.sendBarrageListener = listener;
    }

    public void setSwitchLineLitener(OnSwitchLineListener listener) {
        this.switchLineListener = listener;
    }

    /**
     * The gift button's click goes straight to this listener; unlike the other buttons, it does
     * not call show().
     */
    public void setOnGiftOnClickListener(View.OnClickListener listener) {
        giftButton.setOnClickListener(listener);
    }

    /**
     * These subtypes let callers use this class's names for the base controller's interfaces.
     */
    public interface MediaPlayerControl extends BaseControllerView.MediaPlayerControl {
    }

    public interface OnShownListener extends ShowListener {
    }

    public interface OnHiddenListener extends HiddenListener {
    }

    public interface OnFullScreenListener {
        void onFullScreen(boolean isFullScreen);
    }

    public interface OnSendBarrageListener {
        void onSendBarrage();
    }

    public interface OnSwitchLineListener {
        void onSwitchLine();
    }
}
