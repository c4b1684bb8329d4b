package com.welteza.tezhicar.activity

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.CountDownTimer
import android.support.design.widget.TabLayout
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.LocationSource
import com.amap.api.navi.AMapNaviListener
import com.amap.api.services.route.RouteSearch
import com.welteza.tezhicar.R
import com.welteza.tezhicar.app.MyApp
import com.welteza.tezhicar.bean.Car
import com.welteza.tezhicar.bean.MessageInfo
import com.welteza.tezhicar.dialog.SimpleDialog
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.ToastUtil
import org.json.JSONObject

class MainActivity : CheckPermissionsActivity(), LocationSource,
        AMapLocationListener, View.OnClickListener,
        TabLayout.OnTabSelectedListener, AMapNaviListener,
        RouteSearch.OnRouteSearchListener {

    private var aMap: AMap? = null
    lateinit var orderDialog: Dialog
    lateinit var mStatusCar: Car
    lateinit var tv_time: TextView
    /**
     * True means the order dialog was closed by the code rather than the user, so the activity
     * must stay open.
     */
    var isFinished: Boolean = false

    private fun takeCar(car: Car) {
        SimpleDialog.showLoadingHintDialog(this)
        HttpRequestManager.takeCar(car.id, car.chargeType, car.lat, car.lng, car.maintenancefee, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val jsonObject = JSONObject(result.toString())
                    if (jsonObject.getInt("status") == 1) {

                        // orderDialog is lateinit, so reading it before showOrderDialog has run
                        // throws; this catch absorbs that along with dismiss errors.
                        try {
                            if (pickcarDialog?.isShowing == true) {
                                pickcarDialog?.dismiss()
                            }
                            if (orderDialog != null && orderDialog!!.isShowing()) {
                                // Set before dismiss so the dismiss listener sees true and keeps
                                // the activity open after a successful pick-up.
                                isFinished = true
                                orderDialog!!.dismiss()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // Charge types other than "2", "3" and "4" always reserve; those three
                        // reserve only when the car status is "3", otherwise the raw response JSON
                        // goes to PayActivity.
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
                        // Code "110015" sends the user to LoginActivity and closes this screen;
                        // other failures only show the message.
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

            // A network failure only hides the loading dialog and shows no message.
            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
            }
        }))
    }
    lateinit var myCountDownTimer: MyCountDownTimer

    private fun showOrderDialog(car: Car, renewal: String) {
        orderDialog = Dialog(this@MainActivity)
        // requestFeature must run before setContentView, or Android throws.
        orderDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dialog_order, null)
        orderDialog.setContentView(view)
        orderDialog.setCanceledOnTouchOutside(false)
        // Full width, bottom gravity, zero decor padding and the transparent background below make
        // the dialog a full-width bottom sheet.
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

        ib_order_dh.setOnClickListener {
            // Navigation uses mStatusCar's coordinates, not the car passed in.
            dhPopupView(mStatusCar.lat, mStatusCar.lng, ib_order_dh) }




        // renewal must be a numeric string of seconds; toInt and toLong throw otherwise.
        tv_time.text=setTime(renewal.toInt())
        // Seconds become milliseconds, ticking once a second; for example, "90" counts down 90000
        // ms.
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


        val window = orderDialog.window
        window.setBackgroundDrawableResource(android.R.color.transparent)
        orderDialog.show()
         myCountDownTimer.start()
        // Reset on every new order dialog so a later manual dismissal finishes the activity again.
        isFinished = false
        orderDialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                try {
                    // Stops ticks after the dialog closes; otherwise onFinish would dismiss it
                    // again.
                    if (myCountDownTimer != null) {
                        myCountDownTimer!!.cancel()
                    }
                } catch (e: Exception) {
                }
                try {
                    // The car list dialog is closed together with the order dialog.
                    if (carlistDialog?.isShowing == true) {
                        carlistDialog?.dismiss()
                    }
                } catch (e: Exception) {
                }
                // Closing the dialog any other way, such as back or a cancel, finishes the
                // activity; only pick-up success and the timer's onFinish set isFinished first.
                if (!isFinished) {
                    finish()
                }
            }

        })
    }

    /**
     * Formats seconds as mm:ss, for example 5 → "00:05" and 75 → "01:15"; 3600 or more returns an
     * empty string.
     */
    fun setTime(value: Int): String {
        var time = ""
        if (value < 10) {
            time = "00:0" + value
        } else if (value < 60) {
            time = "00:" + value
        } else if (value < 3600) {
            val minute = value / 60
            val temp = value - minute * 60
            if (minute < 10) {
                if (temp < 10) {
                    time = "0" + minute + ":0" + temp
                } else {
                    time = "0" + minute + ":" + temp
                }

            } else {
                if (temp < 10) {
                    time = minute.toString() + ":0" + temp
                } else {
                    time = minute.toString() + ":" + temp
                }
            }
        }
        return time
    }



    /**
     * Inner so it can update tv_time and dismiss orderDialog of this activity.
     */
    inner class MyCountDownTimer( millisInFuture:Long,countDownInterval:Long): CountDownTimer(millisInFuture,countDownInterval) {
         override fun onTick(millisUntilFinished: Long) {
             // Integer division truncates, so 59400 ms remaining shows "00:59".
             tv_time.text = setTime((millisUntilFinished / 1000 ).toInt())
        }

        override fun onFinish() {
            // Marks the dismissal as code-driven so the listener does not finish the activity when
            // time runs out.
            isFinished = true
            orderDialog.dismiss()

        }


    }

    private fun activity(){
        // Cleared before the request, whatever its result.
        MyApp.isLogin = false
        HttpRequestManager.activity("1", ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val jsonobject = JSONObject(result.toString())
                    if (jsonobject.getInt("status") == 1) {
                        val info = jsonobject.getJSONArray("data")
                        val list = ArrayList<MessageInfo>()
                        if (info.length() > 0) {
                            for (i: Int in 0..info.length()-1){
                                val user = info[i] as JSONObject
                                val messageInfo = MessageInfo.Builder()
                                        .id(user.getString("id"))
                                        .title(user.getString("title"))
                                        .content(user.getString("content"))
                                        .alertImage(user.getString("alertImage"))
                                        .build()
                                list.add(messageInfo)  //info 数据
                            }
                            // Every entry is parsed, but only the first is shown; an empty data
                            // array shows nothing.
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

    private fun giveBackCar() {
        // Requires aMap to be set and to have a location fix; either being null throws here,
        // before any request is sent.
        val latitude = aMap!!.myLocation.latitude.toString() + ""
        val longitude = aMap!!.myLocation.longitude.toString() + ""
        SimpleDialog.showLoadingHintDialog(this)
        HttpRequestManager.giveBackCar(mStatusCar.id, latitude, longitude, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    Log.e(MainActivity::class.java.simpleName, "result ----giveBackCar------- $result")
                    val jsonObject = JSONObject(result.toString())
                    if (jsonObject.getInt("status") == 1) {

                        // On a successful return the use-car frame is shown and both car buttons
                        // are hidden before EndTripActivity opens.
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

}
