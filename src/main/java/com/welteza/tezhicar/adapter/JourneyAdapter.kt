/*
 * Turns a list of JourneyInfo records into rows showing date, time, fee and car number. getView
 * inflates item_journey only when it gets no row to reuse. It caches the row's views in a
 * ViewHolder stored in the tag, then binds the record at that position. getItem and getItemId give
 * null and 0, so callers index list directly.
 */
package com.welteza.tezhicar.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.JourneyInfo
import java.util.ArrayList

/**
 * Lists journeys from list by position. list must be non-null whenever getCount or getView
 * runs.
 */
class JourneyAdapter : BaseAdapter {
    internal var context: Context? = null
    private val mInflater: LayoutInflater
    internal var list: ArrayList<JourneyInfo>? = null
    override fun getCount(): Int {
        return list!!.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    constructor(context: Context?, list: ArrayList<JourneyInfo>?) : super() {
        this.context = context
        mInflater = LayoutInflater.from(context)
        this.list = list
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        val holder: ViewHolder
        // Only a new row gets its views looked up. A reused row takes its holder from the tag, and
        // every view is then overwritten below.
        if (convertView == null) {
            holder = ViewHolder()
            convertView = mInflater.inflate(R.layout.item_journey, parent, false)
            holder.tv_date = convertView.findViewById<View>(R.id.tv_date) as TextView
            holder.tv_time = convertView.findViewById<View>(R.id.tv_time) as TextView
            holder.tv_fee = convertView.findViewById<View>(R.id.tv_fee) as TextView
            holder.tv_carnum = convertView.findViewById<View>(R.id.tv_carnum) as TextView
            holder.iv_status = convertView.findViewById<View>(R.id.iv_status) as ImageView
            convertView!!.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        val info = list!![position]
        // A null record leaves the reused row showing its previous contents.
        if (info != null) {
            holder.tv_date!!.text = info.routeDate
            holder.tv_time!!.text = info.routeTime
            // The consume value is prefixed with a yuan sign: "12.5" shows as "￥12.5".
            holder.tv_fee!!.text = "￥" + info.consume
            holder.tv_carnum!!.text = info.carNumber
        }
        return convertView
    }

    private inner class ViewHolder {
        internal var tv_date: TextView? = null
        internal var tv_time: TextView? = null
        internal var tv_fee: TextView? = null
        internal var tv_carnum: TextView? = null
        internal var iv_status: ImageView? = null
    }

    /**
     * The clicked view's tag must be a String. It is passed to myOnClick as the position along
     * with the view.
     */
    abstract class MyClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            myOnClick(v?.tag as String, v)
        }

        abstract fun myOnClick(position: String, v: View)
    }

}
