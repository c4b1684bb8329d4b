/*
 * A runnable that reposts itself moves one page every 3000 ms with a smooth scroll. start cancels
 * any pending turn before scheduling, so repeated calls do not stack, and detaching from the
 * window cancels it.
 */
package com.welteza.tezhicar.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet

/**
 * A ViewPager that, once started, turns to the next page every few seconds and wraps from the
 * last page to the first.
 */
class AutoPlayViewPager : ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private val interval = 3000L

    private val turn = object : Runnable {
        override fun run() {
            val count = adapter?.count ?: 0
            if (count > 0) {
                // The modulo wraps around, so with 4 pages page 3 goes to page 0.
                setCurrentItem((currentItem + 1) % count, true)
            }
            // It reposts even when there are no pages, so turning resumes once the adapter has
            // items.
            postDelayed(this, interval)
        }
    }

    fun start() {
        removeCallbacks(turn)
        postDelayed(turn, interval)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(turn)
        super.onDetachedFromWindow()
    }
}
