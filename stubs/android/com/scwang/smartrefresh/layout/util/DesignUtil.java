package com.scwang.smartrefresh.layout.c;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.i;

public class c {

    /**
     * 当 view 为 CoordinatorLayout 时，关闭对应选项并监听其中的 AppBarLayout
     */
    public static void a(View view, i layout, com.scwang.smartrefresh.layout.b.a listener) {
        try {
            if (view instanceof CoordinatorLayout) {
                // Switched off before the AppBarLayout scan so the option stays disabled even if
                // no AppBarLayout is found.
                layout.a().f(false);
                a((ViewGroup) view, listener);
            }
        } catch (Throwable ignored) {}
    }

    private static void a(ViewGroup parent, com.scwang.smartrefresh.layout.b.a listener) {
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
