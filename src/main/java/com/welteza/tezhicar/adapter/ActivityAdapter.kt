/*
 * Adapts a list of MessageInfo into item_activity rows, and each row shows only the message image
 * loaded by Glide. Rows are recycled through a ViewHolder stored in the view's tag, so
 * findViewById runs once per inflated row rather than on every bind.
 */
package com.welteza.tezhicar.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.MessageInfo

import java.util.ArrayList

/**
 * list must not be null; getCount and getView dereference it with !!.
 */
class ActivityAdapter(
        internal var context: Context?,
        internal var list: ArrayList<MessageInfo>?
) : BaseAdapter() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * There is no item or id lookup; callers read list directly.
     */
    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    private class ViewHolder {
        internal var iv_img: ImageView? = null
    }

    override fun getCount(): Int {
        return this.list!!.size
    }

    /**
     * A null convertView means a fresh row is inflated with attachToRoot false so the ListView can
     * attach it itself; otherwise the holder is read back from the recycled view's tag.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var holder: ViewHolder
        var view = convertView
        if (convertView == null) {
            holder = ViewHolder()
            view = mInflater.inflate(R.layout.item_activity, parent, false)
            holder.iv_img = view!!.findViewById(R.id.iv_img) as ImageView
            view.tag = holder
        } else {
            holder = view!!.tag as ViewHolder
        }
        holder.let {
            val messageInfo = list!![position]
            // A null element skips the load, so a recycled row keeps the image it was bound to
            // before.
            if (null != messageInfo) {
                val options = RequestOptions()
                    .error(R.mipmap.icon_default_err)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                // context!! throws if the adapter was built with a null context.
                Glide.with(context!!)
                    .load(messageInfo.image)
                    .apply(options)
                    .into(it.iv_img!!)
            }
        }
        return view
    }


}
