/*
 * Drives two room dialogs inside a bare FragmentActivity under Robolectric. The main looper is
 * stepped by hand with idle so that show and dismiss transactions, and their delays, run before
 * each check. The first test feeds the clarity list through a callback that records every click
 * and dismiss into one list. It checks how the rows are coloured, then shows that picking a row
 * closes the dialog without reporting a dismiss, while dismiss() does report one. The second test
 * opens the data web panel in landscape and then in portrait, and checks the URL it loads and
 * where its panel sits.
 */
package com.branovel.branovel.dialog;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.R;
import com.branovel.branovel.util.DisplayUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class RoomDialogsTest extends AppTest {

    /**
     * Advances the main looper's clock by ms and runs whatever falls due; idle(0) runs only tasks
     * already due, such as a pending show transaction.
     */
    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void clarityPickAndDismissReachTheCallback() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        final List<String> calls = new ArrayList<>();
        final String[] items = {"超清", "流畅"};
        BaseListDialogFragment.ListDialogCallback callback = new BaseListDialogFragment.ListDialogCallback() {
            public int getItemCount() { return items.length; }
            // Only position 1 reports enabled, and the checks below expect that row drawn in the
            // accent colour and row 0 in white.
            public boolean isItemEnabled(int position) { return position == 1; }
            public CharSequence getItemTitle(int position) { return items[position]; }
            public void onClick(int position) { calls.add("click " + items[position]); }
            public void onDismiss() { calls.add("dismiss"); }
        };
        VideoClarityListDialog dialog = new VideoClarityListDialog();
        dialog.setListener(callback);
        dialog.show(activity.getSupportFragmentManager(), "VideoClarityListDialog");
        idle(0);
        ListView list = dialog.getView().findViewById(R.id.lvValue);
        TextView current = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("流畅", current.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.colorAccent), current.getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.white), ((TextView) list.getAdapter().getView(0, null, list)).getCurrentTextColor());

        // Clicks row 0 with no view and id 0; the callback records "click 超清", and after 300 ms of
        // looper time the dialog is no longer added.
        list.performItemClick(null, 0, 0);
        idle(300);
        assertFalse(dialog.isAdded());

        // Closed with Back, which goes through dismiss().
        VideoClarityListDialog again = new VideoClarityListDialog();
        again.setListener(callback);
        again.show(activity.getSupportFragmentManager(), "VideoClarityListDialog");
        idle(0);
        again.dismiss();
        idle(300);
        // One click and one dismiss: closing through a row click added no dismiss entry, only the
        // explicit dismiss() on the second dialog did.
        assertEquals("[click 超清, dismiss]", calls.toString());
        assertFalse(again.isAdded());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void matchDataPanelSlidesInWithinTheFullScreen() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // The screen is a 640 by 360 dp landscape, from the qualifiers above.
        DataWebFragmnetDialog.show(activity, "http://m.webapp.example/data/1.html");
        idle(300);
        DataWebFragmnetDialog dialog = (DataWebFragmnetDialog) activity.getSupportFragmentManager().findFragmentByTag("DataWebFragmnetDialog");
        WebView web = dialog.getView().findViewById(R.id.wvData);
        assertEquals("http://m.webapp.example/data/1.html", shadowOf(web).getLastLoadedUrl());
        View panel = dialog.getView().findViewById(R.id.flContent);
        int width = DisplayUtil.getScreenWidth(activity), height = DisplayUtil.getScreenHeight(activity);
        // The panel is a square as wide as the screen is high, set against the right edge: on a
        // 640 by 360 screen its width is 360 and its x is 640 - 360 = 280, in the units
        // DisplayUtil returns.
        assertEquals(height, panel.getLayoutParams().width);
        assertEquals(width - height, panel.getX(), 0.5f);

        dialog.dismiss();
        idle(300);
        assertFalse(dialog.isAdded());

        // on a portrait screen the square is as wide as the screen and stays on it
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port");
        activity = Robolectric.setupActivity(FragmentActivity.class);
        DataWebFragmnetDialog.show(activity, "http://m.webapp.example/data/1.html");
        idle(300);
        panel = activity.getSupportFragmentManager().findFragmentByTag("DataWebFragmnetDialog").getView().findViewById(R.id.flContent);
        assertEquals(DisplayUtil.getScreenWidth(activity), panel.getLayoutParams().width);
        assertEquals(0, panel.getX(), 0.5f);
    }
}
