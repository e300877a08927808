/*
 * Base for the app's fragments, matching BaseActivity. onCreateView inflates the layout and runs
 * the subclass hooks in a fixed order each time the view is created. Requests share one lazily
 * created CompositeDisposable, which onDestroy disposes. Toasts and login checks fall back to the
 * application context when the fragment has no activity.
 */
package com.branovel.branovel.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.branovel.branovel.activity.user.LoginActivity;
import com.branovel.branovel.application.MainApplication;
import com.branovel.branovel.dialog.LoadingDialog;
import com.branovel.branovel.net.NetDisposableInterface;
import com.branovel.branovel.util.UserSession.UserManager;

import io.reactivex.disposables.CompositeDisposable;

/**
 * 所有 Fragment 的基类：onCreateView 里加载 getLayoutId，再依次调用 initViews、initData、initExtras、
 * initListeners。请求挂在 getCompositeDisposable() 上，onDestroy 时取消。不注册 EventBus。
 */
public abstract class BaseFragmnet extends Fragment implements NetDisposableInterface {

    /**
     * Captured on attach and not cleared on detach, so it may still refer to the last activity.
     */
    public Activity activity;

    protected LoadingDialog dialog;

    private CompositeDisposable compositeDisposable;

    public abstract int getLayoutId();

    public abstract void initViews(View root);

    public abstract void initData();

    public abstract void initListeners(View root);

    public void initExtras() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(getLayoutId(), container, false);
        // The hooks run on every view creation, not once per fragment, so they must cope with
        // running again.
        initViews(root);
        initData();
        initExtras();
        initListeners(root);
        return root;
    }

    @Override
    public void onDestroy() {
        // Cleanup is tied to the end of the fragment rather than its view, so requests started
        // from one view outlive a recreation of that view.
        super.onDestroy();
        dismissDialog();
        getCompositeDisposable().dispose();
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
        // Falls back to the application context so the toast still shows after the fragment is
        // detached.
        Context context = getContext() != null ? getContext() : MainApplication.appContext;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLoginExpires() {
        UserManager.logout();
        showToast("登录已过期，请重新登录");
        // After logout, the login screen opens only while the fragment is attached; a detached
        // fragment only shows the toast.
        if (getActivity() != null) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    /**
     * 没有登录时打开登录页并返回 true，调用处写 if (needLogin()) return;
     */
    public boolean needLogin() {
        return UserManager.needLogin(getActivity() != null ? getActivity() : MainApplication.appContext);
    }

    public void showDialog(String text) {
        // The current dialog is updated only while it is showing; otherwise null is passed and the
        // returned dialog replaces the field.
        dialog = LoadingDialog.showOrUpdate(getActivity(), text, dialog != null && dialog.isShowing() ? dialog : null);
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
