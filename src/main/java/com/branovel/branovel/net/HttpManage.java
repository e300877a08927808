package com.branovel.branovel.net;

import com.branovel.branovel.net.gson.GsonConverterFactory;
import com.branovel.branovel.net.interceptor.AddCookiesInterceptor;
import com.branovel.branovel.net.interceptor.AddParameterInterceptor;
import com.branovel.branovel.net.interceptor.ReceivedCookiesInterceptor;

import io.reactivex.a.b.a;
import io.reactivex.e_2;
import io.reactivex.h;

import java.util.concurrent.TimeUnit;

import okhttp3.aa;
import okhttp3.j;
import okhttp3.v;
import okhttp3.x;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class HttpManage {
    public static HttpApi mHttpApi;

    public static synchronized HttpApi createApi() {

        if (mHttpApi == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(UrlConfig.getBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(new x()
                            .A()
                            .a(new AddCookiesInterceptor())
                            .a(new ReceivedCookiesInterceptor())
                            .a(new AddParameterInterceptor())
                            .a(new j(5, 1L, TimeUnit.SECONDS))
                            .a(true)
                            .a())
                    .build();

            mHttpApi = retrofit.create(HttpApi.class);
        }
        return mHttpApi;
    }

    public static aa createRequestBodyText(String param) {
        aa name = aa.create(v.b("text/plain"), param);
        return name;
    }

    public static <T, O> void request(e_2<T> observable, final NetDisposableInterface ndi, boolean isShowToast, final ResultListener<O> mSuccess) {

        ResultDataSubscriber<O> Subscriber = new ResultDataSubscriber<O>(ndi, isShowToast) {

            @Override
            public void onSuccess(int code, O model) {
                if (mSuccess != null)
                    mSuccess.success(model);
            }

            @Override
            public void onError(int code, String e) {
                super.onError(code, e);
                if (mSuccess != null)
                    mSuccess.error(code, e);
            }


            @Override
            public void onComplete() {

            }
        };
        // subscribe on the io scheduler, deliver on the main thread
        observable.b(io.reactivex.e.a.d())
                .a(a.a())
                .a((h<? super T>) Subscriber);

    }

    public interface ResultListener<O> {
        void success(O model);

        void error(int code, String e);
    }

    public interface UpLoadResultListener<O> extends ResultListener<O> {
        void onLoading(long downloadSize, long totalSize);
    }

}
