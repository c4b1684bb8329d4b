/*
 * Shows a screen whose text comes from its layout; initTitle sets the header and makes the back
 * button finish the activity, leaving the other header buttons at their layout defaults.
 */
package com.welteza.tezhicar.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.welteza.tezhicar.R
import kotlinx.android.synthetic.main.activity_agreement.*

class AgreementActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)

        initTitle()
    }

    private fun initTitle() {
        tv_title.text = "特治共享汽车用户协议"

        ib_back.setOnClickListener { finish() }
    }
}
