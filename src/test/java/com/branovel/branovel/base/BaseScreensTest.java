package com.branovel.branovel.base;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.R;
import com.branovel.branovel.activity.user.LoginActivity;
import com.branovel.branovel.model.Const;
import com.branovel.branovel.util.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BaseScreensTest extends AppTest {

    public static class ListScreen extends BaseTitleListActivity2 {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void initViews() {
            super.initViews();
            calls.add("views");
            setTitle("列表");
        }

        @Override
        protected void handleIntent(Intent intent) {
            calls.add("intent");
        }

        @Override
        protected void initData() {
            calls.add("data");
        }

        @Override
        protected void initExtras() {
            calls.add("extras");
        }

        @Override
        protected void initListeners() {
            super.initListeners();
            calls.add("listeners");
        }

        @Override
        public void onLayoutReady() {
            calls.add("layout " + (listView.getWidth() > 0));
        }

        @Override
        public void onRightClick(View view) {
            calls.add("right");
        }

        @Override
        public void onShareReported() {
            calls.add("shared");
        }

        @Override
        public int getCount2() {
            return 3;
        }

        @Override
        public View getView2(int position, View convertView, ViewGroup parent) {
            return convertView != null ? convertView : new TextView(this);
        }

        @Override
        public void refreshData() {
        }
    }

    public static class ListPage extends BaseListFragment2 {
        final List<String> calls = new ArrayList<>();

        @Override
        public void initViews(View root) {
            super.initViews(root);
            calls.add("views " + (listView != null));
        }

        @Override
        public void initData() {
            calls.add("data");
        }

        @Override
        public void initExtras() {
            calls.add("extras");
        }

        @Override
        public void initListeners(View root) {
            calls.add("listeners");
        }

        @Override
        public int getCount3() {
            return 2;
        }

        @Override
        public View getView3(int position, View convertView, ViewGroup parent) {
            return convertView != null ? convertView : new TextView(getActivity());
        }

        @Override
        public void refreshData() {
        }
    }

    @Test
    public void hooksRunInOrderAndTheTitleBarAndStackWork() throws Exception {
        ActivityController<ListScreen> controller = Robolectric.buildActivity(ListScreen.class).setup();
        ListScreen screen = controller.get();
        waitFor(() -> screen.calls.size() == 6);
        assertEquals(Arrays.asList("views", "intent", "data", "extras", "listeners", "layout true"), screen.calls);
        assertEquals("列表", screen.titleText.getText().toString());
        assertEquals(3, screen.listView.getAdapter().getCount());
        assertTrue(screen.application.activityStack.contains(screen));

        screen.setTitleBarWithText("米粒", 0, "明细");
        screen.rightText.performClick();
        assertEquals("right", screen.calls.get(6));
        screen.findViewById(R.id.ivTitleBack).performClick();
        assertTrue(screen.isFinishing());

        controller.destroy();
        assertTrue(screen.getCompositeDisposable().isDisposed());
        assertFalse(screen.application.activityStack.contains(screen));

        ListPage page = new ListPage();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        assertEquals(Arrays.asList("views true", "data", "extras", "listeners"), page.calls);
        assertEquals(2, page.listView.getAdapter().getCount());
    }

    @Test
    public void isLoginOpensLoginWhenNobodyIsLoggedInAndShareIsReported() throws Exception {
        ListScreen screen = Robolectric.buildActivity(ListScreen.class).setup().get();
        assertTrue(screen.isLogin());
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.reportShare();

        UserSession.PrefsHelper.getInstance().putString(Const.SP_USER_DATA, "{\"uuid\":\"7c9e6679f3a94b1d8e2a5b3c4d5e6f01\"}").apply();
        assertFalse(screen.isLogin());
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen.reportShare();
        waitFor(() -> screen.calls.contains("shared"));
        assertEquals(1, server.requests().size());
        assertEquals("/api/share/7c9e6679f3a94b1d8e2a5b3c4d5e6f01", server.requests().get(0).path);
    }
}
