/*
 * Displays a web page in an activity with back and quit buttons and a loading progress bar.
 * initView finds the views and configures the web view and its clients, and registerListener wires
 * the two buttons. requestInfo reads the Url extra and starts the load, so it needs the views from
 * initView. Back and quit both call killMusic first, which requests transient audio focus.
 */
package com.brimeria.hbc.web;

import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.brimeria.hbc.R;
import com.brimeria.hbc.actitivy.ParentActivity;
import com.brimeria.hbc.main.MainApplication;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class WebActivity extends ParentActivity {
    private final AudioManager.OnAudioFocusChangeListener adfocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
        }
    };
    private View back;
    private View quit;
    private TextView title;

    private ProgressBar progressBar;

    private String Url;

    //WEB容器
    private WebView webView;

    /**
     * Shows load progress on the bar and resets it to 0 at 100, so the bar is empty once a page
     * has fully loaded.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setProgress(0);
            }
        }
    };

    protected void initView() {
        ImmersionBar.with(this)
                .statusBarColor("#FFFFFF")     //状态栏颜色，不写默认透明色
                .statusBarDarkFont(true, 0.2f)
                .fitsSystemWindows(true)
                .init();

        back = (View) findViewById(R.id.back);
        quit = (View) findViewById(R.id.quit);
        title = (TextView) findViewById(R.id.title);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebChromeClient(mWebChromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // On API 23 and above, and in the request-based overload below, errors get only
                // the default handling and no error page is shown.
                if (Build.VERSION.SDK_INT >= 23) {
                    return;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                super.onReceivedError(view, request, error);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each navigation starts with default caching, which undoes the cache-first mode
                // set in onPageFinished. Returning false lets the web view load the URL itself on
                // every API level.
                view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return false;
                }
                return false;

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After a page finishes, later loads prefer cached copies and use the network only
                // when a copy is missing, until the next navigation resets the mode.
                view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                view.getSettings().setBlockNetworkImage(false);
            }
        });
    }

    /**
     * Uses back and quit, which initView finds, so it must run after initView.
     */
    protected void registerListener() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                killMusic();
                // Back walks the web history first and closes the activity only when there is no
                // history left; quit always closes it.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                killMusic();
                WebActivity.this.finish();
            }
        });
    }

    protected void requestInfo() {
        // The Url extra must be present. A value starting with "http" loads as it is, and anything
        // else is appended to ServerUrl.
        Url = getIntent().getStringExtra("Url");
        if (Url.startsWith("http")) {
            webView.loadUrl(Url);
        } else {
            webView.loadUrl(MainApplication.ServerUrl + Url);
        }
    }

    @Override
    public void onBackPressed() {
        killMusic();
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * On API 23 and above it requests transient music focus up to ten times and stops at the first
     * grant. Below that it does nothing, and any exception is only printed.
     */
    public void killMusic() {
        try {

            if (Build.VERSION.SDK_INT >= 23) {
                AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
                int retCode = 0;
                //app 需要播放音频限制 10次
                for (int i = 0; i < 10; i++) {
                    // Each attempt registers a new empty listener, so focus changes after the
                    // grant are not acted on.
                    retCode = audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                                                                 @Override
                                                                 public void onAudioFocusChange(int focusChange) {
                                                                 }
                                                             },
                            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    if (retCode == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        Log.d("AudioManager", "I get Audio right: ");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getContentResourceId() {
        return R.layout.activity_web;
    }
}
