/*
 * Each entry point first checks that the target app's package is installed and shows a toast if it
 * is not. Otherwise it builds that app's driving-route URI from the two coordinate pairs and
 * starts it through ACTION_VIEW, pinned to that package.
 */
package com.welteza.tezhicar.util

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Hands a route from the user's position to the destination (GCJ-02 coordinates, as AMap gives
 * them) to an installed navigation app.
 */
object MapUtils {
    private const val BAIDU_PACKAGE = "com.baidu.BaiduMap"
    private const val GAODE_PACKAGE = "com.autonavi.minimap"

    fun baiduMap(activity: Activity, lat: String, lng: String, curLat: String, curLng: String) {
        if (!isInstalled(activity, BAIDU_PACKAGE)) {
            ToastUtil.showToast(activity, "您尚未安装百度地图")
            return
        }
        // Coordinates are inserted as text exactly as given, in latitude,longitude order.
        // coord_type names their datum, and src carries this app's package name.
        open(activity, BAIDU_PACKAGE, "baidumap://map/direction?origin=latlng:$curLat,$curLng|name:我的位置" +
                "&destination=latlng:$lat,$lng|name:目的地&coord_type=gcj02&mode=driving&src=" + activity.packageName)
    }

    fun gaodeMap(activity: Activity, lat: String, lng: String, curLat: String, curLng: String) {
        if (!isInstalled(activity, GAODE_PACKAGE)) {
            ToastUtil.showToast(activity, "您尚未安装高德地图")
            return
        }
        // slat and slon are the start, and dlat and dlon the destination; the remaining parameters
        // are fixed values.
        open(activity, GAODE_PACKAGE, "amapuri://route/plan/?sourceApplication=" + activity.packageName +
                "&slat=$curLat&slon=$curLng&sname=我的位置&dlat=$lat&dlon=$lng&dname=目的地&dev=0&t=0")
    }

    private fun open(activity: Activity, pkg: String, uri: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // setPackage sends the intent only to the app that was just checked, even if another app
        // handles the same scheme.
        intent.setPackage(pkg)
        activity.startActivity(intent)
    }

    private fun isInstalled(activity: Activity, pkg: String): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException for an absent package, and that is the
            // only exception turned into false.
            activity.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
