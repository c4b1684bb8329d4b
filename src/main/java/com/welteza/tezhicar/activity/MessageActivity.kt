package com.welteza.tezhicar.activity

import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.welteza.tezhicar.R
import com.welteza.tezhicar.adapter.PagerAdapter
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import org.json.JSONObject

class MessageActivity : AppCompatActivity(), ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {


    lateinit var mPagerAdapter: PagerAdapter
    lateinit var tv_tab_title: TextView
    lateinit var iv_tab_red: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        initTitle()
        initView()
    }

    override fun onResume() {
        super.onResume()
        userInfo()
    }
    private fun userInfo() {
        HttpRequestManager.userInfo(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val jsonObject = JSONObject(result.toString())
                    val status = jsonObject.getInt("status")
                    if (status == 1) {
                        val data = jsonObject.getJSONObject("data")
                        val message = data.getString("message")
                        if (message == "1") {
                            iv_tab_red.visibility = View.VISIBLE
                        } else {
                            iv_tab_red.visibility = View.GONE
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(error: Any?) {

            }
        }))
    }

    //初始化控件
    private fun initView() {
        mPagerAdapter = PagerAdapter(this, supportFragmentManager, MessageActivity::class.java.simpleName)
        val viewpager = findViewById<ViewPager>(R.id.viewpager)
        val tablayout = findViewById<TabLayout>(R.id.tablayout)
        viewpager.adapter = mPagerAdapter
        viewpager.currentItem = 0
        viewpager.addOnPageChangeListener(this)
        tablayout.tabGravity = TabLayout.GRAVITY_FILL
        tablayout.tabMode = TabLayout.MODE_FIXED
        tablayout.setupWithViewPager(viewpager)
        tablayout.addOnTabSelectedListener(this)
        val tabAt0 = tablayout.getTabAt(0)!!
        tabAt0.customView = mPagerAdapter.getTabView(0)
        tv_tab_title = tabAt0.customView!!.findViewById<View>(R.id.tv_tab_title) as TextView
        iv_tab_red = tabAt0.customView!!.findViewById<View>(R.id.iv_tab_red) as ImageView
        tv_tab_title.text = "通知消息"
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        if (tab!!.customView != null) {
            tv_tab_title.setTextColor(Color.parseColor("#999999"))
        }
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        if (tab!!.customView != null) {
            tv_tab_title.setTextColor(Color.parseColor("#EF8008"))
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
    }

    private fun initTitle() {
        findViewById<TextView>(R.id.tv_title).text = "消息中心"
        findViewById<ImageButton>(R.id.ib_back).visibility = View.VISIBLE
        findViewById<Button>(R.id.ib_skip).visibility = View.GONE
        findViewById<ImageButton>(R.id.ib_back).setOnClickListener (object: View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
    }
}
