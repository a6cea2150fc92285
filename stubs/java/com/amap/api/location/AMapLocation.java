// Stand-in for AMapLocation of AMap's location SDK, not the real SDK: one fix of the device, with
// the members this app's code reads. The province and city that AMap's service looks up for a
// position come here with the device's fix, as its extras "province" and "city" (the host sets
// them from the start command's --location).
package com.amap.api.location;

import android.location.Location;
import android.location.LocationManager;

public class AMapLocation extends Location {

    private final String province;
    private final String city;

    AMapLocation(Location fix, boolean needAddress) {
        super(fix);
        province = needAddress && fix.getExtras() != null ? fix.getExtras().getString("province", "") : "";
        city = needAddress && fix.getExtras() != null ? fix.getExtras().getString("city", "") : "";
    }

    /** 0: a good fix. */
    public int getErrorCode() {
        // Always 0 in this stub, so no fix ever reports a failure, while AMap's client gives a
        // nonzero code, with the reason in getErrorInfo, when positioning fails.
        return 0;
    }

    public String getErrorInfo() {
        return "success";
    }

    /** 1: from satellites, 2: from the network. */
    public int getLocationType() {
        return LocationManager.GPS_PROVIDER.equals(getProvider()) ? 1 : 2;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
