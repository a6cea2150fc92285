// Stand-in for AMapLocationClient of AMap's location SDK (com.amap.api.location), not the real SDK:
// the served client delivers no fix on this host. Only the members this app's code calls, written
// from its call sites (LogoActivity, LogoActivity2): it asks the device's LocationManager for the
// network provider's fixes and hands each one to the listener as an AMapLocation.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class AMapLocationClient {

    private final LocationManager manager;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location.isMock() && !option.mockEnable) {
                return;
            }
            if (option.onceLocation) {
                manager.removeUpdates(this);
            }
            if (listener != null) {
                listener.onLocationChanged(new AMapLocation(location, option.needAddress));
            }
        }
    };

    public AMapLocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** Fixes come every option interval (once, with onceLocation) until stopLocation. */
    public void startLocation() {
        // Only the device's network provider is asked, whatever mode was set. Without location
        // permission this request throws a SecurityException, whereas AMap's client reports that
        // failure to the listener through an error code.
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, option.interval, 0, updates, Looper.getMainLooper());
    }

    public void stopLocation() {
        manager.removeUpdates(updates);
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    /** Releases the client: its fixes stop. */
    public void onDestroy() {
        stopLocation();
    }
}
