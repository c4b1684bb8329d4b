/*
 * Lists coupons as one text row each, inflated from item_coupon_pop and recycled through a
 * ViewHolder kept in the row's tag. getView builds the row label from the coupon's couponsType and
 * lines. An entry whose id is "-1" shows only its couponsType. Every other entry adds its lines
 * amount with a unit that depends on which of the four known couponsType strings it has.
 */
package com.fenvetia.cul.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.Coupon

import java.util.ArrayList

class CouponPopAdapter(
    internal var context: Context?,
    internal var items: ArrayList<Coupon>?
) : BaseAdapter() {
    private val mInflater: LayoutInflater

    override fun getCount(): Int {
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
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_coupon_pop, null)
            holder = ViewHolder()

            holder.tv_name = convertView!!.findViewById(R.id.tv_name) as TextView

            convertView!!.tag = holder
        } else {
            holder = convertView!!.tag as ViewHolder
        }

        // An id of "-1" marks an entry whose label is its couponsType alone, with no amount in
        // brackets.
        if (items!![position].id == "-1") {
            if (holder.tv_name != null)
                holder.tv_name!!.text = items!![position].couponsType
        } else {
            when (items!![position].couponsType) {
                "折扣优惠券" -> if (holder.tv_name != null) {
                    holder.tv_name!!.text = items!![position].couponsType + "（优惠额度：" + items!![position].lines + "折）"
                }
                "时间优惠券" -> if (holder.tv_name != null) {
                    // Same pattern as the branch above, with 分钟 as the unit.
                    holder.tv_name!!.text = items!![position].couponsType + "（优惠额度：" + items!![position].lines + "分钟）"
                }
                "代金券" -> if (holder.tv_name != null) {
                    holder.tv_name!!.text = items!![position].couponsType + "（优惠额度：" + items!![position].lines + "元）"
                }
                "里程优惠券" -> if (holder.tv_name != null) {
                    holder.tv_name!!.text = items!![position].couponsType + "（优惠额度：" + items!![position].lines + "公里）"
                }
            }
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
