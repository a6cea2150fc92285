/*
 * Exposes native actions to page JavaScript through @JavascriptInterface methods that take plain
 * strings or ints. Most of them forward to a helper with the context, activity or fragment given
 * at construction, use the userdata shared preferences, or start an activity. Methods that parse a
 * JSON argument here rethrow malformed input as RuntimeException. State that outlives one call
 * sits in the static popup and on MainApplication.mainApplication: methodName, jumpCount, the
 * status-bar maps and scriptWebView. WebView calls these methods on a background thread, not the
 * UI thread.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.fragment.app.Fragment;

import com.brimeria.hbc.R;
import com.brimeria.hbc.activity.MainActivity;
import com.brimeria.hbc.activity.PublicWebActivity;
import com.brimeria.hbc.activity.WebActivity;
import com.brimeria.hbc.app.MainApplication;
import com.brimeria.hbc.customView.NotificationMsgPopup;
import com.brimeria.hbc.tool.Utils;
import com.hjq.toast.Toaster;
import com.lxj.xpopup.core.BasePopupView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebJsBridge extends BaseJsBridge {
    public Context context;
    public Activity activity;
    public Fragment fragment;
    /**
     * Shared by all bridge instances. ScanQRCode stores its permission notice here, and both
     * permission callbacks call t() on it when it is non-null.
     */
    public static BasePopupView popup;

    /**
     * fragment must be a WebPageFragment for PageCheck, SetRightButtonTitle and RefreshDialog, and
     * context must be a MainActivity for the badge methods and the camera-grant callback, since
     * those methods cast them.
     */
    public WebJsBridge(Context context, Activity activity, Fragment fragment) {
        this.context = context;
        this.activity = activity;
        this.fragment = fragment;
    }
    // 传递参数时必须以#号隔开，否则无法分离参数

    /**
     * 页面检查
     */
    @JavascriptInterface
    public void PageCheck() {
        WebPageFragment webPageFragment = (WebPageFragment) fragment;
        webPageFragment.checkPage();
    }

    /**
     * 支付宝支付
     */
    @JavascriptInterface
    public void Alipay(String params) {
        AlipayHelper.pay(context, params);
    }

    /**
     * 微信支付
     */
    @JavascriptInterface
    public void WeChatPay(String params) {
        WeChatPayUtils.pay(context, params);
    }

    /**
     * 拨打电话
     */
    @JavascriptInterface
    public void PhoneCall(String params) {
        // Expects a JSON object; only its Phone field is read and handed to
        // ScriptRunner.callPhone.
        JSONObject json = null;
        String phone = "";
        try {
            json = new JSONObject(params);
            phone = JsonUtils.getString(json, "Phone");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ScriptRunner.callPhone(context, phone);
    }

    /**
     * 检查网络状态
     * @return
     */
    @JavascriptInterface
    public String IsNet() {
        // Reports connectivity to script as the string "1" or "0", not as a boolean.
        String isNet = "0";
        if (NetUtils.isConnected(context)) {
            isNet = "1";
        }
        return isNet;
    }

    /**
     * 读取缓存Cookie
     * @param key
     * @return
     */
    @JavascriptInterface
    public String getCookieInfo(String key) {
        // Reads key as a String from the preference file named by R.string.userdata, the same
        // store putCookieInfo writes, so values put from script can be read back.
        String tempValue = (String) AppUtils.getSpValue(context, context.getString(R.string.userdata), key, AppUtils.StorageType.String);
        return (String) AppUtils.getSpValue(context, context.getString(R.string.userdata), key, AppUtils.StorageType.String);
    }

    /**
     * 写入缓存Cookie
     * @param key
     * @param value
     */
    @JavascriptInterface
    public void putCookieInfo(String key, String value) {
        AppUtils.putSpValue(context, context.getString(R.string.userdata), key, value);
    }

    /**
     * 页面跳转
     * @param url
     */
    @JavascriptInterface
    public void GotoUrl(String url, int jump) {
        // Before navigating, keeps a per-URL visit record as one JSON object under the BuriedPoint
        // preference key. An empty stored value is replaced by a seed object with a single "true"
        // entry so that parsing succeeds.
        String dataJson = (String) AppUtils.getSpValue(context, context.getString(R.string.userdata), "BuriedPoint", AppUtils.StorageType.String);
        boolean bool = "".equals(dataJson);
        // 埋点记录初始化
        try {
            if(bool) {
                // 如果为空就初始化JsonObject
                dataJson = "{" + "\"" + "true" + "\"" + ": " + "\"" + "true" + "\"" + "}";
            }
            // 创建JsonObject
            JSONObject jsonObject = new JSONObject(dataJson);
            // A first visit to url "a" adds {"a":{"count":1,"last":""}}. A second visit rewrites
            // it with count 2, last "" and the dwellTime read from the old entry, and the whole
            // object is then saved again.
            JSONObject valueJsonObject = new JSONObject();

            // 判断JsonObject是否有值
            if(!jsonObject.has(url)) {
                valueJsonObject.put("count", 1);
                valueJsonObject.put("last", "");
                jsonObject.put(url, valueJsonObject);
                AppUtils.putSpValue(context, context.getString(R.string.userdata), "BuriedPoint", jsonObject.toString());
            } else if(jsonObject.has(url)) {
                // The nested entry is read back as JSON text and reparsed so its fields can be
                // copied into the replacement entry.
                String value = jsonObject.getString(url);
                JSONObject valueJson = new JSONObject(value);
                long dwellTime = JsonUtils.getLong(valueJson, "dwellTime");
                valueJsonObject.put("count", JsonUtils.getInt(valueJson, "count") + 1);
                valueJsonObject.put("last", "");
                valueJsonObject.put("dwellTime", dwellTime);
                jsonObject.put(url, valueJsonObject);
                AppUtils.putSpValue(context, context.getString(R.string.userdata), "BuriedPoint", jsonObject.toString());
            }

        } catch (JSONException e) {
            // A JSON failure is only logged, and the navigation below still runs.
            e.printStackTrace();
        }

        // A url starting with http, https included, opens WebActivity with only Url. Any other
        // value opens PublicWebActivity, also passes Jump and increments the app-wide jumpCount.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // 判断是否包含http字符串，要不要切换WebActivity和PublicWebActivity
        if(url.startsWith("http")) {
            intent.setClass(context, WebActivity.class);
        } else {
            intent.setClass(context, PublicWebActivity.class);
            bundle.putInt("Jump", jump);
            MainApplication.mainApplication.jumpCount++;
        }
        bundle.putString("Url", url);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * 浏览器打开
     * @param url
     */
    @JavascriptInterface
    public void GotoUrlByBrowse(String url) {
        // Hands the parsed URI to the system with ACTION_VIEW, so whichever installed app handles
        // it opens the page.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        context.startActivity(intent);
    }

    /**
     * 获取客户端版本
     * @return
     */
    @JavascriptInterface
    public String GetAppVersion() {
        return AppUtils.getVersionName(context);
    }

    /**
     * 展示信息
     * @param msg
     */
    @JavascriptInterface
    public void ToastShow(String msg) {
        Toaster.show(msg);
    }

    /**
     * 返回操作
     * @param cmd
     */
    @JavascriptInterface
    public void GoBack(String cmd) {
        // Only the segment after the first '#' is passed on, so "back#2#x" gives "2". A cmd
        // without '#' makes params[1] throw ArrayIndexOutOfBoundsException.
        String[] params = cmd.split("#");
        ScriptRunner.goBack(activity, params[1]);
        return;
    }

    /**
     * 获取网络连接类型
     */
    @JavascriptInterface
    public String getNetworkConnectionType() {
        return NetUtils.getConnectionType(context);
    }

    /**
     * 显示消息
     * @param cmd
     */
    @JavascriptInterface
    public void ShowMsg(String cmd) {
        JSONObject json = null;
        String title = "";
        String msg = "";
        String button = "";
        try {
            // Reads Title, Message and ButtonText. Malformed JSON ends the call with a
            // RuntimeException before any message is shown.
            json = new JSONObject(cmd);
            title = JsonUtils.getString(json, "Title");
            msg = JsonUtils.getString(json, "Message");
            button = JsonUtils.getString(json, "ButtonText");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ScriptRunner.showMessage(context, title, msg, button);
    }

    /**
     * 加载对话框——展示
     */
    @JavascriptInterface
    public void ShowLoading() {
        // The loading text is fixed here, so script cannot change it.
        ScriptRunner.showLoading(activity, "加载中，请稍后...");
    }

    /**
     * 加载对话框——隐藏
     */
    @JavascriptInterface
    public void HideLoading() {
        ScriptRunner.hideLoading();
    }

    /**
     * 通知框——展示
     * @param params
     */
    @JavascriptInterface
    public void ShowDialog(String params) {
        String title = "";
        String message = "";
        String leftButtonText = "";
        String rightButtonText = "";
        String leftButtonFunction = "";
        String rightButtonFunction = "";
        try {
            // ConfirmText and ConfirmAction fill the left variables, and CancelText and
            // CancelAction fill the right ones. asConfirm then receives the cancel text before the
            // confirm text.
            JSONObject json = new JSONObject(params);
            title = JsonUtils.getString(json, "Title");
            message = JsonUtils.getString(json, "Message");
            leftButtonText = JsonUtils.getString(json, "ConfirmText");
            rightButtonText = JsonUtils.getString(json, "CancelText");
            leftButtonFunction = JsonUtils.getString(json, "ConfirmAction");
            rightButtonFunction = JsonUtils.getString(json, "CancelAction");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Copies are needed because the originals are reassigned inside the try block, and
        // anonymous classes may only capture effectively final locals.
        final String leftButtonFunctionN = leftButtonFunction;
        final String rightButtonFunctionN = rightButtonFunction;
        new PopupBuilder.Builder(context)
                .setDismissOnTouchOutside(true)
                .setHasShadowBg(Boolean.FALSE)
                .asConfirm(title, message, rightButtonText, leftButtonText,
                        new ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // Appends "()" and runs the result in the application-wide
                                // scriptWebView, which is not necessarily the page that opened the
                                // dialog. A ConfirmAction of "doPay" runs doPay().
                                ScriptRunner.runScript(MainApplication.mainApplication.scriptWebView, leftButtonFunctionN + "()");
                            }
                        }, new CancelListener() {
                            @Override
                            public void onCancel() {
                                ScriptRunner.runScript(MainApplication.mainApplication.scriptWebView, rightButtonFunctionN + "()");
                            }
                        }, false).show();
    }

    /**
     * 震动反馈
     */
    @JavascriptInterface
    public void Shock() {
        AppUtils.vibrate(context);
    }

    /**
     * 是否摇晃
     */
    @JavascriptInterface
    public void HaveAShake(String holderData) {

    }

    /**
     * 微信分享——好友（链接）
     * @param params
     */
    @JavascriptInterface
    public void ShareSessionUrl(String params) {
        // The int is 0 here and 1 in the timeline variants. The boolean is false in both link
        // methods and true in both image methods.
        ShareUtils.share(context, 0, params, false);
    }

    /**
     * 微信分享——朋友圈（链接）
     * @param params
     */
    @JavascriptInterface
    public void ShareTimelineUrl(String params) {
        ShareUtils.share(context, 1, params, false);
    }

    /**
     * 微信分享——好友（图片）
     * @param params
     */
    @JavascriptInterface
    public void ShareSessionImage(String params) {
        ShareUtils.share(context, 0, params, true);
    }

    /**
     * 微信分享——朋友圈（图片）
     * @param params
     */
    @JavascriptInterface
    public void ShareTimelineImage(String params) {
        ShareUtils.share(context, 1, params, true);
    }

    /**
     * 分享Base64图片（微信好友）
     * @param params
     */
    @JavascriptInterface
    public void Base64ImageShareWechatSession(String params) {
        // Passes the raw params to shareBase64Image with target 0; the timeline variant below uses
        // 1.
        ShareUtils.shareBase64Image(context, 0, params);
    }

    /**
     * 分享Base64图片（微信朋友圈）
     * @param params
     */
    @JavascriptInterface
    public void Base64ImageShareWechatTimeline(String params) {
        ShareUtils.shareBase64Image(context, 1, params);
    }

    /**
     * 获取剪切板内容
     */
    @JavascriptInterface
    public String getClipboardContent() {
        return AppUtils.getClipboardText(context);
    }

    /**
     * 清空剪切板
     */
    @JavascriptInterface
    public void clearClipboard() {
        AppUtils.clearClipboard(context);
    }

    /**
     * 扫描二维码
     * @param cmd
     */
    @JavascriptInterface
    public void ScanQRCode(String cmd) {
        // MethodName is stored on the application object before any permission check, so it is set
        // even when the camera request is later denied.
        JSONObject json = null;
        try {
            json = new JSONObject(cmd);
            MainApplication.mainApplication.methodName = JsonUtils.getString(json, "MethodName");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // The notice popup appears only while camera permission is missing, but the permission
        // request below runs every time.
        if(!PermissionHelper.isGranted(activity, Manifest.permission.CAMERA)) {
            popup = new PopupBuilder.Builder(activity)
                    .setDismissOnTouchOutside(true)
                    .setPopupAnimation(PopupAnimation.TranslateFromTop)
                    .asCustom(new NotificationMsgPopup(activity, ""))
                    .show();
        }
        PermissionHelper.with(activity)
                .permission(Manifest.permission.CAMERA)
                .callback(new PermissionCallback(){

                    // On grant, the bridge's context is cast to MainActivity and its mainTabs are
                    // refreshed with null.
                    @Override
                    public void onGranted(List permission, boolean isAll) {
                        if(popup != null) {
                            popup.t();
                        }
                        ((MainActivity)getContext(WebJsBridge.this)).mainTabs.refresh(null);
                    }

                    @Override
                    public void onDenied(List permissions, boolean doNotAsk) {
                        if(popup != null) {
                            popup.t();
                        }
                        // A toast asking the user to add camera permission by hand appears only
                        // when the user chose not to be asked again. A plain denial shows nothing.
                        if(doNotAsk){
                            Toaster.show("拒绝授权，请手动添加APP应用相机权限");
                        }
                    }
                });
    }

    /**
     * 检测拍照权限
     * @param cmd
     */
    @JavascriptInterface
    public void CameraPhoto(String cmd) {
        // The trailing 1 is passed the same way to takePhoto, upload and pickFromLibrary.
        PhotoPicker.takePhoto(context, cmd, 1);
    }

    /**
     * 上传头像
     * @param cmd
     */
    @JavascriptInterface
    public void UploadPhoto(String cmd) {
        PhotoPicker.upload(context, cmd, 1);
    }

    /**
     * 检测存储权限
     * @param cmd
     */
    @JavascriptInterface
    public void LibraryPhoto(String cmd) {
        PhotoPicker.pickFromLibrary(context, cmd, 1);
    }

    /**
     * 单独保存图片
     * @param data
     */
    @JavascriptInterface
    public void SaveToSd(String data) {
        FileSaver.save(activity, data);
    }

    /**
     * 获取手机状态栏高度
     */
    @JavascriptInterface
    public int getStatusBarHeight() {
        return AppUtils.getStatusBarHeight(context);
    }

    /**
     * 缓存图像到相册
     * @param cmd
     */
    @JavascriptInterface
    public String CachePicture(String cmd) {
        // Returns whatever cachePicture produces straight back to the calling script.
        return ScriptRunner.cachePicture(context, cmd);
    }

    /**
     * 获取定位
     * @param data
     */
    @JavascriptInterface
    public void GetLocation(String data) {
    }

    /**
     * 设置状态栏背景色
     * @param params
     * @param url
     */
    @JavascriptInterface
    public void SetStatusBarBgColor(String params, String url) {
        // Keyed by page url, so a later call for the same url replaces the earlier value.
        // SetStatusBarStyle keeps its own map the same way.
        MainApplication.mainApplication.statusBarColors.put(url, params);
    }

    /**
     * 设置状态栏风格
     * @param params
     * @param i
     * @param url
     */
    @JavascriptInterface
    public void SetStatusBarStyle(String params, int i, String url) {
        MainApplication.mainApplication.statusBarStyles.put(url, params);
    }

    /**
     * 清理缓存
     */
    @JavascriptInterface
    public void ClearAppCache() {
        // Deletes the Web/Cache folder under hbc in the app's external files directory, and only
        // when it already exists.
        File cFileDir = new File(context.getExternalFilesDir(null).getPath(), "hbc/Web/Cache");
        if(cFileDir.exists()) {
            Utils.deleteDirWihtFile(cFileDir);
        }
    }

    /**
     * 设置右上角按钮
     * @param data
     */
    @JavascriptInterface
    public void SetRightButtonTitle(String data) {
        WebPageFragment webPageFragment = (WebPageFragment) fragment;
        webPageFragment.setRightButtonTitle(data);
    }

    /**
     * 设置徽章
     * @param key
     * @param value
     */
    @JavascriptInterface
    public void SetBadgeValue(String key, String value) {
        ((MainActivity)context).setBadge(key, value);
    }

    /**
     * 清除徽章
     */
    @JavascriptInterface
    public void ClearBadgeValue(String index) {
        ((MainActivity)context).clearBadge(index);
    }

    /**
     * 单独保存图片
     * @param data
     */
    @JavascriptInterface
    public void SaveBase64ImageToSd(String data) {
        // An IOException while saving is only logged, and the script gets no result either way.
        Bitmap bitmap = ScriptRunner.decodeBase64(data);
        try {
            ScriptRunner.saveBitmap(activity, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 刷新对话框
     * @param data
     */
    @JavascriptInterface
    public void RefreshDialog(String data) {
        JSONObject json = null;
        String value = "";
        try {
            json = new JSONObject(data);
            // Hide is read as text and passed unchanged to the fragment's refreshDialog.
            value = JsonUtils.getString(json, "Hide");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        WebPageFragment webPageFragment = (WebPageFragment) fragment;
        webPageFragment.refreshDialog(value);
    }

    /**
     * QQ分享——好友
     * @param param
     */
    @JavascriptInterface
    public void shareQQMessage(String param) {
        QQShareUtils.shareMessage(activity, param);
    }

    /**
     * QQ分享——空间
     * @param param
     */
    @JavascriptInterface
    public void shareQQZone(String param) {
        QQShareUtils.shareZone(activity, param);
    }

    @JavascriptInterface
    public void MiniAppDelete() {

    }

    /**
     * Static accessor the permission callback uses to reach this bridge's context from inside its
     * anonymous class.
     */
    public static Context getContext(WebJsBridge webJsBridge) {
        return webJsBridge.context;
    }

}
