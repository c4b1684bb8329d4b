// Stand-in for the AMap SDK's MyLocationStyle: how the my-location dot would be drawn.
package com.amap.api.maps.model;

public class MyLocationStyle {
    private int type;
    private BitmapDescriptor icon;
    private int radiusFillColor;
    private float strokeWidth = 1f;

    public MyLocationStyle myLocationType(int type) {
        this.type = type;
        return this;
    }

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        radiusFillColor = color;
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }
}
