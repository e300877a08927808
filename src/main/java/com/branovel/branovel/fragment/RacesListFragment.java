/*
 * Shows one page of a match schedule grouped under date headings. Each match row shows league,
 * time, status, teams, live score, an appointment checkbox and a horizontal strip of anchors. Data
 * arrives through onResult and onError, which set matchList and errorMessage and then call
 * onLoadStateChanged to pick the loading view, an error, the empty message or the list. Score and
 * appointment events only trigger a redraw, because every bind reads that state fresh from its
 * manager.
 */
package com.branovel.branovel.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.branovel.branovel.R;
import com.branovel.branovel.activity.LiveDetailsActivity;
import com.branovel.branovel.adapter.DefaultViewHolder;
import com.branovel.branovel.base.BaseFragmnet;
import com.branovel.branovel.callback.MatchListListener;
import com.branovel.branovel.giftmatch.AppointmentManager;
import com.branovel.branovel.model.EvenbusMessage;
import com.branovel.branovel.model.LiveUser;
import com.branovel.branovel.model.MatchInfo;
import com.branovel.branovel.model.MatchScore;
import com.branovel.branovel.util.DateUtil;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.util.MatchScoreManager;
import com.branovel.branovel.util.SpacesItemDecoration;
import com.branovel.branovel.view.LoadingErrorHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 赛程列表（Tab2Fragment 的一页，参数 type）：按日期分组的比赛，比分、状态、主播，预约
 */
public class RacesListFragment extends BaseFragmnet implements MatchListListener {

    RecyclerView recyclerView;
    LoadingErrorHelper errorView;
    /**
     * null means no answer yet and shows loading; an empty list means an answer with no matches.
     */
    List<MatchInfo> matchList;
    /**
     * The last load error; it stays non-null only until a retry, a pull refresh or a non-null
     * result clears it.
     */
    String errorMessage;
    RaceAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so events keep arriving for the
        // whole fragment lifetime, including while its view is gone.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_races_list;
    }

    @Override
    public void initViews(View root) {
        recyclerView = root.findViewById(R.id.rvRaces);
        errorView = new LoadingErrorHelper(getActivity(), root.findViewById(R.id.errorLayout));
    }

    @Override
    public void initData() {
        // The adapter reads matchList directly, so it is created once and only notified when the
        // list is replaced.
        adapter = new RaceAdapter();
    }

    @Override
    public void initListeners(View root) {
        errorView.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the error first, so the next state change shows loading or data rather
                // than the old error.
                errorMessage = null;
                // Asks for the match data again by posting Tab2Fragment's fetch action on the
                // event bus.
                EventBus.getDefault().post(new EvenbusMessage(Tab2Fragment.GET_MATCH_DATA_ACTION, null));
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // Applies any result that arrived before the views existed.
        onLoadStateChanged();
    }

    @Override
    public void onPullRefresh() {
        // Only forgets the error; the current list keeps showing until new data or an error
        // arrives.
        errorMessage = null;
    }

    /**
     * 没有数据时显示加载中或错误，空列表显示“暂无赛程”
     */
    @Override
    public void onLoadStateChanged() {
        // Callbacks can come before initViews. In that case the state stays in the fields and is
        // applied by the call in initListeners.
        if (errorView == null) return;
        // Errors only show when there is nothing to list, so a failed reload leaves matches
        // already on screen visible. With no matches, an error takes the error view with the icon.
        // A null list shows loading, and an empty list shows the empty message.
        if (matchList == null || matchList.size() == 0) {
            if (errorMessage != null) {
                errorView.showErrorWithIcon(errorMessage, R.mipmap.icon_no_network);
            } else if (matchList == null) {
                errorView.showLoading();
            } else {
                errorView.showError("暂无赛程");
            }
        } else {
            errorView.hide();
        }
        // Redraws in every case, so an emptied list also clears the rows.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onError(String message) {
        errorMessage = message;
        onLoadStateChanged();
    }

    @Override
    public void onResult(List<MatchInfo> matches) {
        matchList = matches;
        // A null result keeps any earlier error, which then shows instead of the loading view.
        if (matches != null) errorMessage = null;
        onLoadStateChanged();
    }

    /**
     * 比分更新、别处预约或取消预约时刷新
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EvenbusMessage message) {
        if (MatchScoreManager.matchScoreAction.equals(message.action)
                || AppointmentManager.appointmentAction.equals(message.action)
                || AppointmentManager.clearAppointmentAction.equals(message.action)) {
            // Only redraws, because rows read scores and checkbox state from their managers during
            // bind. The null check covers events that arrive before initData.
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * 预约或取消预约，需要日历权限（提醒写在日历里）
     */
    public void setAppointment(CheckBox box, MatchInfo match) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            // The click has already toggled the box, so this flips it back to the stored
            // appointment state while permission is requested.
            box.setChecked(!box.isChecked());
            showToast("请允许应用获取日程读写权限");
            requestPermissions(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 1);
            return;
        }
        // isChecked is the state after the tap: checked means the user is booking, and unchecked
        // means cancelling.
        if (box.isChecked()) {
            AppointmentManager.addAppointment(getActivity(), match);
            showToast("预约成功，比赛开始前5分钟提醒您");
        } else {
            AppointmentManager.removeAppointment(getActivity(), match);
            showToast("已取消预约");
        }
    }

    class RaceAdapter extends RecyclerView.Adapter<DefaultViewHolder> {

        @NonNull
        @Override
        public DefaultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fragment_races, parent, false);
            final DefaultViewHolder holder = new DefaultViewHolder(view);
            holder.findViewAs(R.id.ibtnCancel, View.class).setVisibility(View.GONE);
            // The nested anchor list, its layout and its adapter are made once per holder and
            // reused; bind only swaps the data.
            RecyclerView anchors = holder.findViewById(R.id.rvAnchor);
            LinearLayoutManager manager = new LinearLayoutManager(parent.getContext());
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            anchors.setLayoutManager(manager);
            anchors.addItemDecoration(new SpacesItemDecoration(DisplayUtil.dp2px(parent.getContext(), 8.0F), 0));
            anchors.setAdapter(new AnchorAdapter());
            holder.findViewAs(R.id.cbAppointment, CheckBox.class).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the match from the holder at click time, so a recycled row acts on the
                    // match it currently shows.
                    setAppointment((CheckBox) v, (MatchInfo) holder.getData());
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull DefaultViewHolder holder, int position) {
            MatchInfo match = matchList.get(position);
            holder.setData(match);
            // 与上一场不是同一天时显示日期
            TextView date = holder.findViewAs(R.id.tvDate, TextView.class);
            // DateUtil is given match_time with three zeros appended; for example, 1600000000
            // becomes 1600000000000.
            date.setText(DateUtil.formatDateWithWeekday(match.match_time + "000"));
            // A date heading appears on the first row and wherever a match falls on a different
            // day from the row above. The list therefore has to be ordered by time for each day to
            // get a single heading.
            date.setVisibility(position == 0 || !DateUtil.isSameDay(match.match_time + "000", matchList.get(position - 1).match_time + "000") ? View.VISIBLE : View.GONE);

            holder.findViewAs(R.id.tvLeague, TextView.class).setText(match.title == null ? "" : match.title);
            holder.findViewAs(R.id.ivHot, View.class).setVisibility("1".equals(match.hot) ? View.VISIBLE : View.GONE);
            holder.findViewAs(R.id.tvTime, TextView.class).setText(DateUtil.formatTimestamp(match.match_time + "000", "HH:mm"));
            holder.findViewAs(R.id.tvMatchStatus, TextView.class).setText(match.status_ch == null ? "" : match.status_ch);
            holder.findViewAs(R.id.ivHomeLogo, SimpleDraweeView.class).setImageURI(match.home_logo);
            holder.findViewAs(R.id.ivVisitingLogo, SimpleDraweeView.class).setImageURI(match.visiting_logo);
            holder.findViewAs(R.id.tvHomeTeam, TextView.class).setText(match.home_name == null ? "" : match.home_name);
            holder.findViewAs(R.id.tvVisitingTeam, TextView.class).setText(match.visiting_name == null ? "" : match.visiting_name);

            // Scores are looked up in MatchScoreManager by score_id; with no entry, both sides
            // show a dash.
            MatchScore score = MatchScoreManager.getInstance().getMatchScore(match.score_id);
            holder.findViewAs(R.id.tvHomeScore, TextView.class).setText(score == null ? "-" : score.home_score);
            holder.findViewAs(R.id.tvVisitingScore, TextView.class).setText(score == null ? "-" : score.visit_score);

            // Set on every bind because holders are reused. setChecked fires no click, so it does
            // not call setAppointment.
            holder.findViewAs(R.id.cbAppointment, CheckBox.class).setChecked(AppointmentManager.isAppointed(getActivity(), match.id));

            // Hands this match's anchors to the holder's own AnchorAdapter and hides the strip
            // when there are none, so a recycled row never shows the previous match's anchors.
            RecyclerView anchors = holder.findViewById(R.id.rvAnchor);
            ((AnchorAdapter) anchors.getAdapter()).users = match.list;
            anchors.setVisibility(match.list == null || match.list.size() == 0 ? View.GONE : View.VISIBLE);
            anchors.getAdapter().notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return matchList == null ? 0 : matchList.size();
        }
    }

    /**
     * 一场比赛的主播，点击进入直播间
     */
    class AnchorAdapter extends RecyclerView.Adapter<DefaultViewHolder> {
        /**
         * Replaced from the bound match on each bind; null gives an empty strip.
         */
        List<LiveUser> users;

        @NonNull
        @Override
        public DefaultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fragment_races_anchor, parent, false);
            final DefaultViewHolder holder = new DefaultViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the live room of the anchor this holder currently shows, by its
                    // room_num.
                    LiveDetailsActivity.launch(v.getContext(), ((LiveUser) holder.getData()).room_num, null);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull DefaultViewHolder holder, int position) {
            LiveUser user = users.get(position);
            holder.setData(user);
            holder.findViewAs(R.id.ivHead, SimpleDraweeView.class).setImageURI(user.head_pic);
            holder.findViewAs(R.id.tvAnchorName, TextView.class).setText(user.nickname);
            TextView status = holder.findViewAs(R.id.tvAnchorStatus, TextView.class);
            // An a_status of "0" means live and selects the live label and the true-state
            // background; any other value, null included, shows not live.
            status.setText("0".equals(user.a_status) ? "直播中" : "未直播");
            status.setBackgroundResource("0".equals(user.a_status) ? R.drawable.shape_anchor_status_true : R.drawable.shape_anchor_status_false);
        }

        @Override
        public int getItemCount() {
            return users == null ? 0 : users.size();
        }
    }
}
