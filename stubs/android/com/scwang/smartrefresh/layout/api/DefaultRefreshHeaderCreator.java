/*
 * Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout 1.x), which is not
 * served by any registry here: only the members this app uses, written from its callers.
 */
package com.scwang.smartrefresh.layout.api;

import android.content.Context;
import android.support.annotation.NonNull;

/** Makes the header of every SmartRefreshLayout that is not given one. */
public interface DefaultRefreshHeaderCreator {

    @NonNull RefreshHeader createRefreshHeader(@NonNull Context context, @NonNull RefreshLayout layout);
}
