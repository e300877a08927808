/*
 * A grid view that measures itself tall enough to show all its rows, for use where a parent
 * provides the scrolling.
 */
package com.branovel.branovel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class TypeGridView extends GridView {

    public TypeGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size a measure spec can hold makes the grid report its full
        // content height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
