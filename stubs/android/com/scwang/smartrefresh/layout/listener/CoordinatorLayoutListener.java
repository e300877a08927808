/*
 * Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout 1.x), which is not
 * served by any registry here: only the members this app uses, written from its callers.
 */
package com.scwang.smartrefresh.layout.listener;

/**
 * Empty marker type used as the listener parameter in DesignUtil.checkCoordinatorLayout; it declares no callbacks.
 */
public interface CoordinatorLayoutListener {
}
