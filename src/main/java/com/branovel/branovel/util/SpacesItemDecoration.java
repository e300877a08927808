/*
 * Gives every RecyclerView item the same top and bottom gap, and a left gap to every item except
 * the first.
 */
package com.branovel.branovel.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 列表项间距：space 为相邻两项之间的横向间距，vertical 为每项上下的间距
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;
    private final int vertical;

    public SpacesItemDecoration(int space, int vertical) {
        this.space = space;
        this.vertical = vertical;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Adapter position 0 gets no left gap. With space 10 the left gaps run 0, 10, 10 and so
        // on, so they fall only between items; right is never set.
        outRect.left = parent.getChildAdapterPosition(view) == 0 ? 0 : space;
        outRect.top = vertical;
        outRect.bottom = vertical;
    }
}
