/*
 * Runs the splash screen that prepares local web resources and settings before handing off to
 * MainActivity. onCreate clears the main store if its copy marker no longer matches
 * MainApplication.IsCopyCheck, refreshes the Web folder under the app's external files dir when
 * the version name changed, then loads the system settings (cached, else bundled) into
 * MainApplication and records resource and module versions. main() then stamps the copy marker and
 * either starts a 3-second countdown with a skip option for returning installs, or marks the app
 * installed and goes straight on. initBottom loads the bottom navigation data and starts
 * MainActivity. The privacy pop-up and first-run dialog methods share the same popWebView, dialog
 * and store keys.
 */
package com.brimeria.hbc.actitivy;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.brimeria.hbc.MainActivity;
import com.brimeria.hbc.R;
import com.brimeria.hbc.api.DBPageUpdateInfoCheck;
import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.tool.Function;
import com.brimeria.hbc.tool.Utils;
import com.brimeria.hbc.tool.WebUtils;
import com.brimeria.hbc.web.PopWebFunction;
import com.brimeria.hbc.web.WebActivity;
import com.hjq.toast.ToastUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mmkv.MMKV;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitActivity extends AppCompatActivity {

    /**
     * Countdown container; hidden until the first tick, and tapping it skips straight to
     * initBottom.
     */
    private View wait;

    /**
     * Privacy pop-up view, looked up only in showPop; closePop and refusePop assume showPop ran
     * first.
     */
    private WebView popWebView;

    /**
     * HtmlVersion entries from the system settings, each with DataId and ModuleVersion; set in
     * getSystemSet just before DowdloadSource reads it.
     */
    private JSONArray HtmlVersion;
    /**
     * PageSDK entries from the system settings, each with Url, FileName, Version and, in offline
     * mode, Tag.
     */
    private JSONArray dataArray;

    private int isFirst = 0; // 是否为第一次打开

    /**
     * Splash image; tapping it skips to MainActivity only when MainApplication.StartAdUrl is
     * non-empty.
     */
    private ImageView waitImg;

    /**
     * Shows the countdown number on each tick.
     */
    private TextView wait_text;
    /**
     * Set to the skip label once the countdown is started for a returning install.
     */
    private TextView wait_text2;

    /**
     * Created in initView and stopped with shutdownNow on skip, on ad tap, or when the countdown
     * reaches zero.
     */
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Countdown tick, scheduled once per second by main; the tick runs on the executor thread and
     * posts its UI work to the main thread.
     */
    private final Runnable runnable = new Runnable() {

        // Remaining seconds; shown before it is decremented, so the screen shows 3, 2, 1, 0 and
        // the field ends at -1.
        int value = 3;

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reveals the countdown on the first tick, so it never shows before the first
                    // second has passed.
                    if (wait.getVisibility() == View.GONE) {
                        wait.setVisibility(View.VISIBLE);
                    }
                    wait_text.setText(String.valueOf(value));
                    // Trace: ticks at 1s, 2s, 3s and 4s show 3, 2, 1, 0; at 4s the executor stops
                    // and initBottom runs one second later, at about 5s.
                    if (value == 0) {
                        // Stops further ticks so the value never goes below zero on screen and
                        // initBottom is posted once.
                        scheduledExecutorService.shutdownNow();
                        // Handler() binds to this thread's looper, which is the main thread here
                        // because the tick body runs via runOnUiThread.
                        new Handler().postDelayed(runnable2, 1000);
                    }
                    // Decremented after display, so the zero check above sees the value that was
                    // just shown.
                    value = value - 1;
                }
            });
        }
    };

    /**
     * Delayed end of the countdown, posted one second after zero is shown.
     */
    private Runnable runnable2 = new Runnable() {
        @Override
        public void run() {
            // Skips navigation when the activity was already destroyed during the one-second
            // delay.
            if (!isDestroyed()) {
                initBottom();
            }
        }
    };

    /**
     * Order matters: the store reset must come before upDataLocal and request read it, and main(),
     * reached through privacyAgreement, stamps the copy marker only after DowdloadSource has
     * compared against the old one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);
        ImmersionBar.with(this).statusBarDarkFont(true).navigationBarColor(R.color.white).autoDarkModeEnable(true, 0.2f).hideBar(BarHide.FLAG_HIDE_BAR).init();
        // A stored copy marker that differs from MainApplication.IsCopyCheck clears the main store
        // before anything reads it, so the later checks of isInStalled and the copy marker start
        // from a cleared store.
        if (!((String) Utils.getCookieInfo(this, "海滨城", MainApplication.copyKey, Utils.Type.String)).equals(MainApplication.IsCopyCheck)) {
            Utils.clearCookie(this, "海滨城");
        }
        // 判断安装包是否更新
        upDataLocal();
        // 初始化控件
        initView();
        // 获取数据
        requestinitInfo();
        // 通知权限
        noticePermission();
        // 隐私协议
        privacyAgreement();

        // Runs on every launch, even after main() may already have started MainActivity and called
        // finish, since those calls do not stop onCreate.
        spToMmkv();
    }

    /**
     * Left empty so the back key does nothing on this screen; leaving goes through the countdown,
     * a skip tap or initBottom.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Must run before request and main, which use these views and the executor.
     */
    public void initView() {
        wait = findViewById(R.id.wait);
        waitImg = findViewById(R.id.waitImg);
        wait_text = findViewById(R.id.wait_text);
        wait_text2 = findViewById(R.id.wait_text2);

        // The pool is sized 5 but only the single fixed-rate countdown task is ever scheduled on
        // it here.
        scheduledExecutorService = Executors.newScheduledThreadPool(5);

        waitImg.setImageResource(R.drawable.img);
    }

    private void setValue() {
        DowdloadSource();
    }

    /**
     * 将静态资源与页面模块的版本号写入本地存储
     */
    private void DowdloadSource() {
        // Online, bundled versions are written only when the app is not yet installed, the copy
        // marker changed, or the Web folder is missing; offline, they are always written.
        if (Function.isNetConnected(WaitActivity.this)) {
            boolean isinstalled = ((boolean) Utils.getCookieInfo(this, "海滨城", "isInStalled", Utils.Type.Boolean));
            String ischeck = ((String) Utils.getCookieInfo(this, "海滨城", MainApplication.copyKey, Utils.Type.String));
            File file = new File(getExternalFilesDir(null).getPath(), "Web/");
            // Each condition means the Web folder may hold stale or no bundled files, so assets
            // are recopied and versions reset to the bundled numbers.
            if (!isinstalled || !ischeck.equals(MainApplication.IsCopyCheck) || !file.exists()) {
                whetherToUpdateZip();
                try {
                    // Records each PageSDK entry's Version under its FileName, e.g. FileName
                    // "a.zip" with Version "5" stores int 5 under key "a.zip"; a non-numeric
                    // Version throws NumberFormatException, which this catch does not handle.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject js = dataArray.getJSONObject(i);
                        Utils.putCookieInfo(this, "海滨城", js.getString("FileName"), Integer.parseInt(js.getString("Version")));
                    }

                    // Keys are "ModuleVersion" plus DataId, e.g. DataId "7" and ModuleVersion "3"
                    // store 3 under "ModuleVersion7", the same key the pop-up update check
                    // compares against.
                    for (int i = 0; i < HtmlVersion.length(); i++) {
                        JSONObject data = HtmlVersion.getJSONObject(i);
                        Utils.putCookieInfo(this, "海滨城", "ModuleVersion" + data.getString("DataId"), Integer.parseInt(data.getString("ModuleVersion")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Offline there is nothing newer to fetch, so the bundled copy and its versions are
            // always applied.
            whetherToUpdateZip();
            try {
                // In this branch each entry's version is keyed by its Tag value.
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject js = dataArray.getJSONObject(i);
                    String FileName = js.getString("Tag");
                    Utils.putCookieInfo(this, "海滨城", FileName, Integer.parseInt(js.getString("Version")));
                }

                for (int i = 0; i < HtmlVersion.length(); i++) {
                    JSONObject data = HtmlVersion.getJSONObject(i);
                    Utils.putCookieInfo(this, "海滨城", "ModuleVersion" + data.getString("DataId"), Integer.parseInt(data.getString("ModuleVersion")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Wires the two skip paths; called only for returning installs, once the countdown starts.
     */
    public void registerListener() {
        wait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scheduledExecutorService.shutdownNow();
                WaitActivity.this.initBottom();
            }
        });
        // Unlike the wait view's skip, this path starts MainActivity without going through
        // initBottom, so bottomData is not loaded here.
        waitImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no StartAdUrl the tap is ignored and the countdown continues.
                if (!TextUtils.isEmpty(MainApplication.StartAdUrl)) {
                    scheduledExecutorService.shutdownNow();
                    Intent intent = new Intent();
                    intent.setClass(WaitActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void requestinitInfo() {
        request();
    }

    /**
     * Takes SystemSet from the store, falling back to the bundled text resource and caching that
     * result, then applies it.
     */
    private void request() {
        String systemset = (String) Utils.getCookieInfo(this, "海滨城", "SystemSet", Utils.Type.String);
        // An empty stored value means nothing was cached yet; the parsed "data" field is written
        // back so later launches skip the bundled read.
        if ("".equals(systemset)) {
            String json = Function.GetTxtContent(this, "SystemSet");
            try {
                systemset = (new JSONObject(json)).getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Utils.putCookieInfo(this, "海滨城", "SystemSet", systemset);
        }
        try {
            // If the JSON is unparseable this throws and getSystemSet, with its version
            // bookkeeping, is skipped entirely.
            getSystemSet(new JSONObject(systemset));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取系统设置，并移动已下载的静态资源文件
     *
     * @param data 系统设置（JSONObject）
     */
    private void getSystemSet(JSONObject data) {
        // Any missing key throws JSONException and skips everything after it, including setValue.
        try {
            MainApplication.IsLeftSide = data.getInt("IsLeftSide");
            MainApplication.LeftSideUrl = data.getString("LeftSideUrl");
            MainApplication.afterStartPhotos = data.getJSONArray("AfterStartPhotos");
            MainApplication.ConnectErrUrl = data.getString("ConnectErrUrl");
            MainApplication.PageSDKZip = data.getString("PageSDKZip");
            WaitActivity.this.dataArray = data.getJSONArray("PageSDK");
            String ischeck = ((String) Utils.getCookieInfo(this, "海滨城", MainApplication.copyKey, Utils.Type.String));
            // Downloaded zips are moved into place only when the copy marker matches, i.e. the Web
            // folder was not just reset from assets.
            if (ischeck.equals(MainApplication.IsCopyCheck)) {
                for (int i = 0; i < WaitActivity.this.dataArray.length(); i++) {
                    JSONObject js = WaitActivity.this.dataArray.getJSONObject(i);
                    String urlDir = js.getString("Url");
                    String FileName = js.getString("FileName");
                    // The download location keeps the Url with its "static/" prefix removed; the
                    // target folder keeps it with MainApplication.appSkinPath removed.
                    String savePath = WaitActivity.this.getExternalFilesDir(null).getPath() + "Web/staticDownload/" + urlDir.replace("static/", "");
                    String url = WaitActivity.this.getExternalFilesDir(null).getPath() + "/Web/" + urlDir.replace(MainApplication.appSkinPath, "");
                    File folderPathFile = new File(url, "");
                    File saveZipFile = new File(savePath, FileName);
                    File htmlZipFile = new File(url, FileName);
                    // Without a downloaded zip for this entry, the existing file in the Web folder
                    // is left as is.
                    if (saveZipFile.exists()){
                        if  (!folderPathFile.exists()) {folderPathFile.mkdirs();}
                        // Deleting first means the copy always starts from an empty file rather
                        // than appending to an old one.
                        if (htmlZipFile.exists()) {htmlZipFile.delete();}
                        try{
                            htmlZipFile.createNewFile();
                            InputStream inputStream = new FileInputStream(saveZipFile);
                            FileOutputStream fileOutputStream = new FileOutputStream(htmlZipFile);
                            // Copies in 1 KB chunks; a 2500-byte zip is read as 1024, 1024 and 452
                            // bytes before read returns -1.
                            byte[] bytes = new byte[1024];
                            int length = 0;
                            while ((length = inputStream.read(bytes)) != -1) {
                                fileOutputStream.write(bytes, 0, length);
                            }
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Deleted even if the copy failed, so each download is moved at most once.
                        saveZipFile.delete();
                    }
                }
            }
            // Read before setValue because DowdloadSource iterates HtmlVersion.
            HtmlVersion = data.getJSONArray("HtmlVersion");
            setValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Recopies the bundled "sources" assets into the Web folder when the copy marker changed or
     * the folder is missing; otherwise leaves it untouched.
     */
    private void whetherToUpdateZip(){
        String ischeck = ((String) Utils.getCookieInfo(this, "海滨城", MainApplication.copyKey, Utils.Type.String));
        File file = new File(getExternalFilesDir(null).getPath(), "Web/");
        // The folder is created first so copyAssetsFiles has an existing root to write into.
        if (!ischeck.equals(MainApplication.IsCopyCheck) || !file.exists()) {
            if (!file.exists()) {file.mkdirs();}
            String currPath = getExternalFilesDir(null).getPath() + "/Web/";
            copyAssetsFiles(this, "sources", currPath);
        }
    }

    /**
     * Recursively copies an asset path to desPath: an asset that lists no children is copied as a
     * file, otherwise each child is copied to desPath/child; any exception is only printed, so a
     * partial copy can remain.
     */
    public static void copyAssetsFiles(Context context, String assPath, String desPath) {
        try {
            String[] files =context.getResources().getAssets().list(assPath);
            // An empty asset directory also lists no entries and is therefore treated as a file
            // here.
            if(files.length<=0){
                File file = new File(desPath);
                file.getParentFile().mkdirs();
                InputStream in = context.getResources().getAssets().open(assPath);
                FileOutputStream out = new FileOutputStream(new File(desPath));
                byte[] buffer = new byte[1024];
                int length = -1;
                while((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                out.flush();
                out.close();
                in.close();
            }else{
                for (String file : files) {
                    String srcSubPath;
                    // Joins the asset path without doubling slashes, e.g. "sources" plus "js"
                    // gives "sources/js", and "sources/" plus "js" gives the same.
                    if (assPath == null || "".equals(assPath) || "/".equals(assPath)) {
                        srcSubPath = file;
                    } else if(assPath.endsWith("/")){
                        srcSubPath = assPath +file;
                    } else {
                        srcSubPath = assPath + "/" + file;
                    }
                    // Recursion mirrors the asset tree, so "sources/js/a.js" ends up at
                    // desPath/js/a.js.
                    copyAssetsFiles(context, srcSubPath, desPath+"/"+file);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts every entry of zipFile under folderPath, which is expected to end with a separator
     * since entry names are appended directly.
     */
    private void upZipFile(File zipFile, String folderPath) throws IOException {
        ZipFile zf = new ZipFile(zipFile);
        for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = ((ZipEntry) entries.nextElement());
            if (entry.isDirectory()) {
                String dirstr = folderPath + entry.getName();
                // Reinterprets the name's bytes from ISO-8859-1 as GB2312 so Chinese directory
                // names come out readable.
                dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
                File f = new File((dirstr));
                // Entries whose canonical path escapes folderPath, e.g. "../x/", are not created.
                if (isInsideDir(new File(folderPath), f)) {
                    f.mkdir();
                }
                continue;
            }
            File outFile = getRealFileName(folderPath, entry.getName());
            // Files resolving outside folderPath are skipped without being written.
            if (!isInsideDir(new File(folderPath), outFile)) {
                continue;
            }
            OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile));
            InputStream is = new BufferedInputStream(zf.getInputStream(entry));
            int readLen = 0;
            byte[] buf = new byte[1024];
            while ((readLen = is.read(buf, 0, 1024)) != -1) {
                os.write(buf, 0, readLen);
            }
            is.close();
            os.close();
        }
        zf.close();
    }

    /**
     * True when target is baseDir itself or lies inside it after resolving "..", "." and links via
     * canonical paths.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = target.getCanonicalPath();
        // The trailing separator stops sibling names from matching: with base "/data/Web",
        // "/data/Web2/a" fails while "/data/Web/a" passes.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * 给定根目录，返回一个相对路径所对应的实际文件名.
     *
     * @param baseDir     指定根目录
     * @param absFileName 相对路径名，来自于ZipEntry中的name
     * @return java.io.File 实际的文件
     */
    public File getRealFileName(String baseDir, String absFileName) {
        // Splits a zip entry name like "css/app/main.css" into folder parts and a file name.
        String[] dirs = absFileName.split("/");
        File ret = new File(baseDir);
        // For "css/app/main.css" the parent folders baseDir/css/app are built and created, then
        // main.css is appended as the returned file.
        if (dirs.length > 1) {
            for (int i = 0; i < dirs.length - 1; i++) {
                String temp = dirs[i];
                try {
                    // Each segment is reinterpreted from ISO-8859-1 bytes as GB2312; on an
                    // unsupported encoding the raw segment is kept.
                    temp = new String(temp.getBytes("8859_1"), "GB2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                ret = new File(ret, temp);
            }
            if (!ret.exists()) {
                ret.mkdirs();
            }
            // The last segment is the file name and is not created, only returned for the caller
            // to write.
            String temp = dirs[dirs.length - 1];
            try {
                temp = new String(temp.getBytes("8859_1"), "GB2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ret = new File(ret, temp);
        }
        return ret;
    }

    /**
     * Entry point after setup, reached from privacyAgreement, refusePop and both first-run dialog
     * buttons.
     */
    private void main(){
        // Stamps the copy marker now, so the comparisons in onCreate, DowdloadSource and
        // getSystemSet see a match on the next launch.
        Utils.putCookieInfo(this, "海滨城", MainApplication.copyKey, MainApplication.IsCopyCheck);
        boolean isinstalled = ((boolean) Utils.getCookieInfo(this, "海滨城", "isInStalled", Utils.Type.Boolean));
        // Returning installs get the countdown; a first install skips it.
        if (isinstalled) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wait_text2.setText("跳过");
                    registerListener();
                    // 创建一个 倒计时器
                    scheduledExecutorService.scheduleAtFixedRate(runnable, 1, 1, TimeUnit.SECONDS);
                }
            });
        } else {
            // Marked installed before navigating, so the next launch shows the countdown.
            Utils.putCookieInfo(this, "海滨城", "isInStalled", true);
            initBottom();
        }
    }

    /**
     * Loads AppInfoList into MainApplication.bottomData, from the store or else the bundled text
     * resource, then replaces this screen with MainActivity.
     */
    private void initBottom() {
        String data = (String) Utils.getCookieInfo(this, "海滨城", "AppInfoList", Utils.Type.String);
        // An empty stored value falls back to the bundled resource, and the parsed "data" field is
        // cached for later launches.
        if ("".equals(data)) {
            String json = Function.GetTxtContent(this, "AppInfoList");
            try {
                data = (new JSONObject(json)).getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Utils.putCookieInfo(this, "海滨城", "AppInfoList", data);
        }
        try {
            // On unparseable data bottomData keeps its previous value and navigation still
            // happens.
            MainApplication.bottomData = new JSONArray(data);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // finish() after startActivity removes the splash from the back stack.
        final Intent intent = new Intent();
        intent.setClass(WaitActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    // 根据 pid 读取进程名
    private static String getProcessName(int pid) {
        // Returns the trimmed first line of /proc/<pid>/cmdline, or null if reading fails.
        BufferedReader reader = null;
        try {
            // cmdline holds NUL-separated arguments with no newline, so readLine returns the whole
            // content.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            // trim strips characters up to space, which includes the NUL bytes padding the process
            // name.
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    /**
     * From Android 11 on, shows whether all-files access is granted and, if not, opens the system
     * screen to grant it; on older versions it does nothing.
     */
    private void requestmanageexternalstorage_Permission() {
        // Environment.isExternalStorageManager exists only from API 30, hence the version gate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //Android 11
            if (Environment.isExternalStorageManager()) { // 先判断有没有权限
                ToastUtils.show("HAVE MANAGE_EXTERNAL_STORAGE GRANTED!");
            } else {
                ToastUtils.show("NO MANAGE_EXTERNAL_STORAGE GRANTED!");
                Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivity(intent);
            }

        }
    }

    /**
     * 通知权限弹窗
     */
    private void noticePermission() {
        // Only shows a toast when notifications are off; no permission request is made.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            //未打开通知
            ToastUtils.show("您收到一条新消息，请打开海滨城通知权限查看");

        }
    }

    /**
     * Goes straight to main without showing the privacy pop-up.
     */
    private void privacyAgreement() {
        main();
    }

    private Dialog dialog;

    /**
     * Sets up popWebView as a transparent page that loads the privacy pop-up, exposes
     * PopWebFunction to its script as "Func", and checks for a newer version of the page once it
     * loads.
     */
    private void showPop() {
        popWebView = findViewById(R.id.popWebView);
        popWebView.setBackgroundColor(0);
        popWebView.getBackground().setAlpha(0);
        popWebView.setVerticalScrollBarEnabled(false);
        // 设置以默认缓存方式加载数据
        popWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // 设置字符集编码
        popWebView.getSettings().setDefaultTextEncodingName("UTF-8");

        // 接收 H5 发出的 事件
        popWebView.setWebChromeClient(new WebChromeClient());

        popWebView.getSettings().setJavaScriptEnabled(true);
        popWebView.getSettings().setGeolocationEnabled(true);
        popWebView.getSettings().setDomStorageEnabled(true);
        popWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        popWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        popWebView.getSettings().setAllowFileAccess(true);
        // 不允许js直接访问其他目录的文件
        popWebView.getSettings().setAllowFileAccessFromFileURLs(false);

        PopWebFunction webFunction = new PopWebFunction(this);
        // Script in the page calls PopWebFunction under the name "Func".
        popWebView.addJavascriptInterface(webFunction, "Func");

        // Error callbacks only call super; load failures are not handled further.
        popWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView webView, int errCode, String description, String failingUrl) {
                super.onReceivedError(webView, errCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(webView, request, error);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);

                // After the first load, later loads prefer the cache; shouldOverrideUrlLoading
                // switches back to the default mode for navigations.
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                if (Function.isNetConnected(WaitActivity.this)) {
                    // 判断是否有更新
                    String Url = "42";
                    DBPageUpdateInfoCheck dbPageUpdateInfoCheck = new DBPageUpdateInfoCheck(WaitActivity.this);
                    dbPageUpdateInfoCheck.Url = Url;
                    dbPageUpdateInfoCheck.get(new DBPageUpdateInfoCheck.Complete() {
                        @Override
                        public void Result(String code, String msg, String data) {
                            // Only code "1" counts as success; the raw response is cached under
                            // "page" plus the id with "-" turned into "1", e.g. "3-1" becomes
                            // "page311".
                            if ("1".equals(code)) {
                                Utils.putCookieInfo(WaitActivity.this, "海滨城", "page" + Url.replace("-", "1"), data);
                                try {
                                    JSONObject moduleObj = new JSONObject(data);
                                    String moduleVersion = moduleObj.getString("ModuleVersion");
                                    String dataId = moduleObj.getString("DataId");

                                    int version = (int) Utils.getCookieInfo(WaitActivity.this, "海滨城", "ModuleVersion" + dataId, Utils.Type.Int);
                                    // Compares the server's ModuleVersion with the stored one,
                                    // e.g. server "4" against stored 3 updates, while equal
                                    // versions do nothing.
                                    if (Integer.parseInt(moduleVersion) > version) {
                                        String moduleContent = moduleObj.getString("ModuleContent");
                                        String isMustUpdate = moduleObj.getString("MustUpdate");
                                        Utils.putCookieInfo(WaitActivity.this, "海滨城", "ModuleVersion" + dataId, Integer.parseInt(moduleVersion));
                                        Utils.putCookieInfo(WaitActivity.this, "app_template", "html" + Url.replace("-", "1"), moduleContent);
                                        // The new content is stored either way, but shown
                                        // immediately only when MustUpdate is "1"; otherwise it
                                        // appears on the next load.
                                        if ("1".equals(isMustUpdate)) {
                                            String folderPath = getExternalFilesDir(null).getPath() + "/Web/";
                                            // Base URL is the local Web folder so relative links
                                            // in the HTML resolve to copied assets.
                                            popWebView.loadDataWithBaseURL("file://" + folderPath, moduleContent, "text/html", "UTF-8", "");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }

            // Web links open in WebActivity and are consumed; any other scheme loads inside the
            // pop-up itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                // Matches both http and https because the check is a prefix test.
                if (url.startsWith("http")) {
                    Intent intenter = new Intent(WaitActivity.this, WebActivity.class);
                    intenter.putExtra("Url", url);
                    startActivity(intenter);
                    return true;
                } else
                    return false;
            }
        });
        // Made visible before the content arrives, which may come later from the network in
        // requestPop.
        popWebView.setVisibility(View.VISIBLE);
        requestPop("42");
    }

    /**
     * Called after the pop-up is accepted: hides it, starts the X5 and Bugly SDKs on the main
     * thread, then runs the first-run check.
     */
    public void closePop() {
        // The SDK setup runs only after the pop-up is accepted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popWebView.setVisibility(View.GONE);
                TBSInit();  // 腾讯浏览器初始化
                buglyInit();
            }
        });
        firstPermission();
    }

    /**
     * Declining hides the pop-up and continues through main without initialising the SDKs.
     */
    public void refusePop() {
        popWebView.setVisibility(View.GONE);
        ToastUtils.show("为了完整体验海滨城APP各项功能，登陆前请先阅读并同意海滨城APP的隐私政策协议");

        main();
    }

    /**
     * 加载隐私政策弹窗页面
     *
     * @param Url 服务器页面Id
     */
    private void requestPop(String Url) {
        // Resolves the pop-up page data from the store, then the bundled PageInfoList under the
        // same "page…" key, then the server, caching whichever succeeds.
        String data = (String) Utils.getCookieInfo(this, "海滨城", "page" + Url.replace("-", "1"), Utils.Type.String);
        // An empty stored value reads the bundled list; an empty or missing entry there leaves
        // data empty and falls through to the network.
        if ("".equals(data)) {
            String json = Function.GetTxtContent(this, "PageInfoList");
            try {
                data = (new JSONObject(json)).getJSONObject("page" + Url.replace("-", "1")).getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Utils.putCookieInfo(this, "海滨城", "page" + Url.replace("-", "1"), data);
        }
        // Still empty after both local sources, so the page is fetched and its version and HTML
        // stored before loading.
        if ("".equals(data)) {
            DBPageUpdateInfoCheck dbPageUpdateInfoCheck = new DBPageUpdateInfoCheck(WaitActivity.this);
            dbPageUpdateInfoCheck.Url = Url;
            dbPageUpdateInfoCheck.get(new DBPageUpdateInfoCheck.Complete() {
                @Override
                public void Result(String code, String msg, String data) {
                    if ("1".equals(code)) {
                        Utils.putCookieInfo(WaitActivity.this, "海滨城", "page" + Url.replace("-", "1"), data);
                        try {
                            JSONObject moduleObj = new JSONObject(data);
                            String moduleVersion = moduleObj.getString("ModuleVersion");
                            String dataId = moduleObj.getString("DataId");
                            String moduleContent = moduleObj.getString("ModuleContent");

                            Utils.putCookieInfo(WaitActivity.this, "海滨城", "ModuleVersion" + dataId, Integer.parseInt(moduleVersion));
                            Utils.putCookieInfo(WaitActivity.this, "app_template", "html" + Url.replace("-", "1"), moduleContent);

                            // loadPage reads the HTML from the app_template store, which was
                            // written just above.
                            loadPage(data, Url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // Cached or bundled page data exists, so it loads without a network request.
            loadPage(data, Url);
        }
    }

    /**
     * Loads the pop-up HTML from the app_template store, or from WebUtils.getLocalPageInfo when
     * nothing is stored.
     */
    private void loadPage(String data, String Url) {
        try {
            JSONObject moduleObj = new JSONObject(data);
            moduleObj.getString("ModuleFileName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Key is "html" plus the id with "-" replaced by "1", matching the key written in
        // requestPop and showPop.
        String html = (String) Utils.getCookieInfo(this, "app_template", "html" + Url.replace("-", "1"), Utils.Type.String);
        if ("".equals(html)) {
            html = WebUtils.getLocalPageInfo(this, Url);
        }
        String folderPath = getExternalFilesDir(null).getPath() + "/Web/";
        popWebView.loadDataWithBaseURL("file://" + folderPath, html, "text/html", "UTF-8", "");
    }

    /**
     * On the first run shows a notice dialog whose buttons both continue to main; on later runs
     * recopies the bundled assets when the stored version name differs.
     */
    private void firstPermission() {
        //如果是第一次开启本APP，则弹出权限弹框；版本变化时重新拷贝本地资源。
        isFirst = (int) Utils.getCookieInfo(this, "user_data", "isFirst", Utils.Type.Int);
        // isFirst is 0 until the user confirms; declining leaves it 0, so the dialog shows again
        // next time.
        if (isFirst == 0) {
            dialog = new Dialog(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            View localView = inflater.inflate(R.layout.dialog_layout_action, null, false);
            TextView positive = localView.findViewById(R.id.positive);
            TextView negative = localView.findViewById(R.id.negative);
            TextView message = localView.findViewById(R.id.message);
            TextView title = localView.findViewById(R.id.title);
            title.setText("用户须知");
            positive.setText("确认");
            negative.setText("拒绝");
            message.setText(R.string.Permissions);
            dialog.setContentView(localView);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // Confirm records isFirst 1 and the current version name, so the else branch does not
            // recopy assets right after.
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    Utils.putCookieInfo(WaitActivity.this, "user_data", "isFirst", 1);
                    String version = Utils.getVersionName(WaitActivity.this);
                    Utils.putCookieInfo(WaitActivity.this, "user_data", "versionName", version);
                    main();
                }
            });
            // Decline only shows a toast and continues; nothing is stored.
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    ToastUtils.show("为了正常体验海滨城APP各项功能，请同意海滨城APP的本地访问授权");
                    main();
                }
            });
        } else {
            String version = Utils.getVersionName(this);
            String ischeck = (String) Utils.getCookieInfo(this, "user_data", "versionName", Utils.Type.String);
            // Any change of version name, up or down, triggers a full reset of the Web folder.
            if (!ischeck.equals(version)) {
                File file = new File(getExternalFilesDir(null).getPath(), "Web/");
                if (!file.exists()) {
                    file.mkdirs();
                }
                String folderPath = getExternalFilesDir(null).getPath() + "/Web/";
                // Removes the old folder and its contents before copying, so files dropped from
                // the new assets do not linger.
                deleteDirWihtFile(new File(folderPath));
                copyAssetsFiles(this, "sources", folderPath);
                Utils.putCookieInfo(WaitActivity.this, "user_data", "versionName", Utils.getVersionName(this));
            }
        }
    }


    /**
     * Deletes dir and everything under it, depth first, so each directory is empty when its own
     * delete runs.
     */
    public void deleteDirWihtFile(File dir) {
        // Null, missing or non-directory input is ignored; a plain file passed here is not
        // deleted.
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete();
            else if (file.isDirectory())
                deleteDirWihtFile(file);
        }
        // Runs after the loop has emptied the directory; a child that failed to delete leaves dir
        // in place.
        dir.delete();
    }

    /**
     * Initialises Bugly crash reporting, allowing uploads only from the main process.
     */
    private void buglyInit() {
        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        String processName = getProcessName(android.os.Process.myPid());
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // Uploads are enabled when the process name equals the package name, as in the main
        // process, or when the name could not be read.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);
    }

    /**
     * Applies the TBS settings and then starts X5 core initialisation, whose callbacks only log
     * the result.
     */
    private void TBSInit() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        // Settings are applied before initX5Environment so they are in place when the core loads.
        QbSdk.initTbsSettings(map);
        //x5内核初始化接口
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                Log.d("QbSdk", "onCoreInitFinished");
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                Log.d("QbSdk", String.valueOf(isX5));
            }
        });
    }

    /**
     * Reads versionName from the package manager for this app's own package.
     */
    public static String getVersionName(Context context) {
        String localVersion = null;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            localVersion = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Null when the package lookup fails.
        return localVersion;
    }

    /**
     * Compares the current version name with the one stored under MainApplication.VERSIONAME and,
     * when they differ, rebuilds the Web folder from the bundled "sources" assets.
     */
    private void upDataLocal() {
        String ischeck = (String) Utils.getCookieInfo(this, "海滨城", MainApplication.VERSIONAME, Utils.Type.String);
        // A first launch has no stored name, so the folder is always rebuilt once.
        if (!getVersionName(this).equals(ischeck)) {
            String folderPath = getExternalFilesDir(null).getPath() + "/Web/";
            // Clears the old files so only the current assets remain after the copy.
            Utils.deleteDirWihtFile(new File(folderPath));
            copyAssetsFiles(this, "sources", folderPath);
            Utils.putCookieInfo(WaitActivity.this, "海滨城", MainApplication.VERSIONAME, getVersionName(this));
        }
    }

    /**
     * Migrates the three SharedPreferences files into MMKV instances with the same IDs, then
     * empties each file.
     */
    private void spToMmkv() {
        MMKV kv = MMKV.mmkvWithID("海滨城");
        SharedPreferences set = getSharedPreferences("海滨城", Context.MODE_PRIVATE);
        // Imports every key of the SharedPreferences file into the MMKV instance with the same ID.
        kv.importFromSharedPreferences(set);
        // Clearing after import means later launches import nothing, so values written to MMKV are
        // not replaced by stale ones.
        set.edit().clear().apply();

        MMKV kv2 = MMKV.mmkvWithID("user_data");
        SharedPreferences set2 = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        kv2.importFromSharedPreferences(set2);
        set2.edit().clear().apply();

        // Same migration for the store named by MainApplication.MiniAppName.
        MMKV kv3 = MMKV.mmkvWithID(MainApplication.MiniAppName);
        SharedPreferences set3 = getSharedPreferences(MainApplication.MiniAppName, Context.MODE_PRIVATE);
        kv3.importFromSharedPreferences(set3);
        set3.edit().clear().apply();
    }

}
