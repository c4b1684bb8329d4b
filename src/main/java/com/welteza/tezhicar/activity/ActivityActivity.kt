/*
 * Displays a title and an HTML body for one item, taken either from the launching intent or from a
 * server request. onCreate reads the integer extra "type": 0 sends the "id" extra to
 * HttpRequestManager.messageInfo and fills both views from the response's data object when status
 * is 1. Any other value, including -1 when the extra is absent, renders the "title" and "content"
 * extras directly.
 */
package com.welteza.tezhicar.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.view.View

import com.welteza.tezhicar.R
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.URLImageParser
import kotlinx.android.synthetic.main.activity_activity.*

import org.json.JSONObject

class ActivityActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activity)
        initTitle()
        val type = intent.getIntExtra("type",-1)
        if(type == 0){
            messageInfo()
        }else{
            val title = intent.getStringExtra("title")
            val content = intent.getStringExtra("content")
            tv_title1.text = title
            // URLImageParser is passed as the image getter, so img tags in the content are
            // resolved through it; the server path uses plain fromHtml with no image getter.
            tv_content.text = Html.fromHtml(content,URLImageParser(tv_content,this),null)
        }
    }

    private fun initTitle() {
        tv_title.text = "活动详情"
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener {
            finish()
        }
    }

    private fun messageInfo() {
        HttpRequestManager.messageInfo(intent.getStringExtra("id"), ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val resultJson = JSONObject(result.toString())
                    if (resultJson.getInt("status") == 1) {
                        val data = resultJson.getJSONObject("data")
                        val title = data.getString("title")
                        val content = data.getString("content")
                        tv_title1.text = title
                        tv_content.text = Html.fromHtml(content)
                    } else {
                        val msg = resultJson.getString("msg")
                    }
                } catch (e: Exception) {
                    // A non-JSON body or a missing key throws before either view is set, so the
                    // views keep their layout text and only the stack trace is logged.
                    e.printStackTrace()
                }
            }

            override fun onFailure(error: Any?) {
            }
        }))
    }
}
