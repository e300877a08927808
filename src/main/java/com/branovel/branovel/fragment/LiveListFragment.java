/*
 * Shows one sport category's live rooms in a two-column grid, filled from home data passed in
 * through onResult. initViews must run before initExtras and onLoadStateChanged can do anything,
 * since they use errorView. initData must run before initListeners, which looks up the title in
 * liveTypes and attaches the adapter. liveList and errorMessage are the shared state: onResult
 * fills the list, onError stores the message, and onLoadStateChanged chooses between the error
 * view, an empty notice, or hiding the error, then refreshes the adapter. Tapping an item opens
 * that room's details, and tapping the error view posts an event asking for the home data to be
 * loaded again.
 */
package com.branovel.branovel.fragment;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.branovel.branovel.R;
import com.branovel.branovel.activity.LiveDetailsActivity;
import com.branovel.branovel.adapter.DefaultViewHolder;
import com.branovel.branovel.base.BaseFragmnet;
import com.branovel.branovel.callback.HomeDataListener;
import com.branovel.branovel.model.EvenbusMessage;
import com.branovel.branovel.model.HomeData;
import com.branovel.branovel.model.LiveInfo;
import com.branovel.branovel.model.LiveType;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.view.LoadingErrorHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 直播列表
 */
public class LiveListFragment extends BaseFragmnet implements HomeDataListener<HomeData> {

    RecyclerView                 recyclerView;
    TextView                     titleView;
    //错误与布局UI显示
    LoadingErrorHelper           errorView;
    //直播类型
    String                       type;
    LiveAdapter                  adapter;
    /**
     * Shared with LiveAdapter; it is null until initData or onResult creates it, and the adapter
     * then reports zero items.
     */
    List<LiveInfo>               liveList;

    /**
     * Keys are the same type strings that onResult checks.
     */
    Map<String, LiveType>        liveTypes;
    //错误信息
    String                       errorMessage;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_live_list;
    }

    @Override
    public void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.rvLive);
        titleView = rootView.findViewById(R.id.tvName);
        errorView = new LoadingErrorHelper(getActivity(), rootView.findViewById(R.id.errorLayout));
    }

    @Override
    public void initData() {
        // Throws if the fragment was created without an arguments bundle.
        type = getArguments().getString("type");
        if(liveList == null){
            liveList = new ArrayList<>();
        }
        liveTypes = new HashMap<>();
        // The keys mirror onResult: "2" is football, "1" is basketball and "3" is other.
        liveTypes.put("2",new LiveType("足球", R.mipmap.icon_football_en,R.mipmap.icon_football,null));
        liveTypes.put("1",new LiveType("篮球", R.mipmap.icon_basketball_en,R.mipmap.icon_basketball,null));
        liveTypes.put("3",new LiveType("其他", R.mipmap.icon_other_en,R.mipmap.icon_other,null));

        adapter = new LiveAdapter();
    }

    @Override
    public void initExtras() {
        super.initExtras();
        errorView.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorMessage = null;
                //通知Tab1Fragment刷新
                EventBus.getDefault().post(new EvenbusMessage(Tab1Fragment.HOME_DATA_ACTION,null));
            }
        });
    }

    @Override
    public void initListeners(View rootView) {
        // A type that is not a key in liveTypes gives null here, and the next line then throws.
        LiveType liveType = liveTypes.get(type);
        titleView.setText(liveType.name);
        Drawable drawable = getResources().getDrawable(liveType.icon);
        Drawable englishDrawable = getResources().getDrawable(liveType.englishImage);
        // setCompoundDrawables draws nothing for a drawable without bounds, so each gets its
        // minimum size. The icon goes on the left and the English image on the right.
        drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
        englishDrawable.setBounds(0,0,englishDrawable.getMinimumWidth(),englishDrawable.getMinimumHeight());
        titleView.setCompoundDrawables(drawable,null,englishDrawable,null);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Only bottom spacing is set here; the horizontal gaps come from the padding in
                // bindItem.
                int margin = (int) getResources().getDimension(R.dimen.global_margin);
                outRect.bottom = margin;
            }
        });
        recyclerView.setAdapter(adapter);
        // Applies any data or error that arrived before the views and adapter existed.
        onLoadStateChanged();
    }


    @Override
    public void onResult(HomeData homeData) {
        if(liveList == null){
            liveList = new ArrayList<>();
        }
        liveList.clear();
        // Only the list matching this fragment's type is copied; an unknown type leaves the list
        // empty, and onLoadStateChanged then shows the empty state.
        if("1".equals(type)){
            liveList.addAll(homeData.anchor.basketball);
        }else if("2".equals(type)){
            liveList.addAll(homeData.anchor.football);
        }else if("3".equals(type)){
            liveList.addAll(homeData.anchor.other);
        }
        onLoadStateChanged();
    }

    /**
     * 加载状态回调
     * @param message 加载错误提示
     */
    @Override
    public void onError(String message) {
        // Kept so that onLoadStateChanged can show the same message again later, for example when
        // the list is still empty.
        errorMessage = message;
        // Before initViews there is no error view, so only the message is stored.
        if(errorView != null){
            errorView.showErrorWithIcon(message,R.mipmap.icon_no_network);
        }
    }


    @Override
    public void onPullRefresh() {
        //清除错误信息
        errorMessage = null;
    }
    /**
     * 加载状态回调
     */
    @Override
    public void onLoadStateChanged() {
        if(errorView != null){
            // A null list means no result yet. A stored message is shown again through onError.
            if(liveList == null){
                if(errorMessage == null) {
                    onPullRefresh();
                }else{
                    onError(errorMessage);
                }
            }else if(liveList.size() == 0 ){
                if(errorMessage == null) {
                    errorView.showError("暂无数据");
                }else{
                    errorView.showErrorWithIcon(errorMessage,R.mipmap.icon_no_network);
                }
            }else{
                errorView.hide();
            }
        }
        // Runs even without an error view, so data that arrives early still reaches the grid.
        if (adapter != null) adapter.notifyDataSetChanged();
    }


    @Override
    public void setType(String type) {
        // Only records the new type; the title and list change on the next initListeners or
        // onResult.
        this.type = type;
    }

    class LiveAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((DefaultViewHolder)holder,position);
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent,viewType);
        }

        @NonNull
        public DefaultViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without a parent, so the layout params set below decide the image size.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_live,null);
            DefaultViewHolder holder = new DefaultViewHolder(view);
            SimpleDraweeView draweeView = holder.findViewById(R.id.ivImage);
            // The screen width minus three margins (left edge, middle gap, right edge) is split
            // into two columns. For example, 1080 - 3 * 30 = 990, so itemWidth is 495.
            int width = (int) (DisplayUtil.getScreenWidth(getActivity()) - getActivity().getResources().getDimension(R.dimen.global_margin) * 3.0F);
            int itemWidth = width / 2;
            // Image height keeps a 16:9 ratio; the multiply runs before the integer division, so
            // 495 * 9 / 16 = 278.
            draweeView.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemWidth * 9 / 16));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the LiveInfo that bindItem stored on this view, so the click
                    // follows whatever item the recycled view now shows.
                    LiveInfo liveInfo = (LiveInfo) v.getTag();
                    LiveDetailsActivity.launch(getActivity(),liveInfo.room_num,null);
                }
            });
            return holder;
        }

        public void bindItem(@NonNull DefaultViewHolder holder, int position) {
            int margin = (int) getResources().getDimension(R.dimen.global_margin);

            // Even positions are the left column and get the full left margin. Odd positions are
            // the right column and get half of it, so with a margin of 30 they get 30 and 15.
            if(position % 2 == 0){
                holder.itemView.setPadding(margin,0,0,0);
            }else{
                margin = margin/2;
                holder.itemView.setPadding(margin,0,0,0);
            }

            // liveList is assumed to be non-null here, because getItemCount returns zero while it
            // is null.
            LiveInfo liveInfo = liveList.get(position);
            holder.itemView.setTag(liveInfo);
            holder.findViewAs(R.id.ivImage, SimpleDraweeView.class).setImageURI(liveInfo.img);
            // The type and the match are joined with a dash only when both are present. "A" and
            // "B" give "A-B", a null type gives "B", and a null match gives "A".
            String type = liveInfo.live_type == null ? "" : liveInfo.live_type;
            String match = liveInfo.match == null ? "" : liveInfo.match;
            match = "".equals(type) || liveInfo.match == null ? match : "-" + match;
            holder.findViewAs(R.id.tvSportsType, TextView.class).setText(type + match);
            holder.findViewAs(R.id.tvAnchor, TextView.class).setText(liveInfo.nickname);
            holder.findViewAs(R.id.tvLiveName, TextView.class).setText(liveInfo.title);
            // A missing viewer count is shown as "0".
            holder.findViewAs(R.id.tvPeopleNum, TextView.class).setText(liveInfo.count == null ? "0" : liveInfo.count);

        }

        @Override
        public int getItemCount() {
            if (liveList == null) {
                return 0;
            }
            return liveList.size();
        }
    }
}
