/*
 * Shares a bitmap to WeChat as an image message with a scaled JPEG thumbnail. The bitmap comes
 * either from a network address, fetched on a new background thread, or from a Base64 string
 * decoded by WebUtils.stringToBitmap. Both paths end in shareImage, which registers the app id,
 * builds the request and sends it. The scene value is passed through unchanged.
 */
package com.brimeria.hbc.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * 分享图片到微信，scene：0 会话，1 朋友圈
 */
public class WXShareUtils {
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final int THUMB_SIZE = 150;

    /**
     * 分享网络图片
     */
    public static void shareAppMessageImage(final Context context, final int scene, final String url) {
        // Opening the URL stream blocks, so the download runs on its own thread; any failure is
        // only printed and nothing is shared.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream inputStream = new URL(url).openStream();
                    // decodeStream yields null for data that is not an image, and the null check
                    // below then shares nothing.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    if (bitmap != null) {
                        shareImage(context, scene, bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 分享 Base64 图片
     */
    public static void Base64ImageShareWechatSession(Context context, int scene, String base64) {
        Bitmap bitmap = WebUtils.stringToBitmap(base64);
        if (bitmap != null) {
            shareImage(context, scene, bitmap);
        }
    }

    private static void shareImage(Context context, int scene, Bitmap bitmap) {
        // A new API object is created and registered on every share, so no WeChat state is kept
        // between calls.
        IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        api.registerApp(APP_ID);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = new WXImageObject(bitmap);
        // 缩略图
        int thumbWidth = THUMB_SIZE;
        // Fits the thumbnail inside 150 by 150, keeping the aspect ratio with integer division.
        // For 600x400 the size is 150x100. For 400x800 the height first comes out at 300, which is
        // too tall, so the height becomes 150 and the width 75. Math.max keeps each side at least
        // 1.
        int thumbHeight = Math.max(1, THUMB_SIZE * bitmap.getHeight() / bitmap.getWidth());
        if (thumbHeight > THUMB_SIZE) {
            thumbHeight = THUMB_SIZE;
            thumbWidth = Math.max(1, THUMB_SIZE * bitmap.getWidth() / bitmap.getHeight());
        }
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, true);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 80, output);
        msg.thumbData = output.toByteArray();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction only needs to differ per request, so a millisecond timestamp is used.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }
}
