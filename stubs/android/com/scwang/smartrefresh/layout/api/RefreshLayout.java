/*
 * Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout 1.x), which is not
 * served by any registry here: only the members this app uses, written from its callers.
 */
package com.scwang.smartrefresh.layout.api;

import android.support.annotation.ColorRes;

/** The layout as its header creator and helpers see it; every setter returns the same instance. */
public interface RefreshLayout {
    RefreshLayout setPrimaryColorsId(@ColorRes int... colorIds);

    RefreshLayout setEnableNestedScroll(boolean enabled);
}
