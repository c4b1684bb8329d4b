/*
 * Fetches the user's negative credit records and lists them. onCreate sets the title, then binds
 * CreditRecordAdapter to recordList, then sends the request. The callback clears and refills that
 * shared list and notifies the adapter. Each JSON item maps "type", "dateTime" and "addPoint" to
 * the record's des, time and score. An empty array shows the ll_tipe hint and hides the list view.
 */
package com.welteza.tezhicar.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.welteza.tezhicar.R
import com.welteza.tezhicar.adapter.CreditRecordAdapter
import com.welteza.tezhicar.bean.CreditRecord
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import org.json.JSONArray
import org.json.JSONObject

/**
 * 负面记录
 */
class NegativeRecordActivity : AppCompatActivity() {

    /**
     * The adapter holds this exact list, so responses clear and refill it in place rather than
     * reassigning it.
     */
    var recordList: ArrayList<CreditRecord> = ArrayList()
    /**
     * Assigned in initView before the request goes out, because the callback notifies it.
     */
    lateinit var adapter: CreditRecordAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_negative_record)

        initTitle()
        initView()

        // Called once per onCreate, so the records are loaded when the screen is created, not each
        // time it resumes.
        integraNegativelList()
    }

    private fun integraNegativelList() {
        HttpRequestManager.integraNegativelList(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val jsonObject = JSONObject(result.toString())
                    if (jsonObject.getInt("status") == 1) {
                        val data: JSONArray = jsonObject.getJSONArray("data")
                        recordList.clear()
                        if (data.length() > 0) {
                            // The range is inclusive, so with two items i takes the values 0 and
                            // 1.
                            for (i in 0..(data.length()-1)) {
                                val info = data.get(i) as JSONObject
                                // The JSON keys differ from the builder names: "type" fills des,
                                // "dateTime" fills time, and "addPoint" fills score, all as
                                // strings. A missing key throws and ends the loop in the catch.
                                recordList.add(CreditRecord.Builder()
                                        .des(info.getString("type"))
                                        .time(info.getString("dateTime"))
                                        .score(info.getString("addPoint"))
                                        .build())
                            }
                            findViewById<LinearLayout>(R.id.ll_tipe).visibility = View.GONE
                        } else {
                            findViewById<LinearLayout>(R.id.ll_tipe).visibility = View.VISIBLE
                            findViewById<ListView>(R.id.lv_record).visibility = View.GONE
                        }
                        // Called after both branches, so an empty result also clears any rows
                        // already shown.
                        adapter.notifyDataSetChanged()
                    } else {
                        val errorMsg = jsonObject.getString("msg")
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
        adapter = CreditRecordAdapter(this, recordList)
        findViewById<ListView>(R.id.lv_record).adapter = adapter
        // The list is still empty at this point; rows appear only after the response refills it.
        adapter.notifyDataSetChanged()
    }

    private fun initTitle() {
        findViewById<TextView>(R.id.tv_title).text = "负面记录"
        findViewById<ImageButton>(R.id.ib_back).visibility = View.VISIBLE
        findViewById<Button>(R.id.ib_skip).visibility = View.GONE

        findViewById<ImageButton>(R.id.ib_back).setOnClickListener { finish() }
    }
}
