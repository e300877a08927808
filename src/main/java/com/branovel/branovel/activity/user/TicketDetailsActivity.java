/*
 * Shows the logged-in user's ticket records as a list whose first row is a fixed header and whose
 * other rows come from the server. ticketNumText is found in initViews and then read in
 * initListeners, which shows the user's ticket balance and calls refreshData. refreshData stores
 * the fetched records in ticketDetails and asks the base list to redraw. getCount, getView and
 * getItemViewType map list position 0 to the header and position n to record n-1. A scroll
 * listener fades the ticket-number bar as the header row moves.
 */
package com.branovel.branovel.activity.user;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseTitleListActivity2;
import com.branovel.branovel.model.TicketDetails;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.util.DateUtil;
import com.branovel.branovel.util.UserSession.UserManager;

import java.util.List;

public class TicketDetailsActivity extends BaseTitleListActivity2 {

    /**
     * Stays null until the first successful load, and getCount reports zero rows until then, so no
     * row is requested before data arrives.
     */
    List<TicketDetails> ticketDetails;
    /**
     * Its alpha is driven by the scroll listener set up in initExtras.
     */
    RelativeLayout ticketNumLayout;
    TextView ticketNumText;

    @Override
    protected void initViews() {
        super.initViews();
        ticketNumLayout = findViewById(R.id.rlTicketNum);
        ticketNumText = findViewById(R.id.tvTicketNum);
    }

    @Override
    protected void initExtras() {
        super.initExtras();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The header row's offset is read only while the header is the first visible item;
                // otherwise the bar keeps the alpha it was last given.
                if(firstVisibleItem == 0){
                    View c = view.getChildAt(firstVisibleItem);
                    if(c != null){
                        // Worked case: if 60dp is 180px and 120dp is 360px, a header top at y=270
                        // gives p=(270-180)/180=0.5. Any y below min gives a negative ratio, which
                        // is floored to 0 so the bar is fully transparent.
                        int min = DisplayUtil.dp2px(TicketDetailsActivity.this, 60);
                        int max = DisplayUtil.dp2px(TicketDetailsActivity.this, 120);
                        float p = (c.getY() - min) * 1f/ (max - min);
                        ticketNumLayout.setAlpha(p > 0 ? p : 0f);
                    }
                }
            }
        });
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        setTitle("明细");

        // Only a logged-in user has a balance to show. Joining with an empty string passes a
        // String, so setText never reads the value as a resource id.
        if(UserManager.isLoggedIn()){
            ticketNumText.setText(UserManager.getUserInfo().ticket + "");
        }

        // Runs after the views are found, so the load can fill a list that already exists.
        refreshData();
    }

    @Override
    public int getCount() {
        if(ticketDetails == null){
            return 0;
        }
        // One extra row for the header: three records give four rows.
        return ticketDetails.size() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(position == 0){
            return getHeaderView(convertView);
        }
        // Shifts past the header, so position 1 draws record 0.
        return getItemView(position - 1, convertView);
    }

    /**
     * The header is built in code only once. A recycled view that is passed in is returned
     * unchanged; this works because getItemViewType gives the header its own type, so only a
     * header view is ever recycled here.
     */
    public View getHeaderView(View convertView){
        if(convertView == null){
            convertView = new TextView(this);
            ((TextView)convertView).setGravity(Gravity.CENTER);
            ((TextView)convertView).setTextColor(getResources().getColor(R.color.textcolor1));
            ((TextView)convertView).setTextSize(14);
            ((TextView)convertView).setText("最近7天米粒收支明细");
            convertView.setBackgroundColor(Color.WHITE);
            // A list child needs AbsListView.LayoutParams; the header fills the width and is 40dp
            // high.
            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dp2px(this, 40)));
        }
        return convertView;
    }

    /**
     * position is already an index into ticketDetails, because getView has shifted it past the
     * header.
     */
    public View getItemView(int position, View convertView){
        if(convertView == null){
            convertView = LayoutInflater.from(this).inflate(R.layout.item_activity_ticket, null);
        }

        TicketDetails ticketDetail = ticketDetails.get(position);
        TextView dateText = convertView.findViewById(R.id.tvDate);
        TextView taskDetailsText = convertView.findViewById(R.id.tvTaskDetails);
        TextView timeText = convertView.findViewById(R.id.tvTime);
        TextView budgetText = convertView.findViewById(R.id.tvBudget);

        taskDetailsText.setText(ticketDetail.title);
        // A budget of 0 marks an income, shown with "+" in the normal text colour. Any other value
        // marks an outlay, shown with "-" in the accent colour.
        if(ticketDetail.budget == 0){
            budgetText.setText("+" + ticketDetail.ticket_num);
            budgetText.setTextColor(getResources().getColor(R.color.textcolor1));
        }else{
            budgetText.setText("-" + ticketDetail.ticket_num);
            budgetText.setTextColor(getResources().getColor(R.color.colorAccent));
        }

        // time holds seconds; the appended "000" turns it into a millisecond string, so 12 becomes
        // "12000".
        dateText.setText(DateUtil.formatTimestamp(ticketDetail.time + "000", "yyyy-MM-dd"));
        timeText.setText(DateUtil.formatTimestamp(ticketDetail.time + "000", "HH:mm:ss"));
        // The date line shows only on the first record of each day: always on record 0, and on
        // later records only when the record above falls on another day. This groups rows by day
        // when the records arrive in time order.
        if(position == 0){
            dateText.setVisibility(View.VISIBLE);
        }else{
            TicketDetails preTicket = ticketDetails.get(position - 1);
            if(!DateUtil.isSameDay(preTicket.time + "000", ticketDetail.time + "000")){
                dateText.setVisibility(View.VISIBLE);
            }else{
                dateText.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    @Override
    public void refreshData() {
        // The URL is built from the logged-in user's uuid, so getUserInfo() must be non-null here.
        String url = UrlConfig.getBaseUrl() + "ticken_data/" + UserManager.getUserInfo().uuid;
        HttpManage.request(HttpManage.createApi().getTicketDetailsList(url), this, true, new HttpManage.ResultListener() {
            @Override
            public void success(Object result) {
                // The listener hands back an Object, which is cast to the record list that this
                // endpoint returns.
                onTicketsLoaded((List<TicketDetails>) result);
            }

            // On failure the list is left as it was.
            @Override
            public void error(int errorCode, String errorMsg) {

            }

            // Replaces the whole list rather than appending to it, then triggers a redraw through
            // the base class.
            public void onTicketsLoaded(List<TicketDetails> ticketDetails) {
                TicketDetailsActivity.this.ticketDetails = ticketDetails;
                notifyDataChanged();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        // This layout has to contain rlTicketNum and tvTicketNum, because initViews looks them up.
        return R.layout.activity_ticket_details;
    }

    /**
     * Type 0 is the header and type 1 an item row; both must stay below getViewTypeCount().
     */
    @Override
    public int getItemViewType(int position) {
        if(position == 0){
            return 0;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two types returned by getItemViewType.
        return 2;
    }

}
