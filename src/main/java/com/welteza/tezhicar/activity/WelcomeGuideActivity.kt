/*
 * Shows a full-screen, auto-playing pager of guide pages, one inflated layout each, and then
 * leaves the guide. The enter button on the last page starts SplashActivity, writes "first_open" =
 * true through SpUtils and finishes. Leaving the screen by any route (onPause) also writes the
 * flag and finishes. currentIndex and dots hold the page-indicator state moved by setCurDot, and
 * setCurView jumps the pager to a page index carried in a clicked view's tag.
 */
package com.welteza.tezhicar.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView

import com.welteza.tezhicar.R
import com.welteza.tezhicar.adapter.GuideViewPagerAdapter
import com.welteza.tezhicar.util.SpUtils
import com.welteza.tezhicar.widget.AutoPlayViewPager

import java.util.ArrayList

class WelcomeGuideActivity : AppCompatActivity(), View.OnClickListener {
    private var currentIndex: Int = 0
    private var views: MutableList<View>? = null
    private var adapter: GuideViewPagerAdapter? = null
    /**
     * Layout ids of the guide pages; their count bounds the indices accepted by setCurView and
     * setCurDot.
     */
    private val pics = intArrayOf(R.layout.guid_view1, R.layout.guid_view2, R.layout.guid_view3)
    private var dots: Array<ImageView>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_welcome_guide)

        views = ArrayList()

        for (i in pics.indices) {
            // Inflating with a null parent means the page root's layout params are not applied
            // until the pager adds the view.
            val convertView = LayoutInflater.from(this).inflate(pics[i], null)

            // only the last guide page carries the enter button
            if (i == pics.size - 1) {
                val btn = convertView.findViewById<View>(R.id.btn_enter) as Button
                btn.setOnClickListener(this)
            }
            views!!.add(convertView)
        }

        adapter = GuideViewPagerAdapter(views)

        val vp = findViewById<View>(R.id.vp_guide) as AutoPlayViewPager
        vp.adapter = adapter
        vp.setOnPageChangeListener(PageChangeListener())
        vp.start()

        initDots()
    }

    override fun onPause() {
        super.onPause()
        // Pausing counts as finishing the guide: the flag is written and the activity is finished
        // rather than kept in the back stack.
        SpUtils.putBoolean(this, "first_open", true)
        finish()
    }

    private inner class PageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {}
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        override fun onPageSelected(position: Int) {
        }
    }

    private fun setCurView(position: Int) {
        if (position < 0 || position >= pics.size) {
            return
        }
        val vp = findViewById<View>(R.id.vp_guide) as AutoPlayViewPager
        vp.setCurrentItem(position)
    }

    private fun setCurDot(position: Int) {
        // Also returns early when the requested dot is already the current one.
        if (position < 0 || position > pics.size || currentIndex == position) {
            return
        }
        // The new dot is enabled and the old one disabled before currentIndex moves, so
        // currentIndex always names the last enabled dot.
        dots!![position].isEnabled = true
        dots!![currentIndex].isEnabled = false

        currentIndex = position
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btn_enter) {
            enterSplashActivity()
        } else {
            // Any other clicked view must carry an Int page index as its tag, or the cast throws.
            setCurView(v.tag as Int)
        }
    }

    private fun enterSplashActivity() {
        // The splash screen is started before finish() so the task keeps a screen to show.
        startActivity(Intent(this,SplashActivity::class.java))
        SpUtils.putBoolean(this, "first_open", true)
        finish()
    }

    private fun initDots() {
    }
}
