/*
 * Settings screen that shows the current city and app version, and handles three touchable rows:
 * choosing a city, checking for an update, and logging out. On each resume, a city cached in
 * SharePreferenceManager fills the address label. Without one, an AMap location client is created
 * once and writes the city of each successful fix into the same label. The update row requests the
 * server's latest build number and compares it with the local version. If the server's build is
 * newer, a dialog appears, and confirming it starts an AppUpdater download whose progress drives
 * progressBar.
 */
package com.welteza.tezhicar.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.Button

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.LocationSource
import com.king.app.dialog.AppDialog
import com.king.app.dialog.AppDialogConfig
import com.king.app.updater.AppUpdater
import com.king.app.updater.UpdateConfig
import com.king.app.updater.callback.UpdateCallback
import com.welteza.tezhicar.R
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.SharePreferenceManager
import com.welteza.tezhicar.util.ToastUtil
import com.welteza.tezhicar.util.UpdateUtils

import java.io.File

import kotlinx.android.synthetic.main.activity_setting.*

import org.json.JSONObject

class SettingActivity : AppCompatActivity(), View.OnTouchListener, AMapLocationListener {
    /**
     * Called by the location client roughly every 2000 ms while it runs, so the label is
     * overwritten on each fix until stopLocation is called. Only errorCode 0 counts as success and
     * shows the city. Any other code shows a failure text and logs the code and errorInfo. A null
     * fix changes nothing.
     */
    override fun onLocationChanged(aMapLocation: AMapLocation?) {
        if (aMapLocation != null) {
            if (aMapLocation.errorCode == 0) { //定位成功回调信息，设置相关消息
                val sb = StringBuffer()
                tv_address.setText(aMapLocation.city)
            } else { //显示错误信息ErrCode是错误码，errInfo是错误信息
                tv_address.setText("定位失败")
                Log.e("AmapError", "location Error, ErrCode:" + aMapLocation.errorCode + ", errInfo:" + aMapLocation.errorInfo)
            }
        }
    }

    //声明mlocationClient对象
    lateinit var mLocationClient: AMapLocationClient
    //声明mLocationOption对象
    lateinit var mLocationOption: AMapLocationClientOption
    //声明定位回调监听器
    lateinit var mListener: LocationSource.OnLocationChangedListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initTitle()
        initView()
    }

    /**
     * Runs on every return to the foreground, including coming back from SetCityActivity. A cached
     * city takes priority: it replaces the label and stops any running client, so later fixes
     * cannot overwrite it. Without a cached city, the isInitialized check makes sure only one
     * client is ever created, not one per resume.
     */
    override fun onResume() {
        super.onResume()
        if (SharePreferenceManager.getCurrentCity() != null) {
            tv_address.setText(SharePreferenceManager.getCurrentCity())
            if (::mLocationClient.isInitialized) mLocationClient.stopLocation()
        } else if (!::mLocationClient.isInitialized) {
            initLocation()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops updates only if a client was created.
        if (::mLocationClient.isInitialized) mLocationClient.stopLocation()
    }

    /**
     * The client is built on the application context. isNeedAddress must stay true, because the
     * city shown in onLocationChanged comes from address data. Because isOnceLocation is false,
     * fixes repeat every 2000 ms until onResume or onDestroy stops the client.
     */
    private fun initLocation() { //初始化定位
        mLocationClient = AMapLocationClient(applicationContext)
        //设置定位回调监听
        mLocationClient.setLocationListener(this)
        //初始化AMapLocationClientOption对象
        mLocationOption = AMapLocationClientOption()
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        //设置是否返回地址信息
        mLocationOption.isNeedAddress = true
        //设置是否只定位一次
        mLocationOption.isOnceLocation = false
        //设置是否主动刷新WiFi
        mLocationOption.isWifiActiveScan = true
        //设置是否允许模拟位置
        mLocationOption.isMockEnable = false
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(2000)
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption)
        // From here on, fixes are delivered to onLocationChanged on this activity.
        mLocationClient.startLocation()
    }

    private fun initView() {
        tv_version.setText("V" + UpdateUtils.getLocalVersionName(this@SettingActivity))
        // All three rows share onTouch, which dispatches on the view id.
        fl_1.setOnTouchListener(this)
        fl_2.setOnTouchListener(this)
        fl_logout.setOnTouchListener(this)
    }

    private fun initTitle() {
        tv_title.setText("设置")
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
    }

    /**
     * Acts on ACTION_DOWN, so each action fires at first contact rather than on release. Returning
     * true consumes every event of the gesture, so the later events of the same touch do nothing.
     */
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        when (motionEvent!!.action) {
            MotionEvent.ACTION_DOWN -> {
                when (view!!.id) {
                    R.id.fl_1 -> {
                        startActivity(Intent(this@SettingActivity, SetCityActivity::class.java))
                    }
                    R.id.fl_2 -> {
                        version()
                    }
                    R.id.fl_logout -> {
                        showLogoutDialog()
                    }
                }
            }
        }
        return true
    }

    /**
     * Sends the version request through HttpRequestManager and parses the response as JSON. Status
     * 1 carries a data object whose "no" field is compared with the local version. Any other
     * status shows the server's msg as a toast. A missing field or a non-numeric "no" throws
     * inside the try block and is only printed, so the user sees nothing.
     */
    private fun version() {
        var call = object : ResponseListener {
            override fun onSuccess(obj: Any?) {
                try {
                    val jsonObject = JSONObject(obj.toString())
                    if (jsonObject.getInt("status") == 1) {
                        val data = jsonObject.getJSONObject("data")
                        val id = data.getString("id")
                        val version = data.getString("version")
                        val no = data.getString("no")
                        val content = data.getString("content")
                        val url = data.getString("url")
                        val isforce = data.getString("isforce")
                        // Example: "no" = "12" with a local version of 11 opens the upgrade
                        // dialog. A local version of 12 or higher shows the up-to-date toast.
                        if (Integer.parseInt(no) > UpdateUtils.getLocalVersion(this@SettingActivity)) {
                            showAlert(url, content)
                        } else {
                            ToastUtil.showToast(this@SettingActivity, "已经是最新版本啦")
                        }
                    } else {
                        val msg = jsonObject.getString("msg")
                        ToastUtil.showToast(this@SettingActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(obj: Any?) {

            }
        }
        HttpRequestManager.version(ResultCallback(call))
    }

    /**
     * Downloads the package from url with AppUpdater and mirrors its state in progressBar. onStart
     * resets the bar to 0 and shows it; finish, error and cancel hide it again.
     * onDownloading(true) means a download is already running, so only a toast is shown.
     */
    private fun update(url: String) {
        val config = UpdateConfig()
        config.url = url
        AppUpdater(this, config).setUpdateCallback(object : UpdateCallback {
            override fun onDownloading(it: Boolean) {
                if (it) {
                    ToastUtil.showToast(this@SettingActivity, "已经在下载中,请勿重复下载。")
                }
            }

            override fun onStart(url: String) {
                progressBar.progress = 0
                progressBar.visibility = View.VISIBLE
            }

            override fun onProgress(progress: Int, total: Int, isChange: Boolean) {
                // Updates are applied only when the updater marks the progress as changed. max is
                // reset to total each time, so the bar shows progress as a share of total.
                if (isChange) {
                    progressBar.max = total
                    progressBar.progress = progress
                }
            }

            override fun onFinish(file: File) {
                progressBar.visibility = View.INVISIBLE
            }

            override fun onError(e: Exception) {
                progressBar.visibility = View.INVISIBLE
                ToastUtil.showToast(this@SettingActivity, "更新失败")
            }

            override fun onCancel() {
                progressBar.visibility = View.INVISIBLE
                ToastUtil.showToast(this@SettingActivity, "更新停止")
            }
        }).start()
    }

    /**
     * The dialog body is the content text from the server. OK starts the download first and then
     * closes the shared AppDialog.
     */
    private fun showAlert(url: String, content: String) {
        val config = AppDialogConfig()
        config.setTitle("发现新版本").setOk("升级").setContent(content).setOnClickOk(object : View.OnClickListener {
            override fun onClick(v: View?) {
                update(url)
                AppDialog.dismissDialog()
            }
        })
        AppDialog.showDialog(this@SettingActivity, config)
    }

    //显示退出对话框
    private fun showLogoutDialog() {
        // Builds a titleless dialog from the dialog_logout layout. requestFeature must come before
        // setContentView, because Android rejects window features once content has been added.
        val dialog = Dialog(this@SettingActivity)
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(this@SettingActivity)
        val view = inflater.inflate(R.layout.dialog_logout, null)
        dialog.setContentView(view)
        val btn_cancel = view?.findViewById<View>(R.id.btn_cancel) as Button
        val btn_sure = view?.findViewById<View>(R.id.btn_sure) as Button
        btn_cancel.setOnClickListener {
            dialog.dismiss()
        }
        // Clearing the cached user id is what makes SplashActivity send the next launch to
        // LoginActivity instead of MainActivity. This screen is finished after opening login.
        btn_sure.setOnClickListener {
            SharePreferenceManager.removeCachedUserid()
            startActivity(Intent(this@SettingActivity, LoginActivity::class.java))
            dialog.dismiss()
            finish()
        }
        // A transparent window background lets only the layout's own background show.
        dialog.window.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }
}
