/*
 * Bottom-sheet style dialog that lists the current user's tasks and lets them claim rewards. On
 * creation it binds the views, slides the panel up, fades in the background and then requests the
 * task list; the response fills the shared tasks list that the inner adapter reads. A claim
 * request marks matching tasks as claimed, refreshes the list and stores the returned ticket count
 * in the user session. Network requests are tied to the composite disposable, which is disposed
 * when the fragment detaches, and the close paths run the same slide-out animation before
 * dismissing.
 */
package com.branovel.branovel.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseActivity;
import com.branovel.branovel.model.TaskInfo;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.NetDisposableInterface;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.util.UserSession;
import com.branovel.branovel.view.LoadingErrorHelper;

import java.util.List;
import java.util.Map;

public class TaskDialog extends BaseDialogFragment implements NetDisposableInterface {

    View taskPanel;
    View backgroundView;
    ImageView closeView;
    ListView taskListView;

    LoadingErrorHelper errorHelper;

    BaseAdapter taskAdapter;
    List<TaskInfo> tasks;

    /**
     * Set once a close animation starts so repeated taps or dismiss calls do not start another
     * one; it is not cleared again.
     */
    boolean dismissing;

    /**
     * Returned by getCompositeDisposable to the request helper, which receives this fragment as
     * its NetDisposableInterface; disposed in onDetach.
     */
    public io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.dialog_task, null);

        initViews(view);

        // The request starts only after initViews, because its callbacks use errorHelper and
        // taskAdapter created there.
        loadTaskList();
        return view;
    }

    public void initViews(View rootView) {
        taskPanel = rootView.findViewById(R.id.rlTask);
        backgroundView = rootView.findViewById(R.id.viewBg);
        closeView = rootView.findViewById(R.id.ivClose);
        taskListView = rootView.findViewById(R.id.lvTask);

        // The error layout gets an opaque white background so the loading and error states are
        // drawn on white.
        rootView.findViewById(R.id.errorLayout).setBackgroundColor(Color.WHITE);
        errorHelper = new LoadingErrorHelper(getActivity(), rootView.findViewById(R.id.errorLayout));

        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithAnimation();
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithAnimation();
            }
        });
        taskListView.setAdapter(taskAdapter = new TaskAdapter());


        // Slides the panel from the bottom edge of the screen up to 200dp from the top in 250ms
        // while the background fades in over the same time; dismissWithAnimation plays the
        // reverse.
        ObjectAnimator animator = ObjectAnimator.ofFloat(taskPanel, "y",
                DisplayUtil.getScreenHeight(getActivity()), DisplayUtil.dp2px(getActivity(), 200f));
        animator.setDuration(250);
        animator.start();

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(250);
        backgroundView.startAnimation(alphaAnimation);

    }

    public void dismissWithAnimation() {
        if (dismissing) {
            return;
        }
        dismissing = true;

        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(250);
        backgroundView.startAnimation(alphaAnimation);

        // The start value repeats the open animation's end position, so the panel slides down from
        // 200dp to the screen height.
        int topMargin = DisplayUtil.dp2px(getActivity(), 200f);
        ObjectAnimator animator = ObjectAnimator.ofFloat(taskPanel, "y",
                topMargin, DisplayUtil.getScreenHeight(getActivity()));
        animator.setDuration(250);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The fragment is removed only after the slide-out ends; the state-loss variant
                // lets this run even if the activity has already saved its state.
                dismissAllowingStateLoss();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Routes dismiss() calls through the animation, so removal happens in the animation listener.
     */
    @Override
    public void dismiss() {
        dismissWithAnimation();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public io.reactivex.disposables.CompositeDisposable getCompositeDisposable() {
        return disposables;
    }

    public void loadTaskList() {
        errorHelper.showLoading();
        // Shows the loading state first; on success the list replaces tasks and the error helper
        // hides, on failure a fixed error message is shown in its place.
        HttpManage.request(HttpManage.createApi().getTaskList(UserSession.UserManager.getUserInfo().uuid),
                this, false,
                new HttpManage.ResultListener<List<TaskInfo>>() {
                    @Override
                    public void success(List<TaskInfo> taskInfoList) {
                        onTasksLoaded(taskInfoList);
                    }

                    @Override
                    public void error(int code, String msg) {
                        errorHelper.showError("获取任务列表失败");
                    }


                    private void onTasksLoaded(List<TaskInfo> taskInfoList) {
                        // The adapter reads tasks directly, so assigning it before
                        // notifyDataSetChanged is what makes the rows appear.
                        tasks = taskInfoList;
                        taskAdapter.notifyDataSetChanged();
                        errorHelper.hide();
                    }
                });
    }

    public void receiveTask(final String taskId) {
        // The claim URL is built by hand from the base URL, the user uuid and the task id, for
        // example base + receive/u1/dayshare.
        String url = UrlConfig.getBaseUrl() + "receive/" + UserSession.UserManager.getUserInfo().uuid + "/" + taskId;
        HttpManage.request(HttpManage.createApi().receiveTask(url), this, true,
                new HttpManage.ResultListener<Map<String, String>>() {
                    @Override
                    public void success(Map<String, String> ret) {
                        onTaskReceived(ret);
                    }

                    @Override
                    public void error(int code, String msg) {

                    }

                    private void onTaskReceived(Map<String, String> ret) {
                        showToast("领取成功");
                        // Tasks are matched by class_name, the same value the claim button passes
                        // as taskId, and every match is set to status 2, which the adapter renders
                        // as already claimed. tasks is non-null here because the claim button only
                        // exists on rows drawn from it.
                        for (TaskInfo taskInfo : tasks) {
                            if (taskId.equals(taskInfo.class_name)) {
                                taskInfo.status = 2;
                            }
                        }
                        taskAdapter.notifyDataSetChanged();
                        // A missing or non-numeric ticket value makes parseInt throw and the
                        // exception is ignored, leaving the stored count unchanged.
                        if (ret != null) {
                            try {
                                UserSession.UserManager.getUserInfo().ticket = Integer.parseInt(ret.get("ticket"));
                                UserSession.UserManager.saveUserInfo();
                            } catch (Exception e) {
                            }
                        }
                    }

                });
    }


    /**
     * Rows are read straight from tasks by position; getItem and getItemId are not backed by data,
     * so clicks are handled per button instead.
     */
    class TaskAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tasks == null ? 0 : tasks.size();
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
            convertView = getItemView(convertView, position);
            return convertView;
        }

        public View getItemView(View convertView, int position) {
            // Only a freshly inflated row has its container's margins cleared and size set to full
            // width and wrapped height; recycled rows keep those params.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_activity_task, null);

                RelativeLayout rlLayout = convertView.findViewById(R.id.rlLayout);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlLayout.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                rlLayout.setLayoutParams(params);
            }
            RelativeLayout rlLayout = convertView.findViewById(R.id.rlLayout);

            // Position 0 gets the top-rounded background, the last row the bottom-rounded one. When
            // both apply, position 0 wins.
            if (position == 0) {
                rlLayout.setBackgroundColor(Color.WHITE);
                rlLayout.setBackgroundResource(R.drawable.shape_rect_white_top_r4);
            } else if (position + 1 == getCount()) {
                rlLayout.setBackgroundResource(R.drawable.shape_rect_white_bottom_r4);
            } else {
                rlLayout.setBackgroundColor(Color.WHITE);
            }
            TaskInfo task = tasks.get(position);
            SimpleDraweeView ivIcon = convertView.findViewById(R.id.ivIcon);
            TextView tvTitle = convertView.findViewById(R.id.tvTitle);
            TextView tvTicketNum = convertView.findViewById(R.id.tvTicketNum);
            TextView btnReceive = convertView.findViewById(R.id.btnReceive);

            ivIcon.setImageURI(task.img);
            tvTitle.setText(task.name == null ? "" : task.name);
            // Shows the task's ticken value followed by a fixed unit label.
            tvTicketNum.setText(task.ticken + "米粒");

            // Status 0 is unfinished, 1 claimable and 2 claimed; each branch sets the text and
            // listener explicitly so a recycled row does not keep the previous task's button
            // state. Any other status leaves the button as it was.
            switch (task.status) {
                case 0:
                    // The daily share task is the only unfinished one with an action: sharing from
                    // a BaseActivity host and then closing the dialog.
                    if ("dayshare".equals(task.class_name)) {
                        btnReceive.setText("立即分享");
                        btnReceive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getActivity() instanceof BaseActivity) {
                                    ((BaseActivity) getActivity()).shareApp();
                                    dismissWithAnimation();
                                }

                            }
                        });
                        btnReceive.setBackgroundResource(R.drawable.shape_btn_bg_light_r50);
                    } else {
                        btnReceive.setText("待完成");
                        btnReceive.setOnClickListener(null);
                        btnReceive.setBackgroundResource(R.drawable.shape_btn_bg_light_r50);
                    }


                    break;
                case 1:
                    btnReceive.setText("领取");
                    btnReceive.setBackgroundResource(R.drawable.shape_btn_bg_r50);
                    // The task is stored as the view tag, so the listener reads the row's task
                    // from the clicked view when clicked.
                    btnReceive.setTag(task);
                    btnReceive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TaskInfo taskInfo = (TaskInfo) v.getTag();
                            receiveTask(taskInfo.class_name);
                        }
                    });
                    break;
                case 2:
                    btnReceive.setText("已领取");
                    btnReceive.setOnClickListener(null);
                    btnReceive.setBackgroundResource(R.drawable.shape_btn_bg_not_enabled_r50);
                    break;
            }
            return convertView;
        }
    }

    /**
     * Left empty, so an expired login produces no reaction from this dialog.
     */
    @Override
    public void showLoginExpires() {
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
}
