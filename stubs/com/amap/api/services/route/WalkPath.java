// Stand-in for the AMap search SDK's WalkPath: a walking path as its list of points.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class WalkPath {
    private final List<LatLonPoint> polyline;

    public WalkPath(List<LatLonPoint> polyline) {
        this.polyline = new ArrayList<>(polyline);
    }

    public List<LatLonPoint> getPolyline() {
        return polyline;
    }
}
