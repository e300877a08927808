/*
 * Reads the active connection's type from ConnectivityManager and the connected Wi-Fi SSID from
 * WifiManager, both through the application context.
 */
package com.branovel.branovel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 当前网络类型与 WIFI 名称
 */
public class NetworkUtil {

    /**
     * @return "NETWORK_WIFI"、"NETWORK_MOBILE"、"NETWORK_NONE"，其它连接为 "NETWORK_OTHER"
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both end in NETWORK_NONE. So does a network that
        // exists but is not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NETWORK_NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "NETWORK_WIFI";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "NETWORK_MOBILE";
        }
        return "NETWORK_OTHER";
    }

    /**
     * 已连接 WIFI 的名称（去掉引号），取不到时为 ""
     */
    public static String getNetworkName(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return "";
        }
        // The platform returns a readable SSID wrapped in double quotes, which are stripped here.
        // Any quote characters inside the name itself are removed as well.
        return info.getSSID().replace("\"", "");
    }
}
