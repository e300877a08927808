/*
 * Checks the overlay permission through RomChecker's AppOps check and opens an overlay activity of
 * the system settings app by explicit class name, with the app details page as the fallback.
 */
package com.branovel.branovel.util.rom;

import android.content.Context;
import android.content.Intent;

/**
 * 360：悬浮窗权限（AppOps）与系统设置的悬浮窗页
 */
public class Qihoo360OverlayPermission {

    public static boolean hasPermission(Context context) {
        return RomChecker.checkOverlayOp(context);
    }

    public static void requestPermission(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.Settings$OverlaySettingsActivity");
        RomChecker.startSettings(context, intent);
    }
}
