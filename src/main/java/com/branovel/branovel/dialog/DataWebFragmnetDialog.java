/*
 * Shows a web page in a square panel that slides in from the right edge over a full-screen dialog.
 * The URL must be set before the view is built, as show() does. bindViews then loads it and starts
 * a 250 ms slide-in. A tap on the background, dismiss() or Back plays the reverse slide, and the
 * fragment is removed only when that slide ends. configureWebView turns on JavaScript, DOM
 * storage, no-cache loading and zoom, and cancels pages that raise SSL errors.
 */
package com.branovel.branovel.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.branovel.branovel.R;
import com.branovel.branovel.util.DisplayUtil;

public class DataWebFragmnetDialog extends BaseDialogFragment {
    /**
     * Read once, in bindViews. A URL set after the view exists is not loaded, and null loads
     * nothing.
     */
    String url;

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so this full-screen theme replaces the base DialogTheme.
        this.setStyle(STYLE_NORMAL, R.style.DialogThemeFullscreen);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Called only for its window setup; the view it returns is discarded.
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with no parent, so the root's layout params are not applied; the panel's size
        // is set in code in bindViews.
        View contentView = inflater.inflate(R.layout.dialog_fragment_data_web, null);
        bindViews(contentView);
        return contentView;
    }

    WebView webView;
    /**
     * Holds the sliding panel (flContent), not the root view; the bindViews parameter with the
     * same name is the root.
     */
    View contentView;
    View background;

    public void bindViews(View contentView) {
        this.contentView = contentView.findViewById(R.id.flContent);
        webView = contentView.findViewById(R.id.wvData);
        background = contentView.findViewById(R.id.viewBg);

        configureWebView();
        if (url != null) {
            webView.loadUrl(url);
        }
        // A tap on the background view outside the panel slides it out, the same way Back and
        // dismiss() do.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideOut();
            }
        });


        // The panel is a square on the screen's shorter side (its height in landscape), used for
        // both sides, so it also fits a portrait screen.
        int panelSize = Math.min(DisplayUtil.getScreenWidth(getActivity()), DisplayUtil.getScreenHeight(getActivity()));
        FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(panelSize, panelSize);
        this.contentView.setLayoutParams(contentLp);
        // Animates x from the screen width to the screen width minus the panel side; on a
        // 1920x1080 landscape screen that is 1920 to 840.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this.contentView, "x", DisplayUtil.getScreenWidth(getActivity()), DisplayUtil.getScreenWidth(getActivity()) - panelSize);
        animator.setDuration(250);
        animator.start();
    }

    public void configureWebView() {

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings webSettings = webView.getSettings();

        // 允许javascript
        webSettings.setJavaScriptEnabled(true);

        // 设置单列显示
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // 缩放至屏幕的大小
        webSettings.setLoadWithOverviewMode(true);

        // 编码格式
        webSettings.setDefaultTextEncodingName("utf-8");

        // 开启 DOM storage API 功能
        webSettings.setDomStorageEnabled(true);

        // 开启 AppCache
        webSettings.setAppCacheEnabled(true);
        // 设置网页在加载的时候以最佳显示方式显示
        webSettings.setUseWideViewPort(true);
        // 不使用缓存，总是从网络加载
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // 支持插件
        webSettings.setPluginState(WebSettings.PluginState.ON);

        // 支持缩放，不显示缩放按钮
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // Load errors get the default handling. On any SSL certificate error the load is
        // cancelled, so that page shows nothing.
        WebViewClient client = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (handler != null) {
                    handler.cancel();
                }
            }

        };

        webView.setWebViewClient(client);

        // Both callbacks only call the defaults, so progress and the page title are not shown
        // anywhere.
        WebChromeClient webChromeClient = new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        };

        // 为WebView设置WebChromeClient实例
        webView.setWebChromeClient(webChromeClient);
    }

    /**
     * Reverses the slide-in, moving x from the screen width minus the panel side back to the
     * screen width. The side is recomputed here, so it matches bindViews only while the screen
     * size is unchanged.
     */
    public void slideOut() {
        int panelSize = Math.min(DisplayUtil.getScreenWidth(getActivity()), DisplayUtil.getScreenHeight(getActivity()));
        ObjectAnimator animator = ObjectAnimator.ofFloat(this.contentView, "x", DisplayUtil.getScreenWidth(getActivity()) - panelSize, DisplayUtil.getScreenWidth(getActivity()));
        animator.setDuration(250);
        // The fragment is removed whether the slide finishes or is cancelled. The state-loss
        // variant lets removal run even after the activity has saved its state.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                dismissAllowingStateLoss();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                dismissAllowingStateLoss();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    @Override
    public void dismiss() {
        slideOut();
    }

    /**
     * Creates a fresh dialog on each call and shows it under the tag DataWebFragmnetDialog; the
     * URL is set before show, as bindViews requires.
     */
    public static void show(FragmentActivity context, String url) {
        DataWebFragmnetDialog dialog = new DataWebFragmnetDialog();
        dialog.setUrl(url);
        if (!dialog.isAdded() && !dialog.isVisible() && !dialog.isRemoving()) {
            dialog.show(context.getSupportFragmentManager(), "DataWebFragmnetDialog");
        }
    }

}
