/*
 * Static screen whose content comes entirely from its layout; initTitle sets the header text,
 * shows the back button, hides the skip button and makes back finish the activity.
 */
package com.welteza.tezhicar.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.welteza.tezhicar.R
import kotlinx.android.synthetic.main.activity_credit_rule.*

class CreditRuleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credit_rule)
        initTitle()
    }

    private fun initTitle() {
        tv_title.text = "规则解读"
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener {
            finish()
        }
    }
}
