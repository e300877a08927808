/*
 * Shows a web page in a WebView, with either a title bar or a floating back button. start passes
 * the url and an optional title as extras, and handleIntent reads them back. initListeners
 * configures the WebView, picks the header and loads the url. The WebView callbacks drive the
 * LoadingErrorHelper: loading below 100 percent progress, hidden at 100, and an error when the
 * main page fails. loadFailed keeps that error up until its retry click reloads the page.
 */
package com.branovel.branovel.activity;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseTitleActivity;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.view.LoadingErrorHelper;

/*
 * WebView activity
 */

public class WebActivity extends BaseTitleActivity {

    WebView webView;
    ImageView backButton;
    LoadingErrorHelper errorView;

    /** url地址 **/
    String url;

    /** 页面标题 **/
    String pageTitle;

    /** The main page failed to load; the error view stays until retry. **/
    boolean loadFailed;

    /**
     * A null title hides the title bar, and the page's own title is then passed to setTitle
     * instead.
     */
    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        backButton = findViewById(R.id.ivContentBack);
        webView = findViewById(R.id.mWebView);
        errorView = new LoadingErrorHelper(this, findViewById(R.id.errorLayout));
    }


    @Override
    protected void initData() {

    }

    @Override
    protected void handleIntent(Intent intent) {

        super.handleIntent(intent);
        url = intent.getStringExtra("url");
        pageTitle = intent.getStringExtra("title");
    }

    @Override
    protected void initExtras() {
        super.initExtras();
        errorView.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is cleared before reloading so that progress updates can show the
                // loading state again.
                loadFailed = false;
                webView.loadUrl(url);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initListeners() {
        configWebView();
        // Without a title, the title bar is hidden and the floating back button takes its place;
        // with a title, the back button is hidden.
        if (pageTitle == null) {
            titleLayout.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        } else {
            titleLayout.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            setTitle(pageTitle);
        }
        webView.loadUrl(url);
    }

    @Override
    public void onLayoutReady() {
        super.onLayoutReady();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
        // Pushes the floating back button below the status bar and sets its other margins to zero.
        lp.setMargins(0, DisplayUtil.getStatusBarHeight(this), 0, 0);
        backButton.setLayoutParams(lp);
    }

    /**
     * WebView初始化配置
     */
    public void configWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setAppCacheEnabled(true);
        settings.setUseWideViewPort(true);
        // LOAD_NO_CACHE makes each load fetch from the network instead of the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setDomStorageEnabled(true);
        //缩放
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // A failed image or script leaves the page usable; only the main page shows the error.
                if (request.isForMainFrame()) {
                    loadFailed = true;
                    errorView.showError(getResources().getString(R.string.data_net_error));
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (null != handler) {
                    // Cancelling means a page whose certificate check fails does not load; no
                    // prompt is shown.
                    handler.cancel();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // While loadFailed is set, progress updates leave the error view alone, so the
                // error stays visible.
                if (errorView != null && !loadFailed) {
                    // At 100 the loading view is hidden and the back icon turns white; below 100
                    // it is black while the loading view shows.
                    if (newProgress == 100) {
                        backButton.setImageResource(R.mipmap.icon_back_white);
                        errorView.hide();
                    } else {
                        backButton.setImageResource(R.mipmap.icon_back_black);
                        errorView.showLoading();
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page's own title is used only when the caller gave none.
                if (pageTitle == null) {
                    setTitle(title);
                }
            }

        });

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web;
    }


}
