/*
 * Shows the deposit amount, lets the user pick WeChat or Alipay, and starts a deposit payment
 * through the chosen channel. The amount shown comes from myWallet, which runs on every resume.
 * pay() sends that amount to the server and passes the order data it returns to getWXPayInfo or
 * geAliPayInfo. Alipay's blocking payV2 call runs on a worker thread, and its result comes back
 * through mHandler on the main thread. The WeChat result arrives as a broadcast. A successful
 * payment on either channel closes the screen.
 */
package com.welteza.tezhicar.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.alipay.sdk.app.PayTask
import com.welteza.tezhicar.R
import com.welteza.tezhicar.dialog.SimpleDialog
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.AuthResult
import com.welteza.tezhicar.util.ConstantUtil
import com.welteza.tezhicar.util.PayResult
import com.welteza.tezhicar.util.ToastUtil
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.android.synthetic.main.activity_deposit_recharge.*

import org.json.JSONObject

/**
 * 押金充值界面
 */
class DepositRechargeActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Selected channel: -1 until the user picks one, 1 for WeChat and 2 for Alipay; check() blocks
     * payment while it is -1.
     */
    var payType = -1

    /**
     * The `what` codes that tell mHandler which kind of Alipay result a Message carries.
     */
    private val SDK_PAY_FLAG = 1
    private val SDK_AUTH_FLAG = 2

    /**
     * Clears both icons first so that only the last tapped channel shows as selected; `v!!` throws
     * if Android passes a null view.
     */
    override fun onClick(v: View?) {
        resetBtn()
        when (v!!.id) {
            R.id.ib_alipay -> {
                payType = 2
                ib_alipay.setImageResource(R.mipmap.icon_selected)
            }
            R.id.ib_wx -> {
                payType = 1
                ib_wx.setImageResource(R.mipmap.icon_selected)
            }
        }
    }

    private fun resetBtn() {
        ib_wx.setImageResource(R.mipmap.icon_unselect)
        ib_alipay.setImageResource(R.mipmap.icon_unselect)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deposit_recharge)

        initTitle()

        ib_wx.setOnClickListener(this)
        ib_alipay.setOnClickListener(this)

        btn_recharge.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // check() returns true when no channel is chosen, so a true result stops the
                // payment.
                if (check()) return
                when (payType) {
                    1 -> pay("WeChat")
                    2 -> pay("Alipay")
                }
            }
        })

        //注册微信支付返回的广播
        val filter = IntentFilter()
        filter.addAction(ConstantUtil.ACTION_WECHAT_PAY)
        // Paired with unregisterReceiver in onDestroy; the receiver stays live while WeChat is in
        // front, so its result can still close this screen.
        registerReceiver(broadcastReceiver, filter)
    }

    override fun onResume() {
        super.onResume()
        // Reloads the deposit amount on every resume, including when the user comes back from the
        // WeChat or Alipay app.
        myWallet()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
    }


    private fun pay(paytype: String) {
        SimpleDialog.showLoadingHintDialog(this)
        // The amount sent is the text of tv_money without the "元" that myWallet adds, for example
        // "200" from "200元".
        HttpRequestManager.pay(tv_money.text.toString().removeSuffix("元"), paytype,
                "deposit", null, null, ResultCallback(object : ResponseListener {
            // Status 1 means the order was created. WeChat returns `data` as a JSON object, while
            // Alipay returns it as an order string. Any other status shows the server's `msg`. A
            // parse error, such as a missing key in getWXPayInfo, falls into the catch block and
            // shows the no-network toast.
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val obj = JSONObject("$result")
                    val status = obj.getInt("status")
                    when (status) {
                        1 -> {
                            when (paytype) {
                                "WeChat" -> {
                                    val data = obj.getJSONObject("data")
                                    getWXPayInfo(data)
                                }
                                "Alipay" -> {
                                    val data = obj.getString("data")
                                    geAliPayInfo(data)
                                }
                            }
                        }
                        else -> {
                            val msg = obj.getString("msg")
                            ToastUtil.showToast(this@DepositRechargeActivity, msg)
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@DepositRechargeActivity)
                }
            }

            // On failure it only closes the loading dialog; the user sees no message.
            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
            }
        }))
    }

    /**
     * 获取支付宝下单信息
     */
    fun geAliPayInfo(json: String) {
        // payV2 blocks until the Alipay flow ends, so it runs off the main thread, and the result
        // map goes to mHandler to be shown on the UI thread.
        val runnable = Runnable {
            // 构造PayTask 对象
            val alipay = PayTask(this)
            // 调用支付接口，获取支付结果
            val result = alipay.payV2(json, true)
            Log.i("msp", result.toString())

            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            mHandler.sendMessage(msg)
        }
        // 在新线程中调用支付接口
        val payThread = Thread(runnable)
        payThread.start()
    }

    /**
     * 获取微信下单信息
     */
    fun getWXPayInfo(json: JSONObject) {
        // Copies the seven signed fields from the server's order object into a PayReq and hands it
        // to WeChat. Each getString throws if its key is missing. The outcome comes back later as
        // the ACTION_WECHAT_PAY broadcast, not as a return value.
        val api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        api.registerApp("YOUR_WECHAT_APP_ID")
        val req = PayReq()
        req.appId = json.getString("appid")
        req.partnerId = json.getString("partnerid")
        req.prepayId = json.getString("prepayid")
        req.nonceStr = json.getString("noncestr")
        req.timeStamp = json.getString("timestamp")
        req.packageValue = json.getString("package")
        req.sign = json.getString("sign")
        api.sendReq(req)
    }

    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == SDK_PAY_FLAG) {
                val result = PayResult(msg.obj as Map<String, String>)
                result.getResult()
                val resultStatus = result.getResultStatus()
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(this@DepositRechargeActivity, "支付成功", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    Toast.makeText(this@DepositRechargeActivity, "支付失败", Toast.LENGTH_SHORT).show()
                }
            } else if (msg.what == SDK_AUTH_FLAG) {
                val authResult = AuthResult(msg.obj as Map<String, String>, true)
                val resultStatus = authResult.getResultStatus()

                // 判断resultStatus 为“9000”且result_code
                // 为“200”则代表授权成功
                if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                    Toast.makeText(this@DepositRechargeActivity, "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show()
                } else {
                    // 其他状态值则为授权失败
                    Toast.makeText(this@DepositRechargeActivity, "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Closes the screen only when the WeChat broadcast has status "success"; any other status
     * leaves the screen open. `intent!!` throws on a null intent.
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent!!.action
            if (action == ConstantUtil.ACTION_WECHAT_PAY) {
                val status = intent.getStringExtra("status")
                if (TextUtils.equals(status, "success")) {
                    finish()
                }
            }
        }
    }


    private fun check(): Boolean {
        if (payType == -1) {
            ToastUtil.showToast(this, "请选择支付方式")
            return true
        }

        return false
    }

    private fun initTitle() {
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = "押金充值"

        val ibBack = findViewById<ImageButton>(R.id.ib_back)
        ibBack.visibility = View.VISIBLE
        val ibSkip = findViewById<Button>(R.id.ib_skip)
        ibSkip.visibility = View.GONE

        findViewById<ImageButton>(R.id.ib_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        btn_recharge.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }


    /**
     * Shows the deposit as, for example, "200元". A non-1 status or a parse error leaves the old
     * text in place.
     */
    private fun myWallet() {

        SimpleDialog.showLoadingHintDialog(this)
        HttpRequestManager.myWallet(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val obj = JSONObject("$result")
                    val status = obj.getInt("status")
                    when (status) {
                        1 -> {
                            val data = obj.getJSONObject("data")
                            val depositMoney = data.getString("depositMoney")

                            // pay() drops the "元" suffix again when it reads this text as the
                            // amount.
                            findViewById<TextView>(R.id.tv_money).setText("$depositMoney" + "元")
                        }
                        else -> {
                            obj.getString("msg")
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
