// Stand-in for the AMap SDK's AMap: keeps the markers, polylines, camera, listeners and my-location state put on it.
package com.amap.api.maps;

import android.graphics.Point;
import android.location.Location;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final LocationSource.OnLocationChangedListener locationListener = location -> myLocation = location;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10f);
    private int markerCount;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private int myLocationType;
    private MyLocationStyle myLocationStyle;
    private Location myLocation;
    private OnMarkerClickListener markerClickListener;

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition p = update.op.apply(this);
        camera = new CameraPosition(p.target, Math.max(3f, Math.min(20f, p.zoom)));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void setLocationSource(LocationSource source) {
        if (locationSource != null && myLocationEnabled) locationSource.deactivate();
        locationSource = source;
        if (source != null && myLocationEnabled) source.activate(locationListener);
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        if (locationSource == null) return;
        if (enabled) locationSource.activate(locationListener);
        else locationSource.deactivate();
    }

    public void setMyLocationType(int type) {
        myLocationType = type;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    /** The last fix the location source handed to the map, or null before the first one. */
    public Location getMyLocation() {
        return myLocation;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("Marker" + (++markerCount), options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, polylines);
        polylines.add(line);
        return line;
    }

    public List<Marker> getMapScreenMarkers() {
        // All markers come back, including those off screen; the SDK returns only markers in the
        // visible area.
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** Removes markers and polylines; the my-location fix and source stay. */
    public void clear(boolean isKeepMyLocationOverlay) {
        // isKeepMyLocationOverlay is ignored here.
        markers.clear();
        polylines.clear();
    }

    /** Clicks the clickable marker nearest to the screen point (x, y) within radius pixels, topmost on a tie. */
    boolean tap(float x, float y, float radius) {
        Projection projection = getProjection();
        Marker hit = null;
        double best = radius;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (!m.isClickable()) continue;
            Point p = projection.toScreenLocation(m.getPosition());
            double d = Math.hypot(p.x - x, p.y - y);
            if (d <= best && (hit == null || d < best)) {
                hit = m;
                best = d;
            }
        }
        if (hit == null || markerClickListener == null) return false;
        // The listener's return value is ignored; in the SDK, false lets the map go on with its
        // default marker handling.
        markerClickListener.onMarkerClick(hit);
        return true;
    }
}
