/*
 * Shows the service agreement page from the platform site in a WebView, with a back button that
 * closes the screen.
 */
package com.brimeria.hbc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.brimeria.hbc.tools.MyApplication;
import com.brimeria.hbc.tools.WebFunction;

public class AgreementActivity extends Activity {
    //声明控件变量
    RelativeLayout agreement_back;

    //声明WebView
    WebView webView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.agreement_activity);

        agreement_back = (RelativeLayout) findViewById(R.id.agreement_back);
        webView = (WebView) findViewById(R.id.agreement_web);

        showWebView();

        agreement_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();//返回上一级
            }
        });
    }

    /**
     * Turns off caching so the agreement is always fetched fresh, enables JavaScript, and exposes
     * a WebFunction object to page scripts under the name "Func". Stored cookies are cleared
     * before the page URL is loaded.
     */
    @SuppressLint("JavascriptInterface")
    private void showWebView() {
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);

        WebFunction Func = new WebFunction(this);
        webView.addJavascriptInterface(Func, "Func");

        removeAllCookie();

        webView.loadUrl(""+getString(R.string.service_platform_url)+"/about/protocol");
    }

    /**
     * Removes session cookies and then all stored cookies, and syncs through CookieSyncManager, so
     * the agreement request carries no earlier web session.
     */
    private void removeAllCookie() {
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(webView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        cookieSyncManager.sync();
    }
}
