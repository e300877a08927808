/*
 * Exercises the follow tab (index 3) and the me tab (index 4) of MainActivity against the stub
 * server, and closes the opened screens after each test. It uses the launch, click and polling
 * helpers shared with the other screen tests. For a guest, both tabs offer login. For a logged-in
 * user, the follow tab lists followed and recommended anchors, follows one, and reloads both on an
 * event bus message and on a pull. The me tab shows the user's numbers, signs in once and opens
 * further screens. Server requests are counted by path to prove reloads and to show that a
 * repeated sign-in makes no call.
 */
package com.branovel.branovel.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.R;
import com.branovel.branovel.activity.LiveDetailsActivity;
import com.branovel.branovel.activity.MainActivity;
import com.branovel.branovel.activity.WebActivity;
import com.branovel.branovel.activity.user.LoginActivity;
import com.branovel.branovel.activity.user.RegisterActivity;
import com.branovel.branovel.activity.user.SystemSetupActivity;
import com.branovel.branovel.model.Const;
import com.branovel.branovel.model.EvenbusMessage;
import com.branovel.branovel.net.UrlConfig;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stub.server.Db;
import stub.server.HomeRoutes;

import static com.branovel.branovel.activity.MainScreenTest.bar;
import static com.branovel.branovel.activity.MainScreenTest.click;
import static com.branovel.branovel.activity.MainScreenTest.closeAll;
import static com.branovel.branovel.activity.MainScreenTest.launch;
import static com.branovel.branovel.activity.MainScreenTest.pull;
import static com.branovel.branovel.activity.MainScreenTest.requests;
import static com.branovel.branovel.activity.MainScreenTest.tab;
import static com.branovel.branovel.activity.MainScreenTest.text;
import static com.branovel.branovel.activity.MainScreenTest.until;
import static com.branovel.branovel.activity.TaskActivityTest.login;
import static com.branovel.branovel.activity.TaskActivityTest.savedUser;
import static com.branovel.branovel.fragment.HomeScheduleTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The follow tab and the me tab.
 */
@Config(qualifiers = "w360dp-h1280dp")
public class FollowMeTest extends AppTest {

    @After
    public void closeMain() {
        closeAll();
    }

    /**
     * Follow list path for the user logged in as 13800000001; the same hex key is the stub
     * server's follow-record key and appears in the sign-in path and the grade URL below.
     */
    static final String FOLLOW = "/api/v1/user/follow/7c9e6679f3a94b1d8e2a5b3c4d5e6f01";

    @Test
    public void followTabAsksToLogInWhenLoggedOut() throws Exception {
        MainActivity main = launch();
        click(bar(main, 3));
        View follow = tab(main, 3).getView();
        assertEquals("您没有登录,请先登录", ((TextView) follow.findViewById(R.id.tvErrorText1)).getText().toString());
        click(text(follow, "去登录"));
        // next() fails unless the next started screen is LoginActivity.
        next(main, LoginActivity.class);
    }

    @Test
    public void followTabListsFollowedAndRecommendedAndFollowsOne() throws Exception {
        login("13800000001");
        MainActivity main = launch();
        click(bar(main, 3));
        final View follow = tab(main, 3).getView();
        // Waits until the recommended heading is on screen before inspecting the list.
        until(() -> text(follow, "为你推荐") != null);
        RecyclerView list = follow.findViewById(R.id.rvFollow);
        // followed 1001 (live) and 1003 (not live, marked), the header, then 1002, 1004 (live) and 1005
        assertEquals(6, list.getAdapter().getItemCount());
        // Position 0 is a live followed anchor, so its not-playing cover stays hidden; position 1
        // is not live and shows it.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.flNotPlay).getVisibility());
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.flNotPlay).getVisibility());
        assertEquals("篮球小马", ((TextView) list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.tvAnchorName)).getText().toString());
        assertEquals("未直播", ((TextView) list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.cbAnchorStatus)).getText().toString());

        // Follows the recommended anchor at position 3; the stub server then records 1002 under
        // the user's key.
        click(list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.btnFollow));
        until(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(HomeRoutes.follows.get("7c9e6679f3a94b1d8e2a5b3c4d5e6f01").contains("1002"));
        // The list keeps its six rows after the follow, while the fragment's followList grows from
        // two to three.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(3, ((TabFollowFragment) tab(main, 3)).followList.size());

        click(text(follow, "湖人vs勇士 NBA常规赛"));
        assertEquals("1002", next(main, LiveDetailsActivity.class).getStringExtra("room_num"));

        // (screens of earlier tests may listen too: counted from here)
        final int loads = requests(server, FOLLOW);
        EventBus.getDefault().post(new EvenbusMessage(Const.EVENBUS_FOLLOW_ACTION, null));
        // The follow event makes the tab request the follow list again.
        until(() -> requests(server, FOLLOW) > loads);
        final int pulled = requests(server, FOLLOW);
        // A pull to refresh requests the list once more.
        pull(follow.findViewById(R.id.viewRefreshLayout));
        until(() -> requests(server, FOLLOW) > pulled);
    }

    @Test
    public void meTabGuestThenUserSignsInOnceAndOpensScreens() throws Exception {
        MainActivity main = launch();
        click(bar(main, 4));
        final View me = tab(main, 4).getView();
        assertEquals(View.VISIBLE, me.findViewById(R.id.llUserLogin).getVisibility());
        // A guest sees "-" in place of a ticket count.
        assertEquals("-", ((TextView) me.findViewById(R.id.tvTicketNum)).getText().toString());
        click(me.findViewById(R.id.btnRegister));
        next(main, RegisterActivity.class);
        click(text(me, "设置"));
        next(main, SystemSetupActivity.class);
        // Profile needs a login, so for a guest it opens LoginActivity.
        click(text(me, "个人资料"));
        next(main, LoginActivity.class);
        // The own-room entry is absent for a guest.
        assertNull(text(me, "我的房间"));

        login("13800000001");
        // The ticket is changed in the stub database after login, so the value shown below must
        // come from the server.
        Db.userByPhone("13800000001").ticket = 9999;
        // Leaving and reopening the me tab makes it load the user again.
        click(bar(main, 0));
        click(bar(main, 4));
        until(() -> "9999".equals(((TextView) me.findViewById(R.id.tvTicketNum)).getText().toString()));
        assertEquals("球迷小王", ((TextView) me.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals("ID：10001", ((TextView) me.findViewById(R.id.tvUserId)).getText().toString());
        assertEquals("2", ((TextView) me.findViewById(R.id.tvFollowNum)).getText().toString());
        assertEquals("320", ((TextView) me.findViewById(R.id.tvExperienceNum)).getText().toString());
        assertEquals("Lv 3", ((TextView) me.findViewById(R.id.tvLevel)).getText().toString());
        // The loaded user is also written to the saved user.
        assertEquals(9999, savedUser().ticket);

        click(me.findViewById(R.id.ibtnSign));
        until(() -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
        // Sign-in adds 10: 9999 + 10 = 10009, shown as 1.0万 (10009 / 10000 to one decimal), and
        // qiandao becomes 2.
        assertEquals(10009, savedUser().ticket);
        assertEquals("1.0万", ((TextView) me.findViewById(R.id.tvTicketNum)).getText().toString());
        assertEquals(2, savedUser().qiandao);
        click(me.findViewById(R.id.ibtnSign));
        assertEquals("已经签到过了", ShadowToast.getTextOfLatestToast());
        // The second tap was answered with a toast alone: the sign-in path was requested only
        // once.
        assertEquals(1, requests(server, "/api/receive/7c9e6679f3a94b1d8e2a5b3c4d5e6f01/qiandao"));

        click(me.findViewById(R.id.llLevel));
        // The grade page URL is GRADE_URL followed by the user's key.
        assertEquals(UrlConfig.GRADE_URL + "7c9e6679f3a94b1d8e2a5b3c4d5e6f01", next(main, WebActivity.class).getStringExtra("url"));
        click(me.findViewById(R.id.llFollow));
        // The follow count switches the main screen to the follow tab.
        assertFalse(tab(main, 3).isHidden());
    }

    @Test
    public void meTabOpensAnAnchorsOwnRoom() throws Exception {
        // This user has a room, 1001, which the own-room entry opens.
        login("13800000003");
        MainActivity main = launch();
        click(bar(main, 4));
        View me = tab(main, 4).getView();
        click(text(me, "我的房间"));
        assertEquals("1001", next(main, LiveDetailsActivity.class).getStringExtra("room_num"));
    }
}
