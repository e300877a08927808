/*
 * Base for the app's activities. onCreate registers the activity with the application, sets the
 * layout, runs the subclass hooks in a fixed order, and then runs onLayoutReady once after the
 * first layout pass. Network requests share one lazily created CompositeDisposable, which
 * onDestroy disposes while it also dismisses the loading dialog and unregisters the activity. The
 * class also supplies toasts, login checks, a single loading dialog that is updated in place while
 * it is showing, and app sharing that reports the share to the server and calls onShareReported
 * when the report succeeds.
 */
package com.branovel.branovel.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.branovel.branovel.R;
import com.branovel.branovel.activity.user.LoginActivity;
import com.branovel.branovel.application.MainApplication;
import com.branovel.branovel.dialog.LoadingDialog;
import com.branovel.branovel.model.UserInfo;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.NetDisposableInterface;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.UserSession.UserManager;

import io.reactivex.disposables.CompositeDisposable;

/**
 * 所有页面的基类：onCreate 里依次调用 getLayoutId、initViews、handleIntent、initData、initExtras、
 * initListeners，首次布局完成后调用 onLayoutReady。请求都挂在 getCompositeDisposable() 上，页面销毁时取消。
 * 不注册 EventBus，需要的子类自己注册。
 */
public abstract class BaseActivity extends AppCompatActivity implements NetDisposableInterface {

    /**
     * Set first in onCreate and read again in onDestroy to unregister this activity.
     */
    public MainApplication application;

    /**
     * The single loading dialog; showDialog replaces it only when it is not showing.
     */
    protected LoadingDialog dialog;

    /**
     * Created on first use by getCompositeDisposable, so requests can be added during any of the
     * init hooks.
     */
    private CompositeDisposable compositeDisposable;

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract void initData();

    protected abstract void initListeners();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (MainApplication) getApplication();
        application.addActivity(this);

        // The layout must be set before initViews so that findViewById works there, and subclasses
        // rely on the hook order: views are bound before handleIntent, and launch arguments are
        // read before initData uses them.
        setContentView(getLayoutId());
        initViews();
        handleIntent(getIntent());
        initData();
        initExtras();
        initListeners();

        // 需要测量后尺寸的工作放在第一次布局之后
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once, so onLayoutReady runs only for the first layout and not for
                // every later relayout.
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onLayoutReady();
            }
        });
    }

    /**
     * 读取启动参数，在 initViews 之后、initData 之前调用（onNewIntent 不会再调用）
     */
    protected void handleIntent(Intent intent) {
    }

    protected void initExtras() {
    }

    /**
     * 第一次布局完成，控件已有尺寸
     */
    public void onLayoutReady() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Disposing cancels pending requests so their callbacks no longer reach this destroyed
        // activity; an RxJava CompositeDisposable that is already disposed also disposes anything
        // added to it later.
        getCompositeDisposable().dispose();
        application.removeActivity(this);
    }

    @Override
    public CompositeDisposable getCompositeDisposable() {
        if (compositeDisposable == null) {
            compositeDisposable = new CompositeDisposable();
        }
        return compositeDisposable;
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLoginExpires() {
        // The session is cleared before the login screen opens, so that screen starts logged out.
        UserManager.logout();
        showToast("登录已过期，请重新登录");
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * 没有登录时打开登录页并返回 true，调用处写 if (needLogin()) return;
     */
    public boolean needLogin() {
        return UserManager.needLogin(this);
    }

    /**
     * 显示加载框，已显示时只更新文字
     */
    public void showDialog(String text) {
        showOrUpdateDialog(text, dialog);
    }

    public void showOrUpdateDialog(String text, LoadingDialog loadingDialog) {
        // A null or hidden dialog is passed on as null, and whatever showOrUpdate returns becomes
        // this activity's dialog, so dismissDialog and onDestroy later act on that dialog.
        dialog = LoadingDialog.showOrUpdate(this, text, loadingDialog != null && loadingDialog.isShowing() ? loadingDialog : null);
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 分享应用，然后上报分享任务
     */
    public void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text));
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "分享"));
        // The report goes out right after the chooser starts, not after the user picks a target,
        // so it is also sent when the chooser is cancelled.
        reportShare();
    }

    /**
     * 上报分享（任务中心的每日分享），成功后回调 onShareReported
     */
    public void reportShare() {
        UserInfo user = UserManager.getUserInfo();
        // Without a logged-in user there is no uuid to build the url with, so nothing is reported
        // and onShareReported is not called.
        if (user == null) {
            return;
        }
        // The user's uuid is appended directly after the task path.
        String url = UrlConfig.getBaseUrl() + UrlConfig.TASK_SHARE + user.uuid;
        // this is passed as the NetDisposableInterface, whose toast, login-expiry and disposable
        // methods this class supplies.
        HttpManage.request(HttpManage.createApi().taskShare(url), this, false, new HttpManage.ResultListener<String>() {
            @Override
            public void success(String data) {
                onShareReported();
            }

            // Errors are ignored, because the share itself has already happened.
            @Override
            public void error(int code, String e) {
            }
        });
    }

    /**
     * Hook for subclasses, called only after the server has accepted the report.
     */
    public void onShareReported() {
    }
}
