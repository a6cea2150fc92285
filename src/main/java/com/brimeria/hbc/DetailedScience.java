/*
 * Shows one knowledge article in a WebView for a section chosen by the "service" intent extra.
 * showWebView turns off caching, enables JavaScript, exposes a WebFunction bridge to page scripts
 * as "Func", clears all cookies and then loads the article. The URL is the section's base URL plus
 * /Articles/Knowledge/ plus the shared AquariumData.science_id. If the extras are missing or the
 * tag matches no known section, nothing is loaded. Only the "magic" section also replaces the
 * title text.
 */
package com.brimeria.hbc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeria.hbc.data.AquariumData;
import com.brimeria.hbc.tools.MyApplication;
import com.brimeria.hbc.tools.WebFunction;

public class DetailedScience extends Activity {

	RelativeLayout detailed_science_back;
	
	
	WebView webView;
	//标题
	TextView science_name;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.detailed_science);
		
		detailed_science_back = (RelativeLayout) findViewById(R.id.detailed_science_back);
		webView = (WebView) findViewById(R.id.science_web);
		science_name = (TextView) findViewById(R.id.science_name);
		
		showWebView();
		
		detailed_science_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			  DetailedScience.this.finish();											
			}
		});
		
	}
	
    @SuppressLint("JavascriptInterface")
	private void showWebView(){
    	WebSettings webSettings = webView.getSettings();    
        
		//原理意思是说WebView不再从本地加载数据，而是完全从服务端加载数据。
    	webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    	webSettings.setJavaScriptEnabled(true);  
    	WebFunction Func = new WebFunction(DetailedScience.this);
    	// Page scripts reach the WebFunction object under the global name Func, which works only
    	// because JavaScript was enabled just above.
    	webView.addJavascriptInterface(Func,"Func");
    	
    	//WebView加载web资源；删除全部cookies
    	removeAllCookie();
    	
    	Bundle bundle = getIntent().getExtras();
    	if(bundle != null){
    		String tag = bundle.getString("service");
    		
    		// Each tag chooses a different base URL resource, e.g. "dinosaur" loads the dinosaur
    		// service URL followed by /Articles/Knowledge/ and the science id.
    		if(tag.equals("aquarium")){
    			webView.loadUrl(getString(R.string.service_aquarium_url)+"/Articles/Knowledge/"+AquariumData.science_id);  
    		}
    		else if(tag.equals("skatingrink")){
    			webView.loadUrl(getString(R.string.service_skatingrink_url)+"/Articles/Knowledge/"+AquariumData.science_id);  
    		}
    		else if(tag.equals("flyingclub")){
    			webView.loadUrl(getString(R.string.service_flyingclub_url)+"/Articles/Knowledge/"+AquariumData.science_id); 
    		}
    		else if(tag.equals("magic")){
    			webView.loadUrl(getString(R.string.service_magic_url)+"/Articles/Knowledge/"+AquariumData.science_id);  
    			science_name.setText("魔幻体验");
    		}
    		else if(tag.equals("dinosaur")){
    			webView.loadUrl(getString(R.string.service_dinosaur_url)+"/Articles/Knowledge/"+AquariumData.science_id);
    		}
    		else if(tag.equals("fastercar")){
    			webView.loadUrl(getString(R.string.service_fastercar_url)+"/Articles/Knowledge/"+AquariumData.science_id); 
    		}
    	}
        
        
	}
    
    /**
     * 
     * 删除全部cookie
     * 
     */
    private void removeAllCookie() {

        // The sync manager is created before the cookie calls, so that sync at the end can push
        // the removals to storage.
        CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(webView.getContext());
        CookieManager cookieManager=CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager. removeSessionCookie();
        cookieManager.removeAllCookie();
        cookieSyncMngr.sync();
    }
}
