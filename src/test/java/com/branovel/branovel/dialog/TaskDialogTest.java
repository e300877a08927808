/*
 * Shows the task dialog over a TaskActivity for a logged-in user and checks its three rows. It
 * waits for the adapter to hold three rows and checks the rounded backgrounds on the first and
 * last rows. It then claims row 2 and expects the saved user's ticket to reach 170. Finally it
 * taps row 0 and expects a share chooser, with the dialog gone within 500 ms.
 */
package com.branovel.branovel.dialog;

import android.content.Intent;
import android.os.Looper;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.R;
import com.branovel.branovel.activity.TaskActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static com.branovel.branovel.activity.TaskActivityTest.login;
import static com.branovel.branovel.activity.TaskActivityTest.row;
import static com.branovel.branovel.activity.TaskActivityTest.savedUser;
import static com.branovel.branovel.activity.TaskActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "h1000dp")
public class TaskDialogTest extends AppTest {

    @Test
    public void listClaimAndShareThroughTheHost() throws Exception {
        login("13800000001");
        TaskActivity host = Robolectric.buildActivity(TaskActivity.class).setup().get();
        final TaskDialog dialog = new TaskDialog();
        dialog.show(host.getSupportFragmentManager(), "task");
        // Polls because the adapter may still be null or empty right after show.
        waitFor(() -> dialog.taskAdapter != null && dialog.taskAdapter.getCount() == 3);
        // rounded top on the first row, rounded bottom on the last (the list has no header row)
        assertEquals(R.drawable.shape_rect_white_top_r4, shadowOf(row(dialog.taskListView, 0).findViewById(R.id.rlLayout).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.shape_rect_white_bottom_r4, shadowOf(row(dialog.taskListView, 2).findViewById(R.id.rlLayout).getBackground()).getCreatedFromResId());

        row(dialog.taskListView, 2).findViewById(R.id.btnReceive).performClick();
        waitFor(() -> "已领取".equals(text(dialog.taskListView, 2, R.id.btnReceive)));
        // The claimed reward reaches the saved user, whose ticket becomes 170.
        assertEquals(170, savedUser().ticket);

        row(dialog.taskListView, 0).findViewById(R.id.btnReceive).performClick();
        // Row 0's button shares instead of claiming: the host's next started intent is a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(host).getNextStartedActivity().getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(host.getSupportFragmentManager().findFragmentByTag("task"));
    }
}
