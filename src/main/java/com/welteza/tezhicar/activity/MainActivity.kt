package com.welteza.tezhicar.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.support.design.widget.TabLayout
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.widget.ListView
import android.widget.TextView

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.LocationSource
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.AMapNaviListener
import com.amap.api.navi.model.AMapCalcRouteResult
import com.amap.api.navi.model.AMapNaviPath
import com.amap.api.navi.model.NaviLatLng
import com.amap.api.navi.view.RouteOverLay
import com.amap.api.services.route.RouteSearch
import com.amap.api.services.route.WalkRouteResult
import com.welteza.tezhicar.R
import com.welteza.tezhicar.adapter.CarListAdapter
import com.welteza.tezhicar.adapter.FeeAdapter
import com.welteza.tezhicar.bean.Car
import com.welteza.tezhicar.bean.MessageInfo
import com.welteza.tezhicar.bean.UserInfoBean
import com.welteza.tezhicar.cluster.ClusterOverlay
import com.welteza.tezhicar.overlay.WalkRouteOverlay
import com.welteza.tezhicar.util.CommonUtils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

class MainActivity : CheckPermissionsActivity(), LocationSource, AMapLocationListener, View.OnClickListener, TabLayout.OnTabSelectedListener, AMapNaviListener ,RouteSearch.OnRouteSearchListener {


    /**
     * 底部选择车辆
     */
    private var mListener3 = object : CarListAdapter.MyClickListener {
        // Handles taps from the adapter bound to singleCarList. Position arrives as a decimal
        // string and is parsed back into an index into that same list.
        override fun myOnClick(position: String, v: View) {

            // An empty list means there is no row to resolve, so the tap is ignored rather than
            // indexing into nothing.
            if (singleCarList.size == 0) {
                return
            }
            when (v.id) {

                R.id.btn_ding ->
                    confirmationCar(singleCarList[Integer.parseInt(position)].id)

                R.id.btn_fee -> showFeeDialog(singleCarList[Integer.parseInt(position)])
            }
        }
    }

    var carList: ArrayList<Car> = ArrayList()
    var parkingList: ArrayList<Car> = ArrayList()
    var singleCarList: ArrayList<Car> = ArrayList()
    var carTypeList: ArrayList<MessageInfo> = ArrayList()

    var lastMarkerId: String = ""

    var markerClickListener: AMap.OnMarkerClickListener = MarkerClickListener(this)

    var mTabSelectedPos = "0"

    private var isShowActivityDialog = false
    lateinit var maskDialog: Dialog
    private var mUserInfoBean: UserInfoBean? = null
    private var aMap: AMap?=null
    private var mLocationClient: AMapLocationClient? = null
    private var mLocationOption: AMapLocationClientOption? = null
    private var mClusterOverlay: ClusterOverlay? = null
    private var mListener: LocationSource.OnLocationChangedListener? = null


    private var myLocationStyle: MyLocationStyle? = null

    private val mBackDrawAbles = HashMap<Int, Drawable>()

    lateinit var adapter: CarListAdapter
    lateinit var lv_carlist: ListView

    private var mListener2 = object : CarListAdapter.MyClickListener {
        // Same handling as mListener3, but indexes carList, so it must be attached to an adapter
        // built from carList.
        override fun myOnClick(position: String, v: View) {

            if (carList.size == 0) {
                return
            }
            when (v.id) {

                R.id.btn_ding ->
                    confirmationCar(carList!![Integer.parseInt(position)].id)

                R.id.btn_fee -> showFeeDialog(carList[Integer.parseInt(position)])

            }
        }
    }

    var isguide = "-1"
    var isDeposit = "0"
    var isapprove = "0"
    var identityCard: String = ""
    var truename: String = ""
    var isAttestation = "0"


    var timer: Timer? = null
    var mTimerTask: TimerTask? = null

    var timerUseCar: Timer? = null
    var mTimerTaskUseCar: TimerTask? = null

    lateinit var mStatusCar: Car


    lateinit var tv_time: TextView
    lateinit var myCountDownTimer: MyCountDownTimer


    var isFinished = false
    private var isTimerRun = false


    lateinit var orderDialog:Dialog

    /**
     * Message codes are 1 (refresh user info or end the order), 2 (close the route) and 3 (redraw
     * the usage time).
     */
    var mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 ->
                    try {
                        // obj is compared as a boxed value: exactly 0 refreshes user info, and any
                        // other value ends the order. Exceptions from either call are swallowed.
                        if (msg.obj == 0) {
                            userInfo2()
                        } else {
                            overOrder()
                        }
                    } catch (e: Exception) {
                    }

                2 -> closeRoute()
                // Starttime is in epoch seconds. With now = 1000 s and start = 400 s, the title
                // shows 600 s formatted. mStatusCar must be assigned before any what=3 message is
                // sent.
                3 -> {
                    (findViewById<View>(R.id.tv_title_usercar) as TextView).setText("使用时长：" + CommonUtils.secondToTime(System.currentTimeMillis() / 1000 - mStatusCar.getStarttime().toLong()))
                }

                else -> {
                }
            }
        }
    }

    inner class MyCountDownTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(l: Long) {
            // The tick value is in milliseconds and integer division truncates, so 59999 ms shows
            // as 59 s.
            tv_time.text = setTime((l / 1000).toInt())
        }

        override fun onFinish() {
            // Set before dismissing so listeners on the dialog can tell a timeout from a user
            // dismissal; onPause sets it the same way.
            isFinished = true
            orderDialog.dismiss()
        }
    }




    // 起点终点列表
    private var startList: ArrayList<NaviLatLng> = ArrayList()
    private var endList: ArrayList<NaviLatLng> = ArrayList()
    private var wayList: ArrayList<NaviLatLng> = ArrayList()
    private var routeOverlays = SparseArray<RouteOverLay>()
    lateinit var carlistDialog: Dialog
    lateinit var feeAdapter: FeeAdapter
    var mAMapNavi: AMapNavi? = null
    // 规划路径
    private var mRouteSearch: RouteSearch? = null

    lateinit var mCancelReservationDialog: Dialog
    lateinit var pickcarDialog:Dialog
    /**
     * 绘制显示多条路线
     */
    override fun onCalculateRouteSuccess(p0: AMapCalcRouteResult?) {
        // 清空上次计算的路径列表。
        routeOverlays.clear()
        //清空轨迹
        clearRoute()

        // Each id in routeid keys into naviPaths. Ids with no path are skipped, and an empty
        // routeid gives size = -1, so nothing is drawn.
        val paths = mAMapNavi!!.naviPaths
        val sparseArray = p0!!.routeid
        var i = 0
        val size = sparseArray.size - 1
        while (i <= size) {

            val path = paths[sparseArray[i]]
            path?.let {
                drawRoutes(sparseArray[i], it)
            }
            if (i == size) {
                break
            }
            i++
        }
    }

    fun drawRoutes(routeId: Int, path: AMapNaviPath) {
        // Runs once per drawn route, so the shift accumulates: three routes scroll the camera 900
        // px in total.
        aMap!!.moveCamera(CameraUpdateFactory.scrollBy(0f, -300f))
        val routeOverLay = RouteOverLay(aMap, path, this@MainActivity)


        // Transparent bitmaps hide the overlay's default start and end markers.
        val startBitmap = BitmapFactory.decodeResource(resources, R.drawable.transparent)
        val endBitmap = BitmapFactory.decodeResource(resources, R.drawable.transparent)
        routeOverLay.setStartPointBitmap(startBitmap)
        routeOverLay.setEndPointBitmap(endBitmap)
        //画路线
        routeOverLay.setTrafficLine(false)
        routeOverLay.addToMap()
        // Stored by route id so clearRoute can later remove each overlay from the map.
        routeOverlays.put(routeId, routeOverLay)
    }

    fun clearRoute(){
        // With no overlays the range is 0..-1 and the loop body never runs.
        for(i in 0..routeOverlays.size()-1){

            routeOverlays.valueAt(i).removeFromMap()
        }
        routeOverlays.clear()
    }


    var mRefreshTime:TimerTask? = null

    override fun onWalkRouteSearched(result: WalkRouteResult?, rCode: Int) {

        // 1000 is the AMap search success code; any other code leaves the map unchanged. Only the
        // first walking path is drawn.
        if (rCode == 1000) {
            if (result != null && result.getPaths() != null) {

                val walkRouteOverlay = WalkRouteOverlay(this, aMap, result.getPaths().get(0),
                        result.getStartPos(),
                        result.getTargetPos())
                walkRouteOverlay.removeFromMap()

                walkRouteOverlay.addToMap()
                walkRouteOverlay.zoomToSpan()
            }
        }
    }


    override fun onTabSelected(tab: TabLayout.Tab?) {

        // Taps within the 50 ms debounce window are dropped. The tab tag must be a String, or the
        // cast throws.
        if (!CommonUtils.isFastClick(50)) {
            // Kept so each later location fix reloads cars for the same tab.
            mTabSelectedPos = tab!!.tag as String
            car(tab!!.tag.toString())
        }

    }


    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.fl_call1, R.id.fl_help -> {
                callPhone("0755-55500002")
            }

            R.id.fl_mygroup -> {

                startActivity(Intent(this@MainActivity, MyJourneyActivity::class.java))
            }

            R.id.fl_gift -> {

                startActivity(Intent(this@MainActivity, MyViolationActivity::class.java))
            }

            R.id.fl_cheji -> {
                startActivity(Intent(this@MainActivity, MyWalletActivity::class.java))
            }

            R.id.fl_youhuijuan -> {
                startActivity(Intent(this@MainActivity, CouponActivity::class.java))
            }

            R.id.fl_jifen -> {
                startActivity(Intent(this@MainActivity, InvitationActivity::class.java))
            }

            R.id.fl_service -> {

                startActivity(Intent(this@MainActivity, FailureReportActivity::class.java))
            }
            R.id.fl_youhuijuan2 -> {
                startActivity(Intent(this@MainActivity, AccidentRescueActivity::class.java))
            }
            R.id.fl_misc -> {
                startActivity(Intent(this@MainActivity, ViolationReportActivity::class.java))
            }
            R.id.fl_call -> {
                callPhone("0755-55500001")
            }
            R.id.fl_call2 -> {
                callPhone("0755-55500001")
            }
            R.id.fl_set -> {
                startActivity(Intent(this@MainActivity, SettingActivity::class.java))
                // The drawer is closed after launching settings, so it is shut when the user
                // returns.
                val dl = findViewById<DrawerLayout>(R.id.drawer_layout)
                if (dl.isDrawerOpen(GravityCompat.START)) {
                    dl.closeDrawer(GravityCompat.START)
                }
            }

            R.id.fl_about -> {
                startActivity(Intent(this@MainActivity, AboutUsActivity::class.java))
            }
            R.id.fl_resource -> {
                val mIntent = Intent(this@MainActivity, MyInfoActivity::class.java)
                val bundle = Bundle()
                // Passed as it stands, which may still be null if user info has not loaded.
                bundle.putSerializable("mUserInfoBean", mUserInfoBean)
                mIntent.putExtras(bundle)
                startActivity(mIntent)
            }
        }
    }

    override fun onLocationChanged(aMapLocation: AMapLocation?) {
        Log.i("", "onLocationChanged()")

        if (aMapLocation != null) {

            Log.i("", "onLocationChanged()--aMapLocation.getErrorCode():" + aMapLocation.errorCode)
            // Error code 0 means a valid fix; any other value only logs the code and message.
            if (aMapLocation.errorCode == 0) {
                //可在其中解析amapLocation获取相应内容。
                aMapLocation.locationType//获取当前定位结果来源，如网络定位结果，详见定位类型表
                aMapLocation.latitude//获取纬度
                aMapLocation.longitude//获取经度
                aMapLocation.accuracy//获取精度信息
                aMapLocation.address//地址，如果option中设置isNeedAddress为false，则没有此结果，网络定位结果中会有地址信息，GPS定位不返回地址信息。
                aMapLocation.country//国家信息
                aMapLocation.province//省信息
                aMapLocation.city//城市信息
                aMapLocation.district//城区信息
                aMapLocation.street//街道信息
                aMapLocation.streetNum//街道门牌号信息
                aMapLocation.cityCode//城市编码
                aMapLocation.adCode//地区编码
                aMapLocation.aoiName//获取当前定位点的AOI信息
                aMapLocation.buildingId//获取当前室内定位的建筑物Id
                aMapLocation.floor//获取当前室内定位的楼层
                aMapLocation.gpsAccuracyStatus//获取GPS的当前状态
                //获取定位时间
                val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val date = Date(aMapLocation.time)
                df.format(date)
                Log.i("", "onLocationChanged()---\n--locationType:" + aMapLocation.locationType//获取当前定位结果来源，如网络定位结果，详见定位类型表
                        + "\n--latitude:" + aMapLocation.latitude//获取纬度
                        + "\n--longitude:" + aMapLocation.longitude//获取经度
                        + "\n--accuracy:" + aMapLocation.accuracy//获取精度信息
                        + "\n--address:" + aMapLocation.address//地址，如果option中设置isNeedAddress为false，则没有此结果，网络定位结果中会有地址信息，GPS定位不返回地址信息。
                        + "\n--country:" + aMapLocation.country//国家信息
                        + "\n--province:" + aMapLocation.province//省信息
                        + "\n--city:" + aMapLocation.city//城市信息
                        + "\n--district:" + aMapLocation.district//城区信息
                        + "\n--street:" + aMapLocation.street//街道信息
                        + "\n--streetNum:" + aMapLocation.streetNum//街道门牌号信息
                        + "\n--cityCode:" + aMapLocation.cityCode//城市编码
                        + "\n--adCode:" + aMapLocation.adCode//地区编码
                        + "\n--aoiName:" + aMapLocation.aoiName//获取当前定位点的AOI信息
                        + "\n--buildingId:" + aMapLocation.buildingId//获取当前室内定位的建筑物Id
                        + "\n--floor:" + aMapLocation.floor//获取当前室内定位的楼层
                        + "\n--gpsAccuracyStatus:" + aMapLocation.gpsAccuracyStatus//获取GPS的当前状态
                        + "\n--date:" + date)

                // Every successful fix zooms to level 15, recenters on the fix and reloads cars,
                // so the camera follows the user on each update.
                aMap!!.moveCamera(CameraUpdateFactory.zoomTo(15f))

                aMap!!.moveCamera(CameraUpdateFactory.changeLatLng(
                        LatLng(aMapLocation.latitude,
                                aMapLocation.longitude)))
                // mListener is set in activate and cleared in deactivate; this call relies on
                // activate having run first.
                mListener!!.onLocationChanged(aMapLocation)// 显示系统小蓝点
                car(mTabSelectedPos + "")
            } else {
                //定位失败

                Log.e("MapLocation", "location Error, ErrCode:"
                        + aMapLocation.errorCode + ", errInfo:"
                        + aMapLocation.errorInfo)
            }
        }
    }

    override fun deactivate() {
        mListener = null

    }

    override fun activate(onLocationChangedListener: LocationSource.OnLocationChangedListener?) {
        mListener = onLocationChangedListener
    }

    override fun onResume() {
        super.onResume()
        // Data and map setup run on every resume, not just on first creation, so both must
        // tolerate repeated calls.
        initData()
        initMap()
        findViewById<MapView>(R.id.mapView).onResume()
    }


    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapView).onPause()


        if (null != timer) {
            try {
                if (null != mTimerTask) {
                    mTimerTask!!.cancel()
                    mTimerTask = null
                }
                timer!!.cancel()
                timer = null
                // Passing null removes every pending message and callback on mHandler, including
                // codes 1, 2 and 3.
                mHandler.removeCallbacksAndMessages(null)
            } catch (e: Exception) {
            }

        }

        if (null != timerUseCar) {
            try {
                if (null != mTimerTaskUseCar) {
                    mTimerTaskUseCar?.cancel()
                    mTimerTaskUseCar = null
                }
                timerUseCar?.cancel()
                timerUseCar = null
                // Only code 2 messages are dropped here; codes 1 and 3 stay queued.
                mHandler.removeMessages(2)
                isTimerRun = false

            } catch (e: Exception) {
            }
        }

        if(mRefreshTime!=null){
            try {
                if (mRefreshTime != null) {
                    mRefreshTime!!.cancel()
                    mRefreshTime = null
                }
                // Stops pending usage-time redraws once the refresh task is cancelled.
                mHandler.removeMessages(3)
                isTimerRun = false
            } catch (e: java.lang.Exception) {
            }
        }



        try {
            // orderDialog is lateinit, so reading it before assignment throws; the catch covers
            // that case.
            if (orderDialog != null) {
                if (orderDialog.isShowing) {
                    isFinished = true
                    orderDialog.dismiss()

                }
            }
        } catch (e: Exception) {
        }

        try {
            // The cluster overlay is torn down on every pause; the catch covers it being null.
            mClusterOverlay!!.onDestroy()
        } catch (e: Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<MapView>(R.id.mapView).onDestroy()
        // The listener is removed before destroy so no navigation callbacks reach this activity
        // afterwards.
        mAMapNavi!!.removeAMapNaviListener(this)
        mAMapNavi!!.destroy()
    }
}
