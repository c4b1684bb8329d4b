/*
 * Decides what a tap on a MainActivity map marker does, reading and updating the activity's lists,
 * flags and views. Markers are told apart by their object tag: no tag or "marker_car" does
 * nothing, and a parking tag selects that parking spot while the use-car panel is shown. When that
 * panel is hidden, the user is sent to deposit recharge or ID authentication while isDeposit or
 * isapprove is "0". Past those checks, a Cluster tag gathers the matching cars, routes to the
 * first one and opens the car dialog. Every path returns true, so the click is always reported as
 * handled.
 */
package com.welteza.tezhicar.activity

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
import com.welteza.tezhicar.R
import com.welteza.tezhicar.cluster.Cluster

class MarkerClickListener(private val mainActivity: MainActivity) : AMap.OnMarkerClickListener {

    override fun onMarkerClick(marker: Marker): Boolean {
        if (marker.`object` == null) {
            return true
        }
        if (marker.`object` == "marker_car") {
            return true
        } else if (marker.`object` == "marker_parking") {
            val fl_usecar = mainActivity.findViewById<FrameLayout>(R.id.fl_usecar)
            if (fl_usecar.isShown) {
                // Parking entries are matched by the marker id stored on each Car; with no match
                // the code falls through to the checks below.
                val markerId = marker.id
                for (i in 0..(mainActivity.parkingList.size - 1)) {
                    if (markerId == mainActivity.parkingList[i].markerId) {
                        // Tapping the already selected marker while its panel is open hides the
                        // panel and clears the route; a further tap on it finds the panel hidden
                        // and opens it again.
                        if (mainActivity.lastMarkerId == mainActivity.parkingList[i].markerId) {
                            val fl_parking = mainActivity.findViewById<FrameLayout>(R.id.fl_parking)
                            if (fl_parking.isShown) {
                                fl_parking.visibility = View.GONE
                                mainActivity.clearRoute()
                                return true
                            }
                        }

                        mainActivity.lastMarkerId = mainActivity.parkingList[i].markerId
                        val fl_parking = mainActivity.findViewById<FrameLayout>(R.id.fl_parking)
                        fl_parking.visibility = View.VISIBLE
                        val tv_parking_address = mainActivity.findViewById<TextView>(R.id.tv_parking_address)
                        tv_parking_address.text = mainActivity.parkingList[i].address

                        // The button is rebound on each selection and reads parkingList[i] when
                        // pressed, so it follows the spot picked last.
                        mainActivity.findViewById<ImageButton>(R.id.ib_parking_dh).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                mainActivity.dhPopupView(mainActivity.parkingList[i].lat, mainActivity.parkingList[i].lng, null)
                            }
                        })

                        mainActivity.clearRoute()
                        mainActivity.routeSearch(mainActivity.parkingList[i].lat, mainActivity.parkingList[i].lng, "" + mainActivity.aMap!!.myLocation.latitude, "" + mainActivity.aMap!!.myLocation.longitude)
                        return true
                    }
                }
            }
        }
        // A parking marker tapped while fl_usecar is hidden also lands here, so the deposit and
        // approval checks apply to it too.
        val fl_usecar = mainActivity.findViewById<FrameLayout>(R.id.fl_usecar)
        if (!fl_usecar.isShown) {
            if (mainActivity.isDeposit == "0") {
                mainActivity.startActivity(Intent(mainActivity, DepositRechargeActivity::class.java))
                return true
            } else {

                if (mainActivity.isapprove == "0") {
                    val intent = Intent()
                    intent.setClass(mainActivity, IdAuthActivity::class.java)
                    // The extra carries the simple name "MainActivity" under the key "tag".
                    intent.putExtra("tag", MainActivity::class.java.simpleName)
                    mainActivity.startActivity(intent)
                    return true
                } else {
                    //车辆
                    // A parking marker that reaches here selects no car.
                    val cluster: Cluster = marker.`object` as? Cluster ?: return true
                    Log.e(MainActivity::class.java.simpleName, "clusterItems ----car------- " + cluster.clusterItems.size)


                    mainActivity.singleCarList.clear()
                    // Each cluster item is compared with every car's markerId, so singleCarList
                    // follows cluster item order and holds every car that matches.
                    for (item in cluster.clusterItems) {
                        Log.e(MainActivity::class.java.simpleName, "markers ----car------- " + item.id)
                        for (k in 0..(mainActivity.carList.size - 1)) {
                            if (item.id == mainActivity.carList[k].markerId) {
                                mainActivity.singleCarList.add(mainActivity.carList[k])
                            }
                        }
                    }

                    mainActivity.clearRoute()
                    // The route goes to the first matched car.
                    mainActivity.routeSearch(mainActivity.singleCarList[0].lat, mainActivity.singleCarList[0].lng, "" + mainActivity.aMap!!.myLocation.latitude, "" + mainActivity.aMap!!.myLocation.longitude)
                    mainActivity.showCarDialog()

                }
            }
        }
        return true

    }
}
