package com.welteza.tezhicar.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.support.design.widget.TabLayout
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.util.Log
import android.view.Gravity
import android.view.View
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.LocationSource
import com.amap.api.navi.AMapNaviListener
import com.amap.api.services.route.RouteSearch
import com.king.app.dialog.AppDialog
import com.king.app.dialog.AppDialogConfig
import com.king.app.updater.AppUpdater
import com.king.app.updater.UpdateConfig
import com.king.app.updater.callback.UpdateCallback
import com.welteza.tezhicar.R
import com.welteza.tezhicar.app.MyApp
import com.welteza.tezhicar.bean.Car
import com.welteza.tezhicar.dialog.SimpleDialog
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.ToastUtil
import com.welteza.tezhicar.util.UpdateUtils
import kotlinx.android.synthetic.main.activity_main.*
import org.json.JSONObject
import java.io.File
import java.util.Timer
import java.util.TimerTask

class MainActivity : CheckPermissionsActivity(), LocationSource, AMapLocationListener, View.OnClickListener,
    TabLayout.OnTabSelectedListener, AMapNaviListener, RouteSearch.OnRouteSearchListener {

    private var isDeposit: String= "0"
    private var isAttestation: String= "0"

    var timer: Timer? = null
    var timerUseCar: Timer? = null
    var mTimerTask: TimerTask? = null
    var mTimerTaskUseCar: TimerTask? = null
    var mRefreshTime: TimerTask? = null

    /** 弹窗  */
    lateinit var maskDialog: Dialog
    var carList = ArrayList<Car>()
    var parkingList = ArrayList<Car>()


    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initView()
        initMap()
        tablayout.setOnTabSelectedListener(this)
        getCarType()
        mapView.onCreate(savedInstanceState)
    }

    private fun initData() {
        userInfo()
        if (MyApp.isLogin) {
            activity()
        }
        timer = Timer()
        timerUseCar = Timer()
        version()
    }

    private fun version() {
        HttpRequestManager.version(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val obj = JSONObject(result.toString())
                    if (obj.getInt("status") == 1) {
                        val jsonObject = obj.getJSONObject("data")
                        val id = jsonObject.getString("id")
                        val version = jsonObject.getString("version")//版本号
                        val no = jsonObject.getString("no")//版本标识
                        val content = jsonObject.getString("content")

                        val url = jsonObject.getString("url")
                        val isforce = jsonObject.getString("isforce")//是否强制更新：0不强制，1强制更新

                        //获取当前版本号
                        val currentVerCode = UpdateUtils.getLocalVersion(this@MainActivity)

                        if (Integer.parseInt(no) > currentVerCode && isforce == "1") {
                            showAlert(url, content)
                        }
                    } else {
                        val errMsg = obj.getString("msg")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(error: Any?) {
            }
        }))
    }

    private fun update(url: String) {
        val config = UpdateConfig()
        config.setUrl(url)

        val updater = AppUpdater(this@MainActivity, config)
        updater.setUpdateCallback(object : UpdateCallback {
            override fun onDownloading(isDownloading: Boolean) {
                if (isDownloading) {
                    ToastUtil.showToast(this@MainActivity, "已经在下载中,请勿重复下载。")
                }
            }

            override fun onStart(url: String) {
                SimpleDialog.showLoadingHintDialog(this@MainActivity)
            }

            override fun onFinish(file: File) {
                SimpleDialog.cancelLoadingHintDialog()

                AppDialog.dismissDialog()
            }

            override fun onError(e: Exception) {
                ToastUtil.showToast(this@MainActivity, "更新失败")
            }

            override fun onProgress(progress: Int, total: Int, isChange: Boolean) {

            }

            override fun onCancel() {
                ToastUtil.showToast(this@MainActivity, "更新停止")
            }
        })
        updater.start()
    }

    private fun showAlert(url: String, content: String) {
        val config = AppDialogConfig()
        config.setTitle("发现新版本")
            .setOk("升级")
            .setContent(content)
            .setOnClickOk(View.OnClickListener {

                update(url)

            })
        AppDialog.showDialog(this, config)
    }


    fun startTimer(delay: Long, pre: Long, obj: Int) {
        mTimerTask = object : TimerTask() {
            override fun run() {
                val message = Message()
                message.what = 1//消息类型
                message.obj = obj//消息内容
                mHandler.sendMessage(message)
            }
        }
        timer!!.schedule(mTimerTask, delay, pre)
    }

    fun startTimerUseCar(delay: Long, pre: Long) {
        mTimerTaskUseCar = object : TimerTask() {
            override fun run() {
                val message = Message()
                message.what = 2//消息类型
                mHandler.sendMessage(message)
            }
        }
        timerUseCar!!.schedule(mTimerTaskUseCar, delay, pre)
    }

    fun startRefreshTime(delay: Long, pre: Long) {
        mRefreshTime = object : TimerTask() {
            override fun run() {
                val message = Message()
                message.what = 3//消息类型
                mHandler.sendMessage(message)
            }
        }
        timerUseCar!!.schedule(mRefreshTime, delay, pre)
    }

    private fun initView() {
        val toggle = ActionBarDrawerToggle(
            this,
            drawer_layout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        // ib_message 消息
        ib_message.setOnClickListener {
            startActivity(Intent(this, MessageActivity::class.java))
        }

        // ib_my 我的
        ib_my.setOnClickListener {
            drawer_layout.openDrawer(Gravity.START)
        }

        // ib_help 帮助
        ib_help.setOnClickListener {
            startActivity(Intent(this, HelpActivity::class.java))
        }

        // btn_usecar 去用车
        btn_usecar.setOnClickListener {

            if (isDeposit == "0") {
                startActivity(Intent(this, DepositRechargeActivity::class.java))
                return@setOnClickListener
            }

            if (isapprove == "0") {//未提交过身份信息
                if (isAttestation == "1") {

                    if (identityCard != "" && truename != "") {
                        intent.setClass(this@MainActivity, DriverAuthActivity::class.java)
                        intent.putExtra("tag", this@MainActivity::class.java.simpleName)
                        intent.putExtra("name", truename)
                        intent.putExtra("number", identityCard)
                    } else {
                        intent.setClass(this@MainActivity, IdAuthActivity::class.java)
                        intent.putExtra("tag", this@MainActivity::class.java.simpleName)
                    }
                    startActivity(intent)
                } else {
                    ToastUtil.showToast(this, "身份信息审核中")
                }
                return@setOnClickListener
            }

            if (carList.size == 0) {
                ToastUtil.showToast(this, "附近暂无可用车辆")
                return@setOnClickListener
            }

            showCarListDialog()
        }

        // btn_score 车辆评分
        btn_score.setOnClickListener {
            startActivity(Intent(this, ScoreActivity::class.java))
        }

        // ib_location 定位
        ib_location.setOnClickListener {
            initMap()
        }

        // ib_refresh 刷新
        ib_refresh.setOnClickListener {
            car("" + mTabSelectedPos)
        }

        // fl_head
        // fl_my_wallet 我的钱包
        // fl_coupon 优惠券
        // fl_failure_report 故障报修
        // fl_violation_report 违章申报
        // fl_accident_rescue 事故救援
        // fl_my_violation 我的违章
        // fl_my_journey 我的行程
        // fl_inviting_friends 邀请好友
        // fl_set 设置
        // fl_about_us 关于我们
        // fl_call 联系客服
        // fl_call_book_car 约车电话
        // btn_book_car 立即约车
        fl_head.setOnClickListener(this)
        fl_my_wallet.setOnClickListener(this)
        fl_coupon.setOnClickListener(this)
        fl_failure_report.setOnClickListener(this)
        fl_violation_report.setOnClickListener(this)
        fl_accident_rescue.setOnClickListener(this)
        fl_my_violation.setOnClickListener(this)
        fl_my_journey.setOnClickListener(this)
        fl_inviting_friends.setOnClickListener(this)
        fl_set.setOnClickListener(this)
        fl_about_us.setOnClickListener(this)
        fl_call.setOnClickListener(this)
        fl_call_book_car.setOnClickListener(this)
        btn_book_car.setOnClickListener(this)
    }


    private fun userInfo3() {
        HttpRequestManager.userInfo(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val obj = JSONObject(result.toString())
                    Log.e("aa", "obj -------login----userInfo-------- $obj")
                    if (obj.getInt("status") == 1) {
                        val data = obj.getJSONObject("data")
                        val identityCard = data.getString("identityCard")
                        val truename = data.getString("truename")
                        val intent = Intent()
                        if (identityCard != "" && truename != "") {
                            intent.setClass(this@MainActivity, DriverAuthActivity::class.java)
                            intent.putExtra("tag", LoginActivity::class.java.simpleName)
                            intent.putExtra("name", truename)
                            intent.putExtra("number", identityCard)
                        } else {
                            intent.setClass(this@MainActivity, IdAuthActivity::class.java)
                            intent.putExtra("tag", LoginActivity::class.java.simpleName)
                        }
                        startActivity(intent)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onFailure(error: Any?) {
            }
        }))
    }

    override fun onBackPressed() {
        if (maskDialog.isShowing) {
            maskDialog.dismiss()
        } else if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }
}
