/*
 * Adapts a list of Car into item_carlist rows that show number and style, type, range, battery and
 * a Glide-loaded picture, plus a fee button and a ding button. Rows are recycled through a
 * ViewHolder kept in the view tag. Both buttons of every row report to one MyClickListener, which
 * reads the row position back from the button's tag and hands it to myOnClick. Callers tell the
 * two buttons apart by the view they receive.
 */
package com.welteza.tezhicar.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.Car

import java.util.ArrayList

class CarListAdapter(
        internal var context: Context?,
        internal var carList: ArrayList<Car>?,
        internal var listener: MyClickListener?
) : BaseAdapter() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        // Returns the list size, so an empty list gives 0 rows; a null carList throws.
        return if (carList!!.size > 0) carList!!.size else 0
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    private class ViewHolder {
        internal var tv_number: TextView? = null
        internal var tv_car_type: TextView? = null
        internal var tv_renewal: TextView? = null
        internal var tv_battery: TextView? = null
        internal var iv_car: ImageView? = null
        internal var btn_fee: Button? = null
        internal var btn_ding: Button? = null

    }

    /**
     * Inflates and caches the seven child views on the first use of a row; a recycled row reuses
     * the holder from its tag.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var holder: ViewHolder
        val view: View?
        if (convertView == null) {
            holder = ViewHolder()
            view = mInflater.inflate(R.layout.item_carlist, parent, false)
            holder.btn_ding = view.findViewById(R.id.btn_ding) as Button
            holder.btn_fee = view.findViewById(R.id.btn_fee) as Button
            holder.tv_renewal = view.findViewById(R.id.tv_renewal) as TextView
            holder.tv_car_type = view.findViewById(R.id.tv_car_type) as TextView
            holder.tv_number = view.findViewById(R.id.tv_number) as TextView
            holder.tv_battery = view.findViewById(R.id.tv_battery) as TextView
            holder.iv_car = view.findViewById(R.id.iv_car) as ImageView
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        holder.let {
            val car = carList!![position]
            // both buttons share the listener; the tag carries the row position
            holder.btn_fee?.setOnClickListener(listener)
            holder.btn_ding?.setOnClickListener(listener)
            // The position is stored as text, so row 3 gets the tag "3", which MyClickListener
            // casts back to String.
            holder.btn_fee?.tag = "" + position
            holder.btn_ding?.tag = "" + position
            if (null != car) {
                // The number is put into fixed label text, so a battery of 80 is shown as the
                // battery label followed by "80%".
                holder.tv_renewal!!.text = "续航约" + car.renewal + "公里"
                holder.tv_battery!!.text = "电量" + car.battery + "%"
                holder.tv_car_type!!.text = car.car_type
                // A carNumber "A123" and carStyle "SUV" display as "A123(SUV)".
                holder.tv_number!!.text = car.carNumber + "(" + car.carStyle + ")"
                val options = RequestOptions()
                    .error(R.mipmap.icon_default_err)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                Glide.with(context!!)
                    .load(car.img)
                    .apply(options)
                    .into(holder.iv_car!!)
            }
        }

        return view
    }

    /**
     * Any view given this listener must carry a non-null String tag, as getView sets, or the cast
     * in onClick throws.
     */
    abstract class MyClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            myOnClick(v?.tag as String, v)
        }

        /**
         * position is the row index as text; the implementer parses it to index carList and uses v
         * to see which button fired.
         */
        abstract fun myOnClick(position: String, v: View)

    }
}
