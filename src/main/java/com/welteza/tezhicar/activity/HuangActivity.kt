/*
 * Locks the car and returns it. Continuous location updates fill in a readable address, and the
 * confirm button sends the car id, that address and a typed parking-space number to the server.
 * Location updates start in onCreate and repeat every two seconds until the server accepts the
 * request or the screen is destroyed. A loading dialog covers the request. A status of 1 in the
 * JSON reply closes the screen, and any other status shows the server's message.
 */
package com.welteza.tezhicar.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.LocationSource
import com.welteza.tezhicar.R
import com.welteza.tezhicar.dialog.SimpleDialog
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.ToastUtil
import kotlinx.android.synthetic.main.activity_huang.*

import org.json.JSONObject

/**
 * @function  锁门还车 关锁
 */

class HuangActivity : AppCompatActivity(), AMapLocationListener {
    val action = "jason.broadcast.action2"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_huang)

        initTitle()

        initLocation()

        btn_confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only a non-blank parking-space number is sent; input of only spaces counts as
                // empty and shows the hint instead.
                if (et_number.text.toString() != null && et_number.text.trim().length != 0) { // 停车位编号不为空
                    closeLock()
                } else {
                    ToastUtil.showToast(this@HuangActivity, "请输入停车位编号，无停车位编号可输入“000000”")
                }

            }

        })
    }

    /**
     * @function  地图定位
     */
    lateinit var mListener: LocationSource.OnLocationChangedListener
    lateinit var mLocationClient: AMapLocationClient
    lateinit var mLocationOption: AMapLocationClientOption

    private fun initLocation() {
        mLocationClient = AMapLocationClient(this.applicationContext)
        mLocationClient.setLocationListener(this)
        mLocationOption = AMapLocationClientOption()
        // High accuracy with address lookup is set because onLocationChanged builds the shown text
        // from the returned address fields; mock locations are refused.
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
        mLocationOption.setNeedAddress(true)
        mLocationOption.setOnceLocation(false)
        mLocationOption.setWifiActiveScan(true)
        mLocationOption.setMockEnable(false)
        // With setOnceLocation(false), fixes repeat every 2000 ms, and each successful one
        // overwrites tv_address.
        mLocationOption.setInterval(2000)
        mLocationClient.setLocationOption(mLocationOption)
        mLocationClient.startLocation()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping here ends the updates on every exit path, including the back button or leaving
        // after a rejected request.
        mLocationClient.stopLocation()
    }

    override fun onLocationChanged(amapLocation: AMapLocation?) {
        if (amapLocation != null) {
            // An error code of 0 marks a successful fix. Any other code is only logged and leaves
            // the earlier text on screen, so closeLock may send an older address or the layout's
            // initial text.
            if (amapLocation.errorCode == 0) {
                //定位成功回调信息，设置相关消息
                val buffer = StringBuffer()
                // The parts are joined with no separators, from country down to street number.
                buffer.append(amapLocation.country + amapLocation.province + amapLocation.city
                        + amapLocation.district + amapLocation.street + amapLocation
                        .streetNum)
                tv_address.text = buffer
            } else {
                //显示错误信息ErrCode是错误码，errInfo是错误信息，详见错误码表。
                Log.e("AmapError", "location Error, ErrCode:"
                        + amapLocation.errorCode + ", errInfo:"
                        + amapLocation.errorInfo)
            }
        }
    }

    /**
     * @function  标题
     */

    private fun initTitle() {
        tv_title.text = "锁门还车"
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })

    }

    /**
     * @function  关锁
     */

    private fun closeLock() {
        SimpleDialog.showLoadingHintDialog(this)
        val carId = intent.getStringExtra("carId")
        // The position sent is whatever address text is on screen when confirm is tapped, not a
        // fresh fix.
        val position = tv_address.text.toString()
        val lockNo = et_number.text.toString()
        HttpRequestManager.closeLock(carId, position, lockNo, ResultCallback(object : ResponseListener {
            override fun onSuccess(response: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    // A reply that is not JSON, or that lacks the status or msg key, lands in the
                    // catch and shows the no-network toast.
                    val json = JSONObject(response.toString())
                    if (json.getInt("status") == 1) { // 提交成功
                        // Location updates stop here when the server returns status 1, or in
                        // onDestroy when the screen is left otherwise.
                        mLocationClient.stopLocation()
                        finish()
                    } else {
                        val msg = json.getString("msg")
                        ToastUtil.showToast(this@HuangActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@HuangActivity)
                }

            }

            // On failure only the dialog is dismissed; the user stays on the screen and can tap
            // confirm again.
            override fun onFailure(response: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
            }
        }))
    }
}
