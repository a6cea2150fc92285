/*
 * Shows a video player above a web page whose layout and title bar come from stored page data.
 * initView reads the Url and VdieoUrl extras and sets up the web view. request then finds the page
 * record in the local store, in the bundled page list or from the server, and hands it to
 * loadPage. loadPage styles the title bar through ShowPage and loads the HTML template with the
 * app's external Web folder as its base. A given video plays through a caching proxy and follows
 * the activity's pause, resume and destroy calls.
 */
package com.brimeria.hbc.web;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.gyf.immersionbar.ImmersionBar;
import com.brimeria.hbc.R;
import com.brimeria.hbc.actitivy.VideoBaseActivity;
import com.brimeria.hbc.api.DBPageUpdateInfoCheck;
import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.tool.Function;
import com.brimeria.hbc.tool.ProxyVideoCacheManager;
import com.brimeria.hbc.tool.Utils;
import com.brimeria.hbc.tool.WebUtils;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videoplayer.player.VideoView;

public class PublicVideoWeb extends VideoBaseActivity<VideoView> {
    WebView wvVideo;

    TitleBar titleBarVideo;

    /**
     * Both stay empty when the activity starts without extras, and an empty vdieoUrl means the
     * player is never set up or started.
     */
    public String vdieoUrl = "";
    public String Url = "";

    @Override
    protected void initView() {
        super.initView();
        ImmersionBar.with(this)
                .statusBarColor(R.color.white)     //状态栏颜色，不写默认透明色
                .statusBarDarkFont(true, 0.2f)
                .fitsSystemWindows(true)
                .init();
        //在这里获取传来的参数
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getExtras() != null) {
                Bundle bundle = intent.getExtras();
                Url = bundle.getString("Url");
                vdieoUrl = bundle.getString("VdieoUrl");
            }
        }

        mVideoView = findViewById(R.id.vv_api_video);
        wvVideo = findViewById(R.id.wv_video);

        titleBarVideo = findViewById(R.id.video_title_bar);

        // The web view is configured before request runs, because request loads the page at once
        // when the record is already stored.
        initWebview();

        request();

        if (!"".equals(vdieoUrl)) {
            //播放缓存
            String proxyUrl = ProxyVideoCacheManager.getProxy(this).getProxyUrl(vdieoUrl);

            mVideoView.setUrl(proxyUrl);

            StandardVideoController controller = new StandardVideoController(this);
            controller.addDefaultControlComponent("", false);
            mVideoView.setVideoController(controller);

            //播放开始
            mVideoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVideoView.release();
    }

    @Override
    public void onBackPressed() {
        // The player gets the back press first, and the activity handles it only when the player
        // reports it did not consume it.
        if (!mVideoView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_public_video_web;
    }

    private void initWebview() {
        wvVideo.setVerticalScrollBarEnabled(false);
        wvVideo.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        wvVideo.getSettings().setDefaultTextEncodingName("UTF-8");
        wvVideo.setWebChromeClient(new WebChromeClient());
        wvVideo.getSettings().setLoadWithOverviewMode(true);
        wvVideo.getSettings().setUseWideViewPort(true);
        wvVideo.getSettings().setJavaScriptEnabled(true);
        wvVideo.getSettings().setGeolocationEnabled(true);
        wvVideo.getSettings().setDomStorageEnabled(true);
        // Pages may read file URLs, but scripts loaded from file URLs get no access to other files
        // or to other origins.
        wvVideo.getSettings().setAllowUniversalAccessFromFileURLs(false);
        wvVideo.getSettings().setAllowFileAccess(true);
        wvVideo.getSettings().setAllowFileAccessFromFileURLs(false);
        wvVideo.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Page scripts reach this activity through the object registered under the name "Func".
        WebFunction videoFunction = new WebFunction(this, this, getWindow().getDecorView());
        wvVideo.addJavascriptInterface(videoFunction, "Func");

        wvVideo.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Objects.requireNonNull(wvVideo);

                // Runs after every finished load, including the template from loadPage, and passes
                // Url and the "ModuleVersion" key to WebUtils.UpdatePage.
                WebUtils.UpdatePage(PublicVideoWeb.this, wvVideo, Url, "ModuleVersion");
            }
        });
    }

    /**
     * Store keys replace each '-' in Url with '1', so Url "a-b" is cached under "pagea1b", while
     * the bundled list is searched under "pagea-b". An empty store result leads to the list
     * lookup, and an empty result from both leads to the server call.
     */
    private void request() {
        //取内存里面的页面信息
        String pageinfo = (String) Utils.getCookieInfo(this, "\u6d77\u6ee8\u57ce", "page" + Url.replace("-", "1"), Utils.Type.String);
        if ("".equals(pageinfo)) {
            //从页面列表中提取版本号并保存
            String sListResult = Function.GetTxtContent(this, "PageInfoList");
            // A missing entry or an unparsable list is only printed, and pageinfo, which may still
            // be empty, is written back under the store key.
            try {
                JSONObject returnResult = new JSONObject(sListResult);
                pageinfo = returnResult.getJSONObject("page" + Url).getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Utils.putCookieInfo(this, "\u6d77\u6ee8\u57ce", "page" + Url.replace("-", "1"), pageinfo);
        }

        if ("".equals(pageinfo)) {
            DBPageUpdateInfoCheck API = new DBPageUpdateInfoCheck(this);
            API.Url = Url;
            API.get(new DBPageUpdateInfoCheck.Complete() {
                @Override
                public void Result(String state, String Message, String Result) {
                    // Only state "1" is acted on; any other result leaves the page unloaded and
                    // the title bar unchanged.
                    if ("1".equals(state)) {
                        // Saves the record, its version as an int under "ModuleVersion" plus
                        // DataId, and its template under the "html" key that loadPage reads. It
                        // then marks Url in the application's load map before loading.
                        Utils.putCookieInfo(PublicVideoWeb.this, "\u6d77\u6ee8\u57ce", "page" + Url.replace("-", "1"), Result);
                        try {
                            JSONObject returnResult = new JSONObject(Result);
                            String vesion = returnResult.getString("ModuleVersion");
                            String DataId = returnResult.getString("DataId");
                            String template = returnResult.getString("ModuleContent");

                            Utils.putCookieInfo(PublicVideoWeb.this, "\u6d77\u6ee8\u57ce", "ModuleVersion" + DataId, Integer.parseInt(vesion));
                            Utils.putCookieInfo(PublicVideoWeb.this, "app_template", "html" + Url.replace("-", "1"), template);
                            MainApplication.getwebloads().put(Url, true);

                            // loadPage gets the whole record for ShowPage's title fields, and the
                            // template it then loads is the one just stored.
                            loadPage(Result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            });
        } else {
            loadPage(pageinfo);
        }
    }

    /**
     * Styles the title bar first. It then takes the template stored under "html" plus the store
     * key, and falls back to WebUtils.getLocalPageInfo when that is empty.
     */
    private void loadPage(String Result) {
        ShowPage(Result);
        //取内存里面的模板
        String template = (String) Utils.getCookieInfo(this, "app_template", "html" + Url.replace("-", "1"), Utils.Type.String);
        if ("".equals(template)) {
            template = WebUtils.getLocalPageInfo(this, Url);
        }
        String s = getExternalFilesDir(null).getPath() + "/Web/";
        wvVideo.loadDataWithBaseURL("file://" + s, template, "text/html", "UTF-8", "");
    }

    /**
     * All nine fields are read before anything is applied, so a record missing any of them throws
     * JSONException and leaves the title bar as the layout defines it.
     */
    private void ShowPage(String Result) {
        try {
            JSONObject returnResult = new JSONObject(Result);
            int ShowTitle = returnResult.getInt("ShowTitle");
            String sBgColor = returnResult.getString("BgColor");
            String sTextColor = returnResult.getString("TextColor");
            String StatusBarStyle = returnResult.getString("StatusBarStyle");
            String Title = returnResult.getString("Title");
            String LeftBtn1 = returnResult.getString("LeftBtn1");
            String LeftBtn2 = returnResult.getString("LeftBtn2");
            String RightBtn1 = returnResult.getString("RightBtn1");
            String RightBtn2 = returnResult.getString("RightBtn2");

            // Any value other than 1 leaves the bar's visibility and content unchanged.
            if (1 == ShowTitle) {
                titleBarVideo.setVisibility(View.VISIBLE);

                // Alpha 0 makes only the bar's background drawable transparent; the title and
                // buttons stay visible.
                titleBarVideo.getBackground().setAlpha(0);

                titleBarVideo.setTitle(Title);

                // A value starting with "static/" names an icon file under the Web folder, which
                // is loaded asynchronously. Any other non-empty value becomes the button text with
                // no icon.
                if (!TextUtils.isEmpty(LeftBtn1)) {
                    // The isDestroyed check keeps Glide from being started for an activity that
                    // has already been destroyed.
                    if (LeftBtn1.startsWith("static/") && !isDestroyed()) {
                        Glide.with(PublicVideoWeb.this)
                                .asDrawable()
                                .load("file://" + getExternalFilesDir(null).getPath() + "/Web/" + LeftBtn1)
                                .into(new CustomTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                        titleBarVideo.setLeftIcon(resource);
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {

                                    }
                                });
                        // The finish-on-left-click listener is installed only for icon buttons; a
                        // text left button keeps whatever listener the bar already had.
                        titleBarVideo.setOnTitleBarListener(new OnTitleBarListener() {
                            @Override
                            public void onLeftClick(TitleBar titleBar) {
                                OnTitleBarListener.super.onLeftClick(titleBar);
                                PublicVideoWeb.this.finish();
                            }
                        });
                    } else {
                        titleBarVideo.setLeftTitle(LeftBtn1);
                        titleBarVideo.setLeftIcon(null);
                    }
                } else {
                    titleBarVideo.setLeftIcon(null);
                }


                // The right button follows the same icon-or-text rule but gets no click listener
                // here.
                if (!TextUtils.isEmpty(RightBtn1)) {
                    if (RightBtn1.startsWith("static/") && !isDestroyed()) {
                        Glide.with(PublicVideoWeb.this)
                                .asDrawable()
                                .load("file://" + getExternalFilesDir(null).getPath() + "/Web/" + RightBtn1)
                                .into(new CustomTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                        titleBarVideo.setRightIcon(resource);
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {

                                    }
                                });
                    } else {
                        titleBarVideo.setRightTitle(RightBtn1);
                        titleBarVideo.setRightIcon(null);
                    }
                } else {
                    titleBarVideo.setRightIcon(null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * VideoFunction forwards page requests to this method and to HideLoading, which closes the
     * dialog through Utils.dismissDialog.
     */
    public void ShowLoading() {
        Utils.showLoadingDialog(this, getWindow().getDecorView());
    }

    public void HideLoading() {
        Utils.dismissDialog();
    }
}
