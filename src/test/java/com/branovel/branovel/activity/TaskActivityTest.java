/*
 * Tests the task screen: its signing-in streak header, its three task rows and how the rows behave
 * when logged in or out. The helpers log in by writing a stub user's JSON into preferences, read
 * that user back with Gson, and fetch list rows after a layout pass. A user is logged in only by
 * those preferences, so the second test can log in mid-test and then pause and resume the activity
 * to make it show the user's data.
 */
package com.branovel.branovel.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.R;
import com.branovel.branovel.activity.user.LoginActivity;
import com.branovel.branovel.model.Const;
import com.branovel.branovel.model.UserInfo;
import com.branovel.branovel.util.UserSession;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stub.server.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sets the screen height to 1000dp, so the list is tall enough for more of its rows to be on
 * screen and have child views.
 */
@Config(qualifiers = "h1000dp")
public class TaskActivityTest extends AppTest {

    /** Saves the stub's user as the login answer would. */
    public static void login(String phone) {
        // Writes under the same key the app reads for the logged-in user. apply() updates the
        // in-memory preferences at once, so the activity sees the user straight away.
        UserSession.PrefsHelper.getInstance().putString(Const.SP_USER_DATA, Db.userByPhone(phone).toJson().toString()).apply();
    }

    /** The user as saved in the preferences. */
    public static UserInfo savedUser() {
        // Gson returns null for a null string, so this is null when no user is saved.
        return new Gson().fromJson(UserSession.PrefsHelper.getInstance().getString(Const.SP_USER_DATA, null), UserInfo.class);
    }

    /** The list row at the position, after a layout pass. */
    public static View row(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // getChildAt indexes only the visible children, so the first visible position is
        // subtracted, and a row that is not laid out gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    public static String text(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void signInClaimAndShare() throws Exception {
        login("13800000001");
        final TaskActivity a = Robolectric.buildActivity(TaskActivity.class).setup().get();
        final ListView list = a.listView;
        // The four rows are the sign-in header at 0 and three tasks at 1 to 3.
        waitFor(() -> a.getCount() == 4);
        assertEquals("您已连续签到 2 天", text(list, 0, R.id.tvSignCount));
        // Each task's button label reflects its state: share now, still pending, and ready to
        // claim.
        assertEquals("立即分享 待完成 领取", text(list, 1, R.id.btnReceive) + " " + text(list, 2, R.id.btnReceive)
                + " " + text(list, 3, R.id.btnReceive));

        row(list, 0).findViewById(R.id.btnSign).performClick();
        waitFor(() -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
        // A successful sign-in raises the streak from 2 to 3.
        assertEquals("您已连续签到 3 天", text(list, 0, R.id.tvSignCount));
        // a second sign-in the same day: the server refuses, the streak stays
        row(list, 0).findViewById(R.id.btnSign).performClick();
        waitFor(() -> "今天已经签到过了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("您已连续签到 3 天", text(list, 0, R.id.tvSignCount));

        row(list, 3).findViewById(R.id.btnReceive).performClick();
        waitFor(() -> "已领取".equals(text(list, 3, R.id.btnReceive)));
        // Claiming changes the ticket count both in the stub database and in the saved user, to
        // 180 in each.
        assertEquals(180, Db.userByPhone("13800000001").ticket);
        assertEquals(180, savedUser().ticket);

        row(list, 1).findViewById(R.id.btnReceive).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The share button starts a chooser that wraps an ACTION_SEND intent, and afterwards that
        // row's label becomes 领取.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        waitFor(() -> "领取".equals(text(list, 1, R.id.btnReceive)));
    }

    @Test
    public void loggedOutListShowsAndActionsOpenLogin() throws Exception {
        // The controller is kept so the activity can be paused and resumed later.
        ActivityController<TaskActivity> c = Robolectric.buildActivity(TaskActivity.class).setup();
        final TaskActivity a = c.get();
        waitFor(() -> a.getCount() == 4);
        assertEquals("待完成", text(a.listView, 3, R.id.btnReceive));
        assertEquals("您已连续签到 0 天", text(a.listView, 0, R.id.tvSignCount));
        row(a.listView, 0).findViewById(R.id.btnSign).performClick();
        row(a.listView, 1).findViewById(R.id.btnReceive).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Each click started LoginActivity once; no third started intent proves there were exactly
        // two.
        assertNull(shadowOf(a).getNextStartedActivity());

        // back from the login: the recycled header shows the user's two days
        login("13800000001");
        c.pause().resume();
        waitFor(() -> "您已连续签到 2 天".equals(text(a.listView, 0, R.id.tvSignCount)));
        // The sign-in progress bar shows 100 for a two-day streak.
        assertEquals(100, ((SeekBar) row(a.listView, 0).findViewById(R.id.sbSign)).getProgress());
    }
}
