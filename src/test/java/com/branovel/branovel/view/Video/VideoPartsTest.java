/*
 * Tests the player, the media controller and the danmaku view on a VideoHost. Before each test the
 * server answers any /live/<word>.flv with a tiny FLV body, the network is set to Wi-Fi, and the
 * host is set up and bound. After each test the player is released and the static player instance
 * and NEVideoView.playConfirmed are reset, so no test inherits playback or a confirmed prompt.
 * Stream requests are counted by exact path to check retries and prompts.
 */
package com.branovel.branovel.view.Video;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.R;
import com.branovel.branovel.model.Const;
import com.branovel.branovel.util.UserSession;
import com.branovel.branovel.view.DanmakuManager;
import com.netease.neliveplayer.sdk.NELivePlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoPartsTest extends AppTest {

    /**
     * This path matches the /live/\w+\.flv route registered in room.
     */
    static final String STREAM = "https://api.liveapp.example:83/live/1001.flv";
    VideoHost host;
    VideoPlayer player;

    @Before
    public void room() {
        server.get("/live/\\w+\\.flv", req -> new StubServer.Reply(200, "video/x-flv", "FLV".getBytes()));
        // Wi-Fi lets setDataSource play at once; the mobile-data test switches the network to get
        // the prompt.
        network(ConnectivityManager.TYPE_WIFI);
        host = Robolectric.setupActivity(VideoHost.class);
        player = host.bind();
    }

    @After
    public void leave() {
        player.release();
        // Both are static, so without this reset the next test would reuse the released player and
        // skip the prompt.
        VideoPlayer.instance = null;
        NEVideoView.playConfirmed = false;
    }

    /**
     * Replaces the active network with a connected one of the given ConnectivityManager type.
     */
    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    int streamRequests(String path) {
        int n = 0;
        for (StubServer.Rec rec : server.requests()) if (rec.path.equals(path)) n++;
        return n;
    }

    @Test
    public void streamPlaysPausesAndKeepsWatchTime() throws Exception {
        UserSession.PrefsHelper.getInstance().putString(Const.SP_USER_DATA, "{\"uuid\":\"u1\"}").apply();
        // On Wi-Fi setDataSource returns true, and the progress view shows while the stream
        // prepares.
        assertTrue(player.setDataSource(host, STREAM));
        assertEquals(View.VISIBLE, host.progress.getVisibility());
        waitFor(player::isPlaying);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, host.progress.getVisibility());
        assertTrue(host.controller.isShowing());
        assertEquals(1280, player.videoWidth);

        // 1.1 s of real time makes sure at least one second of watching is saved when the pause is
        // tapped.
        Thread.sleep(1100);
        host.findViewById(R.id.tvPlayPause).performClick();
        assertFalse(player.isPlaying());
        assertTrue(VideoTimer.getSavedWatchTime() >= 1);
        host.findViewById(R.id.tvPlayPause).performClick();
        assertTrue(player.isPlaying());

        // A pause while the stream still prepares holds once it is ready.
        player.releasePlayer();
        // Replays the stream, then pauses before it is prepared: the prepared listener still
        // fires, but the player stays paused until start.
        final List<NELivePlayer> prepared = new ArrayList<>();
        player.setOnPreparedListener(prepared::add);
        assertTrue(player.setDataSource(host, STREAM));
        player.pause();
        waitFor(() -> !prepared.isEmpty());
        assertFalse(player.isPlaying());
        player.start();
        assertTrue(player.isPlaying());
    }

    @Test
    public void errorIsRetriedThreeTimesThenReported() throws Exception {
        final List<Integer> errors = new ArrayList<>();
        player.setOnErrorListener((p, what, extra) -> {
            errors.add(extra);
            return false;
        });
        // gone.mp4 does not match the .flv route, and the single error reported carries 404 as
        // extra.
        player.setDataSource(host, "https://api.liveapp.example:83/live/gone.mp4");
        waitFor(() -> !errors.isEmpty());
        // Four requests are the first try plus three retries. Only after them does the listener
        // get one error, the toast show and the data source become null.
        assertEquals(4, streamRequests("/live/gone.mp4"));
        assertEquals("[404]", errors.toString());
        assertEquals("很抱歉,视频地址出现错误，无法播放", ShadowToast.getTextOfLatestToast());
        assertNull(player.getDataSource());
    }

    @Test
    public void mobileDataPromptAsksBeforePlaying() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        final List<NELivePlayer> declined = new ArrayList<>();
        player.setOnErrorListener((p, what, extra) -> declined.add(p));

        // On mobile data without the setting, setDataSource returns false and shows flowView
        // instead of playing.
        assertFalse(player.setDataSource(host, STREAM));
        assertEquals(View.VISIBLE, host.videoView.flowView.getVisibility());
        host.videoView.findViewById(R.id.btnCancel).performClick();
        // Cancel reports to the error listener once, with a null player.
        assertEquals(1, declined.size());
        assertNull(declined.get(0));

        assertFalse(player.setDataSource(host, STREAM));
        host.videoView.findViewById(R.id.btnPlay).performClick();
        assertEquals(View.GONE, host.videoView.flowView.getVisibility());
        waitFor(player::isPlaying);
        // One request across both attempts shows the declined attempt fetched nothing.
        assertEquals(1, streamRequests("/live/1001.flv"));

        // Allowed in the settings: no prompt, a toast.
        player.releasePlayer();
        // Cleared so that the confirmation just given does not carry over; the saved setting alone
        // then allows playback, with a toast.
        NEVideoView.playConfirmed = false;
        UserSession.PrefsHelper.getInstance().putBoolean(Const.SP_IS_NON_WIFI_PLAY, true).apply();
        assertTrue(player.setDataSource(host, STREAM));
        assertEquals("正在使用流量播放", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Each event gets the same down and event time and goes to the whole layout, as a finger on
     * the video would.
     */
    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        host.layout.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void controllerShowsOnATapHidesAfterThreeSecondsAndTogglesFullScreen() {
        NEMediaController controller = host.controller;
        controller.hide();
        // A tap with a trembling finger.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Moves of 3 px and 1 px from the down point still count as a tap.
        for (int i = 0; i < 8; i++) touch(MotionEvent.ACTION_MOVE, 103, 101);
        touch(MotionEvent.ACTION_UP, 103, 101);
        assertTrue(controller.isShowing());
        // At 2.9 s the controller is still shown, and at 3.1 s it has hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(controller.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(controller.isShowing());

        final List<String> calls = new ArrayList<>();
        // The listener records its argument and isFullScreen at call time. [true/true,
        // false/false] shows the flag is already updated when it runs, both when entering by the
        // button and when leaving by exitFullScreen.
        controller.setOnFullScreenListener(full -> calls.add(full + "/" + controller.isFullScreen));
        controller.findViewById(R.id.tvFullScreen).performClick();
        controller.exitFullScreen();
        assertEquals("[true/true, false/false]", calls.toString());
    }

    @Test
    public void danmakuAddedReachesTheView() {
        // The danmaku is added only after setup and an idle looper. It is not visible at once but
        // shows after 1.3 s of looper time, with the given text and borderColor 0xFFFFFFFF.
        DanmakuManager danmaku = new DanmakuManager(host.danmakuView);
        danmaku.setup();
        ShadowLooper.idleMainLooper();
        danmaku.addDanmaku("好球", true);
        assertEquals(0, host.danmakuView.getCurrentVisibleDanmakus().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        List<BaseDanmaku> shown = new ArrayList<>(host.danmakuView.getCurrentVisibleDanmakus().getCollection());
        assertEquals(1, shown.size());
        assertEquals("好球", shown.get(0).text);
        assertEquals(0xFFFFFFFF, shown.get(0).borderColor);
    }
}
