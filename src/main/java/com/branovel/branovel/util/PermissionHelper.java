/*
 * Checks and requests the permission to draw over other apps. Below KitKat it picks a ROM-specific
 * helper, testing MIUI first and then Meizu, Huawei, 360 and Oppo; from API 25 it uses
 * Settings.canDrawOverlays or the system overlay settings screen, with Meizu still going to its
 * own helper. API 19 to 24 count as granted, and requests there do nothing. Each request first
 * shows a confirmation dialog and opens a settings screen only if the user agrees, so callers
 * learn the outcome by calling hasOverlayPermission again later.
 */
package com.branovel.branovel.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.branovel.branovel.dialog.ConfirmDialog;
import com.branovel.branovel.util.rom.HuaweiOverlayPermission;
import com.branovel.branovel.util.rom.MeizuOverlayPermission;
import com.branovel.branovel.util.rom.MiuiOverlayPermission;
import com.branovel.branovel.util.rom.OppoOverlayPermission;
import com.branovel.branovel.util.rom.Qihoo360OverlayPermission;
import com.branovel.branovel.util.rom.RomChecker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PermissionHelper {

    /**
     * Gets true when the user chooses to open the permission now, false when they decline.
     */
    private interface OverlayCallback {
        void onResult(boolean result);
    }

    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (RomUtil.isMiui()) {
                return hasMiuiOverlay(context);
            } else if (RomChecker.isMeizu()) {
                return hasMeizuOverlay(context);
            } else if (RomChecker.isHuawei()) {
                return hasHuaweiOverlay(context);
            } else if (RomChecker.is360()) {
                return has360Overlay(context);
            } else if (RomChecker.isOppo()) {
                return hasOppoOverlay(context);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            return hasOverlayPermissionM(context);
        }
        // Reached for a ROM below KitKat that matches none of the checks and for API 19 to 24;
        // both count as granted.
        return true;
    }

    /**
     * Each has*Overlay wrapper delegates to the matching ROM class; all are used below KitKat, and
     * the Meizu one is also used from API 25.
     */
    private static boolean hasHuaweiOverlay(Context context) {
        return HuaweiOverlayPermission.hasPermission(context);
    }

    private static boolean hasMiuiOverlay(Context context) {
        return MiuiOverlayPermission.hasPermission(context);
    }

    private static boolean hasMeizuOverlay(Context context) {
        return MeizuOverlayPermission.hasPermission(context);
    }

    private static boolean has360Overlay(Context context) {
        return Qihoo360OverlayPermission.hasPermission(context);
    }

    private static boolean hasOppoOverlay(Context context) {
        return OppoOverlayPermission.hasPermission(context);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean hasOverlayPermissionM(Context context) {
        if (RomChecker.isMeizu()) {
            return hasMeizuOverlay(context);
        }

        // Starts true, so a failed reflective lookup or call, logged below, reports the permission
        // as granted.
        Boolean result = true;
        // This method is only called from the API 25 branch, so this check always passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Method canDrawOverlays =
                        Settings.class.getDeclaredMethod("canDrawOverlays", Context.class);
                result = (Boolean) canDrawOverlays.invoke(null, context);
            } catch (Exception e) {
                Log.e("WindowPermissionUtil", Log.getStackTraceString(e));
            }
        }
        return result;
    }

    public static void requestOverlayPermission(final Context context) {
        // Mirrors the version and ROM branches of hasOverlayPermission; an unmatched ROM below
        // KitKat and API 19 to 24 get no dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (RomUtil.isMiui()) {
                requestOverlayMiui(context);
            } else if (RomChecker.isMeizu()) {
                requestOverlayMeizu(context);
            } else if (RomChecker.isHuawei()) {
                requestOverlayHuawei(context);
            } else if (RomChecker.is360()) {
                requestOverlay360(context);
            } else if (RomChecker.isOppo()) {
                requestOverlayOppo(context);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            requestOverlayPermissionM(context);
        }
    }

    private static void requestOverlay360(final Context context) {
        // The ROM helper's screen opens only after the user agrees; a refusal is only logged.
        showOverlayDialog(context, new OverlayCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    Qihoo360OverlayPermission.requestPermission(context);
                } else {
                    Log.e("WindowPermissionUtil", "ROM:360, user manually refuse OVERLAY_PERMISSION");
                }
            }
        });
    }

    private static void requestOverlayHuawei(final Context context) {
        // Same confirm-then-open flow as the 360 request, with the Huawei helper.
        showOverlayDialog(context, new OverlayCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    HuaweiOverlayPermission.requestPermission(context);
                } else {
                    Log.e("WindowPermissionUtil", "ROM:huawei, user manually refuse OVERLAY_PERMISSION");
                }
            }
        });
    }

    private static void requestOverlayMeizu(final Context context) {
        showOverlayDialog(context, new OverlayCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    MeizuOverlayPermission.requestPermission(context);
                } else {
                    Log.e("WindowPermissionUtil", "ROM:meizu, user manually refuse OVERLAY_PERMISSION");
                }
            }
        });
    }

    private static void requestOverlayMiui(final Context context) {
        // Same confirm-then-open flow, with the MIUI helper.
        showOverlayDialog(context, new OverlayCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    MiuiOverlayPermission.requestPermission(context);
                } else {
                    Log.e("WindowPermissionUtil", "ROM:miui, user manually refuse OVERLAY_PERMISSION");
                }
            }
        });
    }

    private static void requestOverlayOppo(final Context context) {
        showOverlayDialog(context, new OverlayCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    OppoOverlayPermission.requestPermission(context);
                } else {
                    Log.e("WindowPermissionUtil", "ROM:miui, user manually refuse OVERLAY_PERMISSION");
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void requestOverlayPermissionM(final Context context) {
        // Meizu keeps its own flow even on newer versions, as in hasOverlayPermissionM.
        if (RomChecker.isMeizu()) {
            requestOverlayMeizu(context);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showOverlayDialog(context, new OverlayCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        try {
                            // Reflection errors from openOverlaySettings are caught and logged so
                            // the dialog callback does not throw.
                            openOverlaySettings(context);
                        } catch (Exception e) {
                            Log.e("WindowPermissionUtil", Log.getStackTraceString(e));
                        }
                    } else {
                        Log.d("WindowPermissionUtil", "user manually refuse OVERLAY_PERMISSION");
                    }
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void openOverlaySettings(Context context) throws NoSuchFieldException, IllegalAccessException {
        // The action constant is read by reflection; a missing field or access error is thrown to
        // the caller.
        Field field = Settings.class.getDeclaredField("ACTION_MANAGE_OVERLAY_PERMISSION");
        final Intent intent = new Intent(field.get(null).toString());
        // NEW_TASK is needed because the given Context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package: URI opens the overlay setting for this app rather than the full list.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    private static void showOverlayDialog(Context context, OverlayCallback overlayCallback) {
        showOverlayDialog(context, "请授予应用悬浮窗权限", overlayCallback);
    }

    /**
     * The positive button carries the decline label 暂不开启 and reports false, while the negative
     * button carries 现在开启 and reports true, so the result follows the label, not the button role;
     * the callback runs before the dialog is dismissed.
     */
    private static void showOverlayDialog(Context context, String title, final OverlayCallback overlayCallback) {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(context);
        // The fixed word 提示 goes in the message slot and the request text goes in the title.
        builder.setMessage("提示")
                .setTitle(title)
                .setPositiveButton("暂不开启", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        overlayCallback.onResult(false);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("现在开启", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        overlayCallback.onResult(true);
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

}
