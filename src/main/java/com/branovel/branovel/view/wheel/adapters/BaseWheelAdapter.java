/*
 * Abstract data source for a wheel: it supplies the item count and a view for each index, built
 * fresh or refilled from a reusable view it is offered.
 */
package com.branovel.branovel.view.wheel.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * 滚轮的数据源：条目数与每个条目的视图（convertView 为可复用的旧视图）
 */
public abstract class BaseWheelAdapter {

    public abstract int getItemsCount();

    public abstract View getItemView(int index, View convertView, ViewGroup parent);
}
