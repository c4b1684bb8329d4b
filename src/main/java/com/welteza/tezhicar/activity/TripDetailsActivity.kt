/*
 * Shows the details of one trip: it fetches the trip by the "routeId" intent extra, fills the
 * summary views and draws the route on an AMap map. onCreate sets up the title bar, the toggle
 * button and the map, then calls routeInfo, whose success callback parses each route point into a
 * Location and hands the list to initValue. initValue shifts each point with transform, draws the
 * route as one line per pair of points, marks the start and end, and sets latLngStart and
 * latLngEnd. controlMapView fits the camera to those two points, and is called from initValue or
 * from onResume.
 */
package com.welteza.tezhicar.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MotionEvent
import android.view.View

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.trace.LBSTraceClient
import com.amap.api.trace.TraceLocation
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.Location
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.CommonUtils
import com.welteza.tezhicar.util.LogUtil

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_trip_details.*

import org.json.JSONObject

/**
 * 行程详情
 */
class TripDetailsActivity : AppCompatActivity(), View.OnTouchListener {
    /**
     * Set once by init from mapView; every drawing call uses it with !!, so init must run before
     * routeInfo's callback draws.
     */
    private var aMap: AMap? = null
    private var markerOption: MarkerOptions? = null
    /**
     * Stays null until initValue has run; onResume's delayed check uses this to tell whether a
     * route has been drawn yet.
     */
    private var latLngStart: LatLng? = null
    private var latLngEnd: LatLng? = null
    /**
     * Rebuilt from scratch on each successful response; holds the raw string fields of each route
     * point, which initValue parses again.
     */
    var list: ArrayList<Location>? = null

    /**
     * Acts only on ACTION_DOWN of the triangle button, switching fl_bottom between VISIBLE and
     * GONE and swapping the icon to match. Every event returns true, so the touch is consumed and
     * no click follows.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event!!.action) {
            MotionEvent.ACTION_DOWN -> if (v!!.id == R.id.ib_upper_triangle) {
                if (fl_bottom.visibility == View.VISIBLE) {
                    fl_bottom.visibility = View.GONE
                    ib_upper_triangle.setImageResource(R.mipmap.icon_upper_triangle)
                } else {
                    fl_bottom.visibility = View.VISIBLE
                    ib_upper_triangle.setImageResource(R.mipmap.icon_lower_triangle)
                }
            }
            MotionEvent.ACTION_UP -> {
                return true
            }
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
        // Sets a zoom of 15 on every resume, before the delayed route fit can replace it.
        aMap!!.moveCamera(CameraUpdateFactory.zoomTo(15f))
        // Fitting the camera to the route is delayed 500 ms so the map view has time to lay out
        // first, since bounds-fitting depends on the view's size. A route that arrives later is
        // fitted by initValue.
        mapView.postDelayed({
            //控制地图view
            if (latLngStart != null) controlMapView()
        }, 500)
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }

    lateinit var mTraceClient: LBSTraceClient
    /**
     * mapView.onCreate runs before init so that the map is taken from a view that has been
     * created. routeInfo comes last because its callback draws on aMap.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_details)
        //初始化
        initTitle()
        initView()

        mapView.onCreate(savedInstanceState)
        init()
        //绘制轨迹
        routeInfo()
        Log.e("aa", "locations --------------- " + intent.getStringExtra("location"))

    }

    /**
     * 获取行程详情
     */
    private fun routeInfo() {
        val traceList = ArrayList<TraceLocation>()
        val resultCallback = ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val obj = JSONObject(result.toString())
                    if (obj.getInt("status") == 1) {
                        LogUtil.e("aa", "routeInfo --------------- " + obj.toString())
                        LogUtil.e("aa", "routeId --------------- " + intent.getStringExtra("routeId"))
                        Log.e("aa", "routeInfo --------------- " + obj.toString())
                        val jsonObject = obj.getJSONObject("data")
                        val carNumber = jsonObject.getString("carNumber")//车牌号
                        val starttime = jsonObject.getString("starttime")//启动时间
                        val endtime = jsonObject.getString("endtime")//行程结束时间
                        val routeTime = jsonObject.getString("routeTime")//行程耗时

                        val consume = jsonObject.getString("consume")//总花费
                        val carImg = jsonObject.getString("img")//车图标
                        val options = RequestOptions()
                        options.error(R.mipmap.icon_default_err)
                        options.diskCacheStrategy(DiskCacheStrategy.NONE)//禁用磁盘缓存
                        options.diskCacheStrategy(DiskCacheStrategy.RESOURCE)//只缓存原来分辨率的图片

                        Glide.with(this@TripDetailsActivity).load(carImg).apply(options).into(iv_car)
                        tv_carNumber.text = carNumber
                        tv_consume.text = "￥$consume"
                        tv_start_time.text = starttime
                        tv_endtime.text = endtime
                        // An empty routeTime is skipped, because parseLong would throw on it and
                        // abort the rest of the parsing.
                        if (!routeTime.equals("")) {
                            tv_routetime.text = CommonUtils.secondToTime(java.lang.Long.parseLong(routeTime))
                        }
                        val jsonArray = jsonObject.getJSONArray("route")

                        list = ArrayList()

                        //轨迹
                        if (jsonArray.length() > 0) {
                            // Each point has its direction, speed, time, lng and lat read as
                            // strings and parsed. One bad value ends the loop through the catch
                            // below.
                            for (i in 0 until jsonArray.length()) {
                                val point = jsonArray.get(i) as JSONObject
                                val latLngs = ArrayList<LatLng>()
                                val traceLocation = TraceLocation()
                                val direction = point.getString("direction")//方向角
                                traceLocation.bearing = java.lang.Float.parseFloat(direction)
                                val speed = point.getString("speed")
                                traceLocation.speed = java.lang.Float.parseFloat(speed)
                                val time = point.getString("time")
                                traceLocation.time = java.lang.Long.parseLong(time)
                                val lng = point.getString("lng")
                                traceLocation.longitude = java.lang.Double.parseDouble(lng)
                                val lat = point.getString("lat")
                                traceLocation.latitude = java.lang.Double.parseDouble(lat)
                                // The Location keeps the unparsed strings; initValue parses lat
                                // and lng again.
                                list!!.add(Location.Builder().lat(point.getString("lat")).lng(point.getString("lng"))
                                        .time(point.getString("time")).speed(point.getString("speed"))
                                        .direction(point.getString("direction")).build())
                                traceList.add(traceLocation)
                            }
                        }
                        initValue(list)

                    } else {
                        val msg = obj.getString("msg")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onFailure(err: Any?) {

            }
        })

        // The trip id is taken from the "routeId" extra of the launching intent.
        HttpRequestManager.routeInfo(intent.getStringExtra("routeId"), resultCallback)
    }

    /**
     * Turns the points into shifted LatLngs, draws one line per pair of neighbouring points, then
     * adds the start and end markers. The camera is fitted here only if the view already has a
     * width; otherwise onResume's delayed call does it.
     */
    private fun initValue(list: ArrayList<Location>?) {
        Log.e("aa", "initValue --------------- ")
        val latLngs = ArrayList<LatLng>()
        // list must hold at least two points, or the indexing below throws.
        val locations = list!!
        for (i in locations.indices) {
            val latD = java.lang.Double.parseDouble(locations[i].lat)
            val lngD = java.lang.Double.parseDouble(locations[i].lng)
            val latLng = transform(latD, lngD)
            latLngs.add(LatLng(latLng[0], latLng[1]))
        }
        //起点、终点
        latLngEnd = latLngs[latLngs.size - 1]
        latLngStart = latLngs[0]
        //绘制轨迹
        addLinePointAndDraw(aMap!!, latLngStart, latLngs[1])
        var oldData = latLngs[1]
        // With four points, the first call above draws 0 to 1 and this loop draws 1 to 2 and 2 to
        // 3, so four points give three lines.
        for (i in 2 until latLngs.size) {
            val newData = latLngs[i]
            addLinePointAndDraw(aMap!!, oldData, newData)
            oldData = newData
        }
        addMarkersToMap(latLngStart!!, R.mipmap.icon_start)
        addMarkersToMap(latLngEnd!!, R.mipmap.icon_end)
        if (mapView.width > 0) controlMapView()
    }

    /**
     * The first move centres on the start point at zoom 15; the bounds move right after replaces
     * it. The bounds hold only the start and end points, so the fit covers those two, not every
     * route point, with a padding of 2.
     */
    private fun controlMapView() {
        Log.e("aa", "controlMapView --------------- ")
        aMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngStart, 15f))//起点
        val bounds = LatLngBounds.Builder()
                .include(latLngStart)
                .include(latLngEnd)
                .build()
        aMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 2))
    }

    /**
     * The null check means the map is fetched and set up only once.
     */
    private fun init() {
        if (aMap == null) {
            aMap = mapView.map
            setUpMap()
        }
    }

    /**
     * 在地图上绘制两个轨迹点之间的直线
     *
     * @param oldData 上一个轨迹点
     * @param newData 新的轨迹点
     */
    private fun addLinePointAndDraw(aMap: AMap, oldData: LatLng?, newData: LatLng?) {
        // Each call adds its own polyline with two points and geodesic set.
        aMap.addPolyline(PolylineOptions().add(oldData, newData).geodesic(true).color(Color.parseColor("#ffff9130")))
    }

    /**
     * 设置地图的默认设置
     */
    private fun setUpMap() {

    }

    /**
     * 在地图上添加坐标点标记
     */
    private fun addMarkersToMap(latlng: LatLng, iconId: Int) {
        // markerOption is replaced on each call. The markers are draggable, so the user can move
        // them after they are placed.
        markerOption = MarkerOptions().icon(BitmapDescriptorFactory
                .fromResource(iconId)).position(latlng).draggable(true)
        aMap!!.addMarker(markerOption)
    }

    private fun initView() {
        ib_upper_triangle.setOnTouchListener(this)
        // mTraceClient is created with the application context, not with the activity.
        mTraceClient = LBSTraceClient(getApplicationContext());
    }

    private fun initTitle() {
        tv_title.text = "行程详情"
        ib_back.visibility = View.VISIBLE
        // When the "class" extra names ViolationDetailsActivity the reimbursement button is
        // hidden. A missing extra is null, Kotlin's equals on null returns false, and the button
        // is shown.
        if (intent.getStringExtra("class").equals(ViolationDetailsActivity::class.java.simpleName)) {
            ib_skip.visibility = View.GONE

        } else {
            ib_skip.visibility = View.VISIBLE
            ib_skip.text = "停车费报销"
        }
        ib_back.setOnClickListener {
            finish()
        }
        ib_skip.setOnClickListener {
            val intent = Intent(this@TripDetailsActivity, ParkFeeActivity::class.java)
            // Passes the same "routeId" extra on, so ParkFeeActivity works on this trip.
            intent.putExtra("routeId", getIntent().getStringExtra("routeId"))
            startActivity(intent)
        }
    }

    val a = 6378245.0
    val ee = 0.00669342162296594323

    /**
     * Returns [lat, lon]. A point outside the outOfChina box comes back unchanged. Otherwise the
     * offsets from transformLat and transformLon, taken at (lon − 105, lat − 35), are added; for
     * example lat 30 and lon 110 give x = 5 and y = −5.
     */
    fun transform(wgLat: Double, wgLon: Double): DoubleArray {
        val latlng = DoubleArray(2)
        if (outOfChina(wgLat, wgLon)) {
            latlng[0] = wgLat
            latlng[1] = wgLon
            return latlng
        }
        val dLat = transformLat(wgLon - 105.0, wgLat - 35.0)
        val dLon = transformLon(wgLon - 105.0, wgLat - 35.0)
        val radLat = wgLat / 180.0 * pi
        var magic = Math.sin(radLat)
        magic = 1 - ee * magic * magic
        val sqrtMagic = Math.sqrt(magic)
        // Turns each offset into degrees by dividing by a radius built from a, ee and the sine or
        // cosine of the latitude, times pi over 180.
        val mgLat = wgLat + dLat * 180.0 / (a * (1 - ee) / (magic * sqrtMagic) * pi)
        val mgLon = wgLon + dLon * 180.0 / (a / sqrtMagic * Math.cos(radLat) * pi)
        latlng[0] = mgLat
        latlng[1] = mgLon

        return latlng
    }

    val pi = 3.1415926535897932384626

    /**
     * Sums a polynomial in x and y and three groups of sine terms, each group scaled by 2/3;
     * transformLon has the same form with its own coefficients.
     */
    private fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0
        ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0
        ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLon(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0
        ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0
        ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0
        return ret
    }

    /**
     * 判断是否在国内，不在国内则不做偏移
     */
    private fun outOfChina(lat: Double, lon: Double): Boolean {
        // A plain rectangle test. A longitude of 139.7 is above 137.8347, so that point is treated
        // as outside and left unshifted.
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271
    }

}
