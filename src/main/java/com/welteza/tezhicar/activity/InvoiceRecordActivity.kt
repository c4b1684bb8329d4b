/*
 * Lists invoice records in a ListView. An InvoiceAdapter is attached over the activity's record
 * list, four entries with states 1 to 4 are then added, and the adapter is told the data changed.
 */
package com.welteza.tezhicar.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.welteza.tezhicar.R
import com.welteza.tezhicar.adapter.InvoiceAdapter
import com.welteza.tezhicar.bean.InvoiceInfo
import kotlinx.android.synthetic.main.activity_invoice_record.*

/**
 * @function  发票记录
 */

class InvoiceRecordActivity : AppCompatActivity() {
    var recordList: ArrayList<InvoiceInfo> = ArrayList()
    lateinit var adapter: InvoiceAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_record)

        initTitle()
        initView()
    }

    private fun initView() {
        // fl_no_violation is hidden before any records are added, and nothing here shows it again.
        fl_no_violation.visibility = View.GONE

        adapter = InvoiceAdapter(this, recordList)
        lv_record.adapter = adapter

        // The entries are added after the adapter is attached, so they appear only after
        // notifyDataSetChanged runs.
        recordList.add(InvoiceInfo.Builder().state("1").build())
        recordList.add(InvoiceInfo.Builder().state("2").build())
        recordList.add(InvoiceInfo.Builder().state("3").build())
        recordList.add(InvoiceInfo.Builder().state("4").build())
        adapter.notifyDataSetChanged()
    }

    private fun initTitle() {
        tv_title.text = "发票记录"
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
    }
}
