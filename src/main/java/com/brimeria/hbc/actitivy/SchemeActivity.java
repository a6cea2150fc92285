/*
 * Runs the app's launch screen: it records link query parameters, loads a cached or bundled
 * system-settings JSON, makes sure the bundled web pages are copied to the external Web folder,
 * then either shows a skippable countdown or goes straight to MainActivity. Control flows as a
 * chain: requestinitInfo, then request, getSystemSet, setValue, DowdloadSource,
 * whetherToUpdateZip, main, and finally initBottom. The steps share state through activity fields
 * (dataArray, HtmlVersion, copyFailed), static fields on MainApplication and stored key/value
 * entries read and written via Utils. On first launch the countdown is skipped and the installed
 * flag is set, so the ad image and countdown only appear on later launches.
 */
package com.brimeria.hbc.actitivy;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brimeria.hbc.MainActivity;
import com.brimeria.hbc.R;
import com.brimeria.hbc.api.DBAppCheck;
import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.tool.Function;
import com.brimeria.hbc.tool.Utils;
import com.brimeria.hbc.web.WebActivity;
import com.hjq.toast.ToastUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchemeActivity extends AppCompatActivity{
    /**
     * dataArray holds the settings' PageSDK list and HtmlVersion its HtmlVersion list; both stay
     * null until getSystemSet parses the settings, so DowdloadSource must not run before that.
     */
    private JSONArray dataArray,HtmlVersion;
    private ImageView waitImg;
    private TextView wait_text,wait_text2;

    private View wait;

    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Counts page entries that whetherToUpdate has finished or skipped; main runs once this
     * reaches dataArray.length().
     */
    private int filecount = 0;
    /**
     * Set by copyAssetsFiles when any asset fails to copy; main then leaves the copy marker
     * unwritten, so the next launch copies again.
     */
    private boolean copyFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);
        // setStatusBarColor needs API 21, so on older devices the status bar keeps its default
        // look.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);

        }
        //开线程初始化应用信息
        new Thread(new Runnable() {
            @Override
            public void run() {
                DBAppCheck dbAppCheck = new DBAppCheck(SchemeActivity.this);
                dbAppCheck.get();
                try {
                    Thread.sleep(60000*60);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // 获取scheme参数
        checkScheme();
        initView();
        // Starts the chain that ends in MainActivity; it either waits for the permission callback
        // or continues at once.
        requestinitInfo();

    }


    /**
     * Copies every query parameter of the launching link into MainApplication.getscheme(); all
     * except "id" are also persisted under "user_data". For a link ending in ?id=5&token=abc, both
     * keys go into the map but only token is persisted. A launch without data does nothing here.
     */
    private void checkScheme (){
        //获取全部参数
        Uri uri = getIntent().getData();
        if (uri != null) {
            for (String key: uri.getQueryParameterNames()) {
                MainApplication.getscheme().put(key, uri.getQueryParameter(key));

                if (!"id".equals(key)) {
                    Utils.putCookieInfo(this,"user_data",key,uri.getQueryParameter(key));
                }
            }
        }
    }
    /**
     * Binds the views of activity_wait and creates the single-thread scheduler that later drives
     * the countdown; it must run before main or the listeners touch these fields.
     */
    public void initView(){
        wait = (View) findViewById(R.id.wait);
        waitImg = (ImageView) findViewById(R.id.waitImg);
        wait_text = (TextView) findViewById(R.id.wait_text);
        wait_text2 = (TextView) findViewById(R.id.wait_text2);

        scheduledExecutorService
                = Executors.newSingleThreadScheduledExecutor();
    }
    /**
     * Shows the start ad image before moving on, but only on a launch after the first one and when
     * a photo name is set. The ad is loaded from the copied Web folder under that name.
     */
    private void setValue(){
        // The permission callback can arrive after the activity is gone, and Glide refuses to
        // start a load for a destroyed activity.
        if (!SchemeActivity.this.isDestroyed()) {
            boolean isInStalled = (boolean) Utils.getCookieInfo(SchemeActivity.this, "海滨城", "isInStalled", Utils.Type.Boolean);
            if (!MainApplication.StartAdPhoto.isEmpty() && isInStalled) {
                Glide.with(SchemeActivity.this).load("file://"+getExternalFilesDir(null).getPath()+"/Web/"+MainApplication.StartAdPhoto).listener(new RequestListener<Drawable>() {
                    // Both load outcomes continue to DowdloadSource, so a missing ad file only
                    // costs the image, not the launch; returning false lets Glide still update
                    // waitImg as usual.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        SchemeActivity.this.DowdloadSource();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        SchemeActivity.this.DowdloadSource();
                        return false;
                    }
                }).into(waitImg);
            }else{
                DowdloadSource();
            }
        }
    }

    /**
     * Decides whether the web pages must be set up again. Online, it repeats the setup when the
     * app was never marked installed, the stored copy marker differs from
     * MainApplication.IsCopyCheck, or the Web folder is missing. Otherwise it goes straight to
     * main. Offline, it always calls whetherToUpdateZip.
     */
    private  void DowdloadSource(){
        if(Function.isNetConnected(this)){
            boolean isInStalled = (boolean) Utils.getCookieInfo(this,"海滨城","isInStalled",Utils.Type.Boolean);
            String IsCopy = (String) Utils.getCookieInfo(this,"海滨城",MainApplication.copyKey,Utils.Type.String);
            File fileDir = new File(getExternalFilesDir(null).getPath(),"Web/");
            // 判断是否需要更新resourse
            if(!isInStalled || !IsCopy.equals(MainApplication.IsCopyCheck) || !fileDir.exists()){
                //更新资源文件
                whetherToUpdateZip();
                // After the copy, each page's Version and each module's ModuleVersion are stored.
                // Pages are keyed by FileName here and modules by "ModuleVersion" plus their
                // DataId. A non-numeric version makes parseInt throw NumberFormatException, which
                // this catch does not handle.
                try {
                    for(int i = 0;i<dataArray.length();i++){
                        JSONObject json = dataArray.getJSONObject(i);
                        Utils.putCookieInfo(SchemeActivity.this,"海滨城",json.getString("FileName"),Integer.parseInt(json.getString("Version")));

                    }
                    for(int i = 0;i<HtmlVersion.length();i++){
                        JSONObject json = HtmlVersion.getJSONObject(i);
                        Utils.putCookieInfo(SchemeActivity.this,"海滨城","ModuleVersion"+json.getString("DataId"),Integer.parseInt(json.getString("ModuleVersion")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }else{
                //进入主页
                main();
            }
        }else{
            whetherToUpdateZip();
            try {
                // On the offline path pages are keyed by their Tag field instead of FileName.
                for(int i = 0;i<dataArray.length();i++){
                    JSONObject json = dataArray.getJSONObject(i);
                    Utils.putCookieInfo(SchemeActivity.this,"海滨城",json.getString("Tag"),Integer.parseInt(json.getString("Version")));
                }
                for(int i = 0;i<HtmlVersion.length();i++){
                    JSONObject json = HtmlVersion.getJSONObject(i);
                    Utils.putCookieInfo(SchemeActivity.this,"海滨城","ModuleVersion"+json.getString("DataId"),Integer.parseInt(json.getString("ModuleVersion")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Called only from main on non-first launches. Tapping the wait area stops the countdown and
     * opens MainActivity at once. Tapping the ad image stops the countdown and opens StartAdUrl in
     * WebActivity, but only when that URL is set.
     */
    public void registerListener() {
        wait.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                scheduledExecutorService.shutdownNow();
                initBottom();
            }
        });
        waitImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(MainApplication.StartAdUrl)) {
                    scheduledExecutorService.shutdownNow();
                    Intent intent = new Intent(SchemeActivity.this, WebActivity.class);
                    intent.putExtra("Url", MainApplication.StartAdUrl);
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * When the user comes back, for example from the ad page opened by waitImg, the countdown is
     * cancelled and MainActivity opens directly instead of showing the wait screen again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(!isDestroyed()){
            scheduledExecutorService.shutdownNow();
            initBottom();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the one used in requestinitInfo; a denial or an empty result only
        // shows a toast, so the launch chain stops here.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            request();
        } else {
            ToastUtils.show("应用必须获得写入文件权限才能正常使用!");
        }
    }
    /**
     * Write-storage permission is required before the settings are loaded; if it is missing, the
     * chain continues from onRequestPermissionsResult.
     */
    private void requestinitInfo() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        } else {
            request();

        }
    }
    /**
     * Uses the stored SystemSet string when there is one. Otherwise it reads the bundled
     * "SystemSet" text through Function.GetTxtContent, takes its "data" field and stores that for
     * later launches. If parsing fails, the empty string is stored, so the bundled text is read
     * again next time.
     */
    private void request() {
        String SystemSet = (String) Utils.getCookieInfo(this, "海滨城", "SystemSet",Utils.Type.String);
        String jsonData = "";
        if("".equals(SystemSet)){
            String str = Function.GetTxtContent(this,"SystemSet");
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(str);
                jsonData = jsonObject.getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Utils.putCookieInfo(this,"海滨城","SystemSet",jsonData);
        }else{
            jsonData = SystemSet;
        }
        try {
            // An unparsable settings string ends in the catch below before getSystemSet runs, so
            // nothing further happens on this screen.
            JSONObject jsonObject = new JSONObject(jsonData);
            getSystemSet(jsonObject);
            jsonObject.getString("AppStatus");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes the settings into MainApplication's static fields, keeps the PageSDK and
     * HtmlVersion arrays, and restores backed-up pages before calling setValue. Any missing key
     * throws before setValue, which stops the launch chain.
     */
    private void getSystemSet(JSONObject json)  {
        try {
            MainApplication.IsLeftSide = json.getInt("IsLeftSide");
            MainApplication.LeftSideUrl = json.getString("LeftSideUrl");
            MainApplication.StartAdPhoto = json.getString("StartAdPhoto");
            MainApplication.StartAdUrl = json.getString("StartAdUrl");
            MainApplication.afterStartPhotos = json.getJSONArray("AfterStartPhotos");
            MainApplication.ConnectErrUrl = json.getString("ConnectErrUrl");
            MainApplication.PageSDKZip = json.getString("PageSDKZip");
            dataArray = json.getJSONArray("PageSDK");
            String IsCopy = (String) Utils.getCookieInfo(this,"海滨城",MainApplication.copyKey,Utils.Type.String);
            // Backups are moved back only when the copy marker already matches, that is, when the
            // Web folder was set up on an earlier run.
            if( IsCopy.equals(MainApplication.IsCopyCheck)){
                // 将 WebBak 中的备份页面移回 Web 目录
                for(int i = 0;i<dataArray.length();i++){
                    JSONObject page = dataArray.getJSONObject(i);
                    String Url = page.getString("Url");
                    String FileName = page.getString("FileName");
                    String localFile = getExternalFilesDir(null).getPath()+"/WebBak/" + Url;
                    // The target path drops MainApplication.appSkinPath from the page Url. For Url
                    // "a/" and FileName "p.html", WebBak/a/p.html is copied to Web/a/p.html when
                    // appSkinPath does not occur in "a/".
                    String Html = getExternalFilesDir(null).getPath()+"/Web/" + Url.replace(MainApplication.appSkinPath,"");
                    File fileDir = new File(Html,"");
                    File localHtml = new File(localFile,FileName);
                    File pageHtml = new File(Html,FileName);
                    if(localHtml.exists()){
                        if(!fileDir.exists()){
                            fileDir.mkdirs();
                        }
                        if(pageHtml.exists()){
                            // An existing page is deleted first, so the backup fully replaces it
                            // rather than being appended to it.
                            pageHtml.delete();
                        }
                        try {
                            pageHtml.createNewFile();
                            InputStream in = new FileInputStream(localHtml);
                            FileOutputStream out = new FileOutputStream(pageHtml);
                            byte[] buffer = new byte[1024];
                            int index = 0;
                            while((index = in.read(buffer)) != -1){
                                out.write(buffer,0,index);
                            }
                            out.flush();
                            out.close();
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The backup is deleted even when the copy threw, so a failed restore
                        // leaves neither file.
                        localHtml.delete();
                    }
                }
            }

            JSONArray HtmlVersion = json.getJSONArray("HtmlVersion");
            this.HtmlVersion = HtmlVersion;

            // Only reached when every key above was present, which keeps DowdloadSource from
            // seeing a null dataArray or HtmlVersion.
            setValue();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads one page file into ckb/Web/<Url> when the stored version for Tag is lower than
     * Version or the file or folder is missing. For example, a stored 3 and a Version of "4"
     * triggers a download. Each finished or skipped call increments filecount, and the call that
     * reaches dataArray.length() starts main on the UI thread.
     */
    private void whetherToUpdate(String Url,String FileName,String Version,String Tag){
        int ver = (int) Utils.getCookieInfo(this,"海滨城",Tag,Utils.Type.Int);
        int Ver = Integer.parseInt(Version);
        final File dir = new File(getExternalFilesDir(null).getPath(),"ckb/Web/"+Url);
        final File file = new File(dir,FileName);

        if(Ver > ver || !dir.exists() || !file.exists()){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(!dir.exists()){
                        dir.mkdirs();
                    }
                    if(file.exists()){
                        file.delete();
                    }
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    BufferedReader reader = null;
                    HttpURLConnection connection = null;
                    BufferedWriter writer = null;
                    try {
                        URL url = new URL(MainApplication.ServerUrl+Url + FileName);
                        // 打开连接
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        // 获取输入流并设置输出流
                        String fileName = file.getName();
                        String extension = fileName.substring(fileName.lastIndexOf(".")+1);
                        // Images are decoded to a Bitmap and written again at quality 100 in PNG
                        // or JPEG, chosen by extension; other files are copied line by line with
                        // "\n" line endings.
                        if(extension.equals("png") || extension.equals("jpg") || extension.equals("jpeg") ) {
                            FileOutputStream outStream = new FileOutputStream(file);

                            Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                            Bitmap.CompressFormat format = extension.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                            boolean isSuc = bitmap.compress(format, 100, outStream);

                            if(isSuc) {
                                outStream.close();
                                outStream.flush();
                            }
                        } else {
                            InputStream inStream = connection.getInputStream();
                            FileOutputStream outStream = new FileOutputStream(file);
                            reader = new BufferedReader(
                                    new InputStreamReader(inStream));
                            writer = new BufferedWriter(new OutputStreamWriter(outStream));
                            String tempStr = null;
                            while ((tempStr = reader.readLine()) != null) {
                                writer.write(tempStr + "\n");
                            }
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }finally {
                        try {
                            if (reader != null) {
                                reader.close();
                            }
                            if (writer != null) {
                                writer.flush();
                                writer.close();
                            }
                            // The new version is stored only when a connection object exists, so a
                            // malformed URL leaves the old version in place and the file is
                            // fetched again next time.
                            if (connection != null) {
                                connection.disconnect();
                                SharedPreferences sp = SchemeActivity.this.getSharedPreferences("海滨城",SchemeActivity.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putInt(Tag,Integer.parseInt(Version));
                                editor.apply();
                            }
                            filecount++;
                            if(dataArray.length() == filecount) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        main();
                                    }
                                });
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }).start();

        }else{
            filecount++;
            if(dataArray.length() == filecount){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        main();
                    }
                });
            }

        }

    }

    /**
     * Copies the "sources" assets into the external Web folder unless the copy marker matches and
     * the folder already exists. In that case main runs directly; otherwise it runs on the UI
     * thread after the copy.
     */
    private void whetherToUpdateZip(){
        String IsCopy = (String) Utils.getCookieInfo(this,"海滨城",MainApplication.copyKey,Utils.Type.String);
        File fileDir = new File(getExternalFilesDir(null).getPath(),"Web/");
        // 判断是否需要更新resourse
        if( IsCopy.equals(MainApplication.IsCopyCheck) && fileDir.exists()){
            main();
        }else{
            //更新资源文件
            if(!fileDir.exists()){
                fileDir.mkdirs();
            }
            copyAssetsFiles("sources",getExternalFilesDir(null).getPath()+"/Web/");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    main();
                }
            });
        }
    }

    /**
     * Recursively copies an asset path to MyPath. An asset name that lists no children is opened
     * as a file, and its parent folders are created first. Any exception sets copyFailed and ends
     * that branch, while sibling entries still copy.
     */
    public void copyAssetsFiles(String fileDir, String MyPath) {
        try {
            String[] fileNames = this.getResources().getAssets().list(fileDir);


            if (fileNames.length > 0) {

                for (String fileName : fileNames) {
                    String Dir = "";
                    // Builds the child asset path without a doubled or leading slash; a root given
                    // as "" or "/" uses the bare child name.
                    if (fileDir != null && !"".equals(fileDir) && !"/".equals(fileDir)) {
                        if (fileDir.endsWith("/")) {
                            Dir = fileDir + fileName;
                        } else {
                            Dir = fileDir + "/" + fileName;
                        }
                    } else {
                        Dir = fileName;
                    }
                    copyAssetsFiles(Dir, MyPath + "/" + fileName);
                }
            } else {

                new File(MyPath).getParentFile().mkdirs();

                InputStream inis = this.getResources().getAssets().open(fileDir);
                FileOutputStream fos = new FileOutputStream(new File(MyPath));

                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = inis.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }

                fos.flush();
                fos.close();
                inis.close();



            }
        } catch (Exception e) {
            copyFailed = true;
            e.printStackTrace();
        }
    }

    /**
     * Marks the copy as done unless copyFailed is set. On first launch it sets the installed flag
     * and opens MainActivity at once; later launches show "跳过" and start the countdown one second
     * later, ticking every second.
     */
    private void main(){
        if (!copyFailed) {
            Utils.putCookieInfo(this,"海滨城",MainApplication.copyKey,MainApplication.IsCopyCheck);
        }
        boolean isInStalled = (boolean) Utils.getCookieInfo(this,"海滨城","isInStalled",Utils.Type.Boolean);
        if(isInStalled){
            wait_text2.setText("跳过");
            registerListener();
            scheduledExecutorService.scheduleAtFixedRate(runnable, 1, 1, TimeUnit.SECONDS);
        }else{
            Utils.putCookieInfo(this, "海滨城", "isInStalled", true);
            initBottom();
        }
    }

    /**
     * 解压缩一个文件
     * @param zipFile 压缩文件
     * @param folderPath 解压缩的目标目录
     * @throws IOException 当解压缩过程出错时抛出
     */
    private void upZipFile(File zipFile,String folderPath) throws IOException{
        // Extracts every entry under folderPath: folder entries are created with mkdir, and file
        // entries are written to the path built by getRealFileName.
        ZipFile zfile=new ZipFile(zipFile);
        Enumeration zList=zfile.entries();
        ZipEntry ze=null;
        byte[] buf=new byte[1024];
        while(zList.hasMoreElements()){
            ze=(ZipEntry)zList.nextElement();
            if(ze.isDirectory()){
                String dirstr = folderPath+ze.getName();
                // The name's ISO-8859-1 bytes are read again as GB2312, so entry names stored in
                // that encoding become proper Chinese path names.
                dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
                File f=new File(dirstr);
                f.mkdir();
                continue;
            }
            OutputStream os=new BufferedOutputStream(new FileOutputStream(getRealFileName(folderPath, ze.getName())));
            InputStream is=new BufferedInputStream(zfile.getInputStream(ze));
            int readLen=0;
            while ((readLen=is.read(buf, 0, 1024))!=-1) {
                os.write(buf, 0, readLen);
            }
            is.close();
            os.close();
        }
        zfile.close();
    }

    /**
     * 给定根目录，返回一个相对路径所对应的实际文件名.
     * @param baseDir 指定根目录
     * @param absFileName 相对路径名，来自于ZipEntry中的name
     * @return java.io.File 实际的文件
     */
    public File getRealFileName(String baseDir, String absFileName){
        String[] dirs=absFileName.split("/");
        File ret = new File(baseDir);
        if(dirs.length>1){
            for (int i = 0; i < dirs.length-1;i++ ) {
                String dir = dirs[i];
                try {
                    dir = new String(dir.getBytes("8859_1"), "GB2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                ret=new File(ret, dir);
            }
            if(!ret.exists())
                ret.mkdirs();
            String fileName = dirs[dirs.length-1];
            try {
                fileName = new String(fileName.getBytes("8859_1"), "GB2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ret=new File(ret, fileName);

        }
        return ret;
    }
    /**
     * 启动页倒计时，结束后进入主页
     */
    private Runnable runnable = new Runnable() {
        int value = 3;
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The wait area is made visible on the first tick, so it appears only when the
                    // countdown actually runs.
                    if(wait.getVisibility() == View.GONE){
                        wait.setVisibility(View.VISIBLE);
                    }
                    wait_text.setText(String.valueOf(value));
                    if(value == 0){
                        scheduledExecutorService.shutdownNow();
                        new Handler().postDelayed(runnable2,1000);
                    }
                    value--;
                }
            });
        }

    };
    /**
     * The delayed jump is dropped when the activity was already destroyed, for example after the
     * user skipped and MainActivity had already opened.
     */
    private Runnable runnable2 = new Runnable() {
        @Override
        public void run() {
            if(!isDestroyed()){
                initBottom();
            }
        }
    };

    /**
     * Loads the stored AppInfoList, or the bundled "AppInfoList" text's "data" field on first use,
     * into MainApplication.bottomData. It then opens MainActivity and finishes this activity so
     * Back does not return to the launch screen. A parse failure leaves bottomData unchanged but
     * still opens MainActivity.
     */
    private void initBottom(){
        String AppInfoList = (String) Utils.getCookieInfo(this, "海滨城", "AppInfoList",Utils.Type.String);
        String jsonData = "";
        if("".equals(AppInfoList)){
            String str = Function.GetTxtContent(this,"AppInfoList");
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(str);
                jsonData = jsonObject.getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Utils.putCookieInfo(this,"海滨城","AppInfoList",jsonData);
        }else{
            jsonData = AppInfoList;
        }
        try {
            MainApplication.bottomData =  new JSONArray(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
