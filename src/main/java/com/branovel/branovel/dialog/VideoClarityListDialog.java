/*
 * Side menu that slides in from the right edge and lets the user pick one entry from a list. Item
 * count, titles and the highlighted state all come from the ListDialogCallback passed to
 * setListener, which also receives the chosen position. Selecting an item or tapping the
 * background runs onPrepareDismiss, which slides the menu back out and dismisses the fragment when
 * the animation ends. The fullScreen flag is read in initViews, so it must be set before the views
 * are created; it decides whether the menu spans the whole height or a 16:9 area.
 */
package com.branovel.branovel.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branovel.branovel.R;
import com.branovel.branovel.util.DisplayUtil;

public class VideoClarityListDialog extends BaseListDialogFragment {

    ListView listView;
    TextView titleView;
    RelativeLayout menuLayout;
    View titleLayout;

    ListDialogCallback clarityCallback;

    String title;
    boolean fullScreen;
    /**
     * Shared by the slide-out animation; removing the fragment only in onAnimationEnd lets the
     * menu finish leaving the screen first.
     */
    Animator.AnimatorListener dismissListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            dismissAllowingStateLoss();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The callback is told the position before the slide-out starts, so it runs even
            // though the fragment is about to go away.
            if (clarityCallback != null) {
                clarityCallback.onClick(position);
            }
            onPrepareDismiss();
        }
    };

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onPrepareDismiss();
        }
    };

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.dialog_video_clarity_list, null);

        initViews(rootView);
        return rootView;
    }

    public void initViews(View rootView) {
        rootView.findViewById(R.id.viewBg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrepareDismiss();
            }
        });

        listView = rootView.findViewById(R.id.lvValue);
        titleView = rootView.findViewById(R.id.tvTitle);
        titleLayout = rootView.findViewById(R.id.flTitle);
        menuLayout = rootView.findViewById(R.id.rlMenu);

        listView.setAdapter(new ClarityAdapter());
        listView.setOnItemClickListener(itemClickListener);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(DisplayUtil.dp2px(getActivity(), 10f));

        // The title bar appears only when a title was set before the views were created; otherwise
        // its layout keeps whatever visibility the XML gives it.
        if (title != null) {
            titleView.setText(title);
            titleLayout.setVisibility(View.VISIBLE);
        }

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The menu slides horizontally.
        int screenWidth = DisplayUtil.getScreenWidth(getActivity());

        // Full screen: the list fills the menu below a status-bar-plus-40dp offset. Otherwise the
        // menu is 125dp wide and as tall as a 16:9 area of the screen width plus the status bar,
        // e.g. width 1080 gives 1080 / 16 * 9 = 67 * 9 = 603 plus the status bar height.
        if (fullScreen) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, DisplayUtil.getStatusBarHeight(getActivity()) + DisplayUtil.dp2px(getActivity(), 40f), 0, DisplayUtil.dp2px(getActivity(), 10f));
            listView.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayUtil.dp2px(getActivity(), 125f),
                    screenWidth / 16 * 9 + DisplayUtil.getStatusBarHeight(getActivity()));
            menuLayout.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, DisplayUtil.getStatusBarHeight(getActivity()) + DisplayUtil.dp2px(getActivity(), 10), 0, DisplayUtil.dp2px(getActivity(), 10f));
            listView.setLayoutParams(params);
        }

        // The menu ends 125dp short of the right edge, matching its fixed width in the
        // non-fullscreen layout; with a 1080px screen at 3x density, 125dp = 375px and x goes from
        // 1080 to 705.
        int leftMargin = screenWidth - DisplayUtil.dp2px(getActivity(), 125f);
        ObjectAnimator animator = ObjectAnimator.ofFloat(menuLayout, "x",
                screenWidth, leftMargin);
        animator.setDuration(250);
        animator.start();
    }

    @Override
    public void onPrepareDismiss() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Slides the menu from its open x back to the screen width, the reverse of initViews, and
        // dismissListener removes the fragment when that finishes.
        int screenWidth = dm.widthPixels;

        int leftMargin = screenWidth - DisplayUtil.dp2px(getActivity(), 125f);
        ObjectAnimator animator = ObjectAnimator.ofFloat(menuLayout, "x",
                leftMargin, screenWidth);
        animator.setDuration(250);
        animator.addListener(dismissListener);
        animator.start();
    }

    @Override
    public void setListener(ListDialogCallback listener) {
        super.setListener(listener);
        // The callback is kept here as well as in the base class because the adapter and item
        // listener read clarityCallback.
        this.clarityCallback = listener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    class ClarityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Without a callback the list is empty.
            if (clarityCallback != null) {
                return clarityCallback.getItemCount();
            }
            return 0;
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
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_video_clarity_dialog_list, null);
            }

            TextView tvText = convertView.findViewById(R.id.tvText);
            if (clarityCallback != null) {
                tvText.setText(clarityCallback.getItemTitle(position));

                // Enabled items are drawn in the accent color and others in white; the text color
                // is reset on every bind so recycled rows stay correct.
                if (clarityCallback.isItemEnabled(position)) {
                    tvText.setTextColor(getResources().getColor(R.color.colorAccent));
                } else {
                    tvText.setTextColor(getResources().getColor(R.color.white));
                }
            }

            return convertView;
        }
    }

}
