// Stand-in for the AMap SDK's CameraUpdateFactory: the camera changes the app makes.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(map -> new CameraPosition(map.getCameraPosition().target, zoom));
    }

    public static CameraUpdate changeLatLng(LatLng target) {
        return new CameraUpdate(map -> new CameraPosition(target, map.getCameraPosition().zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(map -> new CameraPosition(target, zoom));
    }

    /** Moves the view by (x, y) pixels. */
    public static CameraUpdate scrollBy(float x, float y) {
        return new CameraUpdate(map -> {
            Projection p = map.getProjection();
            Point centre = new Point(Math.round(p.width / 2f + x), Math.round(p.height / 2f + y));
            return new CameraPosition(p.fromScreenLocation(centre), p.camera.zoom);
        });
    }

    /** Centres the bounds and takes the highest zoom at which they fit in the view less padding on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            Projection p = map.getProjection();
            double top = Projection.y(bounds.northeast.latitude), bottom = Projection.y(bounds.southwest.latitude);
            double left = Projection.x(bounds.southwest.longitude), right = Projection.x(bounds.northeast.longitude);
            LatLng centre = new LatLng(Projection.lat((top + bottom) / 2), (left + right) / 2 * 360 - 180);
            double w = p.width - 2.0 * padding, h = p.height - 2.0 * padding;
            if (w <= 0 || h <= 0) return new CameraPosition(centre, p.camera.zoom);
            double zoom = Math.min(Math.log(w / (256 * (right - left))), Math.log(h / (256 * (bottom - top)))) / Math.log(2);
            return new CameraPosition(centre, (float) Math.min(zoom, 20));
        });
    }
}
