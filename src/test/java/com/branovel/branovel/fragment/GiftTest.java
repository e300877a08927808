/*
 * Checks the gift panels a room opens, and the banner overlay that plays gifts, inside the room
 * host set up by RoomHost.InRoom against the stub server. panel() opens the chat and taps its gift
 * icon to get the portrait panel, and select() taps a cell on the page the pager shows. gifts()
 * reads back every give_gift request as id x count, so the tests can tell what was actually sent
 * from what was only shown. The tests cover batching of repeated sends, balance checks and
 * refunds, login and "more rice" handling, a landscape strip asked for twice while the room saves
 * its state, and the overlay's queue of three banners.
 */
package com.branovel.branovel.fragment;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.branovel.branovel.R;
import com.branovel.branovel.activity.user.LoginActivity;
import com.branovel.branovel.dialog.GiftDialog;
import com.branovel.branovel.dialog.GiftHorizontalDialog;
import com.branovel.branovel.dialog.GiftPortraitDialog;
import com.branovel.branovel.dialog.TaskDialog;
import com.branovel.branovel.giftmatch.GiftManager;
import com.branovel.branovel.util.UserSession;
import com.branovel.branovel.view.GiftPlayLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.server.Db;
import stub.server.StubServer;

import static com.branovel.branovel.activity.MainScreenTest.requests;
import static com.branovel.branovel.activity.TaskActivityTest.login;
import static com.branovel.branovel.fragment.RoomHost.tap;
import static com.branovel.branovel.fragment.RoomHost.w;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gift panels as the room opens them, and the gift overlay. */
public class GiftTest extends RoomHost.InRoom {

    /**
     * Sets up the host and opens the chat only on the first call, so a second panel in the same
     * test reuses the room; it then taps the gift icon, waits for the portrait panel and runs 300
     * ms of the main looper before returning it.
     */
    GiftPortraitDialog panel() throws Exception {
        if (host == null) {
            host = controller.setup().get();
            host.openChat(im);
        }
        tap(host.chat.getView(), R.id.ivGift);
        waitFor(() -> host.find(GiftPortraitDialog.class) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return host.find(GiftPortraitDialog.class);
    }

    /** Taps the gift cell on the portrait panel's current page. */
    public static void select(GiftDialog dialog, int cell) {
        ViewPager pager = w(dialog).findViewById(R.id.viewPager);
        // The pager keeps several pages as children; the one whose left edge equals the scroll
        // offset is the page on screen, and cell indexes that page's RecyclerView children.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                ((RecyclerView) pager.getChildAt(i)).getChildAt(cell).performClick();
                break;
            }
        }
        // Lets the work posted by the click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static String balance(GiftDialog dialog) {
        return ((TextView) w(dialog).findViewById(R.id.tvTicketNum)).getText().toString();
    }

    List<String> gifts() {
        List<String> out = new ArrayList<>();
        // Each recorded give_gift request becomes gift_id x num, in the order sent, for example
        // 2x3.
        for (StubServer.Rec r : server.requests()) if (r.path.equals("/api/user/give_gift")) out.add(r.params.get("gift_id") + "x" + r.params.get("num"));
        return out;
    }

    @Test
    public void giftsAreShownAtOnceTakenFromTheBalanceAndSentInBatches() throws Exception {
        login("13800000001");
        GiftPortraitDialog dialog = panel();
        assertEquals("米粒: 120", balance(dialog));
        tap(w(dialog), R.id.btnSend);
        // Sending with nothing selected shows a toast.
        assertEquals("请选中一个礼物", ShadowToast.getTextOfLatestToast());

        // Chat rows are counted first so the rows the gifts add can be found by index.
        int n = host.chat.messages.size();
        select(dialog, 1);
        // Three sends of cell 1 at 5 each: 120 - 15 = 105, shown at once as one chat row with x3,
        // while nothing has reached the server yet.
        for (int i = 0; i < 3; i++) tap(w(dialog), R.id.btnSend);
        assertEquals("球迷小王加油x3", host.row(n));
        assertEquals("米粒: 105", balance(dialog));
        assertTrue(gifts().isEmpty());
        // another gift sends the pending batch at once
        select(dialog, 5);
        // Sending gift 6 after gift 2 sends the three gift-2 sends as one request, 2x3.
        tap(w(dialog), R.id.btnSend);
        waitFor(() -> gifts().size() == 1);
        assertEquals("[2x3]", gifts().toString());
        tap(w(dialog), R.id.btnSend);
        tap(w(dialog), R.id.btnSend);
        // Gift 6 costs 50: 105 - 50 - 50 = 5, so the third send is refused with a toast and the
        // balance stays 5.
        assertEquals("米粒不足", ShadowToast.getTextOfLatestToast());
        assertEquals("米粒: 5", balance(dialog));
        assertEquals("球迷小王奖杯x2", host.row(n + 1));

        // closing the panel sends what is pending; the own gift coming back is not listed again
        tap(w(dialog), R.id.viewBg);
        // The pending 6x2 goes out on close, and the stub server's balance reaches 5 as well.
        waitFor(() -> gifts().size() == 2 && Db.userByPhone("13800000001").ticket == 5);
        assertEquals("[2x3, 6x2]", gifts().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(host.find(GiftPortraitDialog.class));
        // Waits in real time, then runs the looper, before counting chat rows.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(n + 2, host.chat.messages.size());
    }

    @Test
    public void loginIsNeededARefusedGiftIsRefundedAndMoreRiceOpensTasks() throws Exception {
        GiftPortraitDialog dialog = panel();
        select(dialog, 1);
        tap(w(dialog), R.id.btnSend);
        // As a guest, sending opens LoginActivity and the panel closes.
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(host.find(GiftPortraitDialog.class));

        login("13800000001");
        // The server's balance is 3 while the panel still shows 120, so a send takes 5 locally
        // (120 to 115); the server's refusal puts it back to 120 with a toast naming the failed
        // gift.
        Db.userByPhone("13800000001").ticket = 3;
        GiftPortraitDialog again = panel();
        select(again, 1);
        tap(w(again), R.id.btnSend);
        assertEquals("米粒: 115", balance(again));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor(() -> "米粒: 120".equals(balance(again)));
        assertEquals("您有1个\"加油\"礼物发送失败,米粒不足", ShadowToast.getTextOfLatestToast());

        // "more rice" sends the pending gift; its refusal comes after the panel has gone
        tap(w(again), R.id.btnSend);
        w(again).findViewById(R.id.tvMoreTicket).performClick();
        // Dismissing without state saving and running the transaction at once removes the panel
        // before the refusal arrives.
        again.dismissAllowingStateLoss();
        host.getSupportFragmentManager().executePendingTransactions();
        // Polls the session user until the refund restores 120.
        waitFor(() -> UserSession.UserManager.getUserInfo().ticket == 120);
        assertEquals("您有1个\"加油\"礼物发送失败,米粒不足", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(host.find(GiftPortraitDialog.class));
        // More rice opened the task dialog.
        assertTrue(host.find(TaskDialog.class) != null);
    }

    @Test
    public void landscapeStripSendsAndTellsTheRoomWhenItCloses() throws Exception {
        login("13800000001");
        host = controller.setup().get();
        final boolean[] flushed = {false};
        // asked for twice while the list loads, the room saving its state meanwhile: one strip
        ReflectionHelpers.setStaticField(GiftManager.class, "cachedGiftList", null);
        GiftManager manager = new GiftManager(host);
        // The last lambda sets flushed, which the test later waits on together with the sent gift
        // after the strip closes.
        for (int i = 0; i < 2; i++) manager.showGiftDialog(host, RoomHost.ROOM, true, v -> false, () -> flushed[0] = true);
        // The room pauses and saves its state while both loads may still be running.
        controller.pause().saveInstanceState(new Bundle());
        // Both calls fetched the list, and a strip was added.
        waitFor(() -> requests(server, "/pub/gift_list_v1.json") == 2 && host.find(GiftHorizontalDialog.class) != null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        // Only one fragment stands after resume, so the second call did not add a second strip.
        assertEquals(1, host.getSupportFragmentManager().getFragments().size());
        GiftHorizontalDialog dialog = host.find(GiftHorizontalDialog.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // the room's listener keeps the strip open on "more rice"
        tap(w(dialog), R.id.tvMoreTicket);
        assertTrue(host.find(GiftHorizontalDialog.class) != null);

        ((RecyclerView) w(dialog).findViewById(R.id.rvGift)).getChildAt(0).performClick();
        // Runs the posted work of the cell click before sending.
        shadowOf(Looper.getMainLooper()).idle();
        tap(w(dialog), R.id.btnSend);
        // One gift of cost 1 from 120 leaves 119.
        assertEquals("119颗", balance(dialog));
        tap(w(dialog), R.id.viewBg);
        // Closing sends the one pending gift, 1x1, and runs the close callback.
        waitFor(() -> gifts().size() == 1 && flushed[0]);
        assertEquals("[1x1]", gifts().toString());
    }

    /**
     * Joins the texts of the overlay's children in child order, for example 123 for three banners.
     */
    static String texts(GiftPlayLayout layout) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) b.append(((TextView) layout.getChildAt(i)).getText());
        return b.toString();
    }

    @Test
    public void overlayShowsThreeBannersEachLeavingAfterItsDurationForTheNext() throws Exception {
        final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final GiftPlayLayout layout = new GiftPlayLayout(a);
        a.setContentView(layout);
        // The adapter builds each banner as a TextView, reusing a recycled one when given, and
        // supplies no enter or exit animators.
        layout.setAdapter(new GiftPlayLayout.GiftAdapter() {
            @Override
            public View createView(Object item, View recycled) {
                TextView view = recycled == null ? new TextView(a) : (TextView) recycled;
                view.setText(item.toString());
                return view;
            }

            @Override
            public Animator getEnterAnimator(View view) {
                return null;
            }

            @Override
            public Animator getExitAnimator(View view) {
                return null;
            }

            @Override
            public int getDuration(Object key) {
                // Banner 1 stays 300 ms and the others 60 s, so only banner 1 leaves within the
                // test.
                return "1".equals(key) ? 300 : 60000;
            }
        });
        // Four keys are queued but three show at once; 4 waits.
        for (String key : new String[]{"1", "2", "3", "4"}) layout.show(key);
        assertEquals("123", texts(layout));
        // Resuming lets the durations run: after 300 ms banner 1 leaves and 4 takes the freed
        // place, giving 234.
        layout.resume();
        waitFor(() -> texts(layout).equals("234"));
        layout.pause();
    }
}
