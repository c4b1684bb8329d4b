// Stand-in for the AMap navigation SDK's RouteOverLay: draws a calculated path on an AMap as a polyline with end markers.
package com.amap.api.navi.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.List;

public class RouteOverLay {
    private final AMap map;
    private final AMapNaviPath path;
    private Bitmap startBitmap;
    private Bitmap endBitmap;
    private boolean trafficLine = true;
    private Polyline line;
    private Marker startMarker;
    private Marker endMarker;

    public RouteOverLay(AMap map, AMapNaviPath path, Context context) {
        this.map = map;
        this.path = path;
    }

    public void setStartPointBitmap(Bitmap bitmap) {
        startBitmap = bitmap;
    }

    public void setEndPointBitmap(Bitmap bitmap) {
        endBitmap = bitmap;
    }

    /** Traffic colouring needs live traffic data, which the stand-in has none of; the line keeps one colour. */
    public void setTrafficLine(boolean enabled) {
        trafficLine = enabled;
    }

    public void addToMap() {
        removeFromMap();
        List<NaviLatLng> coords = path.getCoordList();
        LatLng[] points = new LatLng[coords.size()];
        for (int i = 0; i < points.length; i++) points[i] = new LatLng(coords.get(i).getLatitude(), coords.get(i).getLongitude());
        line = map.addPolyline(new PolylineOptions().add(points).color(0xff2e7cf6));
        startMarker = endPoint(points[0], startBitmap);
        endMarker = endPoint(points[points.length - 1], endBitmap);
    }

    private Marker endPoint(LatLng position, Bitmap icon) {
        Marker marker = map.addMarker(new MarkerOptions().position(position)
                .icon(icon == null ? null : BitmapDescriptorFactory.fromBitmap(icon)));
        marker.setClickable(false);
        return marker;
    }

    public void removeFromMap() {
        if (line != null) line.remove();
        if (startMarker != null) startMarker.remove();
        if (endMarker != null) endMarker.remove();
        line = null;
        startMarker = endMarker = null;
    }
}
