// Stand-in for the AMap SDK's Projection: Web Mercator with 256-px tiles, camera target at the view's centre.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
    final CameraPosition camera;
    final int width;
    final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng p) {
        double s = scale(camera.zoom);
        return new Point((int) Math.round((x(p.longitude) - x(camera.target.longitude)) * s + width / 2.0),
                (int) Math.round((y(p.latitude) - y(camera.target.latitude)) * s + height / 2.0));
    }

    public LatLng fromScreenLocation(Point p) {
        double s = scale(camera.zoom);
        return new LatLng(lat(y(camera.target.latitude) + (p.y - height / 2.0) / s),
                x(camera.target.longitude) * 360 - 180 + (p.x - width / 2.0) / s * 360);
    }

    static double scale(double zoom) {
        return 256 * Math.pow(2, zoom);
    }

    static double x(double lng) {
        return (lng + 180) / 360;
    }

    static double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh((0.5 - y) * 2 * Math.PI)));
    }
}
