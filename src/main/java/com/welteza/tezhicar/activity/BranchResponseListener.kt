/*
 * Handles the server's reply to a branch request for MainActivity. On status 1 it rebuilds
 * parkingList from the data array and finds the entry closest to the current map location. It
 * marks that entry on the map, centres the camera on it at zoom 15, shows the parking panel with
 * its address, binds the navigation button and starts a route search. On any other status it shows
 * the server's message. Any exception along the way is printed and reported with the no-network
 * toast.
 */
package com.welteza.tezhicar.activity

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.Car
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.util.ToastUtil

import org.json.JSONObject

class BranchResponseListener(private val mainActivity: MainActivity) : ResponseListener {

    override fun onSuccess(result: Any?) {
        try {

            // result is parsed through toString(), so a null result becomes the text "null", which
            // is not a JSON object and ends in the catch below.
            val jsonObject = JSONObject(result.toString())
            val status = jsonObject.getInt("status")
            if (status == 1) {
                val dataArray = jsonObject.getJSONArray("data")

                // An empty data array leaves parkingList and the map as they were.
                if (dataArray.length() > 0) {
                    mainActivity.parkingList.clear()
                    var nearestDistance: Double = 0.0
                    var nearest: Int = 0
                    for (i in 0..(dataArray.length() - 1)) {
                        val branch = dataArray.get(i) as JSONObject
                        // This is the squared degree offset from the current location, used only
                        // for comparison, so no root is taken; a branch 0.01 north and 0.02 east
                        // scores 0.0001 + 0.0004 = 0.0005.
                        val distance = Math.pow((branch.getString("lat").toDouble() - mainActivity.aMap!!.myLocation.latitude), 2.0) + Math.pow((branch.getString("lng").toDouble() - mainActivity.aMap!!.myLocation.longitude), 2.0)

                        // The first branch seeds the minimum, and later ones replace it only when
                        // strictly closer, so ties keep the earlier index.
                        if (i == 0) {
                            nearestDistance = distance
                            nearest = 0
                        } else if (nearestDistance > distance) {
                            nearestDistance = distance
                            nearest = i
                        }

                        val car = Car.Builder().id(branch.getString("id"))
                                .lat(branch.getString("lat"))
                                .lng(branch.getString("lng"))
                                .address(branch.getString("address"))
                                .build()
                        mainActivity.parkingList.add(car)
                    }

                    // nearest indexes parkingList, which holds the entries in dataArray order
                    // because each one is appended in the loop.
                    mainActivity.addParkingMarkersToMap(LatLng(mainActivity.parkingList[nearest].lat.toDouble(), mainActivity.parkingList[nearest].lng.toDouble()), R.mipmap.icon_parking, nearest)
                    mainActivity.aMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(mainActivity.parkingList[nearest].lat.toDouble(), mainActivity.parkingList[nearest].lng.toDouble()), 15f))

                    val fl_parking = mainActivity.findViewById<FrameLayout>(R.id.fl_parking)
                    fl_parking.visibility = View.VISIBLE
                    val tv_parking_address = mainActivity.findViewById<TextView>(R.id.tv_parking_address)
                    tv_parking_address.text = mainActivity.parkingList[nearest].address

                    // The listener reads parkingList[nearest] when tapped, not now, so it sees
                    // whatever the list holds at that index at click time.
                    mainActivity.findViewById<ImageButton>(R.id.ib_parking_dh).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            mainActivity.dhPopupView(mainActivity.parkingList[nearest].lat, mainActivity.parkingList[nearest].lng, null)
                        }
                    })

                    // routeSearch takes the destination first and the current location second,
                    // both as strings.
                    mainActivity.clearRoute()
                    mainActivity.routeSearch(mainActivity.parkingList[nearest].lat, mainActivity.parkingList[nearest].lng, "" + mainActivity.aMap!!.myLocation.latitude,
                            "" + mainActivity.aMap!!.myLocation.longitude)

                }

            } else {
                val msg = jsonObject.getString("msg")
                val code = jsonObject.getString("code")
                // Code 110015 shows the message and then replaces MainActivity with LoginActivity;
                // other codes only show the message.
                if (code == "110015") {
                    ToastUtil.showToast(mainActivity, msg)

                    mainActivity.startActivity(Intent(mainActivity, LoginActivity::class.java))
                    mainActivity.finish()
                } else {
                    ToastUtil.showToast(mainActivity, msg)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtil.showNoNetToast(mainActivity)
        }
    }

    override fun onFailure(error: Any?) {
    }
}
