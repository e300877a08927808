/*
 * Builds a live-streaming home list. It has one header row holding a banner carousel and a
 * horizontal strip of up to six matches, then, for each of the four categories that has streams, a
 * title row and its stream cards in a two-column grid. Home data comes in through onResult and
 * onError, and match lists come in through EventBus messages. Both paths end in
 * onLoadStateChanged, which shows loading, an error or nothing, and then refreshes the list.
 * LiveAdapter turns each flat list position into the header, a category or a stream by walking
 * liveTypes in order.
 */
package com.branovel.branovel.fragment;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.branovel.branovel.R;
import com.branovel.branovel.activity.LiveDetailsActivity;
import com.branovel.branovel.activity.MainActivity;
import com.branovel.branovel.activity.WebActivity;
import com.branovel.branovel.adapter.DefaultViewHolder;
import com.branovel.branovel.base.BaseFragmnet;
import com.branovel.branovel.callback.HomeDataListener;
import com.branovel.branovel.model.Banner;
import com.branovel.branovel.model.EvenbusMessage;
import com.branovel.branovel.model.HomeData;
import com.branovel.branovel.model.LiveInfo;
import com.branovel.branovel.model.LiveType;
import com.branovel.branovel.model.MatchDate;
import com.branovel.branovel.model.MatchInfo;
import com.branovel.branovel.model.MatchScore;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.DateUtil;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.util.MatchScoreManager;
import com.branovel.branovel.view.LoadingErrorHelper;
import com.branovel.branovel.view.banner.HomeBannerPager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 直播首页2
 */
public class LiveHomeFragment2 extends BaseFragmnet implements HomeDataListener<HomeData> {
    RecyclerView recyclerView;
    /**
     * Created when the header row's view holder is created and replaced by setupBanner. It stays
     * null until then, so callers check it first.
     */
    HomeBannerPager bannerController;
    /**
     * onResult clears and refills this list rather than replacing it. The same instance is handed
     * to the pager in setupBanner, and the pager is reloaded after each refill.
     */
    List<Banner> banners;
    /**
     * Holds four categories in a fixed order, each with its own stream list. Every LiveAdapter
     * position lookup walks this list, skipping categories whose list is null or empty.
     */
    List<LiveType> liveTypes;
    /**
     * Filled only from MATCH_DATA_ACTION messages and cut down to the first six entries.
     */
    List<MatchInfo> matches;
    /**
     * Stays null until the first onResult. onLoadStateChanged uses it to choose between the
     * loading or error state and the content.
     */
    HomeData homeData;
    LoadingErrorHelper errorView;
    /**
     * Holds the last error so it can be shown again. A retry or a pull refresh clears it.
     */
    String errorMessage;


    RecyclerView.Adapter adapter;
    /**
     * Created in setupMatchList when the header row is built, so it is null before then. For that
     * reason onEvent checks it before notifying.
     */
    MatchAdapter matchAdapter;


    @Override
    public int getLayoutId() {
        return R.layout.fragment_live_home2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering before posting the request lets a MATCH_DATA_ACTION message sent in reply
        // reach onEvent.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new EvenbusMessage(Tab2Fragment.GET_MATCH_DATA_ACTION, null));
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the destroyed fragment gets no more events.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /***
     * 首页轮播图回调
     */
    @Override
    public void onResult(HomeData data) {
        // Created here as well because a result may arrive before initData.
        if (banners == null) banners = new ArrayList<>();

        homeData = data;

        banners.clear();

        banners.addAll(data.banner);


        // After the first result, the four existing LiveType objects are kept and only their
        // stream lists are swapped. A list that is missing or has a different size is rebuilt from
        // scratch.
        if (liveTypes == null || liveTypes.size() != 4) {
            liveTypes = new ArrayList<>();
            liveTypes.add(new LiveType("热门", R.mipmap.icon_hot_en, R.mipmap.icon_hot, data.anchor.hot));

            liveTypes.add(new LiveType("足球", R.mipmap.icon_football_en, R.mipmap.icon_football, data.anchor.football));

            liveTypes.add(new LiveType("篮球", R.mipmap.icon_basketball_en, R.mipmap.icon_basketball, data.anchor.basketball));

            liveTypes.add(new LiveType("其他", R.mipmap.icon_other_en, R.mipmap.icon_other, data.anchor.other));

        } else {
            liveTypes.get(0).listLiveInfo = data.anchor.hot;
            liveTypes.get(1).listLiveInfo = data.anchor.football;
            liveTypes.get(2).listLiveInfo = data.anchor.basketball;
            liveTypes.get(3).listLiveInfo = data.anchor.other;


        }

        // The pager exists only once the header row has been created. If it is missing, the
        // header's creation sets it up from the already refilled banners.
        if (bannerController != null) bannerController.reload();

        // homeData is now non-null, so this hides the error view and redraws the whole list.
        onLoadStateChanged();
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    /***
     * 数据监听器
     */
    @Override
    public void setType(String type) {

    }

    /***
     * 首页轮播图的错误异常回调
     */
    @Override
    public void onError(String message) {
        // The error is kept so onLoadStateChanged can show it again once the view exists.
        errorMessage = message;
        // Before initViews has run, only the message is stored.
        if (errorView != null) errorView.showErrorWithIcon(message, R.mipmap.icon_no_network);

    }

    @Override
    public void initViews(View inflateView) {
        recyclerView = inflateView.findViewById(R.id.mRecyclerView);

        errorView = new LoadingErrorHelper(getActivity(), inflateView.findViewById(R.id.errorLayout));

    }

    /***
     * 初始化数据
     */
    @Override
    public void initData() {
        // Kept over a new view, so matches received earlier still fill the strip.
        if (matches == null) matches = new ArrayList<>();

        // The span lookup and the item decoration set up in initListeners both read this field.
        adapter = new LiveAdapter();

        if (banners == null) banners = new ArrayList<>();
    }

    @Override
    public void initExtras() {
        super.initExtras();

        // Retrying clears the saved error first, so onLoadStateChanged shows loading instead of the old
        // error until a new result arrives.
        errorView.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorMessage = null;

                // Asks for the home data again over EventBus.
                EventBus.getDefault().post(new EvenbusMessage(Tab1Fragment.HOME_DATA_ACTION, null));
            }
        });
    }

    @Override
    public void initListeners(View inflateView) {

        // Uses a two-column grid. The header (type 0) and category titles (type 1) span both
        // columns, and each stream card takes one.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);
                if (viewType == 0 || viewType == 1)
                    return 2;
                else
                    return 1;
            }
        });
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {  //设置间距
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                int position = recyclerView.getChildAdapterPosition(view);

                // A title row, and the row just above a title, get two-thirds of the global margin
                // below them; other rows get the full margin. The cast happens before the
                // division: with a 16px margin, 16 / 3 * 2 = 10px.
                if (adapter.getItemViewType(position) == 1 || adapter.getItemViewType(position + 1) == 1) {
                    outRect.bottom = (int) getResources().getDimension(R.dimen.global_margin) / 3 * 2;
                } else {
                    outRect.bottom = (int) getResources().getDimension(R.dimen.global_margin);
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Applies the current state right away, since a result or error may already have arrived.
        onLoadStateChanged();
    }

    @Override
    public void onPullRefresh() {
        errorMessage = null;
        // A loading view is shown only while nothing has loaded, so content already on screen
        // stays visible during a refresh.
        if (errorView != null && homeData == null) errorView.showLoading();
    }

    @Override
    public void onLoadStateChanged() {
        // There are three states: with no data and no error it shows loading, with no data but a
        // stored error it shows that error, and once data exists it hides the overlay.
        if (errorView != null) {
            if (homeData == null) {
                if (errorMessage == null) {
                    onPullRefresh();
                } else {
                    onError(errorMessage);
                }
            } else {
                errorView.hide();
            }
        }

        // The adapter is null until initData has run.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void setupBanner(View bannerView) {
        // A new header holder creates a new pager, so the old one is stopped first and its
        // auto-play does not keep running.
        if (bannerController != null) {
            bannerController.stop();
            bannerController = null;
        }

        bannerController = new HomeBannerPager(bannerView, banners);
        bannerController.setShowIndicator(true);
        bannerController.setAutoPlay(true);
        // Stores the controller on the banner view as its tag.
        bannerView.setTag(bannerController);
        bannerController.reload();
    }

    public void setupMatchList(RecyclerView matchListView) {
        // The match strip has a fixed height of 90dp.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dp2px(activity, 90));
        matchListView.setLayoutParams(layoutParams);

        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
        matchListView.setLayoutManager(lm);

        matchListView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                int adapterPosition = recyclerView.getChildAdapterPosition(view);

                // Each match item gets a 15dp gap on its left, the first one included.
                outRect.left = DisplayUtil.dp2px(getActivity(), 15);
            }
        });

        matchListView.setAdapter(matchAdapter = new MatchAdapter());
    }

    /***
     * 事件总线
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EvenbusMessage message) {
        // A score update only needs the strip redrawn, because bindItemView reads scores fresh
        // from MatchScoreManager.
        if (MatchScoreManager.matchScoreAction.equals(message.action)) {
            if (matchAdapter != null) {
                matchAdapter.notifyDataSetChanged();
            }
        } else if (Tab2Fragment.MATCH_DATA_ACTION.equals(message.action)) {
            // The list is cleared before the null check, so a null payload leaves no matches and
            // the match strip is hidden on the next bind. It can arrive before initData, so the
            // list is created here too.
            if (matches == null) matches = new ArrayList<>();
            matches.clear();

            // This is an unchecked cast, and the payload is expected to be a list of MatchDate
            // groups.
            List<MatchDate> datas = (List<MatchDate>) message.object;

            if (datas == null) {
                return;
            }

            // Flattens the groups in order, so matches keep their date order.
            for (MatchDate data : datas) {
                matches.addAll(data.data);
            }

            // Keeps the first six. With nine matches, indices 8, 7 and 6 are removed; removing
            // from the end keeps the lower indices valid.
            if (matches.size() > 6) {
                for (int i = matches.size() - 1; i >= 6; i--) {
                    matches.remove(i);
                }
            }

            // Rebinding the header redraws the strip and shows or hides it to match the new count.
            onLoadStateChanged();
        }
    }

    /**
     * Builds a flat list: position 0 is the header, and then each non-empty category adds one
     * title row followed by its streams.
     */
    class LiveAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because createItemView always returns a DefaultViewHolder.
            bindItemView((DefaultViewHolder) viewHolder, position);
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @NonNull
        public DefaultViewHolder createItemView(@NonNull ViewGroup parent, int viewType) {
            DefaultViewHolder viewHolder = null;

            View view = null;

            if (viewType == 0) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_live_home_banner, null);
                viewHolder = new DefaultViewHolder(view);

                // The pager and the match adapter are built once, when the header holder is
                // created, not on every bind. A later header bind therefore reuses the same
                // instances.
                setupBanner(viewHolder.findViewById(R.id.llBanner));

                setupMatchList(viewHolder.findViewById(R.id.rvMatch));
            } else if (viewType == 1) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_live_home_type, null);
                viewHolder = new DefaultViewHolder(view);
            } else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_live, null);
                viewHolder = new DefaultViewHolder(view);

                SimpleDraweeView ivImage = viewHolder.findViewById(R.id.ivImage);
                // The card is half of the screen width less three global margins (left, middle,
                // right), so two cards fit per row. The height is 16:9, multiplied before the
                // integer division: a width of 500 gives 500 * 9 / 16 = 281.
                int width = (int) (DisplayUtil.getScreenWidth(getActivity()) - getActivity().getResources().getDimension(R.dimen.global_margin) * 3) / 2;
                ivImage.setLayoutParams(new RelativeLayout.LayoutParams(width, width * 9 / 16));
            }

            return viewHolder;
        }

        public void bindItemView(@NonNull DefaultViewHolder viewHolder, int position) {
            int viewType = getItemViewType(position);

            if (viewType == 0) {
                // This depends on the pager and match adapter from createItemView having been made
                // for the header.
                bannerController.refreshCount();
                matchAdapter.notifyDataSetChanged();

                // Hides the whole strip when there are no matches, since MatchAdapter then reports
                // no items, not even the trailing tile.
                if (matches == null || matches.size() == 0) {
                    viewHolder.findViewAs(R.id.rlMatch, View.class).setVisibility(View.GONE);
                } else {
                    viewHolder.findViewAs(R.id.rlMatch, View.class).setVisibility(View.VISIBLE);
                }
            } else if (viewType == 1) {
                LiveType liveType = (LiveType) getItemAt(position);
                bindLiveType(viewHolder, liveType);
            } else if (viewType == 2) {
                LiveInfo liveInfo = (LiveInfo) getItemAt(position);
                // This is the stream's index within its category, which bindLiveInfo uses to pick
                // the column.
                int subPosition = getItemIndex(position);
                bindLiveInfo(viewHolder, liveInfo, subPosition);
            }
        }

        public void bindLiveType(DefaultViewHolder viewHolder, LiveType liveType) {
            ImageView ivAnchorRanking = viewHolder.findViewById(R.id.ivAnchorRanking);

            if ("热门".equals(liveType.name)) {
                ivAnchorRanking.setVisibility(View.VISIBLE);
                ivAnchorRanking.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebActivity.start(getActivity(), UrlConfig.RANK_URL, "排行榜");
                    }
                });
            } else {
                ivAnchorRanking.setVisibility(View.GONE);
            }
            TextView tvName = viewHolder.findViewById(R.id.tvName);

            tvName.setText(liveType.name);

            Drawable drawable = getResources().getDrawable(liveType.icon);
            Drawable drawableEngilsh = getResources().getDrawable(liveType.englishImage);

            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            drawableEngilsh.setBounds(0, 0, drawableEngilsh.getMinimumWidth(), drawableEngilsh.getMinimumHeight());

            tvName.setCompoundDrawables(drawable, null, drawableEngilsh, null);
        }

        public void bindLiveInfo(DefaultViewHolder viewHolder, final LiveInfo info, int position) {
            int padding = (int) getResources().getDimension(R.dimen.global_margin);
            // Titles span both columns, so each category's first card starts in the left column.
            // Even indices are left cards and get the full margin on the left; odd ones get half.
            // With a 16px margin that is 16px and 8px.
            if (position % 2 == 0) {
                viewHolder.itemView.setPadding(padding, 0, 0, 0);
            } else {
                viewHolder.itemView.setPadding(padding / 2, 0, 0, 0);
            }

            SimpleDraweeView ivImage = viewHolder.findViewAs(R.id.ivImage, SimpleDraweeView.class);
            ivImage.setImageURI(info.img);

            // live_type and match are joined with "-" when both are present: "A" and "B" give
            // "A-B". Only match gives "B", and neither gives "". The null checks keep the text
            // "null" out.
            String typeName = "" + (info.live_type == null ? "" : info.live_type);

            typeName = "".equals(typeName) ? typeName + (info.match == null ? "" : info.match) : typeName + (info.match == null ? "" : ("-" + info.match));

            viewHolder.findViewAs(R.id.tvSportsType, TextView.class).setText(typeName);
            viewHolder.findViewAs(R.id.tvAnchor, TextView.class).setText(info.nickname);
            viewHolder.findViewAs(R.id.tvLiveName, TextView.class).setText(info.title);
            // A missing count is shown as "0".
            viewHolder.findViewAs(R.id.tvPeopleNum, TextView.class).setText(info.count == null ? "0" : info.count);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the room by its number and passes the stream along.
                    LiveDetailsActivity.launch(v.getContext(), info.room_num, info);
                }
            });
        }

        /**
         * 根据当前下标获取实体
         */
        public Object getItemAt(Integer position) {
            // Position 0 is the header and has no item. Otherwise the walk skips empty categories:
            // position 0 within a block is its LiveType, and the next positions index its streams.
            // For example, take hot with 3 streams, football empty and basketball with 2. Then 6
            // becomes 5, hot takes 1 plus 3, leaving 1, football is skipped, and basketball gives
            // stream 0.
            if (position == 0)
                return null;

            position--;

            for (LiveType type : liveTypes) {
                if (type.listLiveInfo == null || type.listLiveInfo.size() == 0)
                    continue;

                if (position == 0)
                    return type;

                position--;

                if (position < type.listLiveInfo.size())
                    return type.listLiveInfo.get(position);

                position = position - type.listLiveInfo.size();
            }

            return null;
        }

        /**
         * Uses the same walk as getItemAt but returns the index within the category; the header,
         * titles and unmatched positions give 0. In the example above, 7 gives 1.
         */
        public int getItemIndex(Integer position) {
            if (position == 0)
                return 0;

            position--;

            for (LiveType type : liveTypes) {
                if (type.listLiveInfo == null || type.listLiveInfo.size() == 0)
                    continue;

                if (position == 0)
                    return 0;

                position--;

                if (position < type.listLiveInfo.size())
                    return position;

                position = position - type.listLiveInfo.size();
            }

            return 0;
        }

        @Override
        public int getItemCount() {
            // Counts one for the header plus, per non-empty category, one title and its streams.
            // In the example above that is 1 + 4 + 3 = 8.
            int size = 1;

            if (liveTypes != null) {
                for (LiveType type : liveTypes) {
                    if (type.listLiveInfo == null || type.listLiveInfo.size() == 0)
                        continue;

                    size++;
                    size += type.listLiveInfo.size();
                }
            }

            return size;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 0 for the header, 1 for titles and 2 for streams. The zero check runs before
            // empty categories are skipped. Within range this still returns 1 only at title rows,
            // because an empty category leaves the counter unchanged.
            if (position == 0)
                return 0;

            position--;

            if (liveTypes != null) {
                for (LiveType type : liveTypes) {
                    if (position == 0)
                        return 1;

                    if (type.listLiveInfo == null || type.listLiveInfo.size() == 0)
                        continue;

                    position--;
                    position = position - type.listLiveInfo.size();
                }
            }

            return 2;
        }
    }

    /**
     * Shows one card per entry in matches, followed by a trailing tile that leads to the full
     * schedule.
     */
    class MatchAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItemView((DefaultViewHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        public DefaultViewHolder createItemView(ViewGroup parent, int viewType) {
            View view = null;

            if (viewType == 0) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_home_match, null);

                // Two cards take the screen width minus 45dp, which is three 15dp gaps. For
                // example, 1080px at density 3 gives (1080 - 135) / 2 = 472px per card.
                int width = DisplayUtil.getScreenWidth(getActivity()) - DisplayUtil.dp2px(getActivity(), 45);
                view.setLayoutParams(new RecyclerView.LayoutParams(width / 2, RecyclerView.LayoutParams.MATCH_PARENT));

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The holder comes from the view tag set in createItemView, and its data
                        // is set during bind.
                        DefaultViewHolder viewHolder = (DefaultViewHolder) v.getTag();
                        MatchInfo info = (MatchInfo) viewHolder.getData();

                        // A match with no anchors only shows a toast. Otherwise it opens the first
                        // anchor's room without a LiveInfo.
                        if (info.list == null || info.list.size() == 0) {
                            showToast("暂无主播,请稍后再来");
                            return;
                        }

                        LiveDetailsActivity.launch(getActivity(), info.list.get(0).room_num, null);
                    }
                });
            } else {
                TextView textView = new TextView(getActivity());


                // This is a narrow 25dp column. setEms(1) keeps the label one character wide, so
                // it stacks vertically.
                textView.setLayoutParams(new RecyclerView.LayoutParams(DisplayUtil.dp2px(getActivity(), 25), RecyclerView.LayoutParams.MATCH_PARENT));
                textView.setText("更多赛程");
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(getResources().getColor(R.color.textcolor1));
                textView.setBackgroundResource(R.drawable.shape_rect_white_left_r4);
                textView.setEms(1);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks MainActivity to switch to tab index 1.
                        MainActivity.sendSwitchTabBroadcast(getActivity(), 1);
                    }
                });

                view = textView;
            }

            DefaultViewHolder viewHolder = new DefaultViewHolder(view);
            view.setTag(viewHolder);
            return viewHolder;
        }

        public void bindItemView(DefaultViewHolder viewHolder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                // Positions below matches.size() are match cards; getItemViewType routes the last
                // position to the tile.
                MatchInfo info = matches.get(position);

                viewHolder.findViewAs(R.id.tvLeague1, TextView.class).setText(info.title == null ? "" : info.title);
                viewHolder.findViewAs(R.id.tvHomeTeam1, TextView.class).setText(info.home_name == null ? "" : info.home_name);
                viewHolder.findViewAs(R.id.tvVisitingTeam1, TextView.class).setText(info.visiting_name == null ? "" : info.visiting_name);

                viewHolder.findViewAs(R.id.ivHomeLogo1, SimpleDraweeView.class).setImageURI(info.home_logo);
                viewHolder.findViewAs(R.id.ivVisitingLogo1, SimpleDraweeView.class).setImageURI(info.visiting_logo);

                // When no score is known for score_id yet, both scores show "-". They update on
                // matchScoreAction events.
                MatchScore score = MatchScoreManager.getInstance().getMatchScore(info.score_id);

                viewHolder.findViewAs(R.id.tvHomeScore1, TextView.class).setText(score == null ? "-" : score.home_score);
                viewHolder.findViewAs(R.id.tvVisitingScore1, TextView.class).setText(score == null ? "-" : score.visit_score);

                viewHolder.setData(info);


                // Appending "000" to the text multiplies the timestamp by 1000, so match_time is
                // taken as seconds and passed on as milliseconds.
                String time = DateUtil.formatTimestamp(info.match_time + "000", "MM月dd日 HH:mm");

                // A match on the current day shows a today prefix with only the time.
                if (DateUtil.isSameDay(info.match_time + "000", System.currentTimeMillis() + "")) {
                    time = "今天 " + DateUtil.formatTimestamp(info.match_time + "000", "HH:mm");
                }

                // Status "0" replaces the time with the live label, red text and an icon. The else
                // branch resets the color and icon because holders are recycled between matches.
                if ("0".equals(info.status)) {
                    time = "直播中";
                    viewHolder.findViewAs(R.id.tvTime1, TextView.class).setTextColor(Color.parseColor("#FF5F71"));

                    Drawable drawable = getResources().getDrawable(R.mipmap.icon_live_broadcast);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    viewHolder.findViewAs(R.id.tvTime1, TextView.class).setCompoundDrawables(drawable, null, null, null);
                    viewHolder.findViewAs(R.id.tvTime1, TextView.class).setCompoundDrawablePadding(DisplayUtil.dp2px(getActivity(), 3));
                } else {
                    viewHolder.findViewAs(R.id.tvTime1, TextView.class).setTextColor(getResources().getColor(R.color.textcolor3));
                    viewHolder.findViewAs(R.id.tvTime1, TextView.class).setCompoundDrawables(null, null, null, null);
                }

                viewHolder.findViewAs(R.id.tvTime1, TextView.class).setText(time);
            }
        }

        @Override
        public int getItemCount() {
            // With no matches the strip has no items at all. Otherwise it shows every match plus
            // one trailing tile.
            if (matches == null || matches.size() == 0) return 0;
            return matches.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Any position at or past the last match is the "more" tile (type 1).
            if (matches == null) return 0;
            if (position >= matches.size())
                return 1;
            else
                return 0;
        }
    }
}
