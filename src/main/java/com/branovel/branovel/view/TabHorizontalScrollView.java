/*
 * Stretches its single child to at least the scroll view's inner width, so short content fills the
 * view instead of sitting at the left edge. Content wider than that keeps its size and still
 * scrolls. Everything else in measuring and layout is left to HorizontalScrollView.
 */
package com.branovel.branovel.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

public class TabHorizontalScrollView extends HorizontalScrollView
{
    public TabHorizontalScrollView(Context context)
    {
        super(context);
    }

    public TabHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TabHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
            int horizontalPadding;
            int verticalPadding;
            // For apps targeting Android M or later, the child's margins count as used space along
            // with the padding; older targets count only the padding.
            if (getContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                horizontalPadding = getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin;
                verticalPadding = getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin;
            } else {
                horizontalPadding = getPaddingLeft() + getPaddingRight();
                verticalPadding = getPaddingTop() + getPaddingBottom();
            }
            int childWidthSpec = getMeasuredWidth() - horizontalPadding;
            // With a 1080 px view, no padding or margins and a 700 px child, the child is
            // remeasured at exactly 1080. A child that is already wider keeps its measured size.
            if (child.getMeasuredWidth() < childWidthSpec) {
                // The height follows the parent's spec and the child's own height setting.
                int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec, verticalPadding, lp.height);
                int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSpec, MeasureSpec.EXACTLY);
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
    }
}
