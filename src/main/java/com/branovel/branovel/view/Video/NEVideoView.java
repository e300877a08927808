/*
 * Stacks a video surface, a centered volume or brightness indicator and a mobile-data prompt in
 * one FrameLayout. Touch drives most of it: vertical drags on the right half change the music
 * volume, and on the left half they change the window brightness. A short tap toggles the media
 * controller, while a checked lock box blocks all of this and only flashes the lock.
 * showFlowIfMobile shows the prompt on mobile data unless playback was already confirmed or
 * allowed in preferences. The prompt's buttons report to a FlowClickListener. The media controller
 * must be set before gestures or lock changes happen, since those paths call it directly.
 */
package com.branovel.branovel.view.Video;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.branovel.R;
import com.branovel.branovel.model.Const;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.util.NetworkUtil;
import com.branovel.branovel.util.UserSession.PrefsHelper;

public class NEVideoView extends FrameLayout {
    View flowView;
    View controlView;
    ImageView iconView;
    TextView textView;
    ProgressBar progressBar;
    NESurfaceRenderView surfaceView;
    NEMediaController mediaController;
    CheckBox lockCheckBox;
    Runnable hideLockTask;
    FlowClickListener flowClickListener;
    /**
     * When false, drags are still tracked but change nothing, and the parent may still take over
     * the touch stream.
     */
    public boolean gestureEnabled = false;

    /**
     * downX picks the half of the view. lastX and lastY give the step between move events,
     * accumulatedDy builds up to the 20 px threshold, and the two totals decide whether a gesture
     * was a tap.
     */
    float downX;
    float lastX;
    float lastY;
    float accumulatedDy;
    float totalAbsDx;
    float totalAbsDy;

    /**
     * Static, so it is shared by every instance. Once Play is pressed, later prompts are skipped
     * for the rest of the process.
     */
    public static boolean playConfirmed;

    public NESurfaceRenderView getNESurfaceRenderView() {
        return this.surfaceView;
    }

    public NEVideoView(Context context) {
        super(context);
        this.initViews(context);
    }

    public NEVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public NEVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    public void initViews(Context context) {
        // Added first so it draws beneath the indicator and the prompt added after it.
        this.surfaceView = new NESurfaceRenderView(context);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        this.surfaceView.setLayoutParams(params);
        this.addView(surfaceView);

        this.setBackgroundColor(Color.BLACK);

        //video_control
        this.controlView = LayoutInflater.from(context).inflate(R.layout.layout_video_control, null);
        iconView = controlView.findViewById(R.id.ivImage);
        textView = controlView.findViewById(R.id.tvName);
        progressBar = controlView.findViewById(R.id.progressBar);
        // The indicator is a fixed 120 dp square centered over the video, and it stays hidden
        // until a volume or brightness change.
        LayoutParams controlParams = new LayoutParams(DisplayUtil.dp2px(getContext(), 120.0F), DisplayUtil.dp2px(getContext(), 120.0F));
        controlParams.gravity = Gravity.CENTER;
        this.controlView.setLayoutParams(controlParams);
        this.controlView.setVisibility(GONE);
        this.addView(controlView);

        //video_flow
        this.flowView = LayoutInflater.from(context).inflate(R.layout.layout_video_flow, null);
        View play = flowView.findViewById(R.id.btnPlay);
        View cancel = flowView.findViewById(R.id.btnCancel);

        flowView.setVisibility(GONE);
        this.addView(flowView);

        play.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowClickListener != null) flowClickListener.onClick(true);
                // Only Play sets this; Cancel leaves it false, so the prompt can appear again.
                playConfirmed = true;
                flowView.setVisibility(GONE);
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowClickListener != null) flowClickListener.onClick(false);
                flowView.setVisibility(GONE);
            }
        });
        // swallows clicks so they do not reach the video below
        flowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While locked, every event is consumed here. Only the initial press shows the lock, which
        // then hides itself after the delay in showLock.
        if (this.lockCheckBox != null && this.lockCheckBox.isChecked()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) this.showLock();
            return true;
        }


        // Stops a scrolling parent from stealing the drag while gestures are on.
        if (this.gestureEnabled) this.getParent().requestDisallowInterceptTouchEvent(true);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.downX = event.getX();
            this.lastX = event.getX();
            this.lastY = event.getY();
            this.accumulatedDy = 0;
            this.totalAbsDx = 0;
            this.totalAbsDy = 0;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // dy is positive when the finger moves up.
            float dy = lastY - event.getY();
            float dx = this.lastX - event.getX();
            this.totalAbsDx += Math.abs(dx);
            this.totalAbsDy += Math.abs(dy);

            accumulatedDy += dy;
            // Example: moves of 8, 7 and 6 px upward add up to 21, which triggers one step. The
            // reset below drops the extra 1 px.
            if (Math.abs(accumulatedDy) >= 20 && gestureEnabled) { // dy is pixels fired by every onTouch move event
                if (downX > getWidth() / 2) {
                    // Upward means 1 (raise) and downward means -1 (lower). Flag 0 changes the
                    // volume without showing the system volume UI.
                    int vol = accumulatedDy < 0 ? -1 : 1;
                    AudioManager audioMgr = (AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE);
                    audioMgr.adjustStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
                    int currentVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int maxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    showVolume(currentVolume, maxVolume);
                } else {
                    float br = ScreenBrightnessHelper.getScreenBrightness(getContext());
                    // A window that follows the system setting reports -1: start from the system's.
                    if (br < 0) br = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
                    // Each step changes brightness by 0.02.
                    br = accumulatedDy < 0 ? (float) (br - 0.02) : (float) (br + 0.02);
                    // Clamped to the window range, so 0.99 + 0.02 becomes 1.0 and 0.01 - 0.02
                    // becomes 0.
                    if (br >= 1f) br = 1f;
                    if (br <= 0f) br = 0f;
                    ScreenBrightnessHelper.setScreenBrightness(getContext(), br);
                    // Passed as a percentage to match the indicator's maximum of 100.
                    showBrightness((int)(br * 100));
                }
                accumulatedDy = 0.0f;
            }
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Lifting the finger always hides the indicator, whatever the gesture was.
            if(controlView != null) controlView.setVisibility(GONE);
            // A tap is any gesture that moved less than 20 px in total along both axes.
            if (this.totalAbsDx < 20 && this.totalAbsDy < 20) this.toggleMediaControls();
        }
        return true;
    }

    public void showVolume(int volume, int maxVolume) {
        this.controlView.setVisibility(VISIBLE);
        Log.e("showVolume", "---------------progress" + volume);
        this.iconView.setImageResource(R.mipmap.icon_video_volume);
        this.textView.setText("音量");
        this.progressBar.setMax(maxVolume);
        this.progressBar.setProgress(volume);
        // Hides the controls so they do not overlap the indicator.
        this.mediaController.hide();
    }

    public void showBrightness(int br) {
        this.controlView.setVisibility(VISIBLE);
        Log.e("showBrightness", "---------------progress" + br);
        this.iconView.setImageResource(R.mipmap.icon_video_brightness);
        this.textView.setText("屏幕亮度");
        this.progressBar.setMax(100);
        this.progressBar.setProgress(br);
        this.mediaController.hide();
    }


    public void hideOverlay() {
        this.controlView.setVisibility(GONE);
    }

    public void toggleMediaControls() {
        Log.e("NEVideoVidew", "toggleMediaControlsVisiblity");
        // Does nothing until a controller has been set.
        if (mediaController == null) return;
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    public void setLockView(CheckBox lockView) {
        this.lockCheckBox = lockView;
        this.lockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Locking hides the controls, and unlocking shows them again.
                    mediaController.hide();
                } else {
                    mediaController.show();
                }
            }
        });
    }

    public void showLock() {
        // Cancelling the pending hide means repeated touches restart the 3 second timer instead of
        // letting an older one hide the lock early.
        if (this.hideLockTask != null) this.lockCheckBox.removeCallbacks(this.hideLockTask);
        this.lockCheckBox.setVisibility(View.VISIBLE);
        this.lockCheckBox.postDelayed(this.hideLockTask = new Runnable() {
            @Override
            public void run() {
                hideLock();
            }
        }, 3000);
    }

    public void hideLock() {
        if (this.hideLockTask != null) this.lockCheckBox.removeCallbacks(this.hideLockTask);
        this.lockCheckBox.setVisibility(View.GONE);
    }

    public void setLock(boolean locked) {
        // The listener above fires only if this changes the checked state, so setting the current
        // state again leaves the controls alone.
        this.lockCheckBox.setChecked(locked);
    }

    public boolean showFlowIfMobile() {

        // Returns true only when the prompt is shown. The caller then waits for the
        // FlowClickListener before playing.
        if ("NETWORK_MOBILE".equals(NetworkUtil.getNetworkType(this.getContext()))) {
            boolean isNonWifiPlay = PrefsHelper.getInstance().getBoolean(Const.SP_IS_NON_WIFI_PLAY, false);
            if (!playConfirmed && !isNonWifiPlay) {
                flowView.setVisibility(VISIBLE);
                return true;
            } else {
                // Playback on mobile data goes ahead with a notice, and false lets the caller
                // continue.
                Toast.makeText(getContext(), "正在使用流量播放", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return false;
    }

    /**
     * The player's release: the prompt and the indicator go, as no player waits on them any more.
     */
    public void release() {
        flowView.setVisibility(GONE);
        controlView.setVisibility(GONE);
    }

    public NEMediaController getMediaController() {
        return mediaController;
    }

    public void setMediaController(NEMediaController mediaController) {
        this.mediaController = mediaController;
    }

    /**
     * isPlay is true for play and false for cancel.
     */
    public interface FlowClickListener {
        void onClick(boolean isPlay);
    }

    public void setOnFlowClickListener(FlowClickListener listener) {
        this.flowClickListener = listener;
    }
}
