package com.welteza.tezhicar.activity

import android.support.design.widget.TabLayout
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.LocationSource
import com.amap.api.navi.AMapNaviListener
import com.amap.api.services.route.RouteSearch
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.Car

class MainActivity : CheckPermissionsActivity(), LocationSource, AMapLocationListener, View.OnClickListener, TabLayout.OnTabSelectedListener, AMapNaviListener, RouteSearch.OnRouteSearchListener {

    private fun setOrder2(car: Car?) {

        startTimer(1, 10000, 1)

        //初始化组件
        findViewById<FrameLayout>(R.id.fl_order2).visibility = View.VISIBLE
        // Both booking buttons stay hidden while the order panel is shown.
        findViewById<Button>(R.id.btn_usecar).visibility = View.GONE
        findViewById<Button>(R.id.btn_book_car).visibility = View.GONE
        // Throws if car is null. A chargeType other than 2, 3 or 4 leaves tv_title2 showing its
        // previous text.
        when (car!!.chargeType.toInt()) {
            2 -> findViewById<TextView>(R.id.tv_title2).text = "日付费"
            3 -> findViewById<TextView>(R.id.tv_title2).text = "周收费"
            4 -> findViewById<TextView>(R.id.tv_title2).text = "月收费"
        }
        // setOnClickListener replaces any earlier listener, so calling this again for another car
        // does not stack handlers. Each click uses the car from the latest call.
        findViewById<ImageButton>(R.id.ib_order2_dh).setOnClickListener {
            dhPopupView(car.lat, car.lng, null)
        }
        findViewById<TextView>(R.id.tv_car_type2).text = car.car_type
        // For example, carNumber "A123" and carStyle "SUV" display as "A123(SUV)".
        findViewById<TextView>(R.id.tv_number2).text = "${car.carNumber}" + "(${car.carStyle})"
        findViewById<TextView>(R.id.tv_renewal2).text = "续航约${car.renewal}公里"
        findViewById<TextView>(R.id.tv_battery2).text = "电量${car.battery}%"
        findViewById<TextView>(R.id.tv_time2).text = car.time
        findViewById<TextView>(R.id.tv_address2).text = car.address

        //Glide显示图片
        val options = RequestOptions()
        options.error(R.mipmap.icon_default_err)
        options.diskCacheStrategy(DiskCacheStrategy.NONE)
        // Each call replaces the earlier strategy, so only RESOURCE takes effect.
        options.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        Glide.with(this)
                .load(car.img)
                .apply(options)
                .into(findViewById<ImageView>(R.id.iv_car2))

        //点击事件
        findViewById<Button>(R.id.btn_fee2).setOnClickListener {
            showFeeDialog(car)
        }
        findViewById<ImageButton>(R.id.ib_pick_car2).setOnClickListener {
            showPickCarDialog(car)
        }
        findViewById<ImageButton>(R.id.ib_find_car_1).setOnClickListener {
            whistle(car.id)
        }
        findViewById<ImageButton>(R.id.ib_find_car_2).setOnClickListener {
            glint(car.id)
        }
    }
}
