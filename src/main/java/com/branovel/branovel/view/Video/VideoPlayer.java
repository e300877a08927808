/*
 * Wraps one NELivePlayer in a process-wide singleton that a media controller drives through the
 * MediaPlayerControl interface. setDataSource pauses other music, tears down any old player, and
 * either opens the URL at once or waits for the video view's flow prompt; openVideo creates and
 * configures the player, attaches the current surface and starts asynchronous preparation. The
 * internal listeners then move currentState and targetState: a prepared stream starts, errors
 * retry before giving up, and completion releases the player. Views, the controller and the
 * activity are held through weak references, and start and pause also drive VideoTimer's
 * watch-time recording.
 */
package com.branovel.branovel.view.Video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.netease.neliveplayer.sdk.NELivePlayer;
import com.netease.neliveplayer.sdk.model.NESDKConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class VideoPlayer implements NEMediaController.MediaPlayerControl {

    private static final String TAG = "c";
    NELivePlayer player;
    public int videoWidth;
    public int videoHeight;
    private int videoSarNum;
    private int videoSarDen;
    /**
     * Never changed in the shown code; handed to the controller through getStreamType.
     */
    String streamType = "livestream";
    /**
     * Position asked for before the player reached a playback state; onPrepared applies it. Zero
     * means nothing is pending, so a request to seek to 0 is never deferred.
     */
    private long seekWhenPrepared;
    private boolean prepared;
    static VideoPlayer instance;

    private VideoPlayer() {
    }

    /**
     * Synchronized so that two threads racing on the first call still end up sharing one instance.
     */
    public static synchronized VideoPlayer getInstance() {
        if (instance == null) {
            instance = new VideoPlayer();
        }
        return instance;
    }

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    WeakReference<NEMediaController> mediaControllerRef;

    /**
     * A null controller just drops the reference. Otherwise the controller is bound and anchored
     * only if a surface view already exists; setSurfaceRenderView does the same binding later, so
     * the two setters may be called in either order.
     */
    public void setMediaController(NEMediaController controller) {
        if (controller == null) {
            mediaControllerRef = null;
        } else {
            mediaControllerRef = new WeakReference<NEMediaController>(controller);
            if(getSurfaceRenderView() != null) {
                controller.setMediaPlayer(this);
                controller.setAnchorView(getSurfaceRenderView());
            }
        }
    }

    public NEMediaController getMediaController() {
        return mediaControllerRef != null ? mediaControllerRef.get() : null;
    }

    WeakReference<NEVideoView> videoViewRef;

    /**
     * The view must not be null, because its surface view is fetched straight away and passed on.
     */
    public void setVideoView(NEVideoView view) {
        videoViewRef = new WeakReference<NEVideoView>(view);
        setSurfaceRenderView(view.getNESurfaceRenderView());
    }

    WeakReference<NESurfaceRenderView> surfaceRenderViewRef;

    /**
     * Registers surfaceCallback on the view's holder, rebinds any controller to the new anchor
     * and, when a player already exists, moves its output onto this view's surface and pushes the
     * known video size.
     */
    public void setSurfaceRenderView(NESurfaceRenderView view) {
        surfaceRenderViewRef = new WeakReference<>(view);
        if(getMediaController() != null){
            getMediaController().setMediaPlayer(this);
            getMediaController().setAnchorView(view);
        }

        if(view != null){
            view.getHolder().addCallback(surfaceCallback);
        }
        if (player != null) {
            player.setSurface(view.getHolder().getSurface());
            updateVideoSize();
        }
    }

    public NESurfaceRenderView getSurfaceRenderView() {
        return surfaceRenderViewRef != null ? surfaceRenderViewRef.get(): null;
    }

    WeakReference<View> progressViewRef;

    public void setProgressView(View view) {
        progressViewRef = new WeakReference<>(view);
    }

    public View getProgressView(){
        return progressViewRef != null ? progressViewRef.get() : null;
    }




    public String getDataSource() {
        if (player != null) {
            return player.getDataSource();
        }
        return null;
    }

    /**
     * currentState tracks what the native player has reached, targetState what callers asked for;
     * onPrepared reconciles the two once preparation finishes.
     */
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_PREPARED = 3;

    private static final int STATE_PLAYING = 4;
    public static final int STATE_PAUSED = 5;
    private static final int STATE_COMPLETE = 7;

    public int getTargetState() {
        return targetState;
    }

    /**
     * Handed to setBufferStrategy only when a new player is created in openVideo.
     */
    private int bufferMode = 1;
    Context appContext;
    /**
     * Returns false for a null URL or context and when the flow prompt defers opening; otherwise
     * returns openVideo's result. If the same URL is already playing, the player is just started
     * and true returned; in every other case an existing player is reset and released, even for
     * the same URL when it is paused.
     */
    public boolean setDataSource(Context context, final String url) {

        if (url == null) {
            return false;
        }

        if (context == null) {
            return false;
        }

        appContext = context.getApplicationContext();
        // activityRef is set only for an Activity context; start and pause use it to toggle the
        // keep-screen-on flag.
        if (context instanceof Activity) {
            activityRef = new WeakReference<Activity>((Activity) context);
        }

        // Broadcasts a pause command to the music service so other audio stops before this video
        // plays.
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        appContext.sendBroadcast(i);

        if (player != null && url.equals(player.getDataSource())) {
            if(player.isPlaying()){
                player.start();
                return true;
            }
            player.reset();
            player.release();
            player = null;
        } else if (player != null){
                player.reset();
                player.release();
                player = null;
        }

        // The old frame is painted black and the controller hidden so nothing from the previous
        // stream stays on screen.
        clearSurface();
        if(getSurfaceRenderView() != null) {
            getSurfaceRenderView().setZOrderOnTop(true);
            getSurfaceRenderView().setZOrderOnTop(false);
        }

        if(getMediaController() != null){
            getMediaController().hide();
        }
        // When the view asks for the flow tip, the video and progress view are hidden until the user
        // answers; declining reports an error with codes 0, 0 and a null player.
        if(videoViewRef != null && videoViewRef.get() != null && videoViewRef.get().showFlowIfMobile()) {
            if (getSurfaceRenderView() != null)
                getSurfaceRenderView().setVisibility(View.GONE);
            if(getProgressView() != null)
                getProgressView().setVisibility(View.GONE);

            videoViewRef.get().setOnFlowClickListener(new NEVideoView.FlowClickListener() {
                @Override
                public void onClick(boolean isPlay) {
                    if (isPlay) {
                        if (getSurfaceRenderView() != null)
                            getSurfaceRenderView().setVisibility(View.VISIBLE);
                        if(getProgressView() != null)
                            getProgressView().setVisibility(View.VISIBLE);
                        openVideo(url);
                    } else {
                        if (errorListener != null) {
                            errorListener.onError(null, 0, 0);
                        }
                    }
                }
            });
            return false;
        } else {
            return openVideo(url);
        }
    }
    /**
     * The player is created lazily, with every internal listener, software decoding and a playback
     * timeout of 5; the prepared listener is reattached on each call. After prepareAsync the
     * target is PREPARING until onPrepared runs. An IOException from setDataSource returns false;
     * a false result from it is still returned after preparation has been requested.
     */
    private boolean openVideo(String url) {

        if (player == null) {
            NESDKConfig sdkConfig = new NESDKConfig();
            // Needs appContext, which is set by setDataSource and cleared by release, so a retry
            // after release() would have no context.
            NELivePlayer.init(appContext, sdkConfig);
            player = NELivePlayer.create();
            player.setOnVideoSizeChangedListener(videoSizeChangedListener);
            player.setOnCompletionListener(internalCompletionListener);
            player.setOnErrorListener(internalErrorListener);
            player.setOnInfoListener(internalInfoListener);
            player.setOnSeekCompleteListener(internalSeekCompleteListener);
            player.setOnCurrentSyncContentListener(syncContentListener);
            player.setBufferStrategy(bufferMode);
            player.setHardwareDecoder(false);
            player.setPlaybackTimeout(5);
        }
        player.setOnPreparedListener(internalPreparedListener);
        try {

            boolean paramResult = player.setDataSource(url);
            if(getSurfaceRenderView() != null) {
                Surface surface = getSurfaceRenderView().getHolder().getSurface();
                player.setSurface(surface);
            }

            if(getProgressView() != null){
                getProgressView().setVisibility(View.VISIBLE);
            }
            player.prepareAsync();
            currentState = STATE_IDLE;
            targetState = STATE_PREPARING;
            return paramResult;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void seekTo(long pos) {
        if (isInPlaybackState()) {
            player.seekTo(pos);
            this.seekWhenPrepared = 0;
        } else {
            this.seekWhenPrepared = pos;
        }
    }

    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return (int) player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * True for PREPARED, PLAYING, PAUSED and COMPLETE while a player exists; player calls in the
     * getters are guarded by it.
     */
    private boolean isInPlaybackState() {
        return (player != null &&
                currentState != STATE_ERROR &&
                currentState != STATE_IDLE &&
                currentState != STATE_PREPARING);
    }

    public void showToast(String content) {
        if (appContext != null)
            Toast.makeText(appContext, content, Toast.LENGTH_LONG).show();
    }

     @Override
    public void start() {

         if(activityRef != null && activityRef.get() != null){
             activityRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
         }
        if (isInPlaybackState()) {
            player.start();
            currentState = STATE_PLAYING;
        }

         if(getSurfaceRenderView() != null) {
             getSurfaceRenderView().setVisibility(View.VISIBLE);
         }
        targetState = STATE_PLAYING;
         VideoTimer.startRecording();
    }

    @Override
    public void pause() {

        if(activityRef != null && activityRef.get() != null){
            activityRef.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (isInPlaybackState()) {
            if (player.isPlaying()) {
                player.pause();
                currentState = STATE_PAUSED;
            }
        }
         VideoTimer.stopRecording();
        targetState = STATE_PAUSED;
    }

    @Override
    public int getDuration() {
        // -1 signals that no duration is known yet.
        if (isInPlaybackState()) {
            return (int) player.getDuration();
        }
        return -1;
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && player.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        if (player != null) {
            return bufferPercentage;
        }
        return 0;
    }

    private int bufferPercentage;

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    private boolean looping = false;

    @Override
    public void takeSnapshot() {
        // Snapshots are skipped when the stream uses the MediaCodec decoder. The bitmap uses
        // videoWidth and videoHeight as last reported by onPrepared or a size change.
        if (player.getMediaInfo().mVideoDecoderMode.equals("MediaCodec")) {
            Log.d(TAG, "======= hardware decoder unsupport snapshot ========");
        } else {
            // snapshot的图像size为视频的真实宽高
            Bitmap bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
            player.getSnapshot(bitmap);

            File tmpFile = new File("/sdcard/NESnapshot.jpg");
            try {
                tmpFile.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                // The format comes from the file extension: the text after the last '.' of
                // "/sdcard/NESnapshot.jpg" is "jpg", so the JPEG branch runs at quality 100.
                String type = "/sdcard/NESnapshot.jpg".substring("/sdcard/NESnapshot.jpg".lastIndexOf(".") + 1, "/sdcard/NESnapshot.jpg".length());
                if (type.equals("jpg")) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } else if (type.equals("png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                fos.flush();
                Toast.makeText(appContext, "截图成功", Toast.LENGTH_SHORT).show();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setMute(boolean mute) {
        if (player == null) {
            return;
        }
        player.setMute(mute);
    }

    public boolean isPaused() {
        return currentState == STATE_PAUSED;
    }

    /**
     * Does nothing until both dimensions are non-zero, for example before the first size report,
     * so the view keeps its earlier layout.
     */
    public void updateVideoSize(){
        if(getSurfaceRenderView() == null){
            return;
        }
        if (videoWidth != 0 && videoHeight != 0) {
            if(getSurfaceRenderView() != null) {
                getSurfaceRenderView().setVideoSize(videoWidth, videoHeight);
                getSurfaceRenderView().setSampleAspectRatio(videoSarNum, videoSarDen);
            }
            getSurfaceRenderView().requestLayout();
        }
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        if(getSurfaceRenderView() != null) {
            getSurfaceRenderView().setAspectRatio(aspectRatio);
        }
    }

    @Override
    public String getStreamType() {
        return streamType;
    }

    int maxRetryCount = 3;
    int retryCount = 0;
    /**
     * Allows maxRetryCount attempts in a row: with retryCount at 0, 1 and 2 it reopens the stream
     * and returns true; at 3 it returns false and the error handler gives up. The URL is read
     * before releasePlayer because releasing nulls the player, after which getDataSource would
     * return null. retryCount goes back to 0 when info code 3 arrives.
     */
    public boolean retryPlayback(){
        if(retryCount < maxRetryCount){
            if(getProgressView() != null) {
                getProgressView().setVisibility(View.VISIBLE);
            }
            Log.i("VideoPlayUtil", "重新连接视频");
            retryCount++;
            String url = getDataSource();
            releasePlayer();
            openVideo(url);
            return true;
        }
        return false;
    }

    /**
     * Runs after prepareAsync. Order matters: the state is set to PREPARED first, so the seek
     * below and the start call see a playback state and act on the player directly.
     */
    NELivePlayer.OnPreparedListener internalPreparedListener = new NELivePlayer.OnPreparedListener() {
        @Override
        public void onPrepared(NELivePlayer nePlayer) {
            currentState = STATE_PREPARED;

            // Target becomes PLAYING, so a prepared stream starts, unless a pause was asked for
            // while it prepared.
            if (targetState != STATE_PAUSED) targetState = STATE_PLAYING;
            prepared = true;

            if (preparedListener != null) {
                preparedListener.onPrepared(player);

            }

            if(getMediaController() != null){
                getMediaController().setEnabled(true);
            }

            videoWidth = nePlayer.getVideoWidth();
            videoHeight = nePlayer.getVideoHeight();

            long seekToPosition = seekWhenPrepared;
            // seekWhenPrepared may be changed by the seekTo() call
            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            }
            // Before starting, the current holder's surface is handed over again so frames go to
            // the view that exists now.
            if (targetState == STATE_PLAYING) {
                if(isPaused()){
                    pause();
                }else {
                    if(getSurfaceRenderView() != null) {
                        Surface surface = getSurfaceRenderView().getHolder().getSurface();
                        player.setSurface(surface);
                    }
                    start();
                }
            }

            // Size is pushed after starting because the width and height were only just read from
            // the player.
            updateVideoSize();
            if(getSurfaceRenderView() != null){
                if(getMediaController() != null){
                    getMediaController().show(NEMediaController.DEFAULT_TIMEOUT);
                }

            }
        }
    };

    private NELivePlayer.OnSeekCompleteListener seekCompleteListener;
    private NELivePlayer.OnSeekCompleteListener internalSeekCompleteListener = new NELivePlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(NELivePlayer player) {
            Log.i(TAG, "onSeekComplete");
            if (seekCompleteListener != null)
                seekCompleteListener.onSeekComplete(player);
        }
    };


    NELivePlayer.OnDecryptionListener decryptionListener = new NELivePlayer.OnDecryptionListener() {
        @Override
        public void onDecryption(int ret) {
            Log.i(TAG, " ret = " + ret);

            switch (ret) {
                case 0:
                case 1:
                    currentState = STATE_PREPARING;
                    break;
            }
        }
    };

    /**
     * Stores the sample aspect ratio as well, which updateVideoSize passes to the view with the
     * size.
     */
    NELivePlayer.OnVideoSizeChangedListener videoSizeChangedListener = new NELivePlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(NELivePlayer nePlayer, int width, int height, int sar_num, int sar_den) {
            videoWidth = nePlayer.getVideoWidth();
            videoHeight = nePlayer.getVideoHeight();
            videoSarNum = sar_num;
            videoSarDen = sar_den;
            updateVideoSize();
        }
    };

    private NELivePlayer.OnCompletionListener completionListener;
    /**
     * An external completion listener replaces the default toast. The player is released either
     * way, which also sets targetState to PAUSED through pause(), so replaying needs another
     * setDataSource.
     */
    private NELivePlayer.OnCompletionListener internalCompletionListener = new NELivePlayer.OnCompletionListener() {
        @Override
        public void onCompletion(NELivePlayer nePlayer) {
            currentState = STATE_COMPLETE;
            targetState = STATE_COMPLETE;
             if(getMediaController()!=null){
                getMediaController().hide();
            }
             if (completionListener != null) {
                completionListener.onCompletion(player);
            } else {
                 showToast("视频中断，请切换其他线路");
             }

             releasePlayer();
        }
    };

    private NELivePlayer.OnInfoListener infoListener;
    /**
     * The external listener is called first and its return value is ignored; this listener always
     * reports the event as handled.
     */
    private NELivePlayer.OnInfoListener internalInfoListener = new NELivePlayer.OnInfoListener() {
        @Override
        public boolean onInfo(NELivePlayer nePlayer, int what, int extra) {
            Log.e("OnInfoListener", "------------------------what=" + what);
            if(infoListener != null){
                infoListener.onInfo(nePlayer,what,extra);
            }
            if (player != null) {

                // 701 and 1001 show the progress view during buffering; 702, 3 and 10002 hide it and
                // show the controller for 3000 ms.
                if (what == 701 || what == 1001) {
                    if(getProgressView() != null)
                        getProgressView().setVisibility(View.VISIBLE);
                } else if (what == 702) {
                    if ((getMediaController() != null)) {
                        getMediaController().show(NEMediaController.DEFAULT_TIMEOUT);
                    }
                    if(getProgressView() != null)
                        getProgressView().setVisibility(View.GONE);
                }  else if (what == 3)  {
                    if(getProgressView() != null)
                        getProgressView().setVisibility(View.GONE);
                    if(getMediaController() != null)
                        getMediaController().show(NEMediaController.DEFAULT_TIMEOUT);
                    Log.i(TAG, "onInfo: NELP_FIRST_VIDEO_RENDERED");
                    // Resets the retry budget once a video frame has rendered, so a later failure
                    // gets three fresh retries.
                    retryCount = 0;
                } else if (what == 10002) {
                    Log.i(TAG, "onInfo: NELP_FIRST_AUDIO_RENDERED");
                    if (getMediaController() != null) {
                        getMediaController().show(NEMediaController.DEFAULT_TIMEOUT);
                    }
                    if (getProgressView() != null)
                        getProgressView().setVisibility(View.GONE);
                } else if (what == 302) {
                    Log.i(TAG, "onInfo: http pull state 302 ");
                } else if (what == 206) {
                    Log.i(TAG, "onInfo: http pull state 206 ");
                }
            }
            return true;
        }
    };


    private NELivePlayer.OnErrorListener errorListener;
    /**
     * Retries come first; the external error listener is reached only once they are used up. If it
     * returns true, the toast and release are skipped and the player is kept in STATE_ERROR.
     */
    private NELivePlayer.OnErrorListener internalErrorListener = new NELivePlayer.OnErrorListener() {
        @Override
        public boolean onError(NELivePlayer nePlayer, int framework_err, int impl_err) {

            if (retryPlayback()) {
                return true;
            }
            Log.e(TAG, "Error: " + framework_err + "," + impl_err);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            if (getMediaController() != null) {
                getMediaController().hide();
            }
            if (errorListener != null) {
                if (errorListener.onError(player, framework_err, impl_err))
                    return true;
            }
            showToast("很抱歉,视频地址出现错误，无法播放");
            releasePlayer();
            return true;
        }
    };

    /**
     * Joins the received lines with CRLF only for the log.
     */
    private NELivePlayer.OnCurrentSyncContentListener syncContentListener = new NELivePlayer.OnCurrentSyncContentListener() {
        @Override
        public void onCurrentSyncContent(List<String> list) {
            StringBuffer buffer = new StringBuffer();
            for (String str : list) {
                buffer.append(str + "\r\n");
            }
            Log.i(TAG, "onCurrentSyncContent,收到同步信息:" + buffer.toString());
        }
    };


    public void setOnPreparedListener(NELivePlayer.OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    public void setOnCompletionListener(NELivePlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setOnErrorListener(NELivePlayer.OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }
    public void setOnInfoListener(NELivePlayer.OnInfoListener infoListener){this.infoListener = infoListener;}
    public void setOnSeekCompleteListener(NELivePlayer.OnSeekCompleteListener seekCompleteListener) {
        this.seekCompleteListener = seekCompleteListener;
    }

    private NELivePlayer.OnPreparedListener preparedListener;

    /**
     * pause() runs before the player is released so the keep-screen-on flag is cleared and the
     * watched span saved; it also leaves targetState at PAUSED.
     */
    public void releasePlayer() {
        if (player != null) {
            pause();
            player.reset();
            player.release();
            player = null;
            currentState = STATE_IDLE;
        }
    }

    /**
     * Full teardown: besides the player it unhooks the surface callback and the flow listener,
     * releases the video view and drops the context and view references, so setDataSource must be
     * called with a context again before the next playback.
     */
    public void release() {
        releasePlayer();

        if(getSurfaceRenderView() != null) {
            getSurfaceRenderView().getHolder().removeCallback(surfaceCallback);
            getSurfaceRenderView().setVisibility(View.GONE);
        }

         if(videoViewRef != null && videoViewRef.get() != null) {
            videoViewRef.get().setOnFlowClickListener(null);
            videoViewRef.get().release();
        }

        clearSurface();

        appContext = null;
        activityRef = null;
        mediaControllerRef = null ;
        surfaceRenderViewRef = null;
        progressViewRef = null;

    }

    /**
     * Paints the current surface view black; does nothing without one.
     */
    public void clearSurface() {
        if(getSurfaceRenderView() != null) {
            View view = getSurfaceRenderView();
            if (view != null) {
                if (view instanceof NESurfaceRenderView) {
                    ((NESurfaceRenderView) view).clearToBlack();
                }
            }
        }
    }



    /**
     * Only surfaceChanged acts: while the player is playing it is handed the holder's new surface
     * so output follows the resized or recreated surface.
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            if ((player != null) && (player.isPlaying())) {

                player.setSurface(getSurfaceRenderView().getHolder().getSurface());
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    WeakReference<Activity> activityRef;

}
