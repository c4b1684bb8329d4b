/*
 * Binds credit records to rows built from item_credit_record, showing each record's status, time
 * and a signed, coloured score. getView inflates a row only when the ListView offers no recycled
 * view. It caches the row's three TextViews in a ViewHolder stored as the view's tag, and reuses
 * that holder on later calls. getItem and getItemId return fixed null and 0, so row data is
 * reached only through list. The nested MyClickListener turns a click into a callback carrying the
 * clicked view's string tag.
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
import com.welteza.tezhicar.bean.CreditRecord

/**
 * Rows come from list by position. Both arguments may be null, but a null list makes getCount
 * and getView throw.
 */
class TransactionDetailsAdapter(context: Context?, list: ArrayList<CreditRecord>?) : BaseAdapter() {
    internal var context: Context? = null

    internal var list: ArrayList<CreditRecord>? = null

    private val mInflater: LayoutInflater

    init {
        this.context = context
        this.list = list
        mInflater = LayoutInflater.from(this.context)
    }

    override fun getCount(): Int {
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
        val holder: ViewHolder
        if (convertView == null) {
            holder = ViewHolder()
            // attachToRoot is false because the ListView adds the returned row itself; passing
            // parent still applies the layout's params.
            convertView = mInflater.inflate(R.layout.item_credit_record, parent, false)
            holder.tv_score = convertView!!.findViewById(R.id.tv_score) as TextView
            holder.tv_des = convertView.findViewById(R.id.tv_des) as TextView
            holder.tv_time = convertView.findViewById(R.id.tv_time) as TextView
            // Storing the holder in the tag lets a recycled row skip the three findViewById
            // lookups.
            convertView.tag = holder
        } else {
            // The cast holds only while every recycled view passed in was created by this method.
            holder = convertView.tag as ViewHolder
        }
        // 得到需要显示的数据集

        val creditRecord = list!![position]

        if (creditRecord != null) {
            val des = creditRecord.des

            // The description view shows status; des only chooses the score's sign and colour
            // below.
            holder.tv_des!!.text = creditRecord.status
            holder.tv_time!!.text = creditRecord.time
            holder.tv_score!!.text = creditRecord.score

            // Example: des "1" with score "5" shows "+5" in the reddish colour; any other des
            // shows "-5" in grey. Both branches set text and colour, so a recycled row never keeps
            // the previous row's look.
            if (creditRecord.des == "1") {
                holder.tv_score!!.text = "+" + creditRecord.score
                holder.tv_score!!.setTextColor(Color.parseColor("#FFFF3E3E"))
            } else {
                holder.tv_score!!.text = "-" + creditRecord.score
                holder.tv_score!!.setTextColor(Color.parseColor("#FF999999"))
            }
        }

        // When the record is null, nothing is rebound, so a recycled row still shows its previous
        // content.
        return convertView
    }

    private inner class ViewHolder {
        internal var tv_score: TextView? = null
        internal var tv_des: TextView? = null
        internal var tv_time: TextView? = null
    }

    /**
     * Subclasses implement only myOnClick; the clicked view must carry a String tag, or the cast
     * in onClick throws.
     */
    abstract class MyClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            myOnClick(v?.tag as String, v!!)
        }

        abstract fun myOnClick(position: String, v: View)
    }
}
