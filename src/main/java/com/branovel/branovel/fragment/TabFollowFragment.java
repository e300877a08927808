/*
 * Shows a logged-in user's followed live rooms and recommended rooms in one two-column grid.
 * loadFollowList fetches both lists from the follow endpoint, replaces followList and
 * recommendList, and then refreshes the adapter. It runs on resume while both lists are empty, on
 * pull-to-refresh, on an error-view click by a logged-in user, and on a follow-action bus event.
 * FollowAdapter lays out the followed rooms first as half-width cards, then a full-width header,
 * then the recommended anchors as full-width rows; the span lookup and the item decoration both
 * read the adapter's view types. followRoom moves a recommended room into the followed list once
 * the server accepts the request.
 */
package com.branovel.branovel.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.branovel.branovel.R;
import com.branovel.branovel.activity.LiveDetailsActivity;
import com.branovel.branovel.activity.user.LoginActivity;
import com.branovel.branovel.base.BaseFragmnet;
import com.branovel.branovel.model.EvenbusMessage;
import com.branovel.branovel.model.FollowData;
import com.branovel.branovel.model.LiveInfo;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.util.UserSession;
import com.branovel.branovel.view.LoadingErrorHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 关注页面
 *
 */
public class TabFollowFragment extends BaseFragmnet {

    RecyclerView recyclerView;
    LoadingErrorHelper errorView;
    /**
     * Adapter positions 0 to followList.size()-1 map to this list; both lists are created in
     * initData and are only ever cleared and refilled, never replaced.
     */
    List<LiveInfo> followList; //关注直播列表
    /**
     * Items from this list sit after the header row, so position followList.size()+1 maps to index
     * 0 here.
     */
    List<LiveInfo> recommendList; //推荐直播间列表
    SmartRefreshLayout refreshLayout;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_my_follow;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so followChange keeps receiving events for the
        // fragment's whole lifetime.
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
        recyclerView = root.findViewById(R.id.rvFollow);
        errorView = new LoadingErrorHelper(getActivity(), root.findViewById(R.id.errorLayout));
    }

    @Override
    public void initData() {
        followList = new ArrayList<>();
        recommendList = new ArrayList<>();
        // The error view's button either retries the load or, when the user is logged out, opens
        // the login screen; loadFollowList shows the "去登录" button text in that logged-out case.
        errorView.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserSession.UserManager.isLoggedIn()) {
                    loadFollowList();
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void initExtras() {
        super.initExtras();
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadFollowList();
            }
        });
    }

    @Override
    public void initListeners(View root) {
        setupRecyclerView();
    }

    /**
     * 初始化列表
     */
    public void setupRecyclerView() {
        // Two spans per row: followed cards (type 0) take one span each so they sit in pairs,
        // while the header and the recommendation rows take both spans.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The span lookup can be asked for spans before an adapter is attached, so it
                // falls back to a single span.
                if (recyclerView.getAdapter() == null) {
                    return 1;
                }
                if (recyclerView.getAdapter().getItemViewType(position) == 0) {
                    return 1;
                }
                return 2;
            }
        });
        float margin = getResources().getDimension(R.dimen.global_margin);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Only followed cards get a right offset, and only at even adapter indexes;
                // because followed items start at position 0, an even index means the left column,
                // so the offset becomes the gap between the two columns. Every row gets a bottom
                // margin.
                int index = parent.getChildAdapterPosition(view);
                if (parent.getAdapter().getItemViewType(index) == 0) {
                    if (index % 2 == 0) {
                        outRect.right = (int) getResources().getDimension(R.dimen.global_margin);
                    }
                }
                outRect.bottom = (int) getResources().getDimension(R.dimen.global_margin);
            }
        });
        recyclerView.setAdapter(new FollowAdapter());
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onResume() {
        // Loads only while both lists are empty, so returning to the tab does not refetch once
        // data has arrived; a response with two empty lists leads to another fetch on every
        // resume.
        if (recommendList.size() == 0 && followList.size() == 0) {
            loadFollowList();
        }
        super.onResume();
    }

    /**
     * 加载 关注以及推荐列表
     */
    public void loadFollowList() {
        // A logged-out user sees an error with a login button instead of a request, because the
        // URL needs the user's uuid.
        if (!UserSession.UserManager.isLoggedIn()) {
            errorView.showErrorWithButton("您没有登录,请先登录","去登录");
            return;
        }
        // 任一列表为空时显示全屏loading
        if (followList.size() == 0 || recommendList.size() == 0 ) {
            errorView.showLoading();
        }
        // The endpoint is the base URL plus "v1/user/follow/" plus the user's uuid.
        String userId = UserSession.UserManager.getUserInfo().uuid;
        String url = UrlConfig.getBaseUrl() + "v1/user/follow/" + userId;
        HttpManage.request(HttpManage.createApi().getFollowList(url), this, false, new HttpManage.ResultListener() {
            @Override
            public void success(Object data) {
                handleFollowData((FollowData) data);
            }
            public void handleFollowData(FollowData data) {
                // A null response leaves both lists as they were, but the refresh indicator and
                // the loading overlay are still cleared below.
                if (data != null) {
                    // Clearing before each addAll replaces the contents, so repeated loads never
                    // duplicate rows.
                    followList.clear();
                    if (data.follow != null) {
                        followList.addAll(data.follow);
                    }
                    recommendList.clear();
                    if (data.recommend != null) {
                        recommendList.addAll(data.recommend);
                    }

                }
                refreshLayout.finishRefresh();
                errorView.hide();
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void error(int code, String errMsg) {
                // Ends the pull-to-refresh animation as failed after a 2000 ms delay, then swaps
                // the overlay for the network-error message and icon.
                refreshLayout.finishRefresh(2000, false);
                errorView.showErrorWithIcon(errMsg, R.mipmap.icon_no_network);
            }
        });
    }

    /**
     * 关注这个直播间
     *
     * @param live
     */
    public void followRoom(final LiveInfo live) {
        // needLogin() returning true stops the follow request before any dialog is shown or any
        // request is sent.
        if (needLogin()) return;
        // The dialog stays up until either the success or the error callback dismisses it.
        showDialog("正在请求");
        String userId = UserSession.UserManager.getUserInfo().uuid;
        String url = UrlConfig.getBaseUrl() + "v1/user/follow_room/" + userId;
        HttpManage.request(HttpManage.createApi().follow(url, live.room_num, "1"), this, true, new HttpManage.ResultListener() {
            @Override
            public void success(Object data) {
                handleFollowResult((String) data);
            }

            public void handleFollowResult(String data) {
                // live is the same object the follow button's tag took from recommendList, so
                // remove finds it; the adapter is notified only after both lists have changed.
                recommendList.remove(live);
                // Appended at the end, the room becomes the last followed card, and the header
                // shifts down by one position.
                followList.add(live);
                dismissDialog();
                showToast("关注成功");
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void error(int code, String errMsg) {
                // On failure the dialog is closed and both lists stay unchanged.
                dismissDialog();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void followChange(EvenbusMessage ev) {
        // Only this action string triggers a reload; the MAIN thread mode keeps the UI calls in
        // loadFollowList on the main thread.
        if ("EVENBUS_FOLLOW_ACTION".equals(ev.action)) {
            loadFollowList();
        }
    }

    /**
     * Maps one flat position range onto both lists. For example, with 3 followed and 2 recommended
     * rooms, positions 0 to 2 are cards (type 0), 3 is the header (type 1), and 4 to 5 are anchors
     * (type 2), for a count of 6.
     */
    class FollowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // When recommendList is empty the item count equals followList.size(), so the header
            // position is never asked for.
            if (position < followList.size()) {
                return 0;
            } else if (position == followList.size()) {
                return 1;
            } else {
                return 2;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            RecyclerView.ViewHolder holder = null;
            if (i == 0) {
                // The card's image height is fixed here in code, so cards in one row get the same
                // cover size whatever the image is.
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live, null);
                SimpleDraweeView draweeView = itemView.findViewById(R.id.ivImage);
                // The screen width minus three margins (left, middle, right) is shared by two
                // columns; height is half of that at 16:9. For example, 1080px with 30px margins
                // gives 990, so 495 wide and 495*9/16 = 278 high, multiplying before the integer
                // division.
                int width = (int) (DisplayUtil.getScreenWidth(parent.getContext()) - 3 * parent.getContext().getResources().getDimension(R.dimen.global_margin));
                draweeView.setLayoutParams(new RelativeLayout.LayoutParams(width / 2, width / 2 * 9 / 16));
                holder = new LiveViewHolder(itemView);
            } else if (i == 1) {
                // The header is built in code rather than inflated, and nothing is bound to it
                // later.
                TextView textView = new TextView(parent.getContext());
                textView.setTextColor(getResources().getColor(R.color.textcolor1));
                textView.setTextSize(16);
                textView.setText("为你推荐");
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                textView.setCompoundDrawablePadding(DisplayUtil.dp2px(parent.getContext(), 5));
                Drawable drawable = getResources().getDrawable(R.mipmap.icon_recomment_tag);
                // setCompoundDrawables draws nothing without bounds, so the icon's bounds are set
                // to its own minimum size first.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                textView.setCompoundDrawables(drawable, null, null, null);
                holder = new RecommendHeaderViewHolder(textView);
            } else {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fragment_follow_recomment, null);
                holder = new AnchorViewHolder(itemView);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            int type = getItemViewType(i);
            // The header (type 1) has nothing to bind because its text and icon are set when it is
            // created.
            if (type == 0) {
                bindLiveHolder((LiveViewHolder) viewHolder, getItem(i));
            } else if (type == 2) {
                bindAnchorHolder((AnchorViewHolder) viewHolder, getItem(i));
            }

        }

        /**
         * live holder
         *
         * @param viewHolder
         * @param liveInfo
         */
        public void bindLiveHolder(LiveViewHolder viewHolder, final LiveInfo liveInfo) {
            viewHolder.cover.setImageURI(liveInfo.img);
            // Joins the type and the match with a dash only when both exist. For example,
            // "Football" and "League" give "Football-League", a null type with "League" gives
            // "League", and two nulls give an empty label.
            String gameType = "";
            gameType += liveInfo.live_type == null ? "" : liveInfo.live_type;
            gameType += "".equals(gameType) ? (liveInfo.match == null ? "" : liveInfo.match) : (liveInfo.match == null ? "" : ("-" + liveInfo.match));
            viewHolder.typeView.setText(gameType);
            viewHolder.anchorView.setText(liveInfo.nickname);
            viewHolder.titleView.setText(liveInfo.title);
            // A null viewer count shows "0" instead of an empty label.
            viewHolder.peopleView.setText(liveInfo.count == null ? "0" : liveInfo.count);
            // Status "0" means live (bindAnchorHolder labels it "直播中"), so the not-playing overlay
            // is hidden only for live rooms.
            viewHolder.notPlayLayout.setVisibility("0".equals(liveInfo.status) ? View.GONE : View.VISIBLE);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LiveDetailsActivity.launch(v.getContext(), liveInfo.room_num, liveInfo);
                }
            });
        }

        /**
         * anchor holder
         *
         * @param viewHolder
         * @param liveInfo
         */
        public void bindAnchorHolder(AnchorViewHolder viewHolder, final LiveInfo liveInfo) {
            viewHolder.nameView.setText(liveInfo.nickname);
            viewHolder.typeView.setText(liveInfo.live_type);
            // The label text and the checkbox's checked state both follow the same status test, so
            // they always agree.
            viewHolder.statusView.setText("0".equals(liveInfo.status) ? "直播中" : "未直播");
            viewHolder.statusView.setChecked("0".equals(liveInfo.status));
            viewHolder.avatar.setImageURI(liveInfo.head_pic);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LiveDetailsActivity.launch(v.getContext(), liveInfo.room_num, liveInfo);
                }
            });
            // The click reads the room from the tag at click time, so a recycled holder acts on
            // whatever item it was last bound to.
            viewHolder.followButton.setTag(liveInfo);
            viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    followRoom((LiveInfo) v.getTag());
                    // This refresh runs straight away, before the request returns; the success
                    // callback notifies again once the room has moved lists.
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * 获取item数据对象
         *
         * @param position
         * @return
         */
        public LiveInfo getItem(int position) {
            if (position < followList.size()) {
                return followList.get(position);
            } else {
                // The extra 1 skips the header row. For example, with 3 followed rooms, position 4
                // gives recommendList index 0.
                int index = position - followList.size() - 1;
                return recommendList.get(index);
            }
        }

        @Override
        public int getItemCount() {
            // The null checks let the count fall to 0 if the adapter is asked before initData has
            // created the lists.
            int count = 0;
            if (followList != null) {
                count += followList.size();
            }
            if (recommendList != null) {
                count += recommendList.size();
                // The header row is counted only when there is at least one recommendation, which
                // matches getItemViewType never reaching type 1 otherwise.
                if (recommendList.size() > 0) {
                    count += 1;
                }
            }
            return count;
        }

        class LiveViewHolder extends RecyclerView.ViewHolder {

            SimpleDraweeView cover;
            TextView typeView;
            TextView anchorView;
            TextView peopleView;
            TextView titleView;
            View notPlayLayout;

            public LiveViewHolder(@NonNull View itemView) {
                super(itemView);
                cover = itemView.findViewById(R.id.ivImage);
                typeView = itemView.findViewById(R.id.tvSportsType);
                anchorView = itemView.findViewById(R.id.tvAnchor);
                peopleView = itemView.findViewById(R.id.tvPeopleNum);
                titleView = itemView.findViewById(R.id.tvLiveName);
                notPlayLayout = itemView.findViewById(R.id.flNotPlay);
            }
        }

        class AnchorViewHolder extends RecyclerView.ViewHolder {

            SimpleDraweeView avatar;
            TextView nameView;
            TextView typeView;
            CheckBox statusView;
            Button followButton;

            public AnchorViewHolder(@NonNull View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.ivHead);
                nameView = itemView.findViewById(R.id.tvAnchorName);
                typeView = itemView.findViewById(R.id.tvSportsType);
                statusView = itemView.findViewById(R.id.cbAnchorStatus);
                followButton = itemView.findViewById(R.id.btnFollow);
            }
        }

        class RecommendHeaderViewHolder extends RecyclerView.ViewHolder {

            public RecommendHeaderViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

    }


}
