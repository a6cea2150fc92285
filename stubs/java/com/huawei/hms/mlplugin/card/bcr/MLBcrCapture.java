// Stand-in for MLBcrCapture of the Huawei HMS ML Kit card plug-in (bank card capture), not the
// real library: only what tool.OcrUtil calls. The capture device service is not rebuilt here, so
// every capture ends cancelled (Callback.onCanceled).
package com.huawei.hms.mlplugin.card.bcr;

import android.content.Context;
import android.graphics.Bitmap;

public class MLBcrCapture {

    MLBcrCapture(MLBcrCaptureConfig config) {
    }

    /** Starts a capture; without the capture service it ends cancelled. */
    public void captureFrame(Context context, Callback callback) {
        callback.onCanceled();
    }

    public interface Callback {

        void onSuccess(MLBcrCaptureResult result);

        void onCanceled();

        void onFailure(int retCode, Bitmap bitmap);

        void onDenied();
    }
}
