/*
 * Bridge methods called from page script. Each one casts the stored context to WaitActivity, so
 * the bridge works only when that activity created it. GotoUrl starts one of two web screens,
 * depending on the URL.
 */
package com.brimeria.hbc.web;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.brimeria.hbc.actitivy.WaitActivity;
import com.brimeria.hbc.main.MainApplication;

/**
 * JS bridge ("Func") of WaitActivity's privacy pop-up page: agree, refuse, open a page.
 */
public class PopWebFunction {
    private Context context;

    public PopWebFunction(Context context) {
        this.context = context;
    }

    /**
     * 同意：关闭弹窗并继续启动
     */
    @JavascriptInterface
    public void closePop() {
        ((WaitActivity) context).closePop();
    }

    /**
     * 不同意：关闭弹窗并提示
     */
    @JavascriptInterface
    public void refusePop() {
        final WaitActivity waitActivity = (WaitActivity) context;
        // Bridge methods run on a WebView background thread, so the refusal is handed to the UI
        // thread before it touches the activity.
        waitActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                waitActivity.refusePop();
            }
        });
    }

    /**
     * Opens http(s) links in WebActivity, local pages (e.g. the agreement) in PublicWeb.
     */
    @JavascriptInterface
    public void GotoUrl(String Url, int Jump) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        // The prefix test covers both http and https. Anything else, such as a local page path,
        // goes to PublicWeb, which is the only target that receives Jump and the only path that
        // raises MainApplication.level.
        if (Url.startsWith("http")) {
            intent.setClass(context, WebActivity.class);
        } else {
            intent.setClass(context, PublicWeb.class);
            bundle.putInt("Jump", Jump);
            MainApplication.level++;
        }
        bundle.putString("Url", Url);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
