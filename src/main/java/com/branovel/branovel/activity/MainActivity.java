/*
 * Shows the four page fragments in one container and switches between them with hide and show, so
 * each page keeps its state while hidden. initData adds each page under the tag "tab" plus its
 * index, or reuses a restored one, and hides them all. initListeners then wires bar child i to
 * selectTab(i), registers the switch-tab receiver and shows page 0. Index 2 has no page, so
 * choosing it opens the chat screen instead. Other screens switch pages with
 * sendSwitchTabBroadcast, which has effect only between initListeners and onDestroy, while the
 * receiver is registered.
 */
package com.branovel.branovel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseActivity;
import com.branovel.branovel.fragment.Tab1Fragment;
import com.branovel.branovel.fragment.Tab2Fragment;
import com.branovel.branovel.fragment.TabFollowFragment;
import com.branovel.branovel.fragment.TabMeFragment;

/**
 * 主页：底部栏 0 首页、1 赛程、2 聊球（打开聊天室）、3 关注、4 我的。
 * 各页启动时一起加入同一个容器，用 hide / show 切换（首页的赛程条靠赛程页加载后发出的数据）。
 */
public class MainActivity extends BaseActivity {

    public static final String SWITCH_TAB_ACTION = MainActivity.class.getName() + ".SWITCH_TAB_ACTION";
    public static final String EXTRA_TAB_INDEX = "index";

    ViewGroup tabBar;
    /**
     * One slot per bottom bar button; slot 2 stays null, and selectTab reads that null as the chat
     * entry.
     */
    Fragment[] tabs = new Fragment[5];
    /**
     * -1 means no page is shown yet, so the first selectTab has nothing to hide.
     */
    int currentTab = -1;

    BroadcastReceiver switchTabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra falls back to page 0; the index must be within 0..4, because
            // selectTab indexes the tabs array directly.
            selectTab(intent.getIntExtra(EXTRA_TAB_INDEX, 0));
        }
    };

    /**
     * 切换主页的页面（首页“更多赛程” → 1，我的“关注” → 3）
     */
    public static void sendSwitchTabBroadcast(Context context, int index) {
        Intent intent = new Intent(SWITCH_TAB_ACTION);
        intent.putExtra(EXTRA_TAB_INDEX, index);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {
        tabBar = findViewById(R.id.llTab);
    }

    @Override
    protected void initData() {
        FragmentManager fm = getSupportFragmentManager();
        // New instances are built every time but are used only where the fragment manager has no
        // restored page under the same tag; the null at index 2 keeps that slot empty.
        Fragment[] created = {new Tab1Fragment(), new Tab2Fragment(), null, new TabFollowFragment(), new TabMeFragment()};
        FragmentTransaction transaction = fm.beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            if (created[i] == null) continue;
            // 重建时沿用系统恢复的页面
            tabs[i] = fm.findFragmentByTag("tab" + i);
            if (tabs[i] == null) {
                tabs[i] = created[i];
                transaction.add(R.id.flContent, tabs[i], "tab" + i);
            }
            // Restored pages are hidden too, so after recreation only the page chosen by
            // selectTab(0) is visible.
            transaction.hide(tabs[i]);
        }
        // commitNow applies the adds before initListeners calls selectTab, which shows a page that
        // must already be in the container.
        transaction.commitNow();
    }

    @Override
    protected void initListeners() {
        // Bar child i maps to page i, so the bar's children must be in the same order as the tabs
        // array.
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            final int index = i;
            tabBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(switchTabReceiver, new IntentFilter(SWITCH_TAB_ACTION));
        selectTab(0);
    }

    public void selectTab(int index) {
        // This check comes before the currentTab test, so tapping chat always opens the chat
        // screen and changes neither the shown page nor the selected button.
        if (tabs[index] == null) {
            // 聊球没有页面，打开聊天室
            ChatActivity.start(this, "1000", null, null);
            return;
        }
        // Reselecting the shown page does nothing, and the bar state also stays as it is.
        if (index == currentTab) return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentTab >= 0) transaction.hide(tabs[currentTab]);
        // commitAllowingStateLoss lets a switch that arrives after the state was saved still
        // apply, where a plain commit would throw.
        transaction.show(tabs[index]).commitAllowingStateLoss();
        currentTab = index;
        // Only the button at index is marked selected; the chat button never is, because index 2
        // returns earlier.
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabBar.getChildAt(i).setSelected(i == index);
        }
    }

    /**
     * 从直播间回到主页（直播间转为小窗或画中画时）
     */
    public void bringAppToFront() {
        Intent intent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings the existing instance forward rather than creating another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in initListeners.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(switchTabReceiver);
        super.onDestroy();
    }
}
