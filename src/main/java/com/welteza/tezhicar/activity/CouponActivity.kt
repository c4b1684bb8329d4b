/*
 * Lists the user's coupons. onCreate sets the header, then initView binds a CouponAdapter to
 * recordList, then initData requests the coupons. The order matters because the response handler
 * calls the lateinit adapter, which would throw if the request came first. A response with status
 * 1 has its data array turned into Coupon objects through the builder, and the adapter is
 * notified.
 */
package com.welteza.tezhicar.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.welteza.tezhicar.R
import com.welteza.tezhicar.adapter.CouponAdapter
import com.welteza.tezhicar.bean.Coupon
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import kotlinx.android.synthetic.main.activity_coupon.*

import org.json.JSONObject

class CouponActivity : AppCompatActivity() {
    /**
     * Passed to the adapter in initView; the handler clears and refills this same object instead
     * of assigning a new list.
     */
    var recordList = ArrayList<Coupon>()
    lateinit var adapter: CouponAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon)
        initTitle()
        initView()
        initData()
    }

    private fun initData() {
        myCoupons()
    }

    private fun myCoupons() {
        HttpRequestManager.myCoupons(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val resultJson = JSONObject(result.toString())
                    if (resultJson.getInt("status") == 1) {
                        val array = resultJson.getJSONArray("data")
                        recordList.clear()
                        if (array.length() > 0) {
                            // Indices run from 0 to length-1, so an array of 3 gives i = 0, 1, 2;
                            // for an empty array the guard skips the loop and the adapter is still
                            // notified with recordList empty.
                            for (i in 0..(array.length() - 1)) {
                                val item = array.get(i) as JSONObject
                                // If any of the five keys is missing, getString throws into the
                                // catch, leaving recordList with only the coupons built so far and
                                // skipping the notify call.
                                val coupon = Coupon.Builder()
                                    .couponsType(item.getString("couponsType"))
                                    .couponsInstructions(item.getString("couponsInstructions"))
                                    .time(item.getString("time"))
                                    .lines(item.getString("lines"))
                                    .status(item.getString("status"))
                                    .build()
                                recordList.add(coupon)

                            }
                        }
                        adapter.notifyDataSetChanged()
                    } else {
                        val msg = resultJson.getString("msg")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(error: Any?) {

            }
        }))
    }

    private fun initView() {
        fl_no_coupon.visibility = View.GONE
        adapter = CouponAdapter(this, recordList)
        lv_record.adapter = adapter

        adapter.notifyDataSetChanged()
    }

    private fun initTitle() {
        tv_title.text = "我的优惠券"
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener {
            finish()
        }
    }
}
