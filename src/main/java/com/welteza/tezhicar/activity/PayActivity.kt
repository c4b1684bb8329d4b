/*
 * Lets the user pay for a charge plan passed in as a JSON intent extra, paying from the account
 * balance, through WeChat or through Alipay, with an optional coupon. onCreate wires the buttons
 * and registers a broadcast receiver. It then calls getData, which fills the plan fields, coupon
 * list and labels from the extra, and myWallet, which fetches the balance. The pay button calls
 * check, then either balancePayMent, which finishes the page when the server returns status 1, or
 * pay. pay asks the server for an order and hands the returned data to the WeChat SDK, or to an
 * Alipay PayTask on a worker thread whose result comes back through mHandler. payType and clickPos
 * hold the user's choices between these calls.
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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.alipay.sdk.app.PayTask
import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.Coupon
import com.welteza.tezhicar.dialog.SimpleDialog
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.AuthResult
import com.welteza.tezhicar.util.ConstantUtil
import com.welteza.tezhicar.util.LogUtil
import com.welteza.tezhicar.util.PayResult
import com.welteza.tezhicar.util.ToastUtil
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.fenvetia.cul.adapter.CouponPopAdapter

import org.json.JSONObject

class PayActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Handles the three payment image buttons and maps them to payType 0 (balance), 1 (WeChat) and
     * 2 (Alipay). resetBtn runs first, so only the tapped button keeps the selected icon.
     */
    override fun onClick(v: View?) {
        resetBtn()
        when (v!!.id) {
            R.id.ib_balance -> { //余额支付
                payType = 0
                findViewById<ImageButton>(R.id.ib_balance).setImageResource(R.mipmap.icon_selected)
            }
            R.id.ib_wx -> { //微信支付
                payType = 1
                findViewById<ImageButton>(R.id.ib_wx).setImageResource(R.mipmap.icon_selected)
            }
            R.id.ib_alipay -> { //支付宝
                payType = 2
                findViewById<ImageButton>(R.id.ib_alipay).setImageResource(R.mipmap.icon_selected)
            }
        }
    }

    /**
     * Clears the selected icon from all three payment buttons so that onClick can then mark
     * exactly one.
     */
    private fun resetBtn() {
        findViewById<ImageButton>(R.id.ib_balance).setImageResource(R.mipmap.icon_unselect)
        findViewById<ImageButton>(R.id.ib_wx).setImageResource(R.mipmap.icon_unselect)
        findViewById<ImageButton>(R.id.ib_alipay).setImageResource(R.mipmap.icon_unselect)
    }

    /**
     * These lateinit plan fields are assigned only in getData. If the extra is missing, or parsing
     * fails before a field is reached, that field stays uninitialized.
     */
    lateinit var carId: String
    lateinit var timetype: String
    lateinit var chargeType: String
    lateinit var time: String
    /**
     * Holds the parsed chargeType, which initTitle maps to a title. Values 2, 3 and 4 give the
     * daily, weekly and monthly labels.
     */
    var position = 0
    lateinit var free: String
    lateinit var over_km_money: String
    lateinit var totalmoney: String
    /**
     * These are the Message.what codes that mHandler switches on.
     */
    private val SDK_PAY_FLAG = 1
    private val SDK_AUTH_FLAG = 2
    /**
     * initTitle runs here while position is still 0, so the title texts stay empty until getData
     * parses chargeType and calls initTitle again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        initTitle()
        findViewById<Button>(R.id.btn_pay).setOnClickListener {
            if (check()) return@setOnClickListener
            when (payType) {
                0 ->  //余额支付
                    balancePayMent()
                1 -> //微信支付
                    pay("WeChat")
                2 -> //支付宝
                    pay("Alipay")
            }
        }
        //选择活动
        findViewById<Button>(R.id.btn_select_area).setOnClickListener {
            // With no coupons loaded there is nothing to pick, so the popup is never built.
            if (mCouponList.size == 0) return@setOnClickListener
            showPopWindow()
        }
        findViewById<ImageButton>(R.id.ib_balance).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ib_wx).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ib_alipay).setOnClickListener(this)
        var iwxapi = WXAPIFactory.createWXAPI(this, null)
        iwxapi.registerApp("YOUR_WECHAT_APP_ID")
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConstantUtil.ACTION_WECHAT_PAY)
        // The receiver registered here is unregistered in onDestroy, so the two calls stay paired
        // over the activity's life.
        registerReceiver(broadcastReceiver, intentFilter)
        getData()
        myWallet()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
    }

    val action = "jason.broadcast.action3"
    //广播接收器
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Closes the payment page when the WeChat pay action arrives. The intent's extras are not
        // read, so success and failure are handled alike.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ConstantUtil.ACTION_WECHAT_PAY -> {
                    finish()
                }
            }
        }
    }
    val RSA2_PRIVATE = ""
    val RSA_PRIVATE = ""
    /**
     * The Handler is created while the activity is being constructed on the main thread, so
     * handleMessage runs there. This lets the Alipay worker thread show Toasts through it.
     */
    private val mHandler = object : Handler() {
        @SuppressLint("HandlerLeak")
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    // msg.obj is the map returned by payV2. Only a resultStatus of "9000" counts
                    // as success; any other value shows the failure toast.
                    val payResult = PayResult(msg.obj as Map<String, String>)
                    val resultInfo = payResult.result
                    val resultStatus = payResult.resultStatus
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(this@PayActivity, "支付成功", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@PayActivity, "支付失败", Toast.LENGTH_SHORT).show()
                    }
                    LogUtil.e("支付宝支付", resultInfo + "-----" + resultStatus)
                }
                SDK_AUTH_FLAG -> {
                    @Suppress("UNCHECKED_CAST")
                    val authResult = AuthResult(msg.obj as Map<String, String>, true)
                    // Success needs both resultStatus "9000" and resultCode "200". The authCode is
                    // shown in either case.
                    val resultStatus = authResult.resultStatus

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.resultCode, "200")) {
                        Toast.makeText(this@PayActivity,
                                "授权成功\n" + String.format("authCode:%s", authResult.authCode), Toast.LENGTH_SHORT)
                                .show()
                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(this@PayActivity,
                                "授权失败" + String.format("authCode:%s", authResult.authCode), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
    /**
     * A value of -1 means no method has been chosen yet, and check blocks payment until onClick
     * sets 0, 1 or 2.
     */
    var payType = -1
    private var popupWindow: PopupWindow? = null
    private var typeListview: ListView? = null
    private var view: View? = null
    private var typeAdapter: CouponPopAdapter? = null
    var maintenancefee = ""
    /**
     * This same list instance is given to CouponPopAdapter. getData clears and refills it, and the
     * popup reads it.
     */
    var mCouponList = ArrayList<Coupon>()
    /**
     * This is the index in mCouponList of the chosen coupon. getData sets it to 0 whenever coupons
     * load, so it is never -1 while the list is non-empty, which is the only case where pay and
     * balancePayMent read it.
     */
    var clickPos = -1
    /**
     * payV2 blocks while the Alipay flow runs, so it is called on a new thread. Its result map is
     * posted to mHandler under SDK_PAY_FLAG.
     */
    fun geAliPayInfo(data: String) {
        val payRunnable = Runnable {
            val alipay = PayTask(this@PayActivity)
            val result = alipay.payV2(data, true)
            Log.i("msp", result.toString())

            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            mHandler.sendMessage(msg)
        }

        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * Copies seven fields of the server's order object into a PayReq and sends it. A missing key
     * makes getString throw, which the catch in pay's onSuccess turns into the no-network toast.
     */
    fun getWXPayInfo(data: JSONObject) {
        var iwxapi = WXAPIFactory.createWXAPI(this, null)
        iwxapi.registerApp("YOUR_WECHAT_APP_ID")
        var payReq = PayReq()
        payReq.appId = data.getString("appid")
        payReq.partnerId = data.getString("partnerid")
        payReq.prepayId = data.getString("prepayid")
        payReq.nonceStr = data.getString("noncestr")
        payReq.timeStamp = data.getString("timestamp")
        payReq.packageValue = data.getString("package")
        payReq.sign = data.getString("sign")
        iwxapi.sendReq(payReq)

    }

    var result = ""
    //校验支付方式
    private fun check(): Boolean {
        // Returns true when payment must be blocked, and the pay button's listener returns early
        // on true.
        if (payType == -1) {
            ToastUtil.showToast(this, "请选择支付方式")
            return true
        }
        // Without the plan data from getData there is nothing to pay for.
        if (!::totalmoney.isInitialized) {
            ToastUtil.showToast(this, "支付失败")
            return true
        }
        return false
    }

    /**
     * The paytype string is both sent to the server and used to read the reply. For "WeChat", data
     * is parsed as a JSON object; for "Alipay", it is taken as a string. A non-1 status shows the
     * server's msg, and onFailure only closes the loading dialog.
     */
    private fun pay(paytype: String) {
        SimpleDialog.showLoadingHintDialog(this)
        var couponId = ""
        // The chosen coupon's id is sent only when coupons exist; otherwise couponId keeps its
        // initial value.
        if (mCouponList.size > 0) {
            couponId = mCouponList.get(clickPos).id
        }
        // totalmoney, chargeType, carId and timetype are lateinit and set only by getData; check()
        // refuses payment until totalmoney, the last of them, is set.
        HttpRequestManager.pay(totalmoney, paytype, "rule", null, chargeType, carId, timetype, maintenancefee, couponId, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    Log.e(PayActivity::class.java.simpleName, "result ----pay------- " + result)
                    val json = JSONObject(result.toString())
                    if (json.getInt("status") == 1) {
                        if (paytype.equals("WeChat")) {
                            val data = json.getJSONObject("data")
                            getWXPayInfo(data)
                        } else if (paytype.equals("Alipay")) {
                            val data = json.getString("data")
                            geAliPayInfo(data)
                        }
                    } else {
                        val msg = json.getString("msg")
                        ToastUtil.showToast(this@PayActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@PayActivity)
                }
            }

            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
            }
        }))
    }

    /**
     * Sends the same plan fields and coupon as pay. On status 1 it shows msg and finishes; any
     * other status shows msg and keeps the page open.
     */
    private fun balancePayMent() {
        SimpleDialog.showLoadingHintDialog(this)
        var couponId = ""
        if (mCouponList.size > 0) {
            couponId = mCouponList.get(clickPos).id
        }
        HttpRequestManager.balancePayMent(totalmoney, maintenancefee, couponId, chargeType, carId, timetype, "1", ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val json = JSONObject(result.toString())
                    if (json.getInt("status") == 1) {
                        ToastUtil.showToast(this@PayActivity, json.getString("msg"))
                        finish()
                    } else {
                        ToastUtil.showToast(this@PayActivity, json.getString("msg"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@PayActivity)
                }
            }

            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
            }
        }))
    }

    /**
     * Reads the "json" extra and returns early when it is null or empty, leaving the plan fields
     * unset so check refuses payment. Keys are read in order, and any missing key jumps to the
     * catch. For example, without "totalmoney" the fields from carId to over_km_money are set but
     * totalmoney is not. Without "coupons", totalmoney is set but none of the labels below are
     * filled.
     */
    private fun getData() {
        val json = intent.getStringExtra("json")
        try {
            LogUtil.e("getData", json)
            if (json == null || TextUtils.isEmpty(json)) {
                return
            }
            val jsonData = JSONObject(json.toString())
            val data = jsonData.getJSONObject("data")
            carId = data.getString("carId")
            timetype = data.getString("timetype")
            chargeType = data.getString("chargeType")
            time = data.getString("time")
            maintenancefee = data.getString("maintenancefee")
            free = data.getString("free")
            over_km_money = data.getString("over_km_money")
            val money = data.getString("money")
            totalmoney = data.getString("totalmoney")
            //优惠券
            val coupons = data.getJSONArray("coupons")
            // The list is cleared before refilling so that a repeated call does not duplicate
            // coupons.
            mCouponList.clear()
            if (coupons.length() > 0) {
                // The range 0..length-1 is inclusive, so every array element is visited exactly
                // once.
                for (i in 0..coupons.length() - 1) {
                    val jsonObject = coupons[i] as JSONObject
                    val couponsBean = Coupon.Builder().id(jsonObject.getString("id")).couponsType(jsonObject.getString("couponsType")).lines(jsonObject.getString("lines")).build()

                    mCouponList.add(couponsBean)

                }
                val btnSelectArea: Button? = findViewById<Button>(R.id.btn_select_area)
                if (btnSelectArea != null) {
                    btnSelectArea.text = mCouponList[0].couponsType
                }
                // The first coupon is preselected, which matches the button text set just above.
                clickPos = 0

            }

            findViewById<TextView>(R.id.tv_time).text = time
            // For chargeType "2", position becomes 2 and initTitle shows "日收费". A non-numeric
            // value throws here, and the catch then skips every label update below.
            position = Integer.parseInt(chargeType)
            initTitle()
            findViewById<TextView>(R.id.tv_money1).text = money + "元"
            findViewById<TextView>(R.id.tv_maintenancefee).text = maintenancefee + "元"
            findViewById<TextView>(R.id.tv_money).text = totalmoney
            var chargeRule = "计费规则说明：\n"
            // Each rule line is added only when its value is non-empty. With free "10" and
            // over_km_money "2", both lines appear under the heading.
            if (free != "") {
                chargeRule += "免费里程：" + free + "公里\n"
            }
            if (over_km_money != "") {
                chargeRule += "超出每公里金额：" + over_km_money + "元\n"
            }
            findViewById<TextView>(R.id.tv_charging_mode).text = chargeRule
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only positions 2, 3 and 4 change title; any other value keeps the previous text. Each call
     * also hides the skip button and replaces the back button's listener.
     */
    private fun initTitle() {
        if (position == 2) {
            title = "日收费"
        } else if (position == 3) {
            title = "周收费"
        } else if (position == 4) {
            title = "月收费"
        }

        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<TextView>(R.id.tv_type).text = title
        var skip = findViewById<Button>(R.id.ib_skip)
        skip.visibility = View.GONE
        findViewById<ImageButton>(R.id.ib_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    /**
     * This field holds the text that initTitle writes into tv_title and tv_type. setTitle(String)
     * changes only this field and does not update those views.
     */
    private var title = ""
    val titleText: String
        get() {
            return title
        }

    fun setTitle(title: String) {
        this.title = title
    }

    /**
     * Updates the balance label only when the server returns status 1. Other statuses, parse
     * errors and failures leave the label as it was.
     */
    private fun myWallet() {
        HttpRequestManager.myWallet(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val json = JSONObject(result.toString())
                    if (json.getInt("status") == 1) {
                        val data = json.getJSONObject("data")
                        val price = data.getString("money")
                        findViewById<TextView>(R.id.tv_balance).text = "余额支付(余额" + price + "元)"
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
     * Builds the popup once and reuses it on later calls, listing mCouponList through
     * CouponPopAdapter.
     */
    private fun showPopWindow() {
        if (popupWindow == null) {
            val mLayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = mLayoutInflater.inflate(R.layout.layout_coupon_pop, null)
            typeListview = view?.findViewById<ListView>(R.id.cl_pop_listview)
            typeAdapter = CouponPopAdapter(this, mCouponList)
            typeListview?.adapter = typeAdapter

            popupWindow = PopupWindow(view)
            // Here the lambda's position parameter is the tapped row index and shadows the
            // position field. Tapping a row updates the button text and clickPos, then dismisses
            // the popup.
            typeListview?.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                val btnSelectArea: Button? = findViewById<Button>(R.id.btn_select_area)
                if (btnSelectArea != null) {
                    btnSelectArea.text = mCouponList[position].couponsType
                }
                clickPos = position

                if (popupWindow != null) {
                    popupWindow!!.dismiss()
                }

            }
            popupWindow?.width = ViewGroup.LayoutParams.WRAP_CONTENT
            popupWindow?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // 设置外部可点击
        popupWindow?.isFocusable = true
        popupWindow?.isOutsideTouchable = true
        // Focusable plus outside-touchable with a background drawable lets a touch outside the
        // popup dismiss it, since some Android versions need the drawable for that.
        popupWindow?.setBackgroundDrawable(BitmapDrawable())
        // 获取屏幕的宽度
        val manager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val halfWidth = manager.defaultDisplay.width / 2
        val popupWidth = popupWindow!!.width / 2

        // The popup is anchored directly below btn_select_area with no offset.
        popupWindow?.showAsDropDown(findViewById(R.id.btn_select_area), 0, 0)
    }
}
