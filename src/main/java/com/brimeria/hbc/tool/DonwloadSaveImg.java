/*
 * Downloads an image from a URL on a new thread, decodes it and adds it to the gallery through
 * MediaStore, then shows a toast with the result. Any failure on the way, including data that is
 * not an image, ends with the failure toast.
 */
package com.brimeria.hbc.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.hjq.toast.ToastUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载网络图片并保存到相册
 */
public class DonwloadSaveImg {

    public static void donwloadImg(final Context context, final String url) {
        // The work runs on its own thread because Android forbids network access on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String savedUri = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream inputStream = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    connection.disconnect();
                    // decodeStream returns null for data that is not an image, which skips saving
                    // and leads to the failure toast.
                    if (bitmap != null) {
                        // insertImage returns the new entry's URI string, or null when it could
                        // not be stored; the title carries the current time in milliseconds.
                        savedUri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                                "IMG_" + System.currentTimeMillis(), "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (savedUri != null) {
                    ToastUtils.show("图片已保存到相册");
                } else {
                    ToastUtils.show("图片保存失败");
                }
            }
        }).start();
    }
}
