/*
 * Shows the user agreement by loading a bundled HTML page into a WebView. JavaScript and access
 * from file URLs to local and other origins are turned on. The back button finishes the screen and
 * the skip button is hidden.
 */
package com.welteza.tezhicar.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.welteza.tezhicar.R

import kotlinx.android.synthetic.main.activity_help3.*

class Help3Activity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help3)
        initTitle()
        // The page is loaded with "a.pdf" as its query string. Anything done with that value is up
        // to the page's own script.
        webView.loadUrl("file:///android_asset/index.html?a.pdf")
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.allowFileAccessFromFileURLs = true
        webView.settings.allowUniversalAccessFromFileURLs = true
    }

    private fun initTitle() {
        tv_title.text = "用户协议"
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                finish()
            }
        })
    }

}
