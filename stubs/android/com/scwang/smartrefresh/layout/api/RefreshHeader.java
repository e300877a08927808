/*
 * Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout 1.x), which is not
 * served by any registry here: only the members this app uses, written from its callers.
 */
package com.scwang.smartrefresh.layout.api;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.View;

/** The view shown above the content while it is pulled down and while it refreshes. */
public interface RefreshHeader {

    @NonNull View getView();

    /** colors[0] is the background, colors[1] (if given) the text colour. */
    void setPrimaryColors(@ColorInt int... colors);

    /** The content is being pulled; percent is the pull distance over the header height. */
    void onPulling(float percent);

    /** The layout has entered the refreshing state. */
    void onRefreshing();

    /** The refresh has ended. */
    void onFinish(boolean success);
}
