/*
 * Moves the live video that is already playing into a small draggable overlay window. Static start
 * checks overlay permission, sets pipShowing and sends a type 1 intent; onStartCommand then builds
 * the view, binds the VideoPlayer singleton's output to it and adds it to the WindowManager. stop
 * sends type 2, which calls close to remove the window and optionally release the player. Touches
 * go to a GestureDetector: scrolling drags the window, a tap reopens the live page, and releasing
 * it out of bounds animates it back inside.
 */
package com.branovel.branovel.service;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.netease.neliveplayer.sdk.NELivePlayer;
import com.branovel.branovel.R;
import com.branovel.branovel.activity.LiveDetailsActivity;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.util.PermissionHelper;
import com.branovel.branovel.view.Video.NESurfaceRenderView;
import com.branovel.branovel.view.Video.VideoPlayer;

/**
 * 小窗口播放直播页窗口，类似画中画播放
 */
public class PipService extends Service {
    /**
     * start sets this before the service runs, and close clears it. It is static so callers can
     * read it through isShowing without a service instance.
     */
    public static boolean pipShowing = false;

    String roomNum;

    WindowManager windowManager;
    View pipView;
    WindowManager.LayoutParams layoutParams;

    /**
     * These bounds limit the window's top-left corner and are computed once in onCreate.
     */
    int minX = 0;
    int minY = 0;
    int maxX = 0;
    int maxY = 0;
    int viewWidth = 0;
    int viewHeight = 0;

    public static boolean isShowing() {
        return pipShowing;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The width is a fixed 580 px, and the height is 16:9 in integer steps: 580 / 16 = 36,
        // then 36 * 9 = 324 rather than 326.25.
        viewWidth = 580;
        viewHeight = viewWidth / 16 * 9;
        minX = 0;
        minY = DisplayUtil.dp2px(this, 60.0F);
        // On a 1080 px wide screen, maxX = 1080 - 580 - 0 = 500. maxY also subtracts minY, leaving
        // the same gap at the bottom as at the top. For example, height 1920 with minY 180 gives
        // 1920 - 324 - 180 = 1416.
        maxX = DisplayUtil.getScreenWidth(this) - viewWidth - minX;
        maxY = DisplayUtil.getScreenHeight(this) - viewHeight - minY;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can receive a null intent, and then nothing is done.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // A missing type defaults to 2, closing the window. Values other than 1 and 2 are ignored.
        int type = intent.getIntExtra("type", 2);
        if (type == 2) {
            // isCloseVideo defaults to true, so the player is released unless the caller asks
            // otherwise.
            close(intent.getBooleanExtra("isCloseVideo",true));
        } else if(type == 1){
            roomNum = intent.getStringExtra("room_num");
            try{
                // If building or adding the window throws, close(true) clears the flag and drops
                // any window that was made.
                addPipView();
            } catch (Exception e) {
                close(true);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 关闭窗口
     */
    public void close(boolean isCloseVideo) {
        // The flag is cleared before the null check, so it resets even when no window exists.
        pipShowing = false;

        // Only a window that was made releases the player, so a second close is a no-op. A view the
        // window manager refused has no parent and is not removed.
        if (pipView != null) {
            if (pipView.getParent() != null) getWindowManager().removeView(pipView);
            pipView = null;

            if(isCloseVideo){
                VideoPlayer.getInstance().release();
            }
        }
    }

    /**
     * The window manager is fetched once and cached. The touch and gesture listeners use it too,
     * for their layout updates.
     */
    public WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }

        return windowManager;
    }

    public void addPipView() {
        WindowManager windowManager = getWindowManager();

        layoutParams = new WindowManager.LayoutParams();
        // Overlay type by API level: TYPE_APPLICATION_OVERLAY from 8.0, TYPE_TOAST from 4.4
        // through 7.0, and TYPE_PHONE on 7.1 and below 4.4.
        if(android.os.Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O) {//Android 8.0
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {//Android 7.1
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//4.4
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else { //4.4以下
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Top-left gravity makes x and y offsets from the screen's top-left corner, which is what
        // the min/max bounds assume.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.width = viewWidth;
        layoutParams.height = viewHeight;
        // The window starts at the top-left corner of the allowed area.
        layoutParams.x = minX;
        layoutParams.y = minY;
        // NOT_TOUCH_MODAL and NOT_FOCUSABLE let touches outside the window, and key input, reach
        // the app below. KEEP_SCREEN_ON holds the screen on while the window shows.
        // LAYOUT_NO_LIMITS lets a drag push it off screen, and the snap-back then pulls it in.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                ;

        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;

        // layoutParams must be set first, because TouchListener's field initializers, run inside
        // createPipView, read layoutParams.x and y.
        pipView = createPipView();
        if (pipView != null) {
            windowManager.addView(pipView, layoutParams);
        } else {
            // A null view means nothing is playing; this clears the flag that start set.
            pipShowing = false;
            close(true);
        }
    }

    public View createPipView() {
        final VideoPlayer videoPlayer = VideoPlayer.getInstance();
        // Only a player that exists and is playing moves into the window; otherwise the method
        // returns null.
        if (!VideoPlayer.isInstanceCreated() || !videoPlayer.isPlaying()) {
            return null;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.service_window_pip, null);

        final NESurfaceRenderView video = view.findViewById(R.id.viewVideo);
        final View videoProgress = view.findViewById(R.id.videoProgress);
        // The shared player keeps playing but now renders into this window's surface, with no
        // media controller.
        videoPlayer.setSurfaceRenderView(video);
        videoPlayer.setProgressView(videoProgress);
        videoPlayer.setMediaController(null);

        // On error or completion the window closes with close(false), which leaves the player
        // unreleased. Returning true marks the error as handled.
        videoPlayer.setOnErrorListener(new NELivePlayer.OnErrorListener() {
            @Override
            public boolean onError(NELivePlayer player, int arg1, int arg2) {
                close(false);
                Toast.makeText(PipService.this,"视频播放中断，将关闭小窗",Toast.LENGTH_LONG).show();
                return true;
            }
        });

        videoPlayer.setOnCompletionListener(new NELivePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(NELivePlayer player) {
                Toast.makeText(PipService.this,"视频播放中断，将关闭小窗",Toast.LENGTH_LONG).show();
                close(false);
            }
        });

        // Unlike the other close paths, the close button also releases the player.
        ImageView close = view.findViewById(R.id.ivClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close(true);
            }
        });

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        view.setOnTouchListener(new TouchListener());

        return view;
    }

    /**
     * Passes every touch to the GestureDetector. On an ACTION_UP that the detector does not take,
     * it clamps an out-of-bounds window to the nearest allowed point. It animates the view's
     * translation there, then applies the new window position.
     */
    class TouchListener implements View.OnTouchListener {

        GestureDetector gestureDetector = new GestureDetector(PipService.this, new GestureListener());

        int startX = layoutParams.x;
        int startY = layoutParams.y;

        AnimatorSet animatorSet;

        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            // Per Android's Animator contract, cancel also calls onAnimationEnd, so the window
            // jumps straight to the snap target.
            if (event.getAction() == MotionEvent.ACTION_DOWN && animatorSet != null) {
                animatorSet.cancel();
            }

            boolean handled = gestureDetector.onTouchEvent(event);
            // onSingleTapUp returns true, so an unhandled ACTION_UP normally ends a drag rather
            // than a tap.
            if (event.getAction() == MotionEvent.ACTION_UP && !handled) {
                if (layoutParams.x < minX || layoutParams.y < minY
                        || layoutParams.x > maxX || layoutParams.y > maxY) {
                    startX = layoutParams.x;
                    startY = layoutParams.y;

                    // For example, x = -50 and y = 2000 with maxX 500 and maxY 1416 give startX 0
                    // and startY 1416.
                    startX = startX < minX ? minX : startX;
                    startY = startY < minY ? minY : startY;
                    startX = startX > maxX ? maxX : startX;
                    startY = startY > maxY ? maxY : startY;

                    // Only the view's translation inside the window is animated, from 0 to the
                    // distance to the target. For example, x = -50 animates the view's x from 0 to
                    // 50.
                    ObjectAnimator moveX = ObjectAnimator.ofFloat(view, "x", 0, startX - layoutParams.x);
                    ObjectAnimator moveY = ObjectAnimator.ofFloat(view, "y", 0, startY - layoutParams.y);
                    // Kept in the field, so the cancel on ACTION_DOWN stops a running snap.
                    animatorSet = new AnimatorSet();
                    animatorSet.play(moveX).with(moveY);
                    animatorSet.setDuration(400);
                    animatorSet.addListener(new AnimatorSet.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The window may have been closed while the animation ran.
                            if (pipView == null) {
                                return;
                            }

                            // Translation is reset before the window moves, so the offset is not
                            // applied twice.
                            pipView.setX(0);
                            pipView.setY(0);
                            pipView.invalidate();

                            layoutParams.y = startY;
                            layoutParams.x = startX;
                            getWindowManager().updateViewLayout(pipView, layoutParams);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    animatorSet.start();
                }

                // Every ACTION_UP counts as consumed, whether or not a snap was needed.
                handled = true;
            }

            return handled;
        }
    }

    /**
     * Drags the window by the raw screen distance between scroll events. downX and downY reset to
     * 0 on each down, so the first scroll only records a starting point.
     */
    class GestureListener implements GestureDetector.OnGestureListener {

        float downX;
        float downY;

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // 0,0 serves as the "not set" marker. A scroll event at raw point (0,0) is therefore
            // treated as a new start.
            downX = 0;
            downY = 0;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            // close(false) keeps the player playing. The live page is then opened for the saved
            // roomNum.
            close(false);

            LiveDetailsActivity.launchInNewTask(PipService.this, roomNum, null);

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            if (downX == 0 && downY == 0) {
                downX = motionEvent1.getRawX();
                downY = motionEvent1.getRawY();
                return true;
            }

            float offsetX = motionEvent1.getRawX() - downX;
            float offsetY = motionEvent1.getRawY() - downY;

            // The compound assignment truncates the float sum to int; for example, x 100 plus 12.7
            // gives 112.
            layoutParams.x += offsetX;
            layoutParams.y += offsetY;

            // The anchor moves only when the window is updated, so each offset is measured from
            // the last position applied.
            if (pipView != null) {
                getWindowManager().updateViewLayout(pipView, layoutParams);
                downX = motionEvent1.getRawX();
                downY = motionEvent1.getRawY();
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }
    }

    //开启小窗口
    public static boolean start(Activity context, String roomNum) {
        // Without overlay permission, nothing starts and false is returned.
        boolean hasPermission = PermissionHelper.hasOverlayPermission(context);
        if (!hasPermission) {
            return false;
        }

        // The flag is set before the service runs, so isShowing reports true at once. addPipView
        // clears it if nothing is playing.
        pipShowing = true;

        Intent intent = new Intent(context, PipService.class);
        intent.putExtra("type",1);
        intent.putExtra("room_num",roomNum);

        context.startService(intent);

        return true;
    }

    /**
     * Closing goes through startService, so close runs on the service's own fields. If the service
     * was not running, it starts with no window to remove.
     */
    public static void stop(Context context,boolean isCloseVideo) {
        Intent intent = new Intent(context,PipService.class);
        intent.putExtra("type",2);
        intent.putExtra("isCloseVideo",isCloseVideo);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
