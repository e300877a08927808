/*
 * Tracks which matches the user has booked. It keeps one local database row per match id with an
 * on/off flag, adds or deletes a calendar reminder to match, and posts an EventBus message after
 * each change. The static appointmentCount caches how many matches are booked. It stays -1 until
 * loadAppointmentCount fetches every match from the server and counts the booked ones; after that,
 * add and remove keep it in step. A caller that gets 0 while the load runs receives the real
 * number later through the callback given to setCallback.
 */
package com.branovel.branovel.giftmatch;

import android.content.Context;

import com.branovel.branovel.db.greendao.AppointmentMatchDataDao;
import com.branovel.branovel.db.greendao.DaoManager;
import com.branovel.branovel.model.AppointmentMatchData;
import com.branovel.branovel.model.EvenbusMessage;
import com.branovel.branovel.model.MatchDate;
import com.branovel.branovel.model.MatchInfo;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.NetDisposableInterface;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.CalendarHelper;
import com.branovel.branovel.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AppointmentManager {

    /**
     * -1 means the count is unknown; add and remove leave it alone while it is -1.
     */
    public static int appointmentCount = -1;
    /**
     * These two action strings identify this class's messages on the EventBus, one posted after
     * booking and one after clearing.
     */
    public static final String appointmentAction = AppointmentManager.class.getName() + ".APPPINTMENT_ACTION";
    public static final String clearAppointmentAction = AppointmentManager.class.getName() + ".CLEAR_APPPINTMENT_ACTION";
    /**
     * Per instance: it stops a second request while one is pending on the same manager.
     */
    boolean loading = false;
    AppointmentCallback appointmentCallback;

    /**
     * unique() expects at most one row per match id. addAppointment keeps it that way by updating
     * an existing row instead of inserting a new one. No row means the match was never booked.
     */
    public static boolean isAppointed(Context context, String matchId) {
        AppointmentMatchData data = DaoManager.getInstance(context).session.getAppointmentMatchDataDao().queryBuilder()
                .where(AppointmentMatchDataDao.Properties.matchId.eq(matchId)).unique();
        if (data == null) {
            return false;
        }
        return data.isApppintment;
    }

    public static void addAppointment(Context context, MatchInfo match) {
        DaoManager daoManager = DaoManager.getInstance(context);
        AppointmentMatchData data = daoManager.session.getAppointmentMatchDataDao().queryBuilder()
                .where(AppointmentMatchDataDao.Properties.matchId.eq(match.id)).unique();
        if (data == null) {
            // A first booking inserts a row whose title is built from the two team names.
            AppointmentMatchData appointmentMatchData = new AppointmentMatchData();
            appointmentMatchData.isApppintment = true;
            appointmentMatchData.matchid = match.id;
            // The title is stored so that removeAppointment can delete the calendar event by it.
            appointmentMatchData.title = match.home_name + "VS" + match.visiting_name;
            daoManager.session.getAppointmentMatchDataDao().insert(appointmentMatchData);
        } else {
            // Already appointed: no second reminder and no second count.
            if (data.isApppintment) return;
            data.isApppintment = true;
            daoManager.session.getAppointmentMatchDataDao().update(data);
        }

        //添加预约提醒
        String title = match.home_name + "VS" + match.visiting_name;
        String alarmMsg = "将开始 " + title + " 的比赛";

        // The event time is match_time in seconds turned into milliseconds, so 12 becomes 12000.
        // Long.parseLong throws if match_time is not numeric. The reminder text is the formatted
        // start time followed by the message.
        CalendarHelper.addReminderEvent(context, title, DateUtil.formatTimestamp(match.match_time + "000", "yyyy-MM-dd HH:mm") + alarmMsg, Long.parseLong(match.match_time + "000"), 5);
        if (appointmentCount != -1) {
            appointmentCount++;
        }
        EventBus.getDefault().post(new EvenbusMessage(appointmentAction, null));
    }

    public static void removeAppointment(Context context, MatchInfo match) {
        DaoManager daoManager = DaoManager.getInstance(context);
        AppointmentMatchData data = daoManager.session.getAppointmentMatchDataDao().queryBuilder()
                .where(AppointmentMatchDataDao.Properties.matchId.eq(match.id)).unique();
        // Read before the flag is cleared, so the count drops only for a booking that was on.
        boolean wasAppointed = data != null && data.isApppintment;
        if (data != null) {
            data.isApppintment = false;
            daoManager.session.getAppointmentMatchDataDao().update(data);
            //删除预约提醒
            CalendarHelper.deleteEventsByTitle(context, data.title);
        }
        // Only an appointment that was on lowers the count.
        if (appointmentCount != -1 && wasAppointed) {
            appointmentCount--;
        }
        // Posted even when no row exists for the match.
        EventBus.getDefault().post(new EvenbusMessage(clearAppointmentAction, null));
    }

    /**
     * Returns the cached count when it is known. Otherwise it starts at most one request per
     * instance and returns 0 at once; the real count arrives through the callback.
     */
    public int loadAppointmentCount(Context context, NetDisposableInterface iface) {
        if (appointmentCount == -1) {
            String url = UrlConfig.getBaseIP() + "v1/match_all.json";
            if (loading) {
                // A repeat call while the load is pending returns 0 without sending a new request.
                return 0;
            }
            loading = true;
            HttpManage.request(HttpManage.createApi().getMatch(url), iface, false, new HttpManage.ResultListener() {
                @Override
                public void success(Object result) {
                    onMatchesLoaded((List<MatchDate>) result);
                }

                @Override
                public void error(int errorCode, String errorMsg) {
                    // Clearing the flag lets a later call retry; the count stays -1.
                    loading = false;
                }

                public void onMatchesLoaded(List<MatchDate> matchDateList) {
                    List<MatchInfo> matchList = new ArrayList<>();
                    // Each MatchDate holds one group of matches; they are flattened into one list
                    // before counting.
                    for (MatchDate m : matchDateList) {
                        matchList.addAll(m.data);
                    }
                    int count = 0;
                    for (int i = 0; i < matchList.size(); i++) {
                        // Runs one database query per match.
                        if (AppointmentManager.isAppointed(context, matchList.get(i).id)) {
                            count++;
                        }
                    }
                    // Stored statically, so later calls on any instance return it directly.
                    appointmentCount = count;
                    if (appointmentCallback != null) {
                        appointmentCallback.onCountChanged(appointmentCount);
                    }
                    loading = false;
                }
            });

            return 0;
        } else {
            return appointmentCount;
        }
    }

    public void setCallback(AppointmentCallback callback) {
        this.appointmentCallback = callback;
    }

    public interface AppointmentCallback {
        void onCountChanged(int number);
    }
}
