// Stand-in for the AMap search SDK's GeocodeSearch: looks a name up with the platform Geocoder and answers on the main thread.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {
    public interface OnGeocodeSearchListener {
        void onGeocodeSearched(GeocodeResult result, int code);

        void onRegeocodeSearched(RegeocodeResult result, int code);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /** Answers with code 1000 and the places found (maybe none), or -1 and none when the Geocoder fails. */
    public void getFromLocationNameAsyn(GeocodeQuery query) {
        handler.post(() -> {
            List<GeocodeAddress> found = new ArrayList<>();
            int code = 1000;
            String name = query.city == null || query.city.isEmpty() || query.locationName.contains(query.city)
                    ? query.locationName : query.city + " " + query.locationName;
            try {
                List<Address> addresses = new Geocoder(context).getFromLocationName(name, 5);
                if (addresses != null) for (Address a : addresses) {
                    if (a.hasLatitude() && a.hasLongitude()) found.add(new GeocodeAddress(new LatLonPoint(a.getLatitude(), a.getLongitude())));
                }
            } catch (Exception e) {
                code = -1;
            }
            if (listener != null) listener.onGeocodeSearched(new GeocodeResult(found), code);
        });
    }
}
