/*
 * Resizes an activity's content view to the part of the window left visible, so the view shrinks
 * above a soft keyboard and grows back when the keyboard hides. After attach(), every global
 * layout pass recomputes the visible height. When that height has changed, the code sets the
 * content view's height and requests layout. The instance stays alive through the listener it
 * registers.
 */
package com.branovel.branovel.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.branovel.branovel.util.DisplayUtil;

public class KeyboardHeightAdjuster
{
    private View contentView;
    private FrameLayout.LayoutParams contentLayoutParams;
    /**
     * Starts at 0, so the first layout pass always applies a height.
     */
    private int lastVisibleHeight;

    public static void attach(Activity activity)
    {
        new KeyboardHeightAdjuster(activity);
    }

    private KeyboardHeightAdjuster(final Activity activity)
    {
        FrameLayout contentViewGroup = activity.findViewById(android.R.id.content);
        contentView = contentViewGroup.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    adjustForKeyboard(activity);
                }
            });
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void adjustForKeyboard(Context context)
    {
        int visibleHeight = computeVisibleHeight(context);
        if (visibleHeight != lastVisibleHeight) {
            int rootViewHeight = contentView.getRootView().getHeight();
            int heightDifference = rootViewHeight - visibleHeight;
            // A gap larger than a quarter of the root height is read as an open keyboard. With
            // root 1920 and visible 1100, the gap is 820, which is more than 480, so the height
            // becomes 1100.
            if (heightDifference > (rootViewHeight / 4)) {
                contentLayoutParams.height = rootViewHeight - heightDifference;
            } else if (DisplayUtil.hasNavBar(context)) {
                // 键盘没有弹出的时候，去掉navBar的高度
                contentLayoutParams.height = rootViewHeight - DisplayUtil.getNavBarHeight(context);
            } else {
                // 不存在navBar
                contentLayoutParams.height = rootViewHeight;
            }
            contentView.requestLayout();
            lastVisibleHeight = visibleHeight;
        }
    }

    private int computeVisibleHeight(Context context)
    {
        Rect frame = new Rect();
        contentView.getWindowVisibleDisplayFrame(frame);
        // The status bar height is added back because the visible frame starts below it, which
        // makes the result comparable with the root height.
        return frame.bottom - frame.top + DisplayUtil.getStatusBarHeight(context);
    }
}
