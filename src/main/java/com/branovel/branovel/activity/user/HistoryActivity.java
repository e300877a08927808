/*
 * Shows the locally stored watch history as a two-column grid grouped by calendar day, each day
 * introduced by a full-width date header. loadHistory reads every LiveInfo record from the
 * greenDAO session newest first and splits them into per-day lists in groupedLives. HistoryAdapter
 * flattens those lists into one row sequence of a header followed by that day's items;
 * getItemCount, getItemViewType and getItem each walk groupedLives to map a flat position back to
 * a group. The grid's span lookup asks the adapter for the view type, so headers fill both columns
 * and records take one cell each.
 */
package com.branovel.branovel.activity.user;

import android.graphics.Rect;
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
import com.branovel.branovel.base.BaseTitleActivity;
import com.branovel.branovel.db.greendao.DaoManager;
import com.branovel.branovel.db.greendao.LiveInfoDao;
import com.branovel.branovel.model.LiveInfo;
import com.branovel.branovel.util.DateUtil;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.view.LoadingErrorHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class HistoryActivity extends BaseTitleActivity {

	RecyclerView recyclerView;

	LoadingErrorHelper errorView;

	/**
	 * One list per day, days newest first and records within a day newest first; the adapter reads
	 * this directly on every call, so it must be refilled in place rather than replaced.
	 */
	List<List<LiveInfo>> groupedLives;


	@Override
	protected int getLayoutId() {
		return R.layout.activity_history;
	}

	@Override
	protected void initViews() {
		this.recyclerView = findViewById(R.id.recyclerView);

		errorView = new LoadingErrorHelper(this, findViewById(R.id.errorLayout));
		errorView.setRetryVisible(false);
	}

	@Override
	protected void initData() {
		loadHistory();
		setTitle("观看历史");
	}

	@Override
	protected void initExtras() {
		super.initExtras();
	}

	@Override
	protected void initListeners() {
		this.setupRecyclerView();
	}



	public void setupRecyclerView() {
		// Two columns, with headers widened to both by the span lookup below.
		GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {

				// View type 0 is a date header, so it spans both cells and starts its own row;
				// records (type 1) take one cell.
				if(recyclerView.getAdapter().getItemViewType(position) == 0) {
					return 2;
				}
				return 1;
			}
		});

		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
				super.getItemOffsets(outRect, view, parent, state);

				// Every cell, header or record, gets the same right and bottom gap, which together
				// with the three-margin width sum in the adapter lays out the two columns.
				outRect.right = (int) getResources().getDimension(R.dimen.global_margin);
				outRect.bottom = (int) getResources().getDimension(R.dimen.global_margin);
			}
		});

		this.recyclerView.setAdapter(new HistoryAdapter());
		this.recyclerView.setLayoutManager(gridLayoutManager);
	}

	public void loadHistory() {


		// Created lazily and then only cleared, so a reload keeps the list object the adapter is
		// already reading.
		if(groupedLives == null) {
			groupedLives = new ArrayList<>();
		}

		QueryBuilder<LiveInfo> builder = DaoManager.getInstance(this).session.getLiveInfoDao().queryBuilder();
		// Sorting by saveTime descending puts all records of one calendar day next to each other,
		// which the single-pass grouping below depends on.
		List<LiveInfo> lives = builder.orderDesc(LiveInfoDao.Properties.saveTime).list();

		groupedLives.clear();

		for(int i = 0; i < lives.size(); i++) {
			LiveInfo model = lives.get(i);
			LiveInfo preModel = null;
			List<LiveInfo> groupList;

			if(i != 0) {
				preModel = lives.get(i - 1);
			}

			// A new group starts at the first record or whenever the day string differs from the
			// previous record's; days A, A, B give groups of sizes 2 and 1.
			if(i == 0 || !DateUtil.formatMillis(model.saveTime, "yyyy-MM-dd").equals(DateUtil.formatMillis(preModel.saveTime, "yyyy-MM-dd"))) {
				groupList = new ArrayList<>();
				groupedLives.add(groupList);
			}
			else {
				groupList = groupedLives.get(groupedLives.size() - 1);
			}


			groupList.add(model);
		}

		if(groupedLives.size() == 0) {
			errorView.showError("暂无数据");
		}

		// Only refreshes an adapter already attached; if loading runs first, the adapter picks up
		// the filled list when setupRecyclerView creates it.
		if(this.recyclerView != null && this.recyclerView.getAdapter() != null) {
			this.recyclerView.getAdapter().notifyDataSetChanged();
		}

	}

	/**
	 * Flattens groupedLives into rows; for groups of sizes 2 and 1 the rows are header, item,
	 * item, header, item at positions 0 to 4.
	 */
	class HistoryAdapter extends RecyclerView.Adapter {

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder itemViewHolder = null;

			// Type 0 builds a plain TextView for the date header; type 1 inflates the record card
			// and sizes its cover image.
			if(viewType == 0) {
				TextView titleView = new TextView(parent.getContext());
				titleView.setTextColor(getResources().getColor(R.color.textcolor1));
				titleView.setTextSize(16);

				itemViewHolder = new HeaderViewHolder(titleView);

			}
			else if(viewType == 1) {
				View view = LayoutInflater.from(HistoryActivity.this).inflate(R.layout.item_live, null, false);
				SimpleDraweeView ivImage = view.findViewById(R.id.ivImage);

				float margin = parent.getContext().getResources().getDimension(R.dimen.global_margin);
				// Two columns share the screen minus three margins, and the image keeps a 16:9
				// ratio. With a 1080 px screen and a 30 px margin, this gives (1080-90)/2 = 495
				// wide and 495*9/16 = 278 high, multiplying before the integer division.
				int itemWidth = (int) (DisplayUtil.getScreenWidth(parent.getContext()) - margin * 3) / 2;
				RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(itemWidth, itemWidth * 9 / 16);

				ivImage.setLayoutParams(imgParams);

				itemViewHolder = new LiveViewHolder(view);
			}

			return itemViewHolder;
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

			// Both view types use getItem; for a header it returns the first record of the group,
			// used only for its date.
			LiveInfo info = getItem(position);

			if(getItemViewType(position) == 0) {
				HeaderViewHolder header = (HeaderViewHolder) holder;
				// The header shows the day in year, month and day form taken from that record's
				// saveTime.
				if(info != null) {
					((TextView) header.itemView).setText(DateUtil.formatMillis(info.saveTime, "yyyy年MM月dd日"));
				}
			}
			else {
				bindLive((LiveViewHolder) holder, info);
			}
		}

		/**
		 * Walks the groups keeping pos as the flat index just past the current group (header plus
		 * items); the first group whose end exceeds position holds the row.
		 */
		public LiveInfo getItem(int position) {

			int pos = 0;

			// each group takes one header row followed by its items
			for(List<LiveInfo> list : groupedLives) {
				pos++;
				pos += list.size();

				if(position < pos) {
					// index is the row's offset within its group, 0 being the header: for groups
					// [2,1], position 2 gives pos 3 and index 2+2+1-3 = 2, so list.get(1);
					// position 3 gives pos 5 and index 0, the second group's header.
					int index = position + list.size() + 1 - pos;

					if(index == 0) {
						return list.get(0);
					}
					return list.get(index - 1);
				}
			}

			return null;
		}

		@Override
		public int getItemCount() {
			// One row per group header plus one per record, so groups [2,1] give 5 rows.
			int count = 0;

			for(List<LiveInfo> list : groupedLives) {
				count ++;
				count += list.size();
			}

			return count;
		}

		@Override
		public int getItemViewType(int position) {
			// pos marks each group's header row; rows from pos+1 up to pos+size are records. For
			// groups [2,1], rows 1 and 2 satisfy position <= 2 after the first group, and pos then
			// moves to 3 for the next header.
			int pos = 0;

			for(List<LiveInfo> list : groupedLives) {
				if(pos == position) {
					return 0;
				}
				pos += list.size();
				if(position <= pos) {
					return 1;
				}
				pos++;

			}

			// A position past the last group falls back to the header type.
			return 0;
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder {

			public HeaderViewHolder(@NonNull View itemView) {
				super(itemView);
			}
		}

		class LiveViewHolder extends RecyclerView.ViewHolder {

			SimpleDraweeView cover;
			TextView sportsType;
			TextView anchor;
			TextView peopleNum;
			TextView liveName;


			public LiveViewHolder(@NonNull View itemView) {
				super(itemView);

				cover = itemView.findViewById(R.id.ivImage);
				sportsType = itemView.findViewById(R.id.tvSportsType);
				anchor = itemView.findViewById(R.id.tvAnchor);
				peopleNum = itemView.findViewById(R.id.tvPeopleNum);
				liveName = itemView.findViewById(R.id.tvLiveName);

			}
		}

		public void bindLive(LiveViewHolder holder, LiveInfo info) {


			holder.cover.setImageURI(info.img);

			String sportsType = "" + (info.live_type != null ? info.live_type : "");

			// With no live_type the match name is shown alone (or nothing); otherwise the two are
			// joined by a dash, so type A and match B give "A-B" and a missing match leaves just
			// "A".
			String sportsTypeText = "".equals(sportsType) ? sportsType + (info.match != null ? info.match : "") : sportsType + (info.match != null ? "-" + info.match : "");

			holder.sportsType.setText(sportsTypeText);
			holder.anchor.setText(info.nickname);
			holder.liveName.setText(info.title);
			// A missing viewer count is shown as "0".
			holder.peopleNum.setText(info.count != null ? info.count : "0");

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap opens the live details screen with the record's room number and the
					// record itself.
					LiveDetailsActivity.launch(v.getContext(), info.room_num, info);
				}
			});
		}
	}
}
