/*
 * Feeds a ListView of credit records, one row layout per record, showing its description, time and
 * score text. getView inflates the row into the parent with attachToRoot false when no view is
 * offered, caches the child views in a ViewHolder stored in the tag, and reuses that holder on
 * recycled rows. The score text decides the color: scores containing "+" get one color, all others
 * a second.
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

import java.util.ArrayList

class CreditRecordAdapter(
    internal var context: Context?, internal var list: ArrayList<CreditRecord>?
) : BaseAdapter() {

    private val mInflater: LayoutInflater

    init {
        this.mInflater = LayoutInflater.from(context)
    }

    /**
     * list must be non-null by the time the list view asks for its size, or the !! throws.
     */
    override fun getCount(): Int {
        return list!!.size
    }

    /**
     * Always null; a row's record is only reachable through list.
     */
    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long = 0

    /**
     * Returns the row it was given or inflated, now bound to the record at this position; position
     * must be below list's size.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {

        var convertView = convertView
        var viewHolder: ViewHolder
        // view为null的时候才创建新的， 否则直接使用复用数据
        viewHolder = ViewHolder()
        if (convertView == null) {
            // Passing parent with attachToRoot false applies the layout's XML layout params
            // without adding the row to the parent, which the list view does itself.
            convertView = mInflater.inflate(R.layout.item_credit_record, parent, false)
            // 在这里实现View的findViewById操作
            viewHolder.tv_score = convertView!!.findViewById(R.id.tv_score) as TextView
            viewHolder.tv_des = convertView.findViewById(R.id.tv_des) as TextView
            viewHolder.tv_time = convertView.findViewById(R.id.tv_time) as TextView
            //置view的tag为自定义的ViewHolder, 便于下次直接load数据到View
            convertView.tag = viewHolder

        } else {
            //如果view不为空， 取出此view的Tag, 它是一个ViewHolder, 里边有各个控件的引用
            viewHolder = convertView.tag as ViewHolder
        }

        val creditRecord = list!![position]

        if (creditRecord != null) {
            viewHolder.tv_des!!.text = creditRecord.des
            viewHolder.tv_time!!.text = creditRecord.time
            viewHolder.tv_score!!.text = creditRecord.score

            val score = creditRecord.score

            // Only the presence of "+" is checked, so "+5" gets the first color while "-3" and "5"
            // both get the second.
            if (score.contains("+")) {

                viewHolder.tv_score!!.setTextColor(Color.parseColor("#FFFF3E3E"))

            } else {

                viewHolder.tv_score!!.setTextColor(Color.parseColor("#FF999999"))

            }

        }


        return convertView

    }


    /**
     * Holds the three text views found once per inflated row, so reused rows skip findViewById.
     */
    private inner class ViewHolder {

        internal var tv_des: TextView? = null
        internal var tv_score: TextView? = null
        internal var tv_time: TextView? = null

    }

    /**
     * 点击事件
     */
    //调用的方法
    abstract class MyClickListener : View.OnClickListener {
        /**
         * Expects the clicked view's tag to be a String; a null view or a tag of another type
         * makes this line throw.
         */
        override fun onClick(v: View?) {
            myOnClick((v?.tag) as String, v!!)
        }

        abstract fun myOnClick(position: String, v: View)
    }
}
