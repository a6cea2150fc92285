/*
 * Displays a cinema's detail page in a WebView for the cinema whose id is held in
 * CinemaData.cinemaId. Before loading it disables caching, turns on JavaScript, exposes a
 * WebFunction object to page scripts under the name Func, and wipes all WebView cookies so the
 * page starts without earlier sessions.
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

import com.brimeria.hbc.data.CinemaData;
import com.brimeria.hbc.tools.MyApplication;
import com.brimeria.hbc.tools.WebFunction;

//火币城影城详细信息Web界面
public class DetailCinemaWeb extends Activity {

	RelativeLayout detailed_cinema_back;
	
	WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MyApplication.getInstance().addActivity(this);
		
		setContentView(R.layout.detailed_cinema_web);
		
		detailed_cinema_back = (RelativeLayout)findViewById(R.id.detailed_cinema_back);
		
		webView = (WebView)findViewById(R.id.detailed_cinema_web);
		
		showWebView();
		
		detailed_cinema_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DetailCinemaWeb.this.finish();
			}
		});
		
	}
	
	@SuppressLint("JavascriptInterface") 
	private void showWebView() {
		//缓存模式设置为不使用缓存
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		//javascript开启
		webView.getSettings().setJavaScriptEnabled(true);
		
		//向网页暴露Java实现的方法
		WebFunction Func = new WebFunction(this);
		// Page scripts reach this object as Func; it is added before loadUrl so the first page
		// already sees it.
		webView.addJavascriptInterface(Func, "Func");
		
		//对WebView 清除Cookie
		removeAllCookie();
		
		//加载更多详细信息页面
		webView.loadUrl(getString(R.string.service_platform_url)
				+ "/Articles/Cinema/" + CinemaData.cinemaId);
	}

	/**
	 * Removes session and persistent cookies, then sync flushes the change;
	 * CookieSyncManager.createInstance has to run before its sync can be used.
	 */
	private void removeAllCookie(){
		
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(webView.getContext());  

        CookieManager cookieManager = CookieManager.getInstance();  
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();  
        cookieManager.removeAllCookie();  
        cookieSyncManager.sync();
    }
	
}
