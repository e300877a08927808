/*
 * Dialog whose back-key handling can be taken over by a listener, and which reports every touch as
 * consumed while it is showing.
 */
package com.branovel.branovel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;

/**
 * 可以添加返回键监听的自定义dialog
 */
public class BackPressDialog extends Dialog {
    public BackPressDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected OnBackPressedListener backPressedListener;

    /**
     * 显示时消费所有触摸事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isShowing();
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        this.backPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour runs only when no listener is set or the listener returns
        // false; returning true suppresses it.
        if (backPressedListener == null || !backPressedListener.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    public interface OnBackPressedListener {
        /**
         * 处理返回按键事件
         *
         * @return 返回是否处理该事件，是就不在进行其它操作
         */
        boolean handleBackPressed();
    }
}
