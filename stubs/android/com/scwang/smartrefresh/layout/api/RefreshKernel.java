/*
 * Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout 1.x), which is not
 * served by any registry here: only the members this app uses, written from its callers.
 */
package com.scwang.smartrefresh.layout.api;

import android.support.annotation.NonNull;

/** Gives helpers such as DesignUtil access to the refresh layout they work for. */
public interface RefreshKernel {

    @NonNull RefreshLayout getRefreshLayout();
}
