/*
 * Shows one server-described page inside a WebView, using three sources in order: a persisted
 * page-info cache, the bundled PageInfoList text, and a network request through
 * DBPageUpdateInfoCheck. requestInfo finds the page JSON and passes it to loadPage. loadPage calls
 * ShowPage, which stores the title-bar fields, draws the bar with initTitle and asks loadData
 * whether a newer module file must be downloaded by DownloadHtml; loadPage then loads the cached
 * or bundled HTML template. After every page finish, a background check asks the server again and,
 * for a newer module version, caches the new template and can reload it immediately. The title-bar
 * fields and isError are kept on the fragment so that a later onCreateView can redraw or retry
 * without rebuilding the WebView.
 */
package com.brimeria.hbc.web;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.R;
import com.brimeria.hbc.api.DBPageUpdateInfoCheck;
import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.tool.ActivityCollector;
import com.brimeria.hbc.tool.Function;
import com.brimeria.hbc.tool.Utils;
import com.brimeria.hbc.tool.WebUtils;
import com.hjq.toast.ToastUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The title-bar strings and actions below are filled only by ShowPage; the click listeners and
 * onCreateView read them later, so they always reflect the last page JSON that ShowPage parsed
 * successfully.
 */
public class LocalWebFragment extends Fragment{
    private View rootView;
    /**
     * Read from the "Url" argument. It forms every cache key for this page and, joined with
     * MainApplication.level, the key under which the WebView is registered.
     */
    public String Url;
    private String BgColor;
    private String TextColor;
    private int ShowTitle;
    public String Title;
    private WebView webView;
    private String LeftBtn1;
    private String LeftBtn2;
    private String RightBtn1;
    private String RightBtn2;
    private String LeftAction1;
    private String LeftAction2;
    private String RightAction1;
    private String RightAction2;
    private String TopTitle;
    private ImageView leftBtn1,leftBtn2,rightBtn1,rightBtn2;
    private TextView leftText1,leftText2,rightText1,rightText2,toptitle;
    private RelativeLayout topLayout;
    private String currentDataContent;
    private IWXAPI api;
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    String cacheString = "";
    public int tabbar_index;
    /**
     * Set to true by loadData when it runs without an activity, and reset to false when it
     * completes. onCreateView uses it to rerun requestInfo instead of only redrawing the title
     * bar.
     */
    private boolean isError;

    /**
     * No arguments Bundle is attached here, so Url comes from arguments set elsewhere or from the
     * public field.
     */
    public static LocalWebFragment newInstance() {
        LocalWebFragment fragment = new LocalWebFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This runs on every view creation, including ones that reuse rootView, so Url is appended
        // to MainApplication.mainUrlList each time.
        Bundle bundle = getArguments();  // 从activity传过来的Bundle
        if (bundle != null) {
            Url = bundle.getString("Url");
            MainApplication.mainUrlList.add(Url);
        }
        // rootView survives the destruction of the fragment's view, so inflating and configuring
        // the WebView happen once per fragment instance. Later calls either retry the load after
        // an error or reapply the stored title bar.
        if (rootView == null){
            rootView = inflater.inflate(R.layout.fragment_web, container, false);
            initView();
        } else if (isError) {
            requestInfo();
        }
        else {
            initTitle(ShowTitle,BgColor,TextColor,TopTitle,LeftBtn1,LeftBtn2,RightBtn1,RightBtn2);
        }
        return rootView;
    }

    /**
     * Binds the bar views, configures the WebView and its client, registers the WebView, then
     * calls requestInfo. requestInfo must come last because it loads into webView and draws into
     * the bar views found here.
     */
    private void initView(){
        Context mContext = getActivity();
        if (mContext == null) {
            ActivityCollector.crashLogin();
        }
        topLayout = rootView.findViewById(R.id.topLayout);
        leftBtn1 = rootView.findViewById(R.id.LeftBtn1);
        leftBtn2 = rootView.findViewById(R.id.LeftBtn2);
        rightBtn1 = rootView.findViewById(R.id.RightBtn1);
        rightBtn2 = rootView.findViewById(R.id.RightBtn2);
        leftText1 = rootView.findViewById(R.id.leftText1);
        leftText2 = rootView.findViewById(R.id.leftText2);
        rightText1 = rootView.findViewById(R.id.rightText1);
        rightText2 = rootView.findViewById(R.id.rightText2);
        toptitle = rootView.findViewById(R.id.toptitle);
        webView = rootView.findViewById(R.id.webView);
        webView.setVerticalScrollBarEnabled(false);
        // LOAD_DEFAULT lets the WebView use its HTTP cache according to normal cache headers.
        webView.getSettings().setCacheMode(webView.getSettings().LOAD_DEFAULT);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);//视频自动播放
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        // The page's scripts can reach WebFragmentFunction as the global object Func.
        WebFragmentFunction js = new WebFragmentFunction(mContext,getActivity(),webView);
        webView.addJavascriptInterface(js, "Func");

        webView.setWebViewClient(new WebViewClient() {
            // 在这里执行页面出错时的操作
            public void onReceivedHttpError (WebView view,
                                             WebResourceRequest request,
                                             WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view,request,errorResponse);
            }
            // The older callback returns early on API 23 and later, where the request-based
            // overload below does the logging, so each error is logged once.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view,errorCode,description,failingUrl);
                if (Build.VERSION.SDK_INT >= 23) {
                    return;
                }
                Log.d("ff123123",description);
            }
            public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view,request,error);
                Log.d("ff123123",error.toString());
            }
            // The update check runs only while the hosting activity is alive and not finishing. It
            // rechecks the server after every finished load, including reloads caused by the check
            // itself.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    super.onPageFinished(view, url);
                    // A new pool is built per finished page. CallerRunsPolicy runs a task on the
                    // calling thread if the 100-slot queue is full.
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(5,
                            5 * 2, 1,
                            TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100),
                            new ThreadPoolExecutor.CallerRunsPolicy());
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // When offline, no check is made and the page shown stays as it is.
                            if (Function.isNetConnected(mContext)) {
                                DBPageUpdateInfoCheck DB = new DBPageUpdateInfoCheck(mContext);
                                DB.Url = Url;
                                DB.get(new DBPageUpdateInfoCheck.Complete() {
                                    @Override
                                    public void Result(String status, String msg, String data) {
                                        Context mContext = getActivity();
                                        if (mContext == null) {
                                            ActivityCollector.crashLogin();
                                        }
                                        // Only a status of "1" is treated as a valid reply; other
                                        // statuses leave the caches untouched.
                                        if ("1".equals(status)) {
                                            try {
                                                // The cache key replaces every '-' in Url with '1';
                                                // for example, Url "a-b" is stored under "pagea1b".
                                                // The same key is read by requestInfo.
                                                Utils.putCookieInfo(mContext, "海滨城", "page" + Url.replace("-", "1"), data); //缓存数据
                                            } catch (NullPointerException ex) {
                                                ToastUtils.show("网络不稳定导致数据异常，请重新登陆");
                                                ActivityCollector.finishToRoot();
                                            }
                                            try {
                                                JSONObject Object = new JSONObject(data);
                                                String ModuleVersion = Object.getString("ModuleVersion");//模块版本号
                                                String DataId = Object.getString("DataId");//dataid
                                                try {
                                                      // The cached template version is stored per DataId;
                                                      // for example, DataId "7" uses the key
                                                      // "ModuleVersion7". A server ModuleVersion of "3"
                                                      // against a cached 2 takes the update branch, while
                                                      // an equal version changes nothing.
                                                      int cacheVersion = (int) Utils.getCookieInfo(mContext, "海滨城", "ModuleVersion" + DataId, Utils.Type.Int);//缓存的模板版本
                                                        if (Integer.parseInt(ModuleVersion) > cacheVersion) {
                                                            String ModuleContent = Object.getString("ModuleContent");
                                                            String MustUpdate = Object.getString("MustUpdate");
                                                            int ShowTitle = Object.getInt("ShowTitle");
                                                            String BgColor = Object.getString("BgColor");
                                                            String TextColor = Object.getString("TextColor");
                                                            String Title = Object.getString("Title");
                                                            String LeftBtn1 = Object.getString("LeftBtn1");
                                                            String LeftBtn2 = Object.getString("LeftBtn2");
                                                            String RightBtn1 = Object.getString("RightBtn1");
                                                            String RightBtn2 = Object.getString("RightBtn2");
                                                            // The new version is recorded together with the new
                                                            // template under the "app_template" store, so the
                                                            // next loadPage uses this template even when
                                                            // MustUpdate is not "1".
                                                            Utils.putCookieInfo(mContext, "海滨城", "ModuleVersion" + DataId, Integer.parseInt(ModuleVersion)); //更新模板版本号
                                                            Utils.putCookieInfo(mContext, "app_template", "html" + Url.replace("-", "1"), ModuleContent); //更新模板缓存

                                                            if ("1".equals(MustUpdate)) {//是否更新
                                                                String path = mContext.getExternalFilesDir(null).getPath() + "/Web/";
                                                                view.loadDataWithBaseURL("file://" + path, ModuleContent, "text/html", "UTF-8", "");
                                                                // Only the bar is redrawn with the server values.
                                                                // The stored fields and button actions keep their
                                                                // earlier values, so a later onCreateView reapplies
                                                                // those.
                                                                initTitle(ShowTitle, BgColor, TextColor, Title, LeftBtn1, LeftBtn2, RightBtn1, RightBtn2);
                                                            }
                                                        }
                                                } catch (NullPointerException ex) {
                                                    ToastUtils.show("网络不稳定导致数据异常，请重新登陆");
                                                    ActivityCollector.finishToRoot();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                    // shutdown lets the one submitted task finish and then lets the pool's threads
                    // end.
                    executor.shutdown();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the link itself instead of handing it to
                // another app.
                view.getSettings().setCacheMode(webView.getSettings().LOAD_DEFAULT);
                return false;
            }
        });
        // The WebView is registered under Url concatenated with MainApplication.level, so the same
        // page opened at different levels gets separate entries.
        MainApplication.getweb().put(Url + MainApplication.level, webView);
        requestInfo();
    }
    /**
     * Shows the bar only when title is 1 and hides it for any other value. bgColor must be a
     * string Color.parseColor accepts. textColor is applied only when it has exactly 7 characters,
     * so "#FF0000" is used, while "#80FF0000" (9 characters) leaves the label colors unchanged.
     */
    private void initTitle(int title,String bgColor,String textColor,String toptitle1,String leftBtn111,String leftBtn222,String rigBtn111,String rigBtn222){
        Context mContext = getActivity();
        if (mContext == null) {
            ActivityCollector.crashLogin();
        }
        if(title == 1){
            topLayout.setVisibility(View.VISIBLE);
            topLayout.setBackgroundColor(Color.parseColor(bgColor));
            if(7==textColor.length()){
                toptitle.setTextColor(Color.parseColor(textColor));
                leftText1.setTextColor(Color.parseColor(textColor));
                leftText2.setTextColor(Color.parseColor(textColor));
                rightText1.setTextColor(Color.parseColor(textColor));
                rightText2.setTextColor(Color.parseColor(textColor));
            }
            toptitle.setText(toptitle1);

            // Each of the four slots follows the same rule. A value starting with "static/" is an
            // image path under the external Web directory, shown by Glide in the ImageView with
            // the text hidden. Any other non-empty value becomes the label text with the image
            // hidden, and an empty value hides both.
            if(!TextUtils.isEmpty(leftBtn111)){//左侧第一个按钮
                if(leftBtn111.startsWith("static/") && !getActivity().isDestroyed()){
                    Glide.with(this).load("file://" + mContext.getExternalFilesDir(null).getPath() + "/Web/" + leftBtn111).into(leftBtn1);
                    leftText1.setVisibility(View.GONE);
                }else{
                    leftText1.setText(leftBtn111);
                    leftBtn1.setVisibility(View.GONE);
                }
            }else{
                leftBtn1.setVisibility(View.GONE);
                leftText1.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(leftBtn222)){//左侧第二个按钮
                if(leftBtn222.startsWith("static/") && !getActivity().isDestroyed()){
                    Glide.with(this).load("file://" + mContext.getExternalFilesDir(null).getPath() + "/Web/" + leftBtn222).into(leftBtn2);
                    leftText2.setVisibility(View.GONE);
                }else{
                    leftText2.setText(leftBtn222);
                    leftBtn2.setVisibility(View.GONE);
                }
            }else{
                leftBtn2.setVisibility(View.GONE);
                leftText2.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(rigBtn111)){//右侧第一个按钮
                if(rigBtn111.startsWith("static/") && !getActivity().isDestroyed()){
                    Glide.with(this).load("file://" + mContext.getExternalFilesDir(null).getPath() + "/Web/" + rigBtn111).into(rightBtn1);
                    rightText1.setVisibility(View.GONE);
                }else{
                    rightText1.setText(rigBtn111);
                    rightBtn1.setVisibility(View.GONE);
                }
            }else{
                rightBtn1.setVisibility(View.GONE);
                rightText1.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(rigBtn222)){//右侧第二个按钮
                if(rigBtn222.startsWith("static/") && !getActivity().isDestroyed()){
                    Glide.with(this).load("file://" + mContext.getExternalFilesDir(null).getPath() + "/Web/" +  rigBtn222).into(rightBtn2);
                    rightText2.setVisibility(View.GONE);
                }else{
                    rightText2.setText(rigBtn222);
                    rightBtn2.setVisibility(View.GONE);
                }
            }else{
                rightBtn2.setVisibility(View.GONE);
                rightText2.setVisibility(View.GONE);
            }
            // The image and the text of a slot run the same action. The action field is read at
            // click time, so a later ShowPage changes what an existing listener runs.
            leftBtn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.evaluateJavascript(LeftAction1, null);
                        }
                    });
                    leftBtn2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.evaluateJavascript(LeftAction2, null);
                        }
                    });
                    rightBtn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.evaluateJavascript(RightAction1, null);
                        }
                    });
                    rightBtn2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.evaluateJavascript(RightAction2, null);
                        }
                    });
                leftText1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.evaluateJavascript(LeftAction1, null);
                        }
                    });
                    leftText2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.evaluateJavascript(LeftAction2, null);
                        }
            });
                    rightText1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.evaluateJavascript(RightAction1, null);
                        }
                    });
                    rightText2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.evaluateJavascript(RightAction2, null);
                        }

            });
        }else{
            // With the bar hidden, the button views and listeners are left as they were.
            topLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the page JSON from the persisted cache first, then from the bundled PageInfoList text,
     * then from the server. Any copy found locally goes straight to loadPage.
     */
    private void requestInfo() {//判断是否有缓存
        Context mContext = getActivity();
        if (mContext == null) {
            ActivityCollector.crashLogin();
        }
        String cacheString = null;
        try{
            // Url must be non-null here; the NullPointerException path shows a toast and returns
            // the app to its root activity.
            cacheString = (String) Utils.getCookieInfo(mContext, "海滨城", "page" + Url.replace("-", "1"), Utils.Type.String);
        } catch (NullPointerException e){
            ToastUtils.show("网络不稳定导致数据异常，请重新登陆");
            ActivityCollector.finishToRoot();
        }
        // An empty string means there is no cached page. The bundled list is keyed by "page" plus
        // the raw Url, while the cache key has '-' replaced, so Url "a-b" reads "pagea-b" from the
        // list and writes "pagea1b" to the cache.
        if ("".equals(cacheString)) {
            String PageInfo = Function.GetTxtContent(mContext, "PageInfoList"); //模板列表
            try {
                JSONObject jsonObject = new JSONObject(PageInfo);
                cacheString = jsonObject.getJSONObject("page" + Url).getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Whatever the bundled list gave is written back, so the next call finds it in the
            // cache.
            Utils.putCookieInfo(mContext, "海滨城", "page" + Url.replace("-", "1"), cacheString); //缓存数据
        }
        // Still empty means neither local source had the page. Offline, nothing is loaded and the
        // WebView stays blank.
        if ("".equals(cacheString)) {
            if(Function.isNetConnected(mContext)){//判断是否有网络
                DBPageUpdateInfoCheck DB = new DBPageUpdateInfoCheck(mContext);
                DB.Url = Url;
                DB.get(new DBPageUpdateInfoCheck.Complete() {
                    @Override
                    public void Result(String status, String msg, String data) { //服务器数据
                        // On success, the page JSON, its module version and its template are all
                        // cached before loading, so the next open takes the cache branch.
                        if (status.equals("1")) {
                            Utils.putCookieInfo(mContext, "海滨城", "page" + Url.replace("-", "1"), data);
                            try {
                                JSONObject MObject = new JSONObject(data);
                                String ModuleVersion = MObject.getString("ModuleVersion");
                                String DataId = MObject.getString("DataId");//DataId
                                String ModuleContent = MObject.getString("ModuleContent");
                                Utils.putCookieInfo(mContext, "海滨城", "ModuleVersion" + DataId, Integer.parseInt(ModuleVersion));
                                Utils.putCookieInfo(mContext, "app_template", "html" + Url.replace("-", "1"), ModuleContent); //缓存模板内容
                                loadPage(data);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }else{
            loadPage(cacheString);
        }
    }
    private void loadPage(String data){//2.加载页面
        Context mContext = getActivity();
        if (mContext == null) {
            ActivityCollector.crashLogin();
        }
        try{
            JSONObject Object = new JSONObject(data);
            Object.getString("ModuleFileName");//ModuleFileName
        }catch (JSONException e) {
            e.printStackTrace();
        }
        ShowPage(data);
        String tem = (String) Utils.getCookieInfo(mContext, "app_template","html" + Url.replace("-","1"), Utils.Type.String);
        if ("".equals(tem)) {//读取本地模板内容
            tem = WebUtils.getLocalPageInfo(getActivity(), Url);
        }
        // Relative URLs in the template, such as "static/..." images and scripts, resolve under
        // this directory, which is the same place DownloadHtml writes module files.
        String path = mContext.getExternalFilesDir(null).getPath() + "/Web/";
        //加载当前模板
        webView.loadDataWithBaseURL("file://" + path, tem, "text/html", "UTF-8", null);
    }
    /**
     * Creates one WebView per sub-page listed for this page and registers it with MainApplication,
     * marked in getwebloads as not yet loaded. No content is loaded here.
     */
    private void PreLoadPages(){//预加载子模块页面
        FragmentActivity mContext = getActivity();
        if (mContext == null){
            ActivityCollector.crashLogin();
        }
        // The sub-page list follows the same pattern as requestInfo: cached value first, otherwise
        // the bundled "GotoPages" text, which is then cached.
        String cacheString = (String) Utils.getCookieInfo(mContext, "海滨城", "GotoPages", Utils.Type.String);
        if (cacheString == "") {
            cacheString = Function.GetTxtContent(mContext, "GotoPages"); //这里获取子页面列表
            Utils.putCookieInfo(mContext, "海滨城", "GotoPages", cacheString); //缓存子页面列表
        }
        String subPages = "";
        try {
            JSONObject jsonObject = new JSONObject(cacheString);
            subPages = jsonObject.getString("page" + Url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!subPages.isEmpty()) {
            // The list entry is a comma-separated string; for example, "a,b-c" gives the two pages
            // "a" and "b-c".
            String pageUrls[] = subPages.split(",");  //转成数组
            for (String pageUrl : pageUrls) {
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                // Each WebView is built on the application context rather than on the activity.
                WebView  webView = new WebView(getActivity().getApplicationContext());
                webView.setLayoutParams(param);
                // Each sub-page's info is cached under the same "page" key scheme as requestInfo,
                // so a later open of that page finds it.
                String cacheSubString = (String) Utils.getCookieInfo(mContext, "海滨城", "page" + pageUrl.replace("-","1"), Utils.Type.String);
                if (cacheSubString == "") {
                    String PageInfo = Function.GetTxtContent(mContext, "PageInfoList"); //这里获取模板列表
                    try {
                        JSONObject jsonObject = new JSONObject(PageInfo);
                        cacheSubString = jsonObject.getJSONObject("page" + pageUrl).getString("data");
                        Utils.putCookieInfo(mContext, "海滨城", "page" + pageUrl.replace("-","1"), cacheSubString); //缓存数据
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The sub-page WebViews are registered by pageUrl alone, while initView adds
                // MainApplication.level to its key.
                MainApplication.getweb().put(pageUrl, webView);            //存入已加载的所有模板
                MainApplication.getwebloads().put(pageUrl, false);         //标识模板尚未加载
            }
        }
    }

    /**
     * Every listed key is required, because getString throws JSONException for a missing key and
     * that skips all later steps, including the bar and the version check. The fields are stored
     * before initTitle so that the listeners and onCreateView see the same values.
     */
    private void ShowPage(String data){
        try{
            JSONObject Object = new JSONObject(data);
            String ModuleVersion = Object.getString("ModuleVersion");//ModuleVersion
            String DataVersion = Object.getString("DataVersion");//DataVersion
            String ModulePath = Object.getString("ModulePath");//ModulePath
            String ModuleFileName = Object.getString("ModuleFileName");//ModuleFileName
            String DataContent = Object.getString("DataContent");//DataContent
            String DataId = Object.getString("DataId");//DataId
            ShowTitle = Object.getInt("ShowTitle");//ShowTitle
            BgColor = Object.getString("BgColor");//BgColor
            TextColor = Object.getString("TextColor");//TextColor
            Title = Object.getString("Title");//Title
            // TopTitle keeps the title for the redraw in onCreateView.
            TopTitle = Title;
            LeftBtn1 = Object.getString("LeftBtn1");//LeftBtn1
            LeftBtn2 = Object.getString("LeftBtn2");//LeftBtn2
            RightBtn1 = Object.getString("RightBtn1");//RightBtn1
            RightBtn2 = Object.getString("RightBtn2");//RightBtn2
            LeftAction1 = Object.getString("LeftAction1");//LeftAction1
            LeftAction2 = Object.getString("LeftAction2");//LeftAction2
            RightAction1 = Object.getString("RightAction1");//RightAction1
            RightAction2 = Object.getString("RightAction2");//RightAction2
            String IsScrollBar = Object.getString("IsScrollBar");//IsScrollBar
            initTitle(ShowTitle,BgColor,TextColor,Title,LeftBtn1,LeftBtn2,RightBtn1,RightBtn2);
            // ModuleVersion and DataVersion must be numeric strings, because Integer.valueOf
            // parses them.
            loadData(Integer.valueOf(ModuleVersion),Integer.valueOf(DataVersion),ModulePath,ModuleFileName,DataContent,DataId,data);
            // An IsScrollBar of "0" hides the vertical scroll bar; any other number shows it.
            if (Integer.parseInt(IsScrollBar) == 0){
                webView.setVerticalScrollBarEnabled(false);
            }else{
                webView.setVerticalScrollBarEnabled(true);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    /**
     * A download starts only when ModuleVersion is greater than the version stored for DataId and
     * the device is online. For example, page version 4 against a stored 3 triggers DownloadHtml.
     * The stored version changes only after a successful download, so a failed one is tried again
     * on the next load.
     */
    private void loadData(int ModuleVersion,int DataVersion,String ModulePath,String ModuleFileName,String DataContent,String DataId,String pageMsg){
        FragmentActivity mContext = getActivity();
        if (mContext == null) {
            isError = true;
            ActivityCollector.crashLogin();
            return;
        } else {
            if (ModuleVersion > (int) Utils.getCookieInfo(mContext, "海滨城", "ModuleVersion" + DataId, Utils.Type.Int)) { //1.先更新模板
                if(Function.isNetConnected(mContext)){
                    DownloadHtml(ModulePath, ModuleFileName, DataId ,ModuleVersion);
                }
            }
        }
        isError = false;
    }
    /*下载模块文件并替换本地文件，同时记录模板版本号*/
    private void DownloadHtml(String ModulePath,String filename,String DataId,int version){
        Context mContext = getActivity();
        if (mContext == null) {
            ActivityCollector.crashLogin();
        }
        // Module files live in the Web directory under the app's external files, the same base
        // that loadPage uses for relative paths.
        File directory = new File(mContext.getExternalFilesDir(null).getPath(), "Web/"); //1.设定文件存储路径
        File file = new File(directory, filename);  //2.设定文件名
        // replace swaps every '.', so "index.html" downloads to "index_bak.html" and "a.b.html"
        // downloads to "a_bak.b_bak.html".
        File Filebak = new File(directory,filename.replace(".","_bak."));//下载用的临时文件
        OkHttpClient.Builder ClientBuider = new OkHttpClient.Builder();
        ClientBuider.connectTimeout(30, TimeUnit.SECONDS);
        ClientBuider.writeTimeout(30, TimeUnit.SECONDS);
        ClientBuider.readTimeout(30, TimeUnit.SECONDS);
        // The parts are joined with no separator, so ModulePath must supply its own slashes; for
        // example, "m/" plus "index.html" gives ServerUrl + "m/index.html".
        Request JsonRequest = new Request.Builder().url(MainApplication.ServerUrl + ModulePath + filename).build();
        Call call = ClientBuider.build().newCall(JsonRequest);
        // enqueue runs the request asynchronously, and the callbacks run on an OkHttp thread, not
        // on the UI thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Context mContext = getActivity();
                if (mContext == null) {
                    ActivityCollector.crashLogin();
                }
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                try {
                    Filebak.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                InputStream is = null;
                byte[] buf = new byte[4096];
                int len = 0;
                FileOutputStream fos = null;
                boolean completed = false;
                try {
                    is = response.body().byteStream();
                    response.body().contentLength();
                    fos = new FileOutputStream(Filebak);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    // completed is true only when the body was copied fully without an exception
                    // and the HTTP status was 2xx.
                    completed = response.isSuccessful();
                    // 下载完成
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {

                    }
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {

                    }
                    // Only a completed download replaces the old file and records the new version.
                    // Otherwise the old file and the old version stay, so the next loadData asks
                    // for the module again.
                    if (completed) {
                        if(file.exists()){
                            file.delete();//如果上一个文件存在,删除
                        }
                        Filebak.renameTo(file);
                        Utils.putCookieInfo(mContext,"海滨城", "ModuleVersion" + DataId, version); //记录模板版本号
                    }
                }
            }
        });
    }
    /**
     * Calls the page's OnStart() script on every start. webView exists by then because
     * onCreateView runs before onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        webView.evaluateJavascript("OnStart()",null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }

}
