/*
 * Shows the user tab: a header with profile, counters, level and a sign-in button for a logged-in
 * user, or login and register buttons for a guest, above a grid of function entries. Each resume
 * or unhide calls refreshUi. It rebuilds the entry list and picks the user or guest header from
 * UserSession. On unhide, user info is also fetched from the server, and the header is redrawn
 * when the request finishes. The appointment count comes from an AppointmentManager and is kept
 * current by its callback and by EventBus messages, so the fragment registers with EventBus in
 * onCreate and unregisters in onDestroy.
 */
package com.branovel.branovel.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.branovel.branovel.R;
import com.branovel.branovel.activity.LiveDetailsActivity;
import com.branovel.branovel.activity.MainActivity;
import com.branovel.branovel.activity.TaskActivity;
import com.branovel.branovel.activity.WebActivity;
import com.branovel.branovel.activity.user.AppointmentActivity;
import com.branovel.branovel.activity.user.FeedbackActivity;
import com.branovel.branovel.activity.user.HistoryActivity;
import com.branovel.branovel.activity.user.LoginActivity;
import com.branovel.branovel.activity.user.MyDataActivity;
import com.branovel.branovel.activity.user.RegisterActivity;
import com.branovel.branovel.activity.user.SystemSetupActivity;
import com.branovel.branovel.activity.user.TicketActivity;
import com.branovel.branovel.giftmatch.AppointmentManager;
import com.branovel.branovel.base.BaseFragmnet;
import com.branovel.branovel.model.EvenbusMessage;
import com.branovel.branovel.model.UserInfo;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.NumberFormatUtil;
import com.branovel.branovel.util.UserSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabMeFragment extends BaseFragmnet {

    View loginLayout;
    View userInfoLayout;
    SimpleDraweeView userHead;
    TextView userName;
    TextView userId;
    TextView followNum;
    TextView appointmentNum;
    TextView ticketNum;
    TextView experienceNum;

    SimpleDraweeView levelIcon;
    TextView levelText;
    View levelLayout;

    Button loginButton;
    Button registerButton;

    CheckBox sexCheckBox;

    GridView functionGrid;

    View appointmentLayout;
    View followLayout;
    View ticketLayout;
    View experienceLayout;


    /**
     * Created in initData; initExtras calls setCallback on it, so initData must have run before
     * initExtras or that call has nothing to attach to.
     */
    AppointmentManager appointmentCounter;

    ImageButton signButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, longer than the view, which is why
        // onEvent checks appointmentNum before writing to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initViews(View view) {
        loginLayout = view.findViewById(R.id.llUserLogin);
        userInfoLayout = view.findViewById(R.id.rlUserInfo);
        userHead = view.findViewById(R.id.ivUserHead);
        userName = view.findViewById(R.id.tvUserName);
        userId = view.findViewById(R.id.tvUserId);
        followNum = view.findViewById(R.id.tvFollowNum);
        appointmentNum = view.findViewById(R.id.tvAppointmentNum);
        ticketNum = view.findViewById(R.id.tvTicketNum);
        experienceNum = view.findViewById(R.id.tvExperienceNum);

        levelIcon = view.findViewById(R.id.ivLevel);
        levelText = view.findViewById(R.id.tvLevel);
        levelLayout = view.findViewById(R.id.llLevel);

        loginButton = view.findViewById(R.id.btnLogin);
        registerButton = view.findViewById(R.id.btnRegister);

        sexCheckBox = view.findViewById(R.id.cbSex);

        functionGrid = view.findViewById(R.id.gvFunction);

        appointmentLayout = view.findViewById(R.id.llAppointment);
        followLayout = view.findViewById(R.id.llFollow);
        ticketLayout = view.findViewById(R.id.llTicket);
        experienceLayout = view.findViewById(R.id.llExperience);

        signButton = view.findViewById(R.id.ibtnSign);
    }

    @Override
    public void initData() {
        appointmentCounter = new AppointmentManager();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_tab_me;
    }

    /**
     * Rebuilds the shared list from scratch on every refresh, so entries follow the current login
     * state. The list object is reused rather than replaced, so the adapter sees new entries after
     * notifyDataSetChanged.
     */
    public void buildFunctionList() {
        if (functions == null) {
            functions = new ArrayList<>();
        }
        functions.clear();
        //个人资料
        functions.add(new UserFunction(1, R.mipmap.icon_me_ziliao, "个人资料", true, MyDataActivity.class, null));
        // The room entry exists only while logged in and the session's anchor flag is true. Its
        // listener turns the room number into a string for LiveDetailsActivity.
        if (UserSession.userManager.isLoggedIn() && UserSession.userManager.getUserInfo().anchor) {
            functions.add(new UserFunction(5, R.mipmap.icon_me_my_room, "我的房间", true, null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LiveDetailsActivity.launch(getActivity(), UserSession.userManager.getUserInfo().room + "", null);
                }
            }));
        }
        //任务中心
        functions.add(new UserFunction(2, R.mipmap.icon_me_renwu, "任务中心", false, TaskActivity.class, null));
        //观看历史
        functions.add(new UserFunction(2, R.mipmap.icon_me_lishi, "观看历史", false, HistoryActivity.class, null));
        //意见反馈
        functions.add(new UserFunction(3, R.mipmap.icon_me_fankui, "意见反馈", true, FeedbackActivity.class, null));
        //设置
        functions.add(new UserFunction(4, R.mipmap.icon_me_shezhi, "设置", false, SystemSetupActivity.class, null));

    }

    /**
     * Filled by buildFunctionList and read live by FunctionAdapter. It is null until the first
     * build, which the adapter counts as zero cells.
     */
    List<UserFunction> functions;

    /**
     * All click handlers are wired here. Several of them stop early when needLogin() returns true,
     * before any intent is built.
     */
    @Override
    public void initExtras() {
        super.initExtras();
        appointmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (needLogin()) return;
                Intent intent = new Intent(getActivity(), AppointmentActivity.class);
                startActivity(intent);

            }
        });

        // Login and register open without any session check, since they are only visible in the
        // guest view.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RegisterActivity.class);
                startActivity(intent);
            }
        });

        followLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Switches MainActivity to tab index 3 instead of opening a screen. Unlike the
                // other counters, this tap has no login check.
                MainActivity.sendSwitchTabBroadcast(getActivity(), 3);

            }
        });

        ticketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(needLogin())return;

                Intent intent = new Intent(getActivity(), TicketActivity.class);
                startActivity(intent);

            }


        });
        levelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // needLogin returning true ends the click, so the uuid below is only read
                // after it returns false.
                if(UserSession.userManager.needLogin(getActivity())) return;
                WebActivity.start(getActivity(),UrlConfig.GRADE_URL+UserSession.userManager.getUserInfo().uuid,"我的等级");
            }
        });
        // Opens the same grade page as levelLayout, behind the same login guard.
        experienceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(UserSession.userManager.needLogin(getActivity())) return;
                WebActivity.start(getActivity(),UrlConfig.GRADE_URL+UserSession.userManager.getUserInfo().uuid,"我的等级");
            }
        });
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A guest tap does nothing; showGuestView hides this button anyway. qiandao equal
                // to 2 marks sign-in as already done, the same value signIn stores on success.
                if(UserSession.userManager.isLoggedIn()){
                    if(UserSession.userManager.getUserInfo().qiandao==2){
                        showToast("已经签到过了");
                        return;
                    }
                    signIn();
                }
            }
        });
        // Skips the update when the text view is not bound or the user is logged out, so the guest
        // view keeps its "-" placeholder.
        appointmentCounter.setCallback(new AppointmentManager.AppointmentCallback() {
            @Override
            public void onCountChanged(int count) {
                if(appointmentNum!=null && UserSession.userManager.isLoggedIn()){
                    appointmentNum.setText(count+"");
                }
            }
        });
    }

    @Override
    public void initListeners(View view) {
        // showGuestView and showUserView cast this adapter back to BaseAdapter, so refreshUi must
        // not run before this call.
        functionGrid.setAdapter(new FunctionAdapter());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads login state each time the tab comes back, for example after LoginActivity or
        // RegisterActivity closes.
        refreshUi();
    }

    public void refreshUi() {
        buildFunctionList();

        if (UserSession.userManager.isLoggedIn()) {
            showUserView();
        } else {
            showGuestView();
        }

    }

    public void showGuestView() {
        followNum.setText("-");
        appointmentNum.setText("-");
        ticketNum.setText("-");
        experienceNum.setText("-");
        userHead.setImageURI(Uri.parse("res:///" + R.mipmap.login_glory_default_head));

        followNum.setText("-");
        appointmentNum.setText("-");
        userInfoLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.VISIBLE);
        signButton.setVisibility(View.GONE);

        ((BaseAdapter) functionGrid.getAdapter()).notifyDataSetChanged();
    }

    public void showUserView() {
        signButton.setVisibility(View.VISIBLE);
        userInfoLayout.setVisibility(View.VISIBLE);
        loginLayout.setVisibility(View.GONE);
        userName.setText(UserSession.userManager.getUserInfo().nickname);
        userId.setText("ID：" + UserSession.userManager.getUserInfo().im_id);
        userHead.setImageURI(UserSession.userManager.getUserInfo().head_pic);
        followNum.setText(UserSession.userManager.getUserInfo().follow + "");
        // Shows the manager's returned count at once. The callback set in initExtras and onEvent
        // overwrite it when the count changes.
        appointmentNum.setText(appointmentCounter.loadAppointmentCount(getActivity(), this) + "");
        ticketNum.setText(NumberFormatUtil.formatCount(UserSession.userManager.getUserInfo().ticket + ""));
        experienceNum.setText(NumberFormatUtil.formatCount(UserSession.userManager.getUserInfo().exp + ""));

        ((BaseAdapter) functionGrid.getAdapter()).notifyDataSetChanged();
        // A qiandao of 2 shows the signed icon; any other value shows the unsigned one.
        if (UserSession.userManager.getUserInfo().qiandao == 2) {
            signButton.setImageResource(R.mipmap.icon_qiandao_true);
        } else {
            signButton.setImageResource(R.mipmap.icon_qiandao_false);
        }
        // level_data is optional. Without it the whole level block is hidden, so its click handler
        // can't be reached.
        if (UserSession.userManager.getUserInfo().level_data != null) {
            levelLayout.setVisibility(View.VISIBLE);
            levelText.setText("Lv " + UserSession.userManager.getUserInfo().level_data.level);
            levelIcon.setImageURI(UserSession.userManager.getUserInfo().level_data.img_3);
        } else {
            levelLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs only when the tab becomes visible. For a guest, fetchUserInfo returns at once and
        // refreshUi draws the guest view. For a logged-in user, the header is drawn now from
        // cached info and again when the request finishes.
        if (!hidden) {
            fetchUserInfo();
            refreshUi();
        }
    }

    public void fetchUserInfo() {
        if (!UserSession.userManager.isLoggedIn()) return;
        String url = UrlConfig.getBaseUrl() + "v1/user/user_info/" + UserSession.userManager.getUserInfo().uuid;
        // Both outcomes call refreshUi: on success after replacing and saving the session's
        // UserInfo, on error with the cached data. A null body leaves the session unchanged and
        // skips the redraw.
        HttpManage.request(HttpManage.createApi().getUserInfo(url), this, false, new HttpManage.ResultListener<UserInfo>() {

            @Override
            public void success(UserInfo data) {
                handleUserInfo(data);
            }

            public void handleUserInfo(UserInfo userInfo) {
                if (userInfo != null) {
                    UserSession.userManager.userInfo = userInfo;
                    UserSession.userManager.saveUserInfo();
                    refreshUi();
                }
            }

            @Override
            public void error(int errcode, String message) {
                refreshUi();
            }
        });
    }

    /**
     * Reached only from signButton, after the logged-in and not-yet-signed checks. On success the
     * session is updated locally instead of refetched; a failed request changes nothing.
     */
    public void signIn() {
        String url = UrlConfig.getBaseUrl() + "receive/" + UserSession.userManager.getUserInfo().uuid + "/qiandao";
        HttpManage.request(HttpManage.createApi().receiveTask(url), this, true, new HttpManage.ResultListener<Map<String, String>>() {

            @Override
            public void success(Map<String, String> data) {
                handleSignResult(data);
            }


            public void handleSignResult(Map<String,String> data) {
                showToast("签到成功");
                signButton.setImageResource(R.mipmap.icon_qiandao_true);
                // Storing 2 makes the next tap on signButton show the already-signed toast instead
                // of calling signIn again.
                UserSession.userManager.getUserInfo().qiandao = 2;
                UserSession.userManager.getUserInfo().continuity_day++;

                // The ticket total comes from the response's "ticket" entry. If it is missing or
                // not an integer, the exception is swallowed and the old ticket value stays. The
                // header is redrawn after, so it shows the new total.
                if(data!=null){
                    try {
                        UserSession.userManager.getUserInfo().ticket = Integer.parseInt(data.get("ticket"));
                        UserSession.userManager.saveUserInfo();
                    }catch (Exception e){

                    }
                    showUserView();
                }
            }

            @Override
            public void error(int errcode, String message) {

            }
        });
    }

    /**
     * Shows one cell per entry in functions, read on every call, so it follows each rebuild after
     * notifyDataSetChanged. getItem and getItemId return fixed placeholders; clicks find their
     * entry through the cell's tag instead.
     */
    class FunctionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return functions == null ? 0 : functions.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep their inflated layout. The image, name, tag and listener are all
            // reset below on every call, so a reused cell never keeps an old entry's action.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fragment_me_function, null);
            }
            ImageView imageView = convertView.findViewById(R.id.ivImage);
            TextView nameView = convertView.findViewById(R.id.tvName);

            imageView.setImageResource(functions.get(position).logo);
            nameView.setText(functions.get(position).name);

            convertView.setTag(functions.get(position));
            // An entry's own listener replaces the default one, so its needLogin flag is not
            // consulted on that path.
            if (functions.get(position).onClickListener == null) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserFunction funtion = (UserFunction) v.getTag();
                        // Entries marked needLogin stop here when needLogin() returns true. Otherwise
                        // the entry's class is started, if it has one.
                        if (funtion.needLogin && needLogin()) return;
                        if (funtion != null && funtion.activityClass != null) {
                            Intent intent = new Intent(getActivity(), funtion.activityClass);
                            startActivity(intent);
                        }


                    }
                });
            } else {
                convertView.setOnClickListener(functions.get(position).onClickListener);
            }


            return convertView;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EvenbusMessage message) {
        // Both the add and the clear action reload the count from the manager. Other actions are
        // ignored.
        if (AppointmentManager.appointmentAction.equals(message.action) || AppointmentManager.clearAppointmentAction.equals(message.action)) {
            if(appointmentNum!=null && UserSession.userManager.isLoggedIn()){
                appointmentNum.setText(appointmentCounter.loadAppointmentCount(getActivity(), this) + "");
            }

        }
    }

    /**
     * One grid entry. If onClickListener is set, it wins over activityClass. needLogin marks entries
     * that go through the login check before opening.
     */
    class UserFunction implements Serializable {
        public int id;
        /**
         * Drawable resource id passed to setImageResource in the grid cell.
         */
        public int logo;
        public String name;
        public boolean needLogin;
        public Class activityClass;
        public View.OnClickListener onClickListener;


        /**
         * With this constructor, needLogin stays false.
         */
        public UserFunction(int id, int logo, String name, Class activityClass, View.OnClickListener onClickListener) {
            this.id = id;
            this.logo = logo;
            this.name = name;
            this.activityClass = activityClass;
            this.onClickListener = onClickListener;
        }

        public UserFunction(int id, int logo, String name, boolean needLogin, Class activityClass, View.OnClickListener onClickListener) {
            this.id = id;
            this.logo = logo;
            this.name = name;
            this.needLogin = needLogin;
            this.activityClass = activityClass;
            this.onClickListener = onClickListener;
        }
    }
}
