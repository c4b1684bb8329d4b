/*
 * Turns a list of RuleDaytime fee rules into list rows. getCount reports the list size, and
 * getView fills one row per position. A row is inflated from item_fee_child only when no view is
 * handed in to reuse; its four text views are then cached in a ViewHolder stored in the row's tag.
 * Every call reads list live, so replacing the internal field changes what later calls show.
 */
package com.welteza.tezhicar.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.RuleDaytime

/**
 * Shows the day-part fee rules with one row per RuleDaytime in list. Rows are addressed only by
 * position.
 */
class FeeChildAdapter : BaseAdapter {
    internal var context: Context? = null
    private val mInflater: LayoutInflater
    internal var list: List<RuleDaytime>
    override fun getCount(): Int {
        return list.size
    }

    /**
     * Always null, so callers must read a rule from list by position rather than through the
     * adapter.
     */
    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    constructor(context: Context?, list: List<RuleDaytime>) : super() {
        this.context = context
        mInflater = LayoutInflater.from(context)
        this.list = list
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        val holder: ViewHolder
        // A null convertView means there is no row to reuse, so the views are looked up here only
        // once, and reused rows skip findViewById.
        if (convertView == null) {
            holder = ViewHolder()
            convertView = mInflater.inflate(R.layout.item_fee_child, parent, false)
            holder.tv_title = convertView.findViewById<View>(R.id.tv_title) as TextView
            holder.tv_time_and_content = convertView.findViewById<View>(R.id.tv_time_and_content) as TextView
            holder.tv_tips1 = convertView.findViewById<View>(R.id.tv_tips1) as TextView
            holder.tv_tips2 = convertView.findViewById<View>(R.id.tv_tips2) as TextView
            convertView!!.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        val item = list!![position]
        if (item != null) {
            holder.tv_title!!.text = item.title
            // Prices are joined as text with yuan-per-minute and yuan-per-km units. For example,
            // start 08:00, end 18:00, 0.5, 2 and 10 give "08:00-18:00：0.5元/分钟 + 2元/公里" and then
            // "起步价：10元" on a second line.
            holder.tv_time_and_content!!.text = item.starttime + "-" + item.endtime + "：" + item.premin_money + "元/分钟" + " + " + item.prekm_money + "元/公里" + "\n起步价：" + item.start_money + "元"

            // Only the exact string "1" shows the round-up-to-a-full-minute tip. Hiding it
            // otherwise matters because a reused row may still show it from an earlier rule.
            if (item.enable_min_short.equals("1")) {
                holder.tv_tips1!!.text = "不满一分钟算一分钟"
                holder.tv_tips1!!.visibility = View.VISIBLE
            } else {
                holder.tv_tips1!!.visibility = View.GONE
            }
            // Same rule for the free starting minutes: any value other than "1" hides the tip, so
            // a reused row does not keep a stale one.
            if (item.enable_start_free.equals("1")) {
                holder.tv_tips2!!.text = "起步免费分钟：" + item.start_free_min
                holder.tv_tips2!!.visibility = View.VISIBLE
            } else {
                holder.tv_tips2!!.visibility = View.GONE
            }
        }
        return convertView
    }

    private inner class ViewHolder {
        internal var tv_title: TextView? = null
        internal var tv_time_and_content: TextView? = null
        internal var tv_tips1: TextView? = null
        internal var tv_tips2: TextView? = null
    }

    /**
     * Expects the clicked view's tag to be a String. That string is handed to myOnClick as the
     * position.
     */
    abstract class MyClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            myOnClick(v?.tag as String, v)
        }

        abstract fun myOnClick(position: String, v: View)
    }

}
