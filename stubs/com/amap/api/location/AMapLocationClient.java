// Stand-in for the AMap SDK's AMapLocationClient: reports the platform's last known fix on start and at each interval.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class AMapLocationClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused"};
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            AMapLocation location = locate();
            if (listener != null) listener.onLocationChanged(location);
            if (!option.isOnceLocation()) handler.postDelayed(this, option.getInterval());
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stopLocation() {
        handler.removeCallbacks(tick);
    }

    private AMapLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            Location fix = null;
            try {
                // The SDK client runs a fresh positioning through its own service; this stub only
                // reads the platform's cached last fix, so repeated ticks can report the same fix.
                fix = manager.getLastKnownLocation(provider);
            } catch (RuntimeException e) {
                // no permission, or no such provider
            }
            if (fix == null) continue;
            AMapLocation location = new AMapLocation(fix, LocationManager.GPS_PROVIDER.equals(provider) ? 1 : 5);
            if (option.isNeedAddress()) {
                try {
                    // Addresses come from the platform Geocoder here, not from the SDK's own
                    // reverse geocoding.
                    List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                    if (found != null && !found.isEmpty()) location.setAddress(found.get(0));
                } catch (Exception e) {
                    // no geocoder answer: the address parts stay empty
                }
            }
            return location;
        }
        return new AMapLocation(12, "no last known location (location permission or provider missing)");
    }
}
