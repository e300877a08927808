/*
 * Base for list fragments whose ListView adapter calls back into the fragment: the inner
 * ListAdapter takes its count, item views and view types from the fragment's own methods.
 * Subclasses keep their data in fields and call notifyDataChanged after changing it. initViews
 * binds the list and the loading and error helper, which is built on the errorLayout view, and
 * then attaches the adapter.
 */
package com.branovel.branovel.base;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.branovel.branovel.R;
import com.branovel.branovel.view.LoadingErrorHelper;

/**
 * 列表 Fragment：listView 的 Adapter 交给 getCount / getView 等方法。
 * 布局默认 fragment_base_list；子类自己的布局也要有 listView 和 errorLayout。
 */
public abstract class BaseListFragment2 extends BaseFragmnet {

    public ListView listView;

    public LoadingErrorHelper errorView;

    /**
     * Created in initViews, so it is null until the view exists; notifyDataChanged checks for
     * that.
     */
    ListAdapter adapter;

    public abstract int getCount();

    public abstract View getView(int position, View convertView, ViewGroup parent);

    /**
     * 重新加载数据
     */
    public abstract void refreshData();

    /**
     * Default single view type. A subclass that overrides this must also override
     * getViewTypeCount, so that every type it returns lies in 0..count-1, as ListView requires.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_base_list;
    }

    @Override
    public void initViews(View root) {
        listView = root.findViewById(R.id.listView);
        // The root layout must contain errorLayout as well as listView.
        errorView = new LoadingErrorHelper(getActivity(), root.findViewById(R.id.errorLayout));
        adapter = new ListAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void initData() {
    }

    @Override
    public void initListeners(View root) {
    }

    /**
     * 视图还没创建时（adapter 为空）什么也不做
     */
    public void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setDividerStyle(int height, int color) {
        // setDivider sets the divider height to the drawable's intrinsic height, which a
        // ColorDrawable does not have, so the height must be set afterwards.
        listView.setDivider(new ColorDrawable(color));
        listView.setDividerHeight(height);
    }

    public void setListPadding(int top, int bottom) {
        // The left and right padding are kept; only the top and bottom change.
        listView.setPadding(listView.getPaddingLeft(), top, listView.getPaddingRight(), bottom);
    }

    class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return BaseListFragment2.this.getCount();
        }

        @Override
        public Object getItem(int position) {
            // Items are not exposed through the adapter, so getItemAtPosition on the list returns
            // null.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they do not stay with an item when the data changes.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return BaseListFragment2.this.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return BaseListFragment2.this.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return BaseListFragment2.this.getView(position, convertView, parent);
        }
    }
}
