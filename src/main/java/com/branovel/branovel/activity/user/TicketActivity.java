/*
 * Shows the user's ticket balance, a sign-in progress header and a list of tasks whose rewards can
 * be claimed. The tasks come from refreshData and are kept in taskList. The adapter methods put
 * the sign-in header at position 0 and each task one row below its index. Claiming, from either
 * the header's sign-in button or a task's button, goes through receiveTask, which posts to the
 * receive endpoint, updates the cached user info and task statuses, and redraws the list. Task
 * status 0 is pending, 1 claimable and 2 claimed; onShareReported moves the pending daily share
 * task to claimable.
 */
package com.branovel.branovel.activity.user;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseTitleListActivity2;
import com.branovel.branovel.model.TaskInfo;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.util.UserSession.UserManager;
import com.branovel.branovel.view.TaskSeeBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TicketActivity extends BaseTitleListActivity2 {

    /**
     * Balance panel whose alpha follows the header's vertical offset; see the scroll listener.
     */
    RelativeLayout ticketNumLayout;
    /**
     * Balance text in the activity's layout; receiveTask writes here, not to the same-named local
     * in getTaskItemView.
     */
    TextView ticketNumText;

    /**
     * Set only when the header is first inflated, so updateSignProgress and receiveTask need the
     * header to have been built.
     */
    TaskSeeBar signSeekBar;

    /**
     * Created once in initData and only refilled by refreshData, so the same instance stays in
     * use.
     */
    List<TaskInfo> taskList;
    View titleBgView;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_ticket;
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleBgView = findViewById(R.id.flTitleBg);
        ticketNumLayout = findViewById(R.id.rlTicketNum);
        ticketNumText = findViewById(R.id.tvTicketNum);
    }

    @Override
    protected void initData() {
        super.initData();
        taskList = new ArrayList<>();
    }



    @Override
    protected void initExtras() {
        super.initExtras();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only the header row's position is tracked; once the header leaves the screen,
                // the alpha keeps its last value.
                if (firstVisibleItem == 0) {
                    View child = view.getChildAt(firstVisibleItem);
                    if (child != null) {
                        float y = child.getY();
                        int mBarOriginalTop = DisplayUtil.dp2px(TicketActivity.this, 20);
                        int mBarFinalTop = DisplayUtil.dp2px(TicketActivity.this, 80);
                        // Maps the header's top from 20dp to 80dp onto 0 to 1. At density 2 the
                        // bounds are 40px and 160px, so y = 100 gives (100 - 40) / 120 = 0.5, and
                        // any y at or below 40px gives alpha 0.
                        float diffY = (y - mBarOriginalTop) / (mBarFinalTop - mBarOriginalTop);
                        if (diffY > 0) {
                            ticketNumLayout.setAlpha(diffY);
                        } else {
                            ticketNumLayout.setAlpha(0);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        setTitleBarWithText("米粒", 0, "明细");

        // The balance is only filled in for a logged-in user; otherwise the layout's text stays.
        if (UserManager.isLoggedIn()) {
            ticketNumText.setText(UserManager.getUserInfo().ticket + "");
        }
        

        // Loads the tasks; until they arrive, getCount returns 1 and only the header row is shown.
        refreshData();
    }
    
    @Override
    public void onLayoutReady() {
        super.onLayoutReady();
        //分割线样式
        setDividerStyle(DisplayUtil.dp2px(this, 1), getResources().getColor(R.color.bg));
        //ListView的填充及定位样式
        listView.setStackFromBottom(true);
        listView.setStackFromBottom(false);
    }



    @Override
    public void onRightClick(View view) {
        Intent intent = new Intent(this, TicketDetailsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onShareReported() {
        if (taskList == null) {
            return;
        }
        // Only the first pending daily share task changes; the loop returns after it.
        for (TaskInfo task : taskList) {
            if ("dayshare".equals(task.class_name) && task.status == 0) {
                task.status = 1;
                notifyDataChanged();
                return;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types keep header and task rows in separate recycling pools, so getView never
        // gets a task view back for position 0.
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        // Without a list the header row is still counted.
        if (taskList == null) {
            return 1;
        }
        return taskList.size() + 1;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        if (position == 0) {
            return getSignItemView(contentView);
        } else {
            // Shifts by one so that list position 1 maps to taskList index 0.
            return getTaskItemView(contentView, position - 1);
        }

    }

    public View getSignItemView(View contentView) {
        // Listeners, tag offsets and sign progress are set up only when the header is first
        // inflated; a recycled header keeps them and only its text and button image below are
        // refreshed.
        if (contentView == null) {
            contentView = LayoutInflater.from(this).inflate(R.layout.item_activity_task_sign, null);
            signSeekBar = contentView.findViewById(R.id.sbSign);
            TextView signTag1 = contentView.findViewById(R.id.tvSignTag1);
            TextView signTag2 = contentView.findViewById(R.id.tvSignTag2);
            TextView taskText = contentView.findViewById(R.id.tvTaskText);
            ImageButton signButton = contentView.findViewById(R.id.btnSign);

            float signTextLen = 54;
            // Width of one of six equal segments of the bar after 56dp of side space. At 1080px
            // width and density 3 this is (1080 - 168) / 6 = 152px.
            int progressLen = (DisplayUtil.getScreenWidth(this) - DisplayUtil.dp2px(this, 56)) / 6;
            // Places the 54dp tag so its centre sits 28dp past the first segment's end; with the
            // numbers above, 152 - 81 + 84 = 155px.
            signTag1.setX(progressLen - DisplayUtil.dp2px(this, signTextLen) / 2 + DisplayUtil.dp2px(this, 28));
            // The second tag is centred 8dp past the sixth segment's end: 912 - 81 + 24 = 855px.
            signTag2.setX((progressLen * 6) - DisplayUtil.dp2px(this, signTextLen) / 2 + DisplayUtil.dp2px(this, 8));
            
            signSeekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consumes every touch, so the bar cannot be dragged and only code sets its
                    // progress.
                    return true;
                }
            });
            signSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // At full progress the thumb switches to another image, and its offset is
                    // recomputed from that image's width minus 5dp.
                    if (progress == seekBar.getMax()) {
                        Drawable drawable = getResources().getDrawable(R.drawable.icon_task_progress_bar2);
                        seekBar.setThumb(drawable);
                        seekBar.setThumbOffset(drawable.getIntrinsicWidth()- DisplayUtil.dp2px(TicketActivity.this,5));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            
            signButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    receiveTask("qiandao");
                }
            });
            // Sets the initial thumb and progress from the cached continuity_day.
            updateSignProgress();
        }
        ImageButton signButton = contentView.findViewById(R.id.btnSign);
        // A qiandao value of 2, which receiveTask sets after a successful sign-in, selects the
        // alternative button image; it is re-read on every bind, so notifyDataChanged refreshes
        // it.
        signButton.setImageResource(UserManager.getUserInfo().qiandao == 2 ? R.mipmap.image_task_sign_btn_bg_false : R.mipmap.image_task_sign_btn_bg);
        
        TextView taskText = contentView.findViewById(R.id.tvTaskText);
        if (taskList == null || taskList.size() == 0) {
            // The task heading is hidden while the list is empty.
            taskText.setVisibility(View.GONE);
        } else {
            taskText.setVisibility(View.VISIBLE);
        }

        TextView signCountText = contentView.findViewById(R.id.tvSignCount);
        signCountText.setText("您已连续签到 " + UserManager.getUserInfo().continuity_day + " 天");

        return contentView;
    }
    
    public void updateSignProgress() {
        // A user with zero consecutive days, or one not logged in, gets the bar0 thumb, and the
        // progress is left unchanged.
        if (UserManager.isLoggedIn() && UserManager.getUserInfo().continuity_day != 0) {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_task_progress_bar1);
            signSeekBar.setThumb(drawable);

            int thumbOffset = DisplayUtil.dp2px(this, 5);
            signSeekBar.setThumbOffset(thumbOffset);

            if (UserManager.isLoggedIn()) {
                // Each day after the first adds 100, e.g. continuity_day 3 gives progress 200.
                signSeekBar.setProgress((UserManager.getUserInfo().continuity_day - 1) * 100);
            } else {
                signSeekBar.setProgress(0);
            }
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_task_progress_bar0);
            signSeekBar.setThumb(drawable);
        }
    }

    public View getTaskItemView(View contentView, int position) {
        if (contentView == null) {
            contentView = LayoutInflater.from(this).inflate(R.layout.item_activity_task, null);
        }
        RelativeLayout layout = contentView.findViewById(R.id.rlLayout);
        // Here position is the task index. The first task gets rounded top corners and the last
        // gets rounded bottom ones: with 5 tasks getCount is 6, so index 4 matches 4 + 2 = 6. A
        // single task only takes the top branch.
        if (position == 0) {
            layout.setBackgroundColor(Color.WHITE);
            layout.setBackgroundResource(R.drawable.shape_rect_white_top_r4);
        } else if ((position + 2) == getCount()) {
            layout.setBackgroundResource(R.drawable.shape_rect_white_bottom_r4);
        } else {
            layout.setBackgroundColor(Color.WHITE);
        }
        TaskInfo task = taskList.get(position);
        SimpleDraweeView iconImage = contentView.findViewById(R.id.ivIcon);
        TextView titleText = contentView.findViewById(R.id.tvTitle);
        TextView ticketNumText = contentView.findViewById(R.id.tvTicketNum);
        TextView receiveButton = contentView.findViewById(R.id.btnReceive);

        iconImage.setImageURI(task.img);
        titleText.setText(task.name == null ? "" : task.name);
        ticketNumText.setText(task.ticken + "米粒");

        switch (task.status) {
            case 0:
                // Only the daily share task has an action while pending: it starts sharing, and
                // onShareReported later marks it claimable.
                if ("dayshare".equals(task.class_name)) {
                    receiveButton.setText("立即分享");
                    receiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareApp();
                        }
                    });
                    receiveButton.setBackgroundResource(R.drawable.shape_btn_bg_light_r50);
                } else {
                    receiveButton.setText("待完成");
                    // The listener is set or cleared in each of the three status branches, because
                    // a recycled row may still hold another task's handler.
                    receiveButton.setOnClickListener(null);
                    receiveButton.setBackgroundResource(R.drawable.shape_btn_bg_light_r50);
                }
                break;
            case 1:
                receiveButton.setText("领取");
                receiveButton.setBackgroundResource(R.drawable.shape_btn_bg_r50);
                // The click reads its task from the tag set during this bind.
                receiveButton.setTag(task);
                receiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TaskInfo task = (TaskInfo) v.getTag();
                        receiveTask(task.class_name);
                    }
                });
                break;
            case 2:
                receiveButton.setText("已领取");
                receiveButton.setOnClickListener(null);
                receiveButton.setBackgroundResource(R.drawable.shape_btn_bg_not_enabled_r50);
                break;
        }

        return contentView;
    }

    @Override
    public void refreshData() {
        HttpManage.request(HttpManage.createApi().getTaskList(UserManager.getUserInfo().uuid), this, false, new HttpManage.ResultListener() {
            @Override
            public void success(Object o) {
                onTaskList((List<TaskInfo>) o);
            }

            public void onTaskList(List<TaskInfo> taskList) {
                // Refills the existing list rather than replacing it, keeping the instance that
                // getCount and getView read.
                TicketActivity.this.taskList.clear();
                TicketActivity.this.taskList.addAll(taskList);
                notifyDataChanged();
            }

            @Override
            public void error(int code, String error) {
                // On failure the tasks shown earlier stay in place.
                showToast("获取任务列表失败");
            }
        });
    }

    public void receiveTask(final String taskKey) {
        // Sign-in ("qiandao", sent by the header button) runs without the blocking dialog; other
        // tasks open one that both callbacks close.
        if (!"qiandao".equals(taskKey)) {
            showDialog("正在请求");
        }
        String url = UrlConfig.getBaseUrl() + "receive/" + UserManager.getUserInfo().uuid + "/" + taskKey;
        HttpManage.request(HttpManage.createApi().receiveTask(url), this, true, new HttpManage.ResultListener() {
            @Override
            public void success(Object o) {
                onReceived((Map<String, String>) o);
            }

            public void onReceived(Map<String, String> info) {
                if (!"qiandao".equals(taskKey)) {
                    dismissDialog();
                }
                if ("qiandao".equals(taskKey)) {
                    showToast("签到成功");
                    // Sign-in bookkeeping is done locally: one more consecutive day, last_time in
                    // Unix seconds, and qiandao set to 2 for the header button.
                    UserManager.getUserInfo().continuity_day++;
                    UserManager.getUserInfo().last_time = System.currentTimeMillis() / 1000;
                    UserManager.getUserInfo().qiandao = 2;
                    // The first day goes through updateSignProgress to swap the empty thumb for
                    // the progress thumb at 0; later days animate the bar, e.g. day 4 to 300.
                    if (UserManager.getUserInfo().continuity_day == 1) {
                        updateSignProgress();
                    } else {
                        signSeekBar.setAnimProgress((UserManager.getUserInfo().continuity_day - 1) * 100);
                    }
                } else {
                    showToast("领取成功");
                }

                // Every task with a matching class_name is marked claimed, not just the first.
                for (TaskInfo task : taskList) {
                    if (taskKey.equals(task.class_name)) {
                        task.status = 2;
                    }
                }

                // Also redraws the header, so the sign-in button image and the day count pick up
                // the new values.
                notifyDataChanged();

                if (info != null) {
                    // Shows the server's ticket value exactly as given, even if it is not a
                    // number.
                    ticketNumText.setText(info.get("ticket"));
                    try {
                        // saveUserInfo only runs after the parse succeeds. When ticket is missing
                        // or not numeric, the failure is ignored, and both the new balance and the
                        // sign-in counters above stay in memory only.
                        UserManager.getUserInfo().ticket = Integer.parseInt(info.get("ticket"));
                        UserManager.saveUserInfo();
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void error(int code, String error) {
                // Only a request other than sign-in has a dialog to close; nothing else is shown
                // on failure.
                if (!"qiandao".equals(taskKey)) {
                    dismissDialog();
                }

            }
        });
    }
}
