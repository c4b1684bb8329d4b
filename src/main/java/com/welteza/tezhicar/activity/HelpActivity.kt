/*
 * Shows the help center screen. After the layout is set, the title bar gets only a back button,
 * and each of three touch areas opens its own help page.
 */
package com.welteza.tezhicar.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.View

import com.welteza.tezhicar.R
import kotlinx.android.synthetic.main.activity_help.*

/**
 * 帮助中心
 */

class HelpActivity : AppCompatActivity(), View.OnTouchListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        // initTitle and initView both read views from the layout, so they must run after
        // setContentView.
        initTitle()
        initView()
    }

    private fun initView() {
        fl_1.setOnTouchListener(this)
        fl_2.setOnTouchListener(this)
        fl_3.setOnTouchListener(this)
    }

    private fun initTitle() {
        tv_title.text = "帮助中心"
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })

    }

    // Opens the matching help page as soon as a finger touches down, not when it lifts. Returning
    // true consumes every touch event on these areas, so they get no separate click handling.
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event!!.getAction() == MotionEvent.ACTION_DOWN) {
            //按下
            when (v!!.id) {
                R.id.fl_1 ->
                    startActivity(Intent(this, Help1Activity::class.java))
                R.id.fl_2 ->
                    startActivity(Intent(this, Help2Activity::class.java))
                R.id.fl_3 ->
                    startActivity(Intent(this, Help3Activity::class.java))
            }
        }
        return true

    }
}
