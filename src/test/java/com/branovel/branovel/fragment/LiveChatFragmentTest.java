/*
 * Robolectric tests that drive the room's chat tab inside a RoomHost activity. InRoom starts the
 * IM server before each test, and the AppTest HTTP server records every request the app makes.
 * Messages reach the room in two ways: send posts to the server's user/send endpoint and the test
 * then waits for the relayed message, while im.publish puts a raw IM message, such as one built by
 * gift, straight into the room. Each test calls open before touching chat, and whether login comes
 * first decides if a tap on the comment bar reaches the dialog or LoginActivity. Rows are compared
 * as text through RoomHost.row, and settings are written and read back through PrefsHelper keys.
 */
package com.branovel.branovel.fragment;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branovel.branovel.R;
import com.branovel.branovel.activity.TaskActivityTest;
import com.branovel.branovel.activity.user.LoginActivity;
import com.branovel.branovel.dialog.InputCommentDialog;
import com.branovel.branovel.dialog.OpenEffectsDialog;
import com.branovel.branovel.dialog.SelectTeamDialog;
import com.branovel.branovel.model.TeamInfo;
import com.branovel.branovel.util.UserSession.PrefsHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stub.server.StubServer;

import static com.branovel.branovel.activity.TaskActivityTest.login;
import static com.branovel.branovel.activity.TaskActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.branovel.branovel.fragment.RoomHost.tap;
import static com.branovel.branovel.fragment.RoomHost.w;
import static org.robolectric.Shadows.shadowOf;

/** The room's chat tab (LiveChatFragment) with its comment, team and effects dialogs. */
public class LiveChatFragmentTest extends RoomHost.InRoom {

    /**
     * Uuid under which the server records this client's own posts: sent keeps only requests whose
     * path ends in /send/ plus this value.
     */
    static final String ME = "7c9e6679f3a94b1d8e2a5b3c4d5e6f01";

    /**
     * Set by open, and null until a test calls it.
     */
    LiveChatFragment chat;

    void open() throws Exception {
        host = controller.setup().get();
        chat = host.openChat(im);
    }

    /**
     * Text of the newest message. With an empty list the index is -1 and messages.get throws.
     */
    String last() {
        return host.row(chat.messages.size() - 1);
    }

    String row(int i) {
        return host.row(i);
    }

    /**
     * Posts room, type and content as a form and closes the response unread. The call only waits
     * for the HTTP reply, so the message it causes reaches the chat later over IM and callers must
     * waitFor it. In these tests type 1 from the anchor yields a welcome row and type 2 a text
     * row.
     */
    static void send(String uuid, String type, String content) throws Exception {
        new OkHttpClient().newCall(new Request.Builder().url("https://api.liveapp.example:83/api/v1/user/send/" + uuid)
                .post(new FormBody.Builder().add("room", RoomHost.ROOM).add("type", type).add("content", content).build()).build()).execute().close();
    }

    /**
     * A gift message as the IM server carries it: type 5, num as a string and time in whole
     * seconds. RoomHost.row renders it as nickname + title + x + num, so a merged total of 3 reads
     * 解说老李加油x3.
     */
    static JsonObject gift(String uuid, String id, int num, long time) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "5");
        o.addProperty("uuid", uuid);
        o.addProperty("nickname", "解说老李");
        o.addProperty("gift_id", id);
        o.addProperty("title", "加油");
        o.addProperty("num", String.valueOf(num));
        o.addProperty("time", time);
        return o;
    }

    /**
     * Scans every recorded request; later matches overwrite earlier ones, so this returns the most
     * recent post by this client with the given type, or null if there is none.
     */
    StubServer.Rec sent(String type) {
        StubServer.Rec found = null;
        for (StubServer.Rec r : server.requests()) if (r.path.endsWith("/send/" + ME) && type.equals(r.params.get("type"))) found = r;
        return found;
    }

    @Test
    public void roomChatConnectsListsTextsGiftsAndJoinsAgainAfterADrop() throws Exception {
        // Logging in before open matters: the comment test, opened while logged out, finds no type
        // 1 post at all.
        login("13800000001");
        open();
        assertEquals("系统提示：正在连接弹幕服务器...", row(0));
        assertEquals("系统提示：弹幕加载成功", row(1));
        // With the welcome wanted, a type 1 post for room 1001 follows the join. waitFor covers
        // the time that post needs to reach the server.
        waitFor(() -> sent("1") != null);
        assertEquals(RoomHost.ROOM, sent("1").params.get("room"));
        // the notice marquee and its close button
        chat.setLiveDetails(RoomHost.details("今晚八点曼城对利物浦"));
        TextView notice = chat.getView().findViewById(R.id.tvNotice);
        assertEquals("今晚八点曼城对利物浦", notice.getText().toString());
        tap(chat.getView(), R.id.ivClose);
        // Closing hides the whole rlNotice container, not only the text.
        assertEquals(View.GONE, chat.getView().findViewById(R.id.rlNotice).getVisibility());

        // n marks where this test's rows begin, so the two sends below must land at n and n + 1 in
        // that order.
        int n = chat.messages.size();
        send(RoomHost.ANCHOR, "1", "");
        send(RoomHost.ANCHOR, "2", "开球了");
        waitFor(() -> chat.messages.size() == n + 2);
        assertEquals("欢迎 解说老李 进入直播间", row(n));
        assertEquals("解说老李：开球了", row(n + 1));
        ListView list = chat.listView;
        // tvAnchor shows on this text row because its sender uuid equals the anchor uuid the
        // fragment was given.
        assertEquals(View.VISIBLE, TaskActivityTest.row(list, n + 1).findViewById(R.id.tvAnchor).getVisibility());

        // gifts: the same user's same gift within 5 s is one row, later it is a new one
        long t = System.currentTimeMillis() / 1000;
        // Traced: gift 2 at t (x1) and gift 2 at t + 4 (x2) merge into one row reading x3. Gift 3
        // at t + 4 is a different gift, so it gets its own row. Gift 2 at t + 9 is 9 s after the
        // first and 5 s after the merged one, and it starts a new row with x1, so three gift rows
        // are added in all.
        im.publish(RoomHost.ROOM, gift(RoomHost.ANCHOR, "2", 1, t));
        im.publish(RoomHost.ROOM, gift(RoomHost.ANCHOR, "2", 2, t + 4));
        im.publish(RoomHost.ROOM, gift(RoomHost.ANCHOR, "3", 1, t + 4));
        im.publish(RoomHost.ROOM, gift(RoomHost.ANCHOR, "2", 1, t + 9));
        // n + 5 is the two text rows plus the three gift rows.
        waitFor(() -> chat.messages.size() == n + 5);
        assertEquals("解说老李加油x3", row(n + 2));
        assertEquals("x1", text(list, n + 4, R.id.tvNum));
        assertEquals("送出 加油", text(list, n + 4, R.id.tvGiftName));

        // scrolled up, a new message shows the hint; a tap scrolls down and hides it
        for (int i = 0; i < 20; i++) send(RoomHost.ANCHOR, "2", "第" + i + "条");
        // Twenty more text rows make the list longer than the screen so it can be scrolled away
        // from its end: 2 + 3 + 20 gives n + 25.
        waitFor(() -> chat.messages.size() == n + 25);
        // The list jumps to the top, the layout gets 50 ms to settle, and then an ACTION_UP is
        // delivered there so the fragment's touch handling sees the list away from its last row.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        TextView hint = chat.getView().findViewById(R.id.tvBottomNewMessage);
        send(RoomHost.ANCHOR, "2", "进球了");
        // The new text is not scrolled into view but raises tvBottomNewMessage; the click then
        // hides it again.
        waitFor(() -> hint.getVisibility() == View.VISIBLE);
        hint.performClick();
        assertEquals(View.GONE, hint.getVisibility());

        int m = chat.messages.size();
        // drop cuts the room's IM connection. ImService only runs when host.pump hands it the
        // restart intents, so each poll pumps until the room has one connection again and three
        // rows were added, of which the first two are checked.
        im.drop(RoomHost.ROOM);
        waitFor(() -> { host.pump(); return im.count(RoomHost.ROOM) == 1 && chat.messages.size() == m + 3; });
        assertEquals("系统提示：弹幕服务器已断开,正在请求重连...", row(m));
        assertEquals("系统提示：弹幕加载成功", row(m + 1));
    }

    @Test
    public void commentIsSentOncePerTenSecondsWithItsEcho() throws Exception {
        open();
        // Logged out, a tap on the comment bar starts LoginActivity instead of opening the dialog,
        // and no type 1 post was made.
        tap(chat.getView(), R.id.tvComment);
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertNull(sent("1"));

        login("13800000001");
        tap(chat.getView(), R.id.tvComment);
        InputCommentDialog dialog = host.find(InputCommentDialog.class);
        EditText edit = dialog.getDialog().findViewById(R.id.etComment);
        assertEquals("发表有趣言论", edit.getHint().toString());
        tap(w(dialog), R.id.tvSend);
        // Sending with the field empty only gives this toast.
        assertEquals("请输入发送内容", ShadowToast.getTextOfLatestToast());

        int n = chat.messages.size();
        // The input has leading and trailing spaces and a run of three newlines. Both the echoed
        // row and the posted content come out trimmed, with the newlines reduced to one: 好球\n漂亮.
        edit.setText("  好球\n\n\n漂亮 ");
        tap(w(dialog), R.id.tvSend);
        waitFor(() -> chat.messages.size() == n + 1);
        // The row uses the logged-in account's nickname, 球迷小王.
        assertEquals("球迷小王：好球\n漂亮", last());
        assertEquals("好球\n漂亮", sent("2").params.get("content"));
        // The dialog closes after a send, and 500 ms of looper time lets the dismissal finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(host.find(InputCommentDialog.class));

        // Cleared so that the sent("2") check below only sees posts from the second round.
        server.clearRequests();
        tap(chat.getView(), R.id.tvComment);
        dialog = host.find(InputCommentDialog.class);
        ((EditText) dialog.getDialog().findViewById(R.id.etComment)).setText("再来");
        tap(w(dialog), R.id.tvSend);
        // A second send inside ten seconds is refused with this toast.
        assertEquals("发言频率过快,两次发言时间间隔不少于10秒", ShadowToast.getTextOfLatestToast());
        // The saved last-send time is moved back 10001 ms, just past the 10 s limit, so the next
        // send goes through without a real wait.
        PrefsHelper.getInstance().putLong("SP_SEND_CHAT_ROOM_TIME", System.currentTimeMillis() - 10001).apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        tap(chat.getView(), R.id.tvComment);
        dialog = host.find(InputCommentDialog.class);
        ((EditText) dialog.getDialog().findViewById(R.id.etComment)).setText("再来");
        tap(w(dialog), R.id.tvSend);
        waitFor(() -> sent("2") != null);
        // the own message comes back from the IM server too, and is not listed twice
        Thread.sleep(300);
        // 300 ms of real time lets the server's echo of the own post arrive, and idling delivers
        // it. n + 2 (the first post plus this one) shows the echo was not listed again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(n + 2, chat.messages.size());
    }

    /** Opens the team panel from the bar, "更多", picks the team in the league's list. */
    TeamInfo pick(InputCommentDialog dialog, int league, String team) throws Exception {
        tap(w(dialog), R.id.tvMoreTeam);
        shadowOf(Looper.getMainLooper()).idle();
        SelectTeamDialog select = host.find(SelectTeamDialog.class);
        ListView leagues = select.getDialog().findViewById(R.id.lvLeagueMatch), teams = select.getDialog().findViewById(R.id.lvTeam);
        // The league list loads from the server, so the poll runs until all three leagues are
        // present. Then 50 ms lets the rows be laid out before getChildAt reads them.
        waitFor(() -> leagues.getCount() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Clicking a league row fills lvTeam with that league's teams.
        leagues.getChildAt(league).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Every row whose name matches gets its follow box clicked; with no match, nothing is
        // clicked.
        for (int i = 0; i < teams.getCount(); i++) {
            View row = TaskActivityTest.row(teams, i);
            if (team.equals(((TextView) row.findViewById(R.id.tvTeamName)).getText().toString())) row.findViewById(R.id.cbConcern).performClick();
        }
        // After a pick the select dialog is expected to be gone within 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(host.find(SelectTeamDialog.class));
        // The chosen team is read back as JSON from SP_TEAM_FANS_NOW. With nothing saved, Gson
        // gets null and returns null.
        return new Gson().fromJson(PrefsHelper.getInstance().getString("SP_TEAM_FANS_NOW", null), TeamInfo.class);
    }

    @Test
    public void teamBadgeIsChosenSavedShownAndSentAndTheHistoryKeepsSeven() throws Exception {
        login("13800000001");
        open();
        // rlTeam opens the comment dialog with its team panel already visible.
        tap(chat.getView(), R.id.rlTeam);
        InputCommentDialog dialog = host.find(InputCommentDialog.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View panel = dialog.getDialog().findViewById(R.id.rlSelectTeamLayout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        android.widget.GridView grid = dialog.getDialog().findViewById(R.id.gvTeam);
        // Before any pick the grid holds three entries: the first is the match's home team 曼城, and
        // the third shows the tvDefault mark.
        assertEquals(3, grid.getCount());
        assertEquals("曼城", ((TextView) grid.getChildAt(0).findViewById(R.id.tvTeamName)).getText().toString());
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.tvDefault).getVisibility());

        assertEquals("皇马", pick(dialog, 1, "皇马").name);
        View fans = chat.getView().findViewById(R.id.inputComment).findViewById(R.id.viewFans);
        assertEquals(View.VISIBLE, fans.getVisibility());
        assertEquals("皇马", ((TextView) fans.findViewById(R.id.tvTeamName)).getText().toString());
        // The pick puts the team on the chat's fans badge and adds it to the grid, so three
        // entries become four.
        assertEquals(4, grid.getCount());

        // picked again from the history, the match's teams are not listed twice
        dialog.pushTeamsToFront(team("阿森纳"), team("皇马"));
        // Of the two pushed teams only 阿森纳 is new, so four entries become five.
        assertEquals(5, grid.getAdapter().getCount());

        // 巴萨 is in league 1 like 皇马; the others are in league 0.
        String[] more = {"曼城", "利物浦", "阿森纳", "切尔西", "曼联", "热刺", "巴萨"};
        for (String name : more) pick(dialog, name.equals("巴萨") ? 1 : 0, name);
        List<TeamInfo> history = new Gson().fromJson(PrefsHelper.getInstance().getString("SP_TEAM_FANS_HISTORY", null),
                new TypeToken<List<TeamInfo>>() { }.getType());
        List<String> names = new ArrayList<>();
        for (TeamInfo t : history) names.add(t.name);
        // Eight picks in all (皇马, then these seven) leave only the seven newest, newest first, so
        // 皇马 has dropped out.
        assertEquals("[巴萨, 热刺, 曼联, 切尔西, 阿森纳, 利物浦, 曼城]", names.toString());

        ((EditText) dialog.getDialog().findViewById(R.id.etComment)).setText("巴萨必胜");
        tap(w(dialog), R.id.tvSend);
        waitFor(() -> sent("2") != null);
        // The post carries the current team, the one picked last, as team_name.
        assertEquals("巴萨", sent("2").params.get("team_name"));
    }

    /**
     * Only name is set; every other field keeps its default.
     */
    static TeamInfo team(String name) {
        TeamInfo t = new TeamInfo();
        t.name = name;
        return t;
    }

    @Test
    public void effectsSettingsAreSavedAndHeardByTheChat() throws Exception {
        // Opened while logged out: the effects dialog does not need a login.
        open();
        tap(chat.getView(), R.id.ivSpecialEffects);
        OpenEffectsDialog dialog = host.find(OpenEffectsDialog.class);
        tap(w(dialog), R.id.cbGetInto);
        tap(w(dialog), R.id.cbGift);
        shadowOf(Looper.getMainLooper()).idle();
        // getBoolean is read with a default of true, so false can only come from a value the
        // dialog saved.
        assertFalse(PrefsHelper.getInstance().getBoolean("SP_OPEN_WELCOME_CHAT", true));
        assertFalse(PrefsHelper.getInstance().getBoolean("SP_OPEN_GIFT_CHAT", true));
        // The chat follows the change: its own welcome box unchecks and the effects icon switches
        // to the off image.
        assertFalse(((android.widget.CheckBox) chat.getView().findViewById(R.id.cbWelcome)).isChecked());
        assertEquals(R.mipmap.icon_special_effects_false,
                shadowOf(((android.widget.ImageView) chat.getView().findViewById(R.id.ivSpecialEffects)).getDrawable()).getCreatedFromResId());

        // A welcome, a gift and a text go out. With welcome and gift effects off, only the text
        // adds a row, so the count settles at n + 1.
        int n = chat.messages.size();
        send(RoomHost.ANCHOR, "1", "");
        im.publish(RoomHost.ROOM, gift(RoomHost.ANCHOR, "2", 1, System.currentTimeMillis() / 1000));
        send(RoomHost.ANCHOR, "2", "只剩聊天");
        waitFor(() -> chat.messages.size() > n);
        assertEquals(n + 1, chat.messages.size());
        assertTrue(last().endsWith("只剩聊天"));
    }
}
