/*
 * Runs the launch sequence. Once the storage permission is granted, it loads the system settings
 * JSON from a preference cache or a bundled text source, copies the values into static fields of
 * MainApplication, and then chooses the next screen. On the first run it copies bundled web assets
 * to external storage and, when after-start photos exist, shows them in a swipeable pager with dot
 * indicators whose last page opens the main screen. Later runs go to WaitActivity when a start ad
 * photo is set, and otherwise straight on. initBottom loads the bottom navigation data the same
 * cached way before starting MainActivity.
 */
package com.brimeria.hbc.main;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.MainActivity;
import com.brimeria.hbc.R;
import com.brimeria.hbc.actitivy.WaitActivity;
import com.brimeria.hbc.tool.Function;
import com.brimeria.hbc.tool.Utils;
import com.hjq.toast.ToastUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Start extends AppCompatActivity {

    private ViewPager viewPager;
    private LinearLayout indexLayout;
    /**
     * The length of this array is the total that whetherToUpdate counts up to before calling
     * main().
     */
    private JSONArray dataArray;//PageSDK的数组
    /**
     * Incremented once per file handled by whetherToUpdate, whether it was downloaded on a worker
     * thread or was already current; reaching dataArray.length() triggers main().
     */
    private int filecount = 0;
    /**
     * Created in onCreate so it exists by the time onStart leads to request(), which shows it;
     * main() dismisses it first thing.
     */
    ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // From API 21 the layout is drawn under a transparent status bar; older versions keep the
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);

        }
        // The pager and dots are built from whatever MainApplication.afterStartPhotos holds now,
        // before getSystemSet refreshes it; main() rebuilds them on the first run.
        initView();
        bindAdapter();
        createIndex(MainApplication.afterStartPhotos.length());
        registerListener();
        loadingDialog = new ProgressDialog(this);
    }
    //点击重试
    @Override
    protected void onStart() {
        super.onStart();
        // A stored Retry value of "1" skips the settings load and goes straight to the main
        // screen; the flag is reset to "0" first so the skip happens once per setting.
        String retry = (String) Utils.getCookieInfo(this,"user_data","Retry", Utils.Type.String);
        if (retry != "") {
            if (retry.equals("1")){
                //重置重试标记
                Utils.putCookieInfo(this,"user_data","Retry","0");
                //直接进入底部导航
                initBottom();
                return;
            }
        }
        // This check runs on every onStart that is not a retry, so coming back to this activity
        // repeats the settings load.
        requestinitInfo();
    }

    private void main(){
        loadingDialog.dismiss();
        // The isInStalled flag separates the first launch from later ones; it is written before
        // the asset copy, so later calls take the other branch.
        if (!(Boolean) Utils.getCookieInfo(this,"海滨城","isInStalled", Utils.Type.Boolean) ) {
            Utils.putCookieInfo(this,"海滨城","isInStalled",true);
            // The "sources" assets go to the Web/ folder of the app's external files directory,
            // which is where the pager adapter loads its photos from.
            WaitActivity.copyAssetsFiles(this, "sources", getExternalFilesDir(null).getPath() + "/Web/");
            Utils.putCookieInfo(this, "海滨城", MainApplication.copyKey, MainApplication.IsCopyCheck);
            //驻留页面
            if (MainApplication.afterStartPhotos.length() > 0) {
                // Rebuilding here creates the pages after their photo files exist under Web/ and
                // uses the afterStartPhotos list that getSystemSet just set.
                initView();
                bindAdapter();
                createIndex(MainApplication.afterStartPhotos.length());
                registerListener();
            }else{
                //如果也没有驻留页面
                initBottom();
            }

        }else{
            // A non-empty start ad photo hands control to WaitActivity and closes this activity,
            // so later launches never show the pager.
            if (!TextUtils.isEmpty(MainApplication.StartAdPhoto)){
                Intent intent = new Intent();
                intent.setClass(Start.this, WaitActivity.class);
                startActivity(intent);
                Start.this.finish();
            }else {
                //没有广告页，直接走正常流程
                initBottom();
            }
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the one used in requestinitInfo, and only the first result is
        // checked because only one permission is asked for. A denial or an empty result shows a
        // toast and leaves the user here until the next onStart asks again.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                request();
        } else {
            ToastUtils.show("应用必须获得写入文件权限才能正常使用!");
        }
    }

    private void requestinitInfo() {
        // Asking for the permission ends this path; the flow resumes in
        // onRequestPermissionsResult, which calls request() on a grant.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //没有获得写入文件权限的情况
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            //已经获得写入文件权限的情况
            request();
        }
    }
    private void request() {

        loadingDialog.show();
        //先取cookie
        String AppSystemSet = (String) Utils.getCookieInfo(this,"海滨城","SystemSet", Utils.Type.String);
        // An empty cached value means no settings were saved yet. The "SystemSet" text source is
        // read, its "data" member is taken as the settings string, and that string is cached for
        // next time; if parsing fails, the value read from the cache is stored back unchanged.
        if (AppSystemSet == ""){
            String conetnt = Function.GetTxtContent(this,"SystemSet");
            JSONObject data = null;
            try {
                data = new JSONObject(conetnt);
                AppSystemSet = data.getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Utils.putCookieInfo(this,"海滨城","SystemSet",AppSystemSet);
        }
        try {
            // main() is reached only through getSystemSet, so a settings string that is not a JSON
            // object leaves the loading dialog showing.
            JSONObject json = new JSONObject(AppSystemSet);
            getSystemSet(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //获取系统相关设置信息-SystemSet
    private void getSystemSet(JSONObject json) {
        try {
            // Every key is required: the first missing one throws, the catch skips the remaining
            // assignments, and main() is never called. Values assigned before the failing key stay
            // set.
            MainApplication.IsLeftSide = json.getInt("IsLeftSide");
            MainApplication.LeftSideUrl = json.getString("LeftSideUrl");
            MainApplication.StartAdPhoto = json.getString("StartAdPhoto");
            MainApplication.StartAdUrl = json.getString("StartAdUrl");
            MainApplication.afterStartPhotos =json.getJSONArray("AfterStartPhotos");

            MainApplication.ConnectErrUrl = json.getString("ConnectErrUrl");

            dataArray = json.getJSONArray("PageSDK");
            // The connectivity result does not change the path, because both branches continue to
            // main().
            boolean havenet = Function.isNetConnected(this);
            if (havenet){
                main();
            }else{
                //没有网络，直接跳转到下一页面
                main();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //判断是否进行文件更新
    private void whetherToUpdate(String urlpath,String filename,String version,String versionname) {
        // Compares the server version string with the integer stored under versionname in the
        // "海滨城" preferences. A download runs when the server version is newer or the folder or
        // file is missing. Example: stored 2 and version "3" downloads; stored 3 and version "3"
        // with the file present only advances the counter. version must parse as a decimal int, or
        // parseInt throws before any counting.
        int thisPageVersion = (int)Utils.getCookieInfo(this,"海滨城",versionname, Utils.Type.Int);
        // Files go to ckb/Web/ plus urlpath under the external files directory. The URL is
        // ServerUrl + urlpath + filename with no separator added, so urlpath has to end with "/"
        // for filename to be its own path segment.
        final File directory = new File(getExternalFilesDir(null).getPath(),"ckb/Web/"+urlpath);//设置保存路径
        final File childFile = new File(directory, filename);//文件名称
        //如果没有路径,或者版本不一致的时候【本地小于后台的】，直接去下载保存
        if (Integer.parseInt(version) > thisPageVersion || !directory.exists() || !childFile.exists()){//新版本覆盖旧版本
            new Thread(new Runnable(){
                @Override
                public void run() {
                    // 判断保存路径是否存在
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    // 如果文件存在
                    if (childFile.exists()) {
                        // Any old copy is deleted and an empty file created before the request, so
                        // a failed download leaves an empty file in place.
                        childFile.delete();//直接删除
                    }
                    try {
                        childFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    HttpURLConnection conn = null;
                    InputStream is = null;
                    BufferedReader br = null;
                    BufferedWriter bw = null;
                    try {
                        URL url = new URL(MainApplication.ServerUrl+urlpath+filename);

                        conn = (HttpURLConnection) url.openConnection();

                        conn.setDoInput(true);
                        //判断文件格式
                        String end = childFile.getName();//文件名称
                        String extension = end.substring(end.lastIndexOf(".") + 1);//后缀
                        // Images are decoded to a Bitmap and re-encoded at quality 100, as PNG for
                        // .png and JPEG for .jpg or .jpeg, instead of being copied byte for byte.
                        // The extension match is case sensitive, so ".PNG" takes the text path.
                        if (extension.equals("png") || extension.equals("jpg") || extension.equals("jpeg")) {//图片保存
                            FileOutputStream fos = new FileOutputStream(childFile);

                            Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                            Bitmap.CompressFormat image = Bitmap.CompressFormat.JPEG;
                            if (extension.equals("png")) {
                                image = Bitmap.CompressFormat.PNG;
                            }
                            if (bitmap.compress(image, 100, fos)) {
                                fos.close();
                                fos.flush();
                            }
                        }else{//非图片,按文本逐行保存
                            is = conn.getInputStream();//接口
                            FileOutputStream fos = new FileOutputStream(childFile);
                            br = new BufferedReader(new InputStreamReader(is));
                            bw = new BufferedWriter(new OutputStreamWriter(fos));
                            String line;
                            while ((line = br.readLine()) != null) {
                                bw.write(line);
                            }

                        }

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (br!=null)
                                br.close();
                            if (bw != null) {
                                bw.flush();
                                bw.close();
                            }
                            // The version is recorded whenever a connection was opened, and the
                            // counter then advances whatever the download outcome was.
                            if (conn!=null){
                                conn.disconnect();
                                //下载完成记录版本号
                                SharedPreferences.Editor editor = getSharedPreferences("海滨城", MODE_PRIVATE).edit();
                                editor.putInt(versionname, Integer.parseInt(version));
                                editor.apply();
                            }
                            filecount++;
                            //全部文件处理完毕后进入下一步
                            if (dataArray.length() == filecount){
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
            //文件已是最新，直接计数
            filecount++;
            // A file that is already current counts at once; if it is the last one, main() still
            // goes through runOnUiThread, so both branches end the same way.
            if (dataArray.length() == filecount) {//全部文件处理完毕后进入下一步
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        main();
                    }
                });
            }
        }
    }

    private void initView() {
        this.viewPager = (ViewPager) this.findViewById(R.id.viewPager);
        this.indexLayout = (LinearLayout) this.findViewById(R.id.indexLayout);
    }
    private void bindAdapter() {
        this.viewPager.setAdapter(new ViewPagerAdapter());
    }
    private void createIndex(int count) {
        // Each indicator is a 25dp square cell holding a 5dp dot pinned to its bottom centre. The
        // first dot starts selected to match page 0, and clicking a cell selects its page through
        // selectedIndex.
        int width = Utils.dp2px(this, 25);
        int padding = Utils.dp2px(this, 5);
        for (int i = 0; i < count; i++) {
            final int pageIndex = i;
            RelativeLayout indexContainer = new RelativeLayout(this);
            indexLayout.addView(indexContainer, width, width);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(padding, padding);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            View view = new View(this);
            if (i == 0) {
                view.setBackgroundResource(R.drawable.index_selected_background);
            } else {
                view.setBackgroundResource(R.drawable.index_background);
            }
            indexContainer.addView(view, params);
            indexContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    selectedIndex(pageIndex);
                }
            });
        }
    }
    private void registerListener() {
        // Swipes keep the dots in step: the newly selected page index is passed to selectedIndex,
        // which repaints the dots.
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                selectedIndex(arg0);
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }
    private void selectedIndex(int selectedIndex) {
        // Walks every dot cell, giving the matching one the selected background and moving the
        // pager to it. An index with no matching cell leaves every dot unselected and the pager
        // where it is.
        for (int i = 0; i < indexLayout.getChildCount(); i++) {
            ViewGroup indexContainer = (ViewGroup) indexLayout.getChildAt(i);
            if (i == selectedIndex) {
                indexContainer.getChildAt(0).setBackgroundResource(R.drawable.index_selected_background);
                this.viewPager.setCurrentItem(selectedIndex);
            } else {
                indexContainer.getChildAt(0).setBackgroundResource(R.drawable.index_background);
            }
        }
    }
    /**
     * Holds one prebuilt view per after-start photo for the adapter's whole life. instantiateItem
     * adds that same view to the container and destroyItem removes it, so isViewFromObject can
     * compare by identity.
     */
    private class ViewPagerAdapter extends PagerAdapter {
        List<View> views = new ArrayList<View>();
        public ViewPagerAdapter() {
            try {
                LayoutInflater inflater = LayoutInflater.from(Start.this);
                for (int i = 0; i < MainApplication.afterStartPhotos.length(); i++) {
                    JSONObject obj = MainApplication.afterStartPhotos.getJSONObject(i);
                    View view = inflater.inflate(R.layout.index_layout, null);
                    ImageView image = (ImageView) view.findViewById(R.id.image);
                    // Glide is not started for a destroyed activity; the page view is still added,
                    // only without an image.
                    if (!isDestroyed()){
                        // The photo path is the external files directory plus /Web/ and the
                        // entry's Photo value, which is the folder main() copies assets into.
                        Glide.with(Start.this).load(getExternalFilesDir(null).getPath()+"/Web/"+obj.getString("Photo")).into(image);
                    }

                    // Only the last page's image reacts to clicks, and a click leads into the main
                    // screen.
                    if (i == MainApplication.afterStartPhotos.length()-1) {
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //调用底部导航
                                initBottom();
                            }
                        });
                    }
                    views.add(view);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public int getCount() {
            return views.size();
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    private void initBottom(){
        // Uses the same cache-then-load pattern as request(): when the cached AppInfoList is
        // empty, the "AppInfoList" text source is read, and its "data" member is taken and cached.
        String AppInfoList = (String) Utils.getCookieInfo(this,"海滨城","AppInfoList", Utils.Type.String);
        if (AppInfoList == ""){
            String conetnt2 = Function.GetTxtContent(this,"AppInfoList");
            JSONObject data = null;
            try {
                data = new JSONObject(conetnt2);
                AppInfoList = data.getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Utils.putCookieInfo(this,"海滨城","AppInfoList",AppInfoList);
        }
        try {
            // On a parse failure bottomData keeps its previous value, and MainActivity still
            // starts.
            MainApplication.bottomData = new JSONArray(AppInfoList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Finishing here means Back from MainActivity does not return to the launch screen.
        startActivity(new Intent(Start.this, MainActivity.class));
        Start.this.finish();
    }

}
