// Stand-in for the AMap navigation SDK's NaviInfo: only named as an AMapNaviListener parameter type; the stand-in never sends one.
package com.amap.api.navi.model;

public class NaviInfo {
}
