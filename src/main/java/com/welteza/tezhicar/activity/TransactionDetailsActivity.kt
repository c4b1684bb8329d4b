package com.welteza.tezhicar.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageButton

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
                                val jsonObject: JSONObject = data.get(i) as JSONObject
                                val type = jsonObject.getString("type")
                                val createTime = jsonObject.getString("createtime")
                                val money = jsonObject.getString("money")
                                val status = jsonObject.getString("status")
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
        var imageButton = ib_back as ImageButton
        imageButton.visibility = View.VISIBLE
        var imageButton2 = ib_skip as Button
        imageButton2.visibility = View.GONE
        ib_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
    }
}
