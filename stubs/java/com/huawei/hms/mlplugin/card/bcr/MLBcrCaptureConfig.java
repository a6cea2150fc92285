// Stand-in for MLBcrCaptureConfig of the Huawei HMS ML Kit card plug-in (bank card capture),
// not the real library: only what tool.OcrUtil calls.
package com.huawei.hms.mlplugin.card.bcr;

public class MLBcrCaptureConfig {

    private final int mOrientation;

    private MLBcrCaptureConfig(int orientation) {
        mOrientation = orientation;
    }

    public static class Factory {

        private int mOrientation;

        public Factory setOrientation(int orientation) {
            mOrientation = orientation;
            return this;
        }

        public MLBcrCaptureConfig create() {
            return new MLBcrCaptureConfig(mOrientation);
        }
    }
}
