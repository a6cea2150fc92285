// Stand-in for MLBcrCaptureResult of the Huawei HMS ML Kit card plug-in (bank card capture),
// not the real library: the getters tool.OcrUtil reads.
package com.huawei.hms.mlplugin.card.bcr;

import android.graphics.Bitmap;

public class MLBcrCaptureResult {

    private Bitmap mOriginalBitmap;
    private String mNumber;
    private String mExpire;

    /** Image of the captured frame. */
    public Bitmap getOriginalBitmap() {
        return mOriginalBitmap;
    }

    /** Card number. */
    public String getNumber() {
        return mNumber;
    }

    /** Expiry date. */
    public String getExpire() {
        return mExpire;
    }
}
