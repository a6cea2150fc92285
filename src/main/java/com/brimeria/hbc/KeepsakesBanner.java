/*
 * Shows an activity article in a WebView. onCreate binds the back button and the WebView, then
 * showWebView turns off caching, enables JavaScript, exposes a WebFunction object to page scripts
 * as Func, clears cookies and loads /Articles/Activity/ followed by
 * AquariumData.keepsakes_banner_id. The intent's service extra picks the base URL: aquarium or
 * skatingrink.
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

import com.brimeria.hbc.data.AquariumData;
import com.brimeria.hbc.tools.MyApplication;
import com.brimeria.hbc.tools.WebFunction;

public class KeepsakesBanner extends Activity {
	
	RelativeLayout keepsakes_banner_back;
	
	WebView webView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.keepsakes_banner);
				
		keepsakes_banner_back = (RelativeLayout) findViewById(R.id.keepsakes_banner_back);

		webView = (WebView) findViewById(R.id.keepsakes_banner_web);

		showWebView();
		// 返回
		keepsakes_banner_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	// 设置并加载webview
	@SuppressLint("JavascriptInterface")
	@SuppressWarnings("deprecation")
	private void showWebView() {
		// 取消缓存
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 启用JS脚本
		webView.getSettings().setJavaScriptEnabled(true);
		// 实现Android本地交互，接收输入参数
		WebFunction Func = new WebFunction(KeepsakesBanner.this);
		// Page scripts reach the WebFunction instance through the global name Func.
		webView.addJavascriptInterface(Func, "Func");

		// Cookies are cleared before loadUrl, so the page request is sent without cookies left
		// from earlier sessions.
		removeAllCookie();

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// For any other service value nothing is loaded and the WebView stays blank.
			String service = bundle.getString("service");

			if (service.equals("aquarium")) {
				webView.loadUrl(getString(R.string.service_aquarium_url)
						+ "/Articles/Activity/"
						+ AquariumData.keepsakes_banner_id);
			} else if (service.equals("skatingrink")) {
				webView.loadUrl(getString(R.string.service_skatingrink_url)
						+ "/Articles/Activity/"
						+ AquariumData.keepsakes_banner_id);
			}
			
		}
	}

	// 清除cookies信息
	@SuppressWarnings("deprecation")
	private void removeAllCookie() {
		// createInstance has to run before sync can be called; sync then writes the cookie
		// removals below to storage.
		CookieSyncManager cookieSyncManager = CookieSyncManager
				.createInstance(webView.getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();
		cookieManager.removeAllCookie();
		cookieSyncManager.sync();
	}
	
}
