/*
 * Shows the refunded deposit and the expected number of working days until it arrives, and closes
 * on back or on the confirm button. The amount comes from the launching intent's "deposit" float
 * extra, and the day count comes from SharePreferenceManager.
 */
package com.welteza.tezhicar.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import com.welteza.tezhicar.R
import com.welteza.tezhicar.util.SharePreferenceManager

import kotlinx.android.synthetic.main.activity_deposit_refund.*

/**
 * 押金退款界面
 */
class DepositRefundActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deposit_refund)

        initTitle()
    }


    private fun initTitle() {
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = "押金退款"

        val ibBack = findViewById<ImageButton>(R.id.ib_back)
        ibBack.visibility = View.VISIBLE

        val ibSkip = findViewById<Button>(R.id.ib_skip)
        ibSkip.visibility = View.GONE

        findViewById<ImageButton>(R.id.ib_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Defaults to 0.0 when the extra is missing. Float formatting gives one decimal place, so
        // 199f shows as "￥199.0".
        val deposit = intent.getFloatExtra("deposit", 0.0f)
        tv_money.text = "￥$deposit"

        // Shows the working-day count that getReturndeposittime() stored in preferences.
        tv_tips.text = "由于银行原因可能会在${SharePreferenceManager.getReturndeposittime()}个工作日到账"

        // Confirming only closes the screen.
        btn_ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }
}
