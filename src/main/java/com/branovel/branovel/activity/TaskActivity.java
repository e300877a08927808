/*
 * Shows the task center as one list. Row 0 is a sign-in header with a progress bar of consecutive
 * sign-in days, and each later row is one task from taskList. refreshData loads the tasks for the
 * current user. getCount, getItemViewType and getView map list positions onto the header and the
 * tasks. receiveTask sends a claim or a sign-in, then updates the local user info and task
 * statuses and redraws. isLoggedIn records the login state seen at start, so onResume can reload
 * once the user has logged in.
 */
package com.branovel.branovel.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * 任务中心
 **/

public class TaskActivity extends BaseTitleListActivity2 {

    TaskSeeBar signBar;
    /**
     * Login state captured in initData. onResume compares it with the current state to detect that
     * the user has logged in since then.
     */
    boolean isLoggedIn;

    /**
     * Created empty in initData and refilled in place. The row methods treat null the same as an
     * empty list.
     */
    List<TaskInfo> taskList;

    View titleBackground;

    @Override
    protected void initViews() {
        super.initViews();
        titleBackground = findViewById(R.id.flTitleBg);
    }

    @Override
    protected void initData() {
        super.initData();
        taskList = new ArrayList<>();
        isLoggedIn = UserManager.isLoggedIn();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        setTitle("任务中心");


        refreshData();
    }

    @Override
    public void onLayoutReady() {
        super.onLayoutReady();
        // Top list padding is the title background's measured height less 50dp; a 200px background
        // at density 3 gives 200 − 150 = 50px. The measured height is only known once layout is
        // done, which is why this runs here.
        int topPadding = titleBackground.getHeight() - DisplayUtil.dp2px(this, 50);
        setListPadding(topPadding, DisplayUtil.dp2px(this, 10));
        setDividerStyle(DisplayUtil.dp2px(this, 1), getResources().getColor(R.color.bg));
        listView.setStackFromBottom(true);
        listView.setStackFromBottom(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 登录后重新加载任务列表
        if (!isLoggedIn && UserManager.isLoggedIn()) {
            // The snapshot is updated first, so later resumes do not reload again.
            isLoggedIn = UserManager.isLoggedIn();
            refreshData();
            notifyDataChanged();
            // A recycled sign-in header is not rebuilt, so its bar is refreshed here.
            if (signBar != null) {
                refreshSignProgress();
            }
        }
    }

    // 分享通知
    @Override
    public void onShareReported() {
        // There is nothing to mark before initData has created the list.
        if (taskList == null) {
            return;
        }
        for (TaskInfo info : taskList) {
            // Only the first unfinished share task moves to status 1, which turns its button into
            // a claim button; the loop stops after that one change.
            if ("dayshare".equals(info.class_name) && info.status == 0) {
                info.status = 1;
                notifyDataChanged();
                return;
            }
        }
    }

    @Override
    public int getCount() {
        // One extra row for the sign-in header, which is shown even while the task list is null or
        // empty.
        return taskList == null ? 1 : taskList.size() + 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The header and tasks use separate view types, so a recycled header is never passed to
        // createTaskItem and a task row never to createSignHeader.
        if (position == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return createSignHeader(convertView);
        } else {
            // Shifts past the header: list position 1 is task 0.
            return createTaskItem(convertView, position - 1);
        }
    }

    /**
     * 创建签到模块
     */
    public View createSignHeader(View convertView) {
        View sView = convertView;
        // Inflation, listeners and tag placement happen only for a freshly inflated header.
        // signBar is assigned only here, so it stays null until the header is first drawn.
        if (sView == null) {
            sView = LayoutInflater.from(this)
                    .inflate(R.layout.item_activity_task_sign, null);
            signBar = sView.findViewById(R.id.sbSign);
            TextView signText1 = sView.findViewById(R.id.tvSignTag1);
            TextView signText2 = sView.findViewById(R.id.tvSignTag2);
            ImageButton signButton = sView.findViewById(R.id.btnSign);

            // 设置签到的X位置
            int stepWidth = (DisplayUtil.getScreenWidth(this) - DisplayUtil.dp2px(this, 56)) / 6;
            int tagWidth = DisplayUtil.dp2px(this, 54);
            signText1.setX(stepWidth - tagWidth / 2 + DisplayUtil.dp2px(this, 28));
            signText2.setX(stepWidth * 6 - tagWidth / 2 + DisplayUtil.dp2px(this, 8));

            // 禁止拖动
            signBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Consuming every touch keeps the user from moving the bar, so progress
                    // changes only through code.
                    return true;
                }
            });
            signBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // When the bar reaches its maximum, the thumb switches to the final drawable,
                    // offset by its own width less 5dp.
                    if (progress == seekBar.getMax()) {
                        Drawable d = getResources()
                                .getDrawable(R.drawable.icon_task_progress_bar2);
                        seekBar.setThumb(d);
                        seekBar.setThumbOffset(d.getIntrinsicWidth()
                                - DisplayUtil.dp2px(TaskActivity.this, 5));
                    }
                }
            });

            // 进行签到
            signButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    receiveTask("qiandao");
                }
            });
            // Sets the thumb and progress once for the new header; later changes come from
            // onResume and receiveTask.
            refreshSignProgress();
        }

        ImageButton signButton = sView.findViewById(R.id.btnSign);
        TextView taskText = sView.findViewById(R.id.tvTaskText);
        // The task caption is shown only once at least one task has loaded.
        if (taskList == null || taskList.size() == 0) {
            taskText.setVisibility(View.GONE);
        } else {
            taskText.setVisibility(View.VISIBLE);
        }

        TextView dayText = sView.findViewById(R.id.tvSignCount);
        if (UserManager.isLoggedIn()) {
            dayText.setText("您已连续签到 " + UserManager.getUserInfo().continuity_day + " 天");
        } else {
            dayText.setText("您已连续签到 0 天");
        }

        // qiandao == 2 is set by receiveTask after a successful sign-in, and it switches the
        // button to its spent image. A logged-out user always sees the active image.
        signButton.setImageResource(UserManager.isLoggedIn() && UserManager.getUserInfo().qiandao == 2
                ? R.mipmap.image_task_sign_btn_bg_false
                : R.mipmap.image_task_sign_btn_bg);
        return sView;
    }

    /**
     * 根据签到天数刷新签到进度条
     */
    public void refreshSignProgress() {
        // Logged-out users, and users with a streak of zero, get the empty thumb; the progress is
        // left unchanged.
        if (!UserManager.isLoggedIn()
                || UserManager.getUserInfo().continuity_day == 0) {
            Drawable d = getResources()
                    .getDrawable(R.drawable.icon_task_progress_bar0);
            signBar.setThumb(d);
            return;
        }
        Drawable d = getResources().getDrawable(R.drawable.icon_task_progress_bar1);
        signBar.setThumb(d);
        int offset = DisplayUtil.dp2px(this, 5);
        signBar.setThumbOffset(offset);
        if (UserManager.isLoggedIn()) {
            // Each day past the first adds 100 to progress: day 1 gives 0 and day 3 gives 200.
            signBar.setProgress((UserManager.getUserInfo().continuity_day - 1) * 100);
        } else {
            signBar.setProgress(0);
        }
    }

    /**
     * 创建任务项
     */
    public View createTaskItem(View convertView, int position) {
        View itemView;
        if (convertView == null) {
            itemView = LayoutInflater.from(this)
                    .inflate(R.layout.item_activity_task, null);
        } else {
            itemView = convertView;
        }
        RelativeLayout layout = itemView.findViewById(R.id.rlLayout);
        // position is the task index here. The first task gets rounded top corners and the last
        // gets rounded bottom corners (position + 2 == getCount() means index size − 1); the rest
        // are plain white. With three tasks getCount() is 4, so index 2 is last. A single task
        // gets only the top shape.
        if (position == 0) {
            layout.setBackgroundColor(Color.WHITE);
            layout.setBackgroundResource(R.drawable.shape_rect_white_top_r4);
        } else if (position + 2 == getCount()) {
            layout.setBackgroundResource(R.drawable.shape_rect_white_bottom_r4);
        } else {
            layout.setBackgroundColor(Color.WHITE);
        }

        TaskInfo info = taskList.get(position);
        SimpleDraweeView image = itemView.findViewById(R.id.ivIcon);
        TextView nameText = itemView.findViewById(R.id.tvTitle);
        TextView numText = itemView.findViewById(R.id.tvTicketNum);
        TextView receiveButton = itemView.findViewById(R.id.btnReceive);
        // 设置图片
        image.setImageURI(info.img);
        // 设置任务名称
        nameText.setText(info.name == null ? "" : info.name);
        // 设置米粒数量
        numText.setText(info.ticken + "米粒");
        // 设置任务按钮的文字
        switch (info.status) {
            // Status 0 is unfinished, 1 can be claimed and 2 is already claimed. Each branch sets
            // or clears the click listener, because a recycled row would otherwise keep the
            // previous task's listener.
            case 0:
                if ("dayshare".equals(info.class_name)) {
                    receiveButton.setText("立即分享");
                    receiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // needLogin() returns true when the action must stop, so
                            // sharing and receiving are skipped in that case.
                            if (needLogin()) return;
                            shareApp();
                        }
                    });
                    receiveButton.setBackgroundResource(R.drawable.shape_btn_bg_light_r50);
                } else {
                    receiveButton.setText("待完成");
                    receiveButton.setOnClickListener(null);
                    receiveButton.setBackgroundResource(R.drawable.shape_btn_bg_light_r50);
                }
                break;
            case 1:
                receiveButton.setText("领取");
                receiveButton.setBackgroundResource(R.drawable.shape_btn_bg_r50);
                // The row's task is stored in the view tag and read back on click, which supplies
                // the class_name for the claim.
                receiveButton.setTag(info);
                receiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TaskInfo taskInfo = (TaskInfo) view.getTag();
                        receiveTask(taskInfo.class_name);
                    }
                });
                break;
            case 2:
                receiveButton.setText("已领取");
                receiveButton.setOnClickListener(null);
                receiveButton.setBackgroundResource(R.drawable.shape_btn_bg_not_enabled_r50);
                break;
            default:
                break;
        }

        return itemView;
    }

    @Override
    public void refreshData() {
        // A logged-out user sends a null uuid.
        String uuid = UserManager.isLoggedIn() ? UserManager.getUserInfo().uuid : null;
        HttpManage.request(HttpManage.createApi().getTaskList(uuid), this,
                false, new HttpManage.ResultListener<List<TaskInfo>>() {
                    @Override
                    public void success(List<TaskInfo> result) {
                        handleResult(result);
                    }

                    @Override
                    public void error(int code, String message) {
                        // On failure the previous list is kept as it is.
                        showToast("获取任务列表失败");
                    }

                    public void handleResult(List<TaskInfo> result) {
                        taskList.clear();
                        // The list is replaced in place, so the row methods keep reading the same
                        // object.
                        taskList.addAll(result);
                        notifyDataChanged();
                    }
                });
    }


    /**
     * 领取任务
     */
    public void receiveTask(final String taskType) {
        // Returns when needLogin() reports that a login is required; the uuid below is read only
        // after this check.
        if (needLogin()) return;
        // Sign-in shows no progress dialog, so the dismiss calls below are guarded by the same
        // test.
        if (!"qiandao".equals(taskType)) {
            showDialog("正在请求");
        }
        // The request path is receive/<uuid>/<taskType> on the base URL; sign-in uses the type
        // "qiandao".
        String url = UrlConfig.getBaseUrl()
                + "receive/"
                + UserManager.getUserInfo().uuid
                + "/"
                + taskType;
        HttpManage.request(HttpManage.createApi().receiveTask(url), this,
                true, new HttpManage.ResultListener<Map<String, String>>() {
                    @Override
                    public void success(Map<String, String> result) {
                        handleReceive(result);
                    }

                    @Override
                    public void error(int code, String message) {
                        if (!"qiandao".equals(taskType)) {
                            dismissDialog();
                        }

                    }

                    public void handleReceive(Map<String, String> result) {

                        if (!"qiandao".equals(taskType)) {
                            dismissDialog();
                        }

                        if ("qiandao".equals(taskType)) {
                            showToast("签到成功");
                            // After sign-in the local user info is updated without a reload. The
                            // streak goes up by one, last_time is set in Unix seconds, and qiandao
                            // = 2 makes the header show the spent button.
                            UserManager.getUserInfo().continuity_day++;
                            UserManager.getUserInfo().last_time = System.currentTimeMillis() / 1000L;
                            UserManager.getUserInfo().qiandao = 2;
                            // On day 1 the thumb must change from the empty drawable to the active
                            // one, which refreshSignProgress does at progress 0. Later days
                            // animate to (day − 1) × 100, so day 4 goes to 300. signBar is used
                            // directly, so the header must already have been drawn.
                            if (UserManager.getUserInfo().continuity_day == 1) {
                                refreshSignProgress();
                            } else {
                                signBar.setAnimProgress((UserManager.getUserInfo().continuity_day - 1) * 100);
                            }
                        } else {
                            showToast("领取成功");
                        }

                        // Every task with the same class_name is marked claimed, not just the
                        // first match.
                        for (TaskInfo info : taskList) {
                            if (taskType.equals(info.class_name)) {
                                info.status = 2;
                            }
                        }

                        notifyDataChanged();

                        // The new balance arrives as a string under "ticket". A missing or
                        // non-numeric value throws inside the try and is ignored, and saveUserInfo
                        // is then skipped.
                        if (result != null) {
                            try {
                                UserManager.getUserInfo().ticket
                                        = Integer.parseInt(result.get("ticket"));
                                UserManager.saveUserInfo();
                            } catch (Exception e) {
                            }
                        }

                    }
                });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_task;
    }
}
