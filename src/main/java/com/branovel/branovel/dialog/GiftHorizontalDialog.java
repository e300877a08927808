/*
 * Shows the landscape gift picker: a horizontal RecyclerView filled from the inherited gifts list,
 * in a 150 dp panel that slides up from the bottom edge over 250 ms. Tapping a gift toggles the
 * inherited selectedGift and the send button's enabled state, then rebinds every item so only the
 * selected one shows its full image on an accent background. A background tap, the more-tickets
 * link and dismiss() all close through flushPending. That method runs the superclass flush, slides
 * the panel back down, and only when the animation ends notifies flushListener and removes the
 * fragment.
 */
package com.branovel.branovel.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.branovel.branovel.R;
import com.branovel.branovel.adapter.DefaultViewHolder;
import com.branovel.branovel.model.GiftInfo;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.util.FrescoLoader;
import com.branovel.branovel.util.UserSession.UserManager;

/**
 * 横屏礼物弹框
 */

public class GiftHorizontalDialog extends GiftDialog {
    /**
     * Target of the y animations; both the slide-in and the slide-out assume this panel is 150 dp
     * tall.
     */
    View panelLayout;
    View bgView;
    RecyclerView giftList;
    TextView ticketNumView;
    TextView moreTicketView;
    Button sendButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view returned by the superclass is not used; rootView is then set to the landscape
        // layout.
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_gift_horizontal, null);
        initViews(rootView);
        return rootView;
    }

    public void initViews(View v){
        ticketNumView = v.findViewById(R.id.tvTicketNum);
        moreTicketView = v.findViewById(R.id.tvMoreTicket);
        sendButton = v.findViewById(R.id.btnSend);
        giftList = v.findViewById(R.id.rvGift);
        panelLayout = v.findViewById(R.id.rlLayout);
        bgView = v.findViewById(R.id.viewBg);

        // The ticket count is written only for a logged-in user; otherwise the text from the
        // layout stays.
        if (UserManager.isLoggedIn()){
            ticketNumView.setText("米粒: "+UserManager.getUserInfo().ticket);
        }
        // 拦截点击事件，不传递给下一层
        v.findViewById(R.id.rlLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        sendButton.setOnClickListener(sendClickListener);
        // 获取更多米粒
        v.findViewById(R.id.tvMoreTicket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null selectListener can veto the tap: the panel closes and the task dialog
                // opens only when it returns true.
                if (selectListener == null || selectListener.onClick(v)){
                    // The slide-out starts before the login check, so the panel closes whether or
                    // not the task dialog follows.
                    flushPending();
                    // 未登录不显示赚米粒弹框
                    if (UserManager.needLogin(getActivity())){
                        return;
                    }
                    // 前往赚米粒
                    new TaskDialog().show(getActivity().getSupportFragmentManager(),null);
                }
            }
        });

        LinearLayoutManager giftLayoutManager = new LinearLayoutManager(getActivity());
        giftLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        giftList.setLayoutManager(giftLayoutManager);
        // Every item gets a left gap of twice global_margin, and the last item gets the same gap
        // on its right too, so the row has equal padding at both ends. With a 10 px margin, each
        // item is offset 20 px from the left and the last also 20 px on the right.
        giftList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view,
                                       RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                outRect.left = (int)(getResources().getDimension(R.dimen.global_margin)) * 2;
                // Layout positions are zero-based, so position plus one equal to the item count
                // picks out the last item.
                if (parent.getChildLayoutPosition(view) + 1 == parent.getAdapter().getItemCount()){
                    outRect.right = (int)(getResources().getDimension(R.dimen.global_margin)) * 2;
                }
            }
        });
        GiftAdapter giftAdapter = new GiftAdapter();
        giftList.setAdapter(giftAdapter);
        // Tapping outside the panel closes it by the same animated path as dismiss().
        bgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flushPending();
            }
        });

// 从屏幕底部滑入
        int panelHeiht = DisplayUtil.dp2px(getActivity(),150.0f);

        // Animates y from the screen height, where the panel sits just below the screen, to screen
        // height minus 150 dp, so the panel rests flush with the bottom edge. If the screen height
        // is 1080 px and dp2px gives 450 px, y goes from 1080 to 630.
        ObjectAnimator animator = ObjectAnimator.ofFloat(panelLayout,"y",
                DisplayUtil.getScreenHeight(getActivity()),
                (DisplayUtil.getScreenHeight(getActivity()) - panelHeiht));

        animator.setDuration(250);
        animator.start();
    }

    @Override
    public void flushPending() {
        // The superclass flush runs first, before the slide-out begins.
        super.flushPending();

        int panelHeiht = DisplayUtil.dp2px(getActivity(),150.0f);
        // The reverse of the slide-in: y moves from screen height minus 150 dp back down to the
        // screen height.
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
                // flushListener hears of the close only once the panel is off screen.
                // dismissAllowingStateLoss then removes the fragment without calling dismiss()
                // again, so this override does not recurse.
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
        // Refreshes the count in a different text format from the one initViews writes; when
        // logged out, nothing changes.
        if (UserManager.isLoggedIn()){
            ticketNumView.setText(UserManager.getUserInfo().ticket + "颗");
        }
    }

    @Override
    public void dismiss() {
        flushPending();
    }

    /**
     * Holds no data of its own; it reads the dialog's gifts list and selectedGift directly.
     */
    class GiftAdapter extends RecyclerView.Adapter{

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((DefaultViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public DefaultViewHolder createItemHolder(ViewGroup parent, int viewType){
            // The holder is stored as the view's tag so the click handler can reach the bound
            // GiftInfo without looking up a position.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_rv_gift, null);
            DefaultViewHolder holder = new DefaultViewHolder(v);
            v.setTag(holder);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GiftInfo giftInfo =
                            (GiftInfo)((DefaultViewHolder)v.getTag()).getData();
                    // Selection is compared by reference. Tapping the selected gift clears it and
                    // disables sending; any other gift becomes the selection. notifyDataSetChanged
                    // then rebinds every item so both the old and the new selection redraw.
                    if(giftInfo == selectedGift) {
                        selectedGift = null;
                        sendButton.setEnabled(false);
                    } else {
                        selectedGift = giftInfo;
                        sendButton.setEnabled(true);
                    }
                    notifyDataSetChanged();
                }
            });
            return holder;
        }

        public void bindItemHolder(DefaultViewHolder holder, int position){
            holder.findViewAs(R.id.tvTicket, TextView.class).setTextColor(Color.WHITE);
            holder.findViewAs(R.id.tvGiftName, TextView.class).setTextColor(Color.WHITE);
            holder.findViewAs(R.id.tvGiftName, TextView.class).setText(gifts.get(position).name);
            holder.findViewAs(R.id.tvTicket, TextView.class).setText(gifts.get(position).ticken+"米粒");
            holder.setData(gifts.get(position));
            GenericDraweeHierarchyBuilder giftImageBuilder =
                    new GenericDraweeHierarchyBuilder(getResources());
            String imgUrl;
            // The selection is matched by id here. The selected gift loads its full img over a
            // transparent placeholder with an accent background. Every other gift loads its
            // thumbnail over the default placeholder with no background.
            if (selectedGift != null && selectedGift.id.equals(gifts.get(position).id)){
                giftImageBuilder.setPlaceholderImage(new ColorDrawable(Color.TRANSPARENT));
                imgUrl = gifts.get(position).img;
                holder.findViewAs(R.id.ivGift, SimpleDraweeView.class).setBackgroundResource(R.drawable.shape_rect_accent);
            }else {
                giftImageBuilder.setPlaceholderImage(getResources().getDrawable(R.drawable.image_default));
                imgUrl = gifts.get(position).thumbnail;
                holder.findViewAs(R.id.ivGift, SimpleDraweeView.class).setBackgroundColor(Color.TRANSPARENT);
            }

            // A fresh hierarchy is built on each bind because the placeholder depends on whether
            // this item is selected.
            GenericDraweeHierarchy giftImageHierarchy = giftImageBuilder.build();
            holder.findViewAs(R.id.ivGift, SimpleDraweeView.class).setHierarchy(giftImageHierarchy);
            FrescoLoader.loadImage(holder.findViewAs(R.id.ivGift, SimpleDraweeView.class), imgUrl, true);
        }

        @Override
        public int getItemCount() {
            // A null gifts list gives an empty row instead of an exception.
            if (gifts == null){
                return 0;
            }
            return gifts.size();
        }
    }

}
