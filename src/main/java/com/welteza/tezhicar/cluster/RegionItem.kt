package com.welteza.tezhicar.cluster

import com.amap.api.maps.model.LatLng

/**
 * One car on the map: its position, title, image url and id (MainActivity passes the car's index
 * in its list as the id).
 */
class RegionItem(val position: LatLng, val title: String, val img: String, val id: String)
