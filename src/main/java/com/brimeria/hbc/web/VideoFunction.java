/*
 * Bridges page scripts to the app. Values are kept in the "user_data" store, and the status bar
 * height and the loading dialog come from the hosting activity.
 */
package com.brimeria.hbc.web;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.brimeria.hbc.tool.Utils;
import com.brimeria.hbc.tool.WebUtils;

public class VideoFunction {
    /**
     * Must be a PublicVideoWeb for the last three methods, which cast it and throw
     * ClassCastException for any other context.
     */
    private Context context;

    public VideoFunction(Context c) {
        this.context = c;
    }

    //存入变量
    @JavascriptInterface
    public void putCookieInfo(String key, String value) {
        Utils.putCookieInfo(this.context, "user_data", key, value);
    }

    //取变量
    @JavascriptInterface
    public String getCookieInfo(String key) {
        return (String) Utils.getCookieInfo(this.context, "user_data", key, Utils.Type.String);
    }

    //获取状态栏高度
    @JavascriptInterface
    public int getStatusBarHeight() {
        return WebUtils.getStatusBarHeight((PublicVideoWeb) context);
    }

    //显示菊花
    @JavascriptInterface
    public void ShowLoading() {
        ((PublicVideoWeb) context).ShowLoading();
    }

    //隐藏菊花
    @JavascriptInterface
    public void HideLoading() {
        ((PublicVideoWeb) context).HideLoading();
    }

}
