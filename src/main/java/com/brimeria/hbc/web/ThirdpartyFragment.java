/*
 * Shows one web page in a fragment whose view is built once and then reused. The caller sets Url
 * before the view is created. onCreateView inflates the layout, configures the web view and loads
 * the page, and onSaveInstanceState keeps Url so a recreated fragment can restore it. A failed
 * main-frame load replaces the page with the application's error content.
 */
package com.brimeria.hbc.web;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brimeria.hbc.R;
import com.brimeria.hbc.main.MainApplication;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 第三方网页
 * 只创建一次
 */
public class ThirdpartyFragment extends Fragment {

    /**
     * Kept across onCreateView calls, so a second call returns the same view without reloading the
     * page.
     */
    private View rootView;
    private WebView webView;

    public ThirdpartyFragment() {
    }

    /**
     * 获取 ThirdpartyFragment 实例
     */
    public static ThirdpartyFragment newInstance() {
        return new ThirdpartyFragment();
    }

    public String Url;

    public String Title;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflter, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //这里防止页面复用-写一只第一次进入时创建一次
        if (rootView == null) {
            // The saved Url is used only when the caller has not set one.
            if (Url == null && savedInstanceState != null) {
                Url = savedInstanceState.getString("Url");
            }
            rootView = inflter.inflate(R.layout.fragment_web, container, false);
            initView();
            requestInfo();
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("Url", Url);
    }

    private void initView() {
        webView = (WebView) rootView.findViewById(R.id.webView);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (!request.isForMainFrame()) {
                    return;
                }
                // Failures of sub-resources are ignored. Only a failed main document swaps in
                // ConnectErrUrl, which is loaded as HTML data with no base URL.
                webView.loadDataWithBaseURL(null, MainApplication.ConnectErrUrl, "text/html", "UTF-8", null);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                super.onReceivedError(view, errorCode, description, failingUrl);
                // On API 23 and above this overload returns early and leaves the error page to the
                // request-based overload, so one failure loads it only once.
                if (Build.VERSION.SDK_INT >= 23) {
                    return;
                }

                webView.loadDataWithBaseURL(null, MainApplication.ConnectErrUrl, "text/html", "UTF-8", null);
            }
        });
    }

    private void requestInfo() {
        // A Url beginning with "http" is loaded as it is, and any other is appended to ServerUrl,
        // so "page/a.html" becomes ServerUrl + "page/a.html".
        if (Url.startsWith("http")) {
            webView.loadUrl(Url);
        } else {
            webView.loadUrl(MainApplication.ServerUrl + Url);
        }
    }
}
