// Stand-in for the AMap navigation SDK's AMapNavi: answers a walk route as the straight path between its two points.
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AMapNavi {
    private static AMapNavi instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new ArrayList<>();
    private final HashMap<Integer, AMapNaviPath> paths = new HashMap<>();
    private AMapNaviPath path;
    private int nextRouteId = 1;

    private AMapNavi() {
    }

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) instance = new AMapNavi();
        return instance;
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    /** Replaces the calculated paths with the straight one from start to end and reports it on the main thread. */
    public boolean calculateWalkRoute(NaviLatLng start, NaviLatLng end) {
        int[] ids = {nextRouteId++};
        // The SDK plans a walking route on real paths through its service; here the route is the
        // straight segment from start to end, and failure is never reported.
        path = new AMapNaviPath(Arrays.asList(start, end));
        paths.clear();
        paths.put(ids[0], path);
        handler.post(() -> {
            for (AMapNaviListener l : new ArrayList<>(listeners)) {
                l.onCalculateRouteSuccess(ids);
                l.onCalculateRouteSuccess(new AMapCalcRouteResult(ids));
            }
        });
        return true;
    }

    public HashMap<Integer, AMapNaviPath> getNaviPaths() {
        return paths;
    }

    public AMapNaviPath getNaviPath() {
        return path;
    }

    public synchronized void destroy() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        paths.clear();
        path = null;
        if (instance == this) instance = null;
    }
}
