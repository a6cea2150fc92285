/*
 * Exposes native Android features to JavaScript running in a WebView. Each @JavascriptInterface
 * method takes a string, often JSON parsed with org.json, and forwards it to a helper class, an
 * activity method or an Intent. Most JSON-reading methods rethrow JSONException as
 * RuntimeException, while AutoLogin returns silently and GotoUrl only prints the error. Several
 * methods cast context to PublicWebActivity, so they need the bridge to be built with that
 * activity. Shared state lives in MainApplication.instance fields and in the userdata
 * SharedPreferences file, which holds AutoUrl, BuriedPoint and cookie values.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.brimeria.hbc.R;
import com.brimeria.hbc.activity.MainActivity;
import com.brimeria.hbc.activity.PublicWebActivity;
import com.brimeria.hbc.activity.WebActivity;
import com.brimeria.hbc.app.MainApplication;
import com.brimeria.hbc.customView.NotificationMsgPopup;
import com.hjq.toast.Toaster;
import com.lxj.xpopup.core.BasePopupView;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebJsBridge2 extends BaseJsBridge {
    /**
     * Static, so one popup slot is shared by every bridge instance. ScanQRCode fills it with the
     * camera-permission notice, and both of its permission callbacks call t() on whatever popup it
     * holds.
     */
    public static BasePopupView loadingPopup;
    /**
     * Used for preferences, Intents and most helpers, and cast to PublicWebActivity by several
     * methods. activity is used where an AppCompatActivity is required, such as permission
     * requests, popups and runOnUiThread.
     */
    public final Context context;
    public final AppCompatActivity activity;

    public WebJsBridge2(Context context, AppCompatActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Static accessor that lets the anonymous PermissionCallback in ScanQRCode reach the bridge's
     * context through WebJsBridge2.this.
     */
    public static Context getContext(WebJsBridge2 bridge) {
        return bridge.context;
    }

    //拨打电话
    @JavascriptInterface
    public void PhoneCall(String jsonObject) {
        String phone;
        try {
            // Expects JSON like {"Phone":"..."}. Malformed input becomes a RuntimeException thrown
            // back on the bridge call.
            JSONObject object = new JSONObject(jsonObject);
            phone = JsonUtils.getString(object, "Phone");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        JsBridgeUtils.callPhone(context, phone);
    }

    //刷新对话框
    @JavascriptInterface
    public void RefreshDialog(String jsonObject) {
        try {
            JSONObject object = new JSONObject(jsonObject);
            String refreshInfo = JsonUtils.getString(object, "Hide");
            ((PublicWebActivity) context).refreshDialog(refreshInfo);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    //开启相机扫码
    @JavascriptInterface
    public void ScanQRCode(String jsonObject) {
        try {
            JSONObject object = new JSONObject(jsonObject);
            String methodName = JsonUtils.getString(object, "MethodName");
            // The JavaScript callback name goes into application-wide state, so a later scan
            // request replaces it. The scan launcher itself is started with null input.
            MainApplication.instance.scanMethodName = methodName;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // The explanatory notice is built only when the camera permission is missing, so it
        // appears alongside the system prompt.
        if (!PermissionHelper.isGranted(activity, Manifest.permission.CAMERA)) {
            NotificationMsgPopup notificationMsgPopup = new NotificationMsgPopup(activity, "相机扫描二维码/条形码申请此权限");
            // Builds a popup that slides in from the top and is destroyed on dismiss. The result
            // of N() is kept in the static field so the callbacks can close it.
            loadingPopup = new PopupBuilder.Builder(activity).destroyOnDismiss(true).animation(ie0.TranslateFromTop).asCustom(notificationMsgPopup).N();
        }
        PermissionHelper.with(activity).permission(Manifest.permission.CAMERA).request(new PermissionCallback() {
            @Override
            public void onGranted(List permissions, boolean allGranted) {
                // The notice is closed before the scanner launches. The activity cast requires
                // context to be a PublicWebActivity.
                if (loadingPopup != null) loadingPopup.t();
                ((PublicWebActivity) getContext(WebJsBridge2.this)).scanLauncher.launch(null);
            }

            @Override
            public void onDenied(List permissions, boolean doNotAskAgain) {
                if (loadingPopup != null) loadingPopup.t();
                // The manual-settings toast appears only when the user chose not to be asked
                // again. A plain denial just closes the notice.
                if (doNotAskAgain) Toaster.show("拒绝授权，请手动添加APP应用相机权限");
            }
        });
    }

    //Base64图片分享到微信好友
    @JavascriptInterface
    public void Base64ImageShareWechatSession(String date) {
        // The int argument selects the target: 0 here for a chat session, 1 in the Timeline
        // variant below.
        ShareUtils.shareBase64ImageToWechat(context, 0, date);
    }

    //Base64图片分享到微信朋友圈
    @JavascriptInterface
    public void Base64ImageShareWechatTimeline(String date) {
        ShareUtils.shareBase64ImageToWechat(context, 1, date);
    }

    //获取APP版本号
    @JavascriptInterface
    public String GetAppVersion() {
        return AppUtils.getAppVersion(context);
    }

    //分享链接到微信好友
    @JavascriptInterface
    public void ShareSessionUrl(String date) {
        // The last argument picks link sharing (false) or image sharing (true). Together with the
        // 0/1 target, the next four methods cover every combination.
        ShareUtils.shareToWechat(context, 0, date, false);
    }

    //分享链接到微信朋友圈
    @JavascriptInterface
    public void ShareTimelineUrl(String date) {
        ShareUtils.shareToWechat(context, 1, date, false);
    }

    //分享图片到微信好友
    @JavascriptInterface
    public void ShareSessionImage(String date) {
        ShareUtils.shareToWechat(context, 0, date, true);
    }

    //分享图片到微信朋友圈
    @JavascriptInterface
    public void ShareTimelineImage(String date) {
        ShareUtils.shareToWechat(context, 1, date, true);
    }

    //分享到QQ
    @JavascriptInterface
    public void ShareQQMessage(String data) {
        QQShareUtils.shareToQQ(activity, data);
    }

    //分享到QQ空间
    @JavascriptInterface
    public void ShareQQZone(String data) {
        QQShareUtils.shareToQZone(activity, data);
    }

    //显示原生对话框
    @JavascriptInterface
    public void ShowDialog(String jsonObject) {
        String title, message, confirmText, cancelText, confirmAction, cancelAction;
        try {
            // Reads the keys Title, Message, ConfirmText, CancelText, ConfirmAction and
            // CancelAction, then passes all six strings to the activity's dialog.
            JSONObject object = new JSONObject(jsonObject);
            title = JsonUtils.getString(object, "Title");
            message = JsonUtils.getString(object, "Message");
            confirmText = JsonUtils.getString(object, "ConfirmText");
            cancelText = JsonUtils.getString(object, "CancelText");
            confirmAction = JsonUtils.getString(object, "ConfirmAction");
            cancelAction = JsonUtils.getString(object, "CancelAction");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((PublicWebActivity) context).showDialog(title, message, confirmText, cancelText, confirmAction, cancelAction);
    }

    @JavascriptInterface
    public void SoftKeyBoardUp() {
        ((PublicWebActivity) context).softKeyBoardUp();
    }

    //保存文件到存储
    @JavascriptInterface
    public void SaveToSd(String url) {
        FileSaver.saveToSd(activity, url);
    }

    //保存 base64 格式的图片
    @JavascriptInterface
    public void SaveBase64ImageToSd(String date) {
        // Decodes the base64 string to a Bitmap first. An IOException from saving is only printed,
        // so JavaScript receives no error.
        Bitmap bitmap = JsBridgeUtils.base64ToBitmap(date);
        try {
            JsBridgeUtils.saveBitmap(activity, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //显示原生的提示消息
    @JavascriptInterface
    public void ShowMsg(String jsonObject) {
        String title, message, buttonText;
        try {
            JSONObject object = new JSONObject(jsonObject);
            title = JsonUtils.getString(object, "Title");
            message = JsonUtils.getString(object, "Message");
            buttonText = JsonUtils.getString(object, "ButtonText");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        JsBridgeUtils.showMessage(context, title, message, buttonText);
    }

    //设置右上角按钮标题
    @JavascriptInterface
    public void SetRightButtonTitle(String title) {
        ((PublicWebActivity) context).setRightButtonTitle(title);
    }

    //设置title
    @JavascriptInterface
    public void SetTitle(String title) {
        ((PublicWebActivity) context).setPageTitle(title);
    }

    @JavascriptInterface
    public void returnHomePage(String index) {
        JSONObject object = null;
        String pageIndex;
        try {
            object = new JSONObject(index);
            pageIndex = JsonUtils.getString(object, "Index");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // The flag is set before MainActivity starts. The page index string travels as the
        // "homePage" extra.
        MainApplication.instance.backToMain = true;
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("homePage", pageIndex);
        intent.putExtras(bundle);
        intent.setClass(context, MainActivity.class);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void GotoMain() {
        MainApplication.instance.backToMain = true;
        Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        context.startActivity(intent);
    }

    //app内部打开webview跳转，并记录访问次数
    @JavascriptInterface
    public void GotoUrl(String url, int jump) {
        // BuriedPoint holds one JSON object keyed by target URL. An empty stored value is replaced
        // with a seed object that has a single "true" entry, so parsing still succeeds.
        String str = (String) AppUtils.getSharedPreference(context, context.getString(R.string.userdata), "BuriedPoint", AppUtils.StorageType.String);
        if ("".equals(str)) {
            str = "{\"true\": \"true\"}";
        }
        try {
            JSONObject object = new JSONObject(str);
            JSONObject p = new JSONObject();
            // First visit: for url "a" with no existing entry, the stored object gains
            // "a":{"count":1,"last":currentUrl}.
            if (!object.has(url)) {
                p.put("count", 1);
                p.put("last", MainApplication.instance.currentUrl);
                object.put(url, p);
                AppUtils.saveSharedPreference(context, context.getString(R.string.userdata), "BuriedPoint", object.toString());
            } else if (object.has(url)) {
                JSONObject p1 = new JSONObject(object.getString(url));
                long dt = JsonUtils.getLong(p1, "dwellTime");
                p.put("count", JsonUtils.getInt(p1, "count") + 1);
                p.put("last", MainApplication.instance.currentUrl);
                p.put("dwellTime", dt);
                object.put(url, p);
                AppUtils.saveSharedPreference(context, context.getString(R.string.userdata), "BuriedPoint", object.toString());
            }
        } catch (JSONException e) {
            // A JSON error only skips the visit counting; the navigation below still runs.
            e.printStackTrace();
        }
        Bundle bundle = new Bundle();
        Intent intent = new Intent();

        //检测是APP内部的URL或是H5
        if (url.startsWith("http")) {
            intent.setClass(this.context, WebActivity.class);
        } else {
            intent.setClass(this.context, PublicWebActivity.class);
            bundle.putInt("Jump", jump);
            MainApplication.instance.publicWebCount++;
        }
        bundle.putString("Url", url);
        intent.putExtras(bundle);
        this.context.startActivity(intent);
    }

    //使用系统浏览器打开指定的URL
    @JavascriptInterface
    public void GotoUrlByBrowse(String url) {
        Intent intent = new Intent();
        // ACTION_VIEW lets the system choose a handler such as a browser. If no installed app can
        // handle the URI, startActivity throws ActivityNotFoundException.
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        this.context.startActivity(intent);
    }

    //保存自动登录地址
    @JavascriptInterface
    public void AutoLogin(String url) {
        JSONObject jsonObject = null;
        String lookLoginUrl;
        try {
            // Expects {"Url":"..."}. Unlike the other JSON methods, malformed input is ignored and
            // nothing is saved.
            jsonObject = new JSONObject(url);
            lookLoginUrl = JsonUtils.getString(jsonObject, "Url");
        } catch (JSONException e) {
            return;
        }
        AppUtils.saveSharedPreference(context, context.getString(R.string.userdata), "AutoUrl", lookLoginUrl);
    }

    //获取app总缓存
    @JavascriptInterface
    public String CacheSize() {
        return AppUtils.getCacheSize(context);
    }

    //清理缓存
    @JavascriptInterface
    public void ClearAppCache() {
        AppUtils.clearAppCache(context);
    }

    //获取图片缓存
    @JavascriptInterface
    public String CachePicture(String url) {
        return JsBridgeUtils.getCachedPicture(context, url);
    }

    //获取状态栏高度
    @JavascriptInterface
    public int getStatusBarHeight() {
        return AppUtils.getStatusBarHeight(context);
    }

    //获取剪切板内容
    @JavascriptInterface
    public String getClipboardContent() {
        return AppUtils.getClipboardContent(context);
    }

    //清空剪切板
    @JavascriptInterface
    public void clearClipboard() {
        AppUtils.clearClipboard(context);
    }

    //设置状态栏背景颜色
    @JavascriptInterface
    public void SetStatusBarBgColor(String color) {
        // JavascriptInterface methods run on a WebView background thread, so the status bar change
        // is posted to the UI thread. The Runnable captures color.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsBridgeUtils.setStatusBarBgColor(context, color);
            }
        });
    }

    //设置状态栏样式
    @JavascriptInterface
    public void SetStatusBarStyle(String color, int type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsBridgeUtils.setStatusBarStyle(context, color);
            }
        });
    }

    @JavascriptInterface
    public void GoBack(String str) {
        // Passes on the segment after the first '#'. Input without a '#', or with nothing after
        // it, throws ArrayIndexOutOfBoundsException.
        String[] array = str.split("#");
        JsBridgeUtils.goBack(activity, array[1]);
    }

    @JavascriptInterface
    public void Alipay(String orderNo) {
        AlipayHelper.pay(context, orderNo);
    }

    @JavascriptInterface
    public void WeChatPay(String payInfo) {
        WeChatPayUtils.pay(context, payInfo);
    }

    @JavascriptInterface
    public void CameraPhoto(String jsonObject) {
        PhotoPicker.takePhoto(context, jsonObject, 1);
    }

    @JavascriptInterface
    public void LibraryPhoto(String jsonObject) {
        PhotoPicker.pickFromLibrary(context, jsonObject, 1);
    }

    @JavascriptInterface
    public void PageCheck() {
        ((PublicWebActivity) context).pageCheck();
    }

    //标记播放音乐
    @JavascriptInterface
    public void PlayMusic() {
        MainApplication.instance.playMusic = true;
    }

    @JavascriptInterface
    public void PlayVideo(String url, String text) {
    }

    //显示加载框
    @JavascriptInterface
    public void ShowLoading() {
        JsBridgeUtils.showLoading(activity, "加载中，请稍后...");
    }

    //隐藏加载框
    @JavascriptInterface
    public void HideLoading() {
        JsBridgeUtils.hideLoading();
    }

    //用户登出，返回登录页
    @JavascriptInterface
    public void LoginOut() {
        // Clearing AutoUrl stops automatic login. NEW_TASK|CLEAR_TASK removes every activity in
        // the task, leaving the login page alone, which matches resetting publicWebCount to 1.
        AppUtils.saveSharedPreference(context, context.getString(R.string.userdata), "AutoUrl", "");
        Intent intent = new Intent(this.context, PublicWebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("Jump", 1);
        MainApplication.instance.publicWebCount = 1;
        intent.putExtra("Url", "user-login");
        this.context.startActivity(intent);
        // The new screen slides in from the bottom, with no exit animation for the old one.
        activity.overridePendingTransition(R.anim.slide_in_bottom, 0);
    }

    @JavascriptInterface
    public void MiniAppDelete() {
        return;
    }

    //获取网络连接类型
    @JavascriptInterface
    public String getNetworkConnectionType() {
        return NetUtils.getConnectionType(context);
    }

    //获取网络连接状态
    @JavascriptInterface
    public String IsNet() {
        // Connectivity is reported to JavaScript as the string "1" or "0", not as a boolean.
        if (NetUtils.isConnected(context)) {
            return "1";
        } else {
            return "0";
        }
    }

    @JavascriptInterface
    public String returnPageUrl() {
        return MainApplication.instance.currentUrl;
    }

    @JavascriptInterface
    public void DestroyActivity() {
    }

    //显示Toast
    @JavascriptInterface
    public void ToastShow(String text) {
        Toaster.show(text);
    }

    //写日志
    @JavascriptInterface
    public void WriteLog(String jsonObject) {
        String tag, level;
        try {
            JSONObject object = new JSONObject(jsonObject);
            tag = JsonUtils.getString(object, "name");
            level = JsonUtils.getString(object, "info");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // The JSON key "name" supplies the tag and "info" supplies the level passed to writeLog.
        JsBridgeUtils.writeLog(context, tag, level);
    }

    @JavascriptInterface
    public void QQLoginBack() {
        return;
    }

    //设置通知权限
    @JavascriptInterface
    public void SettingApns() {
        PermissionHelper.openNotificationSettings(context);
    }

    //上传图片
    @JavascriptInterface
    public void UploadPhoto(String jsonObject) {
        PhotoPicker.uploadPhoto(context, jsonObject, 1);
    }

    //微信登陆返回
    @JavascriptInterface
    public void WeChatLoginBack() {
        return;
    }

    //用于设置cookie和token
    @JavascriptInterface
    public void putCookieInfo(String name, String value) {
        // Writes any key into the same userdata preferences that hold AutoUrl and BuriedPoint, so
        // a matching name replaces those values.
        AppUtils.saveSharedPreference(context, context.getString(R.string.userdata), name, value);
    }

    //用于获取cookie和token
    @JavascriptInterface
    public String getCookieInfo(String str) {
        // Reads any string key from the userdata preferences, including AutoUrl and BuriedPoint.
        String returnString = (String) AppUtils.getSharedPreference(context, context.getString(R.string.userdata), str, AppUtils.StorageType.String);
        return returnString;
    }

    //是否有通知权限的方法，用于获取用户通知权限
    @JavascriptInterface
    public String getApnsAuthorizationStatus() {
        // POST_NOTIFICATIONS became a runtime permission in API 33. Earlier versions check a
        // different permission string. Both branches report "1" or "0".
        if (Build.VERSION.SDK_INT >= 33) {
            if (PermissionHelper.isGranted(context, Manifest.permission.POST_NOTIFICATIONS)) {
                return "1";
            } else {
                return "0";
            }
        } else {
            if (PermissionHelper.isGranted(context, "android.permission.NOTIFICATION_SERVICE")) {
                return "1";
            } else {
                return "0";
            }
        }
    }
}
