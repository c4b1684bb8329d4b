/*
 * Backs a list of InvoiceInfo entries, with getCount taken from list. getView inflates
 * item_invoice only when no row is passed in to reuse, and keeps a ViewHolder in the row's tag so
 * a reused row gets its holder back. getItem and getItemId give null and 0 for every position.
 */
package com.welteza.tezhicar.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView
import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.InvoiceInfo
import java.util.ArrayList

class InvoiceAdapter : BaseAdapter {
    internal var context: Context? = null
    private val mInflater: LayoutInflater
    internal var list: ArrayList<InvoiceInfo>? = null
    override fun getCount(): Int {
        // list must be non-null before the list view asks for a count, otherwise this throws.
        return list!!.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * The inflater is built once from the given context and reused for every row.
     */
    constructor(context: Context?, list: ArrayList<InvoiceInfo>?) : super() {
        this.context = context
        mInflater = LayoutInflater.from(context)
        this.list = list
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        val holder: ViewHolder
        // A null convertView means there is nothing to reuse, so a fresh row and holder are made.
        // Otherwise the holder comes back from the tag.
        if (convertView == null) {
            holder = ViewHolder()
            convertView = mInflater.inflate(R.layout.item_invoice, parent, false)
            convertView!!.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        val info = list!![position]
        return convertView
    }

    private inner class ViewHolder {
        internal var tv_name: TextView? = null
        internal var tv_time: TextView? = null
        internal var tv_addr: TextView? = null
        internal var btn_fee: Button? = null
        internal var btn_ding: Button? = null
    }

    /**
     * onClick casts the view's tag to String and forwards it with the view, so the tag must hold a
     * String.
     */
    abstract class MyClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            myOnClick(v?.tag as String, v)
        }

        abstract fun myOnClick(position: String, v: View)
    }

}
