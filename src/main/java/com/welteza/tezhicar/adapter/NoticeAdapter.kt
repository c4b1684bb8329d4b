/*
 * Shows a list of MessageInfo notices, each as a row from item_notice with a title, content and
 * time. Rows are inflated once and their three TextViews are cached in a ViewHolder kept in the
 * row tag. Each getView call refills them from the list entry at that position.
 */
package com.welteza.tezhicar.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.MessageInfo

class NoticeAdapter(internal var context: Context?, internal var list: ArrayList<MessageInfo>?) : BaseAdapter() {

    private val mInflater: LayoutInflater


    init {
        this.mInflater = LayoutInflater.from(context)
    }

    override fun getCount(): Int {
        // list must be set before the list view asks for a count, or the !! throws.
        return list!!.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        var holder: ViewHolder? = ViewHolder()


        if (convertView == null) {
            // Inflated against parent without attaching, so the list view adds the row and the
            // layout params come from parent.
            convertView = mInflater.inflate(R.layout.item_notice, parent, false)
            holder!!.tv_title = convertView.findViewById(R.id.tv_title) as TextView
            holder.tv_content = convertView.findViewById(R.id.tv_content) as TextView
            holder.tv_time = convertView.findViewById(R.id.tv_time) as TextView

            convertView.tag = holder
        } else {
            // Recycled rows reuse the holder from their tag, which skips findViewById.
            holder = convertView.tag as ViewHolder
        }
        val info = list!![position]
        // A null entry skips binding, so the row keeps the text from its previous position.
        if (info != null) {
            holder!!.tv_title!!.text = info.title
            holder.tv_time!!.text = info.time
            holder.tv_content!!.text = info.content
        }

        return convertView
    }

    private inner class ViewHolder {
        internal var tv_title: TextView? = null
        internal var tv_content: TextView? = null
        internal var tv_time: TextView? = null
    }

}
