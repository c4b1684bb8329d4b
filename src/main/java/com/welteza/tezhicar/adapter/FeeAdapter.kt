/*
 * Binds a list of Rule objects to rows inflated from item_fee for a ListView. Each row shows a
 * time-type label, a nested ListView fed by FeeChildAdapter with the rule's daytime entries, and
 * optional day, week and month sections. A ViewHolder is cached in each row's tag, so recycled
 * rows skip the findViewById lookups. Because rows are reused, every optional section is set to
 * VISIBLE or GONE on each bind.
 */
package com.welteza.tezhicar.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.Rule

/**
 * Both constructor values are nullable, but list is dereferenced with !! in getCount and getView,
 * so a null list throws as soon as the ListView asks for rows.
 */
class FeeAdapter(internal var context: Context?, internal var list: MutableList<Rule>?) : BaseAdapter() {

    /**
     * Assigned in the init block from the constructor's context.
     */
    private val mInflater: LayoutInflater

    override fun getCount(): Int {
        // list must be set before the list view asks for a count.
        return list!!.size
    }

    /**
     * getItem gives null and getItemId gives 0 for every position; row data is read only from list
     * inside getView.
     */
    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        val holder: ViewHolder
        // A new row is inflated with attachToRoot false, because the ListView adds the row to
        // parent itself; the holder is then stored in the view's tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_fee, parent, false)
            holder = ViewHolder()
            holder.listview = convertView!!.findViewById(R.id.listview) as ListView
            holder.ll_day_rule = convertView.findViewById(R.id.ll_day_rule) as LinearLayout
            holder.tv_time_type = convertView.findViewById(R.id.tv_time_type) as TextView
            holder.tv_day_rule_title = convertView.findViewById(R.id.tv_day_rule_title) as TextView
            holder.tv_day_rule_tips1 = convertView.findViewById(R.id.tv_day_rule_tips1) as TextView
            holder.tv_day_rule_tips2 = convertView.findViewById(R.id.tv_day_rule_tips2) as TextView
            holder.ll_week_rule = convertView.findViewById(R.id.ll_week_rule) as LinearLayout
            holder.tv_week_rule_title = convertView.findViewById(R.id.tv_week_rule_title) as TextView
            holder.tv_week_rule_tips1 = convertView.findViewById(R.id.tv_week_rule_tips1) as TextView
            holder.tv_week_rule_tips2 = convertView.findViewById(R.id.tv_week_rule_tips2) as TextView
            holder.ll_month_rule = convertView.findViewById(R.id.ll_month_rule) as LinearLayout
            holder.tv_month_rule_title = convertView.findViewById(R.id.tv_month_rule_title) as TextView
            holder.tv_month_rule_tips1 = convertView.findViewById(R.id.tv_month_rule_tips1) as TextView
            holder.tv_month_rule_tips2 = convertView.findViewById(R.id.tv_month_rule_tips2) as TextView
            convertView.tag = holder
        } else {
            // A recycled row brings back the holder made when it was first inflated; its views may
            // still show an earlier rule until overwritten below.
            holder = convertView.tag as ViewHolder
        }
        val rule = list!![position]
        if (rule != null) {

            // timetype must hold a number: a null value fails at !!, and non-numeric text throws
            // NumberFormatException. Only 1, 2 and 3 set a label (weekdays, weekend, holidays);
            // any other number leaves the label as it was.
            when (Integer.parseInt(rule.timetype!!)) {
                1 -> holder.tv_time_type!!.text = "周一至周五"
                2 -> holder.tv_time_type!!.text = "周六至周日"
                3 -> holder.tv_time_type!!.text = "节假日"
            }
            // 时间加载
            if (rule.daytime_rule != null && rule.daytime_rule!!.size > 0) {
                holder.listview!!.visibility = View.VISIBLE
                // A new child adapter is built on every bind, so the nested list always shows this
                // rule's daytime_rule entries.
                val feeChildAdapter = FeeChildAdapter(context, rule.daytime_rule!!)
                holder.listview!!.adapter = feeChildAdapter
            } else {
                holder.listview!!.visibility = View.GONE
            }

            // 日保底 加载
            if (rule.day_rule != null) {
                // The day section only needs day_rule to be non-null, unlike week and month, which
                // also need a non-empty title.
                holder.ll_day_rule!!.visibility = View.VISIBLE
                holder.tv_day_rule_title!!.text = rule.day_rule!!.title
                // Numbers are joined by string concatenation; for example, day_money 50 and
                // day_limit_km 100 give "每天50元，每天限制100公里".
                holder.tv_day_rule_tips1!!.text = "每天" + rule.day_rule!!.day_money + "元，每天限制" + rule.day_rule!!.day_limit_km + "公里"
                holder.tv_day_rule_tips2!!.text = "超出限制每公里按" + rule.day_rule!!.over_km_money + "元收费"
            } else {
                holder.ll_day_rule!!.visibility = View.GONE
            }

            // 周保底 加载
            if (rule.week_rule == null || rule.week_rule!!.title == null || rule.week_rule!!.title!!.equals("")) {
                // The week section is hidden when week_rule is null or its title is null or empty.
                holder.ll_week_rule!!.visibility = View.GONE
            } else {
                holder.ll_week_rule!!.visibility = View.VISIBLE
                holder.tv_week_rule_title!!.text = rule.week_rule!!.title
                holder.tv_week_rule_tips1!!.text = "每周" + rule.week_rule!!.week_money + "元，每天限制" + rule.week_rule!!.week_limit_km + "公里"
                holder.tv_week_rule_tips2!!.text = "超出限制每公里按" + rule.week_rule!!.over_km_money + "元收费"

            }

            // 月保底 加载
            if (rule.month_rule == null || rule.month_rule!!.title == null || rule.month_rule!!.title!!.equals("")) {
                // The month section follows the same rule: it is hidden without a non-empty title.
                holder.ll_month_rule!!.visibility = View.GONE
            } else {
                holder.ll_month_rule!!.visibility = View.VISIBLE
                holder.tv_month_rule_title!!.text = rule.month_rule!!.title
                holder.tv_month_rule_tips1!!.text = "每月" + rule.month_rule!!.month_money + "元，每天限制" + rule.month_rule!!.month_limit_km + "公里"
                holder.tv_month_rule_tips2!!.text = "超出限制每公里按" + rule.month_rule!!.over_km_money + "元收费"
            }
        }
        return convertView
    }

    /**
     * Turns a click into myOnClick with the clicked view's tag. The tag must be a String, because
     * a null view, a null tag or any other tag type makes the cast throw.
     */
    abstract class MyClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            myOnClick(v?.tag as String, v!!)
        }

        abstract fun myOnClick(position: String, v: View)
    }

    /**
     * Holds references to one row's child views, so each is looked up only once per inflated row.
     */
    private inner class ViewHolder {
        var tv_week_rule_title: TextView? = null
        var tv_week_rule_tips1: TextView? = null
        var tv_week_rule_tips2: TextView? = null

        var ll_week_rule: LinearLayout? = null

        var ll_day_rule: LinearLayout? = null
        var tv_day_rule_title: TextView? = null
        var tv_day_rule_tips1: TextView? = null
        var tv_day_rule_tips2: TextView? = null

        var ll_month_rule: LinearLayout? = null
        var tv_month_rule_title: TextView? = null
        var tv_month_rule_tips1: TextView? = null
        var tv_month_rule_tips2: TextView? = null

        var tv_time_type: TextView? = null
        var listview: ListView? = null
    }

    init {
        // Runs after the constructor properties are set, so it uses the context that was passed
        // in.
        mInflater = LayoutInflater.from(context)
    }
}
