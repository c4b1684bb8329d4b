package com.welteza.tezhicar.activity

import android.content.Intent
import android.support.design.widget.TabLayout
import android.view.View
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.LocationSource
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.navi.AMapNaviListener
import com.amap.api.services.route.RouteSearch
import com.welteza.tezhicar.bean.Car
import com.welteza.tezhicar.bean.Rule
import com.welteza.tezhicar.bean.RuleDay
import com.welteza.tezhicar.bean.RuleDaytime
import com.welteza.tezhicar.bean.RuleMonth
import com.welteza.tezhicar.bean.RuleWeek
import com.welteza.tezhicar.cluster.ClusterOverlay
import com.welteza.tezhicar.cluster.RegionItem
import com.welteza.tezhicar.dialog.SimpleDialog
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.CommonUtils
import com.welteza.tezhicar.util.LogUtil
import com.welteza.tezhicar.util.ToastUtil
import org.json.JSONObject

class MainActivity : CheckPermissionsActivity(),
    LocationSource, AMapLocationListener, View.OnClickListener,
    TabLayout.OnTabSelectedListener,
    AMapNaviListener, RouteSearch.OnRouteSearchListener {

    internal var aMap: AMap? = null
    private var mClusterOverlay: ClusterOverlay? = null
    private val carList = ArrayList<Car>()
    private val parkingList = ArrayList<Car>()

    /**
     * Reloads the car list around the user's current position and shows it as clustered markers.
     * Old cars, markers, route and cluster overlay are cleared first, so they are gone even when
     * this returns early.
     */
    private fun car(func: String?) {
        carList.clear()
        clearMarkers()
        clearRoute()
        try {
            // On the first call the overlay is still null, so the !! throws and the catch swallows
            // it. Any error while destroying is ignored the same way.
            mClusterOverlay!!.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Each early exit dismisses the loading dialog, because no callback will run to close it.
        if (aMap == null) {
            SimpleDialog.cancelLoadingHintDialog()
            return
        }
        // The request needs a position, so nothing is sent until the map has reported a location.
        if (aMap!!.myLocation == null) {
            SimpleDialog.cancelLoadingHintDialog()
            return
        }
        //清除所有Marker等覆盖物
        aMap!!.clear(false)
        initLocationStyle()
        HttpRequestManager.car(
            func,
            aMap!!.myLocation.latitude.toString() + "",
            aMap!!.myLocation.longitude.toString() + "",
            ResultCallback(object : ResponseListener {
                // The dialog is closed before parsing, so a parse error caught below still leaves
                // no dialog open.
                override fun onSuccess(result: Any?) {
                    SimpleDialog.cancelLoadingHintDialog()
                    try {
                        LogUtil.e(
                            MainActivity::class.java.simpleName,
                            "type LogUtil----car------- " + func
                        )
                        LogUtil.e(
                            MainActivity::class.java.simpleName,
                            "result LogUtil----car------- " + result
                        )
                        // A missing key, a wrong type or non-JSON text throws, and the outer catch
                        // only prints it. Cars parsed before the failure stay in carList and in
                        // the overlay.
                        val data = JSONObject(result.toString())
                        // Only status 1 is treated as success. Any other value takes the msg and
                        // code branch.
                        if (data.getInt("status") == 1) {
                            val dataAry = data.getJSONArray("data")
                            // A new overlay is built even when the array is empty, so the map then
                            // shows no cars. The 10 passed in is converted from dp to px.
                            mClusterOverlay = ClusterOverlay(
                                aMap!!,
                                null,
                                CommonUtils.dp2px(application.applicationContext, 10f),
                                applicationContext
                            )

                            if (dataAry.length() > 0) {
                                // Clearing again keeps only the cars from this response, even if
                                // another response filled the list after the clear at the start of
                                // car().
                                carList.clear()
                                for (i in 0 until dataAry.length()) {
                                    // Each response index becomes the marker id, both on the Car
                                    // and on its RegionItem. Each pass adds exactly one Car, so
                                    // carList[i] stays the car with marker id i while no item
                                    // fails.
                                    val item = dataAry[i] as JSONObject
                                    val billingRule = item.getJSONObject("billingRule")
                                    val is_special_car = billingRule.getString("is_special_car")
                                    val carid = item.getString("id")
                                    //地理信息
                                    val lat = item.getString("lat")
                                    val lng = item.getString("lng")
                                    val renewal = item.getString("renewal")
                                    val carStyle = item.getString("carStyle")
                                    val carNumber = item.getString("carNumber")
                                    val car_type = item.getString("car_type")
                                    val img = item.getString("img")
                                    val battery = item.getString("battery")
                                    // A special car carries one flat special_car_rules object
                                    // instead of the rule array. All of its fields are required,
                                    // and a missing one stops the rest of the list.
                                    if (is_special_car == "1") {
                                        val special_car_rules =
                                            billingRule.getJSONObject("special_car_rules")
                                        carList.add(
                                            Car.Builder().markerId("" + i).id(carid)
                                                .battery(battery)
                                                .carStyle(carStyle)
                                                .lat(lat).lng(lng).renewal(renewal)
                                                .car_type(car_type).carNumber(carNumber).img(img)
                                                .type(special_car_rules.getString("type"))
                                                .title(special_car_rules.getString("title"))
                                                .days(special_car_rules.getString("days"))
                                                .freetime(special_car_rules.getString("freetime"))
                                                .is_special_car(is_special_car)
                                                .price(special_car_rules.getString("price"))
                                                .build()
                                        )
                                    } else {
                                        // For ordinary cars the rule array and each entry's
                                        // daytime_rule array are required. The day, week and month
                                        // rules below are optional.
                                        val rule_ary = billingRule.getJSONArray("rule")
                                        //时间段 载客 空驶 计价
                                        val mRules = ArrayList<Rule>()
                                        for (r in 0 until rule_ary.length()) {
                                            val rule = rule_ary[r] as JSONObject
                                            //时间段 载客 空驶
                                            val daytime_rule_ary = rule.getJSONArray("daytime_rule")
                                            val timetype = rule.getString("timetype")

                                            //计价规则
                                            //日计价
                                            val daytime_rules = ArrayList<RuleDaytime>()
                                            // Every daytime field is read with getString, so a
                                            // missing key here throws and ends parsing for the
                                            // whole response.
                                            for (j in 0 until daytime_rule_ary.length()) {
                                                val daytime_rule =
                                                    daytime_rule_ary[j] as JSONObject
                                                val ruleDaytime = RuleDaytime.Builder()
                                                    .starttime(daytime_rule.getString("starttime"))
                                                    .endtime(daytime_rule.getString("endtime"))
                                                    .premin_money(daytime_rule.getString("premin_money"))
                                                    .prekm_money(daytime_rule.getString("prekm_money"))
                                                    .start_money(daytime_rule.getString("start_money"))
                                                    .enable_min_short(daytime_rule.getString("enable_min_short"))
                                                    .enable_start_free(daytime_rule.getString("enable_start_free"))
                                                    .start_free_min(daytime_rule.getString("start_free_min"))
                                                    .type(daytime_rule.getString("type"))
                                                    .title(daytime_rule.getString("title"))
                                                    .build()
                                                daytime_rules.add(ruleDaytime)
                                            }
                                            //天计价
                                            var ruleDay: RuleDay? = null
                                            // When day_rule or any of its fields is missing,
                                            // ruleDay stays null and the Rule is built with a null
                                            // day rule.
                                            try {
                                                ruleDay = RuleDay.Builder()
                                                    .day_money(
                                                        rule.getJSONObject("day_rule")
                                                            .getString("day_money")
                                                    )
                                                    .day_limit_km(
                                                        rule.getJSONObject("day_rule")
                                                            .getString("day_limit_km")
                                                    )
                                                    .over_km_money(
                                                        rule.getJSONObject("day_rule")
                                                            .getString("over_km_money")
                                                    )
                                                    .type(
                                                        rule.getJSONObject("day_rule")
                                                            .getString("type")
                                                    )
                                                    .title(
                                                        rule.getJSONObject("day_rule")
                                                            .getString("title")
                                                    )
                                                    .build()
                                            } catch (e: Exception) {
                                            }
                                            //周计价
                                            var week_money = ""
                                            // Each week field is read in its own try, so a partial
                                            // week_rule still keeps the fields that are present.
                                            // Missing ones stay "".
                                            try {
                                                week_money = rule.getJSONObject("week_rule")
                                                    .getString("week_money")
                                            } catch (e: Exception) {
                                            }

                                            var week_limit_km = ""
                                            try {
                                                week_limit_km = rule.getJSONObject("week_rule")
                                                    .getString("week_limit_km")
                                            } catch (e: Exception) {
                                            }

                                            var over_km_money11 = ""
                                            try {
                                                over_km_money11 = rule.getJSONObject("week_rule")
                                                    .getString("over_km_money")
                                            } catch (e: Exception) {
                                            }

                                            var type11 = ""
                                            try {
                                                type11 = rule.getJSONObject("week_rule")
                                                    .getString("type")
                                            } catch (e: Exception) {
                                            }

                                            var title11 = ""
                                            try {
                                                title11 = rule.getJSONObject("week_rule")
                                                    .getString("title")
                                            } catch (e: Exception) {
                                            }

                                            // A RuleWeek is always built, even with no week_rule,
                                            // in which case every field is an empty string.
                                            val ruleWeek = RuleWeek.Builder()
                                                .week_money(week_money)
                                                .week_limit_km(week_limit_km)
                                                .over_km_money(over_km_money11)
                                                .type(type11)
                                                .title(title11)
                                                .build()
                                            //月计价
                                            var month_money = ""
                                            try {
                                                month_money = rule.getJSONObject("month_rule")
                                                    .getString("month_money")
                                            } catch (e: Exception) {
                                            }

                                            var month_limit_km = ""
                                            try {
                                                month_limit_km = rule.getJSONObject("month_rule")
                                                    .getString("month_limit_km")
                                            } catch (e: Exception) {
                                            }

                                            var over_km_money22 = ""
                                            try {
                                                over_km_money22 = rule.getJSONObject("month_rule")
                                                    .getString("over_km_money")
                                            } catch (e: Exception) {
                                            }

                                            var type22 = ""
                                            try {
                                                type22 = rule.getJSONObject("month_rule")
                                                    .getString("type")
                                            } catch (e: Exception) {
                                            }

                                            var title22 = ""
                                            try {
                                                title22 = rule.getJSONObject("month_rule")
                                                    .getString("title")
                                            } catch (e: Exception) {
                                            }

                                            // Built the same way as RuleWeek: always present, with
                                            // "" for each month field that is missing.
                                            val ruleMonth = RuleMonth.Builder()
                                                .month_money(month_money)
                                                .month_limit_km(month_limit_km)
                                                .over_km_money(over_km_money22)
                                                .type(type22)
                                                .title(title22)
                                                .build()

                                            mRules.add(
                                                Rule.Builder().timetype(timetype)
                                                    .daytime_rule(daytime_rules).day_rule(ruleDay)
                                                    .week_rule(ruleWeek).month_rule(ruleMonth)
                                                    .build()
                                            )

                                        }
                                        carList.add(
                                            Car.Builder().id(carid).markerId("" + i)
                                                .battery(battery)
                                                .is_special_car(is_special_car)
                                                .carStyle(carStyle)
                                                .lat(lat).lng(lng).renewal(renewal)
                                                .car_type(car_type).carNumber(carNumber).img(img)
                                                .rule(mRules).build()
                                        )
                                    }

                                    // The coordinates came in as strings. A non-numeric value
                                    // throws here after the Car was already added, so that car is
                                    // in carList but has no cluster item.
                                    val regionItem = RegionItem(
                                        LatLng(
                                            lat.toDouble(),
                                            lng.toDouble()
                                        ), "", img, "" + i
                                    )
                                    LogUtil.e(
                                        MainActivity::class.java.simpleName,
                                        "img regionItem----car------- " + img
                                    )
                                    mClusterOverlay!!.addClusterItem(regionItem)
                                }
                            }
                        } else {
                            val dataMsg = data.getString("msg")
                            val code = data.getString("code")
                            //令牌失效
                            if (code == "110015") {
                                // The message is shown before the switch to login. finish() closes
                                // this screen so Back does not return to the map.
                                ToastUtil.showToast(this@MainActivity, dataMsg)
                                startActivity(
                                    Intent(
                                        this@MainActivity,
                                        LoginActivity::class.java
                                    )
                                )
                                finish()
                            } else {
                                ToastUtil.showToast(this@MainActivity, dataMsg)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Only the dialog is closed. The list and map stay as they were cleared at the
                // start of car().
                override fun onFailure(result: Any?) {
                    SimpleDialog.cancelLoadingHintDialog()
                }
            })
        )
    }

    /**
     * Adds a draggable, clickable marker for the parking spot at index i of parkingList and writes
     * the marker's id back onto that entry. i must be a valid index, and aMap must already be set.
     */
    internal fun addParkingMarkersToMap(latlng: LatLng, res: Int, i: Int) {
        val options = MarkerOptions()
            .icon(BitmapDescriptorFactory.fromResource(res))
            .position(
                latlng
            ).draggable(true)
        val marker = aMap!!.addMarker(options)
        // The tag tells parking markers apart from car markers, which are tagged "marker_car".
        marker.setObject("marker_parking")
        marker.isClickable = true
        // Storing the map-assigned id lets a tapped marker be matched back to its entry in
        // parkingList.
        parkingList[i].setMarkerId(marker.id)
    }

    /**
     * Same as addParkingMarkersToMap, but for carList, with the icon drawn from a view built from
     * url. i must index an existing car.
     */
    private fun addMarkersToMap(latlng: LatLng, url: String, i: Int) {
        val options = MarkerOptions()
            .icon(
                BitmapDescriptorFactory.fromView(
                    setGeniusIcon2(
                        url
                    )
                )
            )
            .position(
                latlng
            ).draggable(true)
        val marker = aMap!!.addMarker(options)
        marker.setObject("marker_car")
        marker.isClickable = true
        // This overwrites the response-index marker id set while parsing with the id the map gave
        // the marker.
        carList[i].setMarkerId(marker.id)
    }
}
