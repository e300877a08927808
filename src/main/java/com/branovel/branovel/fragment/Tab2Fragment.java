/*
 * Match tab that fetches all matches once and posts the raw dated list on EventBus. It then splits
 * every match into four lists by type and hands each list to its page. Each Label holds its page
 * fragment and, in tag, its latest list, and errorMessage keeps the last failure, so pages built
 * after a load are seeded from them in getItem. Loads start on first setup, on pull refresh and on
 * an EventBus message carrying GET_MATCH_DATA_ACTION. Fixed label indexes 0 to 3 tie each list to
 * its tab.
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
import com.branovel.branovel.callback.MatchListListener;
import com.branovel.branovel.model.EvenbusMessage;
import com.branovel.branovel.model.Label;
import com.branovel.branovel.model.MatchDate;
import com.branovel.branovel.model.MatchInfo;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.view.HorizontalTabBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Tab2Fragment extends BaseFragmnet {
    /**
     * Posted after each successful load with the unsplit List of MatchDate as its payload.
     */
    public static final String MATCH_DATA_ACTION = Tab2Fragment.class.getName() + ".ACTION_MATCH_DATA";
    /**
     * Posting this action makes getMatchData start a new load.
     */
    public static final String GET_MATCH_DATA_ACTION = Tab2Fragment.class.getName() + ".ACTION_GET_MATCH_DATA";

    View titleView;
    View tabTypeView;

    ImageView searchView;

    ViewPager viewPager;
    HorizontalTabBar<Label> tabView;

    SmartRefreshLayout refreshLayout;

    MatchPagerAdapter pagerAdapter;

    List<Label> labels = new ArrayList<>();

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
        viewPager = root.findViewById(R.id.mRacesViewPager);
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
        // This order must match handleMatches: index 0 is all, 1 football, 2 basketball and 3
        // other.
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
                // Pages are told about the pull refresh before the new load starts.
                for (Label label : labels) {
                    if (label.fragment != null && label.fragment instanceof MatchListListener) {
                        ((MatchListListener) label.fragment).onPullRefresh();
                    }
                }
                loadMatchData();
            }
        });
    }

    @Override
    public void initListeners(View root) {
        pagerAdapter = new MatchPagerAdapter(getChildFragmentManager());
        // With a limit of 5 and four pages, every page is built and kept once the pager lays out.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(pagerAdapter);

        tabView.setTabs(labels);
        pagerAdapter.notifyDataSetChanged();

        loadMatchData();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_tab2;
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

    public void loadMatchData() {
        for (Label label : labels) {
            // Existing pages refresh their load state before a new load begins.
            if (label.fragment != null && label.fragment instanceof MatchListListener) {
                ((MatchListListener) label.fragment).onLoadStateChanged();
            }
        }

        // Cleared so that pages built after a successful load are not given an old error.
        errorMessage = null;

        String url = UrlConfig.getBaseIP() + "v1/match_all.json";
        HttpManage.request(HttpManage.createApi().getMatch(url), Tab2Fragment.this, false, new HttpManage.ResultListener() {
            @Override
            public void success(Object result) {
                handleMatches((List<MatchDate>) result);
            }

            @Override
            public void error(int code, String message) {
                // Kept so that pages created later still receive the failure in getItem.
                errorMessage = message;
                for (Label label : labels) {
                    if (label.fragment != null && label.fragment instanceof MatchListListener) {
                        ((MatchListListener) label.fragment).onError(message);
                    }
                }
                // A failed load ends the pull-refresh animation at once, in the failed state.
                refreshLayout.finishRefresh(false);
            }

            public void handleMatches(List<MatchDate> matchDates) {
                // Posted before splitting, so subscribers get the matches grouped by date as they
                // arrived.
                EventBus.getDefault().post(new EvenbusMessage(MATCH_DATA_ACTION, matchDates));

                List<MatchInfo> allMatchInfos = new ArrayList<>();
                List<MatchInfo> footballMatchInfos = new ArrayList<>();
                List<MatchInfo> basketballMatchInfos = new ArrayList<>();
                List<MatchInfo> otherMatchInfos = new ArrayList<>();

                // Each match goes into the all list plus one type list: type "1" goes to
                // basketball, "2" to football, and anything else, null included, to other. For
                // example, one date holding types 1, 2 and 5 gives three matches in all and one in
                // each type list. An empty payload still sends four empty lists to the pages.
                for (MatchDate matchDate : matchDates) {
                    for (MatchInfo matchInfo : matchDate.data) {
                        if ("1".equals(matchInfo.match_type)) {
                            basketballMatchInfos.add(matchInfo);
                        } else if ("2".equals(matchInfo.match_type)) {
                            footballMatchInfos.add(matchInfo);
                        } else {
                            otherMatchInfos.add(matchInfo);
                        }
                        allMatchInfos.add(matchInfo);
                    }
                }

                // Lists are sent by fixed label index, which needs at least four labels. Existing
                // pages are cast to MatchListListener.
                if (labels.get(0).fragment != null) {
                    ((MatchListListener) labels.get(0).fragment).onResult(allMatchInfos);
                }
                if (labels.get(1).fragment != null) {
                    ((MatchListListener) labels.get(1).fragment).onResult(footballMatchInfos);
                }
                if (labels.get(2).fragment != null) {
                    ((MatchListListener) labels.get(2).fragment).onResult(basketballMatchInfos);
                }
                if (labels.get(3).fragment != null) {
                    ((MatchListListener) labels.get(3).fragment).onResult(otherMatchInfos);
                }

                // Stored after the pushes, so a page that getItem creates later receives the same
                // list through onResult.
                labels.get(0).tag = allMatchInfos;
                labels.get(1).tag = footballMatchInfos;
                labels.get(2).tag = basketballMatchInfos;
                labels.get(3).tag = otherMatchInfos;

                // A successful load ends the pull-refresh animation at once.
                refreshLayout.finishRefresh();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMatchData(EvenbusMessage message) {
        if (GET_MATCH_DATA_ACTION.equals(message.action)) {
            loadMatchData();
        }
    }

    class MatchPagerAdapter extends FragmentPagerAdapter {
        public MatchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Label label = labels.get(position);

            // A RacesListFragment is built only once per label; later calls return the cached page
            // and leave its arguments untouched.
            if (label.fragment == null) {
                RacesListFragment fragment = new RacesListFragment();
                fragment.setArguments(new Bundle());

                Bundle arguments = fragment.getArguments();
                arguments.putString("type", label.type);

                // Seeds the new page with label.tag, which stays null until the first successful
                // load, and with any kept error.
                fragment.onResult((List) label.tag);
                if (errorMessage != null) {
                    fragment.onError(errorMessage);
                }

                label.fragment = fragment;
            }

            return label.fragment;
        }

        @Override
        public int getCount() {
            return labels == null ? 0 : labels.size();
        }

        @Override
        public long getItemId(int position) {
            // The id names the page's fragment tag and falls back to the position when lxconfig_id
            // is null or does not parse as a long; for example, position 3 with no id gives 3.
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
