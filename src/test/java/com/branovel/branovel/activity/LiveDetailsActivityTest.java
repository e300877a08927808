/*
 * Runs LiveDetailsActivity under Robolectric against the StubServer API, opening each room through
 * the activity's own launch intent and waiting until its details load. The assertions treat room
 * 1001 as live with a stream, 1003 as offline with a recommendation, and 1004 as having no data
 * page and no ranking. The IM, DLNA search and floating window services are built and started by
 * hand, and a UPnP MediaRenderer plays the TV. close tears each of these down along with the
 * shared VideoPlayer singleton, so nothing carries into the next test.
 */
package com.branovel.branovel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.R;
import com.branovel.branovel.activity.user.LoginActivity;
import com.branovel.branovel.cyberlink.DLNAService;
import com.branovel.branovel.cyberlink.DlnaManager;
import com.branovel.branovel.db.greendao.DaoManager;
import com.branovel.branovel.dialog.GiftDialog;
import com.branovel.branovel.dialog.SearchDLNADialog;
import com.branovel.branovel.fragment.GiftTest;
import com.branovel.branovel.fragment.LiveAnchorFragment;
import com.branovel.branovel.fragment.LiveChatFragment;
import com.branovel.branovel.fragment.LiveDetailsOtherLiveFragment;
import com.branovel.branovel.fragment.RankingListFragment;
import com.branovel.branovel.fragment.WebDataFragment;
import com.branovel.branovel.model.Const;
import com.branovel.branovel.model.LiveInfo;
import com.branovel.branovel.model.im.ImMessage;
import com.branovel.branovel.service.im.ImService;
import com.branovel.branovel.service.PipService;
import com.branovel.branovel.util.MatchScoreManager;
import com.branovel.branovel.util.UserSession;
import com.branovel.branovel.view.Video.VideoPlayer;
import com.branovel.branovel.view.Video.VideoTimer;
import com.google.gson.JsonObject;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.std.av.renderer.MediaRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import stub.server.Db;
import stub.server.ImServer;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live room against the API stub: details, stream, follow, the five tabs, casting, leaving. */
@Config(qualifiers = "h1000dp")
public class LiveDetailsActivityTest extends AppTest {

    /**
     * Kept so close can tear the activity down and tests can deliver new intents to it; set to
     * null once destroyed.
     */
    ActivityController<LiveDetailsActivity> controller;
    /**
     * Set only by the tests that need them; close skips the ones still null.
     */
    MediaRenderer tv;
    ServiceController<DLNAService> search;
    ServiceController<ImService> imService;

    @Before
    public void fresh() {
        // The score cache is a singleton, cleared so each test fetches scores again.
        ReflectionHelpers.setStaticField(MatchScoreManager.class, "instance", null);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network to any code that queries ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void close() {
        if (tv != null) tv.stop();
        if (search != null) search.destroy();
        // Nulling controller lets a test call close part-way through and open another room,
        // without @After destroying the first activity twice.
        if (controller != null) controller.pause().stop().destroy();
        if (imService != null) imService.destroy();
        controller = null;
        // The player is released and its singleton cleared, so the next test plays on a new
        // instance.
        if (VideoPlayer.isInstanceCreated()) VideoPlayer.getInstance().release();
        ReflectionHelpers.setStaticField(VideoPlayer.class, "instance", null);
    }

    LiveDetailsActivity open(String room) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // launch needs a starting activity; the intent it fires is taken back and used to build
        // the real one.
        LiveDetailsActivity.launch(host, room, null);
        controller = Robolectric.buildActivity(LiveDetailsActivity.class, shadowOf(host).getNextStartedActivity());
        final LiveDetailsActivity a = controller.setup().get();
        // Details arrive asynchronously from the server, so each test begins only once they are
        // set.
        waitFor(() -> a.liveDetails != null);
        return a;
    }

    /** Robolectric runs no service by itself: hands the startIm intents to one ImService. */
    void pump() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (imService == null) imService = Robolectric.buildService(ImService.class, i).create();
            // Unlike the chat test, every start here uses start id 1.
            imService.withIntent(i).startCommand(0, 1);
        }
    }

    /**
     * Counts recorded requests whose path matches exactly, so tests can check how many times a
     * call was made.
     */
    int requests(String path) {
        int n = 0;
        for (StubServer.Rec r : server.requests()) if (r.path.equals(path)) n++;
        return n;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Shows the tab and returns its fragment once its view exists. */
    static <T> T tab(LiveDetailsActivity a, int index, Class<T> type) throws Exception {
        // As the tests use them, pages are 0 chat, 1 anchor, 2 data, 3 other live rooms and 4
        // ranking.
        a.viewPager.setCurrentItem(index);
        // Polled until both the fragment in that slot and its view exist.
        waitFor(() -> a.fragments.get(index) != null && a.fragments.get(index).getView() != null);
        return type.cast(a.fragments.get(index));
    }

    @Test
    public void opensTheRoomPlaysItsStreamAndSavesItToTheHistory() throws Exception {
        LiveDetailsActivity a = open("1001");
        assertEquals("曼城vs利物浦 英超焦点战", text(a, R.id.tvTitle));
        assertEquals("解说老李", text(a, R.id.tvAnchorName));
        // the room's own anchor row and title bar, not the controller's views of the same ids
        assertEquals(a.findViewById(R.id.rlAnchor), a.findViewById(R.id.tvAnchorName).getParent());
        assertFalse(a.switchLineText == a.mediaController.switchLineButton);
        assertEquals("12580人正在观看", text(a, R.id.tvVisitorsNum));
        assertEquals("曼城", text(a, R.id.tvHomeName));
        assertEquals("利物浦", text(a, R.id.tvVisitingName));
        waitFor(() -> VideoPlayer.getInstance().isPlaying());
        // The stream URL was requested exactly once while the room opened.
        assertEquals(1, requests("/live/1001.flv"));
        assertEquals(View.GONE, a.findViewById(R.id.rlNotAnchor).getVisibility());

        assertEquals(5, a.tabHelper.tabViews.size());
        assertEquals("排行榜", ((TextView) a.tabHelper.tabViews.get(4)).getText().toString());

        // Opening the room stores it in the local history table, and its save time must fall
        // within the last minute.
        List<LiveInfo> saved = DaoManager.getInstance(a).session.getLiveInfoDao().loadAll();
        assertEquals(1, saved.size());
        assertEquals("1001", saved.get(0).room_num);
        assertTrue(System.currentTimeMillis() - saved.get(0).saveTime < 60000);

        // the gift button under the video leaves the gift overlay below the video
        int below = ((RelativeLayout.LayoutParams) a.giftLayout.getLayoutParams()).topMargin;
        assertTrue(below > 0);
        a.mediaController.giftButton.performClick();
        // Tapping the gift button must leave that margin unchanged.
        assertEquals(below, ((RelativeLayout.LayoutParams) a.giftLayout.getLayoutParams()).topMargin);
    }

    @Test
    public void scoreShownOrHiddenByTheBoxAndRemembered() throws Exception {
        LiveDetailsActivity a = open("1001");
        // Waits until the score for key s1001 is cached before toggling the box.
        waitFor(() -> MatchScoreManager.getInstance().getMatchScore("s1001") != null);
        assertEquals("VS", text(a, R.id.tvScore));
        ((CheckBox) a.findViewById(R.id.cbHideScore)).setChecked(true);
        assertEquals("2  :  1", text(a, R.id.tvScore));
        // The default is false, so this passes only if true was actually stored.
        assertTrue(UserSession.PrefsHelper.getInstance().getBoolean("SP_IS_SHOW_SCORE", false));


        ((CheckBox) a.findViewById(R.id.cbHideScore)).setChecked(false);
        assertEquals("VS", text(a, R.id.tvScore));
        // Here the default is true, so this passes only if false was stored.
        assertFalse(UserSession.PrefsHelper.getInstance().getBoolean("SP_IS_SHOW_SCORE", true));
    }

    @Test
    public void offlineRoomRecommendsAnotherThatOpensInPlace() throws Exception {
        LiveDetailsActivity a = open("1003");
        View panel = a.findViewById(R.id.rlNotAnchor);
        // The recommendation loads after the details, so the test waits for its row.
        waitFor(() -> panel.findViewById(R.id.rlRecommend).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("主播不知道去哪儿了，看看其他直播", text(panel, R.id.tvNotAnchorText));
        assertEquals("解说老李", text(panel, R.id.tvAnchor));

        // Tapping the panel launches the recommended room, and newIntent hands that launch to the
        // same activity.
        panel.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("1001", next.getStringExtra("room_num"));
        controller.newIntent(next);
        waitFor(() -> a.liveDetails != null && "1001".equals(a.liveDetails.room_info.room_num));
        waitFor(() -> VideoPlayer.getInstance().isPlaying());
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("曼城vs利物浦 英超焦点战", text(a, R.id.tvTitle));
        // The recommendation is cleared once a live room is showing.
        assertNull(a.recommendInfo);

        // a room whose details come without room_info shows the offline panel
        server.get("/v1/room/x-1\\.json", r -> Collections.singletonMap("info", Collections.singletonMap("room_num", "x-1")));
        controller.newIntent(new Intent(a, LiveDetailsActivity.class).putExtra("room_num", "x-1"));
        waitFor(() -> a.liveDetails != null && panel.getVisibility() == View.VISIBLE);
    }

    @Test
    public void followAndUnfollowWhenLoggedIn() throws Exception {
        TaskActivityTest.login("13800000002");
        LiveDetailsActivity a = open("1001");
        Button follow = a.findViewById(R.id.btnFollow);
        // The count and follow state come from the server before any click.
        waitFor(() -> follow.getText().toString().equals("关注 | 320"));

        follow.performClick();
        waitFor(() -> follow.getText().toString().equals("已关注 | 321"));
        assertEquals("已关注", text(a, R.id.tvFollowText));
        // Checks the follow set that the StubServer's routes keep under that id.
        assertTrue(stub.server.HomeRoutes.follows.get("2b1f0e4d8a6c4f7e9d3b1a0c5e7f9a02").contains("1001"));
        LiveAnchorFragment anchor = tab(a, 1, LiveAnchorFragment.class);
        // Advances the main looper by 50 ms so pending layout runs before rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Button anchorFollow = anchor.listView.getChildAt(0).findViewById(R.id.btnFollow);
        assertEquals("已关注", anchorFollow.getText().toString());

        // unfollow from the anchor tab: the room's button follows
        anchorFollow.performClick();
        waitFor(() -> follow.getText().toString().equals("关注 | 320"));
        assertFalse(stub.server.HomeRoutes.follows.get("2b1f0e4d8a6c4f7e9d3b1a0c5e7f9a02").contains("1001"));
    }

    @Test
    public void imJoinedTheRoomKeepsItsCountsAndFollowsAFollow() throws Exception {
        // Only this test in the class needs a live IM connection, so it starts its own ImServer
        // and stops it in finally.
        ImServer im = ImServer.start(3111);
        try {
            TaskActivityTest.login("13800000002");
            LiveDetailsActivity a = open("1001");
            waitFor(() -> text(a, R.id.btnFollow).equals("关注 | 320"));
            // Pumps the IM service's start intents until the IM head count replaces the server's
            // visitor figure.
            waitFor(() -> { pump(); return text(a, R.id.tvVisitorsNum).equals("1人正在观看"); });
            assertEquals("关注 | 320", text(a, R.id.btnFollow));
            // The IM count sets popularity, while the follower and third figures keep the server
            // values.
            assertEquals("人气:1 关注:320 米粒:8800", text(a, R.id.tvOtherInfo));
            a.findViewById(R.id.btnFollow).performClick();
            waitFor(() -> text(a, R.id.btnFollow).equals("已关注 | 321"));
            // another viewer comes in: the new head count keeps the follow
            WebSocket other = new OkHttpClient().newWebSocket(new Request.Builder().url(ImService.IM_URL).build(), new WebSocketListener() { });
            // Joins room 1001 without an im_id; the app's next count must keep the 321 followers
            // set by the click.
            other.send("{\"room\":\"1001\"}");
            waitFor(() -> text(a, R.id.tvOtherInfo).equals("人气:2 关注:321 米粒:8800"));
            other.cancel();
        } finally {
            im.stop();
        }
    }

    @Test
    public void followLoggedOutOpensTheLogin() throws Exception {
        LiveDetailsActivity a = open("1001");
        a.findViewById(R.id.rlFollow).performClick();
        // Without a login, the tap opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, no follow request with null as its last path segment has been made.
        assertEquals(0, requests("/api/v1/user/follow_room/null"));
    }

    @Test
    public void anchorTabShowsTheCardAndTheReservedMatches() throws Exception {
        LiveDetailsActivity a = open("1001");
        LiveAnchorFragment anchor = tab(a, 1, LiveAnchorFragment.class);
        ListView list = anchor.listView;
        // Three rows: the anchor card followed by the reserved matches.
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View card = list.getChildAt(0);
        assertEquals("12580", text(card, R.id.tvPopularity));
        assertEquals("320", text(card, R.id.tvFans));
        assertEquals("8800", text(card, R.id.tvTicketNum));
        assertEquals("上海海港", text(list.getChildAt(1), R.id.tvHomeTeam));
    }

    @Test
    public void dataTabShowsThePageOrNoData() throws Exception {
        LiveDetailsActivity a = open("1001");
        WebDataFragment data = tab(a, 2, WebDataFragment.class);
        // For 1001 the page loads into the web view and the error layout stays hidden.
        assertEquals(View.GONE, data.getView().findViewById(R.id.errorLayout).getVisibility());
        assertEquals("https://api.liveapp.example:83/data/m1001.html",
                shadowOf((android.webkit.WebView) data.getView().findViewById(R.id.webData)).getLastLoadedUrl());
        // Closes the first room so the second open gets a fresh controller and player.
        close();

        a = open("1004");
        data = tab(a, 2, WebDataFragment.class);
        assertEquals(View.VISIBLE, data.getView().findViewById(R.id.errorLayout).getVisibility());
        assertTrue(((TextView) data.getView().findViewById(R.id.tvErrorText1)).getText().toString().contains("暂无数据"));
    }

    @Test
    public void liveTabListsTheMatchAnchorsAndRecommendedRooms() throws Exception {
        LiveDetailsActivity a = open("1003");
        LiveDetailsOtherLiveFragment other = tab(a, 3, LiveDetailsOtherLiveFragment.class);
        android.support.v7.widget.RecyclerView list = other.getView().findViewById(R.id.recyclerView);
        // Six rows, written as a sum of groups; rows 1 and 3 are checked below as an anchor row
        // and a room row.
        waitFor(() -> list.getAdapter().getItemCount() == 2 + 1 + 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // RecyclerView creates view holders only during layout, so the list is measured and laid
        // out by hand at a fixed size before holders are looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        View anchor = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("解说老李", text(anchor, R.id.tvAnchorName));
        assertEquals("直播中", text(anchor, R.id.tvAnchorStatus));
        // The anchor row and the recommended room row both open room 1001.
        anchor.performClick();
        assertEquals("1001", shadowOf(a).getNextStartedActivity().getStringExtra("room_num"));
        View room = list.findViewHolderForAdapterPosition(3).itemView;
        room.performClick();
        assertEquals("1001", shadowOf(a).getNextStartedActivity().getStringExtra("room_num"));
    }

    @Test
    public void rankingTabShowsContributionAndWealthWithThePodium() throws Exception {
        LiveDetailsActivity a = open("1001");
        RankingListFragment ranking = tab(a, 4, RankingListFragment.class);
        // The contribution ranking is shown as a single podium row.
        waitFor(() -> ranking.listView.getAdapter().getCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View podium = ranking.listView.getChildAt(0);
        assertEquals("看球的猫", text(podium, R.id.tvUserName1));
        assertEquals("贡献 620", text(podium, R.id.tvContribution2));
        assertEquals("解说老李", text(podium, R.id.tvUserName3));

        ((RadioGroup) ranking.getView().findViewById(R.id.rgRanking)).check(R.id.rbtnWealth);
        // Switching to the wealth tab reloads, so the test waits for the error layout to hide and
        // one row to return.
        waitFor(() -> ranking.getView().findViewById(R.id.errorLayout).getVisibility() == View.GONE
                && ranking.listView.getAdapter().getCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals("米粒 1.2万", text(ranking.listView.getChildAt(0), R.id.tvContribution1));
        close();

        // Room 1004 has no ranking, so the error text is expected instead.
        a = open("1004");
        RankingListFragment empty = tab(a, 4, RankingListFragment.class);
        waitFor(() -> empty.getView().findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE
                && text(empty.getView(), R.id.tvErrorText1).contains("暂无排行"));
    }

    @Test
    public void aGiftGivenShowsInTheRankingTab() throws Exception {
        TaskActivityTest.login("13800000001");
        LiveDetailsActivity a = open("1001");
        // The gift dialog opens from the chat tab's gift icon and is then found among the
        // activity's fragments.
        tab(a, 0, LiveChatFragment.class).getView().findViewById(R.id.ivGift).performClick();
        GiftDialog[] gifts = {null};
        waitFor(() -> { for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof GiftDialog) gifts[0] = (GiftDialog) f; return gifts[0] != null; });
        // 300 ms of looper time lets the dialog finish showing before a gift is picked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        GiftTest.select(gifts[0], 1);
        View panel = gifts[0].getDialog().getWindow().getDecorView();
        panel.findViewById(R.id.btnSend).performClick();
        // The background is tapped after sending, and the test then waits for exactly one
        // give_gift request.
        panel.findViewById(R.id.viewBg).performClick();
        waitFor(() -> requests("/api/user/give_gift") == 1);
        RankingListFragment ranking = tab(a, 4, RankingListFragment.class);
        waitFor(() -> ranking.listView.getAdapter().getCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The same podium line reads 620 in the ranking test without a gift; after this gift it
        // must read 625.
        assertEquals("贡献 625", text(ranking.listView.getChildAt(0), R.id.tvContribution2));
    }

    @Test
    public void fiveMinutesWatchedReportedOnceADay() throws Exception {
        TaskActivityTest.login("13800000001");
        LiveDetailsActivity a = open("1001");
        waitFor(() -> VideoPlayer.getInstance().isPlaying());
        // Sets the saved watch time six minutes into the past, after which the report request is
        // expected.
        ReflectionHelpers.setStaticField(VideoTimer.class, "savedWatchTime", System.currentTimeMillis() - 6 * 60 * 1000);
        String path = "/api/look_time/7c9e6679f3a94b1d8e2a5b3c4d5e6f01";
        waitFor(() -> requests(path) == 1);
        // The report time is also kept in preferences.
        waitFor(() -> UserSession.PrefsHelper.getInstance().getLong("SP_VIDEO_UPLOAD_FIVE_MINUTES_TIME", 0L) > 0);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // Restarting the watch timer and letting 1.5 s pass twice must not send a second report.
        a.startWatchTimer();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, requests(path));
    }

    @Test
    public void backShowsTheWindowChoiceOnceAndTheFloatingWindowNeedsThePermission() throws Exception {
        LiveDetailsActivity a = open("1001");
        waitFor(() -> VideoPlayer.getInstance().isPlaying());
        // Back is consumed and shows a dialog instead of finishing the activity.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());

        shadowOf(a.getApplication()).clearStartedServices();
        // Without the overlay permission, start returns false and queues no service.
        assertFalse(PipService.start(a, "1001"));
        assertNull(shadowOf(a.getApplication()).getNextStartedService());

        // a window the system refuses ends the stream, and the service lives on
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(PipService.start(a, "1001"));
        ServiceController<PipService> pip = Robolectric.buildService(PipService.class,
                shadowOf(a.getApplication()).getNextStartedService()).create();
        WindowManager wm = pip.get().getWindowManager();
        // Swaps the service's window manager for a proxy that refuses addView and forwards every
        // other call to the real one.
        ReflectionHelpers.setField(pip.get(), "windowManager", Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                new Class<?>[]{WindowManager.class}, (proxy, m, args) -> {
                    if (m.getName().equals("addView")) throw new WindowManager.BadTokenException("refused");
                    // Unwrapping the reflective wrapper rethrows the underlying exception, just as
                    // a direct call would.
                    try { return m.invoke(wm, args); } catch (InvocationTargetException e) { throw e.getCause(); }
                }));
        // Starting the service tries to add its window; the test expects no window showing and the
        // stream stopped.
        pip.startCommand(0, 1);
        assertFalse(PipService.isShowing());
        assertFalse(VideoPlayer.getInstance().isPlaying());
    }

    @Test
    public void imCountsTheRoomNoticeAndShare() throws Exception {
        TaskActivityTest.login("13800000001");
        LiveDetailsActivity a = open("1001");
        ImMessage counts = new ImMessage();
        // A type 3 message whose fc, Count and ticket values are expected as the follower count,
        // the viewer count and the third figure.
        counts.type = "3";
        counts.fc = 400;
        counts.Count = "13000";
        counts.ticket = "12345";
        a.sendBroadcast(new Intent(ImService.imMessageAction).putExtra("message", counts));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13000人正在观看", text(a, R.id.tvVisitorsNum));
        assertEquals("已关注 | 400", text(a, R.id.btnFollow));
        // 12345 is expected as 1.2万, that is 1.2345 ten-thousands shown with one decimal.
        assertEquals("人气:13000 关注:400 米粒:1.2万", text(a, R.id.tvOtherInfo));

        ImMessage notice = new ImMessage();
        notice.type = "4";
        notice.room = "1002";
        notice.title = "加群";
        notice.notice = "wx-123";
        notice.push_type = "微信号";
        a.sendBroadcast(new Intent(ImService.imMessageAction).putExtra("message", notice));
        shadowOf(Looper.getMainLooper()).idle();
        // A notice for another room must not open a dialog.
        assertNull(ShadowDialog.getLatestDialog());
        notice.room = "1001";
        a.sendBroadcast(new Intent(ImService.imMessageAction).putExtra("message", notice));
        shadowOf(Looper.getMainLooper()).idle();
        // The same notice addressed to 1001 does open one.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        a.findViewById(R.id.ivShare).performClick();
        Intent shared = shadowOf(a).getNextStartedActivity();
        // Share sends the room link as text, copies the same link to the clipboard and reports the
        // share to the server.
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("https://api.liveapp.example:83/share/room/1001.html", shared.getStringExtra(Intent.EXTRA_TEXT));
        android.content.ClipboardManager clip = (android.content.ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://api.liveapp.example:83/share/room/1001.html", clip.getPrimaryClip().getItemAt(0).getText().toString());
        waitFor(() -> requests("/api/share/7c9e6679f3a94b1d8e2a5b3c4d5e6f01") == 1);

        // a user without a uuid sees the room's chat as danmaku
        JsonObject user = Db.userByPhone("13800000001").toJson();
        user.remove("uuid");
        UserSession.PrefsHelper.getInstance().putString(Const.SP_USER_DATA, user.toString()).apply();
        ImMessage chat = new ImMessage();
        chat.type = "2";
        chat.content = "开球了";
        chat.nickname = "球迷";
        chat.uuid = "2b1f0e4d8a6c4f7e9d3b1a0c5e7f9a02";
        a.sendBroadcast(new Intent(ImService.imMessageAction).putExtra("message", chat));
        // 1500 ms of looper time lets the danmaku appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, a.danmakuView.getCurrentVisibleDanmakus().size());
    }

    @Test
    public void fullScreenThenTheFloatingWindowWithThePermission() throws Exception {
        LiveDetailsActivity a = open("1001");
        waitFor(() -> VideoPlayer.getInstance().isPlaying());
        a.mediaController.findViewById(R.id.tvFullScreen).performClick();
        // Full screen hides the data area, turns on video gestures and switches to landscape.
        assertEquals(View.GONE, a.findViewById(R.id.rlData).getVisibility());
        assertTrue(a.videoView.gestureEnabled);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // back leaves full screen first
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlData).getVisibility());
        assertFalse(a.videoView.gestureEnabled);
        // No window-choice dialog appears: back in full screen only leaves full screen.
        assertNull(ShadowDialog.getLatestDialog());

        assertTrue(VideoPlayer.getInstance().isPlaying());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a.getApplication()).clearStartedServices();
        assertTrue(PipService.start(a, "1001"));
        Intent start = shadowOf(a.getApplication()).getNextStartedService();
        // Built from the start intent and started, the service shows its window, which is read
        // through reflection.
        PipService pip = Robolectric.buildService(PipService.class, start).create().startCommand(0, 1).get();
        View window = ReflectionHelpers.getField(pip, "pipView");
        assertNotNull(window);
        assertTrue(PipService.isShowing());
        // the close button ends the window and the stream
        window.findViewById(R.id.ivClose).performClick();
        assertFalse(PipService.isShowing());
        assertFalse(VideoPlayer.getInstance().isPlaying());
    }

    @Test
    public void castsToTheTvFoundByTheSearchAndPlaysHereAgainWhenClosed() throws Exception {
        LiveDetailsActivity a = open("1001");
        waitFor(() -> VideoPlayer.getInstance().isPlaying());
        shadowOf(a.getApplication()).clearStartedServices();
        // The projection button queues DLNAService, which the test builds from that intent.
        a.findViewById(R.id.ivProjection).performClick();
        search = Robolectric.buildService(DLNAService.class, shadowOf(a.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        View dialog = ((SearchDLNADialog) a.getSupportFragmentManager().findFragmentByTag("SearchDLNADialog")).getView();
        // Three seconds of looper time with no device found leaves the not-found text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("未发现可投屏的设备", text(dialog, R.id.tvSearchText));

        // a TV switched on is found, listed and chosen
        tv = new MediaRenderer();
        tv.setFriendlyName("客厅电视");
        // Starting the renderer announces it on the network so the search can find it.
        tv.start();
        GridView grid = dialog.findViewById(R.id.gvDevice);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals("客厅电视", text(grid.getAdapter().getView(0, null, grid), R.id.tvDeviceName));
        // Choosing the item casts: the TV must reach PLAYING with the room's stream URL while
        // local playback stops.
        grid.performItemClick(null, 0, 0);
        waitFor(() -> "PLAYING".equals(tv.getTransportState()));
        assertEquals("https://api.liveapp.example:83/live/1001.flv", tv.getAVTransportURI());
        assertFalse(VideoPlayer.getInstance().isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.viewDlnaLayout).getVisibility());
        assertEquals("客厅电视", text(a, R.id.tvNowDevice));

        // Closing the cast bar hides it and resumes local playback.
        a.findViewById(R.id.tvCloseDlna).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.viewDlnaLayout).getVisibility());
        waitFor(() -> VideoPlayer.getInstance().isPlaying());

        // a search sheet that goes with its room hears no device found later
        a.findViewById(R.id.ivProjection).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("SearchDLNADialog"));
        // Destroys the activity while the sheet is open; nulling controller keeps close from
        // destroying it again.
        controller.pause().stop().destroy();
        controller = null;
        Device late = new Device();
        // A device is added and removed after the room is gone, and the test passes only if both
        // calls complete without error.
        DlnaManager.getInstance().addDevice(late);
        DlnaManager.getInstance().removeDevice(late);
    }
}
