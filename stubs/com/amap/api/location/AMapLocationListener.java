// Stand-in for the AMap SDK's AMapLocationListener: receives each AMapLocation from an AMapLocationClient.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
