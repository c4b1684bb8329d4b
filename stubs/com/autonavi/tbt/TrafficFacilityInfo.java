// Stand-in for the AMap navigation SDK's TrafficFacilityInfo: only named as an AMapNaviListener parameter type; the stand-in never sends one.
package com.autonavi.tbt;

public class TrafficFacilityInfo {
}
