/*
 * Stores response cookies. After the request runs, it keeps the name=value part of each Set-Cookie
 * header and saves the set under "cookie" in PrefsHelper, replacing the earlier set.
 * AddCookiesInterceptor sends them later.
 */
package com.branovel.branovel.net.interceptor;

import android.util.Log;

import com.branovel.branovel.util.UserSession.PrefsHelper;

import java.io.IOException;
import java.util.HashSet;

import okhttp3.Interceptor;
import okhttp3.Response;

public class ReceivedCookiesInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());
        // Responses without Set-Cookie leave the stored set untouched.
        if (!originalResponse.headers("Set-Cookie").isEmpty()) {
            HashSet<String> cookies = new HashSet<>();

            for (String header : originalResponse.headers("Set-Cookie")) {
                // Text after the first ";" is dropped, for example "sid=abc; Path=/" becomes
                // "sid=abc". The set drops duplicates.
                cookies.add(header.split(";")[0]);
                Log.e("ReceivedCook",header.split(";")[0].split("=")[0]);
            }

            PrefsHelper.getInstance().putStringSet("cookie", cookies).apply();
        }

        return originalResponse;
    }
}
