/*
 * Credit score screen: onCreate sets up the title bar, wires the navigation views and fetches the
 * score once. The server's score, update time and added points then fill the text views. The rule
 * and record panels open their pages through onTouch, while the history button uses an ordinary
 * click listener.
 */
package com.welteza.tezhicar.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.View

import com.welteza.tezhicar.R
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import kotlinx.android.synthetic.main.activity_score.*

import org.json.JSONObject

class ScoreActivity : AppCompatActivity(), View.OnTouchListener {

    /**
     * Only ACTION_DOWN opens a page, so one touch starts the activity once. Returning true for
     * every event consumes the whole gesture, so these panels get no click handling.
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        if (event!!.action == MotionEvent.ACTION_DOWN) {
            when (view!!.id) {
                R.id.fl_record ->{
                    val intent = Intent(this,NegativeRecordActivity::class.java)
                    startActivity(intent)
                }
                R.id.fl_rule ->{
                    val intent = Intent(this,CreditRuleActivity::class.java)
                    startActivity(intent)
                }
            }
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_score)
        initTitle()
        initView()
        // The score is fetched only here, so after returning from a child page the screen keeps
        // the values already shown.
        getIntegral()
    }

    private fun initView() {
        btn_look_history.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                var intent = Intent(this@ScoreActivity,CreditRecordActivity::class.java)
                startActivity(intent)
            }
        })
        fl_rule.setOnTouchListener(this)
        fl_record.setOnTouchListener(this)

    }

    private fun initTitle() {
        tv_title.text = "我的信用积分"
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
    }


    private fun getIntegral(){
        HttpRequestManager.getIntegral(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val jsonObject = JSONObject(result.toString())
                    // On status 1 the three strings are copied into the views. A missing key
                    // throws, is caught below, and leaves the views as they were.
                    if (jsonObject.getInt("status") == 1) {
                        val data = jsonObject.getJSONObject("data")
                        val creditPoint = data.getString("creditPoint")
                        val dateTime = data.getString("dateTime")
                        val addPoint = data.getString("addPoint")

                        tv_score.text = creditPoint
                        tv_time.text = "更新时间："+dateTime
                        tv_addpoint.text = addPoint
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
}
