/*
 * Sets up the whole process and holds state shared across it. A static block installs the default
 * refresh header. onCreate fills the static context and version code, applies a VM policy, starts
 * Fresco over an OkHttp client that adds and reads cookies, and starts the analytics SDK.
 * Activities register and unregister themselves through addActivity and removeActivity, so they
 * can later be found or finished by class name, or all finished at once.
 */
package com.branovel.branovel.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.branovel.branovel.R;
import com.branovel.branovel.net.interceptor.AddCookiesInterceptor;
import com.branovel.branovel.net.interceptor.ReceivedCookiesInterceptor;
import com.umeng.commonsdk.UMConfigure;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.cybergarage.upnp.ControlPoint;

public class MainApplication extends Application {

    /**
     * Filled in onCreate; it reads 0 until then.
     */
    public static int versionCode;

    /**
     * Set in onCreate; it is null before that.
     */
    public static Context appContext;

    public ControlPoint controlPoint;

    /**
     * Created on the first addActivity call and null until then.
     */
    public List<Activity> activityStack;

    static{
        // Runs once when the class loads, before any refresh layout is built. Every refresh layout
        // without its own header then gets a ClassicsHeader tinted with the bg and accent colours.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @Override
            public RefreshHeader createRefreshHeader(Context context, RefreshLayout layout) {
                layout.setPrimaryColorsId(R.color.bg, R.color.colorAccent);
                return new ClassicsHeader(context);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        versionCode = getVersionCode();

        // StrictMode VM policies are applied only from API 18 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }

        //Fresco采用okhttp作为网络层
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .addInterceptor(new AddCookiesInterceptor()) //自定义：添加cookie的拦截器
                .addInterceptor(new ReceivedCookiesInterceptor()) //自定义：接收cookie的拦截器
                .connectionPool(new ConnectionPool(5, 1, TimeUnit.SECONDS))
                .build();
        // Fresco fetches images through the OkHttp client built above, so image requests carry the
        // same cookie interceptors. They also share its pool of at most 5 idle connections, each
        // kept for 1 second.
        Fresco.initialize(this, OkHttpImagePipelineConfigFactory
                .newBuilder(this, okHttpClient)
                .build());

        UMConfigure.init(this, "YOUR_UMENG_APPKEY", "Umeng", UMConfigure.DEVICE_TYPE_PHONE, null);
    }

    public void setControlPoint(ControlPoint controlPoint){
        this.controlPoint = controlPoint;
    }

    /**
     * An activity added twice is listed twice.
     */
    public void addActivity(Activity activity){
        if(activityStack == null){
            activityStack = new ArrayList<>();
        }
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity){
        if(activityStack == null){
            return;
        }
        // ArrayList.remove(Object) drops only the first matching entry.
        activityStack.remove(activity);
    }

    /**
     * Finishes every registered activity whose class name matches, but leaves each one in the list
     * until removeActivity is called for it.
     */
    public void finishActivityByName(String className){
        for(Activity a : activityStack){
            if(a != null && a.getClass().getName().equals(className)){
                a.finish();
            }
        }
    }

    public void finishAllActivities(){
        if(activityStack == null){
            return;
        }
        for(Activity a : activityStack){
            if(a != null){
                a.finish();
            }
        }
        // Cleared after finishing, so later removeActivity calls from those activities find
        // nothing to remove.
        activityStack.clear();
    }

    /**
     * Returns the first match in registration order, or null when none matches.
     */
    public Activity getActivityByName(String className){
        for(Activity a : activityStack){
            if(a != null && a.getClass().getName().equals(className)){
                return a;
            }
        }
        return null;
    }

    public int getVersionCode(){
        // Falls back to 1 if the package info cannot be read.
        int version = 1;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return version;
    }
}
