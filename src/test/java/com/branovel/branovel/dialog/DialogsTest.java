/*
 * Dialog tests on a bare FragmentActivity, with no login or server: the list dialog's dismiss
 * callback, the loading dialog's message update, and a date chosen by dragging the day wheel. Each
 * dialog is shown first, then the main looper is idled so its views exist before the test touches
 * them.
 */
package com.branovel.branovel.dialog;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.branovel.branovel.R;
import com.branovel.branovel.view.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    FragmentActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Runs tasks due within a second so fragment transactions and wheel settling complete.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void listDialogReportsItsDismissal() {
        // One-element array so the anonymous callback can set the flag.
        final boolean[] dismissed = {false};
        ListDialog dialog = new ListDialog();
        dialog.setListener(new BaseListDialogFragment.ListDialogCallback() {
            public int getItemCount() { return 2; }
            public boolean isItemEnabled(int position) { return true; }
            public CharSequence getItemTitle(int position) { return position == 0 ? "男" : "女"; }
            public void onClick(int position) { }
            public void onDismiss() { dismissed[0] = true; }
        });
        dialog.show(activity.getSupportFragmentManager(), "list");
        idle();
        dialog.dismiss();
        idle();
        assertTrue(dismissed[0]);
        // After dismiss the dialog is either gone or no longer showing.
        assertTrue(dialog.getDialog() == null || !dialog.getDialog().isShowing());
    }

    @Test
    public void loadingDialogShowsTheUpdatedMessage() {
        LoadingDialog dialog = LoadingDialog.show(activity, "登录中...");
        // The message is replaced through the shown dialog's builder.
        dialog.builder.updateMessage("注册中...");
        assertEquals("注册中...", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
    }

    @Test
    public void draggedDayWheelGivesTheChosenDate() {
        final int[] date = new int[3];
        DateMenuDialog dialog = new DateMenuDialog();
        Calendar start = Calendar.getInstance();
        start.set(2000, Calendar.JANUARY, 15);
        Calendar end = Calendar.getInstance();
        end.set(2020, Calendar.JUNE, 10);
        dialog.setDateRange(start, end);
        // The listener must report the same year and month set here, with only the day moved by
        // the drag.
        dialog.setSelectedDate(2010, 3, 20);
        dialog.setDateListener(new DateMenuDialog.OnDateSetListener() {
            @Override
            public void onDateSet(int year, int month, int day) {
                date[0] = year;
                date[1] = month;
                date[2] = day;
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "date");
        idle();

        // 手指在日轮上慢慢上推两格多一点，松手后对齐到第 22 日
        View root = dialog.getView();
        WheelView dayWheel = root.findViewById(R.id.WheelView3);
        // The wheel shows five items, so one item is a fifth of its height.
        int itemHeight = dayWheel.getHeight() / 5;
        assertTrue(itemHeight > 0);
        float x = dayWheel.getWidth() / 2f;
        float y = dayWheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(dayWheel, t, t, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 9; i++) {
            // Nine equal steps 200 ms apart add up to 2.25 item heights; with 100px items that is
            // 225px upward, 25px per step.
            touch(dayWheel, t, t + i * 200, MotionEvent.ACTION_MOVE, x, y - i * (2 * itemHeight + itemHeight / 4) / 9f);
        }
        // Releases at the full offset; idling afterwards lets the wheel snap to an item.
        touch(dayWheel, t, t + 3000, MotionEvent.ACTION_UP, x, y - (2 * itemHeight + itemHeight / 4));
        idle();

        root.findViewById(R.id.btnCityOK).performClick();
        assertEquals(2010, date[0]);
        assertEquals(3, date[1]);
        assertEquals(22, date[2]);
    }

    /**
     * Every event carries the gesture's down time and is recycled after dispatch.
     */
    private static void touch(View view, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
