/*
 * Builds and caches the single Retrofit implementation of HttpApi, and runs any of its Flowables
 * through a ResultDataSubscriber. That subscriber does the work on the io scheduler, delivers on
 * the Android main thread and turns the response wrapper into success or error callbacks on a
 * ResultListener. Because the subscriber registers itself with the host's CompositeDisposable,
 * disposing that container cancels pending requests.
 */
package com.branovel.branovel.net;

import com.branovel.branovel.net.gson.GsonConverterFactory;
import com.branovel.branovel.net.interceptor.AddCookiesInterceptor;
import com.branovel.branovel.net.interceptor.AddParameterInterceptor;
import com.branovel.branovel.net.interceptor.ReceivedCookiesInterceptor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class HttpManage {
    /**
     * Lazily filled by createApi and returned as is while non-null, so the base URL read at first
     * creation stays in effect until this field is set back to null.
     */
    public static HttpApi mHttpApi;

    public static synchronized HttpApi createApi() {

        if (mHttpApi == null) {
            // Converter factories are consulted in the order added, so the Gson one gets first
            // pick; the interceptors run in this order on each request, and the pool keeps at most
            // 5 idle connections, each for 1 second.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(UrlConfig.getBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(new OkHttpClient()
                            .newBuilder()
                            .addInterceptor(new AddCookiesInterceptor())
                            .addInterceptor(new ReceivedCookiesInterceptor())
                            .addInterceptor(new AddParameterInterceptor())
                            .connectionPool(new ConnectionPool(5, 1L, TimeUnit.SECONDS))
                            .retryOnConnectionFailure(true)
                            .build())
                    .build();

            mHttpApi = retrofit.create(HttpApi.class);
        }
        return mHttpApi;
    }

    /**
     * Wraps a string as a text/plain body for use as a multipart part value.
     */
    public static RequestBody createRequestBodyText(String param) {
        return RequestBody.create(MediaType.parse("text/plain"), param);
    }

    /**
     * T must be the IResultData of O that the subscriber expects, because the cast below only
     * silences the compiler. A null listener turns both callbacks into no-ops, but failures still
     * reach the toast path through super.onError.
     */
    public static <T, O> void request(Flowable<T> observable, final NetDisposableInterface ndi, boolean isShowToast, final ResultListener<O> listener) {

        ResultDataSubscriber<O> subscriber = new ResultDataSubscriber<O>(ndi, isShowToast) {

            @Override
            public void onSuccess(int code, O model) {
                if (listener != null)
                    listener.success(model);
            }

            @Override
            public void onError(int code, String e) {
                super.onError(code, e);
                if (listener != null)
                    listener.error(code, e);
            }


            @Override
            public void onComplete() {

            }
        };
        // subscribe on the io scheduler, deliver on the main thread
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((FlowableSubscriber<? super T>) subscriber);

    }

    public interface ResultListener<O> {
        void success(O model);

        void error(int code, String e);
    }

    public interface UpLoadResultListener<O> extends ResultListener<O> {
        void onLoading(long totalSize, long uploadedSize);
    }

}
