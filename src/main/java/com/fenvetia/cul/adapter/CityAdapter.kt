/*
 * Fills a list view with one row per MessageInfo in items, showing each entry's title in the
 * tv_name text view of an item_city row. New rows get a ViewHolder in their tag, and recycled rows
 * read it back. This skips the view lookup when a row is shown again.
 */
package com.fenvetia.cul.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.MessageInfo

import java.util.ArrayList

class CityAdapter(
    internal var context: Context?,
    internal var items: ArrayList<MessageInfo>?
) : BaseAdapter() {
    private val mInflater: LayoutInflater

    override fun getCount(): Int {
        // items is force-unwrapped, so it must be non-null whenever the list view asks for the
        // count.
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
        // Only a newly inflated row runs findViewById. A recycled row must already carry a
        // ViewHolder in its tag, or the cast below fails.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_city, null)
            holder = ViewHolder()

            holder.tv_name = convertView!!.findViewById(R.id.tv_name) as TextView

            convertView!!.tag = holder
        } else {
            holder = convertView!!.tag as ViewHolder
        }

        if (holder.tv_name != null) {
            // The position index is used directly, so it must fall within the range that getCount
            // reported.
            val info = items!![position]
            holder.tv_name!!.text = info.title
        }
        return convertView
    }

    private inner class ViewHolder {
        internal var tv_name: TextView? = null

    }

    init {
        mInflater = LayoutInflater.from(context)
    }
}
