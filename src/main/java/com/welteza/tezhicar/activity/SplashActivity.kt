/*
 * Launch screen that decides where the app starts. If the first-open flag is false, the welcome
 * guide opens and this screen finishes before any layout is set. Otherwise it shows a fullscreen
 * version label, fires the system-config request, and after 1000 ms opens MainActivity or
 * LoginActivity, depending on whether a user id is cached. The timer does not wait for the config
 * response, so the stored config values may arrive after the next screen has started.
 */
package com.welteza.tezhicar.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager

import com.welteza.tezhicar.R
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.SharePreferenceManager
import com.welteza.tezhicar.util.SpUtils
import com.welteza.tezhicar.util.UpdateUtils

import kotlinx.android.synthetic.main.activity_splash.*

import org.json.JSONObject

class SplashActivity : AppCompatActivity() {
    private val TAG = SplashActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //获取是否第一次打开
        val isFirstOpen = SpUtils.getBoolean(this, "first_open")
        // The early return skips the layout, the config request and the timer entirely.
        if (!isFirstOpen) {
            // 加载版本引导页面
            startActivity(Intent(this, WelcomeGuideActivity::class.java))
            finish()
            return
        }
        // The fullscreen flag is set before setContentView so the layout is first drawn
        // fullscreen.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_splash)
        tv_version.setText("V" + UpdateUtils.getLocalVersionName(this@SplashActivity))
        systemconfig()
        // The Handler is created on the main thread and posts to its looper. The routing check
        // runs once, 1000 ms after creation.
        Handler().postDelayed(Runnable {
            if (SharePreferenceManager.getCachedUserid() != null) {
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            } else {
                startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
            }
            finish()
        }, 1000)
    }

    /**
     * With status 1, copies five string settings from data into SharePreferenceManager. All five
     * getString calls run before any setter, so one missing field throws and none of the values
     * are stored. Any other status, or a failed request, leaves earlier stored values untouched.
     */
    private fun systemconfig() {
        var call = object : ResponseListener {
            override fun onSuccess(obj: Any?) {
                try {
                    val jsonObject = JSONObject(obj.toString())
                    if (jsonObject.getInt("status") == 1) {
                        val data = jsonObject.getJSONObject("data")
                        val maintenancefee = data.getString("maintenancefee") //保养费用
                        val reserveTime = data.getString("reserveTime") //预约时间
                        val cancelReservenum = data.getString("cancelreservenum") //取消预约次数
                        val guidance = data.getString("guidance")
                        val returndeposittime = data.getString("returndeposittime")
                        SharePreferenceManager.setMaintenancefee(maintenancefee)
                        SharePreferenceManager.setReserveTime(reserveTime)
                        SharePreferenceManager.setCancelReservenum(cancelReservenum)
                        SharePreferenceManager.setGuidance(guidance)
                        SharePreferenceManager.setReturndeposittime(returndeposittime)
                    } else {
                        val msg = jsonObject.getString("msg")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(obj: Any?) {

            }
        }
        HttpRequestManager.systemconfig(ResultCallback(call))
    }
}
