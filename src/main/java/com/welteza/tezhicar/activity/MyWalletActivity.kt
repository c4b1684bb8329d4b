/*
 * Shows the wallet balance and the deposit state, and routes taps on the deposit area according to
 * that state. onResume calls myWallet every time the screen returns to the front, which refreshes
 * isDeposit, deposit and both amount labels after the recharge or refund screens. The deposit
 * touch handler reads isDeposit, which stays uninitialized until the first successful response, so
 * taps made before then are ignored. Confirming the refund dialog calls retreatDeposit; on
 * success, it opens DepositRefundActivity and passes the deposit amount cached by the last
 * myWallet.
 */
package com.welteza.tezhicar.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.welteza.tezhicar.R
import com.welteza.tezhicar.dialog.SimpleDialog
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.ToastUtil
import org.json.JSONObject

/**
 * 我的钱包
 */
class MyWalletActivity : AppCompatActivity(), View.OnTouchListener {

    /**
     * The deposit status code is kept as the server's string. It is set only in myWallet's success
     * path, which is why onTouch checks isInitialized before reading it.
     */
    lateinit var isDeposit: String
    /**
     * Parsed from the server's "deposit" string. It stays at 0.0 until the first successful
     * response and is passed on as a Float extra under "deposit".
     */
    var deposit: Float = 0.0f

    /**
     * Acts only on ACTION_DOWN. Returning true consumes every touch event on the frame, including
     * the ones it ignores.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                if(v!!.id == R.id.fl_deposit && ::isDeposit.isInitialized){
                    // 0 opens deposit recharge, 1 asks to confirm a refund, and 2 (a refund in
                    // progress) opens the refund screen. Any other code, or no state loaded yet,
                    // does nothing.
                    when(isDeposit.toInt()){
                        0 -> startActivity(Intent(this, DepositRechargeActivity::class.java))
                        1 -> showDepositDialog()
                        2 -> {
                            val intent = Intent(this, DepositRefundActivity::class.java)
                            intent.putExtra("deposit", deposit)
                            startActivity(intent)
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Builds a dialog without a title from the dialog_deposit layout. Cancel only dismisses it;
     * confirm dismisses it and then sends the refund request.
     */
    private fun showDepositDialog() {
        val depositDialog: Dialog = Dialog(this)
        // requestFeature must run before setContentView; calling it after content has been added
        // throws.
        depositDialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(this)
        val layout = inflater.inflate(R.layout.dialog_deposit, null)
        depositDialog.setContentView(layout)

        var ibCancle = layout?.findViewById<View>(R.id.ib_cancle) as Button
        var ibSure = layout?.findViewById<View>(R.id.ib_sure) as Button

        ibCancle.setOnClickListener { depositDialog.dismiss() }
        ibSure.setOnClickListener {
            depositDialog.dismiss()
            //退款
            retreatDeposit()
        }

        // A transparent window background lets only the inflated layout show, instead of the
        // default dialog frame around it.
        depositDialog.window.setBackgroundDrawableResource(android.R.color.transparent)
        depositDialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_wallet)

        initTitle()
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only in onCreate, so values changed on other screens are shown
        // on return.
        initData()
    }

    private fun initData() {
        myWallet()
    }

    private fun retreatDeposit() {
        HttpRequestManager.retreatDeposit(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val jsonObject = JSONObject(result.toString())
                    // On status 1, the refund screen opens with the deposit cached from myWallet,
                    // not with a value from this response. Any other status shows the server's
                    // "msg" in a toast.
                    if (jsonObject.getInt("status") == 1) {
                        val intent = Intent(this@MyWalletActivity, DepositRefundActivity::class.java)
                        intent.putExtra("deposit", deposit)
                        startActivity(intent)
                    } else {
                        val msg = jsonObject.getString("msg")
                        ToastUtil.showToast(this@MyWalletActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(error: Any?) {
            }

        }))
    }

    private fun myWallet() {
        // The loading dialog opens before the request, and both callbacks cancel it first, so it
        // closes whether the request succeeds or fails.
        SimpleDialog.showLoadingHintDialog(this)
        HttpRequestManager.myWallet(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val jsonObject = JSONObject(result.toString())
                    if (jsonObject.getInt("status") == 1) {
                        val data = jsonObject.getJSONObject("data")
                        val money = data.getString("money")
                        isDeposit = data.getString("isDeposit")
                        // A non-numeric string throws NumberFormatException, which the catch below
                        // handles. For example, "99.00" becomes 99.0f, and the label then reads
                        // "99.0元".
                        deposit = data.getString("deposit").toFloat()
                        // Status "2" replaces the amount with a fixed label, matching the
                        // refund-in-progress case in onTouch.
                        if (isDeposit == "2") {
                            findViewById<TextView>(R.id.tv_deposit).text = "退款中"
                        } else {
                            findViewById<TextView>(R.id.tv_deposit).text = deposit.toString() + "元"
                        }
                        // The balance is shown exactly as the server sent it, so "12.50" appears
                        // as "12.50元".
                        findViewById<TextView>(R.id.tv_money).text = money+"元"
                    } else {
                        val msg = jsonObject.getString("msg")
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

    private fun initView() {
        findViewById<Button>(R.id.btn_recharge).setOnClickListener {
            startActivity(Intent(this, RechargeActivity::class.java))
        }
        // A touch listener is used here rather than a click listener; onTouch does the routing
        // when the finger goes down.
        findViewById<FrameLayout>(R.id.fl_deposit).setOnTouchListener(this)
    }

    private fun initTitle() {
        findViewById<TextView>(R.id.tv_title).text = "我的钱包"
        findViewById<ImageButton>(R.id.ib_back).visibility = View.VISIBLE
        // The title bar's ib_skip button is reused as the entry to the transaction details screen.
        findViewById<Button>(R.id.ib_skip).visibility = View.VISIBLE
        findViewById<Button>(R.id.ib_skip).text = "交易明细"

        findViewById<ImageButton>(R.id.ib_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.ib_skip).setOnClickListener { startActivity(Intent(this, TransactionDetailsActivity::class.java)) }
    }
}
