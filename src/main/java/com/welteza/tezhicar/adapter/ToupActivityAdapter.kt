/*
 * Lists Coupon offers as selectable text cells, each built from the coupon's id and time as
 * "充<id>元送<time>元". Rows are recycled through a ViewHolder kept in the view tag. The row at
 * selsetPos gets the enabled background and all others get the disabled one, and change moves the
 * selection and redraws.
 */
package com.welteza.tezhicar.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.Coupon

class ToupActivityAdapter(private val context: Context, var items: MutableList<Coupon>) : BaseAdapter() {
    class ViewHolder {
        var cb_irregularitie: TextView? = null

    }

    private var inflater: LayoutInflater? = null

    /**
     * Starts at 0, so the first offer is highlighted before any call to change.
     */
    var selsetPos = 0

    init {
        // isSelected lives in the companion, so every new adapter replaces the one map shared by
        // all instances.
        isSelected = HashMap()
        this.inflater = LayoutInflater.from(context)
    }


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
            view = inflater!!.inflate(R.layout.item_toup_activity, null)
            holder.cb_irregularitie = view.findViewById(R.id.cb_irregularitie) as TextView
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val cb_irregularitie = holder.cb_irregularitie
        // For a coupon with id 100 and time 20 the cell reads "充100元送20元".
        cb_irregularitie!!.text =  "充"+items[position].id+ "元送" + items[position].time+ "元"
        if (position == selsetPos) {
            cb_irregularitie.setBackgroundResource(R.drawable.btn_activity_bg_enable)
            cb_irregularitie.setTextColor(Color.parseColor("#ffffff"))
        } else {
            cb_irregularitie.setBackgroundResource(R.drawable.btn_activity_bg_disable)
            cb_irregularitie.setTextColor(Color.parseColor("#666666"))
        }
        return view
    }

    fun change(pos: Int) {
        selsetPos = pos
        notifyDataSetChanged()
    }

    companion object {

        /**
         * Declared lateinit, so reading it before any adapter is constructed throws
         * UninitializedPropertyAccessException.
         */
        lateinit var isSelected: HashMap<Int, Boolean>
    }
}
