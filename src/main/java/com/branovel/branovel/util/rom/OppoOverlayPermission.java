/*
 * Checks the overlay permission through RomChecker's AppOps check and opens the vendor security
 * center's floating-window list by explicit component, with the app details page as the fallback.
 */
package com.branovel.branovel.util.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * OPPO：悬浮窗权限（AppOps）与安全中心的悬浮窗列表页
 */
public class OppoOverlayPermission {

    public static boolean hasPermission(Context context) {
        return RomChecker.checkOverlayOp(context);
    }

    public static void requestPermission(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity"));
        RomChecker.startSettings(context, intent);
    }
}
