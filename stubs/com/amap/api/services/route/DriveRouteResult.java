// Stand-in for the AMap search SDK's DriveRouteResult: only named as a RouteSearch.OnRouteSearchListener parameter type.
package com.amap.api.services.route;

public class DriveRouteResult {
}
