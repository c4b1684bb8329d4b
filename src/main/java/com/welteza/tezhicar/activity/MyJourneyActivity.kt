package com.welteza.tezhicar.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.welteza.tezhicar.R
import com.welteza.tezhicar.adapter.JourneyAdapter
import com.welteza.tezhicar.bean.JourneyInfo
import com.welteza.tezhicar.bean.Location
import com.welteza.tezhicar.dialog.SimpleDialog
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.CommonUtils
import com.welteza.tezhicar.util.ToastUtil
import org.json.JSONObject

class MyJourneyActivity : AppCompatActivity(), AdapterView.OnItemClickListener {
    var recordList = ArrayList<JourneyInfo>()
    lateinit var adapter: JourneyAdapter


    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (!CommonUtils.isFastClick()) {
            val intent = Intent(this, TripDetailsActivity::class.java)
            intent.putExtra("routeId", recordList[position].routeId)
            intent.putExtra("class", MyJourneyActivity::class.java.simpleName)
            val bundle = Bundle()
            bundle.putSerializable("location", recordList[position].locations)
            intent.putExtras(bundle)
            startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_journey)
        initTitle()
        initView()
    }

    private fun initView() {
        findViewById<FrameLayout>(R.id.fl_no_violation).visibility = View.GONE
        adapter = JourneyAdapter(this, recordList)
        //加载条目视图
        findViewById<ListView>(R.id.lv_record).adapter = adapter
        adapter.notifyDataSetChanged()
        findViewById<ListView>(R.id.lv_record).onItemClickListener = this
        getMyRoute()
    }

    private fun getMyRoute() {
        SimpleDialog.showLoadingHintDialog(this)
        HttpRequestManager.getMyRoute(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val jsonObject = JSONObject(result.toString())
                    val status = jsonObject.getInt("status")
                    if (status == 1) {
                        val jsonArray = jsonObject.getJSONArray("data")
                        Log.e("aa", "result ------getMyRoute--------- $result")
                        val records = ArrayList<JourneyInfo>()
                        if (jsonArray.length() > 0) {
                            for (i in 0..(jsonArray.length() - 1)) {
                                val obj = jsonArray[i] as JSONObject
                                val routeJsonArray = obj.getJSONArray("route")
                                val locations = ArrayList<Location>()
                                var routeId = ""
                                if (routeJsonArray.length() - 1 >= 0) {
                                    for (j in 0..(routeJsonArray.length() - 1)) {
                                        val locationObj = routeJsonArray[j] as JSONObject
                                        val lng = locationObj.getString("lng")
                                        val lat = locationObj.getString("lat")
                                        val speed = locationObj.getString("speed")
                                        val direction = locationObj.getString("direction")
                                        val createtime = locationObj.getString("createtime")
                                        routeId = locationObj.getString("routeId")
                                        locations.add(Location.Builder().lat(lat).lng(lng).speed(speed).direction(direction).time(createtime).build())
                                    }
                                }
                                records.add(JourneyInfo.Builder().id(obj.getString("id")).routeId(routeId)
                                        .carNumber(obj.getString("carNumber")).consume(obj.getString("consume"))
                                        .routeDate(obj.getString("routeDate")).routeTime(obj.getString("routeTime"))
                                        .locations(locations).build())
                            }
                        }
                        recordList.clear()
                        recordList.addAll(records)
                        adapter.notifyDataSetChanged()
                        if (recordList.size > 0) {
                            findViewById<FrameLayout>(R.id.fl_no_violation).visibility = View.GONE
                        } else {
                            findViewById<FrameLayout>(R.id.fl_no_violation).visibility = View.VISIBLE
                        }
                    } else {
                        ToastUtil.showToast(this@MyJourneyActivity, jsonObject.getString("msg"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@MyJourneyActivity)
                }
            }

            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
            }

        }))
    }

    //初始化标题栏
    private fun initTitle() {
        findViewById<TextView>(R.id.tv_title).text = "我的行程"
        findViewById<ImageButton>(R.id.ib_back).visibility = View.VISIBLE
        findViewById<Button>(R.id.ib_skip).visibility = View.GONE
        findViewById<Button>(R.id.ib_skip).text = "发票"
        findViewById<ImageButton>(R.id.ib_back).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.ib_skip).setOnClickListener {
            startActivity(Intent(this, InvoiceActivity::class.java))
        }
    }
}
