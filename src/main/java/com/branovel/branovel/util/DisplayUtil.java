/*
 * Converts dp to pixels and reads screen size, system bar heights and view positions from the
 * current Resources and DisplayMetrics. Bar heights come from the platform's own dimension
 * resources, looked up by name.
 */
package com.branovel.branovel.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 尺寸换算与屏幕参数
 */
public class DisplayUtil {

    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 is 27.5
        // + 0.5, which truncates to 28 px.
        return (int) (dp * density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        return getDimension(context, "status_bar_height");
    }

    /**
     * 有虚拟导航栏：系统配置如此，且没有实体菜单键
     */
    public static boolean hasNavBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        // getIdentifier returns 0 when the system has no such resource. Only then does the answer
        // fall back to the absence of a hardware menu key.
        if (id > 0) {
            return res.getBoolean(id);
        }
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    public static int getNavBarHeight(Context context) {
        return getDimension(context, "navigation_bar_height");
    }

    /**
     * 控件在屏幕上的 y 坐标
     */
    public static int getLocationY(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    private static int getDimension(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        // A dimension missing from the system resources gives 0 instead of throwing.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
