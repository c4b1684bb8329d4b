/*
 * Hands the pager the prepared views in list order, adding each to the container when its page is
 * needed and removing it when dropped.
 */
package com.welteza.tezhicar.adapter

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

/**
 * Shows the welcome guide's pages, one view each.
 */
class GuideViewPagerAdapter(private val views: MutableList<View>?) : PagerAdapter() {

    override fun getCount(): Int = views?.size ?: 0

    /**
     * The page key returned by instantiateItem is the view itself.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = views!![position]
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
