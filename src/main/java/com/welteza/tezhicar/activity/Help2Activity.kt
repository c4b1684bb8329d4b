/*
 * Shows the vehicle operation guide from a bundled PDF asset, swiping vertically and opening at
 * page 1. The activity is registered as the page listener, but onPageChanged is empty. The back
 * button finishes the screen and the skip button is hidden.
 */
package com.welteza.tezhicar.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.joanzapata.pdfview.listener.OnPageChangeListener
import com.welteza.tezhicar.R

import kotlinx.android.synthetic.main.activity_help2.*

class Help2Activity : AppCompatActivity(),OnPageChangeListener {
    override fun onPageChanged(page: Int, pageCount: Int) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help2)
        initTitle()
        // The chained options apply only once load is called at the end of the chain.
        pdfview.fromAsset("vehicle_guide.pdf")
                .swipeVertical(true)
                .defaultPage(1)
                .onPageChange(this)
                .load()
    }

    private fun initTitle() {
        tv_title.text = "车辆操作指南"
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                finish()
            }
        })
    }

}
