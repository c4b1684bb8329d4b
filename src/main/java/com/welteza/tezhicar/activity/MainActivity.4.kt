package com.welteza.tezhicar.activity

import android.app.Dialog
import android.content.Intent
import android.support.design.widget.TabLayout
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.LocationSource
import com.amap.api.navi.AMapNaviListener
import com.amap.api.services.route.RouteSearch
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.welteza.tezhicar.R
import com.welteza.tezhicar.adapter.CarListAdapter
import com.welteza.tezhicar.bean.Car
import com.welteza.tezhicar.util.CommonUtils
import java.util.ArrayList

class MainActivity : CheckPermissionsActivity(), LocationSource, AMapLocationListener,
        View.OnClickListener, TabLayout.OnTabSelectedListener, AMapNaviListener, RouteSearch.OnRouteSearchListener {

    lateinit var lv_carlist: ListView                                           //车辆列表
    lateinit var carlistDialog: Dialog                                          //车辆选择dialog
    lateinit var orderDialog: Dialog
    private var carList = ArrayList<Car>()
    /**
     * Must be assigned before showUserCarDialog runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mStatusCar: Car                                                //保存车辆信息
    lateinit var adapter: CarListAdapter                                        //车辆列表适配器

    lateinit var tv_time: TextView

    var singleCarList:ArrayList<Car> = ArrayList()

    private fun showUserCarDialog() {
        val fl_usecar = findViewById<FrameLayout>(R.id.fl_usecar)
        fl_usecar.visibility = View.VISIBLE

        val btn_usecar = findViewById<Button>(R.id.btn_usecar)
        btn_usecar.visibility = View.GONE

        val btn_book_car = findViewById<Button>(R.id.btn_book_car)
        btn_book_car.visibility = View.GONE

        val tv_carnum_usercar = findViewById<TextView>(R.id.tv_carnum_usercar)
        tv_carnum_usercar.text = mStatusCar.carNumber + "（" + mStatusCar.carStyle + "）"

        val tv_renewal_usercar = findViewById<TextView>(R.id.tv_renewal_usercar)
        tv_renewal_usercar.text = "续航约" + mStatusCar.renewal + "公里"

        val tv_battery_usercar = findViewById<TextView>(R.id.tv_battery_usercar)
        tv_battery_usercar.text = "电量" + mStatusCar.battery + "%"

        val tv_car_type_usercar = findViewById<TextView>(R.id.tv_car_type_usercar)
        tv_car_type_usercar.text = mStatusCar.car_type

        // Only charge types "1" and "5" take this branch; any other value must be a numeric
        // string, since the else branch calls toInt() and a non-numeric value throws
        // NumberFormatException.
        if (mStatusCar.chargeType.equals("1") || mStatusCar.chargeType.equals("5")) {        //时长/里程
            Log.e("aa", "System.currentTimeMillis() % 1000 -------------- " + System.currentTimeMillis() / 1000)
            Log.e("aa", "mStatusCar.starttime.toLong() -------------- " + mStatusCar.starttime.toLong())
            val tv_title_usercar = findViewById<TextView>(R.id.tv_title_usercar)
            // starttime is treated as epoch seconds, e.g. now 1700000600 s minus starttime
            // 1700000000 gives 600 s of use passed to secondToTime.
            tv_title_usercar.text = "使用时长：" + CommonUtils.secondToTime(System.currentTimeMillis() / 1000 - mStatusCar.starttime.toLong())

            val tv_status_usercar = findViewById<TextView>(R.id.tv_status_usercar)
            tv_status_usercar.text = "预计费用：" + mStatusCar.money + "元"

            val tv_fee_type_usercar = findViewById<TextView>(R.id.tv_fee_type_usercar)
            tv_fee_type_usercar.text = "收费方式：时间+公里"

            // The flag keeps repeated calls from starting the refresh timers a second time.
            if (!isTimerRun) {
                refreshUserCar()//显示预计费用
                isTimerRun = true
            }
        } else {
            val tv_status_usercar = findViewById<TextView>(R.id.tv_status_usercar)
            tv_status_usercar.text = ""

            val tv_fee_type_usercar = findViewById<TextView>(R.id.tv_fee_type_usercar)
            tv_fee_type_usercar.text = "起止时间：" + mStatusCar.time

            // Only 2, 3 and 4 set a title; any other number leaves the previous title text in
            // place.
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
        Glide.with(this)
                .load(mStatusCar.img)
                .apply(options)
                .into(findViewById<ImageView>(R.id.ib_car_usercar))

        // setOnClickListener replaces any earlier listener, so calling this method again does not
        // stack duplicate handlers.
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

        findViewById<ImageButton>(R.id.ib_parking_fee_usercar).setOnClickListener {//停车费
            val intent = Intent(this, ParkFeeActivity::class.java)
            // ParkFeeActivity reads the route under the key "routeId".
            intent.putExtra("routeId", mStatusCar.routeId)
            startActivity(intent)
        }

        findViewById<ImageButton>(R.id.ib_network_usercar).setOnClickListener {//网点
            branch(mStatusCar.id)
        }
    }

    /**
     * Set to true once refreshUserCar has started the timers; nothing in this class sets it back
     * to false.
     */
    private var isTimerRun = false
    private fun refreshUserCar() {
        // Two separate timers, one for the fee (10000) and one for the elapsed-time display
        // (1000).
        startTimerUseCar(1, 10000)
        startRefreshTime(1, 1000)
    }

    private fun showCarListDialog() {
        // Each call builds a new Dialog and replaces carlistDialog and adapter; the earlier dialog
        // is no longer referenced here.
        carlistDialog = Dialog(this)
        var window = carlistDialog.window//得到Dialog的Window对象
        // requestFeature must come before setContentView, otherwise Android throws
        // AndroidRuntimeException.
        window.requestFeature(Window.FEATURE_NO_TITLE)//去掉Dialog标题
        val containView = LayoutInflater.from(this).inflate(R.layout.dialog_carlist, null)//获得自定义对话框布局
        carlistDialog.setContentView(containView)

        // The cast fails with an exception if dialog_carlist has no lv_carlist view.
        lv_carlist = containView?.findViewById<View>(R.id.lv_carlist) as ListView
        adapter = CarListAdapter(this, carList, mListener2)
        lv_carlist.adapter = adapter
        adapter.notifyDataSetChanged()

        // The attributes copy must be set back on the window for the width change to take effect.
        var wl = carlistDialog.window.attributes
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT//调整dialog的显示大小
        carlistDialog.window.attributes = wl
        carlistDialog.window.setGravity(Gravity.BOTTOM)//将对话框显示在底部
        // Clearing the decor padding lets MATCH_PARENT reach the screen edges.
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
        // Same layout as showCarListDialog, but backed by singleCarList and mListener3 instead of
        // carList and mListener2.
        adapter = CarListAdapter(this, singleCarList, mListener3)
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
}
