/*
 * Feeds a list view one selectable text cell per Coupon, showing each coupon's time. getView
 * recycles rows through a ViewHolder kept in the view tag. The row whose position equals selsetPos
 * gets the enabled background and every other row gets the disabled one. Callers move the
 * highlight with change, which redraws the visible rows.
 */
package com.welteza.tezhicar.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.welteza.tezhicar.bean.Coupon

class MalfunctionTypeAdapter(private val context: Context, var items: MutableList<Coupon>) : BaseAdapter() {
    class ViewHolder {
        var cb_irregularitie: TextView? = null

    }

    private var inflater: LayoutInflater? = LayoutInflater.from(context)

    /**
     * Starts at -1, which matches no position, so no row is highlighted until change is called.
     */
    var selsetPos = -1

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View
        val holder: ViewHolder
        if (convertView == null) {
            holder = ViewHolder()
            view = inflater!!.inflate(com.welteza.tezhicar.R.layout.item_toup_activity, null)
            holder.cb_irregularitie = view.findViewById(com.welteza.tezhicar.R.id.cb_irregularitie) as TextView
            // Storing the holder in the tag lets a recycled row skip the findViewById lookup.
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val cb_irregularitie = holder.cb_irregularitie
        cb_irregularitie!!.text = items!![position].time
        // Both branches set the background and the text colour, so a reused row that was
        // highlighted is reset when it shows another position.
        if (position == selsetPos) {
            cb_irregularitie.setBackgroundResource(com.welteza.tezhicar.R.drawable.btn_activity_bg_enable)
            cb_irregularitie.setTextColor(Color.parseColor("#ffffff"))
        } else {
            cb_irregularitie.setBackgroundResource(com.welteza.tezhicar.R.drawable.btn_activity_bg_disable)
            cb_irregularitie.setTextColor(Color.parseColor("#666666"))
        }
        return view
    }

    fun change(pos: Int) {
        selsetPos = pos
        notifyDataSetChanged()
    }
}
