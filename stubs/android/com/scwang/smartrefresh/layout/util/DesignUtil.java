/*
 * Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout 1.x), which is not
 * served by any registry here: only the members this app uses, written from its callers.
 */
package com.scwang.smartrefresh.layout.util;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.listener.CoordinatorLayoutListener;

public class DesignUtil {

    /**
     * 当 view 为 CoordinatorLayout 时，关闭对应选项并监听其中的 AppBarLayout
     */
    public static void checkCoordinatorLayout(View content, RefreshKernel kernel, CoordinatorLayoutListener listener) {
        try {
            if (content instanceof CoordinatorLayout) {
                // Switched off before the AppBarLayout scan so the option stays disabled even if
                // no AppBarLayout is found.
                kernel.getRefreshLayout().setEnableNestedScroll(false);
                wrapperCoordinatorLayout((ViewGroup) content, listener);
            }
        } catch (Throwable ignored) {}
    }

    private static void wrapperCoordinatorLayout(ViewGroup parent, CoordinatorLayoutListener listener) {
        // Walks the direct children only, last to first; nested AppBarLayouts are not reached.
        for (int i = parent.getChildCount() - 1; i >= 0; --i) {
            View child = parent.getChildAt(i);
            if (child instanceof AppBarLayout) {
                ((AppBarLayout) child).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    }
                });
            }
        }
    }
}
