/*
 * Recharge screen: the user enters an amount or picks one from a grid of top-up offers, chooses
 * WeChat or Alipay, and the server is asked to create a payment order. The order data that comes
 * back is handed to the matching payment SDK. onResume reloads the wallet, which sets the balance
 * and rebuilds recomList, the list the grid adapter reads, so the offers refresh whenever the
 * screen comes back to the front. payType and selsetPos keep the user's choices between clicks for
 * check and pay. The Alipay result arrives on a worker thread and is passed through mHandler to
 * the main thread.
 */
package com.welteza.tezhicar.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Toast

import com.alipay.sdk.app.PayTask
import com.welteza.tezhicar.R
import com.welteza.tezhicar.adapter.ToupActivityAdapter
import com.welteza.tezhicar.bean.Coupon
import com.welteza.tezhicar.dialog.SimpleDialog
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.AuthResult
import com.welteza.tezhicar.util.LogUtil
import com.welteza.tezhicar.util.PayResult
import com.welteza.tezhicar.util.SharePreferenceManager
import com.welteza.tezhicar.util.ToastUtil
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_recharge.*

import org.json.JSONException
import org.json.JSONObject

/**
 * 用户充值页面
 */
class RechargeActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Selected channel: -1 means none chosen, 1 means WeChat and 2 means Alipay; check() refuses
     * to pay while it is -1.
     */
    var payType = -1

    override fun onClick(v: View?) {
        // Both icons are cleared first, so exactly one of the two shows as selected after a tap.
        resetBtn()
        when (v!!.id) {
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
        ib_wx.setImageResource(R.mipmap.icon_unselect)
        ib_alipay.setImageResource(R.mipmap.icon_unselect)
    }

    /**
     * Values for Message.what, telling mHandler which kind of SDK result it received.
     */
    private val SDK_PAY_FLAG = 1
    private val SDK_AUTH_FLAG = 2
    lateinit var malfunctiontypeAdapter: ToupActivityAdapter
    /**
     * The adapter keeps this same list, so myWallet can clear and refill it in place and then call
     * notifyDataSetChanged to redraw the grid.
     */
    var recomList = ArrayList<Coupon>()
    /**
     * Index of the tapped offer; it starts at 0, so if offers exist and none is tapped, pay uses
     * the first offer.
     */
    var selsetPos = 0

    /**
     * The Handler is created on the main thread, so results posted from the payment thread run
     * here, where Toast and finish may be called.
     */
    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    @Suppress("UNCHECKED_CAST")
                    val payResult = PayResult(msg.obj as Map<String, String>)
                    val resultInfo = payResult.result// 同步返回需要验证的信息
                    val resultStatus = payResult.resultStatus
                    LogUtil.e("支付宝支付", resultInfo + "----" + resultStatus)
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Only resultStatus "9000" counts as success and closes the screen; any
                        // other status leaves the screen open so the user can try again.
                        Toast.makeText(this@RechargeActivity, "支付成功", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(this@RechargeActivity, "支付失败", Toast.LENGTH_SHORT).show()

                    }
                }
                SDK_AUTH_FLAG -> {
                    @Suppress("UNCHECKED_CAST")
                    val authResult = AuthResult(msg.obj as Map<String, String>, true)
                    val resultStatus = authResult.resultStatus

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.resultCode, "200")) {
                        Toast.makeText(this@RechargeActivity,
                                "授权成功\n" + String.format("authCode:%s", authResult.authCode), Toast.LENGTH_SHORT).show()
                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(this@RechargeActivity,
                                "授权失败" + String.format("authCode:%s", authResult.authCode), Toast.LENGTH_SHORT).show()

                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge)
        initTitle()
        // The adapter is built over recomList while the list is still empty; it fills later in
        // onResume.
        malfunctiontypeAdapter = ToupActivityAdapter(this, recomList)
        gv_malfunctiontype.adapter = malfunctiontypeAdapter
        gv_malfunctiontype.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Marks the tapped offer, remembers its index for pay, and copies the offer's id,
                // filled by myWallet from "topupmoney", into the amount field.
                malfunctiontypeAdapter.change(position)
                selsetPos=position
                et_money.setText(malfunctiontypeAdapter.items.get(position).id)

            }

        })
        ib_wx.setOnClickListener(this)
        ib_alipay.setOnClickListener(this)

        btn_cancle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })

        btn_recharge.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // check() returns true when input is missing, so true here means stop.
                if (check()) return
                when (payType) {
                    1 -> {
                        //微信
                        pay("WeChat")
                    }
                    2 -> {
                        //支付宝
                        pay("Alipay")
                    }
                }
            }

        })
    }

    /**
     * Runs after onCreate and again after every return to the screen, so the balance and the offer
     * list are refetched each time.
     */
    override fun onResume() {
        super.onResume()
        myWallet()
    }

    //发起支付
    private fun pay(payChannel: String) {
        // The loading dialog is closed in both onSuccess and onFailure.
        SimpleDialog.showLoadingHintDialog(this)
        var topupactivityid :String? = null
        // With no offers the id stays null. Otherwise the selected entry's time field, which
        // myWallet fills from "givemoney", is sent.
        if (recomList.size > 0)
             topupactivityid  = recomList.get(selsetPos).time
        HttpRequestManager.pay(et_money.text.toString(), payChannel, "exchange",null,null,topupactivityid, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val jsonObject = JSONObject(result.toString())
                    // Status 1 means the order was created. WeChat's "data" is read as an object
                    // of signed fields, Alipay's as a single order string.
                    if (jsonObject.getInt("status") == 1) {
                        if (payChannel == "WeChat") {
                            val wxInfo = jsonObject.getJSONObject("data")
                            getWXPayInfo(wxInfo)
                        } else if (payChannel == "Alipay") {
                            val aliInfo = jsonObject.getString("data")
                            geAliPayInfo(aliInfo)
                        }
                    } else {
                        val msg = jsonObject.getString("msg")
                        ToastUtil.showToast(this@RechargeActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@RechargeActivity)
                }

            }

            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()

            }

        }))
    }

    fun geAliPayInfo(json: String) {
        val payRunnable = object : Runnable {
            override fun run() {
                // payV2 blocks until the user leaves the Alipay flow, so it runs on its own thread
                // and reports back through mHandler.
                val alipay = PayTask(this@RechargeActivity)
                val result = alipay.payV2(json, true)
                Log.i("msp", result.toString())

                val msg = Message()
                msg.what = SDK_PAY_FLAG
                // The result map is what the SDK_PAY_FLAG branch casts back to Map<String,
                // String>.
                msg.obj = result
                mHandler.sendMessage(msg)
            }
        }

        // 必须异步调用
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    @Throws(JSONException::class)
    fun getWXPayInfo(json: JSONObject) {
        // sendReq only launches WeChat with the request; the payment result is not received by
        // this method.
        val wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        wxapi.registerApp("YOUR_WECHAT_APP_ID");
        val request = PayReq()
        // Each getString throws JSONException if the key is absent, before anything is sent.
        request.appId = json.getString("appid")
        request.partnerId = json.getString("partnerid")
        request.prepayId = json.getString("prepayid")
        request.nonceStr = json.getString("noncestr")
        request.timeStamp = json.getString("timestamp")
        request.packageValue = json.getString("package")
        request.sign = json.getString("sign")
        wxapi.sendReq(request)
    }

    /**
     * Returns true when payment must not go ahead. An empty amount is reported before a missing
     * channel; the amount's content is not checked beyond being non-empty.
     */
    private fun check(): Boolean {
        if (et_money.text.toString().length == 0) {
            ToastUtil.showToast(this, "请填写充值金额")
            return true
        }
        if (payType == -1) {
            ToastUtil.showToast(this, "请选择支付方式")
            return true
        }
        return false
    }

    private fun initTitle() {
        tv_title.text = "我的钱包"
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
    }

    //我的钱包
    private fun myWallet() {
        HttpRequestManager.myWallet(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val jsonObject = JSONObject(result.toString())
                    if (jsonObject.getInt("status") == 1) {
                        val data = jsonObject.getJSONObject("data")
                        val money = data.getString("money")

                        tv_money.text = money+"元"
                        // The deposit value is stored for other screens to read.
                        SharePreferenceManager.setDeposit(data.getString("depositMoney"))
                        val options = data.getJSONArray("toupactivity")
                        // The list is cleared before refilling, so repeated onResume calls do not
                        // duplicate offers.
                        recomList.clear()
                        if (options.length() > 0) {
                            for (i in 0..options.length() - 1) {
                                val option = options.get(i) as JSONObject
                                // Each offer keeps topupmoney as its id, which is shown and copied
                                // into the amount, and givemoney as its time.
                                recomList.add(Coupon.Builder().id(option.getString("topupmoney")).time(option.getString("givemoney")).build())
                            }
                        }
                        malfunctiontypeAdapter.notifyDataSetChanged()

                    } else {
                        jsonObject.getString("msg")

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
