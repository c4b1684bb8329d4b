/*
 * Lets the user report a vehicle fault and submit it to the server. On creation it fetches the
 * fault types into recomList, which the grid adapter shares, and a tap on a grid item stores its
 * index in selsetPos. The area button opens a dropdown popup, and each opening fetches the area
 * list again into myList. A tapped area becomes the button's text. Confirm runs checkInput first,
 * then malfunction, which builds the request from the area text, the plate field, the note and the
 * chosen type's id.
 */
package com.welteza.tezhicar.activity

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.PopupWindow

import com.welteza.tezhicar.R
import com.welteza.tezhicar.adapter.MalfunctionTypeAdapter
import com.welteza.tezhicar.bean.Coupon
import com.welteza.tezhicar.dialog.SimpleDialog
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.ToastUtil
import com.fenvetia.cul.adapter.AreaTypeAdapter

import kotlinx.android.synthetic.main.activity_failure_report.*

import org.json.JSONObject

class FailureReportActivity : AppCompatActivity() {

    /**
     * Created together with the popup on its first opening and shared with typeAdapter.
     * carNumberTerritoriality refills this same list in place, so the adapter shows the new
     * entries after notifyDataSetChanged.
     */
    private var myList:ArrayList<String>? = null
    private var typeListview: ListView?= null
    private var view: View? = null
    private var popupWindow: PopupWindow? = null
    private var typeAdapter: AreaTypeAdapter? = null
    /**
     * Fault types from malfunctionType, each kept as a Coupon with the server id in id and the
     * title in time. The grid adapter holds this same list, so it is cleared and refilled rather
     * than replaced.
     */
    var recomList: ArrayList<Coupon> = ArrayList()
    lateinit var malfunctiontypeAdapter : MalfunctionTypeAdapter

    var position = -1
    /**
     * Index into recomList of the chosen fault type; -1 means none yet, which checkInput rejects.
     */
    var selsetPos = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_failure_report)
        initTitle()
        // The area popup and its list are built lazily on the first tap, not here.
        btn_select_area.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                showPopWindow()
            }
        })
        // checkInput returns true when something is missing and has already shown a toast, so
        // malfunction only runs with a plate number and a chosen type.
        btn_confirm.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                // checkInput returns true when input is incomplete, so true means stop here.
                if (checkInput()){
                    return
                }
                malfunction()
            }
        })
        btn_call.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                // Whatever text the call button shows is prefixed with "tel:" in callPhone.
                // ACTION_DIAL only opens the dialer with the number filled in and does not place
                // the call.
                callPhone(btn_call.text.toString())
            }
        })
        // initView runs before malfunctionType so that the lateinit malfunctiontypeAdapter exists
        // before the fault-type response calls notifyDataSetChanged on it.
        initView()
        malfunctionType()
    }

    private fun initView() {
        malfunctiontypeAdapter = MalfunctionTypeAdapter(this,recomList)
        gv_malfunctiontype.adapter = malfunctiontypeAdapter
        gv_malfunctiontype.setOnItemClickListener(object :AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The tapped index is passed to the adapter's change method and also kept in
                // selsetPos, where malfunction reads recomList[selsetPos].id.
                malfunctiontypeAdapter.change(position)
                selsetPos = position
            }
        })
    }

    private fun showPopWindow() {
        // The popup, its ListView, myList and typeAdapter are built only once. Later calls skip
        // straight to configuring, showing and refetching.
        if (popupWindow == null) {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.layout_area_type, null)
            typeListview = view?.findViewById<ListView>(R.id.lv_area)
            myList = ArrayList<String>()
            typeAdapter = AreaTypeAdapter(this@FailureReportActivity, myList)

            typeListview?.adapter = typeAdapter

            popupWindow = PopupWindow(view)
            /**
             * 设置listview的item点击事件
             */
            typeListview?.setOnItemClickListener(object :AdapterView.OnItemClickListener{
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The chosen area becomes the button's text, and malfunction later reads that
                    // text as the plate prefix.
                    val typeBtn = findViewById<Button>(R.id.btn_select_area)
                    typeBtn?.text = myList!![position]
                    if (popupWindow != null){
                        popupWindow?.dismiss()
                    }
                }
            })
            popupWindow?.width = ViewGroup.LayoutParams.WRAP_CONTENT
            popupWindow?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        popupWindow?.isFocusable = true // 设置PopupWindow可获得焦点
        popupWindow?.isOutsideTouchable = true // 设置PopupWindow外部可触摸
        // A non-null background drawable is what lets isOutsideTouchable dismiss the popup on
        // older platform versions.
        popupWindow?.setBackgroundDrawable(BitmapDrawable())
        val manager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = manager.defaultDisplay//android.view.Display
        val screenWidth = display.width / 2//屏幕的一半
        val halfPW = popupWindow!!.width / 2//popupWindow的一半
        popupWindow?.showAsDropDown(btn_select_area, 0, 0)
        // The area list is requested on every opening, so the popup is empty on the first opening,
        // and shows the previous entries on later ones, until the response arrives.
        carNumberTerritoriality()
    }

    private fun initTitle() {
        tv_title.text = "故障上报"
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                finish()
            }
        })
    }

    /**
     * Reports only the first problem found. With an empty plate it asks for the plate even if no
     * type is chosen. With plate "12345" and selsetPos -1 it asks for the fault type. Both cases
     * return true.
     */
    private fun checkInput(): Boolean {
        if (et_cardnum.text.length == 0) {
            ToastUtil.showToast(this,"请输入车牌号码")
            return true
        } else if (selsetPos == -1) {
            ToastUtil.showToast(this,"请选择故障类型")
            return true
        }else{
            return false
        }

    }

    //打开拨号界面
    fun callPhone(phoneNum:String) {
        val intent = Intent(Intent.ACTION_DIAL)
        val data = Uri.parse("tel:" + phoneNum)
        intent.data = data
        startActivity(intent)
    }

    private fun malfunction() {
        SimpleDialog.showLoadingHintDialog(this)
        // This cannot be -1 here, because checkInput rejects that value before malfunction is
        // called.
        val type = recomList[selsetPos].id
        val carnumfront = btn_select_area.text.toString()
        // Joins the area text and the typed plate. For example, area "A" and plate "12345" give
        // "A12345".
        val carnumback = btn_select_area.text.toString() + et_cardnum.text.toString()
        val desc = tv_note.text.toString()


        // Both callbacks cancel the loading dialog shown above, so it closes whether the request
        // succeeds, fails or returns unparsable data.
        HttpRequestManager.malfunction(type,carnumfront,carnumback,desc, ResultCallback(object :ResponseListener{
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val data = JSONObject(result.toString())
                    // Status 1 shows the server's msg and closes the screen. Any other status
                    // shows msg and keeps the form open. A parse error or a missing key falls to
                    // the catch block and shows the no-network toast.
                    if (data.getInt("status") == 1) {
                        val msg = data.getString("msg")
                        ToastUtil.showToast(this@FailureReportActivity,msg)
                        finish()
                    } else {
                        val msg = data.getString("msg")
                        ToastUtil.showToast(this@FailureReportActivity,msg)

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@FailureReportActivity)
                }
            }
            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                ToastUtil.showNoNetToast(this@FailureReportActivity)
            }
        }))
    }

    private fun carNumberTerritoriality() {
        HttpRequestManager.carNumberTerritoriality(ResultCallback(object :ResponseListener{
            override fun onSuccess(result: Any?) {
                try {
                    val data = JSONObject(result.toString())
                    if (data.getInt("status") == 1) {
                        val dataarr = data.getJSONArray("data")
                        // The list is cleared only on status 1. An empty data array then leaves
                        // the popup empty, while an error status or an exception leaves the
                        // previous entries in place.
                        myList!!.clear()
                        if (dataarr.length()>0){
                            for (i in 0 until dataarr.length()) {
                                val bean = dataarr[i] as JSONObject
                                myList!!.add(bean.getString("title"))
                            }
                        }
                        typeAdapter!!.notifyDataSetChanged()
                    }
                    else {
                        val msg = data.getString("msg")
                        ToastUtil.showToast(this@FailureReportActivity,msg)

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // A failed area request shows nothing, and the popup keeps whatever myList already
            // held.
            override fun onFailure(error: Any?) {

            }

        }))
    }

    private fun malfunctionType() {
        HttpRequestManager.malfunctionType(ResultCallback(object :ResponseListener{
            override fun onSuccess(result: Any?) {
                try {
                    val data = JSONObject(result.toString())
                    if (data.getInt("status") == 1) {
                        val dataarr = data.getJSONArray("data")
                        // Clearing before refilling keeps the grid from showing duplicates if this
                        // runs again. An empty array leaves no types to choose from, so checkInput
                        // will keep rejecting submission.
                        recomList.clear()
                        if (dataarr.length() > 0){
                            for (i in 0 until dataarr.length()){
                                val bean = dataarr[i] as JSONObject
                                // Only id and title are read from each entry. The title is stored
                                // through the builder's time field.
                                recomList.add(Coupon.Builder().id(bean.getString("id")).time(bean.getString("title")).build())
                            }
                        }
                        malfunctiontypeAdapter.notifyDataSetChanged()
                    }else{
                        ToastUtil.showToast(this@FailureReportActivity,data.getString("msg"))
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@FailureReportActivity)
                }
            }

            override fun onFailure(error: Any?) {
                ToastUtil.showNoNetToast(this@FailureReportActivity)
            }
        }))
    }
}
