/*
 * Shows a page in a WebView, with a "no data" error view covering it until a URL is known. setUrl
 * may be called before or after the views exist. It always stores the URL; once views are bound,
 * it also hides the error view and loads the page at once. Otherwise initListeners configures the
 * WebView and then loads the stored URL.
 */
package com.branovel.branovel.fragment;

import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseFragmnet;
import com.branovel.branovel.view.LoadingErrorHelper;

public class WebDataFragment extends BaseFragmnet {

    String url;
    WebView webView;

    LoadingErrorHelper emptyView;


    /**
     * webView and emptyView are null before initViews, so each is checked separately.
     */
    public void setUrl(String url) {
        this.url = url;
        if (url != null) {
            if (emptyView != null) {
                emptyView.hide();
            }
        }
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void initViews(View view) {
        webView = view.findViewById(R.id.webData);
        emptyView = new LoadingErrorHelper(getActivity(), view.findViewById(R.id.errorLayout));
        emptyView.setRetryVisible(false);
        emptyView.showError("暂无数据");
    }

    @Override
    public void initListeners(View view) {
        configureWebView();
        if (url != null) {
            // Skips loading when the WebView already holds a page, so rebinding does not reload a
            // URL that setUrl already loaded.
            if (webView.getUrl() == null) {
                webView.loadUrl(url);
            }
            emptyView.hide();
        } else {
            emptyView.showError("暂无数据");
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_web_data;
    }

    @Override
    public void initData() {


    }

    public void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are both on, so script-driven pages can run and keep local
        // storage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("utf-8");//设置字符编码
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);//将图片调整到适合webView的大小
        // LOAD_NO_CACHE makes every load come from the network, whatever the app cache setting
        // above.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Any certificate error cancels the load, so the page is not shown over a failed
                // TLS check.
                if (sslErrorHandler != null) {
                    sslErrorHandler.cancel();
                }
            }


        });


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
    }
}
