/*
 * Displays an activity detail page in a WebView, choosing the server by the "service" extra of the
 * launching Intent and the article by AquariumData.detailed_activity_id. Setup matches the cinema
 * detail screen: no cache, JavaScript on, a WebFunction exposed as Func, and all cookies removed
 * before any page loads. Services aquarium, skatingrink, flyingclub, magic, dinosaur and fastercar
 * each map to their own URL resource, while discount and main both use the platform URL; the
 * /Articles/Activity/ path plus the id is the same in every case.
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

//火币城活动的详细信息界面
public class DetailedActivityWeb extends Activity {

	RelativeLayout detailed_activity_back;
	
	WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MyApplication.getInstance().addActivity(this);
		
		setContentView(R.layout.detailed_activity_web);
		
		detailed_activity_back = (RelativeLayout)findViewById(R.id.detailed_activity_back);
		
		webView = (WebView)findViewById(R.id.science_web);
		
		showWebView();
		
		detailed_activity_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DetailedActivityWeb.this.finish();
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
		webView.addJavascriptInterface(Func, "Func");
		
		//对WebView 清除Cookie
		removeAllCookie();
		
		// With no extras nothing is loaded and the WebView stays blank; an unrecognised service
		// value likewise loads nothing.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			
			// Callers that pass extras must include "service"; a null value would throw at the
			// first equals call below.
			String service = bundle.getString("service");
			
			// Example: service "magic" with detailed_activity_id 42 loads the service_magic_url
			// resource followed by /Articles/Activity/42.
			if(service.equals("aquarium")){
				
				//加载更多详细信息页面 
				webView.loadUrl(getString(R.string.service_aquarium_url)
					+ "/Articles/Activity/" + AquariumData.detailed_activity_id);
				
			} else if(service.equals("skatingrink")){
			
				webView.loadUrl(getString(R.string.service_skatingrink_url)
					+ "/Articles/Activity/" + AquariumData.detailed_activity_id);
				
			} else if(service.equals("flyingclub")){
				
				webView.loadUrl(getString(R.string.service_flyingclub_url)
					+ "/Articles/Activity/" + AquariumData.detailed_activity_id);
				
			} else if(service.equals("magic")){
				
				webView.loadUrl(getString(R.string.service_magic_url)
					+ "/Articles/Activity/" + AquariumData.detailed_activity_id);
				
			} else if(service.equals("dinosaur")){
				
				webView.loadUrl(getString(R.string.service_dinosaur_url)
					+ "/Articles/Activity/" + AquariumData.detailed_activity_id);
				
			} else if(service.equals("fastercar")){
				
				webView.loadUrl(getString(R.string.service_fastercar_url)
					+ "/Articles/Activity/" + AquariumData.detailed_activity_id);
				
			} else if(service.equals("discount")){

				webView.loadUrl(getString(R.string.service_platform_url)
					+ "/Articles/Activity/" + AquariumData.detailed_activity_id);
				
			}else if(service.equals("main")){

				webView.loadUrl(getString(R.string.service_platform_url)
					+ "/Articles/Activity/" + AquariumData.detailed_activity_id);
				
			}
		}
			
		
	}
	
	/**
	 * Same cookie wipe as the cinema page: session and stored cookies are removed, then synced,
	 * before the chosen page loads.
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
