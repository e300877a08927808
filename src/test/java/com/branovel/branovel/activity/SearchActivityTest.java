/*
 * Drives the search screen in Robolectric against the stub server that it inherits from AppTest.
 * The helpers open the activity, read view text, type a keyword and fire the keyboard's search
 * action, and collect the recent-search chips from the flow layout. The first test checks the
 * request that is sent, the result grid, opening a room and the message shown when nothing is
 * found. The second checks the input filter. The third checks chip order across launches,
 * searching again from a chip, FlowLayout touch edge cases in edit mode, and clearing the history
 * through a confirm dialog.
 */
package com.branovel.branovel.activity;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.R;
import com.branovel.branovel.view.FlowLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchActivityTest extends AppTest {

    static SearchActivity open() {
        // setup() takes the activity through create, start and resume, so views and listeners
        // exist when this returns.
        return Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity a, int id) {
        // Looks the id up from the decor view, so any view in the window can be found, not only
        // those in the content view.
        return text(a.getWindow().getDecorView(), id);
    }

    /** Types the key and presses the keyboard's search key, then waits for the answer. */
    void search(SearchActivity a, String key) throws Exception {
        // Without clearing, requests from an earlier search would satisfy the wait condition below
        // at once.
        server.clearRequests();
        EditText input = a.findViewById(R.id.etSearch);
        input.setText(key);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // isShown is false while the view or any of its ancestors is hidden, so this waits until a
        // request has arrived and the loading indicator has gone.
        waitFor(() -> !server.requests().isEmpty() && !a.findViewById(R.id.ivLoading).isShown());
    }

    /**
     * Returns the chip texts in child order, which the assertions treat as most recent first.
     */
    static List<String> chips(SearchActivity a) {
        ViewGroup flow = a.findViewById(R.id.flView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < flow.getChildCount(); i++) out.add(((TextView) flow.getChildAt(i)).getText().toString());
        return out;
    }

    @Test
    public void searchShowsRoomsOpensOneAndSaysWhenNothingFound() throws Exception {
        SearchActivity a = open();
        GridView grid = a.findViewById(R.id.gvLive);
        search(a, "英超");
        StubServer.Rec rec = server.requests().get(0);
        assertEquals("POST /api/v1/search 英超", rec.method + " " + rec.path + " " + rec.params.get("keywords"));
        assertEquals("关于 英超 的搜索结果", text(a, R.id.tvSearchResult));
        assertEquals(1, grid.getAdapter().getCount());
        // The grid creates child views only on a layout pass, and idling the main looper lets that
        // pass run so that getChildAt(0) returns a card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View card = grid.getChildAt(0);
        assertEquals("曼城vs利物浦 英超焦点战 解说老李 足球-英超 12580", text(card, R.id.tvLiveName) + " "
                + text(card, R.id.tvAnchor) + " " + text(card, R.id.tvSportsType) + " " + text(card, R.id.tvPeopleNum));
        card.performClick();
        android.content.Intent room = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Clicking a card starts LiveDetailsActivity and passes the card's room number in the
        // "room_num" extra.
        assertEquals(LiveDetailsActivity.class.getName() + " 1001", room.getComponent().getClassName() + " " + room.getStringExtra("room_num"));

        search(a, "棒球");
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals("没有搜索到关于“棒球”的内容", text(a, R.id.tvErrorText1));
        // When a search finds nothing, the grid empties, the error text quotes the keyword, the
        // track button is GONE and the new keyword goes in front of the older chip.
        assertEquals(View.GONE, a.findViewById(R.id.btnTrackProgress).getVisibility());
        assertEquals(Arrays.asList("棒球", "英超"), chips(a));

        a.findViewById(R.id.tvClose).performClick();
        // The close control finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void keywordKeepsOnlyCjkLettersAndDigits() {
        EditText input = open().findViewById(R.id.etSearch);
        input.setText("ab c!中文-12");
        // The filter drops the space, '!' and '-': "ab c!中文-12" becomes "abc中文12", which is 7
        // chars, and the cursor sits at the end, index 7.
        assertEquals("abc中文12", input.getText().toString());
        assertEquals(7, input.getSelectionEnd());
    }

    @Test
    public void chipsMostRecentFirstAcrossLaunchesSearchAgainAndClear() throws Exception {
        SearchActivity a = open();
        // With no saved history, the whole recent-search block is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.rlLately).getVisibility());
        search(a, "a1");
        search(a, "b2");
        search(a, "c3");
        // Searching "a1" again moves it to the front instead of adding a duplicate: a1, b2, c3, a1
        // gives a1, c3, b2.
        search(a, "a1");
        assertEquals(Arrays.asList("a1", "c3", "b2"), chips(a));

        SearchActivity again = open();
        // A fresh activity shows the same chips, so the history outlives the activity instance.
        assertEquals(Arrays.asList("a1", "c3", "b2"), chips(again));
        server.clearRequests();
        ((ViewGroup) again.findViewById(R.id.flView)).getChildAt(2).performClick();
        waitFor(() -> !server.requests().isEmpty());
        assertEquals("b2", server.requests().get(0).params.get("keywords"));
        assertEquals("b2", text(again, R.id.etSearch));
        // Child 2 is "b2". Clicking it searches that word, puts it in the input and moves it to
        // the front: b2, a1, c3.
        assertEquals(Arrays.asList("b2", "a1", "c3"), chips(again));

        // 编辑模式：拖动被取消即结束；按在上内边距里不在任何词上
        FlowLayout flow = again.findViewById(R.id.flView);
        flow.editMode = true;
        // editMode is set directly, so the wait gives the relayout and the chip move animation
        // time to finish before positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // 重排后的布局与移动动画走完
        float x = flow.getChildAt(0).getX() + 5, y = flow.getChildAt(0).getY() + 5;
        assertTrue(flow.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)));
        // Holds the press past the long-press timeout before moving, and the CANCEL that follows
        // must end the drag without a drop.
        Thread.sleep(ViewConfiguration.getLongPressTimeout());
        assertTrue(flow.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0)));
        flow.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, y, 0));
        flow.editMode = false;
        // Outside edit mode the layout does not intercept moves, so the chips get their own
        // touches.
        assertFalse(flow.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0)));
        flow.editMode = true;
        // A top padding of 30 puts y = 10 inside the padding, above every chip, so a DOWN there is
        // not consumed.
        flow.setPadding(0, 30, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(flow.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0)));
        flow.editMode = false;
        // None of the edit-mode gestures changed the chip order.
        assertEquals(Arrays.asList("b2", "a1", "c3"), chips(again));

        again.findViewById(R.id.ivDelete).performClick();
        // In this dialog btn1 cancels and keeps all 3 chips, while btn2 clears them.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick(); // 取消
        assertEquals(3, chips(again).size());
        again.findViewById(R.id.ivDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn2).performClick(); // 确定
        assertEquals(View.GONE, again.findViewById(R.id.rlLately).getVisibility());
        // The clear is stored, so a new launch also shows no history block.
        assertEquals(View.GONE, open().findViewById(R.id.rlLately).getVisibility());
    }
}
