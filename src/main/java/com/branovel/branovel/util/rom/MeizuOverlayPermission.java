/*
 * Checks the overlay permission through RomChecker's shared AppOps check and opens the vendor
 * security app's per-app permission screen for this package, falling back to the app details page
 * through RomChecker.startSettings.
 */
package com.branovel.branovel.util.rom;

import android.content.Context;
import android.content.Intent;

/**
 * 魅族：悬浮窗权限（AppOps）与手机管家的应用权限页
 */
public class MeizuOverlayPermission {

    public static boolean hasPermission(Context context) {
        return RomChecker.checkOverlayOp(context);
    }

    public static void requestPermission(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.meizu.safe.security.SHOW_APPSEC");
        intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
        intent.putExtra("packageName", context.getPackageName());
        RomChecker.startSettings(context, intent);
    }
}
