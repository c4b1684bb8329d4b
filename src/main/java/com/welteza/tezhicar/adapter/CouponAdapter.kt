/*
 * Feeds a ListView of coupons, giving each coupon one of four row layouts chosen by its
 * couponsType string and filling the row with the coupon's time, instructions, lines and a status
 * marker. getItemViewType maps the type string to an index from 0 to 3, and getViewTypeCount
 * declares four such indices. getView uses that index both to pick the layout to inflate and to
 * rely on a recycled view holding a matching ViewHolder in its tag. dip2px and MyClickListener are
 * helpers that the adapter's own methods never call.
 */
package com.welteza.tezhicar.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.Coupon

/**
 * Holds the list as passed in; getCount and getView read it on each call, so the list view must be
 * told to refresh after the list changes.
 */
class CouponAdapter(
    internal var context: Context, internal var list: List<Coupon>
) : BaseAdapter() {

    private var mInflater: LayoutInflater
    /**
     * These four values are the view type indices and must stay within 0 until getViewTypeCount(),
     * or the list view cannot bucket recycled rows by type.
     */
    private var TYPE_0 = 0
    private var TYPE_1 = 1
    private var TYPE_2 = 2
    private var TYPE_3 = 3

    init {
        this.mInflater = LayoutInflater.from(context)
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(i: Int): Any? {
        return list.get(i)
    }

    /**
     * Reads the coupon at this position on each call, so the type follows the list's current
     * contents; for example, "代金券" gives TYPE_1 and so the item_coupon1 layout.
     */
    override fun getItemViewType(position: Int): Int {
        var type = TYPE_0

        //根据优惠券类型返回对应的ViewType, 未知类型按TYPE_0处理
        if (list[position].couponsType == "时间优惠券") {
            type = TYPE_0
        } else if (list[position].couponsType == "代金券") {
            type = TYPE_1
        } else if (list[position].couponsType == "折扣优惠券") {
            type = TYPE_2
        } else if (list[position].couponsType == "里程优惠券") {
            type = TYPE_3
        }
        return type
    }

    //这个Count是ViewType的Count, 如果有3个ViewType 这个就设置为3
    override fun getViewTypeCount(): Int {
        // Must equal the number of distinct values getItemViewType can return, which is the four
        // TYPE constants.
        return 4
    }

    override fun getItemId(i: Int): Long {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0
    }

    /**
     * Each of the four branches runs the same steps on its own layout: inflate and cache a
     * ViewHolder when there is no view to reuse, otherwise take the holder from the tag, then bind
     * the coupon. Reuse works only because the list view hands back a view of the same type index.
     */
    override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
        var view = view
        val viewType = getItemViewType(i)
        var viewHolder: ViewHolder
        // view为null的时候才创建新的， 否则直接使用复用数据
        if (viewType == TYPE_0) {
            // This holder is used only when a new row is inflated; for a recycled row it is
            // replaced by the one stored in the view's tag.
            viewHolder = ViewHolder()
            if (view == null) {
                view = mInflater.inflate(R.layout.item_coupon0, null)
                // 在这里实现View的findViewById操作
                viewHolder.tv_lines = view!!.findViewById(R.id.tv_lines) as TextView
                viewHolder.tv_couponsInstructions = view.findViewById(R.id.tv_couponsInstructions) as TextView
                viewHolder.tv_time = view.findViewById(R.id.tv_time) as TextView
                viewHolder.iv_used = view.findViewById(R.id.iv_used) as ImageView
                //置view的tag为自定义的ViewHolder, 便于下次直接load数据到View
                view.tag = viewHolder

            } else {
                //如果view不为空， 取出此view的Tag, 它是一个ViewHolder, 里边有各个控件的引用
                viewHolder = view.tag as ViewHolder
            }
            // Index i comes from the list view and must be below getCount(), or list[i] throws.
            val coupon = list[i]
            if (coupon != null) {
                viewHolder.tv_time!!.text = coupon.time
                viewHolder.tv_couponsInstructions!!.text = coupon.couponsInstructions
                viewHolder.tv_lines!!.text = coupon.lines

                // Status 1 hides the marker, 2 shows it with the used icon, and 3 with the expired
                // icon. Any other value leaves iv_used as it was.
                when (coupon.status.toInt()) {
                    1 -> {
                        viewHolder.iv_used!!.visibility = View.GONE
                    }
                    2 -> {
                        viewHolder.iv_used!!.visibility = View.VISIBLE
                        viewHolder.iv_used!!.setImageResource(R.mipmap.icon_used)
                    }
                    3 -> {
                        viewHolder.iv_used!!.visibility = View.VISIBLE
                        viewHolder.iv_used!!.setImageResource(R.mipmap.icon_expired)
                    }
                }
            }
        } else if (viewType == TYPE_1) {
            viewHolder = ViewHolder()
            if (view == null) {
                view = mInflater.inflate(R.layout.item_coupon1, null)
                // 在这里实现View的findViewById操作
                viewHolder.tv_lines = view!!.findViewById(R.id.tv_lines) as TextView
                viewHolder.tv_couponsInstructions = view.findViewById(R.id.tv_couponsInstructions) as TextView
                viewHolder.tv_time = view.findViewById(R.id.tv_time) as TextView
                viewHolder.iv_used = view.findViewById(R.id.iv_used) as ImageView
                //置view的tag为自定义的ViewHolder, 便于下次直接load数据到View
                view.tag = viewHolder

            } else {
                //如果view不为空， 取出此view的Tag, 它是一个ViewHolder, 里边有各个控件的引用
                viewHolder = view.tag as ViewHolder
            }
            val coupon = list[i]
            if (coupon != null) {
                viewHolder.tv_time!!.text = coupon.time
                viewHolder.tv_couponsInstructions!!.text = coupon.couponsInstructions
                viewHolder.tv_lines!!.text = coupon.lines

                // Same status handling as the first branch; on a recycled row, a status other than
                // 1, 2 or 3 leaves the marker that the previous coupon set.
                when (coupon.status.toInt()) {
                    1 -> {
                        viewHolder.iv_used!!.visibility = View.GONE
                    }
                    2 -> {
                        viewHolder.iv_used!!.visibility = View.VISIBLE
                        viewHolder.iv_used!!.setImageResource(R.mipmap.icon_used)
                    }
                    3 -> {
                        viewHolder.iv_used!!.visibility = View.VISIBLE
                        viewHolder.iv_used!!.setImageResource(R.mipmap.icon_expired)
                    }
                }
            }
        } else if (viewType == TYPE_2) {
            viewHolder = ViewHolder()
            if (view == null) {
                view = mInflater.inflate(R.layout.item_coupon2, null)
                // 在这里实现View的findViewById操作
                viewHolder.tv_lines = view!!.findViewById(R.id.tv_lines) as TextView
                viewHolder.tv_couponsInstructions = view.findViewById(R.id.tv_couponsInstructions) as TextView
                viewHolder.tv_time = view.findViewById(R.id.tv_time) as TextView
                viewHolder.iv_used = view.findViewById(R.id.iv_used) as ImageView
                //置view的tag为自定义的ViewHolder, 便于下次直接load数据到View
                view.tag = viewHolder

            } else {
                //如果view不为空， 取出此view的Tag, 它是一个ViewHolder, 里边有各个控件的引用
                viewHolder = view.tag as ViewHolder
            }
            val coupon = list[i]
            if (coupon != null) {
                viewHolder.tv_time!!.text = coupon.time
                viewHolder.tv_couponsInstructions!!.text = coupon.couponsInstructions
                viewHolder.tv_lines!!.text = coupon.lines

                // Same status handling as the first branch.
                when (coupon.status.toInt()) {
                    1 -> {
                        viewHolder.iv_used!!.visibility = View.GONE
                    }
                    2 -> {
                        viewHolder.iv_used!!.visibility = View.VISIBLE
                        viewHolder.iv_used!!.setImageResource(R.mipmap.icon_used)
                    }
                    3 -> {
                        viewHolder.iv_used!!.visibility = View.VISIBLE
                        viewHolder.iv_used!!.setImageResource(R.mipmap.icon_expired)
                    }
                }
            }
        } else if (viewType == TYPE_3) {
            viewHolder = ViewHolder()
            if (view == null) {
                view = mInflater.inflate(R.layout.item_coupon3, null)
                // 在这里实现View的findViewById操作
                viewHolder.tv_lines = view!!.findViewById(R.id.tv_lines) as TextView
                viewHolder.tv_couponsInstructions = view.findViewById(R.id.tv_couponsInstructions) as TextView
                viewHolder.tv_time = view.findViewById(R.id.tv_time) as TextView
                viewHolder.iv_used = view.findViewById(R.id.iv_used) as ImageView
                //置view的tag为自定义的ViewHolder, 便于下次直接load数据到View
                view.tag = viewHolder

            } else {
                //如果view不为空， 取出此view的Tag, 它是一个ViewHolder, 里边有各个控件的引用
                viewHolder = view.tag as ViewHolder
            }
            val coupon = list[i]
            if (coupon != null) {
                viewHolder.tv_time!!.text = coupon.time
                viewHolder.tv_couponsInstructions!!.text = coupon.couponsInstructions
                viewHolder.tv_lines!!.text = coupon.lines

                // Same status handling as the first branch.
                when (coupon.status.toInt()) {
                    1 -> {
                        viewHolder.iv_used!!.visibility = View.GONE
                    }
                    2 -> {
                        viewHolder.iv_used!!.visibility = View.VISIBLE
                        viewHolder.iv_used!!.setImageResource(R.mipmap.icon_used)
                    }
                    3 -> {
                        viewHolder.iv_used!!.visibility = View.VISIBLE
                        viewHolder.iv_used!!.setImageResource(R.mipmap.icon_expired)
                    }
                }
            }
        } else {
            // getItemViewType returns only the four TYPE values, so this branch is reached only if
            // those values and the checks above stop matching.
            view = null
        }
        return view!!
    }


    /**
     * Caches the row's child views after one findViewById pass so that rebinding a recycled row
     * needs no lookups; getView stores it in the row's tag.
     */
    private inner class ViewHolder {

        internal var tv_lines: TextView? = null
        internal var tv_couponsInstructions: TextView? = null
        internal var tv_time: TextView? = null
        internal var iv_used: ImageView? = null

    }

    /**
     * Scales by screen density and rounds half up before truncating: 10 dp at density 1.5 gives
     * 15.5, which truncates to 15.0; at density 2.0 it gives 20.5 and then 20.0.
     */
    fun dip2px(context: Context, dpValue: Float): Float {
        val scale = context.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt().toFloat()
    }

    /**
     * 点击事件
     */
    //调用的方法
    abstract class MyClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // A null view or a tag that is not an Int makes this cast throw before myOnClick runs.
            myOnClick((v?.tag) as Int, v!!)
        }

        abstract fun myOnClick(position: Int, v: View)
    }

}
