/*
 * Fetches the user's traffic violation records, lists them, and opens a detail screen for the row
 * the user taps. onCreate sets up the title bar, then binds the adapter to recordList, then sends
 * the request. The response callback refills that same list in place and notifies the adapter, so
 * the adapter must be bound before any result arrives. An empty data array shows the no-violation
 * frame, and a status other than 1 leaves both the list and the frame as they were.
 */
package com.welteza.tezhicar.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.welteza.tezhicar.R
import com.welteza.tezhicar.adapter.MyViolationAdapter
import com.welteza.tezhicar.bean.ViolationInfo
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import org.json.JSONObject

/**
 * 我的违章
 */
class MyViolationActivity : AppCompatActivity(), AdapterView.OnItemClickListener {

    /**
     * Shared by reference with the adapter, so it is cleared and refilled in place rather than
     * reassigned; a new list would not reach the adapter.
     */
    var recordList: ArrayList<ViolationInfo> = ArrayList()
    /**
     * Assigned in initView, which onCreate calls before myIllegal, because the response callback
     * calls notifyDataSetChanged on it.
     */
    lateinit var adapter: MyViolationAdapter

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val intent: Intent = Intent(this, ViolationDetailsActivity::class.java)
        // The position indexes recordList directly, which holds because the adapter is built over
        // this same list. The record's id goes to the detail screen under the "id" key.
        intent.putExtra("id", recordList[position].id)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_violation)

        initTitle()
        initView()
        myIllegal()
    }

    private fun myIllegal() {
        HttpRequestManager.myIllegal(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val jsonObject = JSONObject(result.toString())
                    if(jsonObject.getInt("status") == 1){
                        val data = jsonObject.getJSONArray("data")
                        // Cleared first so that a repeated response replaces the rows instead of
                        // appending duplicates.
                        recordList.clear()
                        if (data.length() > 0) {
                            findViewById<FrameLayout>(R.id.fl_no_violation).visibility = View.GONE
                            // The range is inclusive, so with three items i takes the values 0, 1
                            // and 2.
                            for(i in 0 .. data.length()-1){
                                val item = data.get(i) as JSONObject
                                // Every field is read with getString, so an item that lacks any of
                                // these keys throws JSONException and ends the loop in the catch
                                // below.
                                val info = ViolationInfo.Builder()
                                        .id(item.getString("id"))
                                        .carNumber(item.getString("carNumber"))
                                        .time(item.getString("time"))
                                        .status(item.getString("status"))
                                        .illegalNo(item.getString("illegalNo"))
                                        .describe(item.getString("describe"))
                                        .points(item.getString("points"))
                                        .fine(item.getString("fine"))
                                        .build()
                                recordList.add(info)
                            }
                        } else {
                            findViewById<FrameLayout>(R.id.fl_no_violation).visibility = View.VISIBLE
                        }
                        // Called after both branches, so an empty result also clears any rows
                        // already on screen.
                        adapter.notifyDataSetChanged()
                    }else{
                        val msg = jsonObject.getString("msg")
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }

            }

            override fun onFailure(error: Any?) {

            }

        }))
    }

    private fun initView() {
        // Kept hidden until a response shows whether there is anything to list.
        findViewById<FrameLayout>(R.id.fl_no_violation).visibility = View.GONE
        adapter = MyViolationAdapter(this, recordList)
        findViewById<ListView>(R.id.lv_record).adapter = adapter
        adapter.notifyDataSetChanged()
        findViewById<ListView>(R.id.lv_record).onItemClickListener = this
    }

    private fun initTitle() {
        findViewById<TextView>(R.id.tv_title).text = "我的违章"
        findViewById<ImageButton>(R.id.ib_back).visibility = View.VISIBLE
        findViewById<Button>(R.id.ib_skip).visibility = View.GONE

        findViewById<ImageButton>(R.id.ib_back).setOnClickListener { finish() }
    }
}
