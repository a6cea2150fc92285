// Stand-in for MLCnIcrCaptureResult of the Huawei HMS ML Kit card plug-in (Chinese ID card
// capture), not the real library: the fields tool.OcrUtil reads.
package com.huawei.hms.mlplugin.card.icr.cn;

import android.graphics.Bitmap;

public class MLCnIcrCaptureResult {

    /** Image of the captured card. */
    public Bitmap cardBitmap;
    /** Name on the front side. */
    public String name;
    /** ID number on the front side. */
    public String idNum;
    /** Validity period on the back side. */
    public String validDate;
}
