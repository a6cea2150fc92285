/*
 * Launches on-device card recognition, for either side of an ID card or for a bank card, and
 * passes the result into a web page as a JavaScript call. Each public entry point first asks for
 * the camera permission through XXPermissions, and it starts the ML Kit capture screen only after
 * the permission is granted. Denial, cancel, failure and unsupported cases only show a toast. On
 * success the card bitmap becomes a base64 data URL, which is sent with the recognized text to
 * app.getBase64Info; the first argument is 1 for the ID front, 2 for the back and 3 for a bank
 * card. The static orcType flag carries the requested ID side from the permission callback to the
 * capture callback.
 */
package com.brimeria.hbc.tool;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.brimeria.hbc.main.MainApplication;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;
import com.huawei.hms.mlplugin.card.bcr.MLBcrCapture;
import com.huawei.hms.mlplugin.card.bcr.MLBcrCaptureConfig;
import com.huawei.hms.mlplugin.card.bcr.MLBcrCaptureFactory;
import com.huawei.hms.mlplugin.card.bcr.MLBcrCaptureResult;
import com.huawei.hms.mlplugin.card.icr.cn.MLCnIcrCapture;
import com.huawei.hms.mlplugin.card.icr.cn.MLCnIcrCaptureConfig;
import com.huawei.hms.mlplugin.card.icr.cn.MLCnIcrCaptureFactory;
import com.huawei.hms.mlplugin.card.icr.cn.MLCnIcrCaptureResult;

import java.util.List;

public class OcrUtil {

    /**
     * Shared by every call: onGranted sets it just before an ID capture starts, and onSuccess
     * reads it to choose the front or back result, so it holds the most recently requested side.
     */
    static boolean orcType = true;

    /**
     * 拉起ML Kit身份证识别界面
     */
    public static void startIDCaptureActivity(Context mContext, MLCnIcrCapture.CallBack callback, boolean isFront, boolean isRemote) {
        //创建身份证识别配置器。
        MLCnIcrCaptureConfig config = new MLCnIcrCaptureConfig.Factory()
            .setFront(isFront)
            .setRemote(isRemote)
            .create();

        // Every caller in this class passes isRemote as false, so the capture always uses the
        // non-remote mode.
        MLCnIcrCapture cnIcrCapture = MLCnIcrCaptureFactory.getInstance().getIcrCapture(config);

        /**
         * 拉起身份证识别界面。
         * 扫描结果通过callback回调。
         */
        cnIcrCapture.capture(callback, mContext);
    }

    // 转义拼接进JS单引号字符串的内容
    private static String escapeJs(String value) {
        // A null field comes back as null, and string concatenation then writes the text null
        // inside the quotes, giving 'null' in the script.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first; otherwise the backslashes added for quotes and line
        // breaks would be doubled as well. For example, O'Neil becomes O\'Neil.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * type "1" requests the front side and any other value requests the back. type must not be
     * null, because equals is called on it.
     */
    public static void orcIDCard(Context mContext, final String type) {

        MLCnIcrCapture.CallBack callback = new MLCnIcrCapture.CallBack() {

            @Override
            public void onSuccess(MLCnIcrCaptureResult result) {
                if (result == null) {
                    return;
                }
                // The bitmap becomes base64 and is prefixed as a PNG data URL so the page can use
                // it directly as an image source.
                String imgUrl = "data:image/png;base64," + Utils.bitmapToBase64(result.cardBitmap);

                if (orcType) {
                    String name = result.name;
                    String idNum = result.idNum;
                    // Front results are forwarded only when the context is an Activity, and the
                    // script takes the form
                    // app.getBase64Info(1,'data:image/png;base64,...','<idNum>','<name>').
                    if (mContext instanceof Activity) {
                        WebUtils.doWebJs(MainApplication.publicWebUrl, "app.getBase64Info" + "(" + 1 + ",'" + imgUrl +"','"+ escapeJs(idNum) + "','" + escapeJs(name) + "'" + ")");
                    }
                }else {
                    String validDate = result.validDate;
                    // The back side sends only the validity period, with the code 2:
                    // app.getBase64Info(2,'<image>','<validDate>').
                    WebUtils.doWebJs(MainApplication.publicWebUrl, "app.getBase64Info" + "(" + 2 + ",'" + imgUrl +"','"+ escapeJs(validDate) + "'" + ")");
                }

            }

            @Override
            public void onCanceled() {
                ToastUtils.show("扫描取消");
            }

            @Override
            public void onFailure(int retCode, Bitmap bitmap) {
                ToastUtils.show("相机异常");
            }

            @Override
            public void onDenied() {
                ToastUtils.show("相机不支持");
            }
        };

        XXPermissions.with(mContext)
            .permission("android.permission.CAMERA")
            .request(new OnPermissionCallback() {
                @Override
                public void onGranted(List<String> permissions, boolean allGranted) {

                    // The flag must be written before the capture starts because onSuccess reads
                    // it later; both branches differ only in the value they pass as isFront.
                    if (type.equals("1")) {
                        orcType = true;
                        startIDCaptureActivity(mContext, callback, orcType, false);
                    }else {
                        orcType = false;
                        startIDCaptureActivity(mContext, callback, orcType, false);
                    }
                }

                @Override
                public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                    ToastUtils.show("请前往设置打开相机权限");
                }
            });
    }

    /**
     * 拉起ML Kit银行卡识别界面
     */
    private static void startBankCaptureActivity(Context mContext, MLBcrCapture.Callback callback) {

        // 创建银行卡识别的配置器
        MLBcrCaptureConfig config = new MLBcrCaptureConfig.Factory()
                .setOrientation(1)
                .create();
        // 使用银行卡配置器创建银行卡识别工具类
        MLBcrCapture bcrCapture = MLBcrCaptureFactory.getInstance().getBcrCapture(config);

        // 调用此方法，完成识别
        bcrCapture.captureFrame(mContext, callback);

    }

    /**
     * Same permission-then-capture flow as orcIDCard, but there is no side to choose, so no shared
     * flag is involved.
     */
    public static void orcBankCard(Context mContext) {

        MLBcrCapture.Callback callback = new MLBcrCapture.Callback() {
            @Override
            public void onSuccess(MLBcrCaptureResult mlBcrCaptureResult) {
                // 识别成功回调
                if (mlBcrCaptureResult == null) {
                    return;
                }
                // 银行卡面贴图
                Bitmap bankCardBitmap = mlBcrCaptureResult.getOriginalBitmap();
                String imgUrl = "data:image/png;base64," + Utils.bitmapToBase64(bankCardBitmap);
                // 银行卡号
                String number = mlBcrCaptureResult.getNumber();
                // 有效期
                String expire = mlBcrCaptureResult.getExpire();
                // Code 3 marks a bank card; the escaped number and expiry date follow the image,
                // as in app.getBase64Info(3,'<image>','<number>','<expire>').
                WebUtils.doWebJs(MainApplication.publicWebUrl, "app.getBase64Info" + "(" + 3 + ",'" + imgUrl +"','"+ escapeJs(number) + "','" + escapeJs(expire) + "'" + ")");

            }

            @Override
            public void onFailure(int retCode, Bitmap bitmap) {
                // 识别失败回调
                ToastUtils.show("相机异常");
            }

            @Override
            public void onCanceled() {
                // 识别取消回调
                ToastUtils.show("扫描取消");
            }

            @Override
            public void onDenied() {
                ToastUtils.show("相机不支持");
            }
        };

        XXPermissions.with(mContext)
            .permission("android.permission.CAMERA")
            .request(new OnPermissionCallback() {
                @Override
                public void onGranted(List<String> permissions, boolean allGranted) {

                        startBankCaptureActivity(mContext, callback);
                }

                @Override
                public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                    ToastUtils.show("请前往设置打开相机权限");
                }
            });

    }

}
