/*
 * Signing in on the ticket screen raises the balance and marks the day, and the details screen
 * lists the recent ticket entries grouped under date headers. The test runs on a 1000dp-tall
 * screen and reads rows through the shared row and text helpers.
 */
package com.branovel.branovel.activity.user;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static com.branovel.branovel.activity.TaskActivityTest.login;
import static com.branovel.branovel.activity.TaskActivityTest.row;
import static com.branovel.branovel.activity.TaskActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "h1000dp")
public class TicketActivityTest extends AppTest {

    @Test
    public void balanceSignInAndTheLastSevenDays() throws Exception {
        login("13800000001");
        final TicketActivity a = Robolectric.buildActivity(TicketActivity.class).setup().get();
        final TextView balance = a.findViewById(R.id.tvTicketNum);
        // The balance starts at 120 and the list has four rows, the last offering the claim
        // button.
        assertEquals("120", balance.getText().toString());
        waitFor(() -> a.getCount() == 4);
        assertEquals("领取", text(a.listView, 3, R.id.btnReceive));
        // Signing in from row 0 adds 10 to reach 130, the streak reads 3 days and the button
        // switches to its signed drawable.
        row(a.listView, 0).findViewById(R.id.btnSign).performClick();
        waitFor(() -> "130".equals(balance.getText().toString()));
        assertEquals("您已连续签到 3 天", text(a.listView, 0, R.id.tvSignCount));
        assertEquals(R.mipmap.image_task_sign_btn_bg_false,
                shadowOf(((ImageButton) row(a.listView, 0).findViewById(R.id.btnSign)).getDrawable()).getCreatedFromResId());

        // The right title text starts the details screen, built here from that intent.
        a.rightText.performClick();
        Intent details = shadowOf(a).getNextStartedActivity();
        final TicketDetailsActivity d = Robolectric.buildActivity(TicketDetailsActivity.class, details).setup().get();
        waitFor(() -> d.getCount() == 5);
        // today's sign-in, yesterday's gift and sign-in, the share three days ago; nine days ago is out
        StringBuilder rows = new StringBuilder();
        // Rows 1 to 4 give description, amount and " date;" when their date header shows; the
        // second sign-in shares yesterday's header with the gift, so it has none.
        for (int i = 1; i < 5; i++) {
            rows.append(text(d.listView, i, R.id.tvTaskDetails)).append(text(d.listView, i, R.id.tvBudget))
                    .append(row(d.listView, i).findViewById(R.id.tvDate).getVisibility() == View.VISIBLE ? " date;" : ";");
        }
        assertEquals("每日签到+10 date;赠送礼物-5 date;每日签到+10;每日分享+20 date;", rows.toString());
    }
}
