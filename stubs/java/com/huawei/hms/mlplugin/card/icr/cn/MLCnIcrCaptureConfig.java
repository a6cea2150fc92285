// Stand-in for MLCnIcrCaptureConfig of the Huawei HMS ML Kit card plug-in (Chinese ID card
// capture), not the real library: only what tool.OcrUtil calls.
package com.huawei.hms.mlplugin.card.icr.cn;

public class MLCnIcrCaptureConfig {

    private final boolean mFront;
    private final boolean mRemote;

    private MLCnIcrCaptureConfig(boolean front, boolean remote) {
        mFront = front;
        mRemote = remote;
    }

    public static class Factory {

        private boolean mFront = true;
        private boolean mRemote;

        public Factory setFront(boolean front) {
            mFront = front;
            return this;
        }

        public Factory setRemote(boolean remote) {
            mRemote = remote;
            return this;
        }

        public MLCnIcrCaptureConfig create() {
            return new MLCnIcrCaptureConfig(mFront, mRemote);
        }
    }
}
