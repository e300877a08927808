/*
 * Update info; a force value equal to FORCE_CODE marks a mandatory update.
 */
package com.branovel.branovel.model;

public class Version {

    // 强制更新
    public static final String FORCE_CODE = "1";
    public int server_version;
    public String clien_version = "";
    public String apkurl = "";
    public String force = "";
    public String explain = "";
}
