/*
 * Detects device makers from Build.MANUFACTURER and Build.DISPLAY. It also holds the two
 * package-private helpers that the vendor overlay classes share: an AppOps check of the overlay
 * operation and a settings launcher that falls back to the app details page.
 */
package com.branovel.branovel.util.rom;

import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * 识别厂商系统（MIUI 由 util.RomUtil 识别），并给各厂商的悬浮窗权限类共用的检查与跳转
 */
public class RomChecker {

    public static boolean isMeizu() {
        return has(Build.MANUFACTURER, "meizu") || has(Build.DISPLAY, "flyme");
    }

    public static boolean isHuawei() {
        return has(Build.MANUFACTURER, "huawei");
    }

    public static boolean is360() {
        return has(Build.MANUFACTURER, "qiku") || has(Build.MANUFACTURER, "360");
    }

    public static boolean isOppo() {
        return has(Build.MANUFACTURER, "oppo");
    }

    private static boolean has(String value, String part) {
        // The substring test is case-insensitive under Locale.US, and a null Build field simply
        // yields false.
        return value != null && value.toLowerCase(Locale.US).contains(part);
    }

    /**
     * AppOps 的悬浮窗项（OP_SYSTEM_ALERT_WINDOW = 24）是否允许；API 19 以下没有 AppOps，视为允许
     */
    static boolean checkOverlayOp(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOp is looked up by reflection with (int, int, String) parameters. Any
            // reflection or invocation failure is logged and reported as not allowed.
            Method method = AppOpsManager.class.getDeclaredMethod("checkOp", int.class, int.class, String.class);
            int mode = (Integer) method.invoke(manager, 24, Binder.getCallingUid(), context.getPackageName());
            // Any mode other than MODE_ALLOWED, including ignored or default, counts as denied.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            Log.e("RomChecker", Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * 打开厂商的权限页；没有该页面时打开本应用的系统详情页
     */
    static void startSettings(Context context, Intent intent) {
        // NEW_TASK is added because callers may pass a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            details.setData(Uri.parse("package:" + context.getPackageName()));
            details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(details);
        }
    }
}
