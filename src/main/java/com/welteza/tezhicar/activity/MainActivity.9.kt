package com.welteza.tezhicar.activity

import android.app.Dialog
import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v4.widget.DrawerLayout
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.LocationSource
import com.amap.api.navi.AMapNaviListener
import com.amap.api.services.route.RouteSearch
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.MessageInfo
import com.welteza.tezhicar.bean.UserInfoBean
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.GsonUtil
import com.welteza.tezhicar.util.ToastUtil
import de.hdodenhof.circleimageview.CircleImageView
import org.json.JSONObject

/**
 * This screen handles map location, navigation and route search callbacks itself. Every server
 * action below follows one reply shape: status 1 means success, otherwise "msg" and "code" are
 * read.
 */
class MainActivity : CheckPermissionsActivity(), LocationSource, AMapLocationListener,
        View.OnClickListener, TabLayout.OnTabSelectedListener, AMapNaviListener,
        RouteSearch.OnRouteSearchListener{
    private var aMap: AMap? = null

    private var mUserInfoBean: UserInfoBean? = null

    lateinit var maskDialog: Dialog

    //清空地图上的车辆和停车点marker
    fun clearMarkers() {
        // aMap must be set before this is called, or !! throws. Only markers whose object equals
        // "marker_car" or "marker_parking" are removed; all others stay on the map.
        val markerlist = aMap!!.mapScreenMarkers
        for (i in markerlist.indices) {
            val str = markerlist[i].`object`
            if (str != null) {
                if (markerlist[i].`object` == "marker_car" || markerlist[i].`object` == "marker_parking") {
                    markerlist[i].remove()
                }
            }
            // This hide runs inside the loop. If mapScreenMarkers is empty, fl_parking keeps its
            // current visibility.
            val fllayout = findViewById<FrameLayout>(R.id.fl_parking)
            fllayout.visibility = View.GONE
        }
    }

    fun setGeniusIcon2(url: String): View {

        // The view is inflated with a null parent, so root layout params from layout_marker are
        // not applied.
        val view = View.inflate(this, R.layout.layout_marker, null)
        val iv_marker = view.findViewById(R.id.iv_marker) as ImageView

        //加载图片库
        val options = RequestOptions()
        // The placeholder is the drawable already set in the layout, so the marker keeps its
        // default icon until the load finishes. On error it falls back to R.mipmap.avatar.
        options.placeholder(iv_marker.drawable)
        options.error(R.mipmap.avatar)
        // RESOURCE caches the decoded, transformed image on disk, not the original download.
        options.diskCacheStrategy(DiskCacheStrategy.RESOURCE)

        // Glide loads asynchronously. The view is returned before the image arrives, so a caller
        // that snapshots it right away sees the placeholder.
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

    private fun getCarType() {

        HttpRequestManager.getCarType(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {

                try {
                    val obj = JSONObject(result.toString())
                    if (obj.getInt("status") == 1) {

                        val array = obj.getJSONArray("data")
                        if (array.length() > 0) {
                            // carTypeList is cleared here, but tabs are appended to the TabLayout
                            // without removing existing ones. If the array is empty, neither the
                            // list nor the tabs change.
                            carTypeList.clear()
                            if (array.length() > 0) {
                                var i = 0
                                val len = array.length() - 1
                                // This walks indices 0 through len inclusive. The break at i ==
                                // len ends the loop before i++ would run past the last entry.
                                while (i <= len) {

                                    val mCar = array.get(i) as JSONObject
                                    val mceshi = MessageInfo.Builder()
                                            .id(mCar.getString("id"))
                                            .title(mCar.getString("title"))
                                            .build()
                                    carTypeList.add(mceshi)

                                    val tab = findViewById<TabLayout>(R.id.tablayout).newTab()
                                    tab.setText(mCar.getString("title"))
                                    tab.tag = mCar.getString("id")
                                    // Tabs are added unselected. The explicit select() below then
                                    // fires the tab-selected callback once, for tab 0.
                                    findViewById<TabLayout>(R.id.tablayout).addTab(tab, false)
                                    if (i == len) {
                                        break
                                    }
                                    i++
                                }
                            }
                            // This is only reached when the array is non-empty, so tab 0 exists at
                            // this point.
                            val tab = findViewById<TabLayout>(R.id.tablayout).getTabAt(0)
                            tab!!.select()
                        }

                    } else {
                        val msg = obj.getString("msg")
                        val code = obj.getString("code")
                        // Code 110015 sends the user to LoginActivity and finishes this activity.
                        // In this method every other non-success code is ignored without a
                        // message.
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

            // A transport failure produces no toast, dialog or state change. Only onSuccess
            // updates the UI.
            override fun onFailure(error: Any?) {

            }
        }))
    }

    private fun whistle(carId: String) {

        HttpRequestManager.whistle(carId, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {

                // A missing "status", "msg" or "code" key makes getString/getInt throw. Such a
                // parse failure is reported with the same no-network toast as a bad body.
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

    private fun cancelReserve(carId: String) {

        HttpRequestManager.cancelReserve(carId, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {

                try {
                    val obj = JSONObject(result.toString())
                    if (obj.getInt("status") == 1) {
                        // Both dialogs are null-checked and checked for isShowing, so a cancel
                        // reply that arrives after either dialog has closed does nothing to it.
                        if (mCancelReservationDialog != null && mCancelReservationDialog!!.isShowing) {
                            mCancelReservationDialog!!.dismiss()
                        }
                        if (orderDialog != null && orderDialog!!.isShowing) {
                            // The order is: mark finished, stop the timer, then dismiss the
                            // dialog. The timer cancel has its own try, so a failure there still
                            // lets the dialog close.
                            this@MainActivity.setFinished(true)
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

    private fun branch(carId: String) {

        HttpRequestManager.branch(carId, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {

                try {
                    val obj = JSONObject(result.toString())
                    if (obj.getInt("status") == 1) {

                        val msg = obj.getString("msg")
                        // On success the under-way view is switched to ROUTE mode, and any
                        // existing mTarget marker is removed and cleared so it is not drawn twice.
                        updateUnderWayView(aMap, "0000", E_NAVI_LAUNCH_MODE.ROUTE)
                        ToastUtil.showToast(this@MainActivity, msg)

                        // This uses the stored mCarId, not the carId argument. If mCarId is null,
                        // the throw lands in the catch below and shows the no-network toast, even
                        // though the server accepted the request.
                        glint(mCarId!!)
                        if (mTarget != null) {
                            mTarget!!.remove()
                            mTarget = null
                        }
                    } else {
                        val msg = obj.getString("msg")
                        val code = obj.getString("code")
                        if (code == "110015") {
                            ToastUtil.showToast(this@MainActivity, msg)
                            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                            finish()
                        } else if (code == "1201") {
                            ToastUtil.showToast(this@MainActivity, msg)
                            setFinished(false)
                            // 8 * 1000 gives 8000 ms in total, ticking every 1000 ms, so about 8
                            // ticks. setFinished(false) runs before start().
                            myCountDownTimer = MyCountDownTimer(8 * 1000.toLong(), 1000)
                            myCountDownTimer!!.start()
                            (findViewById<View>(R.id.tv_text) as TextView).text = "车辆正在被其他用户使用..."
                            (findViewById<View>(R.id.tv_text2) as TextView).visibility = View.VISIBLE
                            showLoadingDialog(this@MainActivity, findViewById(R.id.app_layout))

                        } else if (code == "1202") {
                            ToastUtil.showToast(this@MainActivity, msg)
                            setFinished(false)
                            myCountDownTimer = MyCountDownTimer(8 * 1000.toLong(), 1000)
                            myCountDownTimer!!.start()
                            (findViewById<View>(R.id.tv_text) as TextView).text = "车辆正在长时间无操作，挪车中..."
                            (findViewById<View>(R.id.tv_text2) as TextView).visibility = View.VISIBLE
                            showLoadingDialog(this@MainActivity, findViewById(R.id.app_layout))
                        } else {
                            // Unlike codes 1201 and 1202, tv_text is not set here, so the loading
                            // dialog shows whatever text it last had, and tv_text2 keeps its
                            // earlier visibility.
                            ToastUtil.showToast(this@MainActivity, msg)
                            setFinished(false)
                            myCountDownTimer = MyCountDownTimer(8 * 1000.toLong(), 1000)
                            myCountDownTimer!!.start()
                            showLoadingDialog(this@MainActivity, findViewById(R.id.app_layout))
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

        HttpRequestManager.overOrder(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {

                try {
                    val obj = JSONObject(result.toString())
                    if (obj.getInt("status") == 1) {
                        // Each getString here throws if its field is absent. The catch below
                        // discards it without logging or a toast.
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
     * This stays "-1" until the first user-info reply assigns the server value.
     */
    var isguide = "-1"
    private fun userInfo2() {
        HttpRequestManager.userInfo(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {

                try {
                    // The bean is replaced before the status is checked, so a reply with status
                    // other than 1 still overwrites mUserInfoBean.
                    mUserInfoBean = GsonUtil.GsonToBean(result.toString(), UserInfoBean::class.java)

                    val obj = JSONObject(result.toString())
                    if (obj.getInt("status") == 1) {
                        val data = obj.getJSONObject("data")
                        isguide = data.getString("isguide")
                        if (isguide != "0") {
                            // maskDialog is lateinit. If it was never assigned, this throws and
                            // the outer catch swallows it silently.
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
     * These defaults hold until userInfo() gets a status 1 reply. A failed or unparsed reply
     * leaves them as they are.
     */
    var isDeposit = "0"
    var isapprove = "0"
    var identityCard = ""
    var truename = ""
    var isAttestation = "0"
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
                        // When isguide is "0", the drawer is locked closed and the mask is shown.
                        // Any other value closes the mask and goes on to reserveCar().
                        if (isguide == "0") {
                            //弹出引导层
                            (findViewById<DrawerLayout>(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                            showMask()
                            startTimer(1, 10000, 0)
                        } else {

                            //关闭引导层
                            try {
                                // This is wrapped separately so an unassigned maskDialog cannot
                                // stop reserveCar() from running.
                                if (maskDialog.isShowing) {
                                    maskDialog.dismiss()
                                }
                            } catch (e: Exception) {

                            }

                            reserveCar()
                        }

                        // These fields are read only after the guide branch has run, so a missing
                        // key here throws after the mask or reserveCar() has already happened, and
                        // the avatar and stats below are left unchanged.
                        isDeposit = data.getString("isDeposit")
                        isapprove = data.getString("isapprove")
                        identityCard = data.getString("identityCard")
                        truename = data.getString("truename")
                        isAttestation = data.getString("isAttestation")
                        val creditPoint = data.getString("creditPoint")
                        val avatar = data.getString("avatar")
                        val totalDistance = data.getString("totalDistance")
                        val totalTime = data.getString("totalTime")

                        // A "message" value of "1" shows icon_message2. Any other value shows
                        // icon_message.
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
                        // This avatar uses R.mipmap.avatar both while loading and on failure. An
                        // empty or broken URL therefore shows the default avatar.
                        options.diskCacheStrategy(DiskCacheStrategy.RESOURCE)

                        Glide.with(this@MainActivity)
                                .load(avatar)
                                .apply(options)
                                .into(findViewById<CircleImageView>(R.id.iv_avatar) as ImageView)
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

}
