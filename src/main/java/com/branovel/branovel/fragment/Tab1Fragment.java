/*
 * Home tab that fetches one home data object and hands it to each of its four category pages. Each
 * Label holds a tab name, a type code and its page fragment, and loadHomeData, the pull-refresh
 * listener and the pager adapter all reach the pages through the labels list. The latest result
 * and error message are also kept in fields, so a page built after a load ends receives them in
 * getItem. A reload starts on first setup, on pull refresh and on an EventBus message carrying
 * HOME_DATA_ACTION.
 */
package com.branovel.branovel.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.branovel.branovel.R;
import com.branovel.branovel.activity.SearchActivity;
import com.branovel.branovel.base.BaseFragmnet;
import com.branovel.branovel.callback.HomeDataListener;
import com.branovel.branovel.model.EvenbusMessage;
import com.branovel.branovel.model.HomeData;
import com.branovel.branovel.model.Label;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.view.HorizontalTabBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home tab with four category pages. Home data is fetched once here and pushed to every page
 * implementing HomeDataListener.
 */
public class Tab1Fragment extends BaseFragmnet {
    /**
     * getHomeData checks for this action, and posting an EvenbusMessage with it reloads the home
     * data.
     */
    public static final String HOME_DATA_ACTION = Tab1Fragment.class.getName() + ".ACTION_EGET_HOME_DATA";

    View titleView;
    View tabTypeView;

    ImageView searchView;

    ViewPager viewPager;
    HorizontalTabBar<Label> tabView;

    SmartRefreshLayout refreshLayout;

    HomePagerAdapter pagerAdapter;

    List<Label> labels = new ArrayList<>();

    HomeData homeData;
    String errorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays registered from onCreate to onDestroy, for the fragment's whole life rather than
        // only while its view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initViews(View root) {
        refreshLayout = root.findViewById(R.id.viewRefreshLayout);
        viewPager = root.findViewById(R.id.mLiveViewPager);
        tabTypeView = root.findViewById(R.id.viewTabType);
        titleView = root.findViewById(R.id.flTitle);
        searchView = root.findViewById(R.id.ivSearch);
        // Needs tabTypeView and viewPager found above, because the tab bar is built on both.
        initTabs();
    }

    @Override
    public void initData() {
        labels.clear();

        labels = new ArrayList<>();
        // Four tabs in pager order: all, football with type 2, basketball with type 1, and other
        // with type 3.
        labels.add(new Label("全部", "0"));
        labels.add(new Label("足球", "2"));
        labels.add(new Label("篮球", "1"));
        labels.add(new Label("其他", "3"));
    }

    @Override
    public void initExtras() {
        super.initExtras();

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                for (Label label : labels) {
                    // Only pages that already exist and implement HomeDataListener are told; pages
                    // built later get the kept result in getItem instead.
                    if (label.fragment != null && label.fragment instanceof HomeDataListener) {
                        ((HomeDataListener) label.fragment).onPullRefresh();
                    }
                }
                loadHomeData();
            }
        });
    }

    @Override
    public void initListeners(View root) {
        // A limit of 5 is more than the three neighbours any of four pages can have, so every page
        // is built and kept once the pager lays out.
        viewPager.setOffscreenPageLimit(5);
        pagerAdapter = new HomePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // Tabs are built from whatever labels holds at this point, and the notify call makes the
        // pager read the count again.
        tabView.setTabs(labels);
        pagerAdapter.notifyDataSetChanged();

        loadHomeData();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_tab1;
    }

    public void initTabs() {
        tabView = new HorizontalTabBar<Label>(tabTypeView, viewPager);
        tabView.setNormalColor(Color.parseColor("#FFD5B2"));
        tabView.setSelectedColor(Color.parseColor("#ffffff"));
        tabView.setIndicatorVisible(false);
        tabView.setOnSetTextListener(new HorizontalTabBar.TextFormatter<Label>() {
            @Override
            public CharSequence format(Label data) {
                if (data != null) {
                    return data.name;
                }
                return "";
            }
        });
    }

    public void loadHomeData() {
        for (Label label : labels) {
            if (label.fragment != null && label.fragment instanceof HomeDataListener) {
                ((HomeDataListener) label.fragment).onLoadStateChanged();
            }
        }

        String url = UrlConfig.getBaseIP() + "v1/index.json";
        // Cleared before the request, so a page built after a successful load is not handed an old
        // error.
        errorMessage = null;
        HttpManage.request(HttpManage.createApi().getHomeData(url), Tab1Fragment.this, false, new HttpManage.ResultListener() {
            @Override
            public void success(Object result) {
                setHomeData((HomeData) result);
            }

            @Override
            public void error(int code, String message) {
                errorMessage = message;

                for (Label label : labels) {
                    if (label.fragment != null && label.fragment instanceof HomeDataListener) {
                        ((HomeDataListener) label.fragment).onError(message);
                    }
                }

                finishRefresh(false);
            }

            public void setHomeData(HomeData homeData) {
                // Stops the pull-refresh animation, then stores the result before pushing it, so
                // getItem hands new pages the same data.
                finishRefresh(true);
                Tab1Fragment.this.homeData = homeData;
                for (Label label : labels) {
                    if (label.fragment != null && label.fragment instanceof HomeDataListener) {
                        ((HomeDataListener) label.fragment).onResult(Tab1Fragment.this.homeData);
                        ((HomeDataListener) label.fragment).onLoadStateChanged();
                    }
                }
            }
        });
    }

    public void finishRefresh(boolean success) {
        if (success) {
            refreshLayout.finishRefresh();
        } else {
            // On failure, the refresh header stays for 2000 ms in a failed state before it closes.
            refreshLayout.finishRefresh(2000, success);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getHomeData(EvenbusMessage message) {
        if (HOME_DATA_ACTION.equals(message.action)) {
            loadHomeData();
        }
    }

    class HomePagerAdapter extends FragmentPagerAdapter {
        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Label label = labels.get(position);

            // Each page is created once and cached in its label: position 0 gets LiveHomeFragment2
            // and every other position gets LiveListFragment.
            if (label.fragment == null) {
                Fragment fragment = null;

                if (position == 0) {
                    fragment = new LiveHomeFragment2();
                } else {
                    fragment = new LiveListFragment();
                }
                label.fragment = fragment;
            }

            Fragment fragment = label.fragment;

            // A new Bundle with the label's type replaces any earlier arguments each time getItem
            // runs.
            Bundle arguments = new Bundle();
            arguments.putString("type", label.type);
            fragment.setArguments(arguments);

            if (fragment instanceof HomeDataListener) {
                ((HomeDataListener) fragment).setType(label.type);
                if (homeData != null) {
                    ((HomeDataListener) fragment).onResult(homeData);
                }
                if (errorMessage != null) {
                    ((HomeDataListener) fragment).onError(errorMessage);
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return labels == null ? 0 : labels.size();
        }

        @Override
        public long getItemId(int position) {
            // The id names the page's fragment tag and falls back to the position when lxconfig_id
            // is null or does not parse as a long; for example, position 2 with no id gives 2.
            long itemId = position;

            try {
                if (labels.get(position).lxconfig_id != null) {
                    itemId = Long.parseLong(labels.get(position).lxconfig_id);
                }
            } catch (Exception ex) {
            }

            return itemId;
        }

        /**
         * A page the manager kept or restored comes back by its tag without getItem, so its label
         * is pointed at it here and results reach it.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            labels.get(position).fragment = fragment;
            return fragment;
        }

        /**
         * Leaves pages attached when the pager drops them, so each page fragment stays alive once
         * it is created.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        /**
         * Reporting every page as gone makes each notifyDataSetChanged rebuild the items, and
         * instantiateItem then points the labels at the fragments it finds.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }
}
