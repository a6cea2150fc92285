/*
 * Hosts one locally stored web page in a com.tencent.smtt WebView with a native title bar, and
 * lets the page call native features. onCreate reads the Url and Jump extras; initView builds a
 * new WebView and registers it in MainApplication's maps under Url plus MainApplication.level.
 * request() then finds the page's JSON config in stored preferences, the bundled PageInfoList or a
 * DBPageUpdateInfoCheck fetch, and loadPage draws the title and loads the stored HTML. Title
 * buttons, dialogs, the drawer, location, the accelerometer and photo results reply by passing
 * script text to WebUtils.doWebJs with the current Url, so Url and level must stay fixed while the
 * page is open.
 */
package com.brimeria.hbc.web;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.gyf.immersionbar.ImmersionBar;
import com.brimeria.hbc.R;
import com.brimeria.hbc.actitivy.ParentActivity;
import com.brimeria.hbc.api.DBPageUpdateInfoCheck;
import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.tool.ActivityCollector;
import com.brimeria.hbc.tool.AudioRecorded;
import com.brimeria.hbc.tool.CameraUtils;
import com.brimeria.hbc.tool.CustomPopup;
import com.brimeria.hbc.tool.Function;
import com.brimeria.hbc.tool.InternetUtil;
import com.brimeria.hbc.tool.LoginUtils;
import com.brimeria.hbc.tool.Utils;
import com.brimeria.hbc.tool.WebUtils;
import com.brimeria.hbc.tool.drawerUtils.DrawerLayout;
import com.brimeria.hbc.tool.drawerUtils.ViewDragHelper;
import com.hjq.toast.ToastUtils;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.lxj.xpopup.XPopup;
import com.tencent.connect.common.Constants;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getContentResourceId, initView and registerListener override hooks declared by ParentActivity.
 * registerListener attaches click handlers to views that initView looks up. Those handlers read
 * action strings that only ShowPage assigns, so a page whose config never loaded has no title
 * actions.
 */
public class PublicWeb extends ParentActivity{
    /**
     * The page's WebView, set only after the connectivity check passes, so it stays null while the
     * offline error panel is showing. AdAlert and the full-screen handlers in mWebChromeClient use
     * it.
     */
    private WebView webView =null ;
    /**
     * Each holds either JSON containing a "Url" key, which goes to gotoWeb, or script text for the
     * page. ShowPage fills them from the config, and the title click handlers call contains on
     * them, so ShowPage must have run before any title view is tapped.
     */
    private String LeftAction1, LeftAction2, RightAction1, RightAction2;
    private LinearLayout llLogin;
    private RelativeLayout http_error, topLayout;
    private PopupWindow alertMessageWindow;
    /**
     * Page key taken from the launching extras. It prefixes the MainApplication map keys, names
     * the stored config and HTML entries (with '-' replaced by '1'), and is the target passed to
     * doWebJs. AdAlert can reassign it to reload another page in this screen.
     */
    private String Url;
    /**
     * Transition style chosen by the launcher. The values 1, 2 and 3 pick animation pairs in both
     * onCreate and finish, and any other value, including the default 0, turns the animation off.
     */
    private int Jump;
    /**
     * Number from the last PhoneCall command, kept so that a grant for permission request code 4
     * can place the same call.
     */
    private String callPhone;

    private static final int REQUEST_CROP = 2;
    /**
     * The alertMessage fields belong to the two dialogs that showMsg and showDialog build lazily
     * and then reuse. The left and right text views are the fallbacks initTitle shows when a
     * button spec is plain text rather than an image path or URL.
     */
    private TextView title, alertMessageTitle, alertMessage,
            alertMessageTitleAction,alertMessageAction,alertMessageBtnActionPositive,alertMessageBtnActionNegative,
            leftText1, leftText2, rightText1, rightText2;
    /**
     * wxLogin and qqLogin start social login through LoginUtils. advertImg stays null until
     * initAdAlertView inflates the ad layout.
     */
    private ImageView leftBtn1, leftBtn2, rightBtn1, rightBtn2, wxLogin, qqLogin,advertImg;
    /**
     * Full screen moves video into video_view. Leaving full screen puts webView back into
     * publicweb_parent.
     */
    private FrameLayout video_view ,publicweb_parent;

    @Override
    protected int getContentResourceId() {
        return R.layout.activity_publicweb;//初始化layout布局
    }
    //----------------------------------------------拍照
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;
    /**
     * Request code whose result carries a videoPath extra in onActivityResult.
     */
    private static final int RECORDED = 100;
    /**
     * Drawer hosting wvPublicDrawer. initView locks it, so only Drawer() opens it, while
     * DrawerBack and the back key close it.
     */
    private DrawerLayout publicwebDrawer;
    /**
     * Built on the first AdAlert call and reused after that; contentView and close are filled by
     * initAdAlertView for it.
     */
    private PopupWindow advert;
    private WebView wvPublicDrawer;
    private View contentView,close;
    /**
     * getLocationFunc is the page function that receives coordinates; it is kept so the location
     * permission result can retry. drawerUrl is the drawer page's key, which the drawer's
     * onPageFinished passes to UpdatePage.
     */
    private String getLocationFunc,drawerUrl;
    private IWXAPI api;
    private ValueCallback<Uri> uploadMessage;
    /**
     * Holds a pending file chooser callback; onActivityResultAboveL answers it once and then
     * clears it, so a second result for the same request is ignored.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * The config's IsSkid value; back only finishes the screen through ActivityCollector when this
     * is "1".
     */
    private String IsSkid;
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    /**
     * The field initializer runs while the activity is constructed on the main thread, so the
     * handler uses the main looper and the photo compression runnables posted to it run on the UI
     * thread. Any message it receives, whatever its what value, opens a new PublicWeb whose Url is
     * the stored callbackSuccess value from user_data.
     */
    public Handler mHandler = new Handler(Looper.myLooper()){
        public void handleMessage(Message msg) {
            String callbackSuccess = (String) Utils.getCookieInfo(PublicWeb.this, "user_data", "callbackSuccess", Utils.Type.String);
            String callbackFail = (String) Utils.getCookieInfo(PublicWeb.this, "user_data", "callbackFail", Utils.Type.String);
            Intent Intent = new Intent();
            Bundle mBundle = new Bundle();
            Intent.setClass(PublicWeb.this, PublicWeb.class);
            mBundle.putString("Url",callbackSuccess);
            Intent.putExtras(mBundle);
            PublicWeb.this.startActivity(Intent);
        }
    };
    /**
     * Page function name set by OpenGyro; every accelerometer reading calls it with an x, y, z
     * JSON argument.
     */
    String finalMethodName="";
    /**
     * Set by OpenGyro. onPause and unregister need all three of these non-null before they
     * unregister.
     */
    public SensorManager sensorManager;
    public Sensor sensor;
    public SensorEventListener sensorEventListener;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Extras are optional. Without them Url stays null and Jump stays 0, and the later
        // Url.replace in initView then throws NullPointerException.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = intent.getExtras();
            // Also copied to MainApplication.publicWebUrl, so that static field always holds the
            // Url of the PublicWeb created most recently.
            Url=MainApplication.publicWebUrl=bundle.getString("Url");
            Jump=bundle.getInt("Jump", 0);
            // Picks the enter animation pair by Jump; finish chooses the matching exit pair with
            // the same numbers.
            if (Jump==1){
                overridePendingTransition(R.anim.anim_slide_enter, R.anim.anim_fade_out);
            }else if (Jump==2){
                overridePendingTransition(R.anim.translation_in, R.anim.translation_out);
            }else if (Jump==3){
                overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
            }else {
                overridePendingTransition(0, 0);
            }
            // A recreated activity gets back the camera output path saved by onSaveInstanceState,
            // so a capture result that arrives later still finds MainApplication.imageFile. This
            // sits inside the extras check, so a recreation without extras skips the restore.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("file_path")) {
                    //重新给相机拍的照片赋值，不然就为null了
                    MainApplication.imageFile = new File(savedInstanceState.getString("file_path"));
                }
            }
        }
        // Built before super.onCreate, so the listener already exists by the time ParentActivity's
        // onCreate runs. OpenGyro only registers it and never creates it.
        sensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0];
                float y = event.values[1];
                // Subtracting standard gravity makes a device lying flat report z near 0 instead
                // of about 9.81. For example, a raw reading of 9.9 becomes about 0.093.
                float z = event.values[2] - SensorManager.GRAVITY_EARTH;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("x", x);
                    jsonObject.put("y", y);
                    jsonObject.put("z", z);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The script is the stored name followed by the JSON in parentheses; for a name F
                // this gives F({"x":0.1,"y":0.2,"z":0.09}). If OpenGyro never set a name, the text
                // starts with the parenthesis.
                WebUtils.doWebJs(Url, finalMethodName + "(" + jsonObject.toString() + ")");
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

        };
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onDestroy() {
        // Lowers the shared page depth. gotoWeb raises it before starting a child PublicWeb, and
        // this keeps later Url plus level keys in step as pages close. Sensor updates stop here
        // too.
        super.onDestroy();
        MainApplication.level--;
        unregister();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the camera output path survives recreation this way; onCreate reads it back under
        // file_path.
        if (MainApplication.imageFile != null) {
            outState.putString("file_path", MainApplication.imageFile.getPath());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * 权限处理
     *
     * @param requestCode    请求码
     * @param permissions    权限清单集合
     * @param grantResults   赋权情况集合
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request codes are handled by what follows them: 1 reopens the camera, 2 only reports a
        // refusal, 3 retries GetLocation with the saved function name, and 4 retries the call to
        // callPhone.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 1){
            if (grantResults.length > 0) {
                // A single denied permission stops with a toast. When all are granted, the camera
                // opens with MainApplication.imageFile's path and the FileProvider authority from
                // resources, so imageFile must be set before code 1 is requested.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        ToastUtils.show("应用需要您授权拍照");
                        return;
                    }
                }
                WebUtils.openCamera(this,MainApplication.imageFile.getPath(),getString(R.string.authorities));
            }
        }else if(requestCode == 2){
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        ToastUtils.show("授权失败无法启动录音功能!");
                        return;
                    }
                }
            }
        }else if (requestCode == 3) {
            // Only the first result is checked because GetLocation asks for one permission; after
            // a grant, GetLocation runs again with getLocationFunc.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                GetLocation(getLocationFunc);
            }
        }else if (requestCode == 4) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                WebUtils.PhoneCall(this, callPhone);
            }
        }
    }
    /**
     * 回调处理
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        返回数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable final Intent data) {
        // 扫码结果回调
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // zxing's parseActivityResult returns non-null only for its own scan request code, so scan
        // results are handled here and never reach the photo branches. A cancelled scan has null
        // contents; otherwise the text is stored as ScanContent in user_data.
        if (result != null) {
            if (result.getContents() == null) {
                ToastUtils.show("取消扫描");
            } else {
                Utils.putCookieInfo(this, "user_data", "ScanContent", result.getContents());
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
            // 拍照回调
            if (requestCode == 0 && resultCode == Activity.RESULT_OK && MainApplication.imageFile != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            File file = Utils.compressQuality(PublicWeb.this, MainApplication.imageFile.getAbsolutePath(), MainApplication.imageFile.getName(), MainApplication.photoQuality);
                            if (file != null) {
                                WebUtils.doWebJs(Url, "AppUpload('file://"+file.getAbsolutePath()+"')");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (requestCode == PictureConfig.CHOOSE_REQUEST) {
                // 图片选择结果回调
                List<LocalMedia> selectList = PictureSelector.obtainSelectorList(data);
                // Only the first selected item is compressed and uploaded; a null or empty
                // selection does nothing.
                if (selectList != null && selectList.size() > 0) {
                    final LocalMedia localMedia = selectList.get(0);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                File file = Utils.compressQuality(PublicWeb.this, localMedia.getRealPath(), localMedia.getFileName(), MainApplication.photoQuality);
                                if (file != null) {
                                    WebUtils.doWebJs(Url, "AppUpload('file://"+file.getAbsolutePath()+"')");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
            //from video
            else if (requestCode == RECORDED && resultCode == RESULT_OK && data != null) {
                String videoPath = data.getStringExtra("videoPath");
            }else if (requestCode == Constants.REQUEST_LOGIN) {
                // Login results for the Tencent SDK are handed back to it with a LoginUtils
                // listener so the login flow can finish.
                Tencent.onActivityResultData(requestCode, resultCode, data, new LoginUtils.qqBaseUi());
            }

        }
    }
    @Override
    protected void initView() {
        if (this.getApplicationContext() == null) {
            ActivityCollector.crashLogin();
        }
        //提示面板
        Button http_refresh = (Button) findViewById(R.id.http_refresh);
        http_error = (RelativeLayout) findViewById(R.id.http_error);
        LinearLayout llParentView = (LinearLayout)findViewById(R.id.parent_view);
        //标题面板
        topLayout = (RelativeLayout) findViewById(R.id.topLayout);
        leftBtn1 = (ImageView) findViewById(R.id.LeftBtn1);
        leftBtn2 = (ImageView) findViewById(R.id.LeftBtn2);
        rightBtn1 = (ImageView) findViewById(R.id.RightBtn1);
        rightBtn2 = (ImageView) findViewById(R.id.RightBtn2);
        leftText1 = (TextView) findViewById(R.id.leftText1);
        leftText2 = (TextView) findViewById(R.id.leftText2);
        rightText1 = (TextView) findViewById(R.id.rightText1);
        rightText2 = (TextView) findViewById(R.id.rightText2);
        title = (TextView) findViewById(R.id.title);
        video_view = (FrameLayout) findViewById(R.id.video_view);
        publicweb_parent = (FrameLayout) findViewById(R.id.publicweb_parent);
        publicwebDrawer= (DrawerLayout) findViewById(R.id.publicweb_drawer);
        clDrawerLayout= (ConstraintLayout) findViewById(R.id.publicweb_drawer_layout);
        wvPublicDrawer=(WebView) findViewById(R.id.wv_public_drawer);
        // 锁定抽屉，只能由代码打开
        publicwebDrawer.setDrawerLockMode(1);
        wvPublicDrawer.setVerticalScrollBarEnabled(false);
        wvPublicDrawer.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        wvPublicDrawer.getSettings().setDefaultTextEncodingName("UTF-8");
        // The drawer keeps mWebChromeClient. Its full-screen callbacks therefore move the main
        // webView even when the video plays in the drawer.
        wvPublicDrawer.setWebChromeClient(mWebChromeClient);
        wvPublicDrawer.getSettings().setLoadWithOverviewMode(true);
        wvPublicDrawer.getSettings().setUseWideViewPort(true);
        wvPublicDrawer.getSettings().setJavaScriptEnabled(true);//启用js
        // 开启地理位置
        wvPublicDrawer.getSettings().setGeolocationEnabled(true);
        wvPublicDrawer.getSettings().setDomStorageEnabled(true);
        wvPublicDrawer.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // 开启文件权限
        wvPublicDrawer.getSettings().setAllowFileAccess(true);
        wvPublicDrawer.getSettings().setAllowFileAccessFromFileURLs(false);
        // 设置打开窗口
        wvPublicDrawer.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The drawer gets its own WebFunction, exposed to its scripts as Func and bound to this
        // activity and the decor view.
        WebFunction webFunction = new WebFunction(PublicWeb.this,PublicWeb.this,this.getWindow().getDecorView());
        wvPublicDrawer.addJavascriptInterface(webFunction,"Func");
        wvPublicDrawer.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After every load the drawer runs WebUtils.UpdatePage with drawerUrl and the
                // drawer module version. Drawer() must therefore set drawerUrl before it loads.
                WebUtils.UpdatePage(PublicWeb.this,wvPublicDrawer,drawerUrl, MainApplication.DRAWER_MODULE_VERSION);
            }
        });

        llLogin = (LinearLayout) findViewById(R.id.ll_login);
        wxLogin = (ImageView) findViewById(R.id.wx_login);
        qqLogin = (ImageView) findViewById(R.id.qq_login);
        if ("user-login".equals(Url)) {
            llLogin.setVisibility(View.GONE);
        } else {
            llLogin.setVisibility(View.GONE);
        }
        wxLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                LoginUtils.longinWx(PublicWeb.this);
            }
        });
        qqLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LoginUtils.loginQq(PublicWeb.this);
            }
        });
        //提取数组中的对象
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A fresh WebView is created for every page instance rather than taken from the layout, so
        // each stacked screen owns its own entry in MainApplication's maps.
        WebView mWebView = new WebView(this);
        mWebView.setLayoutParams(params);
        //检测缓存
        String navigationInfoStr= (String) Utils.getCookieInfo(this, "海滨城","page"+Url.replace("-","1"),Utils.Type.String);
        if ("".equals(navigationInfoStr)) {
            String strPageInfoList=Function.GetTxtContent(this,"PageInfoList");
            try {
                JSONObject PageInfoListJson = new JSONObject(strPageInfoList);
                String PageInfo = PageInfoListJson.getJSONObject("page"+Url).getString("data");
                Utils.putCookieInfo(this, "海滨城", "page"+Url.replace("-","1"),PageInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //----------------------------------------------------------多页面初始化
        MainApplication.getweb().put((Url+MainApplication.level), mWebView);
        MainApplication.getwebloads().put(Url+MainApplication.level,false);

        // The view is detached from llParentView and from any other parent first, because addView
        // throws IllegalStateException for a child that already has a parent.
        llParentView.removeView((View) MainApplication.getweb().get(Url+MainApplication.level));
        WebView web=(WebView) MainApplication.getweb().get(Url+MainApplication.level);
        if (web.getParent() instanceof ViewGroup) {
            ((ViewGroup) ((WebView) MainApplication.getweb().get(Url+MainApplication.level)).getParent()).removeView((View) MainApplication.getweb().get(Url+MainApplication.level));
        }
        llParentView.addView((View) MainApplication.getweb().get(Url+MainApplication.level));
        // The title bar grows by the status bar height and pads its top by the same amount. A bar
        // with a fixed 48px height and a 24px status bar becomes 72px, with its content sitting
        // below the status bar.
        int StatusBarHeight = Utils.getStatusBarHeight(getResources());
        ViewGroup.LayoutParams layoutParams = topLayout.getLayoutParams();
        layoutParams.height += StatusBarHeight;
        topLayout.setLayoutParams(layoutParams);
        topLayout.setPadding(0,StatusBarHeight,0,0);

        // The non-short-circuit | runs all three checks, and any one true counts as online. When
        // offline, the error panel stays up and setup waits for the refresh button.
        if(InternetUtil.isNetworkConnected(this)|InternetUtil.isWifiConnected(this)|InternetUtil.isMobileConnected(this)){
            http_error.setVisibility(View.GONE);
            //----------------------------------------------------------页面初始化
            request();
            webView =(WebView) MainApplication.getweb().get(Url+MainApplication.level);
            initWebView(webView);
        }else{
            http_error.setVisibility(View.VISIBLE);
            http_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rechecks connectivity on every tap and repeats the online setup only when
                    // some connection is up; otherwise it shows a toast and stays on the error
                    // panel.
                    Boolean isNetwork = InternetUtil.isNetworkConnected(PublicWeb.this);
                    Boolean isWifi = InternetUtil.isWifiConnected(PublicWeb.this);
                    Boolean isMobile = InternetUtil.isMobileConnected(PublicWeb.this);
                    if (isNetwork|isWifi|isMobile){
                        http_error.setVisibility(View.GONE);
                        //----------------------------------------------------------页面初始化
                        request();
                        webView =(WebView) MainApplication.getweb().get(Url+MainApplication.level);
                        initWebView(webView);
                    }else{
                        ToastUtils.show("网络尚未连接，请稍后重试");
                    }

                }
            });
        }
    }
    //----------------------------------------------------------页面加载


    /*初始化页面WebView*/
    private void initWebView(WebView webView2) {

        // Applies the same settings used for the drawer view, exposes a separate WebFunction to
        // scripts as Func, and installs page-specific clients.
        webView2.setVerticalScrollBarEnabled(false);
        webView2.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView2.getSettings().setDefaultTextEncodingName("UTF-8");
        webView2.setWebChromeClient(mWebChromeClient);
        webView2.getSettings().setLoadWithOverviewMode(true);
        webView2.getSettings().setUseWideViewPort(true);
        webView2.getSettings().setJavaScriptEnabled(true);//启用js
        // 开启地理位置
        webView2.getSettings().setGeolocationEnabled(true);
        webView2.getSettings().setDomStorageEnabled(true);
        webView2.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // 开启文件权限
        webView2.getSettings().setAllowFileAccess(true);
        webView2.getSettings().setAllowFileAccessFromFileURLs(false);
        // 设置打开窗口
        webView2.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        WebFunction webFunction = new WebFunction(PublicWeb.this,PublicWeb.this,this.getWindow().getDecorView());
        webView2.addJavascriptInterface(webFunction,"Func");
        webView2.setWebViewClient(new WebViewClient(){
            //监听错误
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are only written to the debug log; the offline panel is not shown
                // and the page is not reloaded.
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d("ff123123",description);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                }else{

                }
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.d("ff123123",request.toString());
                Log.d("ff123123",error.toString());
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view,url,favicon);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After every finished load WebUtils.UpdatePage is called with the current Url and
                // the literal key ModuleVersion.
                WebUtils.UpdatePage(PublicWeb.this, webView2, Url, "ModuleVersion");
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every intercepted navigation first blocks network images on this view. Links
                // starting with http open in a WebActivity while this page stays put; other
                // schemes return false and load in place.
                view.getSettings().setBlockNetworkImage(true);
                if (url.startsWith("http")) {
                    Intent Intent = new Intent(PublicWeb.this, WebActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("Url", url);
                    Intent.putExtras(mBundle);
                    PublicWeb.this.startActivity(Intent);
                    return true;
                } else {
                    return false;
                }
            }
        });
        // This replaces the mWebChromeClient set above, so the page view gets only console error
        // logging, and the full-screen video handling stays on the drawer view alone.
        webView2.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Only ERROR-level console messages reach the JSError log, each with its line
                // number and source.
                if ( consoleMessage != null &&consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR ) {
                    Utils.FileLog(PublicWeb.this, "JSError", consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });
    }
    /*初始化活动标题函数*/
    private void initTitle(int ShowTitle, String BgColor, String TextColor, String Title, String LeftBtn1, String LeftBtn2, String RightBtn1, String RightBtn2){
        //~~~~~~~~~~~~~~~~~~~状态栏设置
        ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
        //~~~~~~~~~~~~~~~~~~~
        if (ShowTitle == 1) {
            // ShowTitle 1 shows and fills the bar; any other value hides the whole bar, and the
            // button specs are then ignored.
            topLayout.setVisibility(View.VISIBLE);
            // A color is applied only when it is exactly seven characters long, the #RRGGBB form
            // such as #FF8800; other lengths keep the layout's colors. A seven-character value
            // without a leading # or with bad digits makes Color.parseColor throw
            // IllegalArgumentException.
            if(7==BgColor.length()){
                topLayout.setBackgroundColor(Color.parseColor(BgColor));
            }
            if(7==TextColor.length()){
                title.setTextColor(Color.parseColor(TextColor));
                leftText1.setTextColor(Color.parseColor(TextColor));
                leftText2.setTextColor(Color.parseColor(TextColor));
                rightText1.setTextColor(Color.parseColor(TextColor));
                rightText2.setTextColor(Color.parseColor(TextColor));
            }
            title.setText(Title);
            if(!TextUtils.isEmpty(LeftBtn1)){
                if(LeftBtn1.startsWith("static/") && !isDestroyed()){
                    Glide.with(this).load("file://"+getExternalFilesDir(null).getPath() + "/Web/"+LeftBtn1).into(leftBtn1);
                    leftText1.setVisibility(View.GONE);
                }
                else if(LeftBtn1.startsWith("http")&& !isDestroyed()){
                    Glide.with(this).load(LeftBtn1).into(leftBtn1);
                    leftText1.setVisibility(View.GONE);
                }
                else{
                    leftText1.setText(LeftBtn1);
                    leftBtn1.setVisibility(View.GONE);
                }
            } else {
                leftBtn1.setVisibility(View.GONE);
                leftText1.setVisibility(View.GONE);
            }

            // Same three-way rule for the second left button.
            if(!TextUtils.isEmpty(LeftBtn2)){
                if(LeftBtn2.startsWith("static/")&& !isDestroyed()){
                    Glide.with(this).load("file://"+getExternalFilesDir(null).getPath() + "/Web/"+LeftBtn2).into(leftBtn2);
                    leftText2.setVisibility(View.GONE);
                }
                else if(LeftBtn2.startsWith("http")&& !isDestroyed()){
                    Glide.with(this).load(LeftBtn2).into(leftBtn2);
                    leftText2.setVisibility(View.GONE);
                }
                else {
                    leftText2.setText(LeftBtn2);
                    leftBtn2.setVisibility(View.GONE);
                }
            } else {
                leftBtn2.setVisibility(View.GONE);
                leftText2.setVisibility(View.GONE);
            }
//----------------
            if (!TextUtils.isEmpty(RightBtn1)) {
                if(RightBtn1.startsWith("static/")&& !isDestroyed()){
                    Glide.with(this).load("file://"+getExternalFilesDir(null).getPath() + "/Web/"+RightBtn1).into(rightBtn1);
                    rightText1.setVisibility(View.GONE);
                }
                else if(RightBtn1.startsWith("http")&& !isDestroyed()){
                    Glide.with(this).load(RightBtn1).into(rightBtn1);
                    rightText1.setVisibility(View.GONE);
                }
                else {
                    rightText1.setText(RightBtn1);
                    rightBtn1.setVisibility(View.GONE);
                }
            } else {
                rightBtn1.setVisibility(View.GONE);
                rightText1.setVisibility(View.GONE);
            }

            // Same three-way rule for the second right button.
            if (!TextUtils.isEmpty(RightBtn2)) {
                if(RightBtn2.startsWith("static/")&& !isDestroyed()){
                    Glide.with(this).load("file://"+getExternalFilesDir(null).getPath() + "/Web/"+RightBtn2).into(rightBtn2);
                    rightText2.setVisibility(View.GONE);
                }
                else if(RightBtn2.startsWith("http")&& !isDestroyed()){
                    Glide.with(this).load(RightBtn2).into(rightBtn2);
                    rightText2.setVisibility(View.GONE);
                }
                else{
                    rightText2.setText(RightBtn2);
                    rightBtn2.setVisibility(View.GONE);
                }
            } else {
                rightBtn2.setVisibility(View.GONE);
                rightText2.setVisibility(View.GONE);
            }
        } else {
            topLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each title icon and its text fallback share one action. A string containing the quoted key
     * "Url" is parsed by gotoWeb; anything else runs in the page through doWebJs. So
     * {"Kind":"1","Url":"home","Jump":2} navigates, while Back() is run as script.
     */
    @Override
    protected void registerListener() {
        //----------------------------------------------------------标题事件
        leftBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LeftAction1.contains("\"Url\"")){
                    gotoWeb(LeftAction1);
                }else{
                    WebUtils.doWebJs(Url, LeftAction1);
                }
            }
        });
        leftBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LeftAction2.contains("\"Url\"")){
                    gotoWeb(LeftAction2);
                }else{
                    WebUtils.doWebJs(Url, LeftAction2);
                }
            }
        });
        rightBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(RightAction1.contains("\"Url\"")){
                    gotoWeb(RightAction1);
                }else{
                    WebUtils.doWebJs(Url, RightAction1);
                }
            }
        });
        rightBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(RightAction2.contains("\"Url\"")){
                    gotoWeb(RightAction2);
                }else{
                    WebUtils.doWebJs(Url, RightAction2);
                }
            }
        });
        // The text views repeat the icon handlers, so a button works whichever rendering initTitle
        // chose.
        leftText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LeftAction1.contains("\"Url\"")){
                    gotoWeb(LeftAction1);
                }else{
                    WebUtils.doWebJs(Url, LeftAction1);
                }
            }
        });
        leftText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LeftAction2.contains("\"Url\"")){
                    gotoWeb(LeftAction2);
                }else{
                    WebUtils.doWebJs(Url, LeftAction2);
                }
            }
        });
        rightText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(RightAction1.contains("\"Url\"")){
                    gotoWeb(RightAction1);
                }else{
                    WebUtils.doWebJs(Url, RightAction1);
                }
            }
        });
        rightText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(RightAction2.contains("\"Url\"")){
                    gotoWeb(RightAction2);
                }else{
                    WebUtils.doWebJs(Url, RightAction2);
                }
            }
        });
        //----------------------------------------------------------标题事件

    }
    /* js返回时运行的功能*/
    private void gotoWeb(String jsonStr) {
        // The JSON needs Kind, Url and Jump keys; a missing one throws JSONException, which is
        // caught and logged, and nothing happens. An empty string is skipped before parsing.
        try {
            if(!jsonStr.isEmpty()){
                JSONObject jsonObject = new JSONObject(jsonStr);
                String Kind = jsonObject.getString("Kind");
                String Url = jsonObject.getString("Url");
                int Jump = jsonObject.getInt("Jump");
                // Kind "1" navigates. URLs starting with http open in a WebActivity; other values
                // open another PublicWeb with the given Jump and raise MainApplication.level
                // first, so the child registers its WebView under the next level.
                if ("1".equals(Kind)) {
                    Intent Intent = new Intent();
                    Bundle mBundle = new Bundle();
                    if (Url.startsWith("http")) {
                        Intent.setClass(PublicWeb.this, WebActivity.class);
                    } else {
                        Intent.setClass(PublicWeb.this, PublicWeb.class);
                        mBundle.putInt("Jump",Jump);
                        Intent.putExtras(mBundle);
                        MainApplication.level++;
                    }
                    // Intent.putExtras copies the bundle, so for the PublicWeb case the second
                    // call adds Url on top of the Jump copy made earlier.
                    mBundle.putString("Url", Url);
                    Intent.putExtras(mBundle);
                    PublicWeb.this.startActivity(Intent);
                } else {
                    // Other kinds are commands written as Name#payload, and split("#")[1] takes
                    // the payload, so GoBack#2 passes "2". A command with no # throws
                    // ArrayIndexOutOfBoundsException, which the JSONException catch does not take.
                    if (Url.startsWith("GoBack")) {
                        String backNum = Url.split("#")[1];
                        WebUtils.goBack(backNum);
                    }else if (Url.startsWith("ShareTimeline")) {
                        Url.split("#");
                    }else if (Url.startsWith("ShareAppMessage")) {
                        Url.split("#");
                    }else if (Url.startsWith("ShareTimelineImage")) {
                        Url.split("#");
                    }else if (Url.startsWith("ShareAppMessageImage")) {
                        Url.split("#");
                    }else if (Url.startsWith("Share")) {
                        Url.split("#");
                    }else if (Url.startsWith("CanemaPhoto")) {
                        // Photo commands pass the page's callback name straight to CameraUtils.
                        String Jsmethodname = Url.split("#")[1];
                        CameraUtils.canemaPhoto(this,Jsmethodname);
                    }  else if (Url.startsWith("LibraryPhoto")) {
                        String Jsmethodname = Url.split("#")[1];
                        CameraUtils.libraryPhoto(this,Jsmethodname);
                    } else if (Url.startsWith("UploadPhoto")) {
                        String Jsmethodname = Url.split("#")[1];
                        CameraUtils.uploadPhoto(this,Jsmethodname);
                    } else if (Url.startsWith("UploadVideo")) {

                    } else if (Url.startsWith("UploadVoice")) {

                    } else if (Url.startsWith("ShowMsg")) {
                        // ShowMsg expects a JSON payload with Title and Message; a missing or
                        // empty payload is ignored.
                        if(Url.split("#").length>1){
                            if(!Url.split("#")[1].isEmpty()){
                                JSONObject webData = new JSONObject(Url.split("#")[1]);
                                String Title = webData.getString("Title");
                                String Message = webData.getString("Message");
                                showMsg(Title,Message);
                            }
                        }
                    } else if (Url.startsWith("ShowDialog")) {
                        // ShowDialog needs all five keys. ConfirmAction is script that runs in
                        // this page when the positive button is tapped.
                        if(Url.split("#").length>1){
                            if(!Url.split("#")[1].isEmpty()){
                                JSONObject webData = new JSONObject(Url.split("#")[1]);
                                String Title = webData.getString("Title");
                                String Message = webData.getString("Message");
                                String ConfirmText = webData.getString("ConfirmText");
                                String CancelText = webData.getString("CancelText");
                                String ConfirmAction = webData.getString("ConfirmAction");
                                showDialog(Title,Message,ConfirmText,CancelText,ConfirmAction);
                            }
                        }
                    } else if (Url.startsWith("PlayVideo")) {
                        if(Url.split("#").length>1){
                            if(!Url.split("#")[1].isEmpty()){
                                JSONObject webData = new JSONObject(Url.split("#")[1]);
                                String Title = webData.getString("Title");
                                String vUrl = webData.getString("Url");
                            }
                        }
                    } else if (Url.startsWith("PhoneCall")) {
                        // The number is kept in callPhone so that a grant for permission request
                        // code 4 can place the call again.
                        if(Url.split("#").length>1){
                            if(!Url.split("#")[1].isEmpty()){
                                JSONObject webData = new JSONObject(Url.split("#")[1]);
                                callPhone = webData.getString("Phone");
                                WebUtils.PhoneCall(this, callPhone);
                            }
                        }
                    } else if (Url.startsWith("JsFunction")) {
                        // PublicWeb.this.Url is needed because the local Url, the parsed command
                        // text, hides the field; the script runs in the current page.
                        if(Url.split("#").length>1) {
                            if (!Url.split("#")[1].isEmpty()) {
                                JSONObject webData = new JSONObject(Url.split("#")[1]);
                                String url = PublicWeb.this.Url;
                                String Js = webData.getString("Js");
                                WebUtils.doWebJs(url, Js);
                            }
                        }
                    }
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

    }
    /**
     * Built on the first showDialog call and reused after that.
     */
    private PopupWindow alertMessageWindowAction;
    /**
     * Can be called from any thread, because building and showing both run through runOnUiThread.
     * The popup is built once, so later calls only swap the title and message. The decor view dims
     * to half opacity while the popup shows and fades back when the button dismisses it.
     */
    public void showMsg(String Title,String Message) {
        PublicWeb.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (alertMessageWindow == null) {
                    // Inflated against the decor view for layout parameters but not attached,
                    // since the PopupWindow owns the view.
                    View alertMessageContentView = LayoutInflater.from(PublicWeb.this).inflate(R.layout.dialog_layout, (ViewGroup) getWindow().getDecorView(), false);
                    alertMessageTitle = (TextView) alertMessageContentView.findViewById(R.id.title);
                    alertMessage = (TextView) alertMessageContentView.findViewById(R.id.message);
                    TextView alertMessageBtn = (TextView) alertMessageContentView.findViewById(R.id.sure);
                    alertMessageBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideAnim(getWindow().getDecorView());
                            alertMessageWindow.dismiss();
                        }
                    });

                    alertMessageWindow = new PopupWindow();
                    alertMessageWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    alertMessageWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                    alertMessageWindow.setOutsideTouchable(false);
                    alertMessageWindow.setContentView(alertMessageContentView);
                    alertMessageWindow.setAnimationStyle(R.style.windowAnim2);
                }

                alertMessageTitle.setText(Title);
                alertMessage.setText(Message);
                alertMessageWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                showAnim(getWindow().getDecorView());

            }
        });
    }
    /**
     * Uses the same build-once pattern as showMsg, with two buttons; the negative button only
     * dismisses and fades the background back.
     */
    public void showDialog(String Title,String Message,String ConfirmText,String CancelText,String ConfirmAction) {
        PublicWeb.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (alertMessageWindowAction == null) {
                    View alertMessageContentView = LayoutInflater.from(PublicWeb.this).inflate(R.layout.dialog_layout_action, (ViewGroup) getWindow().getDecorView(), false);
                    alertMessageTitleAction = (TextView) alertMessageContentView.findViewById(R.id.title);
                    alertMessageAction = (TextView) alertMessageContentView.findViewById(R.id.message);
                    alertMessageBtnActionNegative = (TextView) alertMessageContentView.findViewById(R.id.negative);
                    alertMessageBtnActionPositive = (TextView) alertMessageContentView.findViewById(R.id.positive);

                    alertMessageBtnActionNegative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideAnim(getWindow().getDecorView());
                            alertMessageWindowAction.dismiss();
                        }
                    });

                    alertMessageWindowAction = new PopupWindow();
                    alertMessageWindowAction.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    alertMessageWindowAction.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                    alertMessageWindowAction.setOutsideTouchable(false);
                    alertMessageWindowAction.setContentView(alertMessageContentView);
                    alertMessageWindowAction.setAnimationStyle(R.style.windowAnim2);
                }
                // One specific title replaces the cancel text with a fixed label; every other
                // title uses CancelText.
                if ("暂未实名认证".equals(Title)) {
                    alertMessageBtnActionNegative.setText("暂不实名");
                }else {
                    alertMessageBtnActionNegative.setText(CancelText);
                }
                alertMessageTitleAction.setText(Title);
                alertMessageAction.setText(Message);
                alertMessageBtnActionPositive.setText(ConfirmText);

                // The positive listener is set again on every call, so it runs the latest
                // ConfirmAction rather than the one from the first build.
                alertMessageBtnActionPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebUtils.doWebJs(Url, ConfirmAction);
                        hideAnim(getWindow().getDecorView());
                        alertMessageWindowAction.dismiss();
                    }
                });
                alertMessageWindowAction.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                showAnim(getWindow().getDecorView());

            }
        });
    }
    /**
     * 获取地址位置经纬度
     */
    public void GetLocation(String locationFunc) {
        // The function name is stored first, so a grant for permission request code 3 can call
        // GetLocation again with it.
        getLocationFunc = locationFunc;
        if (ContextCompat.checkSelfPermission(PublicWeb.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(PublicWeb.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
        } else {
            //可以调用定位方法返回定位信息
            LocationManager locationManager = (LocationManager) this.getSystemService(PublicWeb.this.LOCATION_SERVICE);
            // Only the network provider is used; when it is off, the location settings screen
            // opens and the page gets no reply until it asks again. Updates are requested every
            // 1000 ms or 1 m, but the listener removes itself after the first fix.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, locationListener);
            } else {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }

        }

    }
    /**
     * The popup and its view are built once. Each call reloads the image and rebinds both click
     * listeners, so the newest ImageUrl, Url and IsExternal are the ones used.
     */
    public void AdAlert(String ImageUrl,String Url,String IsExternal) {
        if (advert == null) {
            initAdAlertView();
            advert = new PopupWindow();
            advert.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            advert.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            advert.setOutsideTouchable(false);
            advert.setContentView(contentView);
            advert.setAnimationStyle(R.style.windowAnim2);
        }
        //加载图片
        if(!isDestroyed()){
            Glide.with(this).load(ImageUrl).into(advertImg);
            advertImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(Url)) {
                        if ("1".equals(IsExternal)) {
                            Intent Intent=new Intent(PublicWeb.this,WebActivity.class);
                            Bundle mBundle = new Bundle();
                            mBundle.putString("Url",Url);
                            Intent.putExtras(mBundle);
                            PublicWeb.this.startActivity(Intent);
                        }else {
                            // An internal link reloads this screen in place: Url is swapped, the
                            // existing webView is registered under the new Url plus the unchanged
                            // level, and request() loads the new config and HTML.
                            PublicWeb.this.Url = Url;
                            MainApplication.getweb().put(Url+MainApplication.level, webView);
                            request();
                        }
                    }
                }
            });
        }
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advert.dismiss();
                hideAnim(getWindow().getDecorView());
            }
        });
        advert.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        showAnim(getWindow().getDecorView());
    }
    /**
     * 定位监听
     */
    private final LocationListener locationListener = new LocationListener() {
        /**
         * 位置发生改变后调用
         */
        public void onLocationChanged(Location location) {
            // Sends one fix as two quoted strings, longitude first, e.g. f('121.5','31.2'), and
            // then unregisters, so only the first update ever reaches the page.
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            WebUtils.doWebJs(Url, getLocationFunc+"('" + longitude + "','" + latitude + "')");
            LocationManager locationManager = (LocationManager) PublicWeb.this.getSystemService(PublicWeb.this.LOCATION_SERVICE);
            locationManager.removeUpdates(this);
        }

        /**
         * provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
         * status：LocationProvider.AVAILABLE、TEMPORARILY_UNAVAILABLE、OUT_OF_SERVICE
         */
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("Jam", "onStatusChanged:" + provider);
        }

        /**
         * provider被enable时触发此函数
         */
        public void onProviderEnabled(String provider) {
            Log.d("Jam", "onProviderEnabled:" + provider);
        }

        /**
         * provider被disable时触发此函数
         */
        public void onProviderDisabled(String provider) {
            Log.d("Jam", "onProviderDisabled:" + provider);
        }
    };
    //录音
    private AudioRecorded audioRecorded;
    /**
     * Set by killMusic on API 23 and above.
     */
    public AudioManager audioManager;
    /**
     * Focus changes are ignored; the listener exists only to be passed to requestAudioFocus.
     */
    private final AudioManager.OnAudioFocusChangeListener adfocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {

        }
    };

    /**
     * Must run before the ad popup takes contentView and before close or advertImg are used;
     * AdAlert calls it only when advert is still null.
     */
    private void initAdAlertView() {
        contentView = LayoutInflater.from(this).inflate(R.layout.dialog_advert, (ViewGroup) getWindow().getDecorView(), false);
        advertImg = (ImageView) contentView.findViewById(R.id.advert_img);
        close = contentView.findViewById(R.id.close);
    }
    String cacheString="";
    private StringBuilder photoCookie = new StringBuilder();
    /**
     * 渐变调暗背景
     */
    private void showAnim(final View mSplashLayout) {
        // Fades the view's alpha linearly from 1.0 to 0.5 over 500 ms, so halfway through it is
        // 0.75. It posts to the UI thread because dialogs can be requested from other threads.
        PublicWeb.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.5f);
                animator.setInterpolator(new LinearInterpolator());
                animator.setDuration(500);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        mSplashLayout.setAlpha(value);
                    }
                });
                animator.start();
            }
        });
    }
    /**
     * 渐变恢复背景
     */
    private void hideAnim(final View mSplashLayout) {
        // The reverse of showAnim, from 0.5 back to 1.0 over the same 500 ms, so a dismissed
        // dialog leaves the screen at full opacity.
        PublicWeb.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ValueAnimator animator = ValueAnimator.ofFloat(0.5f, 1.0f);
                animator.setInterpolator(new LinearInterpolator());
                animator.setDuration(500);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        mSplashLayout.setAlpha(value);
                    }
                });
                animator.start();
            }
        });
    }

    /**
     * Lets content draw under a transparent status bar. It clears the translucent flag, takes over
     * drawing of the bar background, and lays the decor out full screen with stable insets.
     */
    public static void transparencyBar(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * colorResId is a color resource id, not a color value; Resources.getColor resolves it to the
     * color.
     */
    public static void setStatusBarColor(Activity activity, int colorResId) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(colorResId));
    }
    public void SetTitle(String title){
        this.title.setText(title);
    }
    //----------------------------------------------------------数据，用户判定是否显示与进行页面数据设置
    private void request(){
        // Looks for the config in three places in turn: the stored preference, the bundled
        // PageInfoList text, then DBPageUpdateInfoCheck. Whatever the bundled lookup yields is
        // written back, so a found entry skips the bundle next time.
        String navigationInfoStr= (String) Utils.getCookieInfo(this, "海滨城","page"+Url.replace("-","1"),Utils.Type.String);
        if ("".equals(navigationInfoStr)) {
            String strPageInfoList=Function.GetTxtContent(this,"PageInfoList");
            try {
                JSONObject PageInfoListJson = new JSONObject(strPageInfoList);
                navigationInfoStr = PageInfoListJson.getJSONObject("page"+Url).getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Utils.putCookieInfo(this, "海滨城", "page"+Url.replace("-","1"),navigationInfoStr);
        }

        // Still empty means neither store had the config, so the server is asked. A response Code
        // other than "1" leaves the page blank.
        if("".equals(navigationInfoStr)){
            DBPageUpdateInfoCheck DBPageUpdateInfoCheck=new DBPageUpdateInfoCheck(this);
            DBPageUpdateInfoCheck.Url=Url;
            DBPageUpdateInfoCheck.get(new DBPageUpdateInfoCheck.Complete(){
                @Override
                public void Result(String Code, String Msg, String Data){
                    if("1".equals(Code)){
                        // Stores the config under the page key, the module version as an int under
                        // ModuleVersion plus DataId, and the HTML under html plus the key, then
                        // loads. A non-numeric ModuleVersion throws NumberFormatException, which
                        // this catch does not take.
                        Utils.putCookieInfo(PublicWeb.this,"海滨城","page"+Url.replace("-","1"),Data);
                        try{
                            JSONObject webData = new JSONObject(Data);
                            String ModuleVersion = webData.getString("ModuleVersion");
                            String DataId = webData.getString("DataId");
                            String ModuleContent = webData.getString("ModuleContent");
                            Utils.putCookieInfo(PublicWeb.this,"海滨城","ModuleVersion"+DataId, Integer.parseInt(ModuleVersion));
                            Utils.putCookieInfo(PublicWeb.this,"app_template","html"+Url.replace("-","1"),ModuleContent);
                            MainApplication.getwebloads().put(Url,true);
                            loadPage(Data);
                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                    }
                }
            });
        }else{
            // Marks this page's registered entry as loaded when it was still recorded as not
            // loaded.
            if(Boolean.FALSE.equals(MainApplication.getwebloads().get(Url+MainApplication.level))){
                MainApplication.getwebloads().put(Url+MainApplication.level, true);
            }
            loadPage(navigationInfoStr);
        }
    }

    private void loadPage(String Data){
        try{
            JSONObject webData = new JSONObject(Data);
            String ModuleFileName = webData.getString("ModuleFileName");
        }catch(JSONException e){
            e.printStackTrace();
        }
        //读取标题内容
        ShowPage(Data);
        //-----------------------------------------------页面内容
        String pageCache=(String) Utils.getCookieInfo(this,"app_template","html"+Url.replace("-","1"),Utils.Type.String);
        if("".equals(pageCache)){
            pageCache=WebUtils.getLocalPageInfo(this, Url);
        }
        String webUrl="file://"+getExternalFilesDir(null).getPath() + "/Web/";
        ((WebView) MainApplication.getweb().get(Url+MainApplication.level)).loadDataWithBaseURL(webUrl,pageCache, "text/html", "UTF-8", "");
        //-----------------------------------------------页面内容
    }

    /**
     * Every listed key is required; one missing key throws before initTitle and leaves the title
     * and actions unset. IsScrollBar 0 hides the vertical scroll bar and any other number shows
     * it; a non-number throws NumberFormatException, which this catch does not take.
     */
    private void ShowPage(String Data){
        try{
            JSONObject webData = new JSONObject(Data);
            int ShowTitle = webData.getInt("ShowTitle");
            String BgColor = webData.getString("BgColor");
            String TextColor = webData.getString("TextColor");
            String StatusBarStyle = webData.getString("StatusBarStyle");
            String Title = webData.getString("Title");
            String LeftBtn1 = webData.getString("LeftBtn1");
            String LeftBtn2 = webData.getString("LeftBtn2");
            String RightBtn1 = webData.getString("RightBtn1");
            String RightBtn2 = webData.getString("RightBtn2");
            String IsScrollBar = webData.getString("IsScrollBar");
            // The actions are kept in fields because the title click handlers read them only when
            // tapped.
            LeftAction1 = webData.getString("LeftAction1");
            LeftAction2 = webData.getString("LeftAction2");
            RightAction1 = webData.getString("RightAction1");
            RightAction2 = webData.getString("RightAction2");
            IsSkid = webData.getString("IsSkid");

            initTitle(ShowTitle,BgColor,TextColor,Title,LeftBtn1,LeftBtn2,RightBtn1,RightBtn2);
            //----------------------------------------------滚动条
            if (Integer.parseInt(IsScrollBar) == 0) {
                ((WebView) MainApplication.getweb().get(Url+MainApplication.level)).setVerticalScrollBarEnabled(false);
            } else {
                ((WebView) MainApplication.getweb().get(Url+MainApplication.level)).setVerticalScrollBarEnabled(true);
            }
            //----------------------------------------------滚动条
        }catch(JSONException e){
            e.printStackTrace();
        }
    }
    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the screen on its own. It closes an open
        // drawer; otherwise it calls ActivityCollector.finishActivity(1) only when IsSkid is "1".
        if(publicwebDrawer.isOpen()){
            publicwebDrawer.closeDrawers();
        }else{
            if ("1".equals(IsSkid)) {
                ActivityCollector.finishActivity(1);
            }
        }

    }

    @Override
    public void finish() {
        // The exit pairs mirror onCreate's enter pairs by Jump, and overridePendingTransition must
        // follow super.finish to affect this exit.
        super.finish();
        if (Jump==1){
            overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out);
        }else if (Jump==2){
            overridePendingTransition(R.anim.translation_in2, R.anim.translation_out2);
        }else if (Jump==3){
            overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
        }else {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every time the screen becomes visible, including on return from a child page, the page's
        // OnStart() function is called.
        WebUtils.doWebJs(Url, "OnStart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Accelerometer callbacks stop while the screen is paused. onResume does not register them
        // again, so the page must call OpenGyro again to get more readings.
        if (sensorManager != null && sensor != null && sensorEventListener != null) {
            sensorManager.unregisterListener(sensorEventListener, sensor);
        }
        super.onPause();
    }

    //----------------------------------------------------------全屏播放
    private ConstraintLayout clDrawerLayout;
    /**
     * Handles full-screen video by swapping views. Entering removes webView from its parent and
     * shows the video view in video_view; leaving clears video_view and adds webView to
     * publicweb_parent. myView guards the exit, so a hide without a matching show does nothing.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        private View myView = null;
        /**
         * 视频播放相关的方法
         **/
        //监听网页进度变化
        @Override
        public void onProgressChanged(WebView view, int i) {
            super.onProgressChanged(view, i);

        }

        //用于播放全屏时候的视图处理
        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            //进入全屏的时候

            ((ViewGroup) webView.getParent()).removeView(webView);

            video_view.addView(view);
            video_view.setVisibility(View.VISIBLE);

            myView = view;

            setFullScreen();//设置全屏的相关属性
        }

        // 推出全屏时候触发
        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            if (myView == null) return;
            video_view.removeAllViews();
            publicweb_parent.addView(webView);
            video_view.setVisibility(View.GONE);
            myView = null;
            quitFullScreen();
        }

        // 文件选择不做处理，直接消费
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true claims the chooser without ever calling filePathCallback.
            return true;
        }

    };

    private void setFullScreen() {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Clears FLAG_FULLSCREEN through the window attributes and also clears FLAG_LAYOUT_NO_LIMITS,
     * undoing setFullScreen.
     */
    private void quitFullScreen() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
    /**
     * Multiple picks come from ClipData and a single pick from the data string, and the data
     * string replaces the ClipData list when both exist. Two clip items give a two-element array
     * only when getDataString is null. A cancel or a missing intent delivers null, and the
     * callback is then cleared.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * On API 23 and above it asks for transient music focus up to 10 times, stopping at the first
     * grant and setting MainApplication.isPlayer to false. If all 10 attempts fail, isPlayer stays
     * true; on older versions nothing happens.
     */
    public void killMusic() {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int result;
                int count = 0;
                do {
                    result = audioManager.requestAudioFocus(adfocusChangeListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);//requesting audio focus
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        Log.d("AudioManager", "I get Audio right: ");
                        MainApplication.isPlayer = false;
                        break;
                    }
                    count++;
                } while (count < 10);//call 10 (which is arbitrary number) times until it gets the audio focus....
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("Music onKeyDown", String.valueOf(MainApplication.isPlayer));
        // While audio is marked as playing, back takes focus and finishes the screen;
        // super.onKeyDown still runs afterwards as well.
        if (keyCode == KeyEvent.KEYCODE_BACK && MainApplication.isPlayer) {
            killMusic();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void DestroyActivity() {
        finish();
    }

    public void SetStatusBarBgColor(String color) {

    }

    public void SetStatusBarStyle(String style, Integer isSetHeight) {

    }

    /**
     * Loads drawer HTML the same way loadPage does, then applies options; empty strings keep the
     * current settings. Speed, in ms, sets ViewDragHelper's static max settle duration, so it
     * applies to every drawer using that helper. BgColor is hex without #, so 000000 becomes
     * #000000 for the scrim. Any non-empty IsFull makes the panel fill the screen.
     */
    public void Drawer(String url,String getDrawerFunc,String IsFull,String Speed,String BgColor) {
        drawerUrl=url;
        String pageCache=(String) Utils.getCookieInfo(this,"app_template","html"+url.replace("-","1"),Utils.Type.String);
        if("".equals(pageCache)){
            pageCache=WebUtils.getLocalPageInfo(this, url);
        }
        String webUrl="file://"+getExternalFilesDir(null).getPath() + "/Web/";
        wvPublicDrawer.loadDataWithBaseURL(webUrl,pageCache, "text/html", "UTF-8", "");

        if(!"".equals(Speed)) {
            ViewDragHelper.MAX_SETTLE_DURATION=Integer.parseInt(Speed);
        }
        if(!"".equals(BgColor)) {
            // The # is added here, so a value that already starts with # makes parseColor throw
            // IllegalArgumentException.
            publicwebDrawer.setScrimColor(Color.parseColor("#"+BgColor));
        }
        if("".equals(IsFull)){

        }else{
            ViewGroup.LayoutParams _Layout = clDrawerLayout.getLayoutParams();
            _Layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
            _Layout.height = ViewGroup.LayoutParams.MATCH_PARENT;
            clDrawerLayout.setLayoutParams(_Layout);
        }

        publicwebDrawer.openDrawer(Gravity.START);
    }

    public void DrawerBack() {
        if(publicwebDrawer.isOpen()){
            publicwebDrawer.closeDrawers();
        }
    }
    /**
     * Outside taps dismiss the popup only when isReset is "1"; "0" or any other value keeps it
     * open until its own button closes it. btnBgColor, given without #, also colors the shadow
     * behind the popup.
     */
    public void ShowPop(String title,String isReset,String content,String btnTitle,String btnBgColor){
        boolean isSetTouchOut=false;
        if(!"0".equals(isReset)){
            if("1".equals(isReset)){
                isSetTouchOut=true;
            }
        }
        new XPopup.Builder(this)
                .dismissOnTouchOutside(isSetTouchOut)
                .shadowBgColor(Color.parseColor("#"+btnBgColor))
                .asCustom(new CustomPopup(this, title, isReset, content, btnTitle, btnBgColor)).show();
    }

    /**
     * method is a JSON string with a MethodName key. A parse failure keeps the previous name but
     * still registers the sensor. Readings arrive at SENSOR_DELAY_UI through the listener built in
     * onCreate.
     */
    public void OpenGyro(@NonNull String method) {
        try {
            JSONObject webData = new JSONObject(method);
            finalMethodName = webData.getString("MethodName");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 获取传感器管理器的实例
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // 获取加速度传感器
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if(sensorManager != null && sensor != null && sensorEventListener!=null ){
            sensorManager.registerListener(sensorEventListener, sensor, sensorManager.SENSOR_DELAY_UI);// 为传感器注册监听器
        }
    }

    /**
     * Called from onDestroy. It does nothing if OpenGyro never ran, because sensorManager and
     * sensor are still null.
     */
    public void unregister() {
        if (sensorManager != null && sensor!=null && sensorEventListener !=null) {
            sensorManager.unregisterListener(sensorEventListener, sensor);
        }
    }
}
