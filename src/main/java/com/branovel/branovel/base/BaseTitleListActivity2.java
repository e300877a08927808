/*
 * Title-bar list activity whose ListView adapter, like the one in BaseListFragment2, asks the
 * activity for its count, views and view types. initViews binds the list, the error helper and the
 * SmartRefreshLayout, and leaves pull-to-refresh off. initListeners connects the pull gesture to
 * refreshData. A subclass that calls setRefreshEnabled(true) must end each refresh with
 * finishRefresh so that the header stops.
 */
package com.branovel.branovel.base;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.branovel.branovel.R;
import com.branovel.branovel.view.LoadingErrorHelper;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * 带标题栏的列表页：listView 的 Adapter 交给 getCount / getView 等方法，下拉刷新调用 refreshData。
 * 布局默认 activity_base_title_list；子类自己的布局也要有 listView、viewRefreshLayout、errorLayout。
 */
public abstract class BaseTitleListActivity2 extends BaseTitleActivity {

    public ListView listView;

    public LoadingErrorHelper errorView;

    /**
     * Bound in initViews, so setRefreshEnabled and finishRefresh work only after that hook has
     * run.
     */
    SmartRefreshLayout refreshLayout;

    ListAdapter adapter;

    public abstract int getCount();

    public abstract View getView(int position, View convertView, ViewGroup parent);

    public abstract void refreshData();

    public int getItemViewType(int position) {
        return 0;
    }

    public int getViewTypeCount() {
        return 1;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_base_title_list;
    }

    @Override
    protected void initViews() {
        listView = findViewById(R.id.listView);
        errorView = new LoadingErrorHelper(this, findViewById(R.id.errorLayout));
        refreshLayout = findViewById(R.id.viewRefreshLayout);
        // 默认不能下拉刷新
        refreshLayout.setEnableRefresh(false);
        adapter = new ListAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListeners() {
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                // Runs on the pull gesture; the header stays in its refreshing state until
                // finishRefresh is called, whatever refreshData does.
                refreshData();
            }
        });
    }

    /**
     * The adapter check covers calls made before initViews; otherwise the list is redrawn from
     * getCount and getView.
     */
    public void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setDividerStyle(int height, int color) {
        listView.setDivider(new ColorDrawable(color));
        listView.setDividerHeight(height);
    }

    public void setListPadding(int top, int bottom) {
        listView.setPadding(listView.getPaddingLeft(), top, listView.getPaddingRight(), bottom);
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshLayout.setEnableRefresh(enabled);
    }

    public void finishRefresh(boolean success) {
        // Passes success on to the refresh header; call it after every refresh started by a pull,
        // whether or not the refresh worked.
        refreshLayout.finishRefresh(success);
    }

    class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return BaseTitleListActivity2.this.getCount();
        }

        @Override
        public Object getItem(int position) {
            // No items are exposed; getItem always returns null.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Item ids are just positions.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return BaseTitleListActivity2.this.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return BaseTitleListActivity2.this.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return BaseTitleListActivity2.this.getView(position, convertView, parent);
        }
    }
}
