/*
 * Closing screen whose only action, the next-step button, finishes it, with both header buttons
 * hidden.
 */
package com.welteza.tezhicar.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.welteza.tezhicar.R
import kotlinx.android.synthetic.main.activity_auth_complete.*

class AuthCompleteActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_complete)

        initTitle()

        btn_next_step.setOnClickListener {
            finish()
            // A missing tag extra is null, and Kotlin's nullable equals returns false for it, so
            // MainActivity starts only when the caller passed LoginActivity's simple name.
            if (intent.getStringExtra("tag").equals(LoginActivity::class.java.simpleName)) {
                startActivity(Intent(this, MainActivity::class.java))
            }
        }
    }

    private fun initTitle() {
        tv_title.text = "完成"
        ib_back.visibility = View.GONE
        ib_skip.visibility = View.GONE
    }
}
