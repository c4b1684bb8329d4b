package com.welteza.tezhicar.activity

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.CountDownTimer
import android.support.design.widget.TabLayout
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.TextView
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.LocationSource
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.AMapNaviListener
import com.amap.api.navi.model.AMapCalcRouteResult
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
import com.amap.api.navi.model.NaviLatLng
import com.amap.api.services.route.BusRouteResult
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RideRouteResult
import com.amap.api.services.route.RouteSearch
import com.autonavi.tbt.TrafficFacilityInfo
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.MessageInfo
import com.welteza.tezhicar.dialog.SimpleDialog
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.MapUtils
import com.welteza.tezhicar.util.ToastUtil
import org.json.JSONObject

class MainActivity : CheckPermissionsActivity() , LocationSource, AMapLocationListener, View.OnClickListener, TabLayout.OnTabSelectedListener, AMapNaviListener, RouteSearch.OnRouteSearchListener {

    private var aMap: AMap? = null
    var mAMapNavi: AMapNavi? = null

    private var wayList = java.util.ArrayList<NaviLatLng>()
    private var endList = java.util.ArrayList<NaviLatLng>()
    private var startList = java.util.ArrayList<NaviLatLng>()

    var isShowActivityDialog = false
    lateinit var maskDialog: Dialog

    private fun showMask() {
        // Each call builds a fresh Dialog and replaces maskDialog. Because the field is lateinit,
        // reading it before the first showMask throws UninitializedPropertyAccessException.
        maskDialog = Dialog(this)
        // requestFeature has to run before setContentView, or the window throws an
        // AndroidRuntimeException.
        maskDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        val inflater = LayoutInflater.from(this)
        val v = inflater.inflate(R.layout.dialog_mask, null)

        maskDialog.setContentView(v)
        val dialogWindow = maskDialog.window
        val params = dialogWindow!!.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        // Writing the attributes back is what applies the full-screen size. Clearing the decor
        // padding lets the layout reach the screen edges.
        maskDialog.getWindow()!!.attributes = params
        maskDialog.getWindow()!!.getDecorView().setPadding(0, 0, 0, 0)
        val fl_call1 = v.findViewById<View>(R.id.fl_call1) as FrameLayout

        // Taps on fl_call1 are routed to this activity's onClick.
        fl_call1.setOnClickListener(this)

        maskDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        maskDialog.show()

        maskDialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                // Dismissing the mask finishes this activity when isguide equals "0". Any other
                // value leaves the screen open.
                if (isguide == "0") {
                    finish()
                }
            }
        })

    }


    //显示可以跳转的页面
    private fun showActivityDialog(messageInfo: MessageInfo) {
        val mDialog = Dialog(this)
        mDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        val inflater = LayoutInflater.from(this)
        val v = inflater.inflate(R.layout.dialog_activity, null)

        mDialog.setContentView(v)
        val dialogWindow = mDialog.window
        val params = dialogWindow!!.attributes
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
        ib_item.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The dialog is dismissed before ActivityActivity starts, which receives type 1
                // plus the message title and content.
                mDialog.dismiss()
                val intent1 = Intent()
                intent1.setClass(this@MainActivity, ActivityActivity::class.java)
                intent1.putExtra("type", 1)
                intent1.putExtra("title", messageInfo.title)
                intent1.putExtra("content", messageInfo.content)
                this@MainActivity.startActivity(intent1)
            }
        })
        ib_close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mDialog.dismiss()
            }
        })
        mDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        mDialog.show()
        // The flag is set only after show(). Closing the dialog does not clear it.
        isShowActivityDialog = true
    }

    /**
     * 拨打电话（打开系统拨号界面）
     */
    fun callPhone(phoneNum: String) {
        val intent = Intent(Intent.ACTION_DIAL)//开启系统拨号器
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call
        // itself.
        val data = Uri.parse("tel:$phoneNum")
        intent.data = data
        startActivity(intent)
    }

    private fun confirmationCar(carId: String) {
        // The loading hint is cancelled on both the success and failure paths, so it cannot stay
        // on screen after the request ends.
        SimpleDialog.showLoadingHintDialog(this@MainActivity)
        HttpRequestManager.confirmationCar(carId, ResultCallback(object : ResponseListener<Any> {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val json = JSONObject(result.toString())
                    // Only status 1 opens DingActivity with the car id. Any other status toasts
                    // the server's msg. A body that is not JSON or lacks these keys throws, and
                    // the catch below only prints it.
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
        val mPopupWindow = PopupWindow()
        //导航弹出框
        val contentView = layoutInflater.inflate(R.layout.map_navgation_sheet, null)
        val baidu_btn = contentView.findViewById<View>(R.id.baidu_btn) as Button
        val gaode_btn = contentView.findViewById<View>(R.id.gaode_btn) as Button
        val cancel_btn2 = contentView.findViewById<View>(R.id.cancel_btn2) as Button

        baidu_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The current position is read at click time, so aMap must be set and already have
                // a location fix.
                MapUtils.baiduMap(this@MainActivity, lat, lng, aMap!!.myLocation.latitude.toString() + "", aMap!!.myLocation.longitude.toString() + "")
                mPopupWindow.dismiss()

                // If the order dialog is open, choosing a map app marks it finished, stops the
                // countdown and closes the dialog. The timer therefore never reaches its own
                // dismiss.
                if (orderDialog != null && orderDialog!!.isShowing) {
                    setFinished(true)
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
                MapUtils.gaodeMap(this@MainActivity, lat, lng, aMap!!.myLocation.latitude.toString() + "", aMap!!.myLocation.longitude.toString() + "")
                mPopupWindow.dismiss()

                if (orderDialog != null && orderDialog!!.isShowing) {
                    setFinished(true)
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
        cancel_btn2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mPopupWindow.dismiss()
            }
        })
        mPopupWindow.setContentView(contentView)
        //设置宽高
        mPopupWindow.width = WindowManager.LayoutParams.MATCH_PARENT
        mPopupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        mPopupWindow.setBackgroundDrawable(ColorDrawable(Color.parseColor("#88323232")))
        mPopupWindow.isFocusable = true
        mPopupWindow.isOutsideTouchable = true
        mPopupWindow.update()
        // With clipping off, the popup may extend past the screen bounds.
        mPopupWindow.isClippingEnabled = false

        // The y offset lifts the popup above whatever hides the bottom of the decor view. For
        // example, a decor height of 1920 with a visible bottom of 1794 shows it 126 px up.
        val rect = Rect()
        window.decorView.getWindowVisibleDisplayFrame(rect)
        val h = window.decorView.height
        // The anchor is used only to find a window. When no view is given, the popup's own content
        // view is passed instead.
        if (view == null) {
            mPopupWindow.showAtLocation(contentView, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, h - rect.bottom)
        } else {
            mPopupWindow.showAtLocation(view, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, h - rect.bottom)
        }
    }

    private fun closeRoute() {
        // On success, the estimated fee is written into tv_status_usercar.
        HttpRequestManager.closeRoute(null, ResultCallback(object : ResponseListener<Any> {
            override fun onSuccess(result: Any?) {
                try {
                    val json = JSONObject(result.toString())
                    if (json.getInt("status") == 1) {
                        val data = json.getJSONObject("data")
                        val money = data.getString("money")
                        // Reading timeInfo.time throws when either key is missing, so the fee text
                        // is set only when both exist.
                        data.getJSONObject("timeInfo").getString("time")
                        findViewById<TextView>(R.id.tv_status_usercar).setText("预计费用：" + money + "元")
                    } else {
                        json.getString("msg")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // A failed request leaves the fee text unchanged.
            override fun onFailure(error: Any?) {
            }
        }))
    }

    fun routeSearch(lat: String, lng: String, curLat: String, curLng: String) {

        // Both coordinates are parsed before any list changes, so a non-numeric string throws
        // NumberFormatException and leaves the lists untouched.
        val geoPoint = NaviLatLng(curLat.toDouble(), curLng.toDouble())
        val endPoint = NaviLatLng(lat.toDouble(), lng.toDouble())
        // The lists end up with exactly one start, one end and no waypoints.
        startList.clear()
        startList.add(geoPoint)
        endList.clear()
        endList.add(endPoint)
        wayList.clear()

        // The walking route is calculated asynchronously, and its result arrives through the
        // onCalculateRoute callbacks below.
        mAMapNavi!!.calculateWalkRoute(geoPoint, endPoint)

    }

    /**
     * These empty overrides only satisfy AMapNaviListener, RouteSearch.OnRouteSearchListener and
     * TabLayout.OnTabSelectedListener, so these events are ignored.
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

    /**
     * Counts down while orderDialog is showing. When it expires, the order is marked finished and
     * the dialog closed, so orderDialog must not be null by then.
     */
    inner class MyCountDownTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onFinish() {
            setFinished(true)
            orderDialog!!.dismiss()
        }

        override fun onTick(millisUntilFinished: Long) {
            // Remaining time is shown in whole seconds, rounded down. For example, 59,500 ms
            // displays as 59.
            tv_time.setText(setTime((millisUntilFinished / 1000).toInt()))
        }
    }
}
