// Stand-in for the AMap SDK's MapView: a plain View holding an AMap; a tap on it clicks the nearest marker.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class MapView extends View {
    private static final String CAMERA = "amap.camera";
    private final AMap map = new AMap(this);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] c = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(CAMERA);
        if (c != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(c[0], c[1]), (float) c[2]));
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition p = map.getCameraPosition();
        outState.putDoubleArray(CAMERA, new double[]{p.target.latitude, p.target.longitude, p.zoom});
    }

    /**
     * Empty here because this view draws nothing; the SDK view resumes and pauses its map
     * rendering in these calls.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps are handled: unlike the SDK's MapView, drags and pinches neither pan nor zoom
        // the map.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float radius = 24 * getResources().getDisplayMetrics().density;
            return map.tap(event.getX(), event.getY(), radius) || performClick();
        }
        return event.getAction() == MotionEvent.ACTION_DOWN || super.onTouchEvent(event);
    }
}
