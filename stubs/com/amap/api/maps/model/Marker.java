// Stand-in for the AMap SDK's Marker: a marker on an AMap with its id, options and attached object.
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    private final String id;
    private final LatLng position;
    private final List<Marker> owner;
    private Object object;
    private boolean clickable = true;

    /** Made by AMap.addMarker; owner is the map's marker list that remove() takes it from. */
    public Marker(String id, MarkerOptions options, List<Marker> owner) {
        this.id = id;
        // The icon and draggable setting from the options are not kept.
        this.position = options.position;
        this.owner = owner;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void remove() {
        owner.remove(this);
    }
}
