/*
 * Shows a splash screen, refreshes the server address in the background and opens MainActivity
 * after a fixed 2000 ms delay. The delayed navigation is posted independently of the address
 * request, so the screen moves on whether or not the request has answered. When the request
 * succeeds, the returned "api" value is saved under "SP_URL", and the shared HttpManage.mHttpApi
 * field is cleared only when that value differs from UrlConfig.getBaseIP().
 */
package com.branovel.branovel.activity;

import android.content.Intent;

import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseActivity;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.UserSession.PrefsHelper;

import java.util.Map;

public class startActivity extends BaseActivity {

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_start;
    }

    @Override
    protected void initListeners() {
        requestApiUrl();
        // The runnable is posted on the decor view, so it runs on the UI thread about 2 seconds
        // later; finish() removes the splash from the back stack.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intentMain = new Intent(startActivity.this,MainActivity.class);
                startActivity(intentMain);
                finish();

            }
        },2000);

    }


    /*****************
     * 请求服务器地址
     *****************/
    public void requestApiUrl() {
        HttpManage.request(HttpManage.createApi().getUrl(), this, false, new HttpManage.ResultListener() {
            @Override
            public void success(Object object) {
                saveApiUrl((Map<String, String>) object);
            }

            @Override
            public void error(int code, String msg) {

            }

            public void saveApiUrl(Map<String, String> urls) {
                if (urls == null) {
                    return;
                }

                // A missing "api" key gives null, which never equals the base IP, so the field is
                // cleared and null is passed to putString.
                String ip = urls.get("api");
                // Compared before saving, since getBaseIP() reads the saved address.
                if (!UrlConfig.getBaseIP().equals(ip)) {
                    /** 変数をクリアし、domainを更新 **/
                    HttpManage.mHttpApi = null;
                }
                PrefsHelper.getInstance().putString("SP_URL", ip).commit();
            }
        });
    }
}
