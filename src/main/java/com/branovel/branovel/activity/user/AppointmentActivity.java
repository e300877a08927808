/*
 * Lists the matches the user has booked and lets them cancel a booking. refreshData downloads
 * every match grouped by date, flattens the groups into matchList and drops each match that
 * AppointmentManager does not report as booked. getView renders one row per remaining match: a
 * date header shown only at the first row of each day, team and league data, and a horizontal
 * RecyclerView of anchors fed by AnchorAdapter. The cancel button asks for confirmation and then
 * requires calendar read and write permission. Only then does it remove the local booking, drop
 * the match from matchList and redraw the list.
 */
package com.branovel.branovel.activity.user;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseTitleListActivity2;
import com.branovel.branovel.dialog.ConfirmDialog;
import com.branovel.branovel.giftmatch.AppointmentManager;
import com.branovel.branovel.model.LiveUser;
import com.branovel.branovel.model.MatchDate;
import com.branovel.branovel.model.MatchInfo;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.DateUtil;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.util.SpacesItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class AppointmentActivity extends BaseTitleListActivity2 {

    /**
     * Stays null until the first successful refresh. getCount treats null as zero rows, so getView
     * and cancelAppointment are only reached once the list exists.
     */
    List<MatchInfo> matchList; // 存放所有的比赛

    @Override
    protected void initListeners() {
        super.initListeners();
        // The 5 dp gap is converted to pixels for the current screen density.
        setDividerStyle(DisplayUtil.dp2px(this, 5.0F), getResources().getColor(R.color.bg));
        setTitle("我的预约");
        setRefreshEnabled(true);
        // The first load is triggered here, after the title and pull-to-refresh are set up.
        refreshData();
    }

    /**
     * 检查日历权限
     * @return 是否拥有权限
     */
    public boolean checkCalendarPermission() {
        // Below API 23 permissions are granted at install time, so the method falls through and
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
            // Both permissions are needed. If either is missing, both are requested with request
            // code 1 and false is returned, so the caller stops and the user has to confirm again
            // after granting.
            if (checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                showToast("请允许应用获取日程读写权限");
                ActivityCompat.requestPermissions(this, permissions, 1);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Only grantResults[0] is inspected, which corresponds to READ_CALENDAR, the first
            // permission requested. A denial only shows a toast and nothing is retried.
            if (grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showToast("您禁止了应用读写日历的权限，将无法取消预约");
            }
        }
    }

    @Override
    public int getCount() {
        if (matchList == null) {
            return 0;
        }
        return matchList.size();
    }

    @Override
    public View getView(final int position, View itemView, ViewGroup parent) {
        // A recycled row is reused as is, and each of its child views is looked up again on every
        // call.
        if (itemView == null) {
            itemView = LayoutInflater.from(this).inflate(R.layout.item_fragment_races, null);
        }

        // 赛事信息
        TextView dateText = itemView.findViewById(R.id.tvDate);
        TextView leagueText = itemView.findViewById(R.id.tvLeague);
        ImageView hotIcon = itemView.findViewById(R.id.ivHot);
        SimpleDraweeView homeLogo = itemView.findViewById(R.id.ivHomeLogo);
        TextView homeNameText = itemView.findViewById(R.id.tvHomeTeam);
        TextView homeScoreText = itemView.findViewById(R.id.tvHomeScore);
        SimpleDraweeView visitingLogo = itemView.findViewById(R.id.ivVisitingLogo);
        TextView visitingNameText = itemView.findViewById(R.id.tvVisitingTeam);
        TextView visitingScoreText = itemView.findViewById(R.id.tvVisitingScore);
        CheckBox appointmentBox = itemView.findViewById(R.id.cbAppointment);
        TextView timeText = itemView.findViewById(R.id.tvTime);
        ImageView cancelButton = itemView.findViewById(R.id.ibtnCancel);
        RecyclerView anchorList = itemView.findViewById(R.id.rvAnchor);
        RelativeLayout matchLayout = itemView.findViewById(R.id.rlMatchData);
        TextView statusText = itemView.findViewById(R.id.tvMatchStatus);

        // 设置主播列表
        setupAnchorList(anchorList);
        // The cancel button is always shown and the booking checkbox hidden, because after
        // filtering each row is a booked match.
        cancelButton.setVisibility(View.VISIBLE);
        appointmentBox.setVisibility(View.GONE);

        // 获取当比赛
        MatchInfo match = matchList.get(position);
        // 显示比赛日期
        dateText.setText(DateUtil.formatDateWithWeekday(match.match_time + "000"));
        // 如果 position 比赛日为 position - 1 比赛日为同一天，则不显示比赛日期
        if (position == 0 || DateUtil.getDayOfYear(match.match_time + "000") != DateUtil.getDayOfYear(matchList.get(position - 1).match_time + "000")) {
            dateText.setVisibility(View.VISIBLE);
        }else {
            dateText.setVisibility(View.GONE);
        }

        matchLayout.setVisibility(View.VISIBLE);
        leagueText.setText(match.title == null ? "" : match.title);
        // Only the exact string "1" shows the hot icon; null or any other value hides it.
        hotIcon.setVisibility("1".equals(match.hot) ? View.VISIBLE : View.GONE);
        statusText.setText(match.status_ch == null ? "" : match.status_ch);
        homeLogo.setImageURI(match.home_logo);
        homeNameText.setText(match.home_name == null ? "" : match.home_name);
        visitingLogo.setImageURI(match.visiting_logo);
        visitingNameText.setText(match.visiting_name == null ? "" : match.visiting_name);
        // Both scores are fixed to "0" whatever the match data holds.
        homeScoreText.setText("0");
        visitingScoreText.setText("0");
        // 显示主播
        AnchorAdapter anchorAdapter = (AnchorAdapter) anchorList.getAdapter();
        anchorAdapter.setUsers(match.list);
        anchorList.getAdapter().notifyDataSetChanged();

        // 显示是否预约
        appointmentBox.setTag(match);
        appointmentBox.setChecked(match.isAppointment);
        cancelButton.setTag(match);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final MatchInfo match = (MatchInfo) view.getTag();
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(AppointmentActivity.this);
                builder.setTitle("提示");
                builder.setMessage("确定取消预约吗？");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });

                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // 检查权限
                        if (!checkCalendarPermission()) {
                            return;
                        }

                        String title = match.home_name + "VS" + match.visiting_name;

                        String eventTitle = "将开始 " + title + " 的比赛";
                        String location = DateUtil.formatTimestamp(match.match_time + "000", "yyyy-MM-dd HH:mm") + eventTitle;
                        long startTime = Long.parseLong(match.match_time + "000");

                        // The flag is cleared before the match is removed, so the object no longer
                        // reads as booked.
                        match.isAppointment = false;
                        cancelAppointment(match);
                        dialogInterface.cancel();
                    }
                });

                builder.create().show();
            }
        });

        return itemView;
    }

    /**
     * 设置横向的主播列表
     */
    public void setupAnchorList(RecyclerView rv) {
        // The layout manager, spacing decoration and adapter are attached only the first time.
        // Recycled rows come back with an adapter, so the 8 dp decoration is not stacked again on
        // each bind.
        if (rv.getAdapter() == null) {
            LinearLayoutManager manager = new LinearLayoutManager(this);
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            rv.setLayoutManager(manager);

            rv.addItemDecoration(new SpacesItemDecoration(DisplayUtil.dp2px(this, 8.0F), 0));
            rv.setAdapter(new AnchorAdapter());
        }
        rv.getAdapter().notifyDataSetChanged();
    }

    /**
     * 刷新
     */
    @Override
    public void refreshData() {
        // Returns early when needLogin() is true, so loading only runs when it is false.
        if (needLogin()) {
            return;
        }

        errorView.showLoading();
        // The match list is read from a fixed path appended to the base IP.
        String matchUrl = UrlConfig.getBaseIP() + "v1/match_all.json";
        HttpManage.request(HttpManage.createApi().getMatch(matchUrl), this, false, new HttpManage.ResultListener() {
            @Override
            public void success(Object object) {
                applyMatches((List<MatchDate>) object);
            }

            public void applyMatches(List<MatchDate> dates) {
                // The list is created once and then cleared and refilled, so every reader keeps
                // the same instance.
                if (matchList == null) {
                    matchList = new ArrayList<>();
                }
                matchList.clear();

                // Each MatchDate group contributes its matches in server order, which is the order
                // the date headers in getView depend on.
                for (MatchDate d : dates) {
                    matchList.addAll(d.data);
                }

                // 去掉没有预约的比赛
                for (int i = 0; i < matchList.size(); i++) {
                    if (!AppointmentManager.isAppointed(AppointmentActivity.this, matchList.get(i).id)) {
                        matchList.remove(i--);
                    }
                }

                // The adapter is told about the new data before the loading view is hidden. An
                // empty result replaces it with the no-bookings message.
                notifyDataChanged();
                errorView.hide();
                if (matchList.size() == 0) {
                    errorView.showError("您没有预约任何比赛");
                }
                // Ends the pull-to-refresh indicator with a success state.
                finishRefresh(true);
            }

            @Override
            public void error(int code, String msg) {
                // Failure shows the server message with a no-network icon and ends the refresh as
                // failed.
                errorView.showErrorWithIcon(msg, R.mipmap.icon_no_network);
                finishRefresh(false);
            }
        });
    }

    /**
     * 取消预约，并从 matchList 列表中删除比赛
     */
    public void cancelAppointment(MatchInfo match) {
        // 从本地删除来自本地的预约提醒
        AppointmentManager.removeAppointment(this, match);
        // The match passed in is the same instance taken from matchList through the row tag, so
        // remove(Object) finds it.
        matchList.remove(match);
        notifyDataChanged();
    }

    class AnchorAdapter extends RecyclerView.Adapter<AnchorViewHolder> {

        /**
         * Assigned by setUsers from the current match. It may be null, which getItemCount treats
         * as zero items.
         */
        List<LiveUser> users;

        public void setUsers(List<LiveUser> users) {
            this.users = users;
        }

        @Override
        public @NonNull
        AnchorViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // Inflated without a parent, so layout params from the item's root are not applied by
            // the parent.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_fragment_races_anchor, null);
            return new AnchorViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AnchorViewHolder anchorViewHolder, int i) {
            // 显示主播信息
            LiveUser u = users.get(i);
            anchorViewHolder.headView.setImageURI(u.head_pic);
            anchorViewHolder.nameText.setText(u.nickname);
            // Status "0" shows the live label and the "true" background; any other value,
            // including null, shows the not-live pair.
            anchorViewHolder.statusText.setText("0".equals(u.a_status) ?  "直播中" : "未直播");
            anchorViewHolder.statusText.setBackgroundResource("0".equals(u.a_status) ? R.drawable.shape_anchor_status_true : R.drawable.shape_anchor_status_false);
        }

        @Override
        public int getItemCount() {
            if (users == null) {
                return 0;
            }
            return users.size();
        }
    }

    /**
     * Caches the avatar, status and name views so onBindViewHolder does not look them up on every
     * bind.
     */
    class AnchorViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView headView;
        TextView statusText;
        TextView nameText;

        public AnchorViewHolder(@NonNull View itemView) {
            super(itemView);
            headView = itemView.findViewById(R.id.ivHead);
            statusText = itemView.findViewById(R.id.tvAnchorStatus);
            nameText = itemView.findViewById(R.id.tvAnchorName);
        }
    }
}
