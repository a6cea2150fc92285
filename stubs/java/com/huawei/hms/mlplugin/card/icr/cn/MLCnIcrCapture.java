// Stand-in for MLCnIcrCapture of the Huawei HMS ML Kit card plug-in (Chinese ID card capture),
// not the real library: only what tool.OcrUtil calls. The capture device service is not rebuilt
// here, so every capture ends cancelled (CallBack.onCanceled).
package com.huawei.hms.mlplugin.card.icr.cn;

import android.content.Context;
import android.graphics.Bitmap;

public class MLCnIcrCapture {

    MLCnIcrCapture(MLCnIcrCaptureConfig config) {
    }

    /** Starts a capture; without the capture service it ends cancelled. */
    public void capture(CallBack callback, Context context) {
        callback.onCanceled();
    }

    public interface CallBack {

        void onSuccess(MLCnIcrCaptureResult result);

        void onCanceled();

        void onFailure(int retCode, Bitmap bitmap);

        void onDenied();
    }
}
