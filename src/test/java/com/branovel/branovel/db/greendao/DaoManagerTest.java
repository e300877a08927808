package com.branovel.branovel.db.greendao;

import com.branovel.branovel.model.AppointmentMatchData;
import com.branovel.branovel.model.LiveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DaoManagerTest {

    @Test
    public void watchedRoomsAreKeptByRoomNumNewestFirst() {
        DaoSession session = DaoManager.getInstance(RuntimeEnvironment.getApplication()).session;
        LiveInfoDao dao = session.getLiveInfoDao();
        dao.insert(live("101", "早场", 100));
        dao.insert(live("202", "晚场", 300));

        // 再看一次 101：按 room_num 找到旧行后更新时间（LiveDetailsActivity 的做法）
        LiveInfo again = live("101", "早场重播", 500);
        if (dao.load(again.room_num) == null) {
            dao.insert(again);
        } else {
            dao.update(again);
        }

        session.clear();
        List<LiveInfo> lives = dao.queryBuilder().orderDesc(LiveInfoDao.Properties.saveTime).list();
        assertEquals(2, lives.size());
        assertEquals("101", lives.get(0).room_num);
        assertEquals("早场重播", lives.get(0).title);
        assertEquals(7, lives.get(0).follow);
        assertEquals(500, lives.get(0).saveTime);
        assertEquals("202", lives.get(1).room_num);

        AppointmentMatchData data = new AppointmentMatchData();
        data.matchid = "m9";
        data.isApppintment = true;
        session.getAppointmentMatchDataDao().insert(data);
        session.clear();
        assertEquals(true, session.getAppointmentMatchDataDao().queryBuilder()
                .where(AppointmentMatchDataDao.Properties.matchId.eq("m9")).unique().isApppintment);
    }

    private static LiveInfo live(String roomNum, String title, long saveTime) {
        LiveInfo info = new LiveInfo();
        info.room_num = roomNum;
        info.title = title;
        info.follow = 7;
        info.saveTime = saveTime;
        return info;
    }
}
