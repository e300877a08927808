/*
 * Shows a room's ranking in two switchable tabs, each backed by its own list that is fetched the
 * first time it is needed and then kept. currentRanking points at whichever list the radio group
 * selects. getCount, getView and the request callbacks compare against it by reference to decide
 * what to draw and whether to touch the shared errorView. The first row packs places one to three
 * into one layout, and each later row shows one entry from place four on.
 */
package com.branovel.branovel.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseListFragment2;
import com.branovel.branovel.model.RankingItem;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.util.NumberFormatUtil;

import java.util.ArrayList;
import java.util.List;

public class RankingListFragment extends BaseListFragment2 {
    /**
     * Checking the week button selects the total ranking, and checking any other button selects
     * the ticket ranking.
     */
    RadioGroup rankTypeGroup;

    List<RankingItem> totalRanking;
    List<RankingItem> ticketRanking;

    /**
     * In this class it is only ever set to totalRanking or ticketRanking itself, so == comparisons
     * tell which tab is showing.
     */
    List<RankingItem> currentRanking;

    String roomId;

    @Override
    public void initViews(View root) {
        super.initViews(root);
        rankTypeGroup = root.findViewById(R.id.rgRanking);
    }

    @Override
    public void initData() {
        super.initData();

        // Expects arguments carrying roomId, which refreshData puts into the request path.
        roomId = getArguments().getString("roomId");

        totalRanking = new ArrayList<>();
        ticketRanking = new ArrayList<>();

        // The total ranking is the tab shown first.
        currentRanking = totalRanking;
    }

    @Override
    public void initExtras() {
        super.initExtras();

        rankTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Clears any error or loading left by the other tab before the new tab decides
                // what to show.
                errorView.hide();
                if (i == R.id.rbtnWeek) {
                    currentRanking = totalRanking;
                    // A list is fetched only while it is empty, so switching back to a filled tab
                    // shows its kept entries without a new request.
                    if (totalRanking.size() == 0) {
                        refreshData();
                    }
                } else {
                    currentRanking = ticketRanking;
                    if (ticketRanking.size() == 0) {
                        loadWealthRanking();
                    }
                }
                // Redraws at once with the switched list, which may stay empty until its request
                // answers.
                notifyDataChanged();
            }
        });

        errorView.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries whichever list is on screen.
                if (currentRanking == totalRanking) {
                    refreshData();
                } else {
                    loadWealthRanking();
                }
            }
        });
    }

    @Override
    public void initListeners(View root) {
        super.initListeners(root);

        // Sets a 5 dp divider, then starts the first load of the total ranking.
        setDividerStyle(DisplayUtil.dp2px(getActivity(), 5.0F), 0);

        refreshData();
    }

    @Override
    public int getCount() {
        if (currentRanking == null) return 0;
        if (currentRanking.size() == 0) return 0;

        // 第一行显示前三名，其余每行一名
        if (currentRanking.size() - 3 > 0) {
            // Example: 5 entries give 5 - 2 = 3 rows, the top-three row plus places four and five;
            // one to three entries give only the top-three row.
            return currentRanking.size() - 2;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 uses the top-three layout and all other rows use the single layout. The count must
        // match getViewTypeCount.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Later rows are shifted down by one, so the first single row passes 0 to bindListItem.
        return position == 0 ? bindTop3Item(convertView) : bindListItem(position - 1, convertView);
    }

    /**
     * Only called when currentRanking has at least one entry, since getCount returns 0 for an
     * empty list. Missing second and third places are INVISIBLE rather than GONE, so the first
     * place keeps its position.
     */
    public View bindTop3Item(View convertView) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_ranking_top3, null);
        }

        RelativeLayout top1 = convertView.findViewById(R.id.rlTop1);
        RelativeLayout top2 = convertView.findViewById(R.id.rlTop2);
        RelativeLayout top3 = convertView.findViewById(R.id.rlTop3);

        SimpleDraweeView iconImage1 = convertView.findViewById(R.id.ivNumber1);
        SimpleDraweeView iconImage2 = convertView.findViewById(R.id.ivNumber2);
        SimpleDraweeView iconImage3 = convertView.findViewById(R.id.ivNumber3);

        TextView userName1 = convertView.findViewById(R.id.tvUserName1);
        TextView userName2 = convertView.findViewById(R.id.tvUserName2);
        TextView userName3 = convertView.findViewById(R.id.tvUserName3);

        TextView tvContribution1 = convertView.findViewById(R.id.tvContribution1);
        TextView tvContribution2 = convertView.findViewById(R.id.tvContribution2);
        TextView tvContribution3 = convertView.findViewById(R.id.tvContribution3);

        userName1.setText(currentRanking.get(0).nickname);
        // The total tab shows each entry's total field and the ticket tab shows its ticket field,
        // each formatted by NumberFormatUtil behind its own prefix.
        if (currentRanking == totalRanking) {
            tvContribution1.setText("贡献 " + NumberFormatUtil.formatCount(currentRanking.get(0).total));
        } else {
            tvContribution1.setText("米粒 " + NumberFormatUtil.formatCount(currentRanking.get(0).ticket));
        }
        iconImage1.setImageURI(currentRanking.get(0).head_pic);

        // Places two and three are filled only when that many entries exist; for example, two
        // entries fill places one and two and hide place three.
        if (currentRanking.size() >= 2) {
            top2.setVisibility(View.VISIBLE);

            userName2.setText(currentRanking.get(1).nickname);
            if (currentRanking == totalRanking) {
                tvContribution2.setText("贡献 " + NumberFormatUtil.formatCount(currentRanking.get(1).total));
            } else {
                tvContribution2.setText("米粒 " + NumberFormatUtil.formatCount(currentRanking.get(1).ticket));
            }
            iconImage2.setImageURI(currentRanking.get(1).head_pic);
        } else {
            top2.setVisibility(View.INVISIBLE);
        }

        if (currentRanking.size() >= 3) {
            top3.setVisibility(View.VISIBLE);
            userName3.setText(currentRanking.get(2).nickname);
            if (currentRanking == totalRanking) {
                tvContribution3.setText("贡献 " + NumberFormatUtil.formatCount(currentRanking.get(2).total));
            } else {
                tvContribution3.setText("米粒 " + NumberFormatUtil.formatCount(currentRanking.get(2).ticket));
            }
            iconImage3.setImageURI(currentRanking.get(2).head_pic);
        } else {
            top3.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public View bindListItem(int position, View convertView) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_ranking, null);
        }

        TextView tvNum = convertView.findViewById(R.id.tvNum);
        SimpleDraweeView ivUser = convertView.findViewById(R.id.ivUser);

        TextView tvUserName = convertView.findViewById(R.id.tvUserName);
        TextView tvContribution = convertView.findViewById(R.id.tvContribution);

        // Row index 0 is place four and list index 3, so position 1 shows rank 5 from
        // currentRanking.get(4).
        tvNum.setText((position + 4) + "");

        tvUserName.setText(currentRanking.get(position + 3).nickname);
        if (currentRanking == totalRanking) {
            tvContribution.setText("贡献 " + NumberFormatUtil.formatCount(currentRanking.get(position + 3).total));
        } else {
            tvContribution.setText("米粒 " + NumberFormatUtil.formatCount(currentRanking.get(position + 3).ticket));
        }
        ivUser.setImageURI(currentRanking.get(position + 3).head_pic);
        return convertView;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_ranking_list;
    }

    @Override
    public void refreshData() {
        // The loading state appears only while the total tab is showing and has no entries, so
        // refreshing a filled list keeps the old rows on screen.
        if (totalRanking == currentRanking && totalRanking.size() == 0) {
            errorView.showLoading();
        }
        String url = UrlConfig.getBaseIP() + "list_room/" + roomId + ".json";
        HttpManage.request(HttpManage.createApi().getRankingRoom(url), this, true, new HttpManage.ResultListener() {
            @Override
            public void success(Object result) {
                List<RankingItem> rankingItems = (List<RankingItem>) result;
                setRankings(rankingItems);
            }

            @Override
            public void error(int code, String message) {
                // An error is shown only while the total tab is visible; otherwise it is dropped,
                // and the ticket tab's view is left as it is.
                if (totalRanking == currentRanking) {
                    errorView.showError(message);
                }
            }

            public void setRankings(List<RankingItem> rankingItems) {
                // Replaces the entries in place, so currentRanking still points at this same list
                // after a refresh.
                totalRanking.clear();
                totalRanking.addAll(rankingItems);
                notifyDataChanged();
                // While this tab is visible, an empty result shows the no-ranking text and any other
                // clears the error view; the other tab's loading or error is left alone.
                if (totalRanking == currentRanking && totalRanking.size() == 0) {
                    errorView.showError("暂无排行");
                } else if (totalRanking == currentRanking) {
                    errorView.hide();
                }
            }
        });
    }

    public void loadWealthRanking() {
        // Follows the same rules as refreshData, applied to ticketRanking, with a fixed path that
        // does not use roomId.
        if (ticketRanking == currentRanking && ticketRanking.size() == 0) {
            errorView.showLoading();
        }
        String url = UrlConfig.getBaseIP() + "pub/ticket_app.json";
        HttpManage.request(HttpManage.createApi().getRankingWealth(url), RankingListFragment.this, false, new HttpManage.ResultListener() {
            @Override
            public void success(Object result) {
                List<RankingItem> rankingItems = (List<RankingItem>) result;
                setRankings(rankingItems);
            }

            @Override
            public void error(int code, String message) {
                if (ticketRanking == currentRanking) {
                    // The ticket tab shows the no-ranking text whatever the error message is, and
                    // only while that tab is visible.
                    errorView.showError("暂无排行");
                }
            }

            public void setRankings(List<RankingItem> rankingItems) {
                ticketRanking.clear();
                ticketRanking.addAll(rankingItems);
                notifyDataChanged();
                if (ticketRanking == currentRanking && ticketRanking.size() == 0) {
                    errorView.showError("暂无排行");
                } else if (ticketRanking == currentRanking) {
                    errorView.hide();
                }
            }
        });
    }
}
