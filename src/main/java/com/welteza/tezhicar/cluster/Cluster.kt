/*
 * center never changes, so later items do not move the marker; marker is null until ClusterOverlay
 * first draws it.
 */
package com.welteza.tezhicar.cluster

import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker

/**
 * Items drawn as one marker, placed at the first item's position. The marker's object is the
 * cluster itself.
 */
class Cluster(internal val center: LatLng) {
    val clusterItems: MutableList<RegionItem> = ArrayList()
    internal var marker: Marker? = null
}
