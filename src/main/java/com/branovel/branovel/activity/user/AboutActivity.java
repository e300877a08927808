/*
 * Displays a titled "about" screen whose only dynamic content is the app's version name, read from
 * the PackageManager entry for this package. If that lookup fails, the label shows the "版本号:"
 * prefix followed by an empty string.
 */
package com.branovel.branovel.activity.user;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseTitleActivity;

public class AboutActivity extends BaseTitleActivity {

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void initListeners() {
        setTitle("关于我们");
        TextView versionText = findViewById(R.id.tvVersion);
        versionText.setText("版本号:" + getVersionName());
    }

    /**
     * 获取当前版本名称
     */
    public String getVersionName() {
        try {
            // Flags 0 request only the basic package info, which is enough for versionName.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
