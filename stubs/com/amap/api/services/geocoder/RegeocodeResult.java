// Stand-in for the AMap search SDK's RegeocodeResult: only named by the OnGeocodeSearchListener the app implements.
package com.amap.api.services.geocoder;

public class RegeocodeResult {
}
