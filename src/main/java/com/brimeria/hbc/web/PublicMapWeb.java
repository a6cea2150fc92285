/*
 * Shows an AMap MapView with a Tencent X5 WebView beneath it and forwards the activity's lifecycle
 * to the map. initView reads the page id Url from the intent and sets up the WebView. request then
 * finds the page record: first in saved preferences, then in the local PageInfoList file, and
 * finally from the server through DBPageUpdateInfoCheck. loadPage sets the title from that record
 * and loads the page's HTML template against the app's external Web folder. Every finished load is
 * handed to WebUtils.UpdatePage.
 */
package com.brimeria.hbc.web;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.widget.NestedScrollView;

import butterknife.ButterKnife;

import com.amap.api.maps.MapView;
import com.brimeria.hbc.R;
import com.brimeria.hbc.actitivy.ParentActivity;
import com.brimeria.hbc.api.DBPageUpdateInfoCheck;
import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.tool.Function;
import com.brimeria.hbc.tool.Utils;
import com.brimeria.hbc.tool.WebUtils;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A map above a page (GoToMap): the page from extra "Url" is loaded under the map with the
 * "Func" bridge.
 */
public class PublicMapWeb extends ParentActivity {
    MapView mv_map;
    NestedScrollView map_nested;
    WebView map_wv;
    TitleBar map_title_bar;
    EditText et_search;
    Button bt_polymerization;

    /**
     * The page id from the "Url" extra, which keys every saved entry. In the preference keys '-'
     * is replaced by '1', so "3-2" becomes "page312".
     */
    public String Url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map needs the saved state passed to its own onCreate; the lifecycle methods further
        // down forward the other calls to the map in the same way.
        mv_map.onCreate(savedInstanceState);
    }

    @Override
    protected int getContentResourceId() {
        return R.layout.activity_public_map_web;
    }

    @Override
    protected void initView() {
        ButterKnife.bind(this);
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            Url = intent.getExtras().getString("Url");
        }

        map_title_bar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                OnTitleBarListener.super.onLeftClick(titleBar);
                PublicMapWeb.this.finish();
            }
        });

        initWebview();
        request();
    }

    private void initWebview() {
        map_wv.setVerticalScrollBarEnabled(false);
        map_wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        map_wv.getSettings().setDefaultTextEncodingName("UTF-8");
        map_wv.setWebChromeClient(new WebChromeClient());
        map_wv.getSettings().setLoadWithOverviewMode(true);
        map_wv.getSettings().setUseWideViewPort(true);
        map_wv.getSettings().setJavaScriptEnabled(true);
        map_wv.getSettings().setGeolocationEnabled(true);
        map_wv.getSettings().setDomStorageEnabled(true);
        map_wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
        map_wv.getSettings().setAllowFileAccess(true);
        map_wv.getSettings().setAllowFileAccessFromFileURLs(false);
        map_wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // The bridge is registered before any page is loaded, so the page's scripts find "Func"
        // from the start.
        WebFunction webFunction = new WebFunction(this, this, getWindow().getDecorView());
        map_wv.addJavascriptInterface(webFunction, "Func");

        map_wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished load with the same Url, so each display of the page
                // also goes through UpdatePage with the "ModuleVersion" key.
                WebUtils.UpdatePage(PublicMapWeb.this, map_wv, Url, "ModuleVersion");
            }
        });
    }

    private void request() {
        //取内存里面的页面信息
        String pageinfo = (String) Utils.getCookieInfo(this, "海滨城", "page" + Url.replace("-", "1"), Utils.Type.String);
        if ("".equals(pageinfo)) {
            //从页面列表中提取页面信息并保存
            String sListResult = Function.GetTxtContent(this, "PageInfoList");
            try {
                // The list file is keyed by "page" + Url without the '-' replacement, unlike the
                // preference key; a missing entry or bad JSON leaves pageinfo as "".
                pageinfo = new JSONObject(sListResult).getJSONObject("page" + Url).getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Saved even when it is still "", so the next call repeats this lookup.
            Utils.putCookieInfo(this, "海滨城", "page" + Url.replace("-", "1"), pageinfo);
        }

        // The server is asked only when neither the preferences nor the list file had the page.
        // The answer arrives in the callback, so loadPage runs later.
        if ("".equals(pageinfo)) {
            DBPageUpdateInfoCheck API = new DBPageUpdateInfoCheck(this);
            API.Url = Url;
            API.get(new DBPageUpdateInfoCheck.Complete() {
                @Override
                public void Result(String state, String Message, String Result) {
                    // Only state "1" is handled; any other state leaves the page unloaded, with no
                    // message.
                    if ("1".equals(state)) {
                        // The whole record is saved first, so later visits skip the server even if
                        // the fields below fail to parse.
                        Utils.putCookieInfo(PublicMapWeb.this, "海滨城", "page" + Url.replace("-", "1"), Result);
                        try {
                            JSONObject returnResult = new JSONObject(Result);
                            String vesion = returnResult.getString("ModuleVersion");
                            String DataId = returnResult.getString("DataId");
                            String template = returnResult.getString("ModuleContent");
                            // The version is stored as an int under "ModuleVersion" + DataId, and
                            // the template under the app_template key that loadPage reads right
                            // after; webloads marks this Url as loaded.
                            Utils.putCookieInfo(PublicMapWeb.this, "海滨城", "ModuleVersion" + DataId, Integer.parseInt(vesion));
                            Utils.putCookieInfo(PublicMapWeb.this, "app_template", "html" + Url.replace("-", "1"), template);
                            MainApplication.getwebloads().put(Url, true);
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

    private void loadPage(String Result) {
        try {
            // A record without Title leaves the title bar unchanged, and the page still loads.
            map_title_bar.setTitle(new JSONObject(Result).getString("Title"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //取内存里面的模板
        String template = (String) Utils.getCookieInfo(this, "app_template", "html" + Url.replace("-", "1"), Utils.Type.String);
        if ("".equals(template)) {
            // Falls back to the template bundled for Url when none was saved.
            template = WebUtils.getLocalPageInfo(this, Url);
        }
        // Relative links and assets in the template resolve against the Web folder in the app's
        // external files directory.
        String s = getExternalFilesDir(null).getPath() + "/Web/";
        map_wv.loadDataWithBaseURL("file://" + s, template, "text/html", "UTF-8", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mv_map.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mv_map.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mv_map.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mv_map.onDestroy();
    }
}
