// Stand-in for MLBcrCaptureFactory of the Huawei HMS ML Kit card plug-in (bank card capture),
// not the real library: only what tool.OcrUtil calls.
package com.huawei.hms.mlplugin.card.bcr;

public class MLBcrCaptureFactory {

    private static final MLBcrCaptureFactory INSTANCE = new MLBcrCaptureFactory();

    private MLBcrCaptureFactory() {
    }

    public static MLBcrCaptureFactory getInstance() {
        return INSTANCE;
    }

    public MLBcrCapture getBcrCapture(MLBcrCaptureConfig config) {
        return new MLBcrCapture(config);
    }
}
