// Stand-in for AMapLocationListener of AMap's location SDK, not the real SDK: told each fix.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
