/*
 * Starts sign-in through the WeChat and QQ SDKs. longinWx only sends an authorisation request and
 * gets no result here. loginQq starts a login with a qqBaseUi listener, which shows a toast for
 * each outcome and does not read the response.
 */
package com.brimeria.hbc.tool;

import android.app.Activity;

import com.hjq.toast.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * 微信、QQ 第三方登录
 */
public class LoginUtils {
    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    /**
     * 微信授权登录
     */
    public static void longinWx(Activity activity) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, WX_APP_ID, true);
        // The app id is registered with the SDK before the request that uses it is sent.
        api.registerApp(WX_APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo asks for the user's profile, and state is a fixed string sent with the
        // request.
        req.scope = "snsapi_userinfo";
        req.state = "hbc_wx_login";
        api.sendReq(req);
    }

    /**
     * QQ 登录，结果经 Activity 的 onActivityResult 交给 qqBaseUi
     */
    public static void loginQq(Activity activity) {
        Tencent tencent = Tencent.createInstance(QQ_APP_ID, activity.getApplicationContext());
        // "all" asks for every permission scope.
        tencent.login(activity, "all", new qqBaseUi());
    }

    public static class qqBaseUi implements IUiListener {

        @Override
        public void onComplete(Object response) {
            // Only a toast is shown; the response object is not looked at.
            ToastUtils.show("登录成功");
        }

        @Override
        public void onError(UiError uiError) {
            ToastUtils.show("登录失败");
        }

        @Override
        public void onCancel() {
            ToastUtils.show("取消登录");
        }

        @Override
        public void onWarning(int code) {
        }
    }
}
