/*
 * Shows the bill for a finished trip, lets the user choose a coupon and a payment method, and pays
 * by wallet balance, WeChat or Alipay before starting HuangActivity with the car id. onCreate asks
 * the server for the bill through closeRoute and loads the wallet balance; onResume starts a timer
 * that posts REFRESH to mHandler every 10 seconds, which fetches the bill again through
 * refreshRoute, and onPause stops it. closeRoute and refreshRoute both fill shared state
 * (chargeType, total, carId, maintenancefee, mCouponList, clickPos) that the payment requests read
 * later. Every payment path ends in openLockScreen: balance payment directly, Alipay through
 * mHandler's SDK_PAY_FLAG message, and WeChat through the ACTION_WECHAT_PAY broadcast. If payment
 * finishes before carId is known, the paid flag makes the next successful refresh finish the job.
 */
package com.welteza.tezhicar.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast

import com.alipay.sdk.app.PayTask
import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.Coupon
import com.welteza.tezhicar.dialog.SimpleDialog
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.AuthResult
import com.welteza.tezhicar.util.CommonUtils
import com.welteza.tezhicar.util.ConstantUtil
import com.welteza.tezhicar.util.PayResult
import com.welteza.tezhicar.util.ToastUtil
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.fenvetia.cul.adapter.CouponPopAdapter

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_end_trip.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements View.OnClickListener only for the three payment-method image buttons; the coupon and
 * pay buttons get their own anonymous listeners in onCreate.
 */
class EndTripActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * The popup, its view, list and adapter are built once, on the first showPopWindow call, and
     * reused after that; the adapter is given mCouponList itself.
     */
    private var typeAdapter: CouponPopAdapter? = null
    private var typeListview: ListView? = null
    private var popupWindow: PopupWindow? = null
    private var view: View? = null
    /**
     * Both are null whenever no refresh timer is running: startTimer sets them and onPause cancels
     * and clears them.
     */
    var mTimerTask: TimerTask? = null
    var timer: Timer? = null
    /**
     * These lateinit values are set only from a successful bill response, so reading one before
     * the first such response throws UninitializedPropertyAccessException; openLockScreen tests
     * carId for this reason.
     */
    lateinit var carId: String
    lateinit var total: String
    lateinit var timetype: String
    lateinit var chargeType: String
    /**
     * Message codes that mHandler switches on; REFRESH is also the code the timer task posts.
     */
    private val SDK_PAY_FLAG = 1
    private val SDK_AUTH_FLAG = 2
    private val REFRESH = 3
    /**
     * Starts at 0 to match onCreate, which shows ib_balance as selected before the user taps
     * anything.
     */
    var payType: Int = 0//0,余额，1微信，2支付宝
    /**
     * Filled from timeInfo only when chargeType is "1" or "5"; in the other charge types it keeps
     * its initial value and is sent unchanged with payments.
     */
    var maintenancefee = ""
    /**
     * When the server lists any coupons, index 0 is a built-in "no coupon" entry with id "-1", and
     * the real coupons follow from index 1; the list stays empty when the server lists none.
     */
    var mCouponList = ArrayList<Coupon>()
    /**
     * Index into mCouponList: -1 until a coupon list arrives, then 0 for the built-in entry or the
     * chosen coupon's index, for example 2 for the second real coupon.
     */
    var clickPos = -1
    /**
     * Set by openLockScreen when payment succeeds before carId is known; refreshRoute then calls
     * openLockScreen again once a response supplies carId.
     */
    var paid = false//已支付、待取得车辆id

    /**
     * Stops periodic refreshes while the screen is not in front; onResume starts a new timer.
     */
    override fun onPause() {
        super.onPause()
        // Runs only while a timer exists, so a second onPause without a resume in between does
        // nothing.
        if (timer != null) {
            try {
                if (mTimerTask != null) {
                    mTimerTask!!.cancel()
                    mTimerTask = null
                }
                timer!!.cancel()
                timer = null
                // Clears every message still queued on mHandler, so REFRESH ticks already posted
                // do not run after the pause.
                mHandler.removeCallbacksAndMessages(null);
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Each call creates a new Timer; with 10_000 for both delay and period, the first refresh
     * comes 10 seconds after the call and then every 10 seconds.
     */
    fun startTimer(delay: Long, period: Long, obj: Int) {
        timer = Timer()
        mTimerTask = object : TimerTask() {
            // Runs on the Timer's own thread, so it only posts a message; mHandler then does the
            // refresh on the main thread, where views may be changed.
            override fun run() {
                val message = Message()
                message.what = REFRESH
                message.obj = obj
                mHandler.sendMessage(message)
            }
        }
        timer!!.schedule(mTimerTask, delay, period)
    }

    /**
     * resetBtn clears all three icons first, so exactly one method is shown as selected, and it
     * matches payType.
     */
    override fun onClick(v: View?) {
        resetBtn()
        when (v!!.id) {
            R.id.ib_balance -> {
                payType = 0
                ib_balance.setImageResource(R.mipmap.icon_selected)
            }
            R.id.ib_wx -> {
                payType = 1
                ib_wx.setImageResource(R.mipmap.icon_selected)
            }
            R.id.ib_alipay -> {
                payType = 2
                ib_alipay.setImageResource(R.mipmap.icon_selected)
            }
        }
    }

    private fun resetBtn() {
        ib_balance.setImageResource(R.mipmap.icon_unselect)
        ib_wx.setImageResource(R.mipmap.icon_unselect)
        ib_alipay.setImageResource(R.mipmap.icon_unselect)
    }

    /**
     * Order matters: views and listeners are set up before closeRoute and myWallet start their
     * requests, whose callbacks write to these views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_end_trip)
        initTitle()

        btn_select_area.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The coupon picker does nothing until a bill response has filled mCouponList with
                // at least the built-in entry.
                if (mCouponList.size == 0) {
                    return
                }
                showPopWindow()
            }
        })

        btn_pay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // check returns true to block payment, so the click stops here.
                if (check()) {
                    return
                }
                try {
                    // payType 0 pays from the wallet on the server side; 1 and 2 ask the server
                    // for WeChat or Alipay payment data, which pay then hands to that app.
                    when (payType) {
                        0 -> {
                            balancePayMent()
                        }
                        1 -> {
                            pay("WeChat")
                        }
                        2 -> {
                            pay("Alipay")
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
        ib_balance.setImageResource(R.mipmap.icon_selected)
        ib_balance.setOnClickListener(this)
        ib_wx.setOnClickListener(this)
        ib_alipay.setOnClickListener(this)
        closeRoute()
        myWallet()

        // Registered in onCreate and removed in onDestroy rather than in onResume and onPause, so
        // the WeChat result broadcast still arrives while the WeChat app is in front and this
        // screen is paused.
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConstantUtil.ACTION_WECHAT_PAY)
        registerReceiver(this.broadcastReceiver, intentFilter)

    }

    /**
     * Sends the amount shown in tv_money, the method name, "order", maintenancefee and the chosen
     * coupon id; on status 1 the reply's data is a JSON object for WeChat or a string for Alipay.
     */
    private fun pay(paytype: String) {
        SimpleDialog.showLoadingHintDialog(this)
        var couponId = ""
        // When coupons exist, clickPos is at least 0, so the built-in entry sends "-1" and a real
        // coupon sends its own id.
        if (mCouponList.size > 0) {
            couponId = mCouponList.get(clickPos).id
        }
        HttpRequestManager.pay(tv_money.text.toString(), paytype, "order", maintenancefee, couponId, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val response = JSONObject(result.toString())
                    var status = response.getInt("status")
                    if (status == 1) {
                        if (paytype.equals("WeChat")) {
                            val jsonObject = response.getJSONObject("data")
                            getWXPayInfo(jsonObject)
                        } else if (paytype.equals("Alipay")) {
                            val data = response.getString("data")
                            geAliPayInfo(data)
                        }
                    } else {
                        val msg = response.getString("msg")
                        ToastUtil.showToast(this@EndTripActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@EndTripActivity)

                }
            }

            // The loading dialog is closed in both callbacks, so it never stays on screen after
            // the request ends.
            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
            }

        }))
    }

    /**
     * 余额支付
     */
    private fun balancePayMent() {
        SimpleDialog.showLoadingHintDialog(this)
        var couponId = ""
        if (mCouponList.size > 0) {
            couponId = mCouponList.get(clickPos).id
        }
        HttpRequestManager.balancePayMent(tv_money.text.toString(), "order", maintenancefee, couponId, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val response = JSONObject(result.toString())
                    var status = response.getInt("status")
                    if (status == 1) {
                        val msg = response.getString("msg")
                        ToastUtil.showToast(this@EndTripActivity, msg)
                        openLockScreen()
                    } else {
                        val msg = response.getString("msg")
                        ToastUtil.showToast(this@EndTripActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@EndTripActivity)
                }
            }

            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
            }

        }))
    }


    /**
     * Pays total with chargeType, carId, timetype and "2" through the longer balancePayMent
     * overload, and on success starts HuangActivity directly with carId instead of going through
     * openLockScreen.
     */
    private fun balancePayMent2() {
        if (total == null) {
            total = "0"
        }
        HttpRequestManager.balancePayMent(total, null, null, chargeType, carId, timetype, "2", ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val response = JSONObject(result.toString())
                    var status = response.getInt("status")
                    if (status == 1) {
                        val msg = response.getString("msg")
                        ToastUtil.showToast(this@EndTripActivity, msg)
                        val intent = Intent(this@EndTripActivity, HuangActivity::class.java)
                        intent.putExtra("carId", carId)
                        startActivity(intent)
                        this@EndTripActivity.finish()
                    } else {
                        val msg = response.getString("msg")
                        ToastUtil.showToast(this@EndTripActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@EndTripActivity)
                }
            }

            override fun onFailure(error: Any?) {

            }

        }))
    }

    /**
     * PayTask.payV2 waits until the Alipay flow returns, so it runs on a new thread, and its
     * result map goes back to the main thread as an SDK_PAY_FLAG message.
     */
    fun geAliPayInfo(json: String) {
        val payRunnable = Runnable {
            val alipay = PayTask(this@EndTripActivity)
            val result = alipay.payV2(json, true)
            Log.i("msp", result.toString())

            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            mHandler.sendMessage(msg)
        }

        // 必须异步调用
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * Copies the server's prepay fields into a PayReq under the keys shown and hands it to WeChat;
     * nothing comes back here, and this class reaches openLockScreen from WeChat only through the
     * ACTION_WECHAT_PAY broadcast.
     */
    @Throws(JSONException::class)
    fun getWXPayInfo(json: JSONObject) {
        val msgApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        val request = PayReq()
        request.appId = json.getString("appid")
        request.partnerId = json.getString("partnerid")
        request.prepayId = json.getString("prepayid")
        request.nonceStr = json.getString("noncestr")
        request.timeStamp = json.getString("timestamp")
        request.packageValue = json.getString("package")
        request.sign = json.getString("sign")
        msgApi.sendReq(request)
    }

    /**
     * The action check makes sure only the WeChat payment action leads on to openLockScreen.
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getAction() == ConstantUtil.ACTION_WECHAT_PAY) {
                openLockScreen()
            }
        }
    }


    /**
     * Created on the main thread when the activity is built, so its messages are handled there and
     * may change views.
     */
    @SuppressLint("HandlerLeak")
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    // msg.obj is the map payV2 returned in geAliPayInfo.
                    val payResult = PayResult(msg.obj as Map<String, String>)
                    val resultInfo = payResult.getResult()// 同步返回需要验证的信息
                    val resultStatus = payResult.getResultStatus()
                    // Only a result status of "9000" counts as paid and moves on to
                    // openLockScreen; every other status just shows the failure toast.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(this@EndTripActivity, "支付成功",
                                Toast.LENGTH_SHORT).show()
                        openLockScreen()
                    } else {
                        Toast.makeText(this@EndTripActivity, "支付失败",
                                Toast.LENGTH_SHORT).show()
                    }
                }
                SDK_AUTH_FLAG -> {
                    val authResult = AuthResult(msg.obj as Map<String, String>, true)
                    val resultStatus = authResult.getResultStatus()

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000")
                            && TextUtils.equals(authResult.getResultCode(),
                                    "200")) {
                        Toast.makeText(this@EndTripActivity,
                                "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT)
                                .show()
                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(this@EndTripActivity,
                                "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show()

                    }
                }

                // Posted by the timer task from startTimer.
                REFRESH -> {
                    refreshRoute()
                }
            }
        }
    }


    /**
     * First bill fetch, called from onCreate while clickPos is still -1, so the request carries a
     * null coupon id.
     */
    private fun closeRoute() {
        var couponId: String? = null
        if (clickPos != -1) {
            couponId = mCouponList.get(clickPos).id
        }

        HttpRequestManager.closeRoute(couponId, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val response = JSONObject(result.toString())
                    var status = response.getInt("status")
                    // On status 1 the response data carries chargeType, money and carId in every
                    // charge type; the rest of the fields depend on chargeType.
                    if (status == 1) {
                        val jsonObject = response.getJSONObject("data")
                        chargeType = jsonObject.getString("chargeType")
                        total = jsonObject.getString("money")
                        tv_money.setText(total)
                        carId = jsonObject.getString("carId")
                        // Charge types "1" and "5" show the time-and-distance panel fl_1 from
                        // timeInfo; every other type shows the period panel fl_2 from the info
                        // array.
                        if (chargeType.equals("1") || chargeType.equals("5")) {
                            fl_1.visibility = View.VISIBLE
                            //1公里+时间,5特定车辆按时间收费
                            if (chargeType.equals("1")) {
                                tv_ccharge_type.setText("公里+时间")
                            } else {
                                tv_ccharge_type.setText("特定车辆收费")
                            }
                            var timeInfo = jsonObject.getJSONObject("timeInfo")

                            var startMoney = timeInfo.getString("start_money")
                            var time = timeInfo.getString("time")
                            var timeMoney = timeInfo.getString("time_money")
                            var useMoney = timeInfo.getString("use_money")
                            var use = timeInfo.getString("use")
                            maintenancefee = timeInfo.getString("maintenancefee")
                            tv_start_money.setText(startMoney + "元")
                            // time is a count of seconds; a non-numeric value throws
                            // NumberFormatException, which the catch below absorbs, leaving the
                            // rest of the panel unfilled.
                            tv_time.setText(CommonUtils.secondToTime(time.toLong()))
                            tv_time_money.setText(timeMoney + "元")
                            tv_use.setText(use + "米")
                            tv_use_money.setText(useMoney + "元")
                            tv_maintenancefee.setText(maintenancefee + "元")


                            var array: JSONArray = timeInfo.getJSONArray("coupons")
                            mCouponList.clear()
                            // The built-in "no coupon" entry is added only when the server lists
                            // at least one coupon, so an empty list keeps the picker disabled.
                            if (array.length() > 0) {
                                mCouponList.add(Coupon.Builder().id("-1").lines("0").couponsType("不使用优惠券").build())
                                // 0..(length - 1) is inclusive, so it visits every element once;
                                // real coupons are added after the built-in entry, so coupon i
                                // sits at index i + 1.
                                for (i in 0..(array.length() - 1)) {
                                    var json = array[i] as JSONObject
                                    mCouponList.add(Coupon.Builder().id(json.getString("id")).couponsType(json.getString("couponsType")).lines(json.getString("lines")).build())
                                }
                                if (btn_select_area != null) {
                                    btn_select_area.text = mCouponList.get(0).couponsType
                                }
                                clickPos = 0
                                tv_money.text = "${total}"
                            }
                        } else {//按日，周，月收费
                            fl_2.visibility = View.VISIBLE
                            // Only 2, 3 and 4 set a label; another number leaves the label
                            // unchanged, and a non-numeric chargeType throws and is caught below.
                            when (chargeType.toInt()) {
                                2 -> {
                                    tv_ccharge_type.text = "日收费"
                                }
                                3 -> {
                                    tv_ccharge_type.text = "周收费"
                                }
                                4 -> {
                                    tv_ccharge_type.text = "月收费"
                                }
                            }
                            var array = jsonObject.getJSONArray("info")
                            if (array.length() > 0) {
                                // Each element writes to the same views, so with two entries the
                                // second one's values are what stays on screen.
                                for (i in 0..(array.length() - 1)) {
                                    var json = array[i] as JSONObject
                                    var time = json.getString("time")
                                    var free = json.getString("free")
                                    var use = json.getString("use")
                                    var exceeding = json.getString("exceeding")
                                    var money = json.getString("money")
                                    tv_time2.text = time
                                    tv_free.text = "${free}米"
                                    tv_use2.text = "${use}米"
                                    tv_exceeding.text = "${exceeding}米"
                                    tv_money2.text = "${money}元"
                                }
                            }
                        }
                    } else {
                        var msg = response.getString("msg")
                        ToastUtil.showToast(this@EndTripActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // A failed request is ignored, and the screen keeps whatever the last successful
            // response showed.
            override fun onFailure(error: Any?) {

            }

        }))
    }


    /** Opens the lock screen for the paid order; before the bill has given the car id, marks it paid and asks for the bill again, which opens it. */
    private fun openLockScreen() {
        if (!::carId.isInitialized) { paid = true; refreshRoute(); return }
        // finish() removes this bill screen, so going back from HuangActivity does not return to
        // it.
        val intent = Intent(this, HuangActivity::class.java)
        intent.putExtra("carId", carId)
        startActivity(intent)
        finish()
    }

    /**
     * Same bill request as closeRoute, but it sends the chosen coupon only when clickPos is above
     * 0, so the built-in entry at index 0 sends null. It also restores the selection from
     * couponsId and completes a pending payment.
     */
    private fun refreshRoute() {
        var couponId: String? = null
        if (clickPos > 0 && mCouponList.size > 0) {
            couponId = mCouponList.get(clickPos).id
        }
        HttpRequestManager.closeRoute(couponId, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val response = JSONObject(result.toString())
                    var status = response.getInt("status")
                    if (status == 1) {
                        val jsonObject = response.getJSONObject("data")
                        chargeType = jsonObject.getString("chargeType")
                        total = jsonObject.getString("money")
                        tv_money.setText(total)
                        carId = jsonObject.getString("carId")
                        // carId was set just above, so a payment that finished earlier without a
                        // car id now reaches HuangActivity.
                        if (paid) {
                            openLockScreen()
                        }
                        if (chargeType.equals("1") || chargeType.equals("5")) {
                            fl_1.visibility = View.VISIBLE
                            //1公里+时间,5特定车辆按时间收费
                            if (chargeType.equals("1")) {
                                tv_ccharge_type.setText("公里+时间")
                            } else {
                                tv_ccharge_type.setText("特定车辆收费")
                            }
                            var timeInfo = jsonObject.getJSONObject("timeInfo")

                            var startMoney = timeInfo.getString("start_money")
                            var time = timeInfo.getString("time")
                            var timeMoney = timeInfo.getString("time_money")
                            var useMoney = timeInfo.getString("use_money")
                            var use = timeInfo.getString("use")
                            maintenancefee = timeInfo.getString("maintenancefee")
                            tv_start_money.setText(startMoney + "元")
                            tv_time.setText(CommonUtils.secondToTime(time.toLong()))
                            tv_time_money.setText(timeMoney + "元")
                            tv_use.setText(use + "米")
                            tv_use_money.setText(useMoney + "元")
                            tv_maintenancefee.setText(maintenancefee + "元")
                            var array: JSONArray = timeInfo.getJSONArray("coupons")
                            // The list is rebuilt from the response on every refresh, so it always
                            // shows the server's current coupons and not earlier ones.
                            mCouponList.clear()
                            // Read before the array is checked, so a response without couponsId
                            // throws JSONException and the catch leaves the rest of the panel as
                            // it was.
                            var id = jsonObject.getString("couponsId")
                            //更新按钮
                            if (array.length() > 0) {
                                mCouponList.add(Coupon.Builder().id("-1").lines("0").couponsType("不使用优惠券").build())
                                if (btn_select_area != null) {
                                    btn_select_area.text = mCouponList[0].couponsType
                                }
                                // Reset to the built-in entry, then moved to the coupon whose id
                                // matches couponsId. For example, with coupons [A, B] and
                                // couponsId equal to B's id, the list becomes [none, A, B] and
                                // clickPos ends at 2.
                                clickPos = 0
                                for (i in 0..(array.length() - 1)) {
                                    var json = array[i] as JSONObject
                                    mCouponList.add(Coupon.Builder().id(json.getString("id")).couponsType(json.getString("couponsType")).lines(json.getString("lines")).build())
                                    if (id.equals(json.getString("id"))) {
                                        //更新按钮文字和选中位置
                                        var couponType = json.getString("couponsType")
                                        // The label adds the coupon's lines value with a unit for
                                        // its type; a type not listed here leaves the "no coupon"
                                        // label while clickPos still moves to the match.
                                        when (couponType) {
                                            "代金券" -> {
                                                if (btn_select_area != null) {
                                                    btn_select_area.text = "$couponType（优惠额度：${json.getString("lines")}元）"
                                                }
                                            }
                                            "时间优惠券" -> {
                                                if (btn_select_area != null) {
                                                    btn_select_area.text = "$couponType（优惠额度：${json.getString("lines")}分钟）"
                                                }
                                            }
                                            "折扣优惠券" -> {
                                                if (btn_select_area != null) {
                                                    btn_select_area.text = "$couponType（优惠额度：${json.getString("lines")}折）"
                                                }
                                            }
                                            "里程优惠券" -> {
                                                if (btn_select_area != null) {
                                                    btn_select_area.text = "$couponType（优惠额度：${json.getString("lines")}公里）"
                                                }
                                            }
                                        }
                                        clickPos = i + 1
                                    }
                                }
                            }
                        } else {//按日，周，月收费
                            fl_2.visibility = View.VISIBLE
                            when (chargeType.toInt()) {
                                2 -> {
                                    tv_ccharge_type.text = "日收费"
                                }
                                3 -> {
                                    tv_ccharge_type.text = "周收费"
                                }
                                4 -> {
                                    tv_ccharge_type.text = "月收费"
                                }
                            }
                            var array = jsonObject.getJSONArray("info")
                            if (array.length() > 0) {
                                for (i in 0..(array.length() - 1)) {
                                    var json = array[i] as JSONObject
                                    var time = json.getString("time")
                                    var free = json.getString("free")
                                    var use = json.getString("use")
                                    var exceeding = json.getString("exceeding")
                                    var money = json.getString("money")
                                    tv_time2.text = time
                                    tv_free.text = "${free}米"
                                    tv_use2.text = "${use}米"
                                    tv_exceeding.text = "${exceeding}米"
                                    tv_money2.text = "${money}元"
                                }
                            }
                        }
                    } else {
                        // Unlike closeRoute, a failed refresh shows nothing, so the 10-second
                        // polling does not keep popping toasts.
                        var msg = response.getString("msg")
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
     * Returns true, which stops btn_pay, only when payType is -1, and shows a toast asking the
     * user to pick a payment method.
     */
    private fun check(): Boolean {
        if (payType == -1) {
            ToastUtil.showToast(this, "请选择支付方式")
            return true
        }
        return false
    }

    private fun initTitle() {
        tv_title.text = "行程结束"
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener { this@EndTripActivity.finish() }
    }


    /**
     * Paired with onPause: each resume starts a fresh 10-second refresh cycle.
     */
    override fun onResume() {
        super.onResume()
        startTimer(10_000, 10_000, REFRESH)
    }

    /**
     * Paired with registerReceiver in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
    }

    /**
     * Fetches the wallet balance only to put it into the balance option's label; on any failure
     * the label keeps its layout text.
     */
    private fun myWallet() {
        HttpRequestManager.myWallet(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val response = JSONObject(result.toString())
                    var status = response.getInt("status")
                    if (status == 1) {
                        val dataobj = response.getJSONObject("data")
                        val money = dataobj.getString("money")
                        tv_balance.setText("余额支付(余额" + money + "元)")
                    } else {
                        var msg = response.getString("msg")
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
     * The first call builds the popup over mCouponList; a tapped row's position is used directly
     * as clickPos because the rows follow mCouponList's order, including the built-in entry at 0.
     * refreshRoute then asks the server to recalculate the bill with that coupon.
     */
    private fun showPopWindow() {
        if (popupWindow == null) {
            var layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = layoutInflater.inflate(R.layout.layout_coupon_pop, null)
            typeListview = view?.findViewById(R.id.cl_pop_listview)
            typeAdapter = CouponPopAdapter(this, mCouponList)
            typeListview?.adapter = typeAdapter
            popupWindow = PopupWindow(view)
            typeListview?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, itemView: View?, pos: Int, id: Long) {
                    if (popupWindow != null) {
                        popupWindow!!.dismiss()
                    }
                    clickPos = pos
                    refreshRoute()
                }
            })
            popupWindow!!.width = ViewGroup.LayoutParams.WRAP_CONTENT
            popupWindow!!.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // Focusable, outside-touchable and with a background set, the popup closes on a tap
        // outside it or on back.
        popupWindow!!.setFocusable(true);
        popupWindow!!.setOutsideTouchable(true);
        popupWindow!!.setBackgroundDrawable(BitmapDrawable());
        var windowManager: WindowManager = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        var windowDisplay: Display = windowManager.getDefaultDisplay();
        var windowX: Int = windowDisplay.getWidth() / 2
        var pop_width: Int = popupWindow!!.width / 2
        // Shown right below btn_select_area with no offset.
        popupWindow!!.showAsDropDown(btn_select_area, 0, 0)
    }

}
