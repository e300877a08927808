/*
 * Shows the portrait gift picker: a 270 dp panel that slides up from the bottom over 250 ms and
 * holds a GiftBannerPager built from the inherited gifts list, with auto-play off and an indicator
 * shown. The pager reports a choice through a listener that stores it in selectedGift and enables
 * the send button only for a non-null gift. A background tap, the more-tickets link and dismiss()
 * all close through flushPending. That method slides the panel down and, when the animation ends,
 * notifies flushListener and dismisses.
 */
package com.branovel.branovel.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.branovel.branovel.R;
import com.branovel.branovel.model.GiftInfo;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.util.UserSession.UserManager;
import com.branovel.branovel.view.banner.GiftBannerPager;

/**
 * 竖屏礼物弹框
 */

public class GiftPortraitDialog extends GiftDialog {
    View panelLayout;
    View bgView;
    TextView ticketNumView;
    TextView moreTicketView;
    Button sendButton;
    /**
     * Container that the pager fills; pagerView wraps it.
     */
    View pagerLayout;
    GiftBannerPager pagerView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view returned by the superclass is not used; rootView is then set to the portrait
        // layout.
        rootView = inflater.inflate(R.layout.dialog_gift, null);
        initViews(rootView);
        return rootView;
    }

    public void initViews(View v){
        ticketNumView = v.findViewById(R.id.tvTicketNum);
        moreTicketView = v.findViewById(R.id.tvMoreTicket);
        sendButton = v.findViewById(R.id.btnSend);
        pagerLayout = v.findViewById(R.id.viewPagerLayout);
        panelLayout = v.findViewById(R.id.rlLayout);
        bgView = v.findViewById(R.id.viewBg);
        // 拦截点击事件，不传递给下一层
        v.findViewById(R.id.rlLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // 获取更多米粒
        v.findViewById(R.id.tvMoreTicket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No selectListener is consulted here, so the panel always starts closing before
                // the login check.
                flushPending();
                // 未登录不显示赚米粒弹框
                if (UserManager.needLogin(getActivity())){
                    return;
                }
                // 前往赚米粒
                new TaskDialog().show(getActivity().getSupportFragmentManager(),null);
            }
        });
        // 发送礼物
        sendButton.setOnClickListener(sendClickListener);
        // The pager is built with the gifts field as it stands when initViews runs.
        pagerView = new GiftBannerPager(pagerLayout, gifts);
        pagerView.setAutoPlay(false);
        pagerView.setShowIndicator(true);
        pagerView.setOnGiftSelectListener(new GiftBannerPager.GiftSelectListener() {
            @Override
            public void onGiftSelected(GiftInfo giftInfo) {
                // A null gift means the pager has no selection, which disables sending.
                sendButton.setEnabled((giftInfo != null));
                selectedGift = giftInfo;
            }
        });
        bgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flushPending();
            }
        });

// 从屏幕底部滑入
        int panelHeiht = DisplayUtil.dp2px(getActivity(),270f);
        if (UserManager.isLoggedIn()){
            ticketNumView.setText("米粒: "+UserManager.getUserInfo().ticket);
        }

        // Slides y from the screen height to screen height minus 270 dp. If dp2px gives 810 px on
        // a 1920 px screen, y moves from 1920 to 1110.
        ObjectAnimator animator = ObjectAnimator.ofFloat(panelLayout,"y",
                DisplayUtil.getScreenHeight(getActivity()),
                (DisplayUtil.getScreenHeight(getActivity()) - panelHeiht));

        animator.setDuration(250);
        animator.start();
    }

    @Override
    public void flushPending() {
        super.flushPending();

        int panelHeiht = DisplayUtil.dp2px(getActivity(),270f);
        // The exact reverse of the slide-in; flushListener and dismissAllowingStateLoss run only
        // after the 250 ms animation ends.
        ObjectAnimator animator = ObjectAnimator.ofFloat(panelLayout,"y",
                (DisplayUtil.getScreenHeight(getActivity()) - panelHeiht),
                DisplayUtil.getScreenHeight(getActivity()));

        animator.setDuration(250);

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (flushListener != null){
                    flushListener.flush();
                }
                dismissAllowingStateLoss();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animator.start();
    }

    @Override
    public void updateView() {
        // Uses the same text format as initViews; when logged out, the old text stays.
        if (UserManager.isLoggedIn()){
            ticketNumView.setText("米粒: "+UserManager.getUserInfo().ticket);
        }
    }

    @Override
    public void dismiss() {
        flushPending();
    }
}
