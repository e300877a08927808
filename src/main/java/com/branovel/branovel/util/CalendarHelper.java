/*
 * Writes app reminders into the system calendar through the CalendarContract provider.
 * addReminderEvent first resolves a calendar id with getCalendarId, then inserts an event, and
 * then inserts a reminder row that points at the new event's id. It gives up quietly when no
 * calendar or event id comes back. deleteEventsByTitle works on its own with an exact title match.
 */
package com.branovel.branovel.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

/**
 * 系统日历提醒（需要 READ_CALENDAR / WRITE_CALENDAR 权限）：添加带提醒的日程，按标题删除日程。
 */
public class CalendarHelper {

    /**
     * These names are used only when getCalendarId has to create the local calendar, and
     * OWNER_ACCOUNT reuses the account name.
     */
    static final String ACCOUNT_NAME = "直播";
    static final String CALENDAR_NAME = "比赛预约";

    /**
     * 添加日程，开始前 remindMinutes 分钟提醒
     *
     * @param startMillis 开始时间（毫秒）
     */
    public static void addReminderEvent(Context context, String title, String description, long startMillis, int remindMinutes) {
        long calendarId = getCalendarId(context);
        if (calendarId < 0) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DESCRIPTION, description);
        event.put(CalendarContract.Events.DTSTART, startMillis);
        // Every event lasts a fixed two hours: 2 * 60 * 60 * 1000 = 7,200,000 ms after
        // startMillis.
        event.put(CalendarContract.Events.DTEND, startMillis + 2 * 60 * 60 * 1000L);
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, event);
        if (eventUri == null) {
            return;
        }
        ContentValues reminder = new ContentValues();
        // The event id is the last path segment of the returned URI, so a URI ending in /events/42
        // gives 42.
        reminder.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(eventUri));
        reminder.put(CalendarContract.Reminders.MINUTES, remindMinutes);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
    }

    /**
     * 删除标题为 title 的全部日程（提醒随日程删除）
     */
    public static void deleteEventsByTitle(Context context, String title) {
        // The title match covers every calendar the provider exposes, not only the one created
        // here, so any event with the same title is removed.
        context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
                CalendarContract.Events.TITLE + "=?", new String[]{title});
    }

    /**
     * 第一个日历账户的 id；没有日历时建一个本地日历，失败返回 -1
     */
    static long getCalendarId(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Only _ID is read and there is no selection, so the first row can be a calendar of any
        // account on the device. A null cursor is treated like an empty one and leads to creating
        // a calendar.
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.NAME, CALENDAR_NAME);
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDAR_NAME);
        calendar.put(CalendarContract.Calendars.VISIBLE, 1);
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
        calendar.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        calendar.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        // The provider lets only sync adapters create calendars, so the URI carries
        // CALLER_IS_SYNCADAPTER together with the same account name and type as the values.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        Uri created = resolver.insert(uri, calendar);
        // addReminderEvent stops as soon as it sees the negative id.
        return created == null ? -1 : ContentUris.parseId(created);
    }
}
