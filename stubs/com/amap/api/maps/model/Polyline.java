// Stand-in for the AMap SDK's Polyline: a line drawn on an AMap.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final List<Polyline> owner;

    /** Made by AMap.addPolyline; owner is the map's line list that remove() takes it from. */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        // Only the points are kept; colour and geodesic are dropped.
        this.points = new ArrayList<>(options.points);
        this.owner = owner;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        owner.remove(this);
    }
}
