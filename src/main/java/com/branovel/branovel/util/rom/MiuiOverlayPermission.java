/*
 * Checks the overlay permission through the shared AppOps check and opens the system's app
 * permission editor for this package with an action-only intent, with the app details page as the
 * fallback.
 */
package com.branovel.branovel.util.rom;

import android.content.Context;
import android.content.Intent;

/**
 * 小米：悬浮窗权限（AppOps）与 MIUI 的应用权限编辑页
 */
public class MiuiOverlayPermission {

    public static boolean hasPermission(Context context) {
        return RomChecker.checkOverlayOp(context);
    }

    public static void requestPermission(Context context) {
        Intent intent = new Intent();
        intent.setAction("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", context.getPackageName());
        RomChecker.startSettings(context, intent);
    }
}
