/*
 * Supplies a list view with one row per string in items, each row inflated from item_area_type and
 * showing that string in its tv_name text view. getView stores a ViewHolder in each new row's tag,
 * so later calls that receive the recycled row skip the findViewById lookup.
 */
package com.fenvetia.cul.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.welteza.tezhicar.R

import java.util.ArrayList

class AreaTypeAdapter(
    internal var context: Context?,
    internal var items: ArrayList<String>?
) : BaseAdapter() {
    private val mInflater: LayoutInflater

    override fun getCount(): Int {
        // items must be set before the list asks for its size; a null list throws here.
        return items!!.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        val holder: ViewHolder
        // A null convertView means there is no recycled row to reuse, so a new row is inflated and
        // its holder is kept in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_area_type, null)
            holder = ViewHolder()

            holder.tv_name = convertView!!.findViewById(R.id.tv_name) as TextView

            convertView!!.tag = holder
        } else {
            holder = convertView!!.tag as ViewHolder
        }

        if (holder.tv_name != null)
            holder.tv_name!!.text = if (items != null) items!![position] else null

        return convertView
    }

    private inner class ViewHolder {
        internal var tv_name: TextView? = null

    }

    init {
        mInflater = LayoutInflater.from(context)
    }
}
