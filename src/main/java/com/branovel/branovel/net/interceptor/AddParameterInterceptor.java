/*
 * Rewrites each request before sending it. It appends the app version code as "v" and devicetype=1
 * to the URL. It also adds a "V-t" header holding encrypted text built from the current time in
 * seconds.
 */
package com.branovel.branovel.net.interceptor;

import com.branovel.branovel.application.MainApplication;
import com.branovel.branovel.util.SecurityUtil;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AddParameterInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {

        Request.Builder reBuilder = chain.request().newBuilder();

        HttpUrl.Builder urlBuilder = chain.request().url().newBuilder();

        // addQueryParameter appends, so a "v" already on the URL stays and a second one is added.
        urlBuilder.addQueryParameter("v",MainApplication.versionCode+"");
        urlBuilder.addQueryParameter("devicetype","1");

        HttpUrl url = urlBuilder.build();

        // Whole seconds, for example 1234567890123 ms becomes 1234567890.
        long time = System.currentTimeMillis() / 1000;
        // The seconds value sits between a fixed prefix and suffix before encryption.
        String vt = "YunFan_" + time + "_YunFanEnd";

        reBuilder.addHeader("V-t", SecurityUtil.encryptLongText(vt));

        reBuilder.url(url);

        return chain.proceed(reBuilder.build());
    }
}
