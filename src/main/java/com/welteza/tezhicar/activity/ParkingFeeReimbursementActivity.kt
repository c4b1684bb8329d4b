/*
 * Shows a parking-fee reimbursement screen that only sets up its title bar: it sets the heading
 * text, shows a back button that finishes the activity and hides the skip button, leaving all
 * other content to the layout.
 */
package com.welteza.tezhicar.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.welteza.tezhicar.R

class ParkingFeeReimbursementActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parking_fee_reimbursement)
        initTitle()
    }

    private fun initTitle() {
        findViewById<TextView>(R.id.tv_title).text="停车费报销"
        findViewById<ImageButton>(R.id.ib_back).visibility= View.VISIBLE
        findViewById<Button>(R.id.ib_skip).visibility= View.GONE
        findViewById<ImageButton>(R.id.ib_back).setOnClickListener {
            finish()
        }


    }
}
