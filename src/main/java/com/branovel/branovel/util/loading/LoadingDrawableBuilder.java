/*
 * Holds the defaults: white, 36 dp, a 3 dp stroke and one turn per 1000 ms. Only the color has a
 * setter.
 */
package com.branovel.branovel.util.loading;

import android.content.Context;
import android.graphics.Color;

/**
 * LoadingDrawable 的参数：颜色、尺寸（dp 换算好的像素）、线宽、一圈的时长
 */
public class LoadingDrawableBuilder {
    int color = Color.WHITE;
    int size;
    float strokeWidth;
    long duration = 1000;

    public LoadingDrawableBuilder(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Size is rounded to whole pixels, so 36 dp at density 3 is 108 px. The stroke width keeps
        // its fraction.
        size = (int) (36 * density + 0.5f);
        strokeWidth = 3 * density;
    }

    public LoadingDrawableBuilder setColor(int color) {
        this.color = color;
        return this;
    }
}
