/*
 * Shows the app manual from a bundled PDF asset, swiping vertically and opening at page 1. The
 * activity registers itself as the page-change listener, but its onPageChanged does nothing. The
 * back button finishes the screen and the skip button is hidden.
 */
package com.welteza.tezhicar.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.joanzapata.pdfview.listener.OnPageChangeListener
import com.welteza.tezhicar.R

import kotlinx.android.synthetic.main.activity_help1.*

class Help1Activity : AppCompatActivity(),OnPageChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help1)
        initTitle()
        // The builder calls only configure the view, and load is what starts rendering, so it must
        // come last.
        pdfview.fromAsset("app_manual.pdf")
                .defaultPage(1)
                .swipeVertical(true)
                .onPageChange(this)
                .load()
    }

    private fun initTitle() {
        tv_title.text = "APP使用指南"
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                finish()
            }
        })
    }

    override fun onPageChanged(page: Int, pageCount: Int) {
    }

}
