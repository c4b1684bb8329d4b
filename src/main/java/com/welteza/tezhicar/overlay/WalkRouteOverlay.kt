/*
 * Builds a single point list from start, the walk path's points and end. addToMap draws that list
 * as one polyline and puts fixed markers on its two ends, and zoomToSpan frames the camera on the
 * same list. The markers list and polyline field record what addToMap drew, so removeFromMap can
 * take it off again. When there is no map, adding and zooming return at once, and removeFromMap
 * has nothing stored to remove.
 */
package com.welteza.tezhicar.overlay

import android.content.Context
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.WalkPath
import com.welteza.tezhicar.util.CommonUtils

/**
 * Draws a walking path on the map: one line from start through the path's points to end, with a
 * marker at each end. Nothing is drawn when there is no map.
 */
class WalkRouteOverlay(private val context: Context, private val aMap: AMap?, private val walkPath: WalkPath,
                       private val start: LatLonPoint, private val end: LatLonPoint) {
    private val markers = ArrayList<Marker>()
    private var polyline: Polyline? = null

    /**
     * The list always holds at least start and end, so first() and last() in addToMap have points
     * even when the path adds none.
     */
    private fun points(): List<LatLng> =
            (listOf(start) + walkPath.polyline + listOf(end)).map { LatLng(it.latitude, it.longitude) }

    fun addToMap() {
        val map = aMap ?: return
        val points = points()
        polyline = map.addPolyline(PolylineOptions().add(*points.toTypedArray()))
        // The first and last points are start and end as converted here, not the path's own first
        // and last points.
        for (point in listOf(points.first(), points.last())) {
            val marker = map.addMarker(MarkerOptions().position(point))
            // The end markers ignore taps.
            marker.isClickable = false
            markers.add(marker)
        }
    }

    fun removeFromMap() {
        markers.forEach { it.remove() }
        markers.clear()
        // Clearing the field makes a second removeFromMap call do nothing.
        polyline?.remove()
        polyline = null
    }

    /** Moves the camera so the whole route fits, 50 dp in from the edges. */
    fun zoomToSpan() {
        val map = aMap ?: return
        val bounds = LatLngBounds.Builder()
        points().forEach { bounds.include(it) }
        // dp2px turns the 50 dp padding into pixels for the current screen density.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), CommonUtils.dp2px(context, 50f)))
    }
}
