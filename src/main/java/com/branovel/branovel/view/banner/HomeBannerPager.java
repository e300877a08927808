/*
 * Shows one Banner per carousel page, opens LiveDetailsActivity for the banner's room number on
 * tap, and keeps a title line in step with the current page. banners is assigned after the base
 * constructor, and this constructor does not call reload(), so the carousel holds no pages until
 * reload() is called on it.
 */
package com.branovel.branovel.view.banner;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.branovel.branovel.R;
import com.branovel.branovel.activity.LiveDetailsActivity;
import com.branovel.branovel.model.Banner;
import com.branovel.branovel.util.DisplayUtil;

import java.util.List;

public class HomeBannerPager extends BannerPager {
    List<Banner> banners;
    TextView titleView;

    public HomeBannerPager(View container, List<Banner> banners) {
        super(container);

        titleView = container.findViewById(R.id.tvTitle);
        this.banners = banners;

        int margin = DisplayUtil.dp2px(context, 15.0F);
        // The cast needs the container's context to be an Activity. Margins are 15 dp at the
        // sides, two thirds of that on top and one third below; at 45 px that is 30 px top and 15
        // px bottom.
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.getScreenWidth((Activity) context) / 16 * 9);
        containerParams.setMargins(margin, margin / 3 * 2, margin, margin / 3);
        this.container.setLayoutParams(containerParams);
    }

    @Override
    public View createPageView(int position) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_fragment_home_binner, null);
        SimpleDraweeView imageView = v.findViewById(R.id.ivImage);
        // position is already the real index, reduced by the adapter.
        Banner item = banners.get(position);
        // pic is used when present, else img; the server sends "No" for a missing picture.
        imageView.setImageURI(item.pic == null || "No".equals(item.pic) ? item.img : item.pic);
        // The banner rides on the tag so the click handler reads it back.
        v.setTag(item);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Banner room = (Banner) v.getTag();
                LiveDetailsActivity.launch(context, room.room_num, null);
            }
        });
        return v;
    }

    @Override
    public int getRealCount() {
        if (banners == null) {
            return 0;
        }
        return banners.size();
    }

    @Override
    public void updateIndicator(int page, LinearLayout indicators) {
        // The title updates even when showIndicator is false, since the base early return only
        // leaves the base method; a null title falls back to fixed text.
        super.updateIndicator(page, indicators);
        String text = banners.get(page).title;
        titleView.setText(text == null ? "banner标题banner标题banner" : text);
    }
}
