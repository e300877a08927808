package com.scwang.smartrefresh.layout.listener;

/**
 * Empty marker type used as the listener parameter in DesignUtil.checkCoordinatorLayout; it declares no callbacks.
 */
public interface CoordinatorLayoutListener {
}
