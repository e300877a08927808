/*
 * A list menu whose row count, row titles and click handling come from a ListDialogCallback. On
 * open, the menu slides up from the screen bottom to 100 dp from the top over 250 ms while the
 * background fades in. Picking a row, tapping the close text or tapping the background runs the
 * reverse animation and then dismisses the dialog. The optional title is shown only if set before
 * the view is built.
 */
package com.branovel.branovel.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branovel.branovel.R;

/**
 * 通用选项列表对话框
 */
public class ListDialog extends BaseListDialogFragment{

    RelativeLayout menuLayout;
    View titleContainer;
    View backgroundView;

    ListView listView;
    TextView closeText;
    TextView titleText;
    /**
     * Same callback passed to the base class. While it is null, the list is empty and clicks only
     * close the dialog.
     */
    ListDialogCallback itemSource;

    /**
     * Read once in initViews; when it is null, the title container keeps its layout-defined
     * visibility.
     */
    String title;

    /**
     * Dismisses once the slide-out ends, allowing state loss so a late dismiss after the host has
     * saved state does not throw.
     */
    Animator.AnimatorListener dismissListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            dismissAllowingStateLoss();
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };


    public ListDialog() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base result is discarded; this layout replaces it.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_list,null);
        initViews(view);
        return view;
    }
    public void initViews(View view) {
        listView = view.findViewById(R.id.lvValue);
        closeText = view.findViewById(R.id.tvColse);
        titleText = view.findViewById(R.id.tvTitle);
        titleContainer = view.findViewById(R.id.flTitle);
        menuLayout = view.findViewById(R.id.rlMenu);
        backgroundView = view.findViewById(R.id.viewBackground);

        listView.setAdapter(new ListItemAdapter());
        listView.setOnItemClickListener(itemClickListener);
        closeText.setOnClickListener(closeClickListener);
        backgroundView.setOnClickListener(closeClickListener);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The screen height serves as the off-screen y the menu slides in from and back out to.
        int heightPixels = dm.heightPixels;
        if (title != null) {
            titleText.setText(title);
            titleContainer.setVisibility(View.VISIBLE);
        }
        float density = getActivity().getResources().getDisplayMetrics().density;
        // Converts 100 dp to pixels, rounding to nearest. Example: density 2.625 gives 262.5 + 0.5
        // = 263 px.
        int offset = (int)(100 * density + 0.5f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(menuLayout, "y", heightPixels, offset));
        animatorSet.setDuration(250);
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(250);
        animatorSet.start();
        backgroundView.startAnimation(animation);
    }

    /**
     * Reverses the opening animation. The dismiss listener is attached before start so it fires
     * when the slide-out ends.
     */
    @Override
    public void onPrepareDismiss() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int heightPixels = dm.heightPixels;
        float density = getActivity().getResources().getDisplayMetrics().density;
        int offset = (int)(100 * density + 0.5f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(menuLayout, "y", offset, heightPixels));
        animatorSet.setDuration(250);
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(250);
        backgroundView.startAnimation(animation);
        animatorSet.addListener(dismissListener);
        animatorSet.start();
    }

    @Override
    public void setListener(ListDialogCallback callback) {
        super.setListener(callback);
        itemSource = callback;
    }
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The callback gets the clicked position before the close animation begins.
            if (itemSource != null) {
                itemSource.onClick(i);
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

    /**
     * Row count and titles come from the callback; getItem and getItemId are unused placeholders.
     */
    class ListItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (itemSource != null) {
                return itemSource.getItemCount();
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_list,null);
            }
            View divingView = view.findViewById(R.id.viewDiving);
            TextView textView = view.findViewById(R.id.tvText);
            // The first row has no divider above it, so dividers appear only between rows.
            divingView.setVisibility(i == 0 ? View.GONE : View.VISIBLE);

            if (itemSource != null) {
                textView.setText(itemSource.getItemTitle(i));
            }
            return view;
        }
    }

    /**
     * Delegates to the base class unchanged.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
