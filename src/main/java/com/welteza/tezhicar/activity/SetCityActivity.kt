/*
 * Lets the user choose a current city, either from a server-supplied grid or from the device's
 * position. onCreate sets up the title bar, requests the area list over HTTP and binds cityList to
 * the grid. It starts AMap location updates only when no city has been saved yet. Location fixes
 * only change the tv_address label, while a grid tap or getLatlon both shows and saves the name
 * through SharePreferenceManager and tries to stop the location client.
 */
package com.welteza.tezhicar.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.AdapterView

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.LocationSource
import com.amap.api.services.geocoder.GeocodeQuery
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeResult
import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.MessageInfo
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.SharePreferenceManager
import com.welteza.tezhicar.util.ToastUtil
import com.fenvetia.cul.adapter.CityAdapter
import kotlinx.android.synthetic.main.activity_set_city.*

import org.json.JSONObject

/**
 * Implementing AMapLocationListener lets initLocation register the activity itself, so every fix
 * arrives in onLocationChanged.
 */
class SetCityActivity : AppCompatActivity(), AMapLocationListener {
    /**
     * Assigned only inside initLocation, which runs only when no saved city exists; reading it
     * before that throws, which is why later stopLocation calls sit in try blocks or behind
     * isInitialized.
     */
    lateinit var mLocationClient: AMapLocationClient
    lateinit var mListener: LocationSource.OnLocationChangedListener
    lateinit var mLocationOption: AMapLocationClientOption
    override fun onLocationChanged(amapLocation: AMapLocation?) {
        if (amapLocation != null) {
            // A null location is ignored; any non-zero errorCode shows the failure text instead of
            // a city. Because updates repeat every 2000 ms, this label keeps being overwritten
            // until stopLocation runs.
            if (amapLocation.errorCode == 0) {
                var myLocation: StringBuffer = StringBuffer()
                tv_address.setText(amapLocation.city)
            } else {
                tv_address.setText("定位失败")
                //定位失败
                Log.e("AmapError", "location Error, ErrCode:"
                        + amapLocation.errorCode + ", errInfo:"
                        + amapLocation.errorInfo)
            }
        }
    }
    var cityList = ArrayList<MessageInfo>()
    lateinit var adapter: CityAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_city)
        initTitle()
        getArea()
        // The adapter wraps cityList itself, so rows appended by getArea appear once
        // notifyDataSetChanged runs.
        adapter = CityAdapter(this, cityList)
        gv_city.setAdapter(adapter)
        adapter.notifyDataSetChanged()
        // A tap shows and saves that row's title, then stops updates; the try covers the case
        // where initLocation never ran and the client is uninitialized.
        gv_city.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                tv_address.setText(cityList.get(position).title)
                SharePreferenceManager.setCurrentCity(cityList.get(
                        position).title)
                ToastUtil.showToast(this@SetCityActivity, "设置成功")
                try {
                    mLocationClient.stopLocation()
                } catch (e: Exception) {
                }
            }
        })
        // A stored city takes priority: on first launch the preference is null and location
        // starts, while after a tap the next launch just shows the saved name.
        if (SharePreferenceManager.getCurrentCity() != null) {
            tv_address.setText(SharePreferenceManager.getCurrentCity() )
        } else {
            initLocation()
        }
    }


    /**
     * Expects a body like {"status":1,"data":[{"id":..,"title":..}]}; each entry becomes a
     * MessageInfo appended to cityList. Parse errors or missing keys are caught and printed, and
     * onFailure has an empty body, so in those cases the grid keeps whatever it already held.
     */
    private fun getArea() {
        HttpRequestManager.getArea(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val jsonObject = JSONObject(result.toString())
                    // Only status 1 adds rows; any other status leaves cityList unchanged.
                    if (jsonObject.getInt("status") == 1) {
                        val jsonArray = jsonObject.getJSONArray("data")
                        if (jsonArray.length() > 0) {
                            for (i in 0 until jsonArray.length()) {
                                val city = jsonArray.get(i) as JSONObject
                                cityList.add(MessageInfo.Builder()
                                        .id(city.getString("id"))
                                        .title(city.getString("title"))

                                        .build())
                            }
                        }
                        adapter.notifyDataSetChanged()
                    } else {
                        jsonObject.getString("msg")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(error: Any?) {

            }
        }))
    }
    /**
     * Shows a back button that closes the screen and hides the skip button.
     */
    private fun initTitle() {
        tv_title.setText("设置城市")
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    /**
     * Configures continuous high-accuracy updates every 2000 ms with address details enabled,
     * which is what fills amapLocation.city for onLocationChanged. Updates run until a grid tap, a
     * successful getLatlon or onDestroy calls stopLocation.
     */
    private fun initLocation() {
        //初始化定位
        mLocationClient = AMapLocationClient(applicationContext)
        //设置定位回调监听
        mLocationClient.setLocationListener(this)
        //初始化AMapLocationClientOption对象
        mLocationOption = AMapLocationClientOption()
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
        mLocationOption.setNeedAddress(true)
        //设置是否只定位一次
        mLocationOption.setOnceLocation(false)
        //设置是否强制刷新WIFI
        mLocationOption.setWifiActiveScan(true)
        //设置是否允许模拟位置
        mLocationOption.setMockEnable(false)
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(2000)
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption)
        mLocationClient.startLocation()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The isInitialized check is needed because the client exists only when initLocation ran.
        if (::mLocationClient.isInitialized) mLocationClient.stopLocation()
    }

    /**
     * Saves and shows cityName at once, then geocodes it asynchronously. A successful lookup
     * repeats the save and toast and stops location updates. An empty result only shows a failure
     * toast, and the name saved above stays stored.
     */
    fun getLatlon(cityName: String) {
        tv_address.setText(cityName)
        SharePreferenceManager.setCurrentCity(cityName)
        ToastUtil.showToast(this@SetCityActivity, "设置成功")
        //地理编码查询接口
        val geocodeSearch = GeocodeSearch(this)
        //设置查询结果监听，主要进行请求结果的监听与处理
        geocodeSearch.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
            override fun onGeocodeSearched(geocodeResult: GeocodeResult, i: Int) {
                // A null or empty address list counts as failure.
                if (geocodeResult.getGeocodeAddressList() == null ||
                        geocodeResult.getGeocodeAddressList().size <= 0) {
                    ToastUtil.showToast(this@SetCityActivity, "设置失败")
                } else {
                    //解析result获取坐标信息
                    val address = geocodeResult.getGeocodeAddressList().get(0)
                    val lat = address.getLatLonPoint().getLatitude()
                    val lng = address.getLatLonPoint().getLongitude()
                    tv_address.setText(cityName)
                    SharePreferenceManager.setCurrentCity(cityName)
                    ToastUtil.showToast(this@SetCityActivity, "设置成功")
                    try {
                        mLocationClient.stopLocation()
                    } catch (e: Exception) {
                    }
                }

            }

            override fun onRegeocodeSearched(regeocodeResult: RegeocodeResult, i: Int) {
            }

        });//设置查询参数
        // Passing cityName as both the address and the city restricts the search to that same
        // city.
        val query = GeocodeQuery(cityName, cityName)
        //开始地理编码
        geocodeSearch.getFromLocationNameAsyn(query)
    }
}
