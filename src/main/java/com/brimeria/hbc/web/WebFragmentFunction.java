/*
 * Exposes native features to page script in the WebView: each @JavascriptInterface method is a
 * bridge call that starts an Activity, hands work to a helper class, stores values in shared
 * application state, or shows a popup. Bridge calls arrive on a background thread, so methods that
 * touch views post their work through runOnUiThread, while the rest run directly on the calling
 * thread. The three popups are built once, kept in fields and reused, with later calls only
 * refreshing their text, images and click handlers. showAnim and hideAnim dim and restore the
 * activity behind each popup, and ShowDialog's confirm script runs back in the same WebView.
 */
package com.brimeria.hbc.web;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.MainActivity;
import com.brimeria.hbc.R;
import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.tool.CameraUtils;
import com.brimeria.hbc.tool.DonwloadSaveImg;
import com.brimeria.hbc.tool.Function;
import com.brimeria.hbc.tool.QRCodeDecoder;
import com.brimeria.hbc.tool.Utils;
import com.brimeria.hbc.tool.WXShareUtils;
import com.brimeria.hbc.tool.WebUtils;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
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
 * Many bridge calls cast context to MainActivity or Activity, so the context given here must be
 * that activity for those calls to succeed.
 */
public class WebFragmentFunction {
    private Context context;
    private Activity activity;
    /**
     * The WebView that evaluates the confirm script when ShowDialog's positive button is pressed.
     */
    private WebView webView;

    /**
     * Only stores the references; no view or popup is created until a popup method first runs.
     */
    public WebFragmentFunction(Context context, Activity activity,WebView webView) {
        this.context = context;
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Chooses the target by prefix. A Url starting with "http" (which includes "https") opens
     * WebActivity with only the Url extra, and Jump is ignored. Anything else opens PublicWeb with
     * both Url and Jump and raises the shared MainApplication.level counter. For example,
     * GotoUrl("12", 0) starts PublicWeb with Url "12" and Jump 0 and adds one to level.
     */
    @JavascriptInterface
    public void GotoUrl(String Url,int Jump) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        //是否是网址，启动不同的方法
        if (Url.startsWith("http")){
            intent.setClass(context,WebActivity.class);
        }else {
            intent.setClass(context,PublicWeb.class);
            bundle.putInt("Jump",Jump);
            // Incremented only on this non-http branch; nothing in this class decrements it.
            MainApplication.level++;
        }
        bundle.putString("Url",Url);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Lets the system pick an app that handles ACTION_VIEW for the parsed URI, instead of opening
     * an in-app page.
     */
    @JavascriptInterface
    public void GotoUrlByBrowse(String Url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(Url));
        context.startActivity(intent);
    }

    /**
     * ShareTimelineImage calls the same helper; the int passed (0 here, 1 there) is the only
     * difference.
     */
    @JavascriptInterface
    public void ShareAppMessageImage(String ImageUrl) {
        WXShareUtils.shareAppMessageImage((MainActivity) context, 0, ImageUrl);
    }

    @JavascriptInterface
    public void ShareTimelineImage(String ImageUrl) {
        WXShareUtils.shareAppMessageImage((MainActivity) context, 1, ImageUrl);
    }
    /**
     * Both base64 variants call the same helper method and differ only in the 0 or 1 they pass.
     */
    @JavascriptInterface
    public void Base64ImageShareWechatSession(String base64String) {
        WXShareUtils.Base64ImageShareWechatSession((MainActivity) context, 0, base64String);
    }
    @JavascriptInterface
    public void Base64ImageShareWechatTimeline(String base64String) {
        WXShareUtils.Base64ImageShareWechatSession((MainActivity) context, 1, base64String);
    }

    /**
     * Forwards the strings unparsed to the hosting MainActivity, which must be the context.
     */
    @JavascriptInterface
    public void SetBadgeValue(String IconIndex,String Value){
        ((MainActivity)context).SetBadgeValue(IconIndex,Value);
    }

    @JavascriptInterface
    public void ClearBadgeValue(String IconIndex){
        ((MainActivity)context).ClearBadgeValue(IconIndex);
    }

    //创建警告框
    private PopupWindow alertMessageWindow;
    //弹窗内容
    private View alertMessageContent;
    //弹窗内容 标题
    private TextView alertMessageTitle;
    //弹窗内容 消息体
    private TextView alertMessage;
    //弹窗内容 按钮
    private TextView alertMessageBtn;

    /**
     * Single-button alert. The inflated view, its TextViews and the PopupWindow are built on the
     * first call and kept in fields, so a later call only replaces title and message. All of this
     * runs inside runOnUiThread, because creating and showing the popup must happen on the UI
     * thread.
     */
    @JavascriptInterface
    public void ShowMsg(String Title,String Message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //创建弹窗
                if (alertMessageWindow == null) {
                    // The decor view is passed only to supply layout params; attachToRoot false
                    // keeps the view detached so it can become the popup's content.
                    alertMessageContent = LayoutInflater.from(context).inflate(R.layout.dialog_layout, (ViewGroup) activity.getWindow().getDecorView(), false);
                    alertMessageTitle = alertMessageContent.findViewById(R.id.title);
                    alertMessage = alertMessageContent.findViewById(R.id.message);
                    alertMessageBtn = alertMessageContent.findViewById(R.id.sure);
                    //点击按钮关闭弹窗
                    alertMessageBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Restores the activity's alpha from 0.5 to 1, undoing the dimming
                            // started by showAnim when the popup opened.
                            hideAnim(activity.getWindow().getDecorView());
                            alertMessageWindow.dismiss();
                        }
                    });

                    alertMessageWindow = new PopupWindow();
                    // Both axes are MATCH_PARENT, so the popup window spans the whole screen and
                    // the layout positions the visible card inside it.
                    alertMessageWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    alertMessageWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                    alertMessageWindow.setOutsideTouchable(false);
                    alertMessageWindow.setContentView(alertMessageContent);
                    //设置淡入淡出动画
                    alertMessageWindow.setAnimationStyle(R.style.windowAnim2);
                }
                //设置弹窗内容
                alertMessageTitle.setText(Title);
                alertMessage.setText(Message);
                //打开弹窗
                alertMessageWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                //设置窗口阴影效果
                showAnim(activity.getWindow().getDecorView());
            }
        });
    }

    //创建警告框
    private PopupWindow alertMessageWindowAction;
    //弹窗内容
    private View alertMessageContentAction;
    //弹窗内容 标题
    private TextView alertMessageTitleAction;
    //弹窗内容 消息体
    private TextView alertMessageAction;
    //弹窗内容 按钮
    private TextView alertMessageBtnActionNegative;
    private TextView alertMessageBtnActionPositive;
    private CardView alertMessageCardView;
    private RelativeLayout alertMessageBackground;
    /**
     * Two-button variant of ShowMsg that uses the same build-once pattern. The negative listener
     * is set once at creation. The positive listener is replaced on every call so that it captures
     * the current ConfirmAction, and pressing it evaluates that script in webView, then restores
     * the background and dismisses.
     */
    @JavascriptInterface
    public void ShowDialog(String Title,String Message,String ConfirmText,String CancelText,String ConfirmAction) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //创建弹窗
                if (alertMessageWindowAction == null) {
                    alertMessageContentAction = LayoutInflater.from(context).inflate(R.layout.dialog_layout_action, (ViewGroup) activity.getWindow().getDecorView(), false);
                    alertMessageTitleAction = alertMessageContentAction.findViewById(R.id.title);
                    alertMessageBackground = alertMessageContentAction.findViewById(R.id.dialog_rl);
                    alertMessageCardView = alertMessageContentAction.findViewById(R.id.card);
                    alertMessageAction = alertMessageContentAction.findViewById(R.id.message);
                    alertMessageBtnActionNegative = alertMessageContentAction.findViewById(R.id.negative);
                    alertMessageBtnActionPositive = alertMessageContentAction.findViewById(R.id.positive);
                    //点击按钮关闭弹窗
                    alertMessageBtnActionNegative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            hideAnim(activity.getWindow().getDecorView());
                            alertMessageWindowAction.dismiss();
                        }
                    });

                    alertMessageWindowAction = new PopupWindow();
                    alertMessageWindowAction.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    alertMessageWindowAction.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                    alertMessageWindowAction.setOutsideTouchable(false);
                    alertMessageWindowAction.setContentView(alertMessageContentAction);
                    //设置淡入淡出动画
                    alertMessageWindowAction.setAnimationStyle(R.style.windowAnim2);
                }

                //设置弹窗内容
                if ("暂未实名认证".equals(Title)){
                    // When the title equals this exact literal, the cancel label is fixed to the
                    // literal below and CancelText is ignored; any other title uses CancelText.
                    alertMessageBtnActionNegative.setText("暂不实名");
                }else {
                    alertMessageBtnActionNegative.setText(CancelText);
                }
                alertMessageTitleAction.setText(Title);
                alertMessageAction.setText(Message);
                alertMessageBtnActionPositive.setText(ConfirmText);
                //设置确定按钮的点击事件
                alertMessageBtnActionPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Runs the page-supplied script string with no result callback; click
                        // handlers fire on the UI thread, which evaluateJavascript requires.
                        webView.evaluateJavascript(ConfirmAction, null);
                        hideAnim(activity.getWindow().getDecorView());
                        alertMessageWindowAction.dismiss();
                    }
                });

                //打开弹窗
                alertMessageWindowAction.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                //设置窗口阴影效果
                showAnim(activity.getWindow().getDecorView());
            }
        });
    }

    /**
     * Unlike the popups, the loading dialog calls are not posted to the UI thread here; showing
     * and hiding are both left to Utils.
     */
    @JavascriptInterface
    public void ShowLoading(){
        Utils.showLoadingDialog(context,activity.getWindow().getDecorView());
    }
    @JavascriptInterface
    public void HideLoading(){
        Utils.dismissDialog();
    }

    /**
     * Places the call with ACTION_CALL only when CALL_PHONE is already granted. Otherwise it only
     * requests the permission with request code 4 and drops the number, so the page must call
     * again after the user grants it.
     */
    @JavascriptInterface
    public void PhoneCall(String PhoneNumber) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE},
                    4);
        } else {
            Intent intent = new Intent(Intent.ACTION_CALL);
            Uri data = Uri.parse("tel:" + PhoneNumber);
            intent.setData(data);
            context.startActivity(intent);
        }
    }

    //弹出广告
    private PopupWindow advert;
    //根视图
    private View contentView;
    //根视图 广告图
    private ImageView advertImg;
    //根视图 关闭按钮
    private View close;
    /**
     * Full-screen image popup. initAdAlertView and the PopupWindow setup run once, and the popup
     * is reused after that. Each call reloads the image with Glide and rebinds the image and close
     * listeners, so the newest Url and IsExternal values are the ones acted on.
     */
    @JavascriptInterface
    public void AdAlert(final String ImageUrl,final String Url,final String IsExternal) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        //创建弹窗
        if (advert == null) {
            //创建根视图
            initAdAlertView();

            advert = new PopupWindow();
            advert.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            advert.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            advert.setOutsideTouchable(false);
            advert.setContentView(contentView);
            //设置淡入淡出动画
            advert.setAnimationStyle(R.style.windowAnim2);
        }

        //activity未结束时才加载广告图
        if (!activity.isDestroyed()){
            //加载广告图并设置点击事件
            Glide.with(context).load(ImageUrl).into(advertImg);
            // Tapping opens WebActivity only when Url is non-empty and IsExternal is exactly "1";
            // any other IsExternal makes the tap do nothing.
            advertImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(Url)){
                        //判断是否是外链
                        if (IsExternal.equals("1")){
                            Intent intent = new Intent(context, WebActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("Url",Url);
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }

        //点击关闭按钮关闭弹窗
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before restoring the alpha, the reverse of the order used by the two
                // dialogs; both orders end with alpha 1.
                advert.dismiss();
                hideAnim(activity.getWindow().getDecorView());
            }
        });

        //打开弹窗
        advert.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        //设置窗口阴影效果
        showAnim(activity.getWindow().getDecorView());
            }
        });
    }

    /**
     * Must run before the popup is configured in AdAlert, because it fills contentView, advertImg
     * and close, which the popup and listeners then use.
     */
    private void initAdAlertView(){
        //创建根视图
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_advert, (ViewGroup) activity.getWindow().getDecorView(), false);
        advertImg = contentView.findViewById(R.id.advert_img);
        close = contentView.findViewById(R.id.close);
    }

    //显示弹窗时将背景变暗
    private void showAnim(View client){
        // Fades the activity's decor view linearly from 1.0 to 0.5 over 500 ms, so at 250 ms its
        // alpha is 0.75. The popup is a separate window and is not faded.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1.0f, 0.5f);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                client.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        valueAnimator.start();
    }

    //关闭弹窗时恢复背景
    private void hideAnim(View client){
        // Mirrors showAnim, going from 0.5 back to 1.0 over 500 ms. It always starts from 0.5
        // whatever the current alpha is, and a new animator is created for each call.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.5f, 1.0f);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                client.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        valueAnimator.start();
    }

    //保存用户信息
    @JavascriptInterface
    public void putCookieInfo(String Key,String Value){
        // Writes to the "user_data" store; getCookieInfo reads the same store name, so a key
        // written here can be read back there.
        Utils.putCookieInfo(context,"user_data",Key,Value);
    }
    //获取用户信息
    @JavascriptInterface
    public String getCookieInfo(String Key){
        // Asks Utils for a String-typed value and casts the returned Object to String.
        String aa = (String) Utils.getCookieInfo(context,"user_data",Key, Utils.Type.String);
        return aa;
    }

    /**
     * 扫码
     */
    @JavascriptInterface
    public void ScanQRCode() {
        // Casts context to Activity so the scanner can be started from it.
        CameraUtils.ScanQRCode((Activity) context);
    }

    @JavascriptInterface
    public void CanemaPhoto(String mediaType) {
    }

    @JavascriptInterface
    public void GetLocation(String s) {
    }

    @JavascriptInterface
    public void LibraryPhoto(String mediaType) {
    }

    @JavascriptInterface
    public void UploadPhoto(String sizeType) {
    }

    @JavascriptInterface
    public void UploadVoice() {
    }

    @JavascriptInterface
    public void UploadVideo() {
    }

    @JavascriptInterface
    public void ShareImage(String FilePath) {
    }

    /**
     * 设置状态栏字体颜色
     * @param color
     */
    @JavascriptInterface
    public void SetStatusBarStyle(String color,int duration,String url) {
        //保存状态
        MainApplication.mainStatusStyle.put(url, color);
    }

    /**
     * 设置状态栏背景颜色
     * @param color
     */
    @JavascriptInterface
    public void SetStatusBarBgColor(String color,String url) {
        //保存状态
        MainApplication.mainStatusBg.put(url, color);
    }

    //清除App缓存
    @JavascriptInterface
    public void ClearAppCache() {
        // Targets the ckb/Web/Cache folder under the app-specific external files directory; if
        // that folder does not exist, nothing happens.
        File cachePath = new File(context.getExternalFilesDir(null).getPath(), "ckb/Web/Cache");
        if (cachePath.exists()) {
            Utils.deleteDirWihtFile(cachePath);
        }
    }

    //获取阿里云设备唯一标识
    @JavascriptInterface
    public String GetAliyunDeviceId() {
        // Returns whatever device id is held statically in MainApplication when the call is made.
        return MainApplication.DeveiceID;
    }

    //图片保存到本地
    @JavascriptInterface
    public void SaveToSd(String Url) {
        DonwloadSaveImg.donwloadImg(context, Url);
    }

    //获取版本号
    @JavascriptInterface
    public String GetAppVersion() {
        String VersionName = Function.getVersionName(context);
        return VersionName;
    }

    //判断是否联网
    @JavascriptInterface
    public String IsNet() {
        // Answers with the strings "1" or "0" rather than a boolean, so the page always receives a
        // string.
        if (Function.isNetConnected(context)) {
            return "1";
        } else {
            return "0";
        }
    }

    /**
     * 缓存图片
     * @return 已缓存时返回本地路径，否则返回imgUrl
     */
    @JavascriptInterface
    public String CachePicture(final String imgUrl) {
        // The cache file name is the last "/"-separated segment of the URL, so a URL ending in
        // /img/logo.png is cached as ckb/Cache/logo.png. A URL with no slash uses the whole string
        // as the name, and two URLs with the same last segment share one file.
        String[] split = imgUrl.split("/");
        String fileName = split[split.length - 1];
        //缓存图片存放路径可以在SD卡中修改为自己的路径
        File cachePath = new File(context.getExternalFilesDir(null).getPath(), "ckb/Cache/");
        //判断文件夹是否存在，不存在则新建
        if (!cachePath.exists()) {
            cachePath.mkdirs();
        }
        //判断图片是否缓存，没有则加载
        final File childFile = new File(cachePath, fileName);
        // On a cache hit, returns the absolute path with "?r=" and the current time in
        // milliseconds appended, for example …/ckb/Cache/logo.png?r=12345, so each call returns a
        // different string.
        if (childFile.exists()) {
            Date date = new Date();
            long time = date.getTime();
            return childFile.getAbsolutePath() + "?r=" + time;
        } else {
            //判断是否有网
            if (Function.isNetConnected(context)) {
                // On a miss, the download is queued asynchronously and imgUrl is returned at once.
                // The page receives the local path only on a later call, after the download has
                // finished. With no network, nothing is fetched.
                OkHttpClient okHttpClient = new OkHttpClient();

                final Request request = new Request.Builder()
                        .url(imgUrl)//地址
                        .build();//创建 Request 对象。
                Call call = okHttpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        //下载失败不做处理
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException { // 下载成功
                        if (!response.isSuccessful()) {
                            response.close();
                            return;
                        }
                        // Writes to a uniquely named temporary file beside the target and renames
                        // it only after a complete copy, so a partly written download is never
                        // found by the exists() check above.
                        final File tmpFile = new File(childFile.getPath() + "." + System.nanoTime() + ".tmp");
                        boolean done = false;
                        try {
                            // 创建文件
                            tmpFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // 设置缓存字节长度
                        byte[] b = new byte[1024 * 4];
                        int len = 0;
                        InputStream is = null;
                        FileOutputStream fos = null;
                        try {
                            is = response.body().byteStream();
                            response.body().contentLength();
                            fos = new FileOutputStream(tmpFile);
                            //开始读取流
                            while ((len = is.read(b)) != -1) {
                                //将流读取到本地
                                fos.write(b, 0, len);
                            }
                            fos.flush();
                            // done becomes true only after the whole stream has been copied and
                            // flushed. Any exception leaves it false, so the temporary file is
                            // deleted below instead of renamed.
                            done = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Each stream is closed in its own try, so a failure closing the input
                            // still lets the output be closed.
                            try {
                                if (is != null) is.close();
                            } catch (IOException e) {
                            }
                            try {
                                if (fos != null) fos.close();
                            } catch (IOException e) {
                            }
                        }
                        if (done) {
                            tmpFile.renameTo(childFile);
                        } else {
                            tmpFile.delete();
                        }
                    }
                });
            }
            return imgUrl;
        }
    }

    @JavascriptInterface
    public void OnlineService(){
        WebUtils.meiQiaService((MainActivity) context);
    }

    @JavascriptInterface
    public void PhotoBrowser(String urls,String currentUrl){
        // Both strings are passed through unchanged; any splitting of urls happens inside
        // WebUtils.
        WebUtils.imagePreview((MainActivity) context,urls,currentUrl);
    }


    @JavascriptInterface
    public void OpenOtherApp(final String Url){
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread. MainApplication.Url is read when the runnable executes,
                // not when the bridge call arrives.
                WebUtils.OpenOtherApp(context, Url, MainApplication.Url);
            }
        });
    }

    @JavascriptInterface
    public void gotoWeChatMini(final String UserName, final String Path){
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same pattern as OpenOtherApp: runs on the UI thread and reads
                // MainApplication.Url at run time.
                WebUtils.OpenWechatMiniProgram(context, UserName, Path, MainApplication.Url);
            }
        });
    }

    @JavascriptInterface
    public void SaveBase64ImageToSd(final String imageBase64){
        // Decodes and saves synchronously on the bridge thread. An IOException from saving is only
        // printed, and the page gets no signal either way.
        Bitmap map = WebUtils.stringToBitmap(imageBase64);
        try {
            WebUtils.saveFile(context, map);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void Drawer(final String json){
        // Optional keys are detected by searching the raw JSON text, and any key not found keeps
        // its default. If Url is missing, getString throws and the later keys are skipped, but
        // Drawer still runs with the empty Url and the defaults. For example,
        // {"Url":"x","Duration":"300"} leads to Drawer("x","0","0.8","300","80000000").
        final MainActivity mainActivity = (MainActivity) context;
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String Url = "";
                String ClickClose = "0";
                String WidthProportional = "0.8";
                String Duration = "600";
                String MaskColor = "80000000";
                JSONObject jb = null;
                try {
                    jb = new JSONObject(json);
                    Url = jb.getString("Url");
                    if(json.contains("ClickClose")){
                        ClickClose = jb.getString("ClickClose");
                    }
                    if (json.contains("WidthProportional")){
                        WidthProportional = jb.getString("WidthProportional");
                    }
                    if (json.contains("Duration")){
                        Duration = jb.getString("Duration");
                    }
                    if (json.contains("MaskColor")){
                        MaskColor = jb.getString("MaskColor");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mainActivity.Drawer(Url, ClickClose, WidthProportional, Duration, MaskColor);
            }
        });
    }

    @JavascriptInterface
    public void DrawerBack(){
        MainActivity mainActivity = (MainActivity) context;
        // Posts the call to the UI thread as a method reference; no data is passed.
        mainActivity.runOnUiThread(mainActivity::DrawerBack);
    }

    @JavascriptInterface
    public String QRCodeBase64(final String base64){
        // A one-element array lets the anonymous Runnable hand back a result, since captured
        // locals must be effectively final. It stays "" if the task throws before assigning.
        final String[] Url = {""};
        // A fresh pool is created for each call and shut down afterwards. future.get blocks the
        // bridge thread until decoding ends, which lets the decoded text be returned to the page
        // directly.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 10, 3, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100), new ThreadPoolExecutor.CallerRunsPolicy());
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = WebUtils.stringToBitmap(base64);
                Url[0] = QRCodeDecoder.syncDecodeQRCode(bitmap);
            }
        });
        //等待识别完成后再返回结果
        try {
            // A failure inside the task arrives here as ExecutionException and is only printed;
            // the method still returns whatever Url[0] holds.
            future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        executor.shutdown();
        return Url[0];
    }

    @JavascriptInterface
    public String getClipboardContent(){
        return Utils.getClipboardContent(context);
    }

    @JavascriptInterface
    public void clearClipboard(){
        Utils.clearClipboard(context);
    }

    @JavascriptInterface
    public void PopupShow(String json) {
        // Unlike Drawer, this runs on the calling bridge thread and calls ShowPop directly. A
        // missing Url makes getString throw, so ShowPop is never reached. For example,
        // {"Url":"p","Height":"0.5"} gives ShowPop("p","0","1","0.5","80000000").
        JSONObject jb = null;
        try {
            jb = new JSONObject(json);
            String url = jb.getString("Url");
            String ClickClose = "0";
            String width = "1";
            String height = "1";
            String MaskColor = "80000000";
            if (json.contains("ClickClose")) {
                ClickClose = jb.getString("ClickClose");
            }
            if (json.contains("Width")) {
                width = jb.getString("Width");
            }
            if (json.contains("Height")) {
                height = jb.getString("Height");
            }
            if (json.contains("MaskColor")) {
                MaskColor = jb.getString("MaskColor");
            }
            ((MainActivity) context).ShowPop(url, ClickClose, width, height, MaskColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 支付结果的msg
     */
    private final static int SDK_PAY_FLAG = 1;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs this object. It reacts only to messages whose what is SDK_PAY_FLAG and whose
     * obj is a Map containing "resultStatus".
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    @SuppressWarnings("unchecked")
                    Map<String, String> result = (Map<String, String>) msg.obj;
                    String resultInfo = result.get("resultStatus");
                    //返回码为9000则为成功
                    if (resultInfo.equals("9000")) {
                        // Opens PublicWeb with Url "48" and Jump 1, the same extras GotoUrl builds
                        // for non-http targets, but MainApplication.level is not incremented here.
                        Intent intent = new Intent(context, PublicWeb.class);
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("Url", "48");
                        bundle2.putInt("Jump", 1);
                        intent.putExtras(bundle2);
                        activity.startActivity(intent);
                    }
            }
        }
    };

    @JavascriptInterface
    public void HaveAShake(String url){

    }

}
