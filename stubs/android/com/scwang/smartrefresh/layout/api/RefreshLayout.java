package com.scwang.smartrefresh.layout.api;

import android.support.annotation.ColorRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

/**
 * Builder-style interface: every setter returns the same instance so calls can be chained;
 * getLayout exposes the underlying view group.
 */
public interface RefreshLayout {
    RefreshLayout finishRefresh(int delayed, boolean success);

    RefreshLayout setRefreshHeader(@NonNull RefreshHeader header);

    RefreshLayout setRefreshFooter(@NonNull RefreshFooter footer);

    RefreshLayout setOnLoadMoreListener(com.scwang.smartrefresh.layout.listener.OnLoadMoreListener listener);

    RefreshLayout setOnRefreshListener(com.scwang.smartrefresh.layout.listener.OnRefreshListener listener);

    RefreshLayout setPrimaryColorsId(@ColorRes int... colorIds);

    /**
     * Accepts only values between 1.0 and 10.0 inclusive, as the range annotation declares.
     */
    RefreshLayout setHeaderMaxDragRate(@FloatRange(from = 1.0, to = 10.0) float rate);

    RefreshLayout finishRefresh(int delayed);

    RefreshLayout setEnableNestedScroll(boolean enabled);

    @NonNull ViewGroup getLayout();

    RefreshLayout finishRefresh();

    RefreshLayout setEnableRefresh(boolean enabled);

    RefreshLayout setEnableLoadMore(boolean enabled);

    RefreshLayout setEnableAutoLoadMore(boolean enabled);

    RefreshLayout setEnableOverScrollDrag(boolean enabled);
}
