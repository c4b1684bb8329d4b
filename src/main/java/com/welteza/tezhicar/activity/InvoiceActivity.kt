/*
 * Shows the invoice screen as tabbed pages. A PagerAdapter built with this class's simple name
 * supplies the pages, and the tab layout is bound to the pager so that tabs and swipes stay in
 * step. The title bar adds a second button that opens the invoice record list.
 */
package com.welteza.tezhicar.activity

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.welteza.tezhicar.R
import com.welteza.tezhicar.adapter.PagerAdapter
import kotlinx.android.synthetic.main.activity_invoice.*

/**
 * @function  开发票页面
 */

class InvoiceActivity : AppCompatActivity(), ViewPager.OnPageChangeListener {
    lateinit var mPagerAdapter: PagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice)

        initTitle()
        initView()
    }

    private fun initView() {
        mPagerAdapter = PagerAdapter(this, supportFragmentManager, InvoiceActivity::class.java.simpleName)
        viewpager.adapter = mPagerAdapter
        viewpager.currentItem = 0
        viewpager.addOnPageChangeListener(this)
        // Fixed mode with fill gravity spreads the tabs evenly over the full width instead of
        // letting them scroll.
        tablayout.setTabGravity(TabLayout.GRAVITY_FILL)
        tablayout.tabMode = TabLayout.MODE_FIXED
        // setupWithViewPager builds the tabs from the pager's adapter, so the adapter must be set
        // on the pager before this call.
        tablayout.setupWithViewPager(viewpager)
    }

    private fun initTitle() {
        tv_title.text = "开发票"
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.VISIBLE
        ib_skip.text = "发票记录"
        ib_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
        ib_skip.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {// 发票记录
                startActivity(Intent(this@InvoiceActivity, InvoiceRecordActivity::class.java))
            }

        })
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
    }

}
