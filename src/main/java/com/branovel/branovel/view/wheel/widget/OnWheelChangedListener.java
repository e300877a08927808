/*
 * Callback contract that receives the wheel together with its previous and new current index.
 */
package com.branovel.branovel.view.wheel.widget;

/**
 * 滚轮当前条目改变时回调
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
