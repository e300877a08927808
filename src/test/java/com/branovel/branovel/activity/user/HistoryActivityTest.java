/*
 * Tests the watch-history screen, which lists greenDAO LiveInfo rows grouped under date headers,
 * newest first. Each test starts from an empty table, and watched() inserts a room with a save
 * time given in local time. rows() binds every adapter position into a fresh holder, so the text
 * check does not depend on which rows are laid out. The layout check then confirms full-width
 * headers and two rooms per row, and a click opens the room.
 */
package com.branovel.branovel.activity.user;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.R;
import com.branovel.branovel.activity.LiveDetailsActivity;
import com.branovel.branovel.db.greendao.DaoManager;
import com.branovel.branovel.db.greendao.LiveInfoDao;
import com.branovel.branovel.model.LiveInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HistoryActivityTest extends AppTest {

    LiveInfoDao dao;

    @Before
    public void emptyHistory() {
        dao = DaoManager.getInstance(RuntimeEnvironment.getApplication()).session.getLiveInfoDao();
        // Clears the table so rows saved by other tests do not appear.
        dao.deleteAll();
    }

    void watched(String room, String title, String when) {
        LiveInfo info = new LiveInfo();
        info.room_num = room;
        info.title = title;
        // Converts through the system zone, so a time such as "2024-05-02T23:59:00" falls on the
        // local 2 May when grouped by day.
        info.saveTime = LocalDateTime.parse(when).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        dao.insert(info);
    }

    /** Each row's text as the adapter binds it: the date of a header, the title of a room. */
    static String rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            TextView t = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.tvLiveName);
            b.append(i == 0 ? "" : " | ").append(t.getText());
        }
        return b.toString();
    }

    @Test
    public void roomsNewestFirstGroupedByDayTwoPerRowAndOpened() {
        watched("1001", "英超焦点", "2024-05-03T09:00:00");
        watched("1002", "NBA常规赛", "2024-05-02T23:59:00");
        watched("1003", "西甲直播", "2024-05-03T21:30:00");
        watched("1004", "CBA季后赛", "2024-05-03T00:00:00");
        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        assertEquals("观看历史", ((TextView) a.findViewById(R.id.tvTitleText)).getText().toString());
        // Within 3 May the order is 21:30, 09:00, then 00:00, and 23:59 on 2 May starts its own
        // group.
        assertEquals("2024年05月03日 | 西甲直播 | 英超焦点 | CBA季后赛 | 2024年05月02日 | NBA常规赛", rows(list));
        // the header takes a whole row, the rooms two per row
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The first two rooms share a top, so they sit in one row, and the header's width is the
        // list's inner width minus global_margin.
        assertEquals(list.getChildAt(1).getTop(), list.getChildAt(2).getTop());
        assertEquals(list.getChildAt(0).getWidth(), list.getWidth() - list.getPaddingLeft() - list.getPaddingRight()
                - (int) a.getResources().getDimension(R.dimen.global_margin));

        // Child 2 is the second room under 3 May, "英超焦点", so the room started is 1001.
        list.getChildAt(2).performClick();
        android.content.Intent room = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveDetailsActivity.class.getName() + " 1001", room.getComponent().getClassName() + " " + room.getStringExtra("room_num"));
    }

    @Test
    public void noHistorySaysNoData() {
        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // An empty table shows the error layout with the no-data text.
        assertEquals(View.VISIBLE, a.findViewById(R.id.errorLayout).getVisibility());
        assertEquals("暂无数据", ((TextView) a.findViewById(R.id.tvErrorText1)).getText().toString());
    }
}
