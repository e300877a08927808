/*
 * Shows a live room's anchor profile followed by the room's matches in one list. Row 0 is the
 * anchor header and rows 1 to n are matches. The host supplies data through setRoomInfo and the
 * follow state through setFollowing, and both redraw the list. The follow button sends a follow or
 * unfollow request. On success it posts an EventBus message instead of updating itself, and every
 * registered instance whose room number matches, this one included, takes the new state and
 * redraws. The requesting flag ignores taps while a request is in flight.
 */
package com.branovel.branovel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseListFragment2;
import com.branovel.branovel.model.EvenbusMessage;
import com.branovel.branovel.model.LiveInfo;
import com.branovel.branovel.model.MatchInfo;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.DateUtil;
import com.branovel.branovel.util.UserSession;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiveAnchorFragment extends BaseListFragment2 {

    LiveInfo liveInfo;
    List<MatchInfo> matchList;
    boolean following;
    /**
     * True from sending a follow request until its success or error callback, so repeated taps are
     * ignored.
     */
    boolean requesting;
    String roomNum;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Must run before any follow event arrives, because onEvenBusFollow compares against roomNum.
     */
    public void setRoomInfo(String roomNum, LiveInfo liveInfo, List<MatchInfo> matchList) {
        this.liveInfo = liveInfo;
        this.matchList = matchList;
        this.roomNum = roomNum;
        notifyDataChanged();

    }

    @Override
    public void initViews(View v) {
        super.initViews(v);
    }

    @Override
    public void initListeners(View v) {
        super.initListeners(v);
    }

    public void setFollowing(boolean following) {
        this.following = following;
        notifyDataChanged();
    }

    @Override
    public void initExtras() {
        super.initExtras();
    }

    @Override
    public void refreshData() {

    }

    @Override
    public int getCount() {
        // The header row always exists: a null list gives 1 row, and 3 matches give 4.
        if (matchList == null) {
            return 1;
        } else {
            return matchList.size() + 1;
        }

    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Two view types keep recycled views separate, so a header view is never reused for a match
     * row or the reverse.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }else {
            return 1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return bindAnchorView(convertView);
        } else {
            // Shifts past the header, so list row 1 shows matchList entry 0.
            return bindMatchView(position - 1, convertView);
        }
    }

    public View bindAnchorView(View convertView) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_live_anchor, null);
        }
        SimpleDraweeView ivAnchorHead = convertView.findViewById(R.id.ivAnchorHead);
        TextView tvAnchorName = convertView.findViewById(R.id.tvAnchorName);
        CheckBox cbSex = convertView.findViewById(R.id.cbSex);
        Button btnFollow = convertView.findViewById(R.id.btnFollow);
        TextView tvPopularity = convertView.findViewById(R.id.tvPopularity);
        TextView tvFans = convertView.findViewById(R.id.tvFans);
        TextView tvTicketNum = convertView.findViewById(R.id.tvTicketNum);
        LinearLayout llAnchor = convertView.findViewById(R.id.llAnchor);
        LinearLayout llNotData = convertView.findViewById(R.id.llNotData);
        // Without anchor data the profile block is hidden, but the follow button and empty-state
        // view are still bound.
        if (liveInfo == null) {
            llAnchor.setVisibility(View.GONE);
        } else {
            llAnchor.setVisibility(View.VISIBLE);
            ivAnchorHead.setImageURI(liveInfo.head_pic);
            tvAnchorName.setText(liveInfo.nickname == null ? "" : liveInfo.nickname);
            // The box is checked for any sex value except "2", null included.
            cbSex.setChecked(!"2".equals(liveInfo.sex));
            // Prefixing "" passes the value as text, so setText never treats a number as a
            // resource id.
            tvFans.setText("" + liveInfo.follow);
            tvPopularity.setText("" + liveInfo.count);
            tvTicketNum.setText("" + liveInfo.ticket);
        }
        // The no-data message for an empty or missing match list sits in the header row, because
        // no match rows exist then.
        if (matchList == null || matchList.size() == 0) {
            llNotData.setVisibility(View.VISIBLE);
        } else {
            llNotData.setVisibility(View.GONE);
        }
        btnFollow.setText(following ? "已关注" : "关注");
        btnFollow.setBackgroundResource(following ? R.drawable.shape_btn_bg_not_enabled : R.drawable.shape_btn_bg);
        btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap asks for the opposite of the current state, for example following =
                // true sends an unfollow.
                if (!requesting) {
                    requestFollow(!following);
                }
            }
        });
        return convertView;
    }

    public View bindMatchView(int position, View convertView) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_live_match, null);
        }
        MatchInfo mInfo = matchList.get(position);
        TextView tvTime = convertView.findViewById(R.id.tvTime);
        SimpleDraweeView ivHomeLogo = convertView.findViewById(R.id.ivHomeLogo);
        TextView tvHomeTeam = convertView.findViewById(R.id.tvHomeTeam);
        SimpleDraweeView ivVisitingLogo = convertView.findViewById(R.id.ivVisitingLogo);
        TextView tvVisitingTeam = convertView.findViewById(R.id.tvVisitingTeam);
        TextView tvLeagueMatch = convertView.findViewById(R.id.tvLeagueMatch);
        ivHomeLogo.setImageURI(mInfo.home_logo);
        tvHomeTeam.setText(mInfo.home_name == null ? "" : mInfo.home_name);
        ivVisitingLogo.setImageURI(mInfo.visiting_logo);
        tvVisitingTeam.setText(mInfo.visiting_name == null ? "" : mInfo.visiting_name);
        tvLeagueMatch.setText(mInfo.title == null ? "" : mInfo.title);
        // Appending "000" turns a seconds timestamp into milliseconds, for example "1234" becomes
        // "1234000". The pattern puts the time on the first line and the date on the second.
        tvTime.setText(DateUtil.formatTimestamp(mInfo.match_time + "000", "HH:mm'\n'yyyy-MM-dd"));
        return convertView;
    }

    public void requestFollow(boolean follow) {
        // When needLogin() reports that login is required, nothing is sent and requesting stays
        // false.
        if (needLogin()) {
            return;
        }
        requesting = true;
        String uuid = UserSession.UserManager.getUserInfo().uuid;
        String path = UrlConfig.getBaseUrl() + "v1/user/follow_room/" + uuid;
        // The request sends "1" to follow and "2" to unfollow, for the current room and the
        // logged-in user's uuid in the path.
        HttpManage.request(HttpManage.createApi().follow(path, roomNum, follow ? "1" : "2"), this, true, new HttpManage.ResultListener() {
            @Override
            public void success(Object result) {
                handleSuccess((String) result);
            }

            public void handleSuccess(String result) {
                // Cleared on both success and error, so the button works again after any reply.
                requesting = false;
                Bundle bundle = new Bundle();
                bundle.putBoolean("isFollow", follow);
                bundle.putString("roomNum", roomNum);
                // The UI changes only when this event comes back through onEvenBusFollow, which
                // keeps all instances showing the same room in step.
                EventBus.getDefault().post(new EvenbusMessage("EVENBUS_FOLLOW_ACTION", bundle));
            }

            @Override
            public void error(int code, String msg) {
                requesting = false;
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvenBusFollow(EvenbusMessage message) {
        if ("EVENBUS_FOLLOW_ACTION".equals(message.action)) {
            Bundle bundle = (Bundle)message.object;
            String roomNum = bundle.getString("roomNum");
            boolean isFollow = bundle.getBoolean("isFollow");
            // Events for other rooms are ignored. The local roomNum hides the field, so
            // this.roomNum is needed for the comparison.
            if (this.roomNum.equals(roomNum)) {
                following = isFollow;
                notifyDataChanged();
            }
        }
    }
}
