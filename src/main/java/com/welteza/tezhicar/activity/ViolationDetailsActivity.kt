/*
 * Shows one violation record. onCreate sets up the title bar and then requests the record by the
 * "id" intent extra through HttpRequestManager. The success callback parses the JSON reply, fills
 * the text views and loads the record image with Glide. routeId is the only state shared between
 * that callback and the relation button: it is set only from a status-1 reply, and the button
 * opens TripDetailsActivity with it, so a tap before a good reply arrives does nothing.
 */
package com.welteza.tezhicar.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.welteza.tezhicar.R
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback

import kotlinx.android.synthetic.main.activity_violation_details.*

import org.json.JSONObject

class ViolationDetailsActivity : AppCompatActivity() {
    /**
     * Assigned only when the detail request succeeds with status 1; until then the relation button
     * does nothing.
     */
    lateinit var routeId:String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_violation_details)
        initTitle()
        illegalInfo()
        btn_relation.setOnClickListener {
            // The isInitialized check stops the read of an unset lateinit, which would throw
            // UninitializedPropertyAccessException.
            if (!::routeId.isInitialized) return@setOnClickListener
            val intent = Intent(this, TripDetailsActivity::class.java)
            intent.putExtra("routeId", routeId)
            // "class" tells TripDetailsActivity which screen launched it, passed as this class's
            // simple name.
            intent.putExtra("class", ViolationDetailsActivity::class.java.simpleName)
            startActivity(intent)
        }
    }

    private fun illegalInfo() {
        // The id is read from the launching intent; getStringExtra gives null if the extra was
        // never put.
        HttpRequestManager.illegalInfo(this.intent.getStringExtra("id"),ResultCallback(object :ResponseListener{
            override fun onFailure(error: Any?) {

            }

            override fun onSuccess(result: Any?) {
                try {
                    // Every field is read before routeId is set or any view is changed. A reply
                    // missing any key throws JSONException at that read, and the catch below only
                    // logs it.
                    val  json= JSONObject(result.toString())
                    val  status = json.getInt("status")
                    if (status==1){
                        val data = json.getJSONObject("data")
                        val time = data.getString("time")
                        val carNumber = data.getString("carNumber")
                        // This string status shadows the numeric reply status above; it is the
                        // record's own status text shown in tv_status.
                        val status = data.getString("status")
                        val illegalNo = data.getString("illegalNo")
                        val illegalAddress = data.getString("illegalAddress")
                        val describe = data.getString("describe")
                        val points = data.getString("points")
                        val fine = data.getString("fine")
                        val img = data.getString("img")
                        routeId = data.getString("routeId")

                        tv_carnum.text = carNumber
                        tv_status.text = status
                        tv_illegalno.text = illegalNo
                        tv_address.text = illegalAddress
                        tv_des.text = describe
                        tv_points.text = points
                        tv_fine.text = fine
                        val options = RequestOptions()
                                .error(R.mipmap.icon_default_err)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        // Glide binds the load to this activity's lifecycle; if the image fails,
                        // icon_default_err is shown.
                        Glide.with(this@ViolationDetailsActivity)
                                .load(img)
                                .apply(options)
                                .into(ib_img)
                    }else{
                        val msg = json.getString("msg")

                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }

        }))
    }

    /**
     * Configures the shared title bar: back finishes this activity, and the skip button is hidden.
     */
    private fun initTitle() {
        tv_title.text = "违章详情"
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener { this.finish() }
    }
}
