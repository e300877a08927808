/*
 * Reads and writes the screenBrightness attribute of an Activity's window, which affects only that
 * window and not the system setting. The context must be an Activity; otherwise the cast throws a
 * ClassCastException.
 */
package com.branovel.branovel.view.Video;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class ScreenBrightnessHelper {
    public static float getScreenBrightness(Context context) {
        return ((Activity) context).getWindow().getAttributes().screenBrightness;
    }

    /**
     * 设置当前窗口的屏幕亮度。
     * [0, 1]
     */
    public static void setScreenBrightness(Context context, float value) {
        Log.e("saveScreenBrightness", "--------------value=" + value);
        Window window = ((Activity) context).getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = value;
        // Changing the attributes object alone has no effect; it takes effect once it is set back
        // on the window.
        window.setAttributes(lp);
    }
}
