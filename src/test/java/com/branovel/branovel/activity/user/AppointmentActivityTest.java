/*
 * Tests the booked-matches screen and the calendar entries behind it. The test grants the calendar
 * permissions and gives the content resolver a calendars cursor, so AppointmentManager can write
 * events. It books two matches, checks the inserted event and reminder values, then opens the
 * screen and cancels both bookings. It checks the calendar delete, the EventBus action, the empty
 * message, and that a pull-to-refresh which fails slides the list back. The test class subscribes
 * to EventBus itself, collecting actions in `actions`.
 */
package com.branovel.branovel.activity.user;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.TextView;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.R;
import com.branovel.branovel.giftmatch.AppointmentManager;
import com.branovel.branovel.model.EvenbusMessage;
import com.branovel.branovel.model.MatchInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.branovel.branovel.activity.MainScreenTest.pull;
import static com.branovel.branovel.activity.TaskActivityTest.login;
import static com.branovel.branovel.activity.TaskActivityTest.row;
import static com.branovel.branovel.activity.TaskActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppointmentActivityTest extends AppTest {

    final List<String> actions = new ArrayList<>();

    @Subscribe
    public void onEvent(EvenbusMessage message) {
        actions.add(message.action);
    }

    static MatchInfo match(String id, String home, String visiting) {
        MatchInfo m = new MatchInfo();
        m.id = id;
        m.home_name = home;
        m.visiting_name = visiting;
        // match_time is in seconds, and the calendar event stores it times 1000: 1800000000 gives
        // a DTSTART of 1800000000000 ms.
        m.match_time = "1800000000";
        return m;
    }

    @Test
    public void bookedMatchesListedAndCancelled() throws Exception {
        login("13800000001");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        EventBus.getDefault().register(this);
        ShadowContentResolver calendar = shadowOf(app.getContentResolver());
        // There is one calendar row with _ID 3, so new events get CALENDAR_ID 3.
        RoboCursor calendars = new RoboCursor();
        calendars.setColumnNames(Arrays.asList(CalendarContract.Calendars._ID));
        calendars.setResults(new Object[][]{{3L}});
        calendar.setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);
        AppointmentManager.addAppointment(app, match("m1001", "曼城", "利物浦"));
        AppointmentManager.addAppointment(app, match("m1003", "上海海港", "山东泰山"));
        ContentValues event = null, reminder = null;
        // Keeps only the first insert for each URI, which belongs to the first match booked,
        // m1001.
        for (ShadowContentResolver.InsertStatement s : calendar.getInsertStatements()) {
            if (s.getUri().equals(CalendarContract.Events.CONTENT_URI) && event == null) event = s.getContentValues();
            if (s.getUri().equals(CalendarContract.Reminders.CONTENT_URI) && reminder == null) reminder = s.getContentValues();
        }
        assertEquals("曼城VS利物浦", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals(1800000000000L, (long) event.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(3, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals(5, (int) reminder.getAsInteger(CalendarContract.Reminders.MINUTES));

        final AppointmentActivity a = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        waitFor(() -> a.getCount() == 2);
        assertEquals("曼城", text(a.listView, 0, R.id.tvHomeTeam));
        row(a.listView, 0).findViewById(R.id.ibtnCancel).performClick();
        // In this dialog btn1 confirms the cancel: the row goes away, and so does the booking.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();
        assertEquals(1, a.getCount());
        assertEquals("上海海港", text(a.listView, 0, R.id.tvHomeTeam));
        assertFalse(AppointmentManager.isAppointed(app, "m1001"));
        ShadowContentResolver.DeleteStatement deleted = calendar.getDeleteStatements().get(0);
        assertEquals(CalendarContract.Events.CONTENT_URI, deleted.getUri());
        // The calendar event is deleted by selecting on its title, "曼城VS利物浦".
        assertEquals("[曼城VS利物浦]", Arrays.toString(deleted.getSelectionArgs()));
        assertTrue(actions.contains(AppointmentManager.clearAppointmentAction));

        row(a.listView, 0).findViewById(R.id.ibtnCancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();
        // With both bookings cancelled, a reload shows the error layout with the no-bookings
        // message.
        a.refreshData();
        waitFor(() -> a.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE
                && "您没有预约任何比赛".equals(((TextView) a.findViewById(R.id.tvErrorText1)).getText().toString()));
        assertEquals(0, a.getCount());

        // a pull-to-refresh that fails ends the refresh: the list slides back
        server.stop();
        pull(a.findViewById(R.id.viewRefreshLayout));
        waitFor(() -> "网络异常，请检查您的网络状态！".equals(((TextView) a.findViewById(R.id.tvErrorText1)).getText().toString()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, a.listView.getTranslationY(), 0f);
        // Unregistering keeps this test instance from receiving events after the test.
        EventBus.getDefault().unregister(this);
    }
}
