package com.branovel.branovel.application;

import com.branovel.branovel.net.interceptor.AddCookiesInterceptor;
import com.branovel.branovel.net.interceptor.ReceivedCookiesInterceptor;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.soloader.SoLoader;

import okhttp3.OkHttpClient;

/**
 * The host's part under Robolectric, which has no native libraries: SoLoader in test mode before
 * the app starts, then Fresco's pipeline again with native code off, over the same cookie client.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        // Set before super.onCreate, where the app's own setup runs.
        SoLoader.setInTestMode();
        super.onCreate();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .addInterceptor(new AddCookiesInterceptor())
                .addInterceptor(new ReceivedCookiesInterceptor())
                .build();
        // The pipeline set up in super.onCreate is shut down first, so this configuration with
        // native code off is the one used.
        Fresco.shutDown();
        Fresco.initialize(this, OkHttpImagePipelineConfigFactory.newBuilder(this, client)
                .experiment().setNativeCodeDisabled(true)
                .build());
    }
}
