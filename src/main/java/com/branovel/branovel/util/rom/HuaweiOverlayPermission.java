/*
 * Checks the overlay permission through RomChecker's shared AppOps check and opens this vendor's
 * floating-window management screen by explicit component, falling back to the app details page
 * when that screen cannot be started.
 */
package com.branovel.branovel.util.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * 华为：悬浮窗权限（AppOps）与系统管家的悬浮窗管理页
 */
public class HuaweiOverlayPermission {

    public static boolean hasPermission(Context context) {
        return RomChecker.checkOverlayOp(context);
    }

    public static void requestPermission(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity"));
        RomChecker.startSettings(context, intent);
    }
}
