/*
 * Adds saved cookies to every outgoing request. It reads the "cookie" string set that
 * ReceivedCookiesInterceptor stores in PrefsHelper and adds one Cookie header per entry.
 */
package com.branovel.branovel.net.interceptor;

import android.util.Log;

import com.branovel.branovel.util.UserSession.PrefsHelper;

import java.io.IOException;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AddCookiesInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {

        Request.Builder builder = chain.request().newBuilder();
        // A null set means nothing is saved yet, and the request goes out unchanged.
        Set<String> cookies = PrefsHelper.getInstance().getStringSet("cookie",null);

        if (cookies != null) {
            for (String cookie : cookies) {
                builder.addHeader("Cookie", cookie);
                // Only the text before the first "=", the cookie name, is logged.
                Log.e("header","----------AddCookiesInterceptor head=" + cookie.split("=")[0]);
            }
        }

        return chain.proceed(builder.build());
    }
}
