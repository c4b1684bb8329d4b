/*
 * Runs the main map screen of the car booking flow. It locates the user through the AMap location
 * client, loads nearby cars for the selected car-type tab and clusters them on the map. It also
 * walks the user through reserving, picking up, using and returning a car. Server replies arrive
 * as JSON through HttpRequestManager callbacks, and most handlers treat status 1 as success.
 * reserveCar stores the current order in mStatusCar, and its status value decides which bottom
 * panel or dialog appears. Two Timers post what codes 1, 2 and 3 to mHandler for polling; onPause
 * cancels them and onResume builds new ones through initData.
 */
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
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.support.v7.app.ActionBarDrawerToggle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.navi.model.AMapLaneInfo
import com.amap.api.navi.model.AMapModelCross
import com.amap.api.navi.model.AMapNaviCameraInfo
import com.amap.api.navi.model.AMapNaviCross
import com.amap.api.navi.model.AMapNaviInfo
import com.amap.api.navi.model.AMapNaviLocation
import com.amap.api.navi.model.AMapNaviRouteNotifyData
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo
import com.amap.api.navi.model.AMapServiceAreaInfo
import com.amap.api.navi.model.AimLessModeCongestionInfo
import com.amap.api.navi.model.AimLessModeStat
import com.amap.api.navi.model.NaviInfo
import com.amap.api.services.route.BusRouteResult
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RideRouteResult
import com.autonavi.tbt.TrafficFacilityInfo
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.king.app.dialog.AppDialog
import com.king.app.dialog.AppDialogConfig
import com.king.app.updater.AppUpdater
import com.king.app.updater.UpdateConfig
import com.king.app.updater.callback.UpdateCallback
import com.welteza.tezhicar.app.MyApp
import com.welteza.tezhicar.bean.Rule
import com.welteza.tezhicar.bean.RuleDay
import com.welteza.tezhicar.bean.RuleDaytime
import com.welteza.tezhicar.bean.RuleMonth
import com.welteza.tezhicar.bean.RuleWeek
import com.welteza.tezhicar.cluster.RegionItem
import com.welteza.tezhicar.dialog.SimpleDialog
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.GsonUtil
import com.welteza.tezhicar.util.LogUtil
import com.welteza.tezhicar.util.MapUtils
import com.welteza.tezhicar.util.SharePreferenceManager
import com.welteza.tezhicar.util.ToastUtil
import com.welteza.tezhicar.util.UpdateUtils
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import kotlinx.android.synthetic.main.activity_main.*
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acting as LocationSource lets the map pull positions through activate and onLocationChanged.
 * AMapNaviListener delivers walk-route results to onCalculateRouteSuccess, and
 * RouteSearch.OnRouteSearchListener delivers walk paths to onWalkRouteSearched. Most navigation
 * callbacks at the bottom of the class have empty bodies.
 */
class MainActivity : CheckPermissionsActivity(), LocationSource, AMapLocationListener, View.OnClickListener, TabLayout.OnTabSelectedListener, AMapNaviListener ,RouteSearch.OnRouteSearchListener {


    /**
     * 底部选择车辆
     */
    private var mSingleCarListener = object : CarListAdapter.MyClickListener() {
        // position arrives as a string index into singleCarList, so this listener only matches an
        // adapter built from that list, as showCarDialog does. btn_ding books the car through
        // confirmationCar, and btn_fee opens its fee dialog.
        override fun myOnClick(position: String, v: View) {

            // Returning on an empty list keeps the parsed index from being read against a list
            // with no items.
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

    /**
     * Nearby cars from the last car() reply, in server order. car() clears and refills this list
     * and gives each car its loop index as markerId. Index 3, for example, is the car whose
     * RegionItem carries "3".
     */
    var carList: ArrayList<Car> = ArrayList()
    /**
     * Parking points. addParkingMarkersToMap writes the new marker id into the entry at the given
     * index, so the list must already hold that many items.
     */
    var parkingList: ArrayList<Car> = ArrayList()
    /**
     * Cars shown by showCarDialog; mSingleCarListener indexes into this list.
     */
    var singleCarList: ArrayList<Car> = ArrayList()


    /**
     * Receives this activity; initMap installs it as the map's marker tap handler.
     */
    var markerClickListener: AMap.OnMarkerClickListener = MarkerClickListener(this)

    /**
     * Car type tag sent to car(). It starts as "0" until onTabSelected replaces it with the tag of
     * the chosen tab. The refresh button and the location callback both reuse the last choice.
     */
    var mSelectedCarType = "0"

    private var isShowActivityDialog = false
    /**
     * Built by showMask. Because it is lateinit, onBackPressed checks isInitialized first, and
     * userInfo wraps its dismissal in a try.
     */
    lateinit var maskDialog: Dialog
    /**
     * Parsed profile from the latest userInfo or userInfo2 reply. It is null until the first reply
     * arrives, and fl_head passes it to MyInfoActivity.
     */
    private var mUserInfoBean: UserInfoBean? = null
    /**
     * Replaced on every initMap call. The client runs in one-shot mode, so each call delivers a
     * single location result.
     */
    private var mLocationClient: AMapLocationClient? = null
    private var mLocationOption: AMapLocationClientOption? = null
    /**
     * Cluster layer for the car icons. It is rebuilt on each successful car() reply and destroyed
     * before each reload and in onPause. Until the first reply it is null, and the try blocks
     * around onDestroy absorb the resulting exception.
     */
    private var mClusterOverlay: ClusterOverlay? = null
    /**
     * The map hands this callback over in activate and clears it in deactivate. onLocationChanged
     * passes each result to it so the map draws the my-location icon.
     */
    private var mListener: LocationSource.OnLocationChangedListener? = null


    private var myLocationStyle: MyLocationStyle? = null

    private val mBackDrawAbles = HashMap<Int, Drawable>()


    private var mCarListListener = object : CarListAdapter.MyClickListener() {
        // Same handling as mSingleCarListener, but indexes carList, so it must be attached to an adapter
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



    /**
     * Timer for the what=1 poll: startTimer schedules userInfo2 (obj 0) or overOrder (obj 1) on
     * it. A cancelled java.util.Timer cannot schedule again, so onPause cancels and nulls it and
     * initData builds a new one on resume.
     */
    var timer: Timer? = null
    var mTimerTask: TimerTask? = null

    /**
     * Shared by startTimerUseCar (what=2, fee refresh) and startRefreshTime (what=3, usage-time
     * label). Cancelling this one Timer therefore stops both tasks.
     */
    var timerUseCar: Timer? = null
    var mTimerTaskUseCar: TimerTask? = null



    /**
     * Countdown label inside orderDialog. showOrderDialog assigns it before the countdown is
     * built, because MyCountDownTimer writes to it on every tick.
     */
    lateinit var tv_time: TextView
    lateinit var myCountDownTimer: MyCountDownTimer




    /**
     * Reservation dialog. Its dismiss listener finishes the activity unless isFinished is true, so
     * every deliberate close sets isFinished before calling dismiss.
     */
    lateinit var orderDialog:Dialog

    /**
     * Built while the activity is constructed on the main thread, so messages posted from Timer
     * threads run their UI and network work there. what 1 with obj 0 polls the profile, and what 1
     * with any other obj polls the order end. what 2 refreshes the fee, and what 3 redraws the
     * usage time.
     */
    var mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 ->
                    try {
                        // obj is the boxed Int from startTimer and is compared by equality, so 0
                        // means guide polling and 1 means order polling. Exceptions from either
                        // call are swallowed here.
                        if (msg.obj == 0) {
                            userInfo2()
                        } else {
                            overOrder()
                        }
                    } catch (e: Exception) {
                    }

                // Polled from startTimerUseCar every 10 s while the in-use panel runs.
                2 -> closeRoute()
                // Elapsed seconds are the current time in seconds minus mStatusCar's start time.
                // With a start of 1000 and a current time of 1600, the label receives
                // secondToTime(600). Only showUserCarDialog starts this task, and it runs after
                // reserveCar has filled mStatusCar.
                3 -> {
                    (findViewById<View>(R.id.tv_title_usercar) as TextView).setText("使用时长：" + CommonUtils.secondToTime(System.currentTimeMillis() / 1000 - mStatusCar.getStarttime().toLong()))
                }

                else -> {
                }
            }
        }
    }

    /**
     * Counts the reservation hold time down in one-second steps and writes it as mm:ss into
     * tv_time.
     */
    inner class MyCountDownTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(l: Long) {
            // l is the remaining time in milliseconds. 899400 ms becomes 899 seconds, which
            // formatTime shows as 14:59.
            tv_time.text = formatTime((l / 1000).toInt())
        }

        override fun onFinish() {
            // isFinished is raised before dismiss, so when the hold time runs out the dismiss
            // listener does not finish the activity.
            isFinished = true
            orderDialog.dismiss()
        }
    }




    // 起点终点列表
    private var startList: ArrayList<NaviLatLng> = ArrayList()
    /**
     * routeSearch refills startList and endList with its single start and end point and empties
     * wayList on every call.
     */
    private var endList: ArrayList<NaviLatLng> = ArrayList()
    private var wayList: ArrayList<NaviLatLng> = ArrayList()
    /**
     * Overlays drawn by drawRoutes, keyed by route id, so clearRoute can remove each one before
     * new routes appear.
     */
    private var routeOverlays = SparseArray<RouteOverLay>()
    lateinit var feeAdapter: FeeAdapter
    /**
     * Shared navigator obtained in initMap. The activity registers as its listener there and
     * unregisters and destroys it in onDestroy.
     */
    var mAMapNavi: AMapNavi? = null
    // 规划路径
    private var mRouteSearch: RouteSearch? = null

    /**
     * Pick-up confirmation dialog; takeCar closes it when the server accepts.
     */
    lateinit var pickcarDialog:Dialog
    /**
     * 绘制显示多条路线
     */
    override fun onCalculateRouteSuccess(result: AMapCalcRouteResult?) {
        //清空轨迹
        clearRoute()

        // Each route id in the result is looked up in the navigator's path map, and ids with no
        // path are skipped by let. With routeid [12, 13], both paths are drawn and stored under 12
        // and 13.
        val paths = mAMapNavi!!.naviPaths
        val routeIds = result!!.routeid
        var i = 0
        // size is the last index. An empty routeid array gives -1, so the body never runs. The i
        // == size break ends the loop at the last element.
        val size = routeIds.size - 1
        while (i <= size) {

            val path = paths[routeIds[i]]
            path?.let {
                drawRoutes(routeIds[i], it)
            }
            if (i == size) {
                break
            }
            i++
        }
    }

    fun drawRoutes(routeId: Int, path: AMapNaviPath) {
        // Each drawn route nudges the camera 300 pixels, so drawing two routes shifts it by 600 in
        // total.
        aMap!!.moveCamera(CameraUpdateFactory.scrollBy(0f, -300f))
        val routeOverLay = RouteOverLay(aMap, path, this@MainActivity)


        // Start and end points use a transparent image so only the route line is visible. Traffic
        // colouring is switched off just below.
        val startBitmap = BitmapFactory.decodeResource(resources, R.drawable.transparent)
        val endBitmap = BitmapFactory.decodeResource(resources, R.drawable.transparent)
        routeOverLay.setStartPointBitmap(startBitmap)
        routeOverLay.setEndPointBitmap(endBitmap)
        //画路线
        routeOverLay.setTrafficLine(false)
        routeOverLay.addToMap()
        // Stored so clearRoute can take it off the map later. A second route with the same id
        // replaces the stored reference.
        routeOverlays.put(routeId, routeOverLay)
    }

    fun clearRoute(){
        // 0..size()-1 is an empty range when nothing is stored, so clearing with no routes does
        // nothing.
        for(i in 0..routeOverlays.size()-1){

            routeOverlays.valueAt(i).removeFromMap()
        }
        // Dropping the references after removal lets the next draw start from an empty set.
        routeOverlays.clear()
    }


    var mRefreshTime:TimerTask? = null
    /**
     * Holds the one walk overlay on the map; onWalkRouteSearched removes it before showing a new
     * one.
     */
    private var mWalkRouteOverlay: WalkRouteOverlay? = null

    /**
     * Draws the first returned walk path from its start to its target and zooms to fit it. An
     * rCode other than 1000, a null result or a null path list leaves the current overlay as it
     * is.
     */
    override fun onWalkRouteSearched(result: WalkRouteResult?, rCode: Int) {

        if (rCode == 1000) {
            if (result != null && result.getPaths() != null) {

                val walkRouteOverlay = WalkRouteOverlay(this, aMap, result.getPaths().get(0),
                        result.getStartPos(),
                        result.getTargetPos())
                // The old overlay comes off the map before its reference is overwritten. Without
                // this step it would stay drawn with nothing left that can remove it.
                mWalkRouteOverlay?.removeFromMap()
                mWalkRouteOverlay = walkRouteOverlay

                walkRouteOverlay.addToMap()
                walkRouteOverlay.zoomToSpan()
            }
        }
    }


    /**
     * Tabs carry the car type id as their String tag, set in getCarType. When
     * CommonUtils.isFastClick(50) reports true, the selection is ignored and mSelectedCarType
     * keeps its old value. Otherwise car() reloads cars for the new type.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {

        if (!CommonUtils.isFastClick(50)) {
            mSelectedCarType = tab!!.tag as String
            car(tab!!.tag.toString())
        }

    }


    /**
     * Handles the drawer entries wired in initView and fl_call1 from the guide overlay. Both help
     * entries dial one number, and the call and booking entries dial another, all through
     * callPhone.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.fl_call1, R.id.fl_help -> {
                callPhone("0755-55500002")
            }

            R.id.fl_my_journey -> {

                startActivity(Intent(this@MainActivity, MyJourneyActivity::class.java))
            }

            R.id.fl_my_violation -> {

                startActivity(Intent(this@MainActivity, MyViolationActivity::class.java))
            }

            R.id.fl_my_wallet -> {
                startActivity(Intent(this@MainActivity, MyWalletActivity::class.java))
            }

            R.id.fl_coupon -> {
                startActivity(Intent(this@MainActivity, CouponActivity::class.java))
            }

            R.id.fl_inviting_friends -> {
                startActivity(Intent(this@MainActivity, InvitationActivity::class.java))
            }

            R.id.fl_failure_report -> {

                startActivity(Intent(this@MainActivity, FailureReportActivity::class.java))
            }
            R.id.fl_accident_rescue -> {
                startActivity(Intent(this@MainActivity, AccidentRescueActivity::class.java))
            }
            R.id.fl_violation_report -> {
                startActivity(Intent(this@MainActivity, ViolationReportActivity::class.java))
            }
            R.id.fl_call -> {
                callPhone("0755-55500001")
            }
            R.id.fl_call_book_car, R.id.btn_book_car -> {
                callPhone("0755-55500001")
            }
            // Settings also shuts the drawer if it is open, so it is closed when the user comes
            // back.
            R.id.fl_set -> {
                startActivity(Intent(this@MainActivity, SettingActivity::class.java))
                val dl = findViewById<DrawerLayout>(R.id.drawer_layout)
                if (dl.isDrawerOpen(GravityCompat.START)) {
                    dl.closeDrawer(GravityCompat.START)
                }
            }

            R.id.fl_about_us -> {
                startActivity(Intent(this@MainActivity, AboutUsActivity::class.java))
            }
            R.id.fl_head -> {
                // mUserInfoBean goes over as a Serializable extra; before userInfo has answered it
                // is null.
                val mIntent = Intent(this@MainActivity, MyInfoActivity::class.java)
                val bundle = Bundle()
                bundle.putSerializable("mUserInfoBean", mUserInfoBean)
                mIntent.putExtras(bundle)
                startActivity(mIntent)
            }
        }
    }

    /**
     * Called by the location client. On error code 0 it zooms to 15, centres the map on the
     * result, hands the result to the map's location layer and reloads cars, because car() needs
     * aMap.myLocation. Errors are only logged.
     */
    override fun onLocationChanged(aMapLocation: AMapLocation?) {
        Log.i("", "onLocationChanged()")

        if (aMapLocation != null) {

            Log.i("", "onLocationChanged()--aMapLocation.getErrorCode():" + aMapLocation.errorCode)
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

                // Two separate camera moves: the zoom replaces whatever initMap set, then the
                // centre moves to the new position.
                aMap!!.moveCamera(CameraUpdateFactory.zoomTo(15f))

                aMap!!.moveCamera(CameraUpdateFactory.changeLatLng(
                        LatLng(aMapLocation.latitude,
                                aMapLocation.longitude)))
                // mListener arrives through activate after initMap set the location source and
                // enabled the layer. car() right after reads aMap.myLocation and returns early
                // while that is still null.
                mListener!!.onLocationChanged(aMapLocation)// 显示系统小蓝点
                car(mSelectedCarType)
            } else {
                //定位失败

                Log.e("MapLocation", "location Error, ErrCode:"
                        + aMapLocation.errorCode + ", errInfo:"
                        + aMapLocation.errorInfo)
            }
        }
    }

    override fun deactivate() {
        // The map calls this when the location layer stops. mListener stays null until activate
        // supplies a new callback.
        mListener = null

    }

    override fun activate(onLocationChangedListener: LocationSource.OnLocationChangedListener?) {
        mListener = onLocationChangedListener
    }

    /**
     * Runs on every resume. initData refreshes the profile and rebuilds the Timers cancelled in
     * onPause, and initMap builds a new one-shot location client, so each return to this screen
     * relocates the user and reloads cars.
     */
    override fun onResume() {
        super.onResume()
        initData()
        initMap()
        findViewById<MapView>(R.id.mapView).onResume()
    }


    override fun onPause() {
        super.onPause()
        // MapView needs each lifecycle step forwarded; onCreate, onResume, onPause,
        // onSaveInstanceState and onDestroy each pass theirs on.
        findViewById<MapView>(R.id.mapView).onPause()


        // The task and then the Timer are cancelled and both references dropped.
        // removeCallbacksAndMessages(null) also discards any queued what=1, 2 or 3 message, so
        // none runs while the screen is paused.
        if (null != timer) {
            try {
                if (null != mTimerTask) {
                    mTimerTask!!.cancel()
                    mTimerTask = null
                }
                timer!!.cancel()
                timer = null
                mHandler.removeCallbacksAndMessages(null)
            } catch (e: Exception) {
            }

        }

        // removeMessages(2) drops only pending fee refreshes. isTimerRun is reset so that the next
        // showUserCarDialog call restarts the refresh tasks.
        if (null != timerUseCar) {
            try {
                if (null != mTimerTaskUseCar) {
                    mTimerTaskUseCar?.cancel()
                    mTimerTaskUseCar = null
                }
                timerUseCar?.cancel()
                timerUseCar = null
                mHandler.removeMessages(2)
                isTimerRun = false

            } catch (e: Exception) {
            }
        }

        // mRefreshTime runs on timerUseCar, which the block above already cancelled. Cancelling
        // the task and clearing queued what=3 messages stops the usage-time updates for good.
        if(mRefreshTime!=null){
            try {
                if (mRefreshTime != null) {
                    mRefreshTime!!.cancel()
                    mRefreshTime = null
                }
                mHandler.removeMessages(3)
                isTimerRun = false
            } catch (e: java.lang.Exception) {
            }
        }



        // orderDialog is lateinit. If no order dialog was ever built, reading it throws and the
        // catch ignores it. isFinished is raised first, so hiding the dialog here does not finish
        // the activity.
        try {
            if (orderDialog != null) {
                if (orderDialog.isShowing) {
                    isFinished = true
                    orderDialog.dismiss()

                }
            }
        } catch (e: Exception) {
        }

        // mClusterOverlay is null until car() has received a reply, and the resulting exception is
        // swallowed.
        try {
            mClusterOverlay!!.onDestroy()
        } catch (e: Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<MapView>(R.id.mapView).onDestroy()
        // The listener is removed before destroy so the shared navigator keeps no reference to
        // this finished activity.
        mAMapNavi!!.removeAMapNaviListener(this)
        mAMapNavi!!.destroy()
    }



    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // The saved map state comes back through mapView.onCreate when the activity is recreated.
        mapView.onSaveInstanceState(outState)
    }

    /**
     * initView sets up the drawer and buttons, and initMap obtains aMap before the tab listener
     * can trigger car(). getCarType's asynchronous reply then adds the tabs and selects the first
     * one, which runs onTabSelected and car().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initView()
        initMap()
        tablayout.setOnTabSelectedListener(this)
        getCarType()
        mapView.onCreate(savedInstanceState)
    }

    /**
     * Runs on every resume. It refreshes the profile, which chooses between the guide overlay and
     * reserveCar, and shows the promo only once after login. It also builds new Timers for the
     * polling tasks and checks for a forced update.
     */
    private fun initData() {
        userInfo()
        if (MyApp.isLogin) {
            activity()
        }
        // Both Timers must exist before startTimer or refreshUserCar schedule on them. Those calls
        // only happen inside later userInfo or reserveCar replies.
        timer = Timer()
        timerUseCar = Timer()
        version()
    }

    /**
     * Asks the server for the latest version. The update dialog appears only for a forced update
     * whose no is higher than the installed version code.
     */
    private fun version() {
        HttpRequestManager.version(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val obj = JSONObject(result.toString())
                    if (obj.getInt("status") == 1) {
                        val jsonObject = obj.getJSONObject("data")
                        val id = jsonObject.getString("id")
                        val version = jsonObject.getString("version")//版本号
                        val no = jsonObject.getString("no")//版本标识
                        val content = jsonObject.getString("content")

                        val url = jsonObject.getString("url")
                        val isforce = jsonObject.getString("isforce")//是否强制更新：0不强制，1强制更新

                        //获取当前版本号
                        val currentVerCode = UpdateUtils.getLocalVersion(this@MainActivity)

                        // no is parsed as an integer version code. With no "12", local code 11 and
                        // isforce "1", the dialog appears; isforce "0" or no "11" shows nothing. A
                        // non-numeric no throws, and the catch prints it.
                        if (Integer.parseInt(no) > currentVerCode && isforce == "1") {
                            showAlert(url, content)
                        }
                    } else {
                        val errMsg = obj.getString("msg")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(error: Any?) {
            }
        }))
    }

    /**
     * Downloads the package at url with AppUpdater. onStart shows a loading dialog, onFinish hides
     * it together with the update dialog, and an error or cancel only shows a toast.
     */
    private fun update(url: String) {
        val config = UpdateConfig()
        config.setUrl(url)

        val updater = AppUpdater(this@MainActivity, config)
        updater.setUpdateCallback(object : UpdateCallback {
            // A true flag only raises a toast here; nothing else changes.
            override fun onDownloading(isDownloading: Boolean) {
                if (isDownloading) {
                    ToastUtil.showToast(this@MainActivity, "已经在下载中,请勿重复下载。")
                }
            }

            override fun onStart(url: String) {
                SimpleDialog.showLoadingHintDialog(this@MainActivity)
            }

            override fun onFinish(file: File) {
                SimpleDialog.cancelLoadingHintDialog()

                AppDialog.dismissDialog()
            }

            override fun onError(e: Exception) {
                ToastUtil.showToast(this@MainActivity, "更新失败")
            }

            override fun onProgress(progress: Int, total: Int, isChange: Boolean) {

            }

            override fun onCancel() {
                ToastUtil.showToast(this@MainActivity, "更新停止")
            }
        })
        updater.start()
    }

    /**
     * Only the OK button is wired, and tapping it passes url to update.
     */
    private fun showAlert(url: String, content: String) {
        val config = AppDialogConfig()
        config.setTitle("发现新版本")
            .setOk("升级")
            .setContent(content)
            .setOnClickOk(View.OnClickListener {

                update(url)

            })
        AppDialog.showDialog(this, config)
    }


    /**
     * Schedules a repeating task on timer that posts what=1, carrying obj, every pre ms after an
     * initial delay ms. Callers pass 1 and 10000, so polling starts at once and repeats every 10
     * s. timer must be non-null, which initData ensures.
     */
    fun startTimer(delay: Long, pre: Long, obj: Int) {
        mTimerTask = object : TimerTask() {
            override fun run() {
                val message = Message()
                message.what = 1//消息类型
                message.obj = obj//消息内容
                // run executes on the Timer thread, so the work is handed to mHandler to run on
                // the main thread.
                mHandler.sendMessage(message)
            }
        }
        timer!!.schedule(mTimerTask, delay, pre)
    }

    /**
     * Posts what=2 on timerUseCar, and mHandler answers with closeRoute to rewrite the estimated
     * fee.
     */
    fun startTimerUseCar(delay: Long, pre: Long) {
        mTimerTaskUseCar = object : TimerTask() {
            override fun run() {
                val message = Message()
                message.what = 2//消息类型
                mHandler.sendMessage(message)
            }
        }
        timerUseCar!!.schedule(mTimerTaskUseCar, delay, pre)
    }

    /**
     * Posts what=3 on timerUseCar rather than on its own Timer, so cancelling timerUseCar stops it
     * as well. Each message redraws the elapsed usage time.
     */
    fun startRefreshTime(delay: Long, pre: Long) {
        mRefreshTime = object : TimerTask() {
            override fun run() {
                val message = Message()
                message.what = 3//消息类型
                mHandler.sendMessage(message)
            }
        }
        timerUseCar!!.schedule(mRefreshTime, delay, pre)
    }

    /**
     * Wires the toolbar drawer toggle, the top and bottom buttons, and the drawer entries. The
     * drawer entries all share this activity's onClick.
     */
    private fun initView() {
        val toggle = ActionBarDrawerToggle(
            this,
            drawer_layout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        // syncState sets the toggle icon to match the drawer's current open or closed state.
        toggle.syncState()

        // ib_message 消息
        ib_message.setOnClickListener {
            startActivity(Intent(this, MessageActivity::class.java))
        }

        // ib_my 我的
        ib_my.setOnClickListener {
            drawer_layout.openDrawer(Gravity.START)
        }

        // ib_help 帮助
        ib_help.setOnClickListener {
            startActivity(Intent(this, HelpActivity::class.java))
        }

        // btn_usecar 去用车
        btn_usecar.setOnClickListener {

            // The checks run in order. Without a deposit the user goes to recharge. An unapproved
            // user with isAttestation "1" goes to DriverAuthActivity when name and id number are
            // known, otherwise to IdAuthActivity; any other isAttestation only shows a pending
            // toast. An empty carList then shows a toast instead of the sheet. The flags keep
            // their "0" defaults until userInfo answers, so an early tap leads to recharge.
            if (isDeposit == "0") {
                startActivity(Intent(this, DepositRechargeActivity::class.java))
                return@setOnClickListener
            }

            if (isapprove == "0") {//未提交过身份信息
                if (isAttestation == "1") {

                    if (identityCard != "" && truename != "") {
                        // The extras pass this activity's simple name as tag and prefill the auth
                        // screen with the stored name and number.
                        intent.setClass(this@MainActivity, DriverAuthActivity::class.java)
                        intent.putExtra("tag", this@MainActivity::class.java.simpleName)
                        intent.putExtra("name", truename)
                        intent.putExtra("number", identityCard)
                    } else {
                        intent.setClass(this@MainActivity, IdAuthActivity::class.java)
                        intent.putExtra("tag", this@MainActivity::class.java.simpleName)
                    }
                    startActivity(intent)
                } else {
                    ToastUtil.showToast(this, "身份信息审核中")
                }
                return@setOnClickListener
            }

            // carList comes from the last car() reply; while a reload is running it is empty.
            if (carList.size == 0) {
                ToastUtil.showToast(this, "附近暂无可用车辆")
                return@setOnClickListener
            }

            showCarListDialog()
        }

        // btn_score 车辆评分
        btn_score.setOnClickListener {
            startActivity(Intent(this, ScoreActivity::class.java))
        }

        // ib_location 定位
        ib_location.setOnClickListener {
            // Builds a new location client; its result recentres the map and reloads cars.
            initMap()
        }

        // ib_refresh 刷新
        ib_refresh.setOnClickListener {
            // Reloads cars for the current tab without moving the map.
            car(mSelectedCarType)
        }

        // fl_head
        // fl_my_wallet 我的钱包
        // fl_coupon 优惠券
        // fl_failure_report 故障报修
        // fl_violation_report 违章申报
        // fl_accident_rescue 事故救援
        // fl_my_violation 我的违章
        // fl_my_journey 我的行程
        // fl_inviting_friends 邀请好友
        // fl_set 设置
        // fl_about_us 关于我们
        // fl_call 联系客服
        // fl_call_book_car 约车电话
        // btn_book_car 立即约车
        fl_head.setOnClickListener(this)
        fl_my_wallet.setOnClickListener(this)
        fl_coupon.setOnClickListener(this)
        fl_failure_report.setOnClickListener(this)
        fl_violation_report.setOnClickListener(this)
        fl_accident_rescue.setOnClickListener(this)
        fl_my_violation.setOnClickListener(this)
        fl_my_journey.setOnClickListener(this)
        fl_inviting_friends.setOnClickListener(this)
        fl_set.setOnClickListener(this)
        fl_about_us.setOnClickListener(this)
        fl_call.setOnClickListener(this)
        fl_call_book_car.setOnClickListener(this)
        btn_book_car.setOnClickListener(this)
    }


    private fun userInfo3() {
        HttpRequestManager.userInfo(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val obj = JSONObject(result.toString())
                    Log.e("aa", "obj -------login----userInfo-------- $obj")
                    if (obj.getInt("status") == 1) {
                        val data = obj.getJSONObject("data")
                        val identityCard = data.getString("identityCard")
                        val truename = data.getString("truename")
                        val intent = Intent()
                        if (identityCard != "" && truename != "") {
                            intent.setClass(this@MainActivity, DriverAuthActivity::class.java)
                            intent.putExtra("tag", LoginActivity::class.java.simpleName)
                            intent.putExtra("name", truename)
                            intent.putExtra("number", identityCard)
                        } else {
                            intent.setClass(this@MainActivity, IdAuthActivity::class.java)
                            intent.putExtra("tag", LoginActivity::class.java.simpleName)
                        }
                        startActivity(intent)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onFailure(error: Any?) {
            }
        }))
    }

    /**
     * Back closes the guide overlay first, then the drawer, and only then leaves. Closing the
     * overlay while isguide is still "0" finishes the activity through its dismiss listener.
     */
    override fun onBackPressed() {
        if (::maskDialog.isInitialized && maskDialog.isShowing) {
            maskDialog.dismiss()
        } else if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Called from onCreate, onResume and the locate button. The map is fetched only once, but each
     * call creates and starts a new location client and adds this activity to AMapNavi's listeners
     * again.
     */
    private fun initMap() {
        if (aMap == null) {
            val mMapView = findViewById<MapView>(R.id.mapView)
            aMap = mMapView.getMap()
        }

        aMap!!.getUiSettings().setZoomControlsEnabled(false)
        // This zoom is temporary; onLocationChanged sets zoom 15 when the location arrives.
        aMap!!.moveCamera(CameraUpdateFactory.zoomTo(1000f))
        aMap!!.getUiSettings().setCompassEnabled(true)
        // Together with isMyLocationEnabled = true in initLocationStyle, this lets the map call
        // activate and hand over mListener.
        aMap!!.setLocationSource(this)
        aMap!!.getUiSettings().setMyLocationButtonEnabled(false)
        // The layer is switched off here and switched back on in initLocationStyle right after,
        // once the style is built.
        aMap!!.isMyLocationEnabled = false
        aMap!!.setMyLocationType(1)
        aMap!!.setOnMarkerClickListener(markerClickListener)
        initLocationStyle()
        mLocationClient = AMapLocationClient(applicationContext)
        mLocationClient!!.setLocationListener(this)
        mLocationOption = AMapLocationClientOption()
        // Settings: high accuracy, address lookup, active Wi-Fi scan, mock locations refused, no
        // cached result and a 50000 ms HTTP timeout. isOnceLocation makes the client stop after
        // its first result.
        mLocationOption!!.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        mLocationOption!!.interval = 3000
        mLocationOption!!.isNeedAddress = true
        mLocationOption!!.isWifiActiveScan = true
        mLocationOption!!.isMockEnable = false
        mLocationOption!!.httpTimeOut = 50000
        mLocationOption!!.isLocationCacheEnable = false
        mLocationOption!!.isOnceLocation = true
        mLocationClient!!.setLocationOption(mLocationOption)
        mLocationClient!!.startLocation()

        // getInstance returns the shared navigator, and each call registers this activity as a
        // listener again.
        mAMapNavi = AMapNavi.getInstance(this.applicationContext)
        mAMapNavi!!.addAMapNaviListener(this)
    }

    var lastMarkerId = ""

    /**
     * Gives the my-location marker a custom icon and a transparent accuracy circle with zero
     * stroke. car() calls this again right after clearing the map.
     */
    private fun initLocationStyle() {
        myLocationStyle = MyLocationStyle()
        aMap!!.isMyLocationEnabled = true
        myLocationStyle!!.myLocationType(6)
        myLocationStyle!!.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_mylocation))
        /** 定位精度圈设为透明 */

        myLocationStyle!!.radiusFillColor(Color.parseColor("#00000000"))
        myLocationStyle!!.strokeWidth(0F)
        aMap!!.setMyLocationStyle(myLocationStyle)
    }


    /**
     * Special cars (is_special_car "1") get a text summary of free-drive frequency, free minutes
     * and the price per minute after that. Other cars list their rules in lvFee, each rule reduced
     * to the section that matches chargeType. The title always shows car_type.
     */
    private fun showFeeDialog(car: Car) {
        val showFeeDialog = Dialog(this)
        showFeeDialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dialog_fee, null)

        showFeeDialog.setContentView(view)
        val btnDismiss: Button = view?.findViewById<View>(R.id.btnDisMiss) as Button
        val tvCarType: TextView = view?.findViewById<View>(R.id.tvFeeDialog) as TextView
        val llSpecialCar: LinearLayout = view?.findViewById<View>(R.id.ll_special_car) as LinearLayout
        val tvSpecialContent: TextView = view?.findViewById<View>(R.id.tv_special_content) as TextView
        // Here days, freetime and price come from special_car_rules, which car() and reserveCar
        // only fill for special cars.
        if (car.is_special_car.equals("1")) {  //特殊车辆
            llSpecialCar.visibility = View.VISIBLE
            tvSpecialContent.text = "会员免费驾驶频率： " + car.days + "天1次" + "\n" + "免费时长： " + car.freetime + "分钟" + "\n" + "超过免费时长： " + car.price + "元1分钟"
        } else {  //按计费类型只保留对应的计费规则
            llSpecialCar.visibility = View.GONE
            val chargingRules = car.rule
            // chargeType 1 keeps daytime_rule, 2 keeps day_rule, 3 keeps week_rule and 4 keeps
            // month_rule; each case sets the other three to null. With chargeType "3", FeeAdapter
            // receives rules holding only week_rule. An empty chargeType, or a number outside 1-4,
            // leaves all four sections, while a non-numeric value throws from toInt.
            if (car.chargeType != "") {
                val chargeTypeNum: Int = car.chargeType.toInt()
                when (chargeTypeNum) {
                    1 -> {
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
            feeAdapter = FeeAdapter(this, chargingRules)
            lvFee.adapter = feeAdapter
        }
        // Set in both branches, so special and normal cars both show their type name.
        tvCarType.text = car.car_type

        // The close button's listener receives this dialog instance.
        btnDismiss.setOnClickListener(FeeDialogClickListener(showFeeDialog))
        showFeeDialog.window.setBackgroundDrawableResource(android.R.color.transparent)
        showFeeDialog.show()
    }

    lateinit var mCancelReservationDialog: Dialog

    /**
     * Shows the per-day cancellation limit read from SharePreferenceManager and sends
     * cancelReserve for carId on confirm. The dialog is kept in a field so cancelReserve can close
     * it on success.
     */
    private fun showCancelReservationDialog(carId: String) {
        mCancelReservationDialog = Dialog(this)
        mCancelReservationDialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dialog_cancelreservation, null)
        mCancelReservationDialog.setContentView(view)
        val tvCancelNum: TextView = view?.findViewById<View>(R.id.tv_cancel_count) as TextView // 可取消次数提示
        val btnCancel: Button = view?.findViewById<View>(R.id.btnDisMiss) as Button
        val btnConfirm: Button = view?.findViewById<View>(R.id.btn_dialog_confirm) as Button // 确认取消预约
        // The count is shown as stored, with no check against the user's remaining cancellations.
        tvCancelNum.text = "每天最多可取消预约用车次数" + SharePreferenceManager.getCancelReservenum() + "次"
        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mCancelReservationDialog.dismiss()
            }
        })
        btnConfirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                cancelReserve(carId)
            }
        })
        mCancelReservationDialog.window.setBackgroundDrawableResource(android.R.color.transparent)
        mCancelReservationDialog.show()
    }


    /**
     * Confirm passes the car to takeCar. The dialog stays open until takeCar's success path closes
     * it, so a refused request leaves it on screen.
     */
    private fun showPickCarDialog(car: Car) {
        pickcarDialog = Dialog(this)
        pickcarDialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dialog_pickcar, null)
        pickcarDialog.setContentView(view)
        val btnCancel: Button = view?.findViewById<View>(R.id.btnDisMiss) as Button
        val btnConfirm: Button = view?.findViewById<View>(R.id.btn_dialog_confirm) as Button // 确认取车
        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                pickcarDialog.dismiss()
            }
        })
        btnConfirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                takeCar(car)
            }
        })
        pickcarDialog.window.setBackgroundDrawableResource(android.R.color.transparent)
        pickcarDialog.show()
    }

    /**
     * Shared by showCarListDialog and showCarDialog; each call replaces all three with a new
     * dialog, list and adapter.
     */
    lateinit var lv_carlist: ListView                                           //车辆列表
    lateinit var carlistDialog: Dialog                                          //车辆选择dialog
    lateinit var adapter: CarListAdapter                                        //车辆列表适配器


    /**
     * Swaps the bottom area to the in-use panel for mStatusCar and wires its return, fee, horn,
     * door, help, parking-fee and branch buttons. mStatusCar must already be set by reserveCar;
     * reading the lateinit throws otherwise.
     */
    private fun showUserCarDialog() {
        val fl_usecar = findViewById<FrameLayout>(R.id.fl_usecar)
        fl_usecar.visibility = View.VISIBLE

        val btn_usecar = findViewById<Button>(R.id.btn_usecar)
        btn_usecar.visibility = View.GONE

        val btn_book_car = findViewById<Button>(R.id.btn_book_car)
        btn_book_car.visibility = View.GONE

        val tv_carnum_usercar = findViewById<TextView>(R.id.tv_carnum_usercar)
        // Shown as the plate followed by the car style in full-width brackets.
        tv_carnum_usercar.text = mStatusCar.carNumber + "（" + mStatusCar.carStyle + "）"

        val tv_renewal_usercar = findViewById<TextView>(R.id.tv_renewal_usercar)
        tv_renewal_usercar.text = "续航约" + mStatusCar.renewal + "公里"

        val tv_battery_usercar = findViewById<TextView>(R.id.tv_battery_usercar)
        tv_battery_usercar.text = "电量" + mStatusCar.battery + "%"

        val tv_car_type_usercar = findViewById<TextView>(R.id.tv_car_type_usercar)
        tv_car_type_usercar.text = mStatusCar.car_type

        // chargeType 1 and 5 show a live usage time and estimated fee and start the two refresh
        // tasks. The other types show the period title and the start and end time instead.
        if (mStatusCar.chargeType.equals("1") || mStatusCar.chargeType.equals("5")) {        //时长/里程
            Log.e("aa", "System.currentTimeMillis() % 1000 -------------- " + System.currentTimeMillis() / 1000)
            Log.e("aa", "mStatusCar.starttime.toLong() -------------- " + mStatusCar.starttime.toLong())
            val tv_title_usercar = findViewById<TextView>(R.id.tv_title_usercar)
            // starttime is in seconds, so the current time is divided by 1000 first. With
            // starttime 5000 and a current time of 5090 s, the label receives secondToTime(90).
            tv_title_usercar.text = "使用时长：" + CommonUtils.secondToTime(System.currentTimeMillis() / 1000 - mStatusCar.starttime.toLong())

            val tv_status_usercar = findViewById<TextView>(R.id.tv_status_usercar)
            tv_status_usercar.text = "预计费用：" + mStatusCar.money + "元"

            val tv_fee_type_usercar = findViewById<TextView>(R.id.tv_fee_type_usercar)
            tv_fee_type_usercar.text = "收费方式：时间+公里"

            // isTimerRun keeps repeated reserveCar results from scheduling extra tasks; onPause
            // resets it after cancelling timerUseCar.
            if (!isTimerRun) {
                refreshUserCar()//显示预计费用
                isTimerRun = true
            }
        } else {
            val tv_status_usercar = findViewById<TextView>(R.id.tv_status_usercar)
            tv_status_usercar.text = ""

            val tv_fee_type_usercar = findViewById<TextView>(R.id.tv_fee_type_usercar)
            tv_fee_type_usercar.text = "起止时间：" + mStatusCar.time

            // A numeric chargeType other than 2, 3 or 4 leaves the title unchanged, and a
            // non-numeric one throws.
            when (mStatusCar.chargeType.toInt()) {
                2 -> {
                    val tv_title_usercar = findViewById<TextView>(R.id.tv_title_usercar)
                    tv_title_usercar.text = "日收费"
                }
                3 -> {
                    val tv_title_usercar = findViewById<TextView>(R.id.tv_title_usercar)
                    tv_title_usercar.text = "周收费"
                }
                4 -> {
                    val tv_title_usercar = findViewById<TextView>(R.id.tv_title_usercar)
                    tv_title_usercar.text = "月收费"
                }
            }
        }

        //用Glide加载车辆图片
        val options = RequestOptions()
        options.error(R.mipmap.icon_default_err)
        options.diskCacheStrategy(DiskCacheStrategy.NONE)
        options.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        // If loading the car image fails, Glide shows the icon_default_err image instead.
        Glide.with(this)
                .load(mStatusCar.img)
                .apply(options)
                .into(findViewById<ImageView>(R.id.ib_car_usercar))

        // giveBackCar sends the map's current my-location as the return position.
        findViewById<Button>(R.id.btn_huang_usercar).setOnClickListener {//还车
            giveBackCar()
        }

        findViewById<Button>(R.id.btn_fee_usercar).setOnClickListener {//查看费用
            showFeeDialog(mStatusCar)
        }

        findViewById<ImageButton>(R.id.ib_find_car_usercar).setOnClickListener {//鸣笛
            whistle(mStatusCar.id)
        }

        findViewById<ImageButton>(R.id.ib_open_door_usercar).setOnClickListener {//开门
            openTheDoor(mStatusCar.id)
        }

        findViewById<ImageButton>(R.id.ib_close_door_usercar).setOnClickListener {//关门
            closeDoor(mStatusCar.id)
        }

        findViewById<ImageButton>(R.id.ib_help_usercar).setOnClickListener {//用车说明
            val intent = Intent(this@MainActivity, HelpActivity::class.java)
            startActivity(intent)
        }

        // ParkFeeActivity needs routeId, which mStatusCar only carries when reserveCar saw status
        // 2.
        findViewById<ImageButton>(R.id.ib_parking_fee_usercar).setOnClickListener {//停车费
            val intent = Intent(this, ParkFeeActivity::class.java)
            intent.putExtra("routeId", mStatusCar.routeId)
            startActivity(intent)
        }

        // The server's reply is handled by BranchResponseListener.
        findViewById<ImageButton>(R.id.ib_network_usercar).setOnClickListener {//网点
            branch(mStatusCar.id)
        }
    }

    private var isTimerRun = false
    /**
     * Starts the fee refresh every 10 s and the usage-time label every second, both on timerUseCar
     * with a 1 ms first delay.
     */
    private fun refreshUserCar() {
        startTimerUseCar(1, 10000)
        startRefreshTime(1, 1000)
    }

    /**
     * Bottom sheet listing carList. It is wired to mCarListListener so that a tapped position
     * indexes the same list.
     */
    private fun showCarListDialog() {
        carlistDialog = Dialog(this)
        var window = carlistDialog.window//得到Dialog的Window对象
        window.requestFeature(Window.FEATURE_NO_TITLE)//去掉Dialog标题
        val containView = LayoutInflater.from(this).inflate(R.layout.dialog_carlist, null)//获得自定义对话框布局
        carlistDialog.setContentView(containView)

        lv_carlist = containView?.findViewById<View>(R.id.lv_carlist) as ListView
        adapter = CarListAdapter(this, carList, mCarListListener)
        lv_carlist.adapter = adapter
        adapter.notifyDataSetChanged()

        // The sheet spans the full width, sits at the bottom and has no decor padding.
        var wl = carlistDialog.window.attributes
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT//调整dialog的显示大小
        carlistDialog.window.attributes = wl
        carlistDialog.window.setGravity(Gravity.BOTTOM)//将对话框显示在底部
        carlistDialog.window.decorView.setPadding(0, 0, 0, 0)//调整边距
        carlistDialog.window.setBackgroundDrawableResource(android.R.color.transparent)
        carlistDialog.show()
    }

    fun showCarDialog(){
        carlistDialog = Dialog(this)
        var window = carlistDialog.window//得到Dialog的Window对象
        window.requestFeature(Window.FEATURE_NO_TITLE)//去掉Dialog标题
        val containView = LayoutInflater.from(this).inflate(R.layout.dialog_carlist, null)//获得自定义对话框布局
        carlistDialog.setContentView(containView)

        lv_carlist = containView?.findViewById<View>(R.id.lv_carlist) as ListView
        // Same layout as showCarListDialog, but backed by singleCarList and mSingleCarListener instead of
        // carList and mCarListListener.
        adapter = CarListAdapter(this, singleCarList, mSingleCarListener)
        lv_carlist.adapter = adapter
        adapter.notifyDataSetChanged()

        var wl = carlistDialog.window.attributes
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT//调整dialog的显示大小
        carlistDialog.window.attributes = wl
        carlistDialog.window.setGravity(Gravity.BOTTOM)//将对话框显示在底部
        carlistDialog.window.decorView.setPadding(0, 0, 0, 0)//调整边距
        carlistDialog.window.setBackgroundDrawableResource(android.R.color.transparent)
        carlistDialog.show()
    }

    /**
     * Set true right before any deliberate close of orderDialog, and reset to false by
     * showOrderDialog. The dismiss listener finishes the activity while it is false.
     */
    var isFinished: Boolean = false

    /**
     * Asks the server to hand over the car, sending its id, charge type, position and maintenance
     * fee. The loading hint is hidden on both success and failure.
     */
    private fun takeCar(car: Car) {
        SimpleDialog.showLoadingHintDialog(this)
        HttpRequestManager.takeCar(car.id, car.chargeType, car.lat, car.lng, car.maintenancefee, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val jsonObject = JSONObject(result.toString())
                    if (jsonObject.getInt("status") == 1) {

                        try {
                            // Closes the pick-up and order dialogs; isFinished stops the order
                            // dialog's listener from finishing the activity. The try absorbs a
                            // lateinit dialog that was never built, such as orderDialog on the
                            // setOrder2 path.
                            if (pickcarDialog?.isShowing == true) {
                                pickcarDialog?.dismiss()
                            }
                            if (orderDialog != null && orderDialog!!.isShowing()) {
                                isFinished = true
                                orderDialog!!.dismiss()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // A chargeType outside 2-4 reloads the order with reserveCar. For 2, 3 and
                        // 4, a car with status "3" also reloads, while any other status opens
                        // PayActivity with the raw reply as "json". For example, chargeType "3"
                        // with status "1" goes to payment, while chargeType "1" never does.
                        if (car.chargeType != "2" && car.chargeType != "3" && car.chargeType != "4") {
                            reserveCar()

                        } else if (car.status == "3") {
                            reserveCar()
                        } else {//直接支付
                            val intent = Intent()
                            intent.setClass(this@MainActivity, PayActivity::class.java)
                            intent.putExtra("json", result.toString())
                            startActivity(intent)
                        }

                    } else {
                        val msg = jsonObject.getString("msg")
                        if (jsonObject.getString("code").equals("110015")) {
                            ToastUtil.showToast(this@MainActivity, msg)
                            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                            finish()
                        } else {
                            ToastUtil.showToast(this@MainActivity, msg)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
            }
        }))
    }

    /**
     * Shows the reservation sheet for car with a countdown of renewal seconds, which is the
     * retainTime from reserveCar. Touching outside does not close it. Horn, flash, fee, cancel and
     * pick-up act on car, while the navigate button and the battery text read mStatusCar.
     */
    private fun showOrderDialog(car: Car, renewal: String) {
        orderDialog = Dialog(this@MainActivity)
        orderDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dialog_order, null)
        orderDialog.setContentView(view)
        orderDialog.setCanceledOnTouchOutside(false)
        // Full width, pinned to the bottom, with no decor padding.
        orderDialog!!.window.attributes = orderDialog!!.window.attributes.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
        }
        orderDialog.window.setGravity(Gravity.BOTTOM)
        orderDialog.window.decorView.setPadding(0, 0, 0, 0)

        val btn_fee = view.findViewById<Button>(R.id.btn_fee)
        val ib_cancel_reservation = view.findViewById<ImageButton>(R.id.ib_cancel_reservation)
        val ib_pick_car = view.findViewById<ImageButton>(R.id.ib_pick_car)
        val ib_find_car = view.findViewById<ImageButton>(R.id.ib_find_car)
        val ib_find_car2 = view.findViewById<ImageButton>(R.id.ib_find_car2)
        val tv_type = view.findViewById<TextView>(R.id.tv_type)
        val tv_number = view.findViewById<TextView>(R.id.tv_number)
        val tv_renewal = view.findViewById<TextView>(R.id.tv_renewal)
        val tv_address = view.findViewById<TextView>(R.id.tv_address)
        val ib_order_dh = view.findViewById<ImageButton>(R.id.ib_order_dh)
        val tv_battery = view.findViewById<TextView>(R.id.tv_battery)
        tv_time = view.findViewById<TextView>(R.id.tv_time)

        // Navigates to mStatusCar's position, anchoring the popup to this button.
        ib_order_dh.setOnClickListener {
            dhPopupView(mStatusCar.lat, mStatusCar.lng, ib_order_dh) }




        // renewal is the hold time in seconds: "900" shows 15:00 at once, and the timer runs
        // 900000 ms with a tick every second. A non-numeric value throws here before the dialog is
        // shown.
        tv_time.text=formatTime(renewal.toInt())
        myCountDownTimer = MyCountDownTimer(  renewal.toLong()*1000, 1000)

        tv_type.text = car.car_type
        tv_number.text = car.carNumber + "(" + car.carStyle + ")"
        tv_renewal.text = "续航约" + car.renewal + "公里"
        tv_battery.text = "电量" + mStatusCar.battery + "%"
        tv_address.text = car.address

        btn_fee.setOnClickListener {
           showFeeDialog(car)
        }

//取消预定
        ib_cancel_reservation.setOnClickListener {
          showCancelReservationDialog(car.id)
        }
//提车
        ib_pick_car.setOnClickListener {
           showPickCarDialog(car)
        }
//声响
        ib_find_car.setOnClickListener {
            whistle(car.id)
        }
//闪灯
        ib_find_car2.setOnClickListener {
          glint(car.id)
        }


        orderDialog.window.setBackgroundDrawableResource(android.R.color.transparent)
        orderDialog.show()
         // The countdown starts after show. isFinished goes back to false, so a later manual close
         // such as Back finishes the activity.
         myCountDownTimer.start()
        isFinished = false
        // Any dismissal stops the countdown and closes the car list sheet; both are lateinit and
        // may be unset, hence the try blocks.
        orderDialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                try {
                    if (myCountDownTimer != null) {
                        myCountDownTimer!!.cancel()
                    }
                } catch (e: Exception) {
                }
                try {
                    if (carlistDialog?.isShowing == true) {
                        carlistDialog?.dismiss()
                    }
                } catch (e: Exception) {
                }
                // Only a close that nobody marked as deliberate ends the screen.
                if (!isFinished) {
                    finish()
                }
            }

        })
    }

    /**
     * Formats seconds as mm:ss for values under one hour and pads single digits. 7 gives 00:07, 45
     * gives 00:45, 75 gives 01:15 and 605 gives 10:05.
     */
    fun formatTime(value: Int): String {
        var time = ""
        if (value < 10) {
            time = "00:0" + value
        } else if (value < 60) {
            time = "00:" + value
        } else if (value < 3600) {
            // Whole minutes, then the remainder: 605 / 60 = 10 and 605 - 600 = 5.
            val minute = value / 60
            val seconds = value - minute * 60
            if (minute < 10) {
                if (seconds < 10) {
                    time = "0" + minute + ":0" + seconds
                } else {
                    time = "0" + minute + ":" + seconds
                }

            } else {
                if (seconds < 10) {
                    time = minute.toString() + ":0" + seconds
                } else {
                    time = minute.toString() + ":" + seconds
                }
            }
        }
        return time
    }


    /**
     * MyApp.isLogin is cleared before the request, so initData asks for the promo only once per
     * login even if the request fails.
     */
    private fun activity(){
        MyApp.isLogin = false
        HttpRequestManager.activity("1", ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val jsonobject = JSONObject(result.toString())
                    if (jsonobject.getInt("status") == 1) {
                        val info = jsonobject.getJSONArray("data")
                        val list = ArrayList<MessageInfo>()
                        if (info.length() > 0) {
                            // Every item is parsed, but only list[0] is shown; an empty array
                            // shows nothing.
                            for (i: Int in 0..info.length()-1){
                                val item = info[i] as JSONObject
                                val messageInfo = MessageInfo.Builder()
                                        .id(item.getString("id"))
                                        .title(item.getString("title"))
                                        .content(item.getString("content"))
                                        .alertImage(item.getString("alertImage"))
                                        .build()
                                list.add(messageInfo)  //info 数据
                            }
                            showActivityDialog(list[0])
                        }
                    } else {
                        val msg = jsonobject.getString("msg")
                        if (jsonobject.getString("code").equals("110015")) {
                            ToastUtil.showToast(this@MainActivity, msg)
                            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                            finish()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(error: Any?) {
            }
        }))
    }

    /**
     * The return position is the map's last my-location. If aMap.myLocation is null, the !! chain
     * throws before the loading hint or the request.
     */
    private fun giveBackCar() {
        val latitude = aMap!!.myLocation.latitude.toString()
        val longitude = aMap!!.myLocation.longitude.toString()
        SimpleDialog.showLoadingHintDialog(this)
        HttpRequestManager.giveBackCar(mStatusCar.id, latitude, longitude, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    Log.e(MainActivity::class.java.simpleName, "result ----giveBackCar------- $result")
                    val jsonObject = JSONObject(result.toString())
                    if (jsonObject.getInt("status") == 1) {

                        // On success the in-use panel stays visible with the start buttons hidden,
                        // and EndTripActivity takes over.
                        val fl_usecar = findViewById<FrameLayout>(R.id.fl_usecar)
                        fl_usecar!!.visibility = View.VISIBLE
                        val btn_usecar = findViewById<Button>(R.id.btn_usecar)
                        btn_usecar!!.visibility = View.GONE
                        val btn_book_car = findViewById<Button>(R.id.btn_book_car)
                        btn_book_car!!.visibility = View.GONE

                        startActivity(Intent(this@MainActivity, EndTripActivity::class.java))
                    } else {
                        val msg = jsonObject.getString("msg")
                        if (jsonObject.getString("code").equals("110015")) {
                            ToastUtil.showToast(this@MainActivity, msg)
                            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                            finish()
                        } else {
                            ToastUtil.showToast(this@MainActivity, msg)
                        }

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
            }
        }))
    }


        /**
         * Current order built by reserveCar. The in-use panel, the order dialogs, the what=3
         * handler and the navigate buttons read it. Only the status 2 builds set starttime and
         * routeId.
         */
        lateinit var mStatusCar: Car

        /**
         * Fetches the user's current order and turns data into mStatusCar: special cars keep the
         * flat special_car_rules fields, others get a parsed rule list. status 1 shows the
         * reservation dialog, 2 the in-use panel and 3 the fl_order2 panel through setOrder2. Any
         * exception while parsing, for example a missing key, puts the start buttons back.
         */
        private fun reserveCar() {
                HttpRequestManager.reserveCar(ResultCallback(object : ResponseListener {
                        override fun onSuccess(result: Any?) {
                                try {
                                        val obj = JSONObject(result.toString())
                                        val replyStatus = obj.getInt("status")
                                        Log.e("aa", "obj ---------reserveCar------------- $obj")
                                        if (replyStatus == 1) {
                                                val data = obj.getJSONObject("data")
                                                val status = data.getString("status")

                                                val billingRule = data.getJSONObject("billingRule")
                                                val is_special_car = billingRule.getString("is_special_car")
                                                // special_car_rules supplies type, title, days,
                                                // freetime and price, which showFeeDialog's summary
                                                // text reads.
                                                if (is_special_car == "1") {
                                                        val special_car_rules = data.getJSONObject("billingRule").getJSONObject("special_car_rules")
                                                        // Only the status 2 build carries starttime and
                                                        // routeId, which the in-use panel's timer and the
                                                        // parking fee screen need.
                                                        if (status.toInt() == 2) {
                                                                mStatusCar = Car.Builder()
                                                                        .starttime(data.getString("starttime"))
                                                                        .id(data.getString("id"))
                                                                        .maintenancefee(data.getString("maintenancefee"))
                                                                        .chargeType(data.getString("chargeType"))
                                                                        .routeTime(data.getString("routeTime"))
                                                                        .battery(data.getString("battery"))
                                                                        .carStyle(data.getString("carStyle"))
                                                                        .routeId(data.getString("routeId"))
                                                                        .lat(data.getString("lat"))
                                                                        .lng(data.getString("lng"))
                                                                        .renewal(data.getString("renewal"))
                                                                        .car_type(data.getString("car_type"))
                                                                        .carNumber(data.getString("carNumber"))
                                                                        .img(data.getString("img"))
                                                                        .type(special_car_rules.getString("type"))
                                                                        .title(special_car_rules.getString("title"))
                                                                        .days(special_car_rules.getString("days"))
                                                                        .freetime(special_car_rules.getString("freetime"))
                                                                        .is_special_car(is_special_car)
                                                                        .price(special_car_rules.getString("price"))
                                                                        .build()
                                                        } else {
                                                                mStatusCar = Car.Builder()
                                                                        .id(data.getString("id"))
                                                                        .routeTime(data.getString("routeTime"))
                                                                        .maintenancefee(data.getString("maintenancefee"))
                                                                        .chargeType(data.getString("chargeType"))
                                                                        .battery(data.getString("battery"))
                                                                        .carStyle(data.getString("carStyle"))
                                                                        .lat(data.getString("lat"))
                                                                        .lng(data.getString("lng"))
                                                                        .renewal(data.getString("renewal"))
                                                                        .car_type(data.getString("car_type"))
                                                                        .carNumber(data.getString("carNumber"))
                                                                        .img(data.getString("img"))
                                                                        .type(special_car_rules.getString("type"))
                                                                        .title(special_car_rules.getString("title"))
                                                                        .days(special_car_rules.getString("days"))
                                                                        .freetime(special_car_rules.getString("freetime"))
                                                                        .is_special_car(is_special_car)
                                                                        .price(special_car_rules.getString("price"))
                                                                        .build()
                                                        }
                                                } else {
                                                        // Each rule entry has a timetype and a daytime_rule
                                                        // array, built into RuleDaytime items; car() parses
                                                        // the same shape for list entries.
                                                        val rule: JSONArray = (data.getJSONObject("billingRule")).getJSONArray("rule")
                                                        val ruleList: MutableList<Rule> = ArrayList()
                                                        run {
                                                                var i = 0
                                                                val len = rule.length() - 1
                                                                // The loop is inclusive up to length-1, so an empty
                                                                // array yields an empty list.
                                                                while (i <= len) {
                                                                        val ruleItem: JSONObject = rule.get(i) as JSONObject
                                                                        val timetype: String = ruleItem.getString("timetype")
                                                                        val daytime_rule: JSONArray = ruleItem.getJSONArray("daytime_rule")
                                                                        val ruleDaytimeList: MutableList<RuleDaytime> = ArrayList()
                                                                        run {
                                                                                var j = 0
                                                                                val len1 = daytime_rule.length() - 1
                                                                                while (j <= len1) {
                                                                                        val daytimeItem: JSONObject = daytime_rule.get(j) as JSONObject

                                                                                        val ruleDaytime = RuleDaytime.Builder()
                                                                                                .starttime(daytimeItem.getString("starttime"))
                                                                                                .endtime(daytimeItem.getString("endtime"))
                                                                                                .premin_money(daytimeItem.getString("premin_money"))
                                                                                                .prekm_money(daytimeItem.getString("prekm_money"))
                                                                                                .start_money(daytimeItem.getString("start_money"))
                                                                                                .enable_min_short(daytimeItem.getString("enable_min_short"))
                                                                                                .enable_start_free(daytimeItem.getString("enable_start_free"))
                                                                                                .start_free_min(daytimeItem.getString("start_free_min"))
                                                                                                .type(daytimeItem.getString("type"))
                                                                                                .title(daytimeItem.getString("title"))
                                                                                                .build()

                                                                                        ruleDaytimeList.add(ruleDaytime)
                                                                                        j++
                                                                                }
                                                                        }

                                                                        // Day, week and month rules are optional; a missing one stays null
                                                                        var ruleDay: RuleDay? = null
                                                                        try {
                                                                                ruleDay = RuleDay.Builder()
                                                                                        .day_money(ruleItem.getJSONObject("day_rule").getString("day_money"))
                                                                                        .day_limit_km(ruleItem.getJSONObject("day_rule").getString("day_limit_km"))
                                                                                        .over_km_money(ruleItem.getJSONObject("day_rule").getString("over_km_money"))
                                                                                        .type(ruleItem.getJSONObject("day_rule").getString("type"))
                                                                                        .title(ruleItem.getJSONObject("day_rule").getString("title"))
                                                                                        .build()
                                                                        } catch (e: Exception) {
                                                                                e.printStackTrace()
                                                                        }


                                                                        var week: RuleWeek? = null
                                                                        try {
                                                                                week = RuleWeek.Builder()
                                                                                        .week_money(ruleItem.getJSONObject("week_rule").getString("week_money"))
                                                                                        .week_limit_km(ruleItem.getJSONObject("week_rule").getString("week_limit_km"))
                                                                                        .over_km_money(ruleItem.getJSONObject("week_rule").getString("over_km_money"))
                                                                                        .type(ruleItem.getJSONObject("week_rule").getString("type"))
                                                                                        .title(ruleItem.getJSONObject("week_rule").getString("title"))
                                                                                        .build()
                                                                        } catch (e: Exception) {

                                                                        }

                                                                        var month: RuleMonth? = null
                                                                        try {
                                                                                month = RuleMonth.Builder()
                                                                                        .month_money(ruleItem.getJSONObject("month_rule").getString("month_money"))
                                                                                        .month_limit_km(ruleItem.getJSONObject("month_rule").getString("month_limit_km"))
                                                                                        .over_km_money(ruleItem.getJSONObject("month_rule").getString("over_km_money"))
                                                                                        .type(ruleItem.getJSONObject("month_rule").getString("type"))
                                                                                        .title(ruleItem.getJSONObject("month_rule").getString("title"))
                                                                                        .build()
                                                                        } catch (e: Exception) {

                                                                        }

                                                                        // Unlike car(), which fills absent week and month
                                                                        // rules with empty strings, this parser leaves them
                                                                        // null.
                                                                        val r = Rule.Builder()
                                                                                .timetype(timetype)
                                                                                .daytime_rule(ruleDaytimeList)
                                                                                .day_rule(ruleDay)
                                                                                .week_rule(week)
                                                                                .month_rule(month)
                                                                                .build()
                                                                        ruleList.add(r)
                                                                        i++
                                                                }
                                                        }

                                                        // status is copied into the car only in this
                                                        // non-special branch. takeCar's status "3" check
                                                        // reads it from the car handed to the pick-up
                                                        // dialog.
                                                        if (status.toInt() == 2) {
                                                                mStatusCar = Car.Builder()
                                                                        .starttime(data.getString("starttime"))
                                                                        .id(data.getString("id"))
                                                                        .is_special_car(is_special_car)
                                                                        .carStyle(data.getString("carStyle"))
                                                                        .routeId(data.getString("routeId"))
                                                                        .battery(data.getString("battery"))
                                                                        .lat(data.getString("lat"))
                                                                        .lng(data.getString("lng"))
                                                                        .renewal(data.getString("renewal"))
                                                                        .car_type(data.getString("car_type"))
                                                                        .carNumber(data.getString("carNumber"))
                                                                        .address(data.getString("address"))
                                                                        .time(data.getString("time"))
                                                                        .routeTime(data.getString("routeTime"))
                                                                        .money(data.getString("money"))
                                                                        .maintenancefee(data.getString("maintenancefee"))
                                                                        .chargeType(data.getString("chargeType"))
                                                                        .status(data.getString("status"))
                                                                        .img(data.getString("img"))
                                                                        .rule(ruleList)
                                                                        .build()
                                                        } else {
                                                                mStatusCar = Car.Builder()
                                                                        .id(data.getString("id"))
                                                                        .is_special_car(is_special_car)
                                                                        .carStyle(data.getString("carStyle"))
                                                                        .battery(data.getString("battery"))
                                                                        .lat(data.getString("lat"))
                                                                        .lng(data.getString("lng"))
                                                                        .renewal(data.getString("renewal"))
                                                                        .car_type(data.getString("car_type"))
                                                                        .carNumber(data.getString("carNumber"))
                                                                        .address(data.getString("address"))
                                                                        .time(data.getString("time"))
                                                                        .routeTime(data.getString("routeTime"))
                                                                        .money(data.getString("money"))
                                                                        .maintenancefee(data.getString("maintenancefee"))
                                                                        .chargeType(data.getString("chargeType"))
                                                                        .status(data.getString("status"))
                                                                        .img(data.getString("img"))
                                                                        .rule(ruleList)
                                                                        .build()
                                                        }
                                                }
                                                // status chooses the bottom UI. A non-numeric status
                                                // throws and falls into the catch below, which
                                                // resets the screen.
                                                when (status.toInt()) {
                                                        1 -> {
                                                                val retainTime = data.getString("retainTime")
                                                                // retainTime is the remaining hold in seconds that
                                                                // the countdown starts from.
                                                                showOrderDialog(mStatusCar, retainTime)
                                                                findViewById<View>(R.id.fl_order2).visibility = View.GONE
                                                        }
                                                        2 -> {
                                                                findViewById<View>(R.id.fl_order2).visibility = View.GONE
                                                                // Moving into use: the order dialog closes with
                                                                // isFinished set so the activity stays, the buttons
                                                                // are reset and routes cleared, then the in-use
                                                                // panel is shown.
                                                                try {
                                                                        if (orderDialog != null) {
                                                                                if (orderDialog?.isShowing!!) {
                                                                                        isFinished = true
                                                                                        orderDialog?.dismiss()
                                                                                }
                                                                        }

                                                                        findViewById<View>(R.id.fl_usecar).visibility = View.GONE
                                                                        findViewById<View>(R.id.btn_usecar).visibility = View.VISIBLE
                                                                        findViewById<View>(R.id.btn_book_car).visibility = View.VISIBLE
                                                                        clearRoute()
                                                                } catch (e: Exception) {
                                                                        e.printStackTrace()
                                                                }

                                                                // Runs even if the reset above threw, so the panel
                                                                // still appears.
                                                                showUserCarDialog()
                                                        }
                                                        // Hides the in-use panel and shows fl_order2 through
                                                        // setOrder2, which also starts the overOrder poll.
                                                        3 -> {
                                                                findViewById<View>(R.id.fl_usecar).visibility = View.GONE
                                                                findViewById<View>(R.id.btn_usecar).visibility = View.VISIBLE
                                                                findViewById<View>(R.id.btn_book_car).visibility = View.VISIBLE
                                                                clearRoute()
                                                                setOrder2(mStatusCar)
                                                        }
                                                }
                                        } else {
                                                val msg = obj.getString("msg")
                                                val code = obj.getString("code")

                                                // Code 110015 sends the user back to the login screen
                                                if (code == "110015") {
                                                        ToastUtil.showToast(this@MainActivity, msg)
                                                        startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                                                        finish()
                                                } else {
                                                        ToastUtil.showToast(this@MainActivity, msg)
                                                }
                                        }
                                } catch (e: Exception) {
                                        // A parse failure returns the screen to its start state,
                                        // with btn_usecar and btn_book_car visible and no panels.
                                        findViewById<View>(R.id.fl_order2).visibility = View.GONE
                                        e.printStackTrace()
                                        findViewById<View>(R.id.fl_usecar).visibility = View.GONE
                                        findViewById<View>(R.id.btn_usecar).visibility = View.VISIBLE
                                        findViewById<View>(R.id.btn_book_car).visibility = View.VISIBLE
                                        clearRoute()
                                }

                        }

                        override fun onFailure(error: Any?) {

                        }
                }))
        }

    /**
     * Shows the fl_order2 panel for car, hides both start buttons and starts the what=1 poll with
     * obj 1, so overOrder runs every 10 s. chargeType 2, 3 and 4 set the title, and a null car
     * throws at the !!.
     */
    private fun setOrder2(car: Car?) {

        startTimer(1, 10000, 1)

        //初始化组件
        findViewById<FrameLayout>(R.id.fl_order2).visibility = View.VISIBLE
        findViewById<Button>(R.id.btn_usecar).visibility = View.GONE
        findViewById<Button>(R.id.btn_book_car).visibility = View.GONE
        when (car!!.chargeType.toInt()) {
            2 -> findViewById<TextView>(R.id.tv_title2).text = "日付费"
            3 -> findViewById<TextView>(R.id.tv_title2).text = "周收费"
            4 -> findViewById<TextView>(R.id.tv_title2).text = "月收费"
        }
        // No anchor view is passed, so dhPopupView anchors the popup to its own content view.
        findViewById<ImageButton>(R.id.ib_order2_dh).setOnClickListener {
            dhPopupView(car.lat, car.lng, null)
        }
        findViewById<TextView>(R.id.tv_car_type2).text = car.car_type
        findViewById<TextView>(R.id.tv_number2).text = "${car.carNumber}" + "(${car.carStyle})"
        findViewById<TextView>(R.id.tv_renewal2).text = "续航约${car.renewal}公里"
        findViewById<TextView>(R.id.tv_battery2).text = "电量${car.battery}%"
        findViewById<TextView>(R.id.tv_time2).text = car.time
        findViewById<TextView>(R.id.tv_address2).text = car.address

        //Glide显示图片
        val options = RequestOptions()
        options.error(R.mipmap.icon_default_err)
        options.diskCacheStrategy(DiskCacheStrategy.NONE)
        options.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        Glide.with(this)
                .load(car.img)
                .apply(options)
                .into(findViewById<ImageView>(R.id.iv_car2))

        //点击事件
        findViewById<Button>(R.id.btn_fee2).setOnClickListener {
            showFeeDialog(car)
        }
        findViewById<ImageButton>(R.id.ib_pick_car2).setOnClickListener {
            showPickCarDialog(car)
        }
        findViewById<ImageButton>(R.id.ib_find_car_1).setOnClickListener {
            whistle(car.id)
        }
        findViewById<ImageButton>(R.id.ib_find_car_2).setOnClickListener {
            glint(car.id)
        }
    }

    /**
     * Map taken from the MapView once, in initMap. car(), the route code and the location
     * callbacks use it.
     */
    internal var aMap: AMap? = null

    /**
     * Reloads nearby cars for carType around the user's map position. It first clears carList, the
     * tagged markers, the routes and the old cluster layer. On success it builds a new
     * ClusterOverlay and adds one RegionItem per car, whose last field is the same index string as
     * that car's markerId.
     */
    private fun car(carType: String?) {
        carList.clear()
        clearMarkers()
        clearRoute()
        try {
            mClusterOverlay!!.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Without a map or a known my-location no request is made, and the loading hint is
        // cancelled so nothing keeps waiting.
        if (aMap == null) {
            SimpleDialog.cancelLoadingHintDialog()
            return
        }
        if (aMap!!.myLocation == null) {
            SimpleDialog.cancelLoadingHintDialog()
            return
        }
        //清除所有Marker等覆盖物
        aMap!!.clear(false)
        initLocationStyle()
        HttpRequestManager.car(
            carType,
            aMap!!.myLocation.latitude.toString(),
            aMap!!.myLocation.longitude.toString(),
            ResultCallback(object : ResponseListener {
                override fun onSuccess(result: Any?) {
                    SimpleDialog.cancelLoadingHintDialog()
                    try {
                        LogUtil.e(
                            MainActivity::class.java.simpleName,
                            "type LogUtil----car------- " + carType
                        )
                        LogUtil.e(
                            MainActivity::class.java.simpleName,
                            "result LogUtil----car------- " + result
                        )
                        val data = JSONObject(result.toString())
                        if (data.getInt("status") == 1) {
                            val dataAry = data.getJSONArray("data")
                            // The new overlay is built before the item count is checked, so an
                            // empty reply leaves an empty layer in place of the destroyed one.
                            mClusterOverlay = ClusterOverlay(
                                aMap!!,
                                null,
                                CommonUtils.dp2px(application.applicationContext, 10f),
                                applicationContext
                            )

                            if (dataAry.length() > 0) {
                                carList.clear()
                                for (i in 0 until dataAry.length()) {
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
                                    if (is_special_car == "1") {
                                        val special_car_rules =
                                            billingRule.getJSONObject("special_car_rules")
                                        // markerId is the loop index as a string, for example "0"
                                        // for the first car, matching the RegionItem added below.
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
                                        // For each rule, daytime_rule entries become RuleDaytime
                                        // items. day_rule stays null when absent, while the week
                                        // and month rules are always built, with each missing
                                        // field becoming an empty string.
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
                                            // Each week field is read on its own, so a partly
                                            // filled week_rule keeps what it has. With only
                                            // week_money present, the other four fields stay
                                            // empty.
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

                                            var week_over_km_money = ""
                                            try {
                                                week_over_km_money = rule.getJSONObject("week_rule")
                                                    .getString("over_km_money")
                                            } catch (e: Exception) {
                                            }

                                            var week_type = ""
                                            try {
                                                week_type = rule.getJSONObject("week_rule")
                                                    .getString("type")
                                            } catch (e: Exception) {
                                            }

                                            var week_title = ""
                                            try {
                                                week_title = rule.getJSONObject("week_rule")
                                                    .getString("title")
                                            } catch (e: Exception) {
                                            }

                                            // Built even when week_rule is absent; then every
                                            // field is an empty string rather than the rule being
                                            // null.
                                            val ruleWeek = RuleWeek.Builder()
                                                .week_money(week_money)
                                                .week_limit_km(week_limit_km)
                                                .over_km_money(week_over_km_money)
                                                .type(week_type)
                                                .title(week_title)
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

                                            var month_over_km_money = ""
                                            try {
                                                month_over_km_money = rule.getJSONObject("month_rule")
                                                    .getString("over_km_money")
                                            } catch (e: Exception) {
                                            }

                                            var month_type = ""
                                            try {
                                                month_type = rule.getJSONObject("month_rule")
                                                    .getString("type")
                                            } catch (e: Exception) {
                                            }

                                            var month_title = ""
                                            try {
                                                month_title = rule.getJSONObject("month_rule")
                                                    .getString("title")
                                            } catch (e: Exception) {
                                            }

                                            val ruleMonth = RuleMonth.Builder()
                                                .month_money(month_money)
                                                .month_limit_km(month_limit_km)
                                                .over_km_money(month_over_km_money)
                                                .type(month_type)
                                                .title(month_title)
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

                                    // lat and lng must parse as doubles. A bad value throws out of
                                    // the loop: that car is already in carList but has no cluster
                                    // item, and later cars are skipped.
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

                override fun onFailure(result: Any?) {
                    SimpleDialog.cancelLoadingHintDialog()
                }
            })
        )
    }

    /**
     * Adds a draggable, clickable parking marker tagged "marker_parking" so clearMarkers can find
     * it, and writes the marker id into parkingList[i]. i must be a valid index.
     */
    internal fun addParkingMarkersToMap(latlng: LatLng, res: Int, i: Int) {
        val options = MarkerOptions()
            .icon(BitmapDescriptorFactory.fromResource(res))
            .position(
                latlng
            ).draggable(true)
        val marker = aMap!!.addMarker(options)
        marker.setObject("marker_parking")
        marker.isClickable = true
        parkingList[i].setMarkerId(marker.id)
    }

    /**
     * Car counterpart of the parking marker: the icon is rendered from carMarkerView(url), the tag
     * is "marker_car" and the marker id goes into carList[i].
     */
    private fun addMarkersToMap(latlng: LatLng, url: String, i: Int) {
        val options = MarkerOptions()
            .icon(
                BitmapDescriptorFactory.fromView(
                    carMarkerView(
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
        carList[i].setMarkerId(marker.id)
    }
    //清空地图上的车辆和停车点marker
    fun clearMarkers() {
        // Only the markers in the current screen view are examined, and of those only the ones
        // tagged car or parking are removed.
        val markerlist = aMap!!.mapScreenMarkers
        for (i in markerlist.indices) {
            val markerTag = markerlist[i].`object`
            if (markerTag != null) {
                if (markerlist[i].`object` == "marker_car" || markerlist[i].`object` == "marker_parking") {
                    markerlist[i].remove()
                }
            }
            val fllayout = findViewById<FrameLayout>(R.id.fl_parking)
            fllayout.visibility = View.GONE
        }
    }

    /**
     * Inflates the marker layout and starts an asynchronous Glide load of url into its image. The
     * layout's own drawable is the placeholder, and the avatar image appears if loading fails.
     */
    fun carMarkerView(url: String): View {

        val view = View.inflate(this, R.layout.layout_marker, null)
        val iv_marker = view.findViewById<ImageView>(R.id.iv_marker)

        //加载图片库
        val options = RequestOptions()
        options.placeholder(iv_marker.drawable)
        options.error(R.mipmap.avatar)
        options.diskCacheStrategy(DiskCacheStrategy.RESOURCE)

        Glide.with(this)
                .load(url)
                .apply(options)
                .into(iv_marker)

        return view
    }

    /**
     * 获取车型
     */
    var carTypeList = ArrayList<MessageInfo>()

    /**
     * Loads the car types and adds one unselected tab per type, with the id as its tag. It then
     * selects the first tab, which runs onTabSelected and so car() for that type. An empty list
     * adds no tabs and selects nothing.
     */
    private fun getCarType() {

        HttpRequestManager.getCarType(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {

                try {
                    val obj = JSONObject(result.toString())
                    if (obj.getInt("status") == 1) {

                        val array = obj.getJSONArray("data")
                        if (array.length() > 0) {
                            // getCarType is only called from onCreate, so the tabs are added once
                            // per activity instance.
                            carTypeList.clear()
                            if (array.length() > 0) {
                                var i = 0
                                val len = array.length() - 1
                                while (i <= len) {

                                    val item = array.get(i) as JSONObject
                                    val carType = MessageInfo.Builder()
                                            .id(item.getString("id"))
                                            .title(item.getString("title"))
                                            .build()
                                    carTypeList.add(carType)

                                    val tab = findViewById<TabLayout>(R.id.tablayout).newTab()
                                    tab.setText(item.getString("title"))
                                    tab.tag = item.getString("id")
                                    findViewById<TabLayout>(R.id.tablayout).addTab(tab, false)
                                    if (i == len) {
                                        break
                                    }
                                    i++
                                }
                            }
                            // select() fires onTabSelected, where isFastClick may still drop the
                            // selection.
                            val tab = findViewById<TabLayout>(R.id.tablayout).getTabAt(0)
                            tab!!.select()
                        }

                    } else {
                        val msg = obj.getString("msg")
                        val code = obj.getString("code")
                        if (code == "110015") {
                            ToastUtil.showToast(this@MainActivity, msg)
                            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                            finish()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onFailure(error: Any?) {

            }
        }))
    }

    /**
     * Sends the horn request for carId and shows the server's msg. A reply that is not valid JSON
     * shows the no-network toast, while a transport failure shows nothing.
     */
    private fun whistle(carId: String) {

        HttpRequestManager.whistle(carId, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {

                try {
                    val obj = JSONObject(result.toString())
                    if (obj.getInt("status") == 1) {
                        val msg = obj.getString("msg")
                        ToastUtil.showToast(this@MainActivity, msg)

                    } else {
                        val msg = obj.getString("msg")
                        val code = obj.getString("code")
                        if (code == "110015") {
                            ToastUtil.showToast(this@MainActivity, msg)
                            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                            finish()
                        } else {
                            ToastUtil.showToast(this@MainActivity, msg)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // This catch handles any parse error in the reply, including a missing msg
                    // field.
                    ToastUtil.showNoNetToast(this@MainActivity)
                }

            }

            override fun onFailure(error: Any?) {

            }
        }))

    }

    /**
     * On success it closes the cancel dialog, stops the countdown and closes orderDialog with
     * isFinished set. The activity stays open and only the msg toast remains.
     */
    private fun cancelReserve(carId: String) {

        HttpRequestManager.cancelReserve(carId, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {

                try {
                    val obj = JSONObject(result.toString())
                    if (obj.getInt("status") == 1) {
                        if (mCancelReservationDialog != null && mCancelReservationDialog!!.isShowing) {
                            mCancelReservationDialog!!.dismiss()
                        }
                        // isFinished must be true before dismiss, or the order dialog's listener
                        // would finish the activity.
                        if (orderDialog != null && orderDialog!!.isShowing) {
                            this@MainActivity.isFinished = true
                            try {
                                if (myCountDownTimer != null) {
                                    myCountDownTimer!!.cancel()
                                }
                            } catch (e: Exception) {

                            }

                            orderDialog!!.dismiss()
                        }
                        val msg = obj.getString("msg")
                        ToastUtil.showToast(this@MainActivity, msg)
                    } else {
                        val msg = obj.getString("msg")
                        val code = obj.getString("code")
                        if (code == "110015") {
                            ToastUtil.showToast(this@MainActivity, msg)
                            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                            finish()
                        } else {
                            ToastUtil.showToast(this@MainActivity, msg)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@MainActivity)
                }

            }

            override fun onFailure(error: Any?) {

            }
        }))

    }

    /**
     * Flash request for carId, with the same reply handling as whistle.
     */
    private fun glint(carId: String) {

        HttpRequestManager.glint(carId, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {

                try {
                    val obj = JSONObject(result.toString())
                    if (obj.getInt("status") == 1) {
                        val msg = obj.getString("msg")
                        ToastUtil.showToast(this@MainActivity, msg)

                    } else {
                        val msg = obj.getString("msg")
                        val code = obj.getString("code")
                        if (code == "110015") {
                            ToastUtil.showToast(this@MainActivity, msg)
                            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                            finish()
                        } else {
                            ToastUtil.showToast(this@MainActivity, msg)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@MainActivity)
                }

            }

            override fun onFailure(error: Any?) {

            }
        }))

    }

    /**
     * Door-open request for carId; the reply is handled like whistle, including the no-network
     * toast on a parse error.
     */
    private fun openTheDoor(carId: String) {

        HttpRequestManager.openTheDoor(carId, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {

                try {
                    val obj = JSONObject(result.toString())

                    if (obj.getInt("status") == 1) {
                        val msg = obj.getString("msg")
                        ToastUtil.showToast(this@MainActivity, msg)

                    } else {
                        val msg = obj.getString("msg")
                        val code = obj.getString("code")
                        if (code == "110015") {
                            ToastUtil.showToast(this@MainActivity, msg)
                            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                            finish()
                        } else {
                            ToastUtil.showToast(this@MainActivity, msg)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@MainActivity)
                }

            }

            override fun onFailure(error: Any?) {

            }
        }))

    }

    /**
     * Reply handling is delegated to BranchResponseListener, which receives this activity.
     */
    private fun branch(carId: String) {

        HttpRequestManager.branch(carId, ResultCallback(BranchResponseListener(this)))

    }

    /**
     * Door-close request for carId, handled the same way as openTheDoor.
     */
    private fun closeDoor(carId: String) {

        HttpRequestManager.closeDoor(carId, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {

                try {
                    val obj = JSONObject(result.toString())
                    if (obj.getInt("status") == 1) {
                        val msg = obj.getString("msg")
                        ToastUtil.showToast(this@MainActivity, msg)

                    } else {
                        val msg = obj.getString("msg")
                        val code = obj.getString("code")
                        if (code == "110015") {
                            ToastUtil.showToast(this@MainActivity, msg)
                            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                            finish()
                        } else {
                            ToastUtil.showToast(this@MainActivity, msg)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@MainActivity)
                }

            }

            override fun onFailure(error: Any?) {

            }
        }))

    }

    /**
     * 结束订单时的查询
     */
    private fun overOrder() {

        // Polled every 10 s through the what=1 task that setOrder2 starts with obj 1.
        HttpRequestManager.overOrder(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {

                try {
                    val obj = JSONObject(result.toString())
                    if (obj.getInt("status") == 1) {
                        val order = obj.getJSONObject("data")
                        val carId = order.getString("carId")
                        val timetype = order.getString("timetype")
                        val chargeType = order.getString("chargeType")
                        val time = order.getString("time")
                        val free = order.getString("free")
                        val over_km_money = order.getString("over_km_money")
                        val money = order.getString("money")
                    } else {
                        val msg = obj.getString("msg")
                        val code = obj.getString("code")
                        if (code == "110015") {
                            ToastUtil.showToast(this@MainActivity, msg)
                            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                            finish()
                        }
                    }
                } catch (e: Exception) {
                }

            }

            override fun onFailure(error: Any?) {

            }
        }))

    }

    /**
     * Guide flag from the profile. "0" keeps the guide overlay up, and showMask's dismiss listener
     * finishes the activity while it stays "0".
     */
    var isguide = "-1"
    /**
     * Polled every 10 s while the guide overlay is up. Once isguide is no longer "0", it closes
     * the overlay; because the flag was updated first, the dismiss listener leaves the activity
     * open.
     */
    private fun userInfo2() {
        HttpRequestManager.userInfo(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {

                try {
                    mUserInfoBean = GsonUtil.GsonToBean(result.toString(), UserInfoBean::class.java)

                    val obj = JSONObject(result.toString())
                    if (obj.getInt("status") == 1) {
                        val data = obj.getJSONObject("data")
                        isguide = data.getString("isguide")
                        if (isguide != "0") {
                            if (maskDialog.isShowing) {
                                maskDialog.dismiss()
                            }
                        }
                    }
                } catch (e: Exception) {

                }

            }

            override fun onFailure(error: Any?) {

            }
        }))
    }

    /**
     * Profile flags kept as strings from userInfo. btn_usecar reads them, and these defaults apply
     * until the first reply.
     */
    var isDeposit = "0"
    var isapprove = "0"
    var identityCard = ""
    var truename = ""
    var isAttestation = "0"
    /**
     * Loads the profile on every resume. isguide "0" locks the drawer shut, shows the guide
     * overlay and starts the userInfo2 poll. Otherwise the overlay is closed if present and
     * reserveCar restores the current order. Afterwards it stores the deposit and identity flags
     * and fills the credit score, totals, message icon and avatar.
     */
    private fun userInfo() {
        HttpRequestManager.userInfo(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {

                try {
                    mUserInfoBean = GsonUtil.GsonToBean(result.toString(), UserInfoBean::class.java)
                    val obj = JSONObject(result.toString())
                    Log.e("aa", "obj -------main----userInfo-------- " + obj.optInt("status"))
                    if (obj.getInt("status") == 1) {
                        val data = obj.getJSONObject("data")
                        isguide = data.getString("isguide")
                        // The drawer stays locked until the activity is recreated; nothing in this
                        // class unlocks it.
                        if (isguide == "0") {
                            //弹出引导层
                            (findViewById<DrawerLayout>(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                            showMask()
                            startTimer(1, 10000, 0)
                        } else {

                            //关闭引导层
                            try {
                                if (maskDialog.isShowing) {
                                    maskDialog.dismiss()
                                }
                            } catch (e: Exception) {

                            }

                            reserveCar()
                        }

                        // Stored after the guide branch, so a missing key here leaves the earlier
                        // branch's effects in place and skips the UI fill below.
                        isDeposit = data.getString("isDeposit")
                        isapprove = data.getString("isapprove")
                        identityCard = data.getString("identityCard")
                        truename = data.getString("truename")
                        isAttestation = data.getString("isAttestation")
                        val creditPoint = data.getString("creditPoint")
                        val avatar = data.getString("avatar")
                        val totalDistance = data.getString("totalDistance")
                        val totalTime = data.getString("totalTime")

                        // message "1" switches to the alternate message icon, and any other value
                        // restores the normal one.
                        if (data.getString("message") == "1") {
                            (findViewById<ImageButton>(R.id.ib_message)).setImageResource(R.mipmap.icon_message2)
                        } else {
                            (findViewById<ImageButton>(R.id.ib_message)).setImageResource(R.mipmap.icon_message)
                        }

                        (findViewById<Button>(R.id.btn_score)).text = "信用分$creditPoint"
                        (findViewById<TextView>(R.id.tv_totaldistance)).text = totalDistance
                        (findViewById<TextView>(R.id.tv_totaltime)).text = totalTime

                        val options = RequestOptions()
                        options.placeholder(R.mipmap.avatar)
                        options.error(R.mipmap.avatar)
                        options.diskCacheStrategy(DiskCacheStrategy.RESOURCE)

                        Glide.with(this@MainActivity)
                                .load(avatar)
                                .apply(options)
                                .into(findViewById<CircleImageView>(R.id.iv_avatar))
                    } else {
                        val msg = obj.getString("msg")
                        val code = obj.getString("code")
                        if (code == "110015") {
                            ToastUtil.showToast(this@MainActivity, msg)
                            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                            finish()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onFailure(error: Any?) {

            }
        }))
    }


    /**
     * Full-screen guide overlay whose fl_call1 button goes through onClick.
     */
    private fun showMask() {
        maskDialog = Dialog(this)
        maskDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        val inflater = LayoutInflater.from(this)
        val v = inflater.inflate(R.layout.dialog_mask, null)

        maskDialog.setContentView(v)
        val params = maskDialog.window!!.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        maskDialog.getWindow()!!.attributes = params
        maskDialog.getWindow()!!.getDecorView().setPadding(0, 0, 0, 0)
        val fl_call1 = v.findViewById<View>(R.id.fl_call1) as FrameLayout

        fl_call1.setOnClickListener(this)

        maskDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        maskDialog.show()

        // While isguide is "0", any dismissal, including Back through onBackPressed, finishes the
        // activity.
        maskDialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                if (isguide == "0") {
                    finish()
                }
            }
        })

    }


    //显示可以跳转的页面
    private fun showActivityDialog(messageInfo: MessageInfo) {
        // Full-screen promo showing alertImage. The close button's listener receives this dialog.
        val mDialog = Dialog(this)
        mDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        val inflater = LayoutInflater.from(this)
        val v = inflater.inflate(R.layout.dialog_activity, null)

        mDialog.setContentView(v)
        val params = mDialog.window!!.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        mDialog.getWindow()!!.attributes = params
        mDialog.getWindow()!!.getDecorView().setPadding(0, 0, 0, 0)
        val ib_item: ImageButton = v.findViewById(R.id.ib_item)
        val ib_close: ImageButton = v.findViewById(R.id.ib_close)
        val options = RequestOptions()
        options.diskCacheStrategy(DiskCacheStrategy.NONE)
        options.diskCacheStrategy(DiskCacheStrategy.RESOURCE)

        Glide.with(this)
                .load(messageInfo.alertImage)
                .apply(options)
                .into(ib_item)
        // Tapping the image closes the promo and opens ActivityActivity with type 1 and the item's
        // title and content.
        ib_item.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mDialog.dismiss()
                val intent = Intent()
                intent.setClass(this@MainActivity, ActivityActivity::class.java)
                intent.putExtra("type", 1)
                intent.putExtra("title", messageInfo.title)
                intent.putExtra("content", messageInfo.content)
                this@MainActivity.startActivity(intent)
            }
        })
        ib_close.setOnClickListener(ActivityDialogClickListener(mDialog))
        mDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        mDialog.show()
        isShowActivityDialog = true
    }

    /**
     * 拨打电话（打开系统拨号界面）
     */
    fun callPhone(phoneNum: String) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, and no call permission is involved.
        val intent = Intent(Intent.ACTION_DIAL)//开启系统拨号器
        intent.data = Uri.parse("tel:$phoneNum")
        startActivity(intent)
    }

    /**
     * Asks the server to confirm carId for the car picked in the list sheet. On success
     * DingActivity opens with carId; otherwise the msg is shown.
     */
    private fun confirmationCar(carId: String) {
        SimpleDialog.showLoadingHintDialog(this@MainActivity)
        HttpRequestManager.confirmationCar(carId, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val json = JSONObject(result.toString())
                    if (json.getInt("status") == 1) {
                        val intent = Intent()
                        intent.setClass(this@MainActivity, DingActivity::class.java)
                        intent.putExtra("carId", carId)
                        startActivity(intent)
                    } else {
                        val msg = json.getString("msg")
                        ToastUtil.showToast(this@MainActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
            }

        }))
    }


    /**
     * 底部弹出框
     */
    fun dhPopupView(lat: String, lng: String, view: View?) {
        // Bottom popup offering two external map apps to navigate from the user's map position to
        // lat and lng. view is the anchor, and null anchors it to the popup's own content view.
        val mPopupWindow = PopupWindow()
        //导航弹出框
        val contentView = layoutInflater.inflate(R.layout.map_navgation_sheet, null)
        val baidu_btn = contentView.findViewById<View>(R.id.baidu_btn) as Button
        val gaode_btn = contentView.findViewById<View>(R.id.gaode_btn) as Button
        val cancel_btn2 = contentView.findViewById<View>(R.id.cancel_btn2) as Button

        baidu_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The destination comes first and the current position second; aMap.myLocation
                // must be known when the button is tapped.
                MapUtils.baiduMap(this@MainActivity, lat, lng, aMap!!.myLocation.latitude.toString(), aMap!!.myLocation.longitude.toString())
                mPopupWindow.dismiss()

                // If the order dialog is up, its countdown is stopped and it is closed with
                // isFinished set, so leaving for navigation does not finish the activity.
                if (::orderDialog.isInitialized && orderDialog!!.isShowing) {
                    isFinished = true
                    try {
                        if (myCountDownTimer != null) {
                            myCountDownTimer!!.cancel()
                        }
                    } catch (e: Exception) {
                    }
                    orderDialog!!.dismiss()
                }

            }
        })
        gaode_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                MapUtils.gaodeMap(this@MainActivity, lat, lng, aMap!!.myLocation.latitude.toString(), aMap!!.myLocation.longitude.toString())
                mPopupWindow.dismiss()

                if (::orderDialog.isInitialized && orderDialog!!.isShowing) {
                    isFinished = true
                    try {
                        if (myCountDownTimer != null) {
                            myCountDownTimer!!.cancel()
                        }
                    } catch (e: Exception) {
                    }
                    orderDialog!!.dismiss()
                }

            }
        })
        // The cancel button's listener receives the popup so it can close it.
        cancel_btn2.setOnClickListener(DhPopupClickListener(mPopupWindow))
        mPopupWindow.setContentView(contentView)
        //设置宽高
        mPopupWindow.width = WindowManager.LayoutParams.MATCH_PARENT
        mPopupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        mPopupWindow.setBackgroundDrawable(ColorDrawable(Color.parseColor("#88323232")))
        mPopupWindow.isFocusable = true
        mPopupWindow.isOutsideTouchable = true
        mPopupWindow.update()
        mPopupWindow.isClippingEnabled = false

        // The y offset lifts the popup above any area below the visible frame. With a decor height
        // of 2000 and a visible bottom at 1880, it sits 120 pixels up.
        val rect = Rect()
        window.decorView.getWindowVisibleDisplayFrame(rect)
        val h = window.decorView.height
        if (view == null) {
            mPopupWindow.showAtLocation(contentView, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, h - rect.bottom)
        } else {
            mPopupWindow.showAtLocation(view, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, h - rect.bottom)
        }
    }

    /**
     * mHandler's answer to what=2: it asks for the running order's estimated fee and writes it
     * into tv_status_usercar. A failure leaves the last value on screen.
     */
    private fun closeRoute() {
        HttpRequestManager.closeRoute(null, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val json = JSONObject(result.toString())
                    if (json.getInt("status") == 1) {
                        val data = json.getJSONObject("data")
                        val money = data.getString("money")
                        data.getJSONObject("timeInfo").getString("time")
                        findViewById<TextView>(R.id.tv_status_usercar).setText("预计费用：" + money + "元")
                    } else {
                        json.getString("msg")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(error: Any?) {
            }
        }))
    }

    /**
     * Stores the single start and end points and asks AMapNavi for a walk route from curLat/curLng
     * to lat/lng. All four strings must parse as doubles.
     */
    fun routeSearch(lat: String, lng: String, curLat: String, curLng: String) {

        val geoPoint = NaviLatLng(curLat.toDouble(), curLng.toDouble())
        val endPoint = NaviLatLng(lat.toDouble(), lng.toDouble())
        startList.clear()
        startList.add(geoPoint)
        endList.clear()
        endList.add(endPoint)
        wayList.clear()

        // The result arrives asynchronously at onCalculateRouteSuccess(AMapCalcRouteResult), which
        // clears old routes and draws the new ones.
        mAMapNavi!!.calculateWalkRoute(geoPoint, endPoint)

    }

    /**
     * The remaining navigation, route-search and tab callbacks have empty bodies, so their events
     * change nothing on this screen.
     */
    override fun OnUpdateTrafficFacility(facilityInfo: AMapNaviTrafficFacilityInfo?) {
    }

    override fun OnUpdateTrafficFacility(facilityInfo: TrafficFacilityInfo?) {
    }

    override fun OnUpdateTrafficFacility(facilityInfos: Array<out AMapNaviTrafficFacilityInfo>?) {
    }

    override fun hideCross() {
    }

    override fun hideLaneInfo() {
    }

    override fun hideModeCross() {
    }

    override fun notifyParallelRoad(p0: Int) {
    }

    override fun onArriveDestination() {
    }

    override fun onArrivedWayPoint(p0: Int) {
    }

    override fun onBusRouteSearched(p0: BusRouteResult?, p1: Int) {
    }

    override fun onCalculateRouteFailure(p0: Int) {
    }

    override fun onCalculateRouteFailure(p0: AMapCalcRouteResult?) {
    }

    /**
     * This IntArray form of the success callback does nothing; route drawing happens in the
     * AMapCalcRouteResult overload.
     */
    override fun onCalculateRouteSuccess(p0: IntArray?) {
    }

    override fun onDriveRouteSearched(p0: DriveRouteResult?, p1: Int) {
    }

    override fun onEndEmulatorNavi() {
    }

    override fun onGetNavigationText(p0: Int, p1: String?) {
    }

    override fun onGetNavigationText(p0: String?) {
    }

    override fun onGpsOpenStatus(p0: Boolean) {
    }

    override fun onInitNaviFailure() {
    }

    override fun onInitNaviSuccess() {
    }

    override fun onLocationChange(p0: AMapNaviLocation?) {
    }

    override fun onNaviInfoUpdate(p0: NaviInfo?) {
    }

    override fun onNaviInfoUpdated(p0: AMapNaviInfo?) {
    }

    override fun onNaviRouteNotify(p0: AMapNaviRouteNotifyData?) {
    }

    override fun onPlayRing(p0: Int) {
    }

    override fun onReCalculateRouteForTrafficJam() {
    }

    override fun onReCalculateRouteForYaw() {
    }

    override fun onRideRouteSearched(p0: RideRouteResult?, p1: Int) {
    }

    override fun onServiceAreaUpdate(p0: Array<out AMapServiceAreaInfo>?) {
    }

    override fun onStartNavi(p0: Int) {
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTrafficStatusUpdate() {
    }

    override fun showCross(p0: AMapNaviCross?) {
    }

    override fun showLaneInfo(p0: AMapLaneInfo?) {
    }

    override fun showLaneInfo(p0: Array<out AMapLaneInfo>?, p1: ByteArray?, p2: ByteArray?) {
    }

    override fun showModeCross(p0: AMapModelCross?) {
    }

    override fun updateAimlessModeCongestionInfo(p0: AimLessModeCongestionInfo?) {
    }

    override fun updateAimlessModeStatistics(p0: AimLessModeStat?) {
    }

    override fun updateCameraInfo(p0: Array<out AMapNaviCameraInfo>?) {
    }

    override fun updateIntervalCameraInfo(p0: AMapNaviCameraInfo?, p1: AMapNaviCameraInfo?, p2: Int) {
    }

}
