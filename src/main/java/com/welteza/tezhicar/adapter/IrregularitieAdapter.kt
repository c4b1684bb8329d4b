/*
 * Shows a checkbox per Coupon, labelled with its time, and tracks which positions are checked in a
 * position-to-Boolean map. The map sits in the companion object, so it is shared by every
 * instance. Each construction replaces it with a fresh map that marks every index false. getView
 * copies each position's flag onto its checkbox, and getSelected joins the ids of the checked
 * entries.
 */
package com.welteza.tezhicar.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.Coupon
import java.util.HashMap

class IrregularitieAdapter(private val context: Context, var items: List<Coupon>) : BaseAdapter() {
    private var inflater: LayoutInflater? = null

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    init {
        // Replacing the shared map here clears any selection made through an earlier instance.
        isSelected = HashMap<Int, Boolean>()
        inflater = LayoutInflater.from(context)

        initData()
    }

    private fun initData() {
        for (i in items.indices) {
            isSelected.put(i, false)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder?
        var convertView = convertView
        if (convertView == null) {
            holder = ViewHolder()

            // The row is inflated with no parent, unlike the other adapters, which pass parent
            // with attach set to false.
            convertView = inflater!!.inflate(R.layout.gride_item_irregularitie, null)

            holder.cb_irregularitie = convertView!!.findViewById<View>(R.id.cb_irregularitie) as CheckBox
            convertView.tag = holder
        } else {

            holder = convertView.tag as ViewHolder
        }
        holder.cb_irregularitie!!.text = items[position].time

        //根据isSelected来设置checkbox的选中状况
        val cur = isSelected.get(position)
        if (cur != null) {
            holder.cb_irregularitie!!.isChecked = cur
        }
        return convertView
    }

    /**
     * Builds a comma-separated id list, with no leading comma. For ids 5, 7 and 9 with only
     * positions 1 and 2 true, the result is "7,9". With nothing checked it is "".
     */
    fun getSelected(): String {
        var cur_id = ""
        for (i in 0 until isSelected.size) {
            if (isSelected.get(i) == true) {
                if (cur_id == "") {
                    cur_id += items[i].id
                } else {
                    cur_id += "," + items[i].id
                }
            }
        }
        return cur_id
    }

    class ViewHolder {
        var cb_irregularitie: CheckBox? = null
    }

    companion object {
        /**
         * Set in init, so reading it before any instance exists throws.
         */
        lateinit var isSelected: HashMap<Int, Boolean>
    }

}
