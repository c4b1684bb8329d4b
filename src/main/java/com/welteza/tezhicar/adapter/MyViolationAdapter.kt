/*
 * Binds a list of ViolationInfo records to rows of item_my_violation, one row per record. getView
 * inflates a row once and caches its seven TextViews in a ViewHolder kept in the row tag. On every
 * call it fills them from the record at that position. MyClickListener is a separate helper that
 * reads a String tag from a clicked view and passes it to myOnClick.
 */
package com.welteza.tezhicar.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.ViolationInfo

class MyViolationAdapter(internal var context: Context?, internal var list: ArrayList<ViolationInfo>?) : BaseAdapter() {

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
            // Passing parent with attachToRoot false lets the row take layout params from the
            // parent without being added to it, since the list view adds the row itself.
            convertView = mInflater.inflate(R.layout.item_my_violation, parent, false)
            holder!!.tv_carNumber = convertView.findViewById(R.id.tv_carNumber) as TextView
            holder.tv_status = convertView.findViewById(R.id.tv_status) as TextView
            holder.tv_illegalno = convertView.findViewById(R.id.tv_illegalno) as TextView
            holder.tv_des = convertView.findViewById(R.id.tv_des) as TextView
            holder.tv_points = convertView.findViewById(R.id.tv_points) as TextView
            holder.tv_fine = convertView.findViewById(R.id.tv_fine) as TextView
            holder.tv_time = convertView.findViewById(R.id.tv_time) as TextView

            convertView.tag = holder
        } else {
            // A reused row already carries the holder set when it was first inflated, so its views
            // are not looked up again.
            holder = convertView.tag as ViewHolder
        }
        val info = list!![position]
        // A null entry leaves the row's text as it was bound for whatever position used it before.
        if (info != null) {
            holder!!.tv_carNumber!!.text = info.getcarNumber()
            holder.tv_status!!.text = info.getstatus()
            holder.tv_illegalno!!.text = info.getillegalNo()
            holder.tv_des!!.text = info.getdescribe()
            // Units are appended, so points 3 shows as "3分" and a fine of 200 shows as "200元".
            holder.tv_points!!.text = info.getpoints().toString() + "分"
            holder.tv_fine!!.text = info.getfine().toString() + "元"
            holder.tv_time!!.text = info.time
        }

        return convertView
    }

    private inner class ViewHolder {
        internal var tv_carNumber: TextView? = null
        internal var tv_status: TextView? = null
        internal var tv_illegalno: TextView? = null
        internal var tv_des: TextView? = null
        internal var tv_points: TextView? = null
        internal var tv_fine: TextView? = null
        internal var tv_time: TextView? = null
    }

    /**
     * 自定义监听器，回调视图标签中的下标位置
     */
    abstract class MyClickListener : View.OnClickListener {

        abstract fun myOnClick(position: String, v: View)

        /**
         * The tag must be a String, and any other tag type makes the cast throw
         * ClassCastException.
         */
        override fun onClick(v: View?) {
            val position = v?.tag
            // a null view has no tag, so the cast fails before v is used
            myOnClick(position as String, v!!)
        }
    }
}
