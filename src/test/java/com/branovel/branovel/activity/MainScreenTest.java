/*
 * Robolectric tests of the launcher and the main screen, plus static helpers that other screens'
 * tests reuse. launch runs the launcher until it has stored the API address and its two-second
 * delay has passed, then opens MainActivity from the intent it started. open records each
 * controller in launched, and closeAll, run after every test, destroys them all. until, text,
 * texts, click and pull drive and read the shown views through the main looper. requests counts
 * the stub server's hits on one path.
 */
package com.branovel.branovel.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.R;
import com.branovel.branovel.application.MainApplication;
import com.branovel.branovel.model.Const;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.util.UserSession.PrefsHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stub.server.ImServer;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher and the main screen; the helpers here drive the tabs' tests too.
 */
public class MainScreenTest extends AppTest {

    /**
     * Static so that helpers called from other test classes register their controllers here too;
     * closeAll empties it.
     */
    static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    /** The launcher run to its end: its 2 s pass, and the screen it opens is shown. */
    public static MainActivity launch() throws Exception {
        // setup() runs the launcher through create, start and resume, so its address lookup begins
        // at once.
        startActivity splash = Robolectric.buildActivity(startActivity.class).setup().get();
        // A stored address means the launcher's config request has finished, so advancing the
        // clock now reaches its delayed start.
        waitFor(() -> PrefsHelper.getInstance().getString(Const.SP_URL, null) != null);
        // Moving the looper clock two seconds runs the launcher's delayed start of the next
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        // Reusing the launcher's own intent gives MainActivity the same extras it would get in the
        // app.
        return open(Robolectric.buildActivity(MainActivity.class, next));
    }

    /** Shows the main screen, to be closed after the test (its tabs listen on the shared EventBus). */
    public static MainActivity open(ActivityController<MainActivity> controller) {
        launched.add(controller);
        return show(controller);
    }

    @After
    public void closeMain() {
        closeAll();
    }

    public static void closeAll() {
        // The calls follow the lifecycle order, so each screen unregisters from the shared bus
        // before the next test begins.
        for (ActivityController<MainActivity> c : launched) c.pause().stop().destroy();
        // Clearing the list keeps a later closeAll from destroying the same controllers a second
        // time.
        launched.clear();
    }

    /** Runs the main looper, its clock moving on (layout frames, delays), until the condition holds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // A wall-clock limit of 30 s; past it the assert below fails the test instead of hanging
        // it.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass moves the looper clock 20 ms so delayed posts run. The short real sleep
            // lets background network threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // A further 50 ms runs work posted just after the condition became true, such as a layout
        // pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The bottom bar's button of the tab. */
    public static View bar(MainActivity main, int index) {
        // A tab's index is its child position in the bar.
        return main.tabBar.getChildAt(index);
    }

    public static Fragment tab(MainActivity main, int index) {
        // Fragments are added under the tag "tab" plus the index, so a tab that was never added
        // gives null.
        return main.getSupportFragmentManager().findFragmentByTag("tab" + index);
    }

    /** The shown TextView under root with this text, or null. */
    public static TextView text(View root, String text) {
        // isShown also checks the ancestors, so a hidden subtree is skipped as a whole.
        if (!root.isShown()) return null;
        // Only a match of the whole text counts, not a substring.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the nearest view, from v up, that has a click listener. */
    public static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // Idling afterwards runs whatever the click posted, such as fragment transactions or
        // activity starts.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Texts on the screen under root, top to bottom, left to right. */
    public static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, views);
        // Each position is read once before sorting, so the comparator never asks the views again.
        // For example, (50,40) sorts before (0,100) because its y is smaller; on equal y the
        // smaller x goes first.
        final Map<TextView, int[]> at = new HashMap<>();
        for (TextView v : views) {
            int[] xy = new int[2];
            v.getLocationOnScreen(xy);
            at.put(v, xy);
        }
        Collections.sort(views, (a, b) -> at.get(a)[1] != at.get(b)[1] ? at.get(a)[1] - at.get(b)[1] : at.get(a)[0] - at.get(b)[0]);
        List<String> out = new ArrayList<>();
        for (TextView v : views) out.add(v.getText().toString());
        return out;
    }

    private static void collect(View root, List<TextView> out) {
        if (!root.isShown()) return;
        // The view must have text and some part on screen; empty or clipped-off TextViews are left
        // out.
        if (root instanceof TextView && ((TextView) root).getText().length() > 0 && root.getGlobalVisibleRect(new Rect())) {
            out.add((TextView) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) collect(((ViewGroup) root).getChildAt(i), out);
        }
    }

    /** A pull down on the refresh layout, far enough to refresh. */
    public static void pull(View refreshLayout) {
        long t = SystemClock.uptimeMillis();
        float x = refreshLayout.getWidth() / 2f;
        // The drag starts 20 px down at mid-width. Ten moves, 20 ms and 80 px apart, reach y 820,
        // an 800 px pull, and the up event comes at 300 ms.
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int i = 1; i <= 10; i++) {
            refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 20 + i * 80, 0));
        }
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, 820, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static int requests(StubServer server, String path) {
        int n = 0;
        // Only exact path matches are counted.
        for (StubServer.Rec r : server.requests()) if (r.path.equals(path)) n++;
        return n;
    }

    @Test
    public void launcherSavesApiAddressAndOpensMainAfterTwoSeconds() throws Exception {
        // A different address is stored first, and the API object is built against it.
        PrefsHelper.getInstance().putString(Const.SP_URL, "https://a.confighost.example:83/").commit();
        HttpManage.createApi();
        startActivity splash = Robolectric.buildActivity(startActivity.class).setup().get();
        // The launcher replaces the stored address with the stub server's base.
        waitFor(() -> server.base().equals(PrefsHelper.getInstance().getString(Const.SP_URL, null)));
        // the address changed, so the API object is built again against it
        assertNull(HttpManage.mHttpApi);
        // At 1900 ms nothing has started yet; the next 100 ms reaches the two-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // the same address the next time: the API object is kept
        final Object api = HttpManage.createApi();
        // A second launch with the address unchanged; the wait below is for the second config
        // request in total.
        Robolectric.buildActivity(startActivity.class).setup();
        until(() -> requests(server, "/api.json") == 2);
        assertSame(api, HttpManage.mHttpApi);
    }

    @Test
    public void tabsSwitchByBarAndBroadcastChatBarOpensChat() throws Exception {
        MainActivity main = launch();
        MainApplication app = (MainApplication) main.getApplication();
        // The application keeps its activities by class name.
        assertSame(main, app.getActivityByName(MainActivity.class.getName()));
        assertFalse(tab(main, 0).isHidden());
        for (int i : new int[]{1, 3, 4}) assertTrue(tab(main, i).isHidden());
        // Tab 2 is never added because its bar button opens the chat instead.
        assertNull(tab(main, 2));

        click(bar(main, 1));
        assertTrue(tab(main, 0).isHidden());
        assertFalse(tab(main, 1).isHidden());
        assertTrue(bar(main, 1).isSelected());

        MainActivity.sendSwitchTabBroadcast(main, 3);
        // The broadcast reaches the screen only once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tab(main, 3).isHidden());
        assertTrue(tab(main, 1).isHidden());
        assertTrue(bar(main, 3).isSelected());

        // 2 is the chat bar: its room opens and the tab stays
        click(bar(main, 2));
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat bar opens room "1000".
        assertEquals("1000", chat.getStringExtra("roomnum"));
        assertFalse(tab(main, 3).isHidden());
        assertFalse(bar(main, 2).isSelected());

        main.bringAppToFront();
        Intent front = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        // The reorder flag brings the existing main screen forward instead of creating a new one.
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    /**
     * The README's start command: the stub servers and the launcher; the screen it reaches is left
     * as target/start-screen.png and its texts are printed.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h740dp")
    public void startScreen() throws Exception {
        // The IM stub runs on port 3111 for this test only and is stopped in finally even when an
        // assertion fails.
        ImServer im = ImServer.start(3111);
        try {
            final MainActivity main = launch();
            // the home's match strip, filled at start by the app itself: teams and scores
            until(() -> {
                // The strip is filled after the home's own request returns, so the test polls
                // until both the team name and the score are shown.
                View strip = main.findViewById(R.id.rlMatch);
                return strip != null && text(strip, "曼城") != null && text(strip, "2") != null;
            });
            View root = main.getWindow().getDecorView();
            // NATIVE graphics mode and the fixed 360x740 dp qualifiers let the decor view really
            // draw at a known size.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            List<String> shown = texts(root);
            System.out.println("start: " + main.getClass().getSimpleName() + " -> " + png.getAbsolutePath());
            System.out.println("start: the screen shows " + shown);
            assertTrue(png.length() > 0);
            // containsAll checks that these labels are present in any order.
            assertTrue(shown.containsAll(java.util.Arrays.asList("全部", "热门", "曼城vs利物浦 英超焦点战", "首页", "我的")));
        } finally {
            im.stop();
        }
    }
}
