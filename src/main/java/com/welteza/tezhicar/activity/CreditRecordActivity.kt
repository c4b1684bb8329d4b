/*
 * Shows the user's credit score history. onCreate binds a CreditRecordAdapter to recordList, then
 * sets the header and calls integralList, so the lateinit adapter exists when the response handler
 * uses it. A response with status 1 has its data array mapped entry by entry into CreditRecord
 * objects, which replace the list contents, and the adapter is notified.
 */
package com.welteza.tezhicar.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.welteza.tezhicar.R
import com.welteza.tezhicar.adapter.CreditRecordAdapter
import com.welteza.tezhicar.bean.CreditRecord
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import kotlinx.android.synthetic.main.activity_credit_record.*

import org.json.JSONObject

class CreditRecordActivity : AppCompatActivity() {
    var recordList = ArrayList<CreditRecord>()
    lateinit var adapter: CreditRecordAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credit_record)

        initView()
        initTitle()

        integralList()
    }

    private fun integralList() {
        HttpRequestManager.integralList(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val resultJson = JSONObject(result.toString())
                    if (resultJson.getInt("status") == 1) {
                        val array = resultJson.getJSONArray("data")
                        // Clearing before the loop means a repeat call replaces entries rather
                        // than appending, while the list object stays the one passed to the
                        // adapter.
                        recordList.clear()
                        if (array.length() > 0) {
                            for (i in 0..(array.length() - 1)) {
                                val item = array.get(i) as JSONObject
                                // Server keys map to fields with different names: type becomes
                                // des, dateTime becomes time, and addPoint becomes score. A
                                // missing key throws into the catch and skips the notify.
                                val record = CreditRecord.Builder()
                                        .des(item.getString("type"))
                                        .time(item.getString("dateTime"))
                                        .score(item.getString("addPoint"))
                                        .build()
                                recordList.add(record)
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
        adapter = CreditRecordAdapter(this, recordList)
        lv_record.adapter = adapter
        // Runs while recordList is still empty, because the request is made only after initView
        // returns.
        adapter.notifyDataSetChanged()
    }

    private fun initTitle() {
        tv_title.text = "信用分记录"
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener {
            finish()
        }
    }
}
