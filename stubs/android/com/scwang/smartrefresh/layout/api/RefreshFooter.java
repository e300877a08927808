/*
 * Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout 1.x), which is not
 * served by any registry here: only the members this app uses, written from its callers.
 */
package com.scwang.smartrefresh.layout.api;

import android.support.annotation.NonNull;
import android.view.View;

/** A load-more footer; the stand-in only keeps it, it has no load-more gesture. */
public interface RefreshFooter {

    @NonNull View getView();
}
