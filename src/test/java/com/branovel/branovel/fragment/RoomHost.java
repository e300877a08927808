package com.branovel.branovel.fragment;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseActivity;
import com.branovel.branovel.model.LiveDetailsData;
import com.branovel.branovel.model.LiveInfo;
import com.branovel.branovel.model.MatchInfo;
import com.branovel.branovel.model.im.ImMessage;
import com.branovel.branovel.service.im.ImService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stub.server.ImServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The live room as far as its chat tab and gift panels need it: a BaseActivity holding
 * LiveChatFragment set up as the room's pager sets it up (room 1001, its anchor, welcome wanted,
 * the room details with a notice and the match's two teams).
 */
public class RoomHost extends BaseActivity {
    /**
     * ROOM is the IM channel the tests publish to and drop; ANCHOR is the user who sends in them.
     */
    static final String ROOM = "1001", ANCHOR = "9d4a3c2b1e0f4a5b8c7d6e5f4a3b2c03";

    LiveChatFragment chat;
    ServiceController<ImService> im;
    /**
     * Start id for each startCommand, counting up from 1.
     */
    int starts;

    @Override
    protected int getLayoutId() {
        // Any layout will do: the chat is added to android.R.id.content.
        return R.layout.layout_loading_error;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListeners() {
    }

    /**
     * The room's details with the match's two teams and, when given, the room notice. (A shown
     * notice scrolls forever, which never lets the test's looper go idle: tests close it.)
     */
    static LiveDetailsData details(String notice) {
        LiveDetailsData details = new LiveDetailsData();
        details.room_info = new LiveInfo();
        details.room_info.notice = notice;
        details.match_info = new MatchInfo();
        details.match_info.home_name = "曼城";
        details.match_info.visiting_name = "利物浦";
        return details;
    }

    /** Opens the chat tab and waits until it has joined the room on the IM server. */
    LiveChatFragment openChat(ImServer server) throws Exception {
        openChat();
        // Joined means exactly one IM connection on the room and a last row holding the room's
        // standing notice. Each round pumps the service intents the fragment has queued.
        AppTest.waitFor(() -> { pump(); return server.count(ROOM) == 1 && row(chat.messages.size() - 1).contains("倡导绿色直播"); });
        return chat;
    }

    /** A chat row as text: room text, or for gifts nickname + gift + "x" + count. */
    String row(int i) {
        ImMessage m = chat.messages.get(i);
        // String.valueOf turns a null room text into "null" instead of throwing.
        return "5".equals(m.type) ? m.nickname + m.title + "x" + m.num : String.valueOf(m.getRoomText());
    }

    /**
     * The dialog window's decor view, so tap() finds views inside the dialog.
     */
    static View w(DialogFragment dialog) {
        return dialog.getDialog().getWindow().getDecorView();
    }

    static void tap(View root, int id) {
        root.findViewById(id).performClick();
        // Runs posted work to idle, so the click's effects are in place before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    LiveChatFragment openChat() {
        chat = new LiveChatFragment();
        chat.setRoomId(ROOM);
        chat.setAnchorUuid(ANCHOR);
        chat.setSendWelcome(true);
        // No notice, so no endless marquee.
        chat.setLiveDetails(details(null));
        // commitNow so the fragment's view exists when this returns.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, chat).commitNow();
        return chat;
    }

    /** Robolectric runs no service by itself: hands every startIm intent to the one ImService. */
    Intent pump() {
        Application app = RuntimeEnvironment.getApplication();
        Intent last = null;
        // The service is built on the first intent and reused after that; every intent becomes a
        // new startCommand. Returns the last intent, or null if none was queued.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; last = i) {
            if (im == null) im = Robolectric.buildService(ImService.class, i).create();
            im.withIntent(i).startCommand(0, ++starts);
        }
        return last;
    }

    @Override
    protected void onDestroy() {
        // Destroys the service so its IM connection does not outlive the test.
        if (im != null) im.destroy();
        super.onDestroy();
    }

    /** The shown fragment (dialog) of the class, whatever its tag. */
    <T> T find(Class<T> c) {
        // Returns the first match, or null when none is attached.
        for (Fragment f : getSupportFragmentManager().getFragments()) if (c.isInstance(f)) return c.cast(f);
        return null;
    }

    /** Tests in the room: the IM server on 3111 and the host to set up, closed after each test. */
    public abstract static class InRoom extends AppTest {
        ImServer im;
        ActivityController<RoomHost> controller;
        RoomHost host;

        @Before
        public void startIm() throws Exception {
            // A fresh IM server for every test.
            im = ImServer.start(3111);
            controller = Robolectric.buildActivity(RoomHost.class);
        }

        @After
        public void stopIm() {
            try {
                // host stays null when a test never opened the room. The server is stopped even if
                // the destroy throws.
                if (host != null) controller.destroy();
            } finally {
                im.stop();
            }
        }
    }
}
