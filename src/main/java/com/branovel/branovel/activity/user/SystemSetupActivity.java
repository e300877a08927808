/*
 * Settings screen for picture-in-picture and mobile-data playback preferences, cache clearing,
 * logout, an about page and update checks. Both switches are loaded from PrefsHelper and write
 * back on every toggle. Turning picture-in-picture off also stops PipService and closes the live
 * details screen. An update check runs from onClick to checkUpdate, which fetches the server's
 * version record and stores it in latestVersion. It then hands the record to showUpdateDialog,
 * which compares it with the installed version code and, when it is newer, offers a download
 * through UpdateApkService.
 */
package com.branovel.branovel.activity.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.branovel.branovel.R;
import com.branovel.branovel.activity.LiveDetailsActivity;
import com.branovel.branovel.base.BaseTitleActivity;
import com.branovel.branovel.dialog.UpdateAppDialog;
import com.branovel.branovel.model.Version;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.service.PipService;
import com.branovel.branovel.service.UpdateApkService;
import com.branovel.branovel.util.CacheUtils;
import com.branovel.branovel.util.UserSession.PrefsHelper;
import com.branovel.branovel.util.UserSession.UserManager;

public class SystemSetupActivity extends BaseTitleActivity {

    Button logoutButton;
    TextView cacheSizeText;
    TextView versionText;

    /**
     * Last version record fetched by checkUpdate; null until a check succeeds.
     */
    Version latestVersion;
    /**
     * Kept so that a second check does not open another dialog while one is still showing.
     */
    UpdateAppDialog updateDialog;
    Switch pipSwitch;
    Switch wifiPlaySwitch;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_system_setup;
    }

    @Override
    protected void initViews() {
        logoutButton = findViewById(R.id.btnOutLogin);
        cacheSizeText = findViewById(R.id.tvClearCache);
        versionText = findViewById(R.id.tvAppVersion);
        pipSwitch = findViewById(R.id.switchPip);
        wifiPlaySwitch = findViewById(R.id.switchWifiPlay);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initExtras() {
        super.initExtras();
        // The stored state is applied before the listener is attached, so loading it neither
        // writes the preference back nor stops the service.
        pipSwitch.setChecked(PrefsHelper.getInstance().getBoolean("SP_IS_PIP", false));
        pipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsHelper.getInstance().putBoolean("SP_IS_PIP", isChecked).commit();
                if (!isChecked) {
                    // Ends any running picture-in-picture playback and closes the live details
                    // screen, so disabling the option takes effect at once.
                    PipService.stop(SystemSetupActivity.this, true);
                    application.finishActivityByName(LiveDetailsActivity.class.getName());
                }
            }
        });
        
        // The switch shows the inverse of the stored flag: checked means SP_IS_NON_WIFI_PLAY is
        // false. With nothing stored, the default false makes the switch start checked.
        wifiPlaySwitch.setChecked(!PrefsHelper.getInstance().getBoolean("SP_IS_NON_WIFI_PLAY", false));
        wifiPlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the inverse again, e.g. unchecking the switch writes true for
                // SP_IS_NON_WIFI_PLAY.
                PrefsHelper.getInstance().putBoolean("SP_IS_NON_WIFI_PLAY", !isChecked).commit();
            }
        });
    }

    @Override
    protected void initListeners() {
        versionText.setText(getVersionName());

        if (!UserManager.isLoggedIn()) {
            // Hides logout for guests, so the logout branch in onClick can only be reached while
            // logged in.
            logoutButton.setVisibility(View.GONE);
        }

        // A failed size lookup is only logged, and the cache row keeps whatever text the layout
        // gave it.
        try {
            cacheSizeText.setText(CacheUtils.getCacheSize(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getVersionName() {
        // Returns an empty string when the package lookup throws.
        String versionName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public void onClick(final View view) {

        if (view.getId() == R.id.btnOutLogin) {
            UserManager.logout();
            showToast("退出登录成功");
            finish();
        } else if (view.getId() == R.id.rlClearCache) {
            // The size is read again after clearing so that the row shows the new total.
            CacheUtils.clearCache(this);
            showToast("清除缓存成功");
            try {
                cacheSizeText.setText(CacheUtils.getCacheSize(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (view.getId() == R.id.rlAbout) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.rlAppUpdate) {
            // The dialog opened here is closed by the success or error callback in checkUpdate.
            showDialog("正在检测更新");
            checkUpdate();

        }
    }


    public void checkUpdate() {
        // Built from getBaseIP, not getBaseUrl.
        String url = UrlConfig.getBaseIP() + "v1/ver_app/android.json";
        HttpManage.request(HttpManage.createApi().getVersion(url),
                this, false, new HttpManage.ResultListener() {
                    @Override
                    public void success(Object o) {
                        onVersionLoaded((Version) o);
                    }
                    
                    public void onVersionLoaded(Version version) {
                        dismissDialog();
                        SystemSetupActivity.this.latestVersion = version;
                        showUpdateDialog(latestVersion);
                    }

                    @Override
                    public void error(int code, String error) {
                        dismissDialog();
                        // Shows the error text passed by HttpManage; latestVersion keeps its
                        // earlier value.
                        showToast(error);
                    }
                });
    }

    public void showUpdateDialog(final Version version) {
        PackageManager pm = getPackageManager();
        // Stays 0 if the lookup fails, so any positive server_version then counts as newer.
        int versionCode = 0;
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Example: server_version 12 against installed code 10 opens the dialog, while 10 against
        // 10 does not. The else branch covers both an equal-or-lower server version and an update
        // dialog that is already showing.
        if (version.server_version > versionCode
                && (updateDialog == null || !updateDialog.isShowing())) {
            UpdateAppDialog.Builder builder = new UpdateAppDialog.Builder(this);
            builder.setVersion(version);
            builder.setUpdateListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The download URL and file name reach the service through static fields, so
                    // they are set before startService. The file name is the app's package name
                    // followed by .apk.
                    UpdateApkService.apkUrl = version.apkurl;
                    UpdateApkService.apkFileName = getPackageName() + ".apk";
                    Intent serviceIntent = new Intent(SystemSetupActivity.this,
                            UpdateApkService.class);
                    startService(serviceIntent);
                    showToast("正在下载应用最新安装包");
                }
            });
            updateDialog = builder.create();
            updateDialog.show();
        } else {
            showToast("已是最新版本");
        }
    }
}
