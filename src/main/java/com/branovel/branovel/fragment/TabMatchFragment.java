/*
 * Schedule tab that only inflates the fragment_tab_me layout; its view, data and listener hooks do
 * nothing.
 */
package com.branovel.branovel.fragment;

import android.view.View;

import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseFragmnet;

/**
 * 赛程
 *
 */
public class TabMatchFragment extends BaseFragmnet {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_tab_me;
    }

    @Override
    public void initViews(View root) {
    }

    @Override
    public void initData() {
    }

    @Override
    public void initListeners(View root) {

    }
}
