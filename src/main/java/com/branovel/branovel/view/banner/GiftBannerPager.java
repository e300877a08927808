/*
 * Lays out a list of GiftInfo as carousel pages of eight gifts, each page a four-column grid.
 * Tapping a gift toggles it as the single selectedGift, reports the new selection or null to the
 * listener, then calls refreshCount() so every page is rebuilt and the highlight redrawn. The
 * constructor replaces the base 16:9 sizing with a fixed 220 dp height and then calls reload(),
 * the first point at which gifts are visible to getRealCount().
 */
package com.branovel.branovel.view.banner;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.branovel.branovel.R;
import com.branovel.branovel.adapter.DefaultViewHolder;
import com.branovel.branovel.model.GiftInfo;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.util.FrescoLoader;

import java.util.List;

public class GiftBannerPager extends BannerPager {
    List<GiftInfo> gifts;
    GiftSelectListener listener;
    GiftInfo selectedGift;

    public GiftBannerPager(View container, List<GiftInfo> gifts) {
        super(container);
        int containerHeight = DisplayUtil.dp2px(context, 220.0F);
        int indicatorpadding = DisplayUtil.dp2px(context, 10.0F);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, containerHeight);
        this.container.setLayoutParams(containerParams);
        indicatorLayout.setPadding(0, indicatorpadding, 0, DisplayUtil.dp2px(context, 5.0F));
        this.gifts = gifts;
        reload();
    }

    /**
     * The current dot becomes a 14 by 6 dp bar and others 6 by 6 dp hollow dots; the size is reset
     * on each call because a dot moves between both states.
     */
    @Override
    public void setIndicatorState(ImageView imageView, boolean isCurrent) {
        if (isCurrent) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.height = DisplayUtil.dp2px(context, 6.0F);
            params.width = DisplayUtil.dp2px(context, 14.0F);
            imageView.setLayoutParams(params);
            imageView.setImageResource(R.drawable.shape_btn_bg_r50);
        } else {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.height = DisplayUtil.dp2px(context, 6.0F);
            params.width = DisplayUtil.dp2px(context, 6.0F);
            imageView.setLayoutParams(params);
            imageView.setImageResource(R.drawable.shape_pagenum_gray_hollow);
        }

    }

    @Override
    public View createPageView(int position) {
        // The layout's root is the RecyclerView itself; each page gets its own adapter holding its
        // page index.
        View v = LayoutInflater.from(context).inflate(R.layout.item_binner_gift, null);
        RecyclerView recyclerView = (RecyclerView) v;
        recyclerView.setAdapter(new GiftPageAdapter(position));
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        return v;
    }

    // eight gifts per page
    @Override
    public int getRealCount() {
        if (gifts == null) {
            return 0;
        }
        // Rounds up: 17 gifts give 2 + 1 = 3 pages; an empty list gives 0.
        return gifts.size() / 8 + (gifts.size() % 8 == 0 ? 0 : 1);
    }

    class GiftPageAdapter extends RecyclerView.Adapter {
        int pageIndex;

        public GiftPageAdapter(int page) {
            this.pageIndex = page;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createGiftHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindGift((DefaultViewHolder) holder, position);
        }

        public DefaultViewHolder createGiftHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_rv_gift, null);
            DefaultViewHolder holder = new DefaultViewHolder(v);
            v.setTag(holder);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DefaultViewHolder tag = (DefaultViewHolder) v.getTag();
                    GiftInfo clickedGift = (GiftInfo) tag.getData();
                    // Reference comparison: tapping the selected gift clears the selection,
                    // tapping another replaces it.
                    if (clickedGift == selectedGift) {
                        selectedGift = null;
                    } else {
                        selectedGift = clickedGift;
                    }
                    if (listener != null) {
                        listener.onGiftSelected(selectedGift);
                    }
                    // Rebuilds the pages so bindGift redraws highlights from the new selection.
                    refreshCount();
                }
            });
            return holder;
        }

        @Override
        public int getItemCount() {
            // Full pages hold 8 and the last partial page the remainder: with 17 gifts, pages 0
            // and 1 show 8 and page 2 shows 1.
            if (gifts.size() / 8 > pageIndex) {
                return 8;
            } else {
                return gifts.size() % 8;
            }
        }

        public void bindGift(DefaultViewHolder holder, int position) {
            // Maps page and cell back to the list: page 2, cell 0 is gifts.get(16).
            GiftInfo giftInfo = gifts.get(pageIndex * 8 + position);
            holder.findViewAs(R.id.tvGiftName, TextView.class).setText(giftInfo.name);
            holder.findViewAs(R.id.tvTicket, TextView.class).setText(giftInfo.ticken + "米粒");
            holder.setData(giftInfo);

            GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(context.getResources());
            String giftImg;
            // Matched by id, so the highlight survives rebuilt holders. The selected gift loads
            // its full img over a transparent placeholder with the accent background; the others
            // load the thumbnail over the default image.
            if (selectedGift != null && selectedGift.id.equals(giftInfo.id)) {
                hierarchyBuilder.setPlaceholderImage(new ColorDrawable(Color.TRANSPARENT));
                giftImg = gifts.get(pageIndex * 8 + position).img;
                holder.findViewAs(R.id.ivGift, SimpleDraweeView.class).setBackgroundResource(R.drawable.shape_rect_accent);
            } else {
                hierarchyBuilder.setPlaceholderImage(context.getResources().getDrawable(R.drawable.image_default));
                giftImg = gifts.get(pageIndex * 8 + position).thumbnail;
                holder.findViewAs(R.id.ivGift, SimpleDraweeView.class).setBackgroundColor(Color.TRANSPARENT);
            }
            // A new hierarchy is built on each bind so the placeholder matches the current
            // selection state.
            holder.findViewAs(R.id.ivGift, SimpleDraweeView.class).setHierarchy(hierarchyBuilder.build());
            FrescoLoader.loadImage(holder.findViewAs(R.id.ivGift, SimpleDraweeView.class), giftImg, true);
        }
    }

    /**
     * Only one listener is kept; a later call replaces it.
     */
    public void setOnGiftSelectListener(GiftSelectListener listener) {
        this.listener = listener;
    }

    public interface GiftSelectListener {
        public void onGiftSelected(GiftInfo giftInfo);
    }
}
