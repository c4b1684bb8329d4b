/*
 * Builds the clusters from the constructor's items, or none if they are null, then extends them as
 * more items arrive. Distances use the projection at the moment of adding, and clusters are never
 * regrouped, so a later zoom leaves the grouping as it was.
 */
package com.welteza.tezhicar.cluster

import android.content.Context
import android.graphics.Point
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.MarkerOptions

/**
 * Groups items into clusters at the map's zoom when each is added: an item joins the first cluster
 * whose centre lies within clusterSize screen pixels of it, else it starts a new one. Each cluster
 * is one marker showing its item count, with the Cluster as the marker's object.
 */
class ClusterOverlay(private val aMap: AMap, items: List<RegionItem>?, private val clusterSize: Int, private val context: Context) {
    private val clusters = ArrayList<Cluster>()

    init {
        items?.forEach { addClusterItem(it) }
    }

    fun addClusterItem(item: RegionItem) {
        val projection = aMap.projection
        val point = projection.toScreenLocation(item.position)
        // Each item is compared with every cluster's centre, which is its first item's position,
        // in list order. An item within reach of two clusters joins the older one.
        var cluster = clusters.firstOrNull { within(projection.toScreenLocation(it.center), point) }
        if (cluster == null) {
            cluster = Cluster(item.position)
            clusters.add(cluster)
        }
        cluster.clusterItems.add(item)
        // The old marker is removed before a new one with the updated count goes in, so each
        // cluster keeps exactly one marker.
        cluster.marker?.remove()
        val count = TextView(context)
        count.text = cluster.clusterItems.size.toString()
        val marker = aMap.addMarker(MarkerOptions().position(cluster.center).icon(BitmapDescriptorFactory.fromView(count)))
        marker.setObject(cluster)
        cluster.marker = marker
    }

    /**
     * Straight-line pixel distance, inclusive: with clusterSize 100, points (0,0) and (60,80) are
     * 100 apart and join the same cluster.
     */
    private fun within(a: Point, b: Point) = Math.hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()) <= clusterSize

    /** Takes the cluster markers off the map and forgets the items. */
    fun onDestroy() {
        for (cluster in clusters) {
            cluster.marker?.remove()
        }
        clusters.clear()
    }
}
