/*
 * Shows a page from the platform URL in a WebView with JavaScript on, caching off and a
 * WebFunction object exposed to the page as Func, clearing all cookies before loading.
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

public class WifiActivity extends Activity {
	RelativeLayout wifi_back;
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		this.setContentView(R.layout.wifi_activity);

		wifi_back = (RelativeLayout) findViewById(R.id.wifi_back);
		webView = (WebView) findViewById(R.id.wifi_web);

		showWebView();

		wifi_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				WifiActivity.this.finish();
			}

		});
	}

	@SuppressLint("JavascriptInterface")
	private void showWebView() {
		// With caching off, each visit loads the page fresh from the server.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		WebFunction Func = new WebFunction(this);
		// Page scripts can call WebFunction's exposed methods through the name Func.
		webView.addJavascriptInterface(Func, "Func");
		// Cookies are cleared before loadUrl so the page starts without earlier session cookies.
		removeAllCookie(); // 先清除cookie

		webView.loadUrl(getString(R.string.service_platform_url)
				+ "/about/wifi");

	}

	private void removeAllCookie() {
		CookieSyncManager cookieSyncManager = CookieSyncManager
				.createInstance(webView.getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();
		cookieManager.removeAllCookie();
		// sync flushes the removals through the sync manager created above.
		cookieSyncManager.sync();
	}
}
