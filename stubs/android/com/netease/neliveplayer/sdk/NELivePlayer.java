/*
 * Stand-in for com.netease.neliveplayer.sdk.NELivePlayer of the NetEase live player SDK, which no
 * registry serves. It decodes no frames: the player is this device's renderer, so it opens the
 * stream over HTTP (an answer of 2xx within the playback timeout makes it playable) and reports
 * through the listeners on the main thread as the SDK does: info 701 while opening; once open,
 * the video size, info 702 and prepared; on the first start info 3 (first video frame) and 10002
 * (first audio). A stream it cannot open (no answer, refused, unknown host, not 2xx) is an error.
 */
package com.netease.neliveplayer.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.netease.neliveplayer.sdk.model.NEMediaInfo;
import com.netease.neliveplayer.sdk.model.NESDKConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class NELivePlayer {

    /** Error "what" for a stream that could not be opened; "extra" carries the HTTP status or -1. */
    public static final int NELP_EN_STREAM_OPEN_ERROR = -10001;
    /** Frame size the stand-in reports for every stream (it reads no stream header). */
    static final int FRAME_WIDTH = 1280, FRAME_HEIGHT = 720;

    static Context appContext;

    public interface OnPreparedListener { void onPrepared(NELivePlayer player); }
    public interface OnErrorListener { boolean onError(NELivePlayer player, int what, int extra); }
    public interface OnCompletionListener { void onCompletion(NELivePlayer player); }
    public interface OnInfoListener { boolean onInfo(NELivePlayer player, int what, int extra); }
    public interface OnSeekCompleteListener { void onSeekComplete(NELivePlayer player); }
    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(NELivePlayer player, int width, int height, int sarNum, int sarDen);
    }
    public interface OnCurrentSyncContentListener { void onCurrentSyncContent(List<String> contents); }
    public interface OnDecryptionListener { void onDecryption(int ret); }

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnPreparedListener preparedListener;
    private OnErrorListener errorListener;
    private OnCompletionListener completionListener;
    private OnInfoListener infoListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnVideoSizeChangedListener sizeListener;
    private OnCurrentSyncContentListener syncContentListener;

    private final NEMediaInfo mediaInfo = new NEMediaInfo();
    private String path;
    private Surface surface;
    private int bufferStrategy;
    private boolean mute;
    private long timeoutSeconds = 10;
    /** Raised by every open, reset and release, so a late answer of an earlier open is dropped. */
    private int openSerial;
    private boolean prepared, playing, rendered, released;
    private int videoWidth, videoHeight;
    private long position, startedAt;

    NELivePlayer() {
        setHardwareDecoder(false);
    }

    public static void init(Context context, NESDKConfig config) {
        appContext = context.getApplicationContext();
    }

    public static NELivePlayer create() {
        return new NELivePlayer();
    }

    public boolean setDataSource(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IOException("no data source");
        }
        this.path = path;
        return true;
    }

    public String getDataSource() {
        return path;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setBufferStrategy(int strategy) {
        this.bufferStrategy = strategy;
    }

    public void setHardwareDecoder(boolean hardware) {
        mediaInfo.mVideoDecoderMode = hardware ? "MediaCodec" : "FFmpeg";
    }

    public void setPlaybackTimeout(long seconds) {
        this.timeoutSeconds = seconds;
    }

    public void prepareAsync() {
        final String url = path;
        final int serial = ++openSerial;
        info(701, 0);
        new Thread("NELivePlayer-open") {
            @Override
            public void run() {
                final int status = open(url);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (released || serial != openSerial) {
                            return;
                        }
                        if (status / 100 != 2) {
                            if (errorListener != null) {
                                errorListener.onError(NELivePlayer.this, NELP_EN_STREAM_OPEN_ERROR, status);
                            }
                            return;
                        }
                        prepared = true;
                        videoWidth = FRAME_WIDTH;
                        videoHeight = FRAME_HEIGHT;
                        if (sizeListener != null) {
                            sizeListener.onVideoSizeChanged(NELivePlayer.this, videoWidth, videoHeight, 1, 1);
                        }
                        if (infoListener != null) {
                            infoListener.onInfo(NELivePlayer.this, 702, 0);
                        }
                        if (preparedListener != null) {
                            preparedListener.onPrepared(NELivePlayer.this);
                        }
                    }
                });
            }
        }.start();
    }

    /** HTTP status of the stream's answer, or -1 when nothing answers in time. */
    private int open(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout((int) (timeoutSeconds * 1000));
            connection.setReadTimeout((int) (timeoutSeconds * 1000));
            // A stream is a connection of its own, never a pooled one.
            connection.setRequestProperty("Connection", "close");
            return connection.getResponseCode();
        } catch (IOException | ClassCastException e) {
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void info(final int what, final int extra) {
        final int serial = openSerial;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!released && serial == openSerial && infoListener != null) {
                    infoListener.onInfo(NELivePlayer.this, what, extra);
                }
            }
        });
    }

    public void start() {
        if (!prepared || playing) {
            return;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        if (!rendered) {
            rendered = true;
            info(3, 0);
            info(10002, 0);
        }
    }

    public void pause() {
        if (playing) {
            position = getCurrentPosition();
            playing = false;
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void seekTo(long msec) {
        position = msec;
        startedAt = SystemClock.uptimeMillis();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!released && seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(NELivePlayer.this);
                }
            }
        });
    }

    public long getCurrentPosition() {
        return playing ? position + SystemClock.uptimeMillis() - startedAt : position;
    }

    /** A live stream has no length. */
    public long getDuration() {
        return 0;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public NEMediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /** No frame is decoded, so a snapshot is a black frame. */
    public boolean getSnapshot(Bitmap bitmap) {
        if (!prepared) {
            return false;
        }
        bitmap.eraseColor(Color.BLACK);
        return true;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void reset() {
        openSerial++;
        prepared = playing = rendered = false;
        path = null;
        position = 0;
        videoWidth = videoHeight = 0;
    }

    public void release() {
        reset();
        released = true;
        surface = null;
    }

    public void setOnPreparedListener(OnPreparedListener listener) { preparedListener = listener; }
    public void setOnErrorListener(OnErrorListener listener) { errorListener = listener; }
    public void setOnCompletionListener(OnCompletionListener listener) { completionListener = listener; }
    public void setOnInfoListener(OnInfoListener listener) { infoListener = listener; }
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) { seekCompleteListener = listener; }
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) { sizeListener = listener; }
    public void setOnCurrentSyncContentListener(OnCurrentSyncContentListener listener) { syncContentListener = listener; }
}
