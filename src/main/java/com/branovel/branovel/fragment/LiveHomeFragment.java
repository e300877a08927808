/*
 * Builds the live home screen: a banner pager on top and, below it, one titled grid of lives per
 * category. initData fills banners with four default Banner objects and liveTypes with four
 * categories. initListeners then sets up the banner and inflates one section per category into
 * homeLayout, so it needs initData to have run. onDestroy stops the banner controller.
 */
package com.branovel.branovel.fragment;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branovel.branovel.R;
import com.branovel.branovel.adapter.LiveListAdapter;
import com.branovel.branovel.base.BaseFragmnet;
import com.branovel.branovel.model.Banner;
import com.branovel.branovel.model.LiveInfo;
import com.branovel.branovel.model.LiveType;
import com.branovel.branovel.view.banner.HomeBannerPager;

import java.util.ArrayList;
import java.util.List;

public class LiveHomeFragment extends BaseFragmnet {

    LinearLayout homeLayout;
    View bannerLayout;

    HomeBannerPager bannerController;

    List<Banner> banners;
    List<LiveType> liveTypes;


    @Override
    public int getLayoutId() {
        return R.layout.fragment_live_home;
    }

    @Override
    public void initViews(View view) {
        homeLayout = view.findViewById(R.id.llHome);
        bannerLayout = view.findViewById(R.id.llBanner);
    }

    @Override
    public void initData() {
        banners = new ArrayList<>();
        banners.add(new Banner());
        banners.add(new Banner());
        banners.add(new Banner());
        banners.add(new Banner());

        liveTypes = new ArrayList<>();
        List<LiveInfo> liveList = new ArrayList<>();
        liveList.add(new LiveInfo());
        liveList.add(new LiveInfo());
        liveList.add(new LiveInfo());
        liveList.add(new LiveInfo());
        liveList.add(new LiveInfo());
        // All four categories reuse the same liveList instance of five default LiveInfo items, so
        // every grid shows the same entries.
        liveTypes.add(new LiveType("热门",R.mipmap.icon_hot_en, R.mipmap.icon_hot,liveList));
        liveTypes.add(new LiveType("足球",R.mipmap.icon_football_en, R.mipmap.icon_football,liveList));
        liveTypes.add(new LiveType("篮球",R.mipmap.icon_basketball_en, R.mipmap.icon_basketball,liveList));
        liveTypes.add(new LiveType("其他",R.mipmap.icon_other_en, R.mipmap.icon_other,liveList));
    }

    @Override
    public void initListeners(View view) {
        initBanner(bannerLayout);
        addLiveTypeViews();
    }

    @Override
    public void onDestroy() {
        // Stopping the controller ends its paging when the fragment is destroyed; the field is
        // cleared so no stopped pager is kept.
        if (bannerController != null) {
            bannerController.stop();
            bannerController = null;
        }
        super.onDestroy();
    }

    /**
     * Sections are appended in liveTypes order; calling this again adds a second set instead of
     * replacing the first.
     */
    public void addLiveTypeViews() {
        for (LiveType type : liveTypes) {
            View view = createTypeView(type);
            homeLayout.addView(view);
        }
    }

    public View createTypeView(LiveType type) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_live_home_gridview, null);
        TextView nameText = view.findViewById(R.id.tvName);
        GridView gridView = view.findViewById(R.id.gvLive);
        gridView.setAdapter(new LiveListAdapter( type.listLiveInfo));
        nameText.setText(type.name);
        // The icon goes to the left of the name and englishImage to the right; both are given
        // their minimum size as bounds, because setCompoundDrawables draws nothing without bounds.
        Drawable iconDrawable = getResources().getDrawable(type.icon);
        Drawable englishDrawable = getResources().getDrawable(type.englishImage);
        iconDrawable.setBounds(0,0,iconDrawable.getMinimumWidth(),iconDrawable.getMinimumHeight());
        englishDrawable.setBounds(0,0,englishDrawable.getMinimumWidth(),englishDrawable.getMinimumHeight());
        nameText.setCompoundDrawables(iconDrawable,null,englishDrawable,null);
        return view;
    }

    public void initBanner(View view) {
        // Any earlier controller is stopped first, so calling initBanner again does not leave the
        // old pager running on the same view.
        if (bannerController != null) {
            bannerController.stop();
            bannerController = null;
        }
        bannerController = new HomeBannerPager(view, banners);
        // Shows the indicator, turns automatic paging off, stores the controller as the view's tag
        // and then reloads so the pages are built from banners.
        bannerController.setShowIndicator(true);
        bannerController.setAutoPlay(false);
        view.setTag(bannerController);
        bannerController.reload();
    }
}
