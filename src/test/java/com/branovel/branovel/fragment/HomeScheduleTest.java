/*
 * Covers the home tab and the schedule tab of MainActivity against the stub server, and closes the
 * opened screens after each test. The tests click texts and wait with until for loads. next()
 * checks which screen each click started and returns its intent for the extras. Request counts by
 * path prove that pulls, retries and remade views load again. The tests cover the home banner,
 * match strip, room sections and football page, recovery from a stopped server, the schedule's
 * four type pages with day headings, and booking a match as a calendar reminder, which needs
 * calendar permission and updates the count on the me tab.
 */
package com.branovel.branovel.fragment;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.R;
import com.branovel.branovel.activity.LiveDetailsActivity;
import com.branovel.branovel.activity.MainActivity;
import com.branovel.branovel.activity.SearchActivity;
import com.branovel.branovel.activity.WebActivity;
import com.branovel.branovel.giftmatch.AppointmentManager;
import com.branovel.branovel.net.UrlConfig;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stub.server.StubServer;

import static com.branovel.branovel.activity.MainScreenTest.bar;
import static com.branovel.branovel.activity.MainScreenTest.click;
import static com.branovel.branovel.activity.MainScreenTest.closeAll;
import static com.branovel.branovel.activity.MainScreenTest.launch;
import static com.branovel.branovel.activity.MainScreenTest.open;
import static com.branovel.branovel.activity.MainScreenTest.pull;
import static com.branovel.branovel.activity.MainScreenTest.requests;
import static com.branovel.branovel.activity.MainScreenTest.tab;
import static com.branovel.branovel.activity.MainScreenTest.text;
import static com.branovel.branovel.activity.MainScreenTest.until;
import static com.branovel.branovel.activity.TaskActivityTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home tab and the schedule tab, on a screen tall enough to show their lists whole.
 */
@Config(qualifiers = "w360dp-h1280dp")
public class HomeScheduleTest extends AppTest {

    @After
    public void closeMain() {
        closeAll();
    }

    /**
     * Takes the next started intent off the shadow's queue, so successive calls check successive
     * screens in order; it fails unless the intent targets screen, and returns it so callers can
     * read extras.
     */
    static Intent next(MainActivity main, Class<?> screen) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void homeShowsBannerMatchesSectionsAndPagesAndOpensTheirScreens() throws Exception {
        final MainActivity main = launch();
        Tab1Fragment tab1 = (Tab1Fragment) tab(main, 0);
        final View home = tab1.labels.get(0).fragment.getView();
        // Waits for the match strip to fill before the rest of the home page is checked.
        until(() -> text(home, "曼城") != null);
        assertNotNull(text(home, "今晚20:00 曼城vs利物浦"));
        assertEquals("今天 20:00", ((TextView) ((View) text(home, "英超").getParent()).findViewById(R.id.tvTime1)).getText().toString());
        // header, then 热门 (1001, 1002), 足球 (1001, 1003), 篮球 (1002, 1005), 其他 (1004)
        assertEquals(12, ((RecyclerView) home.findViewById(R.id.mRecyclerView)).getAdapter().getItemCount());
        // the second banner has no picture ("No"): its room cover is shown
        until(() -> requests(server, "/img/banner2.png") > 0);

        click(text(home, "中超前瞻 海港vs泰山"));
        assertEquals("1003", next(main, LiveDetailsActivity.class).getStringExtra("room_num"));
        click(text(home, "曼城"));
        assertEquals("1001", next(main, LiveDetailsActivity.class).getStringExtra("room_num"));
        click(text(home, "湖人"));
        // A match with no anchor gives a toast and starts no screen, as the next call to next()
        // finds WebActivity.
        assertEquals("暂无主播,请稍后再来", ShadowToast.getTextOfLatestToast());
        click(home.findViewById(R.id.ivAnchorRanking));
        assertEquals(UrlConfig.RANK_URL, next(main, WebActivity.class).getStringExtra("url"));
        click(tab1.getView().findViewById(R.id.ivSearch));
        next(main, SearchActivity.class);

        // the football page: its rooms only
        ((ViewPager) tab1.getView().findViewById(R.id.mLiveViewPager)).setCurrentItem(1);
        // Label 1 is the football page that setCurrentItem(1) has just shown.
        final View football = tab1.labels.get(1).fragment.getView();
        until(() -> text(football, "中超前瞻 海港vs泰山") != null);
        assertNull(text(football, "湖人vs勇士 NBA常规赛"));
        // Two football rooms only; the basketball room is absent.
        assertEquals(2, ((RecyclerView) football.findViewById(R.id.rvLive)).getAdapter().getItemCount());

        // Counted before the pull so that only the reload the pull causes is awaited.
        final int loads = requests(server, "/v1/index.json");
        pull(tab1.getView().findViewById(R.id.viewRefreshLayout));
        until(() -> requests(server, "/v1/index.json") > loads);

        RecyclerView strip = home.findViewById(R.id.rvMatch);
        ((ViewPager) tab1.getView().findViewById(R.id.mLiveViewPager)).setCurrentItem(0);
        // Scrolls the strip to position 4 on page 0 so the more-schedule link gets laid out.
        strip.scrollToPosition(4);
        until(() -> text(home, "更多赛程") != null);
        click(text(home, "更多赛程"));
        // The link switches to the schedule tab.
        assertFalse(tab(main, 1).isHidden());

        // the home tab's view made again: its pages show in the new pager, the strip keeps its matches
        click(bar(main, 0));
        // Detaching and attaching the tab destroys and recreates its view.
        main.getSupportFragmentManager().beginTransaction().detach(tab1).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(tab1).commitNow();
        until(() -> {
            // tab1.getView() is read on each poll because the attach made a new view.
            View matches = tab1.getView().findViewById(R.id.rlMatch);
            return matches != null && text(matches, "曼城") != null;
        });
    }

    @Test
    public void pagesFillAgainOnARecreatedScreen() throws Exception {
        // Recreating builds a new activity from saved state, and controller.get() then returns it;
        // both tabs must fill with data again.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        open(controller);
        controller.recreate();
        final MainActivity main = controller.get();
        until(() -> text(tab(main, 0).getView(), "今晚20:00 曼城vs利物浦") != null);
        click(bar(main, 1));
        until(() -> text(tab(main, 1).getView(), "皇马") != null);
    }

    @Test
    public void homeErrorPageRetryLoadsAgain() throws Exception {
        // With the server stopped, the home page's load fails and shows the error page with its
        // retry button.
        server.stop();
        final MainActivity main = open(Robolectric.buildActivity(MainActivity.class));
        final View home = ((Tab1Fragment) tab(main, 0)).labels.get(0).fragment.getView();
        until(() -> home.findViewById(R.id.btnTrackProgress).isShown());
        assertEquals("网络异常，请检查您的网络状态！", ((TextView) home.findViewById(R.id.tvErrorText1)).getText().toString());
        // The new stub server is stored in the field the test class shares, in place of the
        // stopped one.
        server = StubServer.start(83);
        click(home.findViewById(R.id.btnTrackProgress));
        until(() -> text(home, "今晚20:00 曼城vs利物浦") != null);
        // After the retry succeeds, the error layout is gone.
        assertEquals(View.GONE, home.findViewById(R.id.errorLayout).getVisibility());
    }

    @Test
    public void schedulePagesListTheirTypeByDayAndOpenAnchors() throws Exception {
        final MainActivity main = launch();
        click(bar(main, 1));
        final Tab2Fragment tab2 = (Tab2Fragment) tab(main, 1);
        // Waits until the last page's fragment and view exist; all four pages are then checked
        // through the same labels.
        until(() -> tab2.labels.get(3).fragment != null && tab2.labels.get(3).fragment.getView() != null);
        // Home team names expected on each page, in order; the last page has none.
        String[][] pages = {{"曼城", "湖人", "上海海港", "皇马"}, {"曼城", "上海海港", "皇马"}, {"湖人"}, {}};
        for (int p = 0; p < 4; p++) {
            RacesListFragment page = (RacesListFragment) tab2.labels.get(p).fragment;
            // Row count and home_name at each index must match, for example page 2 holds only the
            // 湖人 match.
            assertEquals(pages[p].length, page.adapter.getItemCount());
            for (int i = 0; i < pages[p].length; i++) assertEquals(pages[p][i], page.matchList.get(i).home_name);
        }
        assertEquals("暂无赛程", ((TextView) tab2.labels.get(3).fragment.getView().findViewById(R.id.tvErrorText1)).getText().toString());

        final View all = tab2.labels.get(0).fragment.getView();
        until(() -> text(all, "皇马") != null);
        RecyclerView list = all.findViewById(R.id.rvRaces);
        // the day shows on the first match of each day only
        int[] dayShown = {View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE};
        // Matches 0 and 1 fall on the same day, so only match 0 shows the date; matches 2 and 3
        // each start a new day.
        for (int i = 0; i < 4; i++) {
            assertEquals(dayShown[i], list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvDate).getVisibility());
        }
        assertNotNull(text(all, "直播中"));
        // Tapping the commentator's name opens room 1001.
        click(text(all, "解说老李"));
        assertEquals("1001", next(main, LiveDetailsActivity.class).getStringExtra("room_num"));

        final int loads = requests(server, "/v1/match_all.json");
        pull(tab2.getView().findViewById(R.id.viewRefreshLayout));
        until(() -> requests(server, "/v1/match_all.json") > loads);
    }

    @Test
    public void bookingAsksCalendarThenAddsAndCancelsReminderAndCount() throws Exception {
        login("13800000001");
        // Resets the static count, which lives on across tests in the same process, before the
        // screens start.
        AppointmentManager.appointmentCount = -1;
        final MainActivity main = launch();
        Application app = RuntimeEnvironment.getApplication();
        click(bar(main, 4));
        final TextView count = tab(main, 4).getView().findViewById(R.id.tvAppointmentNum);
        // Waits for the me tab's booking count to show 0.
        until(() -> "0".equals(count.getText().toString()));

        click(bar(main, 1));
        final Tab2Fragment tab2 = (Tab2Fragment) tab(main, 1);
        until(() -> tab2.labels.get(0).fragment != null && text(tab2.labels.get(0).fragment.getView(), "曼城") != null);
        RecyclerView list = tab2.labels.get(0).fragment.getView().findViewById(R.id.rvRaces);
        // Booking box of the first match, checked below under the key m1001.
        final CheckBox box = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cbAppointment);

        // no calendar permission yet: the box goes back and the permission is asked for
        box.performClick();
        assertFalse(box.isChecked());
        assertFalse(AppointmentManager.isAppointed(app, "m1001"));
        assertEquals("请允许应用获取日程读写权限", ShadowToast.getTextOfLatestToast());
        // The main activity requested a permission.
        assertNotNull(shadowOf(main).getLastRequestedPermission());

        // Grants both calendar permissions, then registers a fake cursor with one calendar, id 3,
        // for queries on Calendars.CONTENT_URI.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        ShadowContentResolver calendar = shadowOf(app.getContentResolver());
        RoboCursor calendars = new RoboCursor();
        calendars.setColumnNames(Arrays.asList(CalendarContract.Calendars._ID));
        calendars.setResults(new Object[][]{{3L}});
        calendar.setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);
        box.performClick();
        // With permission granted, the click books m1001 and the me tab's count rises to 1.
        assertTrue(AppointmentManager.isAppointed(app, "m1001"));
        assertEquals("1", count.getText().toString());

        // A second click cancels the booking and the count returns to 0.
        box.performClick();
        assertFalse(AppointmentManager.isAppointed(app, "m1001"));
        assertEquals("0", count.getText().toString());
    }
}
