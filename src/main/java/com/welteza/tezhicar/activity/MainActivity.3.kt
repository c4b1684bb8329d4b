package com.welteza.tezhicar.activity

import android.app.Dialog
import android.graphics.Color
import android.support.design.widget.TabLayout
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.LocationSource
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.AMapNaviListener
import com.amap.api.services.route.RouteSearch
import com.welteza.tezhicar.R
import com.welteza.tezhicar.adapter.FeeAdapter
import com.welteza.tezhicar.bean.Car
import com.welteza.tezhicar.util.SharePreferenceManager

class MainActivity : CheckPermissionsActivity(), LocationSource, AMapLocationListener, View.OnClickListener, TabLayout.OnTabSelectedListener, AMapNaviListener, RouteSearch.OnRouteSearchListener {
    private var mLocationClient: AMapLocationClient? = null
    private var mLocationOption: AMapLocationClientOption? = null
    private var aMap: AMap? = null
    private var myLocationStyle: MyLocationStyle? = null

    private var mAMapNavi: AMapNavi? = null

    private fun initMap() {
        // Only the map lookup is guarded. The location client, options and navi listener are
        // created again on every call.
        if (aMap == null) {
            val mMapView = findViewById<MapView>(R.id.mapView)
            aMap = mMapView.getMap()
        }

        aMap!!.getUiSettings().setZoomControlsEnabled(false)
        aMap!!.moveCamera(CameraUpdateFactory.zoomTo(1000f))
        aMap!!.getUiSettings().setCompassEnabled(true)
        aMap!!.setLocationSource(this)
        aMap!!.getUiSettings().setMyLocationButtonEnabled(false)
        // initLocationStyle below sets this back to true, so the blue dot ends up enabled.
        aMap!!.isMyLocationEnabled = false
        aMap!!.setMyLocationType(1)
        aMap!!.setOnMarkerClickListener(markerClickListener)
        initLocationStyle()
        // The application context keeps the client from holding this Activity.
        mLocationClient = AMapLocationClient(applicationContext)
        mLocationClient!!.setLocationListener(this)
        mLocationOption = AMapLocationClientOption()
        mLocationOption!!.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        mLocationOption!!.interval = 3000
        mLocationOption!!.isNeedAddress = true
        mLocationOption!!.isWifiActiveScan = true
        mLocationOption!!.isMockEnable = false
        mLocationOption!!.httpTimeOut = 50000
        mLocationOption!!.isLocationCacheEnable = false
        // A single fix is requested, so the 3000 ms interval never repeats updates.
        mLocationOption!!.isOnceLocation = true
        mLocationClient!!.setLocationOption(mLocationOption)
        mLocationClient!!.startLocation()

        // AMapNavi is a shared instance, and this Activity registers itself as one of its
        // listeners.
        mAMapNavi = AMapNavi.getInstance(this.applicationContext)
        mAMapNavi!!.addAMapNaviListener(this)
    }

    /**
     * This stays empty until a marker has been clicked.
     */
    var lastMarkerId = ""

    /**
     * Returning true consumes the click, so the map's default marker behaviour does not run.
     */
    var markerClickListener: AMap.OnMarkerClickListener = AMap.OnMarkerClickListener { marker ->
        lastMarkerId = marker.id
        true
    }

    private fun initLocationStyle() {
        myLocationStyle = MyLocationStyle()
        aMap!!.isMyLocationEnabled = true
        myLocationStyle!!.myLocationType(6)
        myLocationStyle!!.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_mylocation))
        /** 定位精度圈设为透明 */

        myLocationStyle!!.radiusFillColor(Color.parseColor("#00000000"))
        // A zero stroke hides the accuracy circle's outline, matching the transparent fill.
        myLocationStyle!!.strokeWidth(0F)
        aMap!!.setMyLocationStyle(myLocationStyle)
    }

    lateinit var feeAdapter: FeeAdapter

    private fun showFeeDialog(car: Car) {
        val showFeeDialog = Dialog(this)
        // requestFeature must come before setContentView, or Android throws.
        showFeeDialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dialog_fee, null)

        showFeeDialog.setContentView(view)
        val tvConfirm: Button = view?.findViewById<View>(R.id.btnDisMiss) as Button
        val tvPrice: TextView = view?.findViewById<View>(R.id.tvFeeDialog) as TextView
        val llSpecialCar: LinearLayout = view?.findViewById<View>(R.id.ll_special_car) as LinearLayout
        val tvSpecialContent: TextView = view?.findViewById<View>(R.id.tv_special_content) as TextView
        if (car.is_special_car.equals("1")) {  //特殊车辆
            llSpecialCar.visibility = View.VISIBLE
            // For example, days 7, freetime 30 and price 2 produce lines reading 7天1次, 30分钟 and
            // 2元1分钟.
            tvSpecialContent.text = "会员免费驾驶频率： " + car.days + "天1次" + "\n" + "免费时长： " + car.freetime + "分钟" + "\n" + "超过免费时长： " + car.price + "元1分钟"
        } else {  //按计费类型只保留对应的计费规则
            llSpecialCar.visibility = View.GONE
            val chargingRules = car.rule
            if (car.chargeType != null) {
                // A non-numeric chargeType throws NumberFormatException here. Values other than 1
                // to 4 keep every rule type.
                val chargeTypeNum: Int = car.chargeType.toInt()
                when (chargeTypeNum) {
                    // Each charge type clears the other three rule fields, so only its own rule is
                    // listed: 1 keeps daytime_rule, 2 day_rule, 3 week_rule, 4 month_rule.
                    1 -> {
                        // The loop mutates the list read from car.rule, and that same list is
                        // passed to the adapter. An empty list gives the range 0..-1, so nothing
                        // runs.
                        for (i in 0..(chargingRules.size - 1)) {
                            chargingRules[i].day_rule = null
                            chargingRules[i].week_rule = null
                            chargingRules[i].month_rule = null
                        }
                    }

                    2 -> {
                        for (i in 0..(chargingRules.size - 1)) {
                            chargingRules[i].daytime_rule = null
                            chargingRules[i].week_rule = null
                            chargingRules[i].month_rule = null
                        }
                    }

                    3 -> {
                        for (i in 0..(chargingRules.size - 1)) {
                            chargingRules[i].daytime_rule = null
                            chargingRules[i].day_rule = null
                            chargingRules[i].month_rule = null
                        }
                    }

                    4 -> {
                        for (i in 0..(chargingRules.size - 1)) {
                            chargingRules[i].daytime_rule = null
                            chargingRules[i].day_rule = null
                            chargingRules[i].week_rule = null
                        }
                    }

                }
            }
            val lvFee: ListView = view?.findViewById<View>(R.id.lvFee) as ListView
            // feeAdapter is only assigned for non-special cars. Reading it before any such dialog
            // throws UninitializedPropertyAccessException.
            feeAdapter = FeeAdapter(this, chargingRules)
            lvFee.adapter = feeAdapter
        }
        val cartype = car.car_type
        // The view named tvPrice shows the car type, not a price.
        tvPrice.text = cartype

        tvConfirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showFeeDialog.dismiss()
            }
        })
        val dialogWindow = showFeeDialog.window
        // The transparent window lets the layout's own background show instead of the default
        // dialog frame.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent)
        showFeeDialog.show()
    }

    /**
     * Each call to showCancelReservationDialog replaces this dialog. Reading it before the first
     * call throws.
     */
    lateinit var mCancelReservationDialog: Dialog

    private fun showCancelReservationDialog(carId: String) {
        mCancelReservationDialog = Dialog(this)
        mCancelReservationDialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dialog_cancelreservation, null)
        mCancelReservationDialog.setContentView(view)
        val tvCancelNum: TextView = view?.findViewById<View>(2131296708) as TextView // 可取消次数提示
        val btnCancel: Button = view?.findViewById<View>(R.id.btnDisMiss) as Button
        val btnConfirm: Button = view?.findViewById<View>(2131296302) as Button // 确认取消预约
        tvCancelNum.text = "每天最多可取消预约用车次数" + SharePreferenceManager.getCancelReservenum() + "次"
        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mCancelReservationDialog.dismiss()
            }
        })
        btnConfirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Confirm does not dismiss the dialog here. Only the cancel button does.
                cancelReserve(carId)
            }
        })
        mCancelReservationDialog.window.setBackgroundDrawableResource(android.R.color.transparent)
        mCancelReservationDialog.show()
    }

    lateinit var pickcarDialog: Dialog

    private fun showPickCarDialog(car: Car) {
        pickcarDialog = Dialog(this)
        pickcarDialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dialog_pickcar, null)
        pickcarDialog.setContentView(view)
        val btnCancel: Button = view?.findViewById<View>(R.id.btnDisMiss) as Button
        val btnConfirm: Button = view?.findViewById<View>(2131296302) as Button // 确认取车
        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                pickcarDialog.dismiss()
            }
        })
        btnConfirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // As with cancelling, confirm leaves the dialog open. Only btnDisMiss closes it.
                takeCar(car)
            }
        })
        pickcarDialog.window.setBackgroundDrawableResource(android.R.color.transparent)
        pickcarDialog.show()
    }

    var isTimerRun = false
}
