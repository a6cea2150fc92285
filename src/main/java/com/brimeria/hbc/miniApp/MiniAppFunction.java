/*
 * Exposes native actions to mini app page scripts through the WebView JavaScript bridge. Page
 * navigation writes MainApplication.htmlUrl and starts a new MiniAppMainActivity, whose fragment
 * then loads that file. Back and close go to MiniActivityCollector. Stored values go through the
 * Utils cookie helpers, under "miniapp_user_data" for the page's own data and "user_data" for user
 * info. The camera, album, status-bar, QR and shake calls cast context to MiniAppMainActivity, so
 * context needs to be that activity, or those calls throw ClassCastException.
 */
package com.brimeria.hbc.miniApp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.tool.Utils;
import com.tencent.smtt.sdk.WebView;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * 实现js方法
 */
public class MiniAppFunction {
    private WebView webView; // 加载url的View
    private Context context; // 上下文对象

    public MiniAppFunction(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * 跳转页面
     */
    @JavascriptInterface
    public void MiniAppPageJump(String htmlUrl) {
        // Double quotes are stripped, so a name passed with its JSON quotes still forms a plain
        // file name; the value is global and must be set before the activity starts, because
        // MiniAppFragment.loadPage reads it from there.
        MainApplication.htmlUrl = htmlUrl.replace("\"","");
        Intent intent = new Intent(context,MiniAppMainActivity.class);
        context.startActivity(intent);
    }

    /**
     * Cookie方法
     */
    @JavascriptInterface
    public void MiniAppPutCookieInfo(String dataKey,String data) {
        Utils.putCookieInfo(context,"miniapp_user_data",dataKey,data);
    }

    @JavascriptInterface
    public String MiniAppGetCookieInfo(String dataKey) {
        String Info = (String) Utils.getCookieInfo(context,"miniapp_user_data",dataKey, Utils.Type.String);
        return Info;
    }

    /**
     * 关闭全部页面
     */
    @JavascriptInterface
    public void MiniAppClose() {
        MiniActivityCollector.finishAll();
    }

    @JavascriptInterface
    public void MiniAppGoBack(String delta) {
        // A delta of "0" returns to the root page, and any other value is passed to finishActivity
        // as an int; a non-numeric string throws NumberFormatException.
        if ("0".equals(delta)) {
            MiniActivityCollector.finishToRoot();
        } else {
            MiniActivityCollector.finishActivity(Integer.parseInt(delta));
        }
    }

    /**
     * 获取用户信息
     */
    @JavascriptInterface
    public String MiniAppGetUserInfo(String data) {
        String Info = (String) Utils.getCookieInfo(context,"user_data",data, Utils.Type.String);
        return Info;
    }

    /**
     * 拍照
     */
    @JavascriptInterface
    public void MiniAppCamera() {
        MiniAppMainActivity miniAppMainActivity = (MiniAppMainActivity) context;
        miniAppMainActivity.cameraPhoto();
    }

    /**
     * 相册
     */
    @JavascriptInterface
    public void MiniAppAlbum() {
        MiniAppMainActivity miniAppMainActivity = (MiniAppMainActivity) context;
        miniAppMainActivity.libraryPhoto();
    }

    /**
     * 状态栏高度
     */
    @JavascriptInterface
    public String MiniAppStatusBarHeight() {
        MiniAppMainActivity miniAppMainActivity = (MiniAppMainActivity) context;
        return String.valueOf(miniAppMainActivity.getStatusBarHeight());
    }

    /**
     * 扫码
     */
    @JavascriptInterface
    public void MiniAppScanQR() {
        MiniAppMainActivity miniAppMainActivity = (MiniAppMainActivity) context;
        miniAppMainActivity.ScanQRCode();
    }

    /**
     * 内容长度
     */
    @JavascriptInterface
    public String MiniAppContentHeight() {
        // Bridge methods run off the main thread, while the WebView must be read on it, so the
        // height is read in a task posted to the main looper and this thread blocks on get(); on
        // the main thread the task runs inline instead, since posting and then waiting there would
        // never return. Root pages are found through MiniUrl at tabIndex and deeper ones by their
        // level.
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() {
                if (1 == MainApplication.miniAppLevel) {
                    return String.valueOf(MainApplication.miniAppWebViews.get(MainApplication.MiniUrl.get(MainApplication.tabIndex)).getContentHeight());
                } else {
                    return String.valueOf(MainApplication.miniAppWebViews.get(String.valueOf(MainApplication.miniAppLevel)).getContentHeight());
                }
            }
        });
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            // A failure inside the task is rethrown with its original cause, and an interrupt
            // restores the thread's flag before failing.
            throw new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * 摇一摇
     */
    @JavascriptInterface
    public void MiniAppShake(String miniAppShake) {
        MiniAppMainActivity miniAppMainActivity = (MiniAppMainActivity) context;
        miniAppMainActivity.miniAppShake();
    }

    /**
     * 打开次数
     */
    @JavascriptInterface
    public String MiniAppOpenTimes() {
        return String.valueOf(MainApplication.miniAppOpenCount);
    }
}
