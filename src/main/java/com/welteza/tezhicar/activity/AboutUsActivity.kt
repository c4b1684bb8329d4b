/*
 * Static screen whose content comes entirely from its layout; initTitle sets the header text,
 * shows the back button, hides the skip button and makes back finish the activity.
 */
package com.welteza.tezhicar.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.welteza.tezhicar.R
import kotlinx.android.synthetic.main.activity_about_us.*

class AboutUsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        initTitle()
    }

    private fun initTitle() {
        tv_title.text = "特治共享汽车"
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener {
            finish()
        }
    }
}
