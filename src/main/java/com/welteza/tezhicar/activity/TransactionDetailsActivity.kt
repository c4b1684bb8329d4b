/*
 * Shows the wallet transaction log in lv_record. The adapter is created in initView over the same
 * recordList instance that walletLog later clears and refills. initView must therefore run before
 * initData, because the response callback calls notifyDataSetChanged on the lateinit adapter.
 */
package com.welteza.tezhicar.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.welteza.tezhicar.R
import com.welteza.tezhicar.adapter.TransactionDetailsAdapter
import com.welteza.tezhicar.bean.CreditRecord
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback

import kotlinx.android.synthetic.main.activity_transaction_details.*

import org.json.JSONObject

//交易明细
class TransactionDetailsActivity : AppCompatActivity() {
    /**
     * Shared by reference with the adapter. It must be changed in place, never reassigned, or the
     * adapter keeps showing the old list.
     */
    var recordList: java.util.ArrayList<CreditRecord> = java.util.ArrayList()
    lateinit var adapter: TransactionDetailsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_details)
        initTitle()
        initView()
        initData()
    }

    private fun initData() {
        walletLog()
    }

    /**
     * With status 1, the list is cleared before refilling, so repeated loads do not duplicate
     * rows. Each entry maps type to des, createtime to time, money to score, and status to status.
     * An empty array leaves the list empty and still notifies the adapter, so the list shows no
     * rows.
     */
    private fun walletLog() {
        var call = object : ResponseListener {
            override fun onSuccess(obj: Any?) {
                try {
                    val jsonObject = JSONObject(obj.toString())
                    if (jsonObject.getInt("status") == 1) {
                        val data = jsonObject.getJSONArray("data")
                        recordList.clear()
                        if (data.length() > 0) {
                            for (i in 0 until data.length()) {
                                // Each array element is expected to be a JSON object; any other
                                // element throws a ClassCastException that the catch block prints.
                                val record: JSONObject = data.get(i) as JSONObject
                                val type = record.getString("type")
                                val createTime = record.getString("createtime")
                                val money = record.getString("money")
                                val status = record.getString("status")
                                recordList.add(CreditRecord.Builder().des(type).time(createTime).score(money).status(status).build())
                            }
                        }
                        adapter.notifyDataSetChanged()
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
        HttpRequestManager.walletLog(ResultCallback(call))
    }

    private fun initView() {
        adapter = TransactionDetailsAdapter(this@TransactionDetailsActivity, recordList)
        lv_record.setAdapter(adapter)
        adapter.notifyDataSetChanged()
    }

    private fun initTitle() {
        tv_title.setText("交易明细")
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
    }
}
