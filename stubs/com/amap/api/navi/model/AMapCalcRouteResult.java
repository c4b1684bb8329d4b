// Stand-in for the AMap navigation SDK's AMapCalcRouteResult: the ids of the routes a calculation produced.
package com.amap.api.navi.model;

public class AMapCalcRouteResult {
    private final int[] routeid;

    /**
     * Only the route ids are kept; the SDK result also carries an error code.
     */
    public AMapCalcRouteResult(int[] routeid) {
        this.routeid = routeid;
    }

    public int[] getRouteid() {
        return routeid;
    }
}
