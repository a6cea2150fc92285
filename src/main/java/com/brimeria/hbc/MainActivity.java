/*
 * Runs the app's main screen: a bottom tab bar built from a cached JSON array of tab descriptors,
 * where each tab is backed by a web fragment placed in one of four stacked FrameLayouts, plus a
 * left drawer WebView that shows pages on request. onCreate wires the views, builds fragments and
 * tabs from the cached list, and then, when online, starts a background task. That task refreshes
 * the cached tab list, jump pages and system settings, and these are read on the next launch. The
 * system settings either raise a notice dialog or start per-file downloads into the external "Web"
 * directory, each gated by a stored version number. Selection state (selectIndex, selectImgView,
 * selectTextView) and bottomData are shared between addTab and setItemSelected, and the static
 * fields of MainApplication carry the current URL and pending jumps.
 */
package com.brimeria.hbc;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.gyf.immersionbar.ImmersionBar;
import com.brimeria.hbc.api.DBAPPSetInfoList;
import com.brimeria.hbc.api.DBGotoPages;
import com.brimeria.hbc.api.DBSystemSetDetail;
import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.tool.ActivityCollector;
import com.brimeria.hbc.tool.CustomPopup;
import com.brimeria.hbc.tool.Function;
import com.brimeria.hbc.tool.Utils;
import com.brimeria.hbc.tool.WebUtils;
import com.brimeria.hbc.tool.drawerUtils.DrawerLayout;
import com.brimeria.hbc.tool.drawerUtils.ViewDragHelper;
import com.brimeria.hbc.web.LocalWebFragment;
import com.brimeria.hbc.web.PublicWeb;
import com.brimeria.hbc.web.ThirdpartyFragment;
import com.brimeria.hbc.web.WebFragmentFunction;
import com.hjq.toast.ToastUtils;
import com.lxj.xpopup.XPopup;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private LinearLayout bottom_nl;
    /**
     * Holds one fragment per tab, appended in tab order, so index i here matches index i in
     * bottomData and the value of MainApplication.Index read in onRestart.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private WebView wvMainDrawer;
    private DrawerLayout mainWebDrawer;

    /**
     * Holds one container per tab index from 0 to 3; a tab click shows exactly one of them. A
     * fifth or later tab gets a fragment but no container.
     */
    private FrameLayout content;
    private FrameLayout content2;
    private FrameLayout content3;
    private FrameLayout content4;

    private ConstraintLayout clDrawerLayout;

    /**
     * Holds the tab descriptors parsed in requestInfo; the keys read are Url, Icon, Icon1,
     * TextInfo, TextColor, TextColorSelect and, for the first entry only, BgColor.
     */
    private JSONArray bottomData;

    /**
     * Holds the currently selected tab's views, so its icon and text color can be reverted when
     * another tab is chosen; both are null until the first tab is set up.
     */
    private ImageView selectImgView;
    private TextView selectTextView;
    private int selectIndex = 0;

    /**
     * Holds the last page passed to Drawer, which the drawer's onPageFinished hands to the update
     * check.
     */
    private String drawerUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ImmersionBar.with(MainActivity.this).statusBarColor(R.color.white).statusBarDarkFont(true, 0.2f).fitsSystemWindows(true).init();
        ActivityCollector.addActivity(this);

        // initView must run first because addTab inflates into bottom_nl; checkScheme runs last so
        // a pending jump opens on top of the finished main screen.
        initView();
        requestInfo();

        checkScheme();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void checkScheme(){
        // A non-empty scheme map means a pending link; its "id" entry becomes the URL. The map is
        // cleared before launching PublicWeb so the same link is not opened again later.
        if(MainApplication.getscheme().size() > 0){
            String url = (String) MainApplication.getscheme().get("id");
            MainApplication.getscheme().clear();

            Intent intent = new Intent();
            intent.setClass(MainActivity.this, PublicWeb.class);
            intent.putExtra("Jump",1);
            intent.putExtra("Url",url);
            startActivity(intent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Clears the application's first-run flag on the first focus gain; nothing else in this
        // class reads it.
        if(hasFocus && MainApplication.isFirst){
            MainApplication.isFirst = false;
        }
    }

    private void initSDK(){
        QbSdk.initX5Environment(this, null);
    }

    protected void initView(){
        content = (FrameLayout) findViewById(R.id.content);
        content2 = (FrameLayout) findViewById(R.id.content2);
        content3 = (FrameLayout) findViewById(R.id.content3);
        content4 = (FrameLayout) findViewById(R.id.content4);

        bottom_nl = (LinearLayout) findViewById(R.id.bottom_nl);

        mainWebDrawer = (DrawerLayout)findViewById(R.id.drawerLayout);
        clDrawerLayout = (ConstraintLayout)findViewById(R.id.main_drawer_layout);
        wvMainDrawer = (WebView)findViewById(R.id.wv_main_drawer);

        // locked closed: the drawer only opens from code
        mainWebDrawer.setDrawerLockMode(1);

        // The drawer pages get JavaScript, DOM storage and geolocation. File access is on, but
        // pages loaded from file URLs may not read other files or other origins.
        wvMainDrawer.setVerticalScrollBarEnabled(false);
        wvMainDrawer.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        wvMainDrawer.getSettings().setDefaultTextEncodingName("UTF-8");
        wvMainDrawer.getSettings().setLoadWithOverviewMode(true);
        wvMainDrawer.getSettings().setUseWideViewPort(true);
        wvMainDrawer.getSettings().setJavaScriptEnabled(true);
        wvMainDrawer.getSettings().setGeolocationEnabled(true);
        wvMainDrawer.getSettings().setDomStorageEnabled(true);
        wvMainDrawer.getSettings().setAllowUniversalAccessFromFileURLs(false);
        wvMainDrawer.getSettings().setAllowFileAccess(true);
        wvMainDrawer.getSettings().setAllowFileAccessFromFileURLs(false);
        wvMainDrawer.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        WebFragmentFunction function = new WebFragmentFunction(this,MainActivity.this,wvMainDrawer);
        // Exposes a WebFragmentFunction bound to this activity and the drawer view to drawer page
        // scripts under the name "Func".
        wvMainDrawer.addJavascriptInterface(function,"Func");
        wvMainDrawer.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After every drawer page load, WebUtils.UpdatePage gets the page last passed to
                // Drawer and the drawer module version.
                WebUtils.UpdatePage(MainActivity.this,wvMainDrawer,drawerUrl,MainApplication.DRAWER_MODULE_VERSION);
            }

        });

    }

    protected void requestInfo(){

        // Stays empty if the test JSON fails to parse; new JSONArray("") then throws, and no tabs
        // are built.
        String AppInfoList = "";

        // When the stored userId equals "31", the tabs come from the "data" field of the local
        // text resource AppInfoListTest instead of the cached list.
        if("31".equals(Utils.getCookieInfo(MainActivity.this, "user_data", "userId", Utils.Type.String))){
            String content = Function.GetTxtContent(MainActivity.this,"AppInfoListTest");
            try {
                JSONObject jsonObject = new JSONObject(content);
                AppInfoList = jsonObject.getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            AppInfoList = (String) Utils.getCookieInfo(MainActivity.this, "\u6d77\u6ee8\u57ce", "AppInfoList", Utils.Type.String);
        }

        try{
            bottomData = new JSONArray(AppInfoList);
            // Each entry yields one fragment and one tab, in order. The bar color is the first
            // entry's BgColor given without '#', so "FFFFFF" becomes "#FFFFFF". A JSONException on
            // any entry stops the loop, and the earlier tabs remain.
            for(int i = 0; i < bottomData.length(); i++){
                JSONObject jsonObject = bottomData.getJSONObject(i);
                addFragment(i);
                addTab(jsonObject,i);
                if(i ==0){
                    bottom_nl.setBackgroundColor(Color.parseColor("#"+jsonObject.getString("BgColor")));
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        // Refreshes only when a connection exists. The results are written to preferences for the
        // next launch, and the tabs already built here are not rebuilt.
        if(Function.isNetConnected(MainActivity.this)){
            // A single task runs all three requests; the caller-runs policy makes the calling
            // thread run the task if the queue is full.
            new ThreadPoolExecutor(5, 10, 3, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(100),
                    new ThreadPoolExecutor.CallerRunsPolicy()).execute(()->{

                        new DBAPPSetInfoList(MainActivity.this).get((code, message, data) -> {
                            // Stores the tab list only on code "1" and never for userId "31",
                            // whose tabs come from the local test resource instead.
                            if("1".equals(code) && !"31".equals(Utils.getCookieInfo(MainActivity.this, "user_data", "userId", Utils.Type.String))){
                                Utils.putCookieInfo(MainActivity.this, "\u6d77\u6ee8\u57ce", "AppInfoList", data);
                            }
                        });

                        new DBGotoPages(this).get((code1, message1, data1) -> {
                            if("1".equals(code1)){
                                Utils.putCookieInfo(MainActivity.this, "\u6d77\u6ee8\u57ce", "GotoPages", data1);
                            }
                        });

                        updateSystem();

                    });

        }

    }

    /**
     * Fetches the system settings and caches them on code "1". AppStatus "1" shows a notice
     * dialog; any other status walks the PageSDK array and checks each module file for an update.
     */
    private void updateSystem(){
        DBSystemSetDetail dbSystemSetDetail = new DBSystemSetDetail(MainActivity.this);
        dbSystemSetDetail.get(new DBSystemSetDetail.Complete() {
            @Override
            public void Result(String code, String message, String data) {
                if("1".equals(code)){
                    Utils.putCookieInfo(MainActivity.this,"\u6d77\u6ee8\u57ce","SystemSet",data);
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        if("1".equals(jsonObject.getString("AppStatus"))){
                            String AppTitle = jsonObject.getString("AppTitle");
                            String AppInfo = jsonObject.getString("AppInfo");
                            String AppBtn1 = jsonObject.getString("AppBtn1");
                            String AppBtn2 = jsonObject.getString("AppBtn2");
                            String AppBtn1Url = jsonObject.getString("AppBtn1Url");

                            // The dialog is built through runOnUiThread, so it always appears on
                            // the main thread whichever thread delivers the result.
                            MainActivity.this.runOnUiThread(new Runnable(){

                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setTitle(AppTitle);
                                    builder.setMessage(AppInfo);
                                    builder.setIcon(R.mipmap.app_icon);
                                    builder.setCancelable(true);
                                    // The positive button opens AppBtn1Url in an external viewer
                                    // and finishes this activity. The dialog is cancelable, so
                                    // back or an outside touch only dismisses it.
                                    builder.setPositiveButton(AppBtn1, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Uri uri = Uri.parse(AppBtn1Url);
                                            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                    // The negative button is added only when AppBtn2 is non-empty,
                                    // and pressing it just dismisses the dialog.
                                    if(!"".equals(AppBtn2)) {
                                        builder.setNegativeButton(AppBtn2, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                    }
                                    builder.create().show();
                                }
                            });

                        }else{
                            // 更新系统模块
                            JSONArray arrayData = jsonObject.getJSONArray("PageSDK");
                            // Each PageSDK entry gives a subdirectory (Url), a download path, a
                            // file name and an integer version string.
                            for(int i = 0; i < arrayData.length(); i++){
                                JSONObject jsonObj = arrayData.getJSONObject(i);
                                whetherToUpdate(jsonObj.getString("Url"),jsonObj.getString("DownloadUrl"),jsonObj.getString("FileName"),jsonObj.getString("Version"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // 判断是否需要更新系统模块
    private void whetherToUpdate(String path,String downloadUrl,String fileName,String version){
        // The last installed version is kept per file name in the escaped preference file, and it
        // is written only after a successful download.
        int currentVersion = (int)Utils.getCookieInfo(MainActivity.this,"\u6d77\u6ee8\u57ce",fileName,Utils.Type.Int);
        File webDir = new File(getExternalFilesDir(null).getPath(),"Web");
        File rootDir = new File(getExternalFilesDir(null).getPath(),"Web/"+path);
        File htmlFile = new File(rootDir,fileName);
        // Canonical paths let any target resolving outside the Web directory, such as a path of
        // "../x", be skipped before anything is touched.
        if(!isInsideDir(webDir, htmlFile)){
            return;
        }
        // Downloads when the server version is newer or the file is gone. For example, stored 3
        // and server "4" downloads; stored 4 and server "4" downloads only if the file was
        // deleted.
        if(Integer.parseInt(version) > currentVersion || !htmlFile.exists()){
            ThreadPoolExecutor threadPoolExecutor_two = new ThreadPoolExecutor(5, 10, 1, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(100),
                    new ThreadPoolExecutor.CallerRunsPolicy());
            threadPoolExecutor_two.execute(() -> {
                if (!rootDir.exists()) {
                    rootDir.mkdirs();
                }

                // The old file is replaced by an empty one before the download. A failed download
                // therefore leaves an empty or partial file, but because the version is not
                // stored, the next check retries.
                if (htmlFile.exists()) {
                    htmlFile.delete();
                }

                try {
                    htmlFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                HttpURLConnection connection = null;
                BufferedReader reader = null;
                BufferedWriter writer = null;
                boolean downloaded = false;

                try {
                    // The parts are joined with no separators, so downloadUrl must carry its own
                    // slashes around the file name.
                    URL url = new URL(MainApplication.ServerUrl + downloadUrl + fileName);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    String type = htmlFile.getName();
                    // Takes the text after the last dot; a name with no dot yields the whole name
                    // and takes the text branch.
                    String imgType = type.substring(type.lastIndexOf(".") + 1);
                    // Images are decoded and re-encoded at quality 100, as PNG for "png" and JPEG
                    // for "jpg" or "jpeg". If decoding returns null, the file stays empty.
                    if ("png".equals(imgType) || "jpg".equals(imgType) || "jpeg".equals(imgType)) {
                        FileOutputStream outputStream = new FileOutputStream(htmlFile);
                        InputStream inputStream = connection.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                        Bitmap.CompressFormat format = "png".equals(imgType) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                        int quality = 100;

                        if (bitmap != null && bitmap.compress(format, quality, outputStream)) {
                            outputStream.close();
                            outputStream.flush();
                            bitmap.recycle();
                        }
                    } else {
                        // The text is copied line by line, with each line followed by "\n". CRLF
                        // endings become LF, a final newline is always present, and the platform
                        // default charset is used both ways.
                        InputStream inputStream = connection.getInputStream();
                        FileOutputStream outputStream = new FileOutputStream(htmlFile);
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        writer = new BufferedWriter(new OutputStreamWriter(outputStream));
                        String str = reader.readLine();
                        while (str != null) {
                            writer.write(str + "\n");
                            str = reader.readLine();
                        }
                    }
                    // Reached only when no IOException occurred. The version, for example "5"
                    // stored as int 5, is recorded in the finally block after disconnecting.
                    downloaded = true;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }

                        if (writer != null) {
                            writer.flush();
                            writer.close();
                        }

                        if (connection != null) {
                            connection.disconnect();
                            if (downloaded) {
                                Utils.putCookieInfo(MainActivity.this,"\u6d77\u6ee8\u57ce",fileName,Integer.parseInt(version));
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            });

        }
    }

    /**
     * Canonical paths resolve ".." and symlinks. The appended separator stops a sibling such as
     * "Web2" from matching "Web" as a prefix, and any IOException counts as outside.
     */
    private boolean isInsideDir(File baseDir, File file){
        try {
            String base = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Inflates one tab into bottom_nl. The first tab is marked selected without switching
     * containers, the other tabs load their unselected Icon from the Web directory, and a click on
     * the already selected tab is ignored.
     */
    private void addTab(JSONObject jsonObject,int index) throws JSONException {

        LinearLayout linearLayout1 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tab_layout, bottom_nl, false);

        ImageView ivImg = (ImageView) linearLayout1.findViewById(R.id.tabImg);
        TextView tvTabTxt = (TextView) linearLayout1.findViewById(R.id.tabText);

        // Selecting index 0 here keeps the view state consistent with the initial selectIndex of
        // 0.
        if(index == 0){
            setItemSelected(index,ivImg,tvTabTxt,false);
        }else{
            if(!isDestroyed()){
                Glide.with(MainActivity.this).load("file://"+ getExternalFilesDir(null).getPath()+"/Web/" + jsonObject.getString("Icon")).into(ivImg);
            }
        }

        tvTabTxt.setText(jsonObject.getString("TextInfo"));

        linearLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectIndex != index){
                    setItemSelected(index,ivImg,tvTabTxt,true);
                }
            }
        });

        bottom_nl.addView(linearLayout1);
    }

    public void SetBadgeValue(String badgevalue,String color){

        Integer.parseInt(color);
    }

    public void ClearBadgeValue(String index){


    }

    /**
     * Resets MainApplication.Url to the first main URL. The new tab gets Icon1 and
     * TextColorSelect, the previous tab is reverted to Icon and TextColor, and the new tab becomes
     * the selection. Only on a click does it also switch the URL, the status bar color and the
     * visible container. Any exception, such as a missing key or an index past the end of
     * mainUrlList, is printed, and the steps already run stay in effect.
     */
    private void setItemSelected(int index,ImageView ivImg,TextView tvTabTxt,boolean isOnClick){
        try{
            if(MainApplication.mainUrlList.size() > 0){
                MainApplication.Url = MainApplication.mainUrlList.get(0);
            }

            if(!isDestroyed()) {
                Glide.with(MainActivity.this).load("file://" + getExternalFilesDir(null).getPath() + "/Web/" + bottomData.getJSONObject(index).getString("Icon1")).into(ivImg);
                tvTabTxt.setTextColor(Color.parseColor("#" + bottomData.getJSONObject(index).getString("TextColorSelect")));

                if (selectImgView != null) {
                    Glide.with(MainActivity.this).load("file://" + getExternalFilesDir(null).getPath() + "/Web/" + bottomData.getJSONObject(selectIndex).getString("Icon")).into(selectImgView);
                    selectTextView.setTextColor(Color.parseColor("#" + bottomData.getJSONObject(selectIndex).getString("TextColor")));
                }

                selectIndex = index;
                selectImgView = ivImg;
                selectTextView = tvTabTxt;

                if(isOnClick){
                    MainApplication.Url = MainApplication.mainUrlList.get(index);

                    // The status bar color is looked up by the tab's URL and given as hex without
                    // '#'; white is used when there is no entry.
                    String status_bg = (String) MainApplication.mainStatusBg.get(MainApplication.Url);
                    if(status_bg != null){
                        ImmersionBar.with(MainActivity.this).statusBarColor("#"+status_bg).init();
                    }else{
                        ImmersionBar.with(MainActivity.this).statusBarColor(R.color.white).init();
                    }

                    // An index above 3 leaves the containers unchanged.
                    switch (index){
                        case 0:
                            content.setVisibility(View.VISIBLE);
                            content2.setVisibility(View.GONE);
                            content3.setVisibility(View.GONE);
                            content4.setVisibility(View.GONE);

                            break;
                        case 1:
                            content.setVisibility(View.GONE);
                            content2.setVisibility(View.VISIBLE);
                            content3.setVisibility(View.GONE);
                            content4.setVisibility(View.GONE);

                            break;
                        case 2:
                            content.setVisibility(View.GONE);
                            content2.setVisibility(View.GONE);
                            content3.setVisibility(View.VISIBLE);
                            content4.setVisibility(View.GONE);

                            break;
                        case 3:
                            content.setVisibility(View.GONE);
                            content2.setVisibility(View.GONE);
                            content3.setVisibility(View.GONE);
                            content4.setVisibility(View.VISIBLE);

                            break;
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }
    
    /**
     * URLs starting with "http" get a ThirdpartyFragment with the URL set directly. Others get a
     * LocalWebFragment with the URL in its arguments and a one-based tabbar_index, so index 0
     * becomes 1. The fragment is listed before the transaction so fragments.get(index) finds it.
     */
    private void addFragment(int index) throws JSONException {

        String url = bottomData.getJSONObject(index).getString("Url");

        if(url.startsWith("http")){
            ThirdpartyFragment fragment = ThirdpartyFragment.newInstance();
            fragment.Url = url;
            fragments.add(fragment);
        }else{
            LocalWebFragment fragment = LocalWebFragment.newInstance();
            fragment.tabbar_index = index + 1;
            fragments.add(fragment);
            Bundle bundle = new Bundle();
            bundle.putString("Url", url);
            fragment.setArguments(bundle);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if(index == 0){
            transaction.replace(R.id.content, fragments.get(index));
        }else if(index == 1){
            transaction.replace(R.id.content2, fragments.get(index));
        }else if(index == 2){
            transaction.replace(R.id.content3, fragments.get(index));
        }else if(index == 3){
            transaction.replace(R.id.content4, fragments.get(index));
        }

        // State-loss-tolerant commit, so building tabs never throws if the activity state was
        // already saved. For index 4 or above, the transaction is empty.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Returns the type followed by the current milliseconds, or the milliseconds alone for null;
     * for example, "img" at 1000 ms gives "img1000".
     */
    private String buildTransaction(final String type){
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    // 扫码回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that are not scans, and those go to the
        // superclass. A scan with no contents shows a cancel toast; otherwise the text is stored
        // under user_data as ScanContent.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if(result.getContents() == null) {
                ToastUtils.show("取消扫描");
            } else {
                Utils.putCookieInfo(MainActivity.this, "user_data","ScanContent", result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A value other than -1 puts that fragment back into the first container, whatever its own
        // index, and is reset so this happens once per request.
        if(MainApplication.Index != -1){
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragments.get(MainApplication.Index)).commitAllowingStateLoss();
            MainApplication.Index = -1;
        }
    }

    /**
     * Holds the time of the last back press that showed the exit hint. A press at 0 ms shows the
     * hint, a press at 1500 ms exits, and a press at 2500 ms shows the hint again.
     */
    long exitTime = 0;
    @Override
    public void onBackPressed() {

        // An open drawer is closed first, and that press doesn't count toward the exit timing.
        if(mainWebDrawer.isOpen()){
            mainWebDrawer.closeDrawers();
        }else{
            if ((System.currentTimeMillis()-exitTime) > 2000) {
                ToastUtils.show("再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else {
                // Sends the user to the home screen before finishing, so the task is left rather
                // than returned through.
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(home);

                finish();
            }
        }

    }

    /**
     * Looks up cached HTML under app_template with the key "html" plus the page name with every
     * '-' replaced by '1', so "a-b" gives "htmla1b". When that is empty, it falls back to the
     * local page file. Each empty option string leaves that setting unchanged.
     */
    public void Drawer(String page,String style,String fullScreen, String time, String color){

        drawerUrl = page;
        String htmlTxt = (String)Utils.getCookieInfo(MainActivity.this,"app_template","html"+page.replace("-","1"), Utils.Type.String);
        if("".equals(htmlTxt)){
            // 读取本地前端资源文件
            htmlTxt = WebUtils.getLocalPageInfo(MainActivity.this,page);
        }
        String UrlPath = getExternalFilesDir(null).getPath() + "/Web/";

        // The base URL is the external Web directory, so relative links in the page resolve
        // against the downloaded module files.
        wvMainDrawer.loadDataWithBaseURL("file://"+UrlPath, htmlTxt, "text/html", "UTF-8","");

        if(!"".equals(time)){
            // MAX_SETTLE_DURATION is static, so this duration holds for every ViewDragHelper from
            // now on, not just this drawer.
            ViewDragHelper.MAX_SETTLE_DURATION = Integer.parseInt(time);
        }

        if(!"".equals(color)){
            mainWebDrawer.setScrimColor(Color.parseColor("#"+color));
        }

        // Any non-empty value makes the drawer fill the screen, and later calls never shrink it
        // back.
        if(!"".equals(fullScreen)) {
            ViewGroup.LayoutParams params = clDrawerLayout.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            clDrawerLayout.setLayoutParams(params);
        }

        mainWebDrawer.openDrawer(Gravity.START);
    }

    public void DrawerBack(){
        if(mainWebDrawer.isOpen()){
            mainWebDrawer.closeDrawers();
        }
    }

    /**
     * Zero saturation in a color matrix applied to the decor view's hardware layer renders the
     * whole window in grayscale, and it stays that way until the layer paint changes.
     */
    public void GrayStyle(){

        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0f);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        getWindow().getDecorView().setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }

    public void ShowPop(String title,String type,String content,String btn_content,String color){
        boolean boo = false;

        // Only type "1" allows the popup to be dismissed by touching outside it; every other value
        // keeps it open.
        if("0".equals(type)){
            boo = false;
        }else if("1".equals(type)){
            boo = true;
        }else{
            boo = false;
        }

        // The color is hex without '#' and sets the popup's shadow background; the same type and
        // color are also passed to CustomPopup.
        new XPopup.Builder(MainActivity.this).dismissOnTouchOutside(boo).shadowBgColor(Color.parseColor("#"+color)).asCustom(new CustomPopup(MainActivity.this,title,type,content,btn_content,color)).show();
    }

}
