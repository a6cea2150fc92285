// Stand-in for AMapLocationClientOption of AMap's location SDK, not the real SDK: the settings
// this app's code makes (LogoActivity, LogoActivity2), read by the AMapLocationClient stand-in.
package com.amap.api.location;

public class AMapLocationClientOption {

    /** The only mode this app asks for: network and satellite positioning. */
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    boolean needAddress = true;
    boolean onceLocation;
    boolean mockEnable;
    long interval = 2000;

    /**
     * The mode is ignored in this stub, whereas AMap's client uses it to choose satellite, network
     * or combined positioning.
     */
    public void setLocationMode(AMapLocationMode mode) {
    }

    /** Whether a fix comes with its province and city. */
    public void setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
    }

    /** Wi-Fi scans are the device's business here. */
    public void setWifiActiveScan(boolean wifiActiveScan) {
    }

    /** Whether fixes from a mock location provider count. */
    public void setMockEnable(boolean mockEnable) {
        this.mockEnable = mockEnable;
    }

    /** Milliseconds between fixes. */
    public void setInterval(long interval) {
        this.interval = interval;
    }
}
