/*
 * Drives ChatActivity against the StubServer API and an ImServer on port 3111, which this class
 * starts itself. Robolectric runs no service, so pump hands queued start intents to one ImService.
 * The first test covers history, counts, the notice, live messages, the anchor-only filter and
 * sending. The second covers a dropped connection, a guest and a user without a uuid.
 */
package com.branovel.branovel.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.R;
import com.branovel.branovel.model.Const;
import com.branovel.branovel.service.im.ImService;
import com.branovel.branovel.util.UserSession;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import stub.server.Db;
import stub.server.ImServer;
import stub.server.StubServer;

import static com.branovel.branovel.activity.TaskActivityTest.login;
import static com.branovel.branovel.activity.TaskActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat bar against the API stub and the IM stub. */
@Config(qualifiers = "h1000dp")
public class ChatActivityTest extends AppTest {

    /**
     * User ids used as the last path segment in send; the test expects messages under ANCHOR to
     * pass the anchor-only filter and messages under FAN not to.
     */
    static final String ANCHOR = "9d4a3c2b1e0f4a5b8c7d6e5f4a3b2c03", FAN = "2b1f0e4d8a6c4f7e9d3b1a0c5e7f9a02";

    ImServer im;
    ServiceController<ImService> service;
    /**
     * A rising start id, so each delivered intent counts as a separate start.
     */
    int starts;
    /**
     * The test's own client, separate from the app, used for posting messages and for opening a
     * second IM socket.
     */
    final OkHttpClient http = new OkHttpClient();

    @Before
    public void startIm() throws Exception {
        // JUnit runs AppTest's setup before this one, so the API server is already up.
        im = ImServer.start(3111);
    }

    @After
    public void stopIm() {
        if (service != null) service.destroy();
        im.stop();
    }

    /** Robolectric runs no service by itself: hands every startIm intent to the one ImService. */
    Intent pump() {
        Application app = RuntimeEnvironment.getApplication();
        Intent last = null;
        // Drains every queued start and builds the service from the first intent; returns the last
        // intent, or null when none was queued.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; last = i) {
            if (service == null) service = Robolectric.buildService(ImService.class, i).create();
            service.withIntent(i).startCommand(0, ++starts);
        }
        return last;
    }

    ChatActivity open() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is built from the intent that start itself fired, so its extras are the
        // ones start sets; the last argument is expected later as the notice text.
        ChatActivity.start(host, "1000", "聊球", "文明聊球");
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    void send(String uuid, String content) throws Exception {
        // Posts synchronously and closes the response; callers then wait for the row count,
        // because the message reaches the list asynchronously.
        http.newCall(new Request.Builder().url(server.base() + "api/v1/user/send/" + uuid)
                .post(new FormBody.Builder().add("room", "1000").add("type", "2").add("content", content).build()).build()).execute().close();
    }

    @Test
    public void historyCountLiveMessagesAnchorFilterSendAndNotice() throws Exception {
        login("13800000001");
        // Another member first: the online count's "1" tells its answer from the title's "0",
        // and it lands before the IM's own count, which it would otherwise overwrite.
        WebSocket other = http.newWebSocket(new Request.Builder().url(ImService.IM_URL).build(), new WebSocketListener() { });
        other.send("{\"room\":\"1000\",\"im_id\":\"10003\"}");
        waitFor(() -> im.count("1000") == 1);
        final ChatActivity a = open();
        waitFor(() -> a.getCount() == 2 && "1".equals(a.rightText.getText().toString()));
        assertEquals("今晚八点曼城对利物浦，不见不散", text(a.listView, 0, R.id.tvMessage));
        // Each pass delivers queued service starts, so the app's own IM join raises the count to
        // 2.
        waitFor(() -> { pump(); return "2".equals(a.rightText.getText().toString()); });
        assertEquals("文明聊球", ((TextView) a.findViewById(R.id.tvNoticeMessage)).getText().toString());
        a.findViewById(R.id.ivClose).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.rlNotice).getVisibility());

        send(FAN, "开球了");
        waitFor(() -> a.getCount() == 3);
        ((TextView) a.findViewById(R.id.cbJustSeeAnchor)).performClick();
        // With the filter on, only the second of these two messages should add a row, taking the
        // count from 3 to 4.
        send(FAN, "看不到我");
        send(ANCHOR, "只看主播");
        waitFor(() -> a.getCount() == 4);
        assertEquals("只看主播", text(a.listView, 3, R.id.tvMessage));

        ((EditText) a.findViewById(R.id.etChat)).setText("大家好");
        a.findViewById(R.id.btnSend).performClick();
        // No wait is needed: the app's own row is added at once on click.
        assertEquals(5, a.getCount());
        assertEquals("大家好", text(a.listView, 4, R.id.tvMessage));
        send(ANCHOR, "欢迎");
        waitFor(() -> a.getCount() == 6);
        assertEquals("欢迎", text(a.listView, 5, R.id.tvMessage));
        final StubServer.Rec[] found = new StubServer.Rec[1];
        // The send request goes out asynchronously, so the recorded requests are scanned until a
        // path with that final segment appears.
        waitFor(() -> { for (StubServer.Rec r : server.requests()) if (r.path.endsWith("/7c9e6679f3a94b1d8e2a5b3c4d5e6f01")) found[0] = r; return found[0] != null; });
        StubServer.Rec sent = found[0];
        assertEquals("1000 2 大家好", sent.params.get("room") + " " + sent.params.get("type") + " " + sent.params.get("content"));
        other.cancel();
    }

    @Test
    public void droppedConnectionIsJoinedAgainAndAGuestSendsNothing() throws Exception {
        final ChatActivity a = open();
        // No login happens in this test, so the activity runs as a guest.
        waitFor(() -> { pump(); return im.count("1000") == 1 && a.getCount() == 2; });
        im.drop("1000");
        waitFor(() -> im.count("1000") == 0);
        final Intent[] again = new Intent[1];
        // Keeps the last non-null intent pumped while waiting, which is the rejoin start.
        waitFor(() -> { Intent i = pump(); if (i != null) again[0] = i; return im.count("1000") == 1; });
        // The rejoin is expected to carry im id 0 and the same room.
        assertEquals("0 1000", again[0].getStringExtra("imId") + " " + again[0].getStringExtra("roomId"));

        server.clearRequests();
        ((EditText) a.findViewById(R.id.etChat)).setText("hi");
        a.findViewById(R.id.btnSend).performClick();
        // A guest's send adds no row and makes no request.
        assertEquals(2, a.getCount());
        assertTrue(server.requests().isEmpty());

        // a user whose saved account has no uuid: the own row is drawn
        JsonObject user = Db.userByPhone("13800000001").toJson();
        user.remove("uuid");
        // Stores the test database's record for that phone, minus its uuid, as the saved user
        // data; apply writes it without blocking.
        UserSession.PrefsHelper.getInstance().putString(Const.SP_USER_DATA, user.toString()).apply();
        ((EditText) a.findViewById(R.id.etChat)).setText("hi");
        a.findViewById(R.id.btnSend).performClick();
        assertEquals("hi", text(a.listView, 2, R.id.tvMessage));
    }
}
