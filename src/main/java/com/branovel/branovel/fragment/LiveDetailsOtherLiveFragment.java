/*
 * Shows, below a live room, a four-column grid listing the other anchors of the same match and
 * then recommended lives fetched from the server. The shared state is two lists: setAnchors fills
 * anchorList from outside, loadRecommend fills liveList, and both call refreshAdapter to rebuild
 * the RecyclerView. RecommendAdapter flattens the lists into one position range (anchors header,
 * anchors, recommended header, lives). The span lookup and the item decoration read the same view
 * types to lay out the grid. The loading and empty views of errorHelper appear only while both
 * lists are empty.
 */
package com.branovel.branovel.fragment;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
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
import com.branovel.branovel.base.BaseFragmnet;
import com.branovel.branovel.model.LiveInfo;
import com.branovel.branovel.model.LiveUser;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.view.LoadingErrorHelper;

import java.util.List;

// View types: 0 = anchors title, 1 = anchor, 2 = recommended lives title, 3 = live item
public class LiveDetailsOtherLiveFragment extends BaseFragmnet {

    RecyclerView recyclerView;
    LoadingErrorHelper errorHelper;

    /**
     * Recommended lives from the last successful request; null until a request succeeds, and null
     * or empty when the server returned none.
     */
    List<LiveInfo>  liveList;
    /**
     * Other anchors set through setAnchors; when null or empty, the adapter drops both the anchors
     * header and the anchor cells.
     */
    List<LiveUser>  anchorList;


    @Override
    public int getLayoutId() {
        return R.layout.fragment_live_details_other_live;
    }

    @Override
    public void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        errorHelper = new LoadingErrorHelper(getActivity(), view.findViewById(R.id.errorLayout));

        // Headers (types 0 and 2) span all 4 columns, anchors (type 1) take 1 so four fit in a
        // row, and live items (type 3) take 2 so two fit in a row; any other type falls back to 1.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = recyclerView.getAdapter().getItemViewType(position);
                if (viewType == 0||viewType == 2) {
                    return 4;
                }else if (viewType == 1) {
                    return 1;
                }else if (viewType == 3) {
                    return 2;
                }
                return 1;
            }
        });
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                int pos = parent.getChildAdapterPosition(view);

                int offset = 0;
                if (anchorList!=null&&anchorList.size()!=0) {
                    offset = anchorList.size()+1;
                }
                // livePosition is the index within liveList and only matters for type 3 items.
                // With 3 anchors, offset is 4 (header plus anchors), so position 5, the first live
                // after the recommended header, gives 5-4-1 = 0 and position 6 gives 1.
                int livePosition = pos - offset - 1;

                int viewType = parent.getAdapter().getItemViewType(pos);
                if (viewType == 3) {
                    // Even indexes are the left column and get a full left margin, odd ones the
                    // right column and get half. With a cover width of (W-3m)/2, this leaves gaps
                    // of m at the left edge, between the covers and at the right edge.
                    if (livePosition%2 == 0) {
                        outRect.left = (int) getResources().getDimension(R.dimen.global_margin);
                    }else {
                        outRect.left = (int) getResources().getDimension(R.dimen.global_margin)/2;
                    }
                }
               // The recommended header gets a top margin only when the anchors section sits above
               // it, which separates the two sections; onDraw paints that gap.
               if (viewType == 2&&anchorList!=null&&anchorList.size()!=0) {
                   outRect.top = (int) getResources().getDimension(R.dimen.global_margin);
               }

              // Every item, headers included, gets a bottom margin of one global_margin.
              outRect.bottom = (int) getResources().getDimension(R.dimen.global_margin);
            }

            @Override
            public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.onDraw(c, parent, state);

                // Fills the top margin above the recommended header with the bg colour across the
                // screen width, from one margin above its top down to its top. The loop stops at
                // the first such header because getItemViewType returns 2 for only one position,
                // and nothing is drawn while that header is off screen.
                int childCount = parent.getChildCount();
                for (int i = 0;i< childCount;i++) {
                    View view = parent.getChildAt(i);
                    int pos = parent.getChildAdapterPosition(view);
                    int viewType = parent.getAdapter().getItemViewType(pos);
                    if (viewType == 2&&anchorList!=null&&anchorList.size()!=0) {
                        Rect rect = new Rect(0,view.getTop()-(int)getResources().getDimension(R.dimen.global_margin)
                                ,DisplayUtil.getScreenWidth(getActivity()),view.getTop());
                        Paint paint = new Paint();
                        paint.setColor(getResources().getColor(R.color.bg));
                        c.drawRect(rect,paint);
                        break;
                    }

                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);

    }

    @Override
    public void initExtras() {
        super.initExtras();
        // Retry on the error view simply reloads the recommendations; this uses the errorHelper
        // created in initViews, so initViews must have run first.
        errorHelper.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRecommend();
            }
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public void initListeners(View view) {
        // The adapter reads anchorList and liveList on every call, so it keeps no data of its own
        // and can be attached before the first request returns.
        recyclerView.setAdapter(new RecommendAdapter());

        loadRecommend();
    }

    /**
     * The list is kept by reference and the grid is rebuilt at once; if the adapter is not
     * attached yet, only the list is stored and it shows once the adapter is set.
     */
    public void setAnchors(List<LiveUser> anchors) {
        anchorList = anchors;
        refreshAdapter();
    }

    public void refreshAdapter() {
        // Guards calls made before initViews or initListeners have run, such as setAnchors on a
        // fragment whose views do not exist yet.
        if (recyclerView!=null&&recyclerView.getAdapter()!=null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public void loadRecommend() {
        // The loading view appears only when nothing is on screen, so a reload (for example, from
        // retry) does not cover anchors or lives already shown.
        if ((liveList==null||liveList.size()==0)&&(anchorList==null||anchorList.size()==0)) {
            errorHelper.showLoading();
        }

        String url = UrlConfig.getBaseIP() + "pub/room_anchor_v1.json";
        HttpManage.request(HttpManage.createApi().getLiveRecommend(url), this, false, new HttpManage.ResultListener<List<LiveInfo>>() {
            @Override
            public void success(List<LiveInfo> liveInfos) {
                handleRecommend(liveInfos);
            }

            // Replaces liveList with the result, which may be null or empty, then shows the empty
            // message only if neither list has anything to display.
            public void handleRecommend(List<LiveInfo> liveInfos) {
                liveList = liveInfos;
                refreshAdapter();
                if ((liveList==null||liveList.size()==0)&&(anchorList==null||anchorList.size()==0)) {
                    errorHelper.showErrorWithIcon("暂无推荐直播",R.mipmap.icon_not_data);
                }else {
                    errorHelper.hide();
                }
            }

            @Override
            public void error(int status, String msg) {

                // A failed request keeps the previous liveList; the server message is shown only
                // when there is nothing else to display.
                if ((liveList==null||liveList.size()==0)&&(anchorList==null||anchorList.size()==0)) {
                    errorHelper.showErrorWithIcon(msg,R.mipmap.icon_not_data);
                }else {
                    errorHelper.hide();
                }
            }
        });
    }


    /**
     * Maps a flat position onto the two lists. With 3 anchors and 4 lives the count is 1+3+1+4 =
     * 9: position 0 is the anchors header, 1..3 the anchors, 4 the recommended header and 5..8 the
     * lives.
     */
    class RecommendAdapter extends RecyclerView.Adapter {

        /**
         * Anchors and lives inflate their own layouts. Both header types are a bold
         * accent-coloured TextView with the same padding and tag icon, differing only in their
         * text.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == 1) {
               View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fragment_races_anchor,null);
               holder = new AnchorViewHolder(view);
            }else if (viewType == 3) {
               View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live,null);
               SimpleDraweeView cover = view.findViewById(R.id.ivImage);
               // Each cover is half of the screen width minus three margins (left, middle, right),
               // with a 16:9 height. Example: 1080 px wide with 30 px margins gives 990, so 495 ×
               // 278; the multiply runs before the integer division.
               int width = (int) (DisplayUtil.getScreenWidth(parent.getContext())-parent.getContext().getResources().getDimension(R.dimen.global_margin)*3);
               cover.setLayoutParams(new RelativeLayout.LayoutParams(width/2,width/2*9/16));
               holder = new LiveViewHolder(view);
            }else {
                TextView textView = new TextView(parent.getContext());
                textView.setTextColor(getResources().getColor(R.color.colorAccent));
                textView.setTextSize(16);
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                textView.setCompoundDrawablePadding(DisplayUtil.dp2px(parent.getContext(), 5));
                Drawable drawable;
                if (viewType == 0) {
                    textView.setPadding((int) getResources().getDimension(R.dimen.global_margin),(int) getResources().getDimension(R.dimen.global_margin),0,0);
                    drawable = getResources().getDrawable(R.mipmap.icon_recomment_tag);
                    textView.setText("本场比赛其他主播");
                }else {
                    textView.setPadding((int) getResources().getDimension(R.dimen.global_margin),(int) getResources().getDimension(R.dimen.global_margin),0,0);
                    drawable = getResources().getDrawable(R.mipmap.icon_recomment_tag);
                    textView.setText("推荐直播");
                }
                // setCompoundDrawables draws a drawable only if it has bounds, so the icon is
                // first given its minimum size.
                drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
                textView.setCompoundDrawables(drawable,null,null,null);
                holder = new RecyclerView.ViewHolder(textView) {};
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            // Headers need no binding because their text is fixed when they are created, which is
            // also why the placeholder getItem returns for them is never cast.
            if (getItemViewType(position) == 1) {
                bindAnchor((AnchorViewHolder) holder,(LiveUser) getItem(position));
            }else if (getItemViewType(position) == 3) {
                bindLive((LiveViewHolder) holder,(LiveInfo) getItem(position));
            }

        }

        public void bindAnchor(AnchorViewHolder holder,LiveUser user) {
            holder.avatar.setImageURI(user.head_pic);
            holder.nameText.setText(user.nickname);
            // An a_status of "0" selects the on-air label and the true background; any other
            // value, null included, selects the off-air pair.
            holder.statusText.setText("0".equals(user.a_status)?"直播中":"未直播");
            holder.statusText.setBackgroundResource("0".equals(user.a_status)
                    ? R.drawable.shape_anchor_status_true : R.drawable.shape_anchor_status_false);
            // Tapping an anchor opens its room by room_num in LiveDetailsActivity.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LiveDetailsActivity.launch(v.getContext(),user.room_num,null);
                }
            });
        }

        public void bindLive(LiveViewHolder holder, LiveInfo live) {

            holder.cover.setImageURI(live.img);
            // Joins live_type and match with a dash only when both are present: "A" and "B" give
            // "A-B", null and "B" give "B", and "A" with null gives "A".
            String typeName = "";
            typeName += live.live_type==null?"":live.live_type;
            typeName += "".equals(typeName)?(live.match==null?"":live.match)
                    :(live.match==null?"":"-"+live.match);
            holder.sportsType.setText(typeName);
            holder.anchorName.setText(live.nickname);
            holder.liveName.setText(live.title);

            // A null viewer count shows as 0.
            holder.peopleNum.setText(live.count == null ? "0" : live.count);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LiveDetailsActivity.launch(v.getContext(),live.room_num,null);
                }
            });

        }

        /**
         * Returns the LiveUser or LiveInfo at a position, or the Integer 0 for either header. With
         * 3 anchors, position 6 gives livePos 6-4 = 2, which is liveList.get(1); without anchors,
         * position n maps to liveList.get(n-1).
         */
        public Object getItem(int pos) {
            if (anchorList != null&&anchorList.size()>0) {
                if (pos<anchorList.size()+1) {
                    if (pos == 0) {
                        return 0;
                    }else {
                        return anchorList.get(pos - 1);
                    }
                }else {
                    int livePos = pos - (anchorList.size()+1);
                    if (livePos == 0) {
                        return  0;
                    }else {
                        return liveList.get(livePos - 1);
                    }
                }
            }else {
                if (pos == 0) {
                    return  0;
                }else {
                    return liveList.get(pos - 1);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Each section counts its header only when its list is non-empty; when both are empty
            // the count is 0 and only errorHelper's view is visible.
            int size = 0;
            if (anchorList!=null&&anchorList.size()>0) {
                size += 1;
                size += anchorList.size();
            }
            if (liveList!=null&&liveList.size()>0) {
                size += 1;
                size += liveList.size();
            }
            return size;
        }

        @Override
        public int getItemViewType(int position) {

            // Without anchors, the list starts straight at the recommended header and every later
            // position is a live item.
            if (anchorList==null||anchorList.size()==0) {

                if (position == 0) {
                    return 2;
                }
                return 3;
            }

            if (position == 0) {
                return 0;
            }else if (position<=anchorList.size()) {
                return 1;
            }else if (position == anchorList.size()+1){
                return 2;
            }
            return 3;
        }

        class AnchorViewHolder extends RecyclerView.ViewHolder{
            SimpleDraweeView avatar;
            TextView nameText;
            TextView statusText;

            public AnchorViewHolder(@NonNull View itemView) {
                super(itemView);

                avatar = itemView.findViewById(R.id.ivHead);
                statusText = itemView.findViewById(R.id.tvAnchorStatus);
                nameText = itemView.findViewById(R.id.tvAnchorName);
            }
        }

        class LiveViewHolder extends RecyclerView.ViewHolder {

            SimpleDraweeView cover;
            TextView sportsType;
            TextView anchorName;
            TextView peopleNum;
            TextView liveName;

            public LiveViewHolder(@NonNull View itemView) {
                super(itemView);
                cover = itemView.findViewById(R.id.ivImage);
                sportsType = itemView.findViewById(R.id.tvSportsType);
                anchorName = itemView.findViewById(R.id.tvAnchor);
                peopleNum = itemView.findViewById(R.id.tvPeopleNum);
                liveName = itemView.findViewById(R.id.tvLiveName);
            }
        }

    }
}
