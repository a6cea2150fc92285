/*
 * Hosts a mini app inside the host app. At top level it reuses or fetches a stored token, then
 * asks the server for the current package version. If the server version is newer, it downloads
 * and unzips the package before building up to four tab pages from the local MiniAppInfo.json;
 * otherwise it builds them straight from the files already on disk. Nested instances skip the
 * network and show the single page named by MainApplication.htmlUrl. OkHttp callbacks run off the
 * main thread, so view work is sent back through runOnUiThread or uiHandler message 1. Shared
 * state lives in MainApplication statics: miniAppLevel counts open instances and selects top-level
 * or nested behaviour, tabIndex tracks the visible tab, and the web view map receives JavaScript
 * calls for scan results and photos.
 */
package com.brimeria.hbc.miniApp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.brimeria.hbc.R;
import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.tool.CustomCaptureActivity;
import com.brimeria.hbc.tool.Function;
import com.brimeria.hbc.tool.Utils;
import com.hjq.toast.ToastUtils;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.qmuiteam.qmui.skin.QMUISkinManager;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiniAppMainActivity extends AppCompatActivity {
    @BindView(R.id.miniapp_operation_view)
    ConstraintLayout miniapp_operation_view;//miniapp界面操作部分

    /**
     * Tab containers: addFragment places tabs 0 to 3 into content through content4, and
     * setItemSelected makes exactly one of those four visible.
     */
    @BindView(R.id.content)
    FrameLayout content;
    @BindView(R.id.content2)
    FrameLayout content2;
    @BindView(R.id.content3)
    FrameLayout content3;
    @BindView(R.id.content4)
    FrameLayout content4;
    @BindView(R.id.content5)
    FrameLayout content5;
    /**
     * Tab bar that addTab fills with one item per entry of bottomData; it is visible only in the
     * top-level instance.
     */
    @BindView(R.id.bottom_nl)
    LinearLayout bottom_nl;

    public WindowManager.LayoutParams layoutParams;

    /**
     * The "data" array of MiniAppInfo.json, one object per tab; setItemSelected reads each tab's
     * icon and colour keys by position.
     */
    private JSONArray bottomData;
    /**
     * Whole parsed MiniAppInfo.json; besides "data", each page Url is a key whose value is JSON
     * text holding that page's bar and title styling.
     */
    private JSONObject pageInfo;
    /**
     * Position of the currently highlighted tab; setItemSelected reads it as the previous tab
     * before overwriting it.
     */
    private int selectIndex = 0;
    /**
     * Views of the highlighted tab, kept so the next selection can restore them to normal style;
     * null until the first selection.
     */
    private ImageView selectImgView;
    private TextView selectTextView;
    /**
     * Tab fragments in tab order, so a position here matches the same position in bottomData.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Holds the Url of the tab most recently handled by addFragment.
     */
    private String Url;
    private File imageFile;

    /**
     * Tab page Urls collected in tab order by addFragment.
     */
    private List<String> urlList = new ArrayList<>();

    /**
     * Counts accelerometer events above the threshold; one vigorous shake can produce several
     * events and so add more than one.
     */
    private int shakeNum = 0;//摇动次数

    //待保存的新版本信息，解压成功后写入
    private String newVerNum;
    /**
     * These are written to preferences only after extraction succeeds, so a failed download leaves
     * the old VerNo stored and the update is tried again on the next launch.
     */
    private int newVerNo;

    //获取小程序时使用
    private String tokenUrl = MainApplication.MiniAppServerUrl + "api/v1/users/gettoken";
    private String versionUrl = MainApplication.MiniAppServerUrl + "api/v1/projectversion/getcurrentver";

    //关闭
    @BindView(R.id.bt_close_miniapp)
    Button bt_close_miniapp;

    @BindView(R.id.bt_more_miniapp)
    Button bt_more_miniapp;

    //摇一摇
    private SensorManager sensorManager;
    private Sensor sensor;
    private SensorEventListener sensorEventListener;
    private Vibrator vibrator;

    /**
     * The handler is built on the thread that creates the activity, so message 1, sent from the
     * download callback once unpacking finishes, builds the tabs on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    requestInfo();
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View viewRoot = LayoutInflater.from(this).inflate(R.layout.mini_activity_main, null);
        // Views are bound against the inflated root before it becomes the content view, so the
        // @BindView fields are ready for the code below.
        ButterKnife.bind(this, viewRoot);
        setContentView(viewRoot);

        MiniActivityCollector.addActivity(this);

        int statusBarHeight = getStatusBarHeight();
        ConstraintLayout.LayoutParams lp_miniapp_operation = (ConstraintLayout.LayoutParams) miniapp_operation_view.getLayoutParams();

        // The top margin equals the status bar height, so the close and more buttons sit just
        // below the status bar.
        lp_miniapp_operation.setMargins(0, statusBarHeight, 10, 0);

        miniapp_operation_view.setLayoutParams(lp_miniapp_operation);

        // The level is raised before the check below, so the first instance sees 1 and any mini
        // app opened from it sees 2 or more.
        MainApplication.miniAppLevel++;
        MainApplication.miniAppOpenCount++;

        if (1 == MainApplication.miniAppLevel) {
            bottom_nl.setVisibility(View.VISIBLE);

            String tokenTime = (String) Utils.getCookieInfo(MiniAppMainActivity.this, MainApplication.MiniAppName, "tokenTime", Utils.Type.String);
            String token = (String) Utils.getCookieInfo(MiniAppMainActivity.this, MainApplication.MiniAppName, "Token", Utils.Type.String);

            // A fresh token is fetched when none is stored, or when Utils.dateDiff reports 2 or
            // more for the stored time. Otherwise the stored token is used and the flow goes
            // straight to the version check.
            if ("".equals(token)) {
                getToken();
            } else if (2 <= Utils.dateDiff(tokenTime, 0)) {
                getToken();
            } else {
                getVersionName();
            }
        } else {
            // Nested instance: no tab bar and no network calls; its single page is read from the
            // files already on disk.
            bottom_nl.setVisibility(View.GONE);
            requestPageInfo();
        }


        bt_close_miniapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing only sends the task to the background, so the activity and its pages
                // stay alive.
                moveTaskToBack(true);
            }
        });

        bt_more_miniapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBottomSheet();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
                ToastUtils.show("取消扫描");
            } else {
                //扫描结果，作为字符串字面量传给js
                doMiniWebJs("GetScanQR(" + JSONObject.quote(result.getContents()) + ")");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MainApplication.miniAppLevel--;
        // The level goes back down here, so the next mini app launched decides top-level or nested
        // behaviour from the correct count.
        MiniActivityCollector.removeActivity(this);

        // Does nothing when miniAppShake was never called, because the sensor fields are still
        // null.
        unShakeRegister();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the top-level instance also moves its task to the
        // background, while a nested instance calls finish.
        if (1 == MainApplication.miniAppLevel) {
            moveTaskToBack(true);
        } else {
            finish();
        }

    }


    /**
     * Signs the credential JSON with Function.dataSign, passing the list of field names. The
     * result is URL-encoded into the value parameter. On success the token and the time it was
     * fetched are stored under MiniAppName, then the chain continues with getVersionName. Any
     * failure only shows a toast and stops the chain, so no tabs appear.
     */
    public void getToken() {

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("AppId", "YOUR_APP_ID");
            jsonObject.put("AppSecret", "YOUR_APP_SECRET");
            // If signing or encoding throws, the error is printed and the request is still sent,
            // without the value parameter.
            String value = Function.dataSign(jsonObject.toString(), "AppId,AppSecret", this);
            tokenUrl += "?value=" + URLEncoder.encode(value, "utf-8");
        } catch (Exception ke) {
            ke.printStackTrace();
        }

        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(tokenUrl)
                .build();
        final Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                ToastUtils.show("请求错误");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String jsonData = null;
                    try {
                        jsonData = response.body().string();
                        JSONObject object1 = new JSONObject(jsonData);
                        // The envelope's "data" field holds JSON text, which is parsed a second
                        // time to reach Token.
                        String jsonData2 = Function.getValueFromJson(object1, "data");

                        JSONObject object2 = new JSONObject(jsonData2);

                        // Minute-precision time in this format is what onCreate later passes to
                        // Utils.dateDiff to decide when to refresh.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                        Date date = new Date(System.currentTimeMillis());
                        String tokenTime = formatter.format(date);

                        Utils.putCookieInfo(MiniAppMainActivity.this, MainApplication.MiniAppName, "tokenTime", tokenTime);
                        Utils.putCookieInfo(MiniAppMainActivity.this, MainApplication.MiniAppName, "Token", object2.get("Token"));

                        getVersionName();
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                } else {
                    ToastUtils.show("请求错误");
                }
            }
        });
    }


    /**
     * Sends the project id, app id and stored token, then compares the server's VerNo with the
     * stored VerNo. For example, stored 3 and server 4 starts a download; server 3 with stored 3
     * builds the tabs from the local files. Network or HTTP failures show a toast; JSON errors are
     * only printed.
     */
    public void getVersionName() {

        //获取小程序版本，有新版本则下载，否则读取保存在本地的json并在界面中显示出来
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("ProjectId", MainApplication.MiniAppId);
            jsonObject.put("AppId", "YOUR_APP_ID");

            Object token = Utils.getCookieInfo(this, MainApplication.MiniAppName, "Token", Utils.Type.String);

            jsonObject.put("Token", token);

            String value = Function.dataSign(jsonObject.toString(), "ProjectId,AppId,AppSecret", this);

            versionUrl += "?value=" + URLEncoder.encode(value, "utf-8");
        } catch (Exception ke) {
            ke.printStackTrace();
        }

        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(versionUrl)
                .build();
        final Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                ToastUtils.show("请求错误");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String jsonData = null;
                    try {
                        jsonData = response.body().string();
                        JSONObject object1 = new JSONObject(jsonData);
                        String jsonData2 = Function.getValueFromJson(object1, "data");

                        JSONObject object2 = new JSONObject(jsonData2);

                        String FilePath = object2.getString("FilePath");
                        String VerNum = object2.getString("VerNum");
                        int VerNo = object2.getInt("VerNo");

                        int localVerNo = (Integer) Utils.getCookieInfo(MiniAppMainActivity.this, MainApplication.MiniAppName, "VerNo", Utils.Type.Int);

                        //判断本地文件与下载的文件版本号，下载更新
                        if (VerNo > localVerNo) {
                            //下载更新
                            newVerNum = VerNum;
                            newVerNo = VerNo;

                            // enqueue makes downLoadZip return at once, so the bundled asset copy
                            // below runs while the download is still in progress; both write under
                            // files/MiniApp/.
                            downLoadZip(MiniAppMainActivity.this, FilePath);

                            String path1 = MiniAppMainActivity.this.getExternalFilesDir(null).getPath() + "/MiniApp/";

                            copyAssetsFiles("MiniApp", path1);
                        } else {
                            //需要运行在UI线程中
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    requestInfo();
                                }
                            });
                        }
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                } else {
                    ToastUtils.show("请求错误");
                }
            }
        });
    }


    /**
     * Streams the response body in 2048-byte chunks to <MiniAppId>.zip in the MiniApp folder,
     * creating the folder first if needed, then unpacks it with zip. On success it deletes the
     * archive, stores the pending version and posts message 1 to build the tabs. On failure it
     * only logs, and no UI is built.
     */
    public void downLoadZip(final Context context, String url) {

        Request request = new Request.Builder().url(url).build();
        OkHttpClient okHttpClient = new OkHttpClient();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //下载失败
                Log.d("zipDownLoad", "下载失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    //下载成功
                    //下载的文件转化为流，然后写入本地文件
                    InputStream is = response.body().byteStream();
                    File file = null;
                    FileOutputStream fos = null;
                    String fileName = MainApplication.MiniAppId + ".zip";
                    String path1 = context.getExternalFilesDir(null).getPath() + "/MiniApp/";
                    File fileDir = new File(path1);//文件目录
                    if (!fileDir.exists()) {
                        fileDir.mkdirs();//不存在则创建多级文件目录
                    }
                    file = new File(path1, fileName);
                    try {
                        fos = new FileOutputStream(file);
                        byte[] b = new byte[2048];
                        int len;
                        while ((len = is.read(b)) != -1) {
                            fos.write(b, 0, len);
                        }
                        fos.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.d("zipDownLoad", "文件下载成功");

                    String path2 = context.getExternalFilesDir(null).getPath() + "/MiniApp/" + MainApplication.MiniAppId + ".zip";

                    boolean res = false;
                    try {
                        // path2 is the same file the loop above just wrote.
                        res = zip(MiniAppMainActivity.this, path2);
                    } catch (ZipException e) {
                        e.printStackTrace();
                    }

                    // The version is stored only after extraction succeeds, which keeps the stored
                    // VerNo in step with the files on disk.
                    if (res) {
                        File zipFile = new File(path2);
                        zipFile.delete();

                        Utils.putCookieInfo(MiniAppMainActivity.this, MainApplication.MiniAppName, "VerNum", newVerNum);
                        Utils.putCookieInfo(MiniAppMainActivity.this, MainApplication.MiniAppName, "VerNo", newVerNo);

                        Message message = new Message();
                        message.what = 1;
                        uiHandler.sendMessage(message);
                    }
                }
            }
        });
    }

    /**
     * A missing or unreadable file gives an empty string, which JSONObject rejects; the exception
     * is printed and no tabs are built. pageInfo must be set before the loop, because addFragment
     * looks up each tab's page styling in it.
     */
    public void requestInfo() {

        String res = readLocalJson(this);

        try {

            if (res == null) {
                res = "";
            }

            JSONObject object = new JSONObject(res);

            //保存页面信息
            pageInfo = new JSONObject(res);

            String bottomData1 = object.getString("data");

            bottomData = new JSONArray(bottomData1);

            for (int i = 0; i < bottomData.length(); i++) {
                JSONObject object1 = bottomData.getJSONObject(i);
                // Each tab's fragment is created before its tab item. addTab for index 0
                // immediately highlights the tab using bottomData.
                addFragment(object1, i);
                addTab(object1, i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one page in content. Its styling comes from the root key equal to
     * MainApplication.htmlUrl, whose value is JSON text with the five style fields copied into the
     * Bundle. The fragment's "Url" argument is MiniAppId and "main" is set to "2".
     */
    public void requestPageInfo() {
        MiniAppFragment miniAppFragment = MiniAppFragment.newInstance();
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.content, miniAppFragment);
        trans.commitAllowingStateLoss();

        try {
            String res = readLocalJson(this);

            if (res == null) {
                res = "";
            }

            JSONObject obj1 = new JSONObject(res);

            JSONObject obj2 = obj1;

            pageInfo = obj2;

            String url = MainApplication.htmlUrl;
            String page1 = obj2.getString(url);
            JSONObject obj3 = new JSONObject(page1);

            Bundle bundle = new Bundle();

            bundle.putString("Url", MainApplication.MiniAppId);
            bundle.putString("main", "2");
            bundle.putString("preferredStatusBarStyle", obj3.getString("preferredStatusBarStyle"));
            bundle.putString("title", obj3.getString("title"));
            bundle.putString("navBarStype", obj3.getString("navBarStype"));
            bundle.putString("navBackColor", obj3.getString("navBackColor"));
            bundle.putString("titleColor", obj3.getString("titleColor"));
            miniAppFragment.setArguments(bundle);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates one tab_layout item without attaching it, then appends it to the bar. Tab 0 is
     * highlighted with isAdd false, which changes only styling and selection state; the other tabs
     * load their IconNoamal image from the unpacked package folder.
     */
    private void addTab(JSONObject jsonData, final int index) throws JSONException {
        //多个item布局
        final LinearLayout item = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tab_layout, this.bottom_nl, false);
        final ImageView tabImg = item.findViewById(R.id.tabImg);
        final TextView tabText = item.findViewById(R.id.tabText);
        if (index == 0) {
            setItemSelected(index, tabImg, tabText, false);
        } else {
            if (!isDestroyed()) {
                String iconPath = "file://" + getExternalFilesDir(null).getPath() + "/MiniApp/" + MainApplication.MiniAppId + "/" + jsonData.getString("IconNoamal");
                Glide.with(this).load(iconPath).into(tabImg);
            }
        }

        // Colours are stored as hex without the leading '#', so "FFFFFF" becomes "#FFFFFF". Each
        // call sets the whole bar's background, so the last tab's BgColor is the one that stays.
        this.bottom_nl.setBackgroundColor(Color.parseColor("#" + jsonData.getString("BgColor")));
        tabText.setText(jsonData.getString("TextInfo"));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already selected does nothing.
                if (selectIndex != index) {
                    setItemSelected(index, tabImg, tabText, true);
                }
            }
        });
        bottom_nl.addView(item);
    }


    /**
     * Highlights the tab at index with IconSelected and TextColorSelect. The previously selected
     * views are restored to IconNoamal and TextColorNormal using the old selectIndex, which is why
     * the reset happens before the fields are reassigned. When isAdd is true, indexes 0 to 3 also
     * show the matching container and record MainApplication.tabIndex; any higher index changes
     * styling only. All exceptions are caught and printed.
     */
    private void setItemSelected(int index, ImageView iv, TextView tv, boolean isAdd) {

        try {
            // Glide cannot start a load for a destroyed activity, so nothing is done once the
            // activity is gone.
            if (!isDestroyed()) {

                String path = "file://" + getExternalFilesDir(null).getPath() + "/MiniApp/" + MainApplication.MiniAppId + "/" + bottomData.getJSONObject(index).getString("IconSelected");

                Glide.with(this).load(path).into(iv);
                tv.setTextColor(Color.parseColor("#" + bottomData.getJSONObject(index).getString("TextColorSelect")));
                if (selectImgView != null) {
                    String path1 = "file://" + getExternalFilesDir(null).getPath() + "/MiniApp/" + MainApplication.MiniAppId + "/" + bottomData.getJSONObject(selectIndex).getString("IconNoamal");

                    Glide.with(MiniAppMainActivity.this).load(path1).into(selectImgView);

                    selectTextView.setTextColor(Color.parseColor("#" + bottomData.getJSONObject(selectIndex).getString("TextColorNormal")));
                }
                selectIndex = index;
                selectImgView = iv;
                selectTextView = tv;

                if (isAdd) {
                    if (index == 0) {
                        content.setVisibility(View.VISIBLE);
                        content2.setVisibility(View.GONE);
                        content3.setVisibility(View.GONE);
                        content4.setVisibility(View.GONE);

                        MainApplication.tabIndex = index;

                    } else if (index == 1) {
                        content.setVisibility(View.GONE);
                        content2.setVisibility(View.VISIBLE);
                        content3.setVisibility(View.GONE);
                        content4.setVisibility(View.GONE);

                        MainApplication.tabIndex = index;

                    } else if (index == 2) {
                        content.setVisibility(View.GONE);
                        content2.setVisibility(View.GONE);
                        content3.setVisibility(View.VISIBLE);
                        content4.setVisibility(View.GONE);

                        MainApplication.tabIndex = index;

                    } else if (index == 3) {
                        content.setVisibility(View.GONE);
                        content2.setVisibility(View.GONE);
                        content3.setVisibility(View.GONE);
                        content4.setVisibility(View.VISIBLE);

                        MainApplication.tabIndex = index;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the fragment for one tab. tabbar_index is 1-based, so tab 0 gets 1. The tab's Url
     * selects its styling JSON from pageInfo and is passed on as the "Url" argument. Tabs beyond
     * index 3 are still created and listed, but the transaction adds nothing for them.
     */
    private void addFragment(JSONObject object, int index) throws JSONException {
        MiniAppFragment webFragment = MiniAppFragment.newInstance();
        webFragment.tabbar_index = index + 1;
        fragments.add(webFragment);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Url = object.getString("Url");
        urlList.add(Url);

        String page1 = pageInfo.getString(Url);
        JSONObject obj3 = new JSONObject(page1);

        Bundle bundle = new Bundle();
        bundle.putString("Url", Url);
        bundle.putString("preferredStatusBarStyle", obj3.getString("preferredStatusBarStyle"));
        bundle.putString("title", obj3.getString("title"));
        bundle.putString("navBarStype", obj3.getString("navBarStype"));
        bundle.putString("navBackColor", obj3.getString("navBackColor"));
        bundle.putString("titleColor", obj3.getString("titleColor"));
        webFragment.setArguments(bundle);

        if (index == 0) {
            trans.replace(R.id.content, fragments.get(index));
        } else if (index == 1) {
            trans.replace(R.id.content2, fragments.get(index));
        } else if (index == 2) {
            trans.replace(R.id.content3, fragments.get(index));
        } else if (index == 3) {
            trans.replace(R.id.content4, fragments.get(index));
        }
        trans.commitAllowingStateLoss();

    }


    /**
     * Extracts the whole archive into files/MiniApp/. It returns false without extracting when
     * zip4j reports the file is not a valid zip, and downLoadZip then skips the version update.
     */
    private static boolean zip(Context context, String zipFilePath) throws ZipException {

        //创建解压路径文件夹
        File file = new File(context.getExternalFilesDir(null).getPath(), "MiniApp/");
        if (file.isDirectory() && !file.exists()) {
            file.mkdirs();
        }

        ZipFile zFile = new ZipFile(zipFilePath);  // 首先创建ZipFile指向压缩包的

        if (zFile.isValidZipFile()) {
            //解压到MiniApp目录
            zFile.extractAll(context.getExternalFilesDir(null).getPath() + "/MiniApp/");
            return true;

        } else {  // 验证是否正确的zip压缩包
            return false;
        }
    }


    /**
     * 使用UTF-8读取本地的json文件
     */
    public static String readLocalJson(Context context) {
        String fileName = MainApplication.MiniAppId + "/MiniAppInfo.json";

        String path = context.getExternalFilesDir(null).getPath() + "/MiniApp/" + fileName;

        String result = "";
        try {
            File file = new File(path);
            InputStream is = new FileInputStream(file);
            int len = is.available();
            byte[] buffer = new byte[len];
            is.read(buffer);
            result = new String(buffer, StandardCharsets.UTF_8);
        } catch (Exception e) {
        }
        return result;
    }


    //复制整个文件夹到sd卡
    public void copyAssetsFiles(String assetDir, String dir) {
        try {
            String[] files = getResources().getAssets().list(assetDir);
            if (files.length <= 0) {//如果是文件
                new File(dir).getParentFile().mkdirs();
                InputStream inputStream = getResources().getAssets().open(assetDir);
                FileOutputStream outputStream = new FileOutputStream(new File(dir));
                int byteCount = 0;
                byte[] buffer = new byte[1024];
                while ((byteCount = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, byteCount);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                return;
            }
            //如果是目录，逐个复制其中的内容
            for (String fileName : files) {
                String childAsset;
                // Child asset paths are joined with exactly one slash, so "MiniApp" and "a.json"
                // give "MiniApp/a.json"; at the asset root the bare name is used.
                if (assetDir != null && !"".equals(assetDir) && !"/".equals(assetDir)) {
                    childAsset = assetDir.endsWith("/") ? assetDir + fileName : assetDir + "/" + fileName;
                } else {
                    childAsset = fileName;
                }
                copyAssetsFiles(childAsset, dir + "/" + fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //获取状态栏高度
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = Resources.getSystem().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Divides pixels by display density and adds 0.5 before truncating, which rounds to the
     * nearest integer. For example, 86px at density 3.0 gives 28.67 + 0.5 = 29.17, so 29; 85px
     * gives 28.83, so 28.
     */
    public int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Takes one photo and decodes the first result from its real path. The bitmap is
     * base64-encoded into a data URI and passed to GetImgPath, then recycled once encoding is
     * done. Base64 text contains no quotes, so the single-quoted JavaScript literal stays intact.
     */
    public void cameraPhoto() {
        PictureSelector.create(this).openCamera(SelectMimeType.ofImage()).forResult(new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(ArrayList<LocalMedia> result) {
                Bitmap bm = BitmapFactory.decodeFile(result.get(0).getRealPath());
                String base64 = "data:image/png;base64," + Utils.bitmapToBase64(bm);

                bm.recycle();
                doMiniWebJs("GetImgPath('" + base64 + "')");
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Same hand-off as cameraPhoto, but the image is picked from the system gallery with selection
     * mode 1.
     */
    public void libraryPhoto() {
        PictureSelector.create(this).openSystemGallery(SelectMimeType.ofImage()).setSelectionMode(1).forSystemResultActivity(new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(ArrayList<LocalMedia> result) {
                Bitmap bm = BitmapFactory.decodeFile(result.get(0).getRealPath());
                String base64 = "data:image/png;base64," + Utils.bitmapToBase64(bm);

                bm.recycle();
                doMiniWebJs("GetImgPath('" + base64 + "')");
            }

            @Override
            public void onCancel() {
            }
        });
    }


    // 执行小程序对应的web的js代码
    private void doMiniWebJs(String aJsCode) {
        WebView web = null;
        if (1 == MainApplication.miniAppLevel) {
            web = (WebView) MainApplication.getMiniAppWeb().get(MainApplication.MiniUrl.get(MainApplication.tabIndex));
        } else {
            web = (WebView) MainApplication.getMiniAppWeb().get(String.valueOf(MainApplication.miniAppLevel));
        }

        if (web != null) {
            web.evaluateJavascript(aJsCode, null);
        }
    }

    /**
     * Starts a scan of any barcode format in CustomCaptureActivity; the decoded text comes back
     * through onActivityResult.
     */
    public void ScanQRCode() {
        IntentIntegrator mScan = new IntentIntegrator(MiniAppMainActivity.this);
        mScan.setCaptureActivity(CustomCaptureActivity.class);
        mScan.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        mScan.initiateScan();
    }


    /**
     * Each item's third argument becomes its view tag, read back in the click handler, and the
     * last argument places it in the first or second row. Tags 2 and 3 only dismiss the sheet.
     */
    private void showBottomSheet() {
        new QMUIBottomSheet.BottomGridSheetBuilder(this)
                .addItem(R.drawable.wechat, "分享到微信", 0, 0)
                .addItem(R.drawable.wechat_friend, "分享到朋友圈", 1, 0)
                .addItem(R.drawable.miniapp_more, "嗯嗯", 2, 1)
                .addItem(R.drawable.miniapp_close, "嗯嗯", 3, 1)
                .setAddCancelBtn(true)
                .setSkinManager(QMUISkinManager.defaultInstance(this))
                .setOnSheetItemClickListener(new QMUIBottomSheet.BottomGridSheetBuilder.OnSheetItemClickListener() {
                    @Override
                    public void onClick(QMUIBottomSheet dialog, View itemView) {
                        dialog.dismiss();
                        int tag = (Integer) itemView.getTag();
                        switch (tag) {
                            case 0:
                                ToastUtils.show("分享到微信");
                                break;
                            case 1:
                                ToastUtils.show("分享到朋友圈");
                                break;
                            default:
                                break;
                        }
                    }
                }).build().show();
    }


    /**
     * Builds an accelerometer listener and registers it. A reading counts as a shake when |x| or
     * |y| exceeds 14 m/s², or z differs from standard gravity by more than 14. For example, a
     * phone lying flat reads z≈9.81, giving 0, so no shake; x=15 counts. Each shake adds to
     * shakeNum and vibrates for 500 ms.
     */
    public void miniAppShake() {
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);

        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);//得到传感器对象

        sensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {

                float x = event.values[0];

                float y = event.values[1];

                float z = event.values[2];

                float common = 9.80665f;

                // The non-short-circuit | evaluates all three tests, and the result equals a
                // logical OR.
                boolean isShake = Math.abs(x) > 14f | Math.abs(y) > 14f | Math.abs(z - 1 * common) > 14f;

                if (isShake) {
                    shakeNum += 1;
                    // vibrator is set in shakeRegister, so events rely on shakeRegister having
                    // already run.
                    vibrator.vibrate(500);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        shakeRegister();
    }

    /**
     * Registers only after miniAppShake has set the manager, sensor and listener, using the
     * SENSOR_DELAY_UI rate, and obtains the vibrator used by the listener.
     */
    public void shakeRegister() {
        if (null != sensorManager) {
            if (null != sensor) {
                if (null != sensorEventListener) {
                    sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
                    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                }
            }
        }
    }

    /**
     * Counterpart to shakeRegister, called from onDestroy; it does nothing when any of the three
     * fields is still null.
     */
    public void unShakeRegister() {
        if (null != sensorManager) {
            if (null != sensor) {
                if (null != sensorEventListener) {
                    sensorManager.unregisterListener(sensorEventListener, sensor);
                }
            }
        }
    }
}
