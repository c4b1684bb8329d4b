/*
 * Builds a report form and posts it to the server: behaviours picked from a grid loaded by one
 * request, a plate region picked from a popup list loaded by another, plate number, address, an
 * optional note, a date and time, and up to four photos. Each photo goes from the camera or
 * gallery through the system crop screen, is compressed, then uploaded, and only then joins
 * selImageList with its local path and returned URL. On confirm, checkInput gates violation(),
 * which joins the selected ids and image URLs into comma strings and posts every field.
 */
package com.welteza.tezhicar.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import com.jzxiang.pickerview.TimePickerDialog
import com.jzxiang.pickerview.data.Type
import com.jzxiang.pickerview.listener.OnDateSetListener
import com.welteza.tezhicar.R
import com.welteza.tezhicar.adapter.ImagePickerAdapter
import com.welteza.tezhicar.adapter.IrregularitieAdapter
import com.welteza.tezhicar.bean.Coupon
import com.welteza.tezhicar.bean.ImageItem
import com.welteza.tezhicar.dialog.SimpleDialog
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.OkHttpUtil
import com.welteza.tezhicar.okhttp.RequestParams
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.SharePreferenceManager
import com.welteza.tezhicar.util.ToastUtil
import com.welteza.tezhicar.util.Utils
import com.welteza.tezhicar.widget.GridViewForScrollView
import com.welteza.tezhicar.widget.LastInputEditText
import com.fenvetia.cul.adapter.AreaTypeAdapter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.json.JSONObject

/**
 * 违规上报
 */
class ViolationReportActivity : AppCompatActivity(), ImagePickerAdapter.OnRecyclerViewItemClickListener, OnDateSetListener {
    /**
     * Splits the picked instant across the two buttons; violation() joins them again with a space,
     * so the posted time reads "yyyy-MM-dd HH:mm:ss".
     */
    override fun onDateSet(timePickerView: TimePickerDialog?, millseconds: Long) {
        val simpleDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var dateFormat = SimpleDateFormat("yyyy-MM-dd")
        var timeFormat = SimpleDateFormat("HH:mm:ss")
        val date = Date(millseconds)
        findViewById<Button>(R.id.btn_year).text = dateFormat.format(date)
        findViewById<Button>(R.id.btn_time).text = timeFormat.format(date)
    }

    /**
     * The popup's adapter, list and window are created on the first showPopWindow call and reused
     * afterwards; myList is shared with the carNumberTerritoriality callback, which refills it.
     */
    private var typeAdapter: AreaTypeAdapter? = null
    private var myList: ArrayList<String>? = null
    private var view: View? = null
    private var typeListview: ListView? = null
    private var popupWindow: PopupWindow? = null
    /**
     * Holds the camera target file, or the gallery file resolved in onActivityResult; the camera
     * branch reads it back when the result arrives, so it must stay set between launch and result.
     */
    private var tempFile: File? = null
    private var imgAdapter: ImagePickerAdapter? = null
    /**
     * Images that finished uploading, each with local path and server URL; created in initView and
     * appended only by uploadImg.
     */
    private var selImageList: ArrayList<ImageItem>? = null
    /**
     * These request codes tell the three returning results apart in onActivityResult.
     */
    private val ALBUM_REQUEST_CODE = 1               //相册选取标记
    private val CAMERA_REQUEST_CODE = 2              //相机标记
    private val CROP_REQUEST_CODE = 3                //剪裁标记

    /**
     * Opens the chooser only while size is 0 to 3, so a fourth image can be added but a fifth
     * cannot, matching the maximum of 4 given to the adapter.
     */
    override fun onItemClick(view: View?, position: Int) {
        if (selImageList!!.size <= 3)
            showChooseDialog()

    }

    //相机获取
    private fun getPicFromCamera() {
        // Named by the current millis, e.g. "<millis>.jpg", in the external storage root; the
        // camera writes the capture here.
        tempFile = File(Environment.getExternalStorageDirectory().path, "${System.currentTimeMillis()}.jpg")
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        //Android 7.0 及以上通过 FileProvider 生成 content 类型的 Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N on, a file Uri handed to another app throws FileUriExposedException,
            // so a content Uri with a write grant is passed instead.
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // The authority must match the FileProvider declared for the app; onActivityResult
            // builds the same Uri with the same string.
            val contentUri = FileProvider.getUriForFile(this, "com.welteza.tezhicar", tempFile!!)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri)
            Log.e("dasd", contentUri.toString())
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile))
        }
        startActivityForResult(intent, CAMERA_REQUEST_CODE)   //启动相机程序
    }


    //相册获取
    private fun getPicFromAlbm() {
        // The picked image's Uri comes back as data.data in the ALBUM_REQUEST_CODE branch.
        val intent = Intent(Intent.ACTION_PICK, null)
        intent.setType("image/*")    //选择图片
        startActivityForResult(intent, ALBUM_REQUEST_CODE) //打开相册
    }

    /**
     * Shows a full-width, bottom-aligned dialog with cancel, camera and gallery buttons; the two
     * action buttons dismiss the dialog before starting their activity.
     */
    private fun showChooseDialog() {
        var dialog = Dialog(this)
        // requestFeature has to run before setContentView, otherwise the window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE)
        var inflater = LayoutInflater.from(this)
        var view = inflater?.inflate(R.layout.dialog_change_avatar, null)
        dialog.setContentView(view!!)
        val dialogWindowParams = dialog.getWindow().attributes
        dialogWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.getWindow().setAttributes(dialogWindowParams)
        dialog.getWindow().setGravity(Gravity.BOTTOM)
        dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0)

        val btn_cancel = view?.findViewById(R.id.btn_cancel) as Button
        val btn_takePhoto = view?.findViewById(R.id.btn_take_photo) as Button
        val btn_selAlbum = view?.findViewById(R.id.btn_select_from_album) as Button


        btn_cancel.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        dialog.dismiss()
                    }

                })

        btn_takePhoto.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        dialog.dismiss()
                        getPicFromCamera()
                    }

                })

        btn_selAlbum.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        dialog.dismiss()
                        getPicFromAlbm()
                    }

                })

        //window窗体背景透明处理
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * initView must run before initData: the behaviour request's callback calls
     * notifyDataSetChanged on the lateinit irregularitieAdapter, which only initView assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_violation_report)
        initTitle()
        initView()
        initData()
    }

    private fun initData() {
        getIrregularities()
    }

    private fun initView() {
        // checkInput returns true when a required field is missing and has already shown its
        // toast, so nothing is sent.
        findViewById<Button>(R.id.btn_confirm).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        if (checkInput()) {
                            return
                        }
                        violation()

                    }

                })
        findViewById<Button>(R.id.btn_select_area).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        showPopWindow()
                    }

                })

        // The date and time buttons open the same picker, whose result rewrites both buttons.
        findViewById<Button>(R.id.btn_year).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        showDatePickerDialog()
                    }

                })

        findViewById<Button>(R.id.btn_time).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        showDatePickerDialog()
                    }

                })

        //违规行为
        irregularitieAdapter = IrregularitieAdapter(this, recomList)
        // The adapter shares recomList, which getIrregularities clears and refills before
        // notifying it.
        findViewById<GridViewForScrollView>(R.id.gv_irregularitie).adapter = irregularitieAdapter
        findViewById<GridViewForScrollView>(R.id.gv_irregularitie).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Relies on the adapter storing its ViewHolder as the row tag; the row click
                // toggles the checkbox so the box and seletedList change together.
                val holder = view!!.tag as IrregularitieAdapter.ViewHolder
                val cb = holder.cb_irregularitie
                cb!!.toggle()   //与CheckBox连动
                if (cb.isChecked()) { //取中当前点击项
                    // A checked row appends its item; an unchecked row removes the first selected
                    // entry with the same id.
                    seletedList.add(recomList[position])
                } else {
                    if (seletedList.size > 0) {
                        for (i in 0 until seletedList.size) {
                            if (seletedList.get(i).id.equals(recomList[position].id)) {
                                // Returning straight after removeAt stops the loop from walking
                                // indices that shifted after the removal.
                                seletedList.removeAt(i)
                                return
                            }
                        }
                        return
                    }
                }
            }

        }
        //图片上传
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)!!
        selImageList = ArrayList()
        // The 4 here and the 4 grid columns let all allowed images fit in one row.
        imgAdapter = ImagePickerAdapter(this, selImageList, 4)
        imgAdapter!!.setOnItemClickListener(this)
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = imgAdapter
        // Calendar.MONTH is zero-based, hence +1; month and day are not padded, so month 3 day 5
        // ends in "-3-5", while a picked date reads "-03-05"; both are posted as shown.
        findViewById<Button>(R.id.btn_year).setText("${Calendar.getInstance().get(Calendar.YEAR)}-${Calendar.getInstance().get(Calendar.MONTH) + 1}-${Calendar.getInstance().get(Calendar.DAY_OF_MONTH)}")

        var minute = "" + Calendar.getInstance().get(Calendar.MINUTE);
        // Only the minute is padded: hour 9, minute 5, second 7 gives "9:05:7".
        var paddedMinute = if (Calendar.getInstance().get(Calendar.MINUTE) < 10) "0" + Calendar.getInstance().get(Calendar.MINUTE) else minute
        findViewById<Button>(R.id.btn_time).setText("${Calendar.getInstance().get(Calendar.HOUR_OF_DAY)}:${paddedMinute}:${Calendar.getInstance().get(Calendar.SECOND)}")

    }


    private fun initTitle() {
        findViewById<TextView>(R.id.tv_title).setText("违规上报")
        findViewById<ImageButton>(R.id.ib_back).setVisibility(View.VISIBLE)
        findViewById<Button>(R.id.ib_skip).setVisibility(View.GONE)


        findViewById<ImageButton>(R.id.ib_back).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        finish()
                    }

                })
    }

    /**
     * recomList holds the server's behaviour list, with each title kept in the Coupon's time
     * field; seletedList is the checked subset whose ids violation() sends.
     */
    var recomList: ArrayList<Coupon> = ArrayList()
    var seletedList: ArrayList<Coupon> = ArrayList()
    lateinit var irregularitieAdapter: IrregularitieAdapter
    /**
     * Camera and gallery results both lead to cropPhoto; the crop result leads to compression and
     * upload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CAMERA_REQUEST_CODE) { //调用相机后返回
            if (resultCode == RESULT_OK) {
                val uri: Uri?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Rebuilds the Uri the camera wrote to from tempFile, the same way
                    // getPicFromCamera built it.
                    uri = FileProvider.getUriForFile(this, "com.welteza.tezhicar", tempFile!!) //通过FileProvider创建一个content类型的Uri
                } else {
                    uri = Uri.fromFile(tempFile)
                }
                cropPhoto(uri)
            }
        } else if (requestCode == ALBUM_REQUEST_CODE) { //调用相册后返回
            if (resultCode == RESULT_OK) {
                val uri = data!!.data
                // tempFile gets the resolved gallery path, while the crop receives the original
                // Uri.
                val absoluteImagePath = Utils.getAbsoluteImagePath(this, uri!!)
                tempFile = File(absoluteImagePath)
                cropPhoto(uri)

            }
        } else if (requestCode == CROP_REQUEST_CODE) { //调用剪切后返回
            // Runs whatever the resultCode is; when there is no data or no extras bundle nothing
            // happens.
            val extras = data?.extras
            if (extras != null) {
                val bmp = extras.getParcelable<Bitmap>("data")//在这里获取了剪裁后的Bitmap对象，可以用于上传
                // compressImage yields the file to upload; a null result ends handling here.
                val compressImage = Utils.compressImage(bmp) ?: return
                val absoluteImagePath = compressImage.absolutePath

                uploadImg(compressImage, absoluteImagePath)

            }
        }
    }


    //剪切（对刚刚拍的照片进行剪切）
    private fun cropPhoto(uri: Uri?) {
        // Asks for a 1:1 crop scaled to 280x280 with return-data true, so the bitmap comes back in
        // the "data" extra read in the CROP_REQUEST_CODE branch; both grant flags let the crop
        // activity open a content Uri.
        val cropIntent = Intent("com.android.camera.action.CROP")
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        cropIntent.setDataAndType(uri, "image/*")
        cropIntent.putExtra("crop", "true")
        cropIntent.putExtra("aspectX", 1)
        cropIntent.putExtra("aspectY", 1)
        cropIntent.putExtra("outputX", 280)
        cropIntent.putExtra("outputY", 280)
        cropIntent.putExtra("return-data", true)
        startActivityForResult(cropIntent, CROP_REQUEST_CODE)  //设置标记
    }

    /**
     * 违规行为
     */
    private fun getIrregularities() {
        // On status 1 the list is replaced by id/title pairs and the grid refreshed; other
        // statuses, parse errors and request failures leave the list as it was and show nothing.
        var listener: ResponseListener = object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val json = JSONObject(result.toString())
                    val status = json.getInt("status")
                    if (status == 1) {
                        val data = json.getJSONArray("data")
                        recomList.clear()
                        //获取数据
                        if (data.length() > 0) {
                            // When data is empty the length check skips the loop; 0..-1 would be
                            // an empty range anyway.
                            for (i in 0..(data.length() - 1)) {
                                val jo = data.get(i) as JSONObject
                                recomList.add(Coupon.Builder().id(jo.getString("id")).time(jo.getString("title")).build())
                            }
                        }
                        irregularitieAdapter.notifyDataSetChanged()
                    } else {
                        val msg = json.getString("msg")

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }


            override fun onFailure(result: Any?) {

            }
        }
        HttpRequestManager.getIrregularities(ResultCallback(listener))

    }

    /**
     * 选择时间
     */
    fun showDatePickerDialog() {
        // Range runs from 3650 days ago to now, starting at now; the Long literal keeps
        // 3650*86,400,000 = 315,360,000,000 ms from overflowing Int, whose maximum is
        // 2,147,483,647.
        val timePickerDialog = TimePickerDialog.Builder()
                .setCallBack(this)
                .setCancelStringId("取消")
                .setSureStringId("确认")
                .setTitleStringId("请选择时间")
                .setYearText("年")
                .setMonthText("月")
                .setDayText("日")
                .setHourText("时")
                .setMinuteText("分")
                .setCyclic(false)
                .setMaxMillseconds(System.currentTimeMillis())
                .setMinMillseconds(System.currentTimeMillis() - 3650L * 24 * 60 * 60 * 1000)
                .setCurrentMillseconds(System.currentTimeMillis())
                .setThemeColor(resources.getColor(R.color.timepicker_dialog_bg))
                .setType(Type.ALL)
                .setWheelItemTextNormalColor(resources.getColor(R.color.timetimepicker_default_text_color))
                .setWheelItemTextSelectorColor(resources.getColor(R.color.timepicker_toolbar_bg))
                .setWheelItemTextSize(12)
                .build()
        timePickerDialog.show(supportFragmentManager, "all")
    }

    /**
     * 违规上报
     */
    private fun violation() {
        // Selected behaviour ids joined with commas and no trailing comma, e.g. ids 3 and 7 give
        // "3,7"; empty input is ruled out by checkInput.
        var typeIds = ""
        for (j in 0..seletedList.size - 1) {
            if (typeIds == "") {
                typeIds += seletedList[j].id
            } else {
                typeIds += "," + seletedList[j].id
            }
        }
        var imgUrl = ""
        // Same joining rule as the ids: index 0 sets the first URL and later ones get a comma
        // prefix; with no images the empty string is sent.
        for (d in 0..selImageList!!.size - 1) {
            if (d == 0) {
                imgUrl = selImageList!![d].url
            } else {
                imgUrl += "," + selImageList!![d].url
            }

        }
        val files: MutableList<File> = ArrayList()
        val paramsList: MutableList<RequestParams> = ArrayList()
        // sid is the user id cached in SharePreferenceManager.
        paramsList.add(RequestParams("sid", SharePreferenceManager.getCachedUserid()))
        //违规行为
        paramsList.add(RequestParams("type", typeIds))
        //车牌归属地
        paramsList.add(RequestParams("territoriality", findViewById<Button>(R.id.btn_select_area).text.toString()))
        //车牌号
        paramsList.add(RequestParams("carNumber", findViewById<LastInputEditText>(R.id.et_cardnum).text.toString()))
        //上报详情
        if (findViewById<LastInputEditText>(R.id.et_note).text.toString().length > 0) {
            // The note is optional and only added when non-empty.
            paramsList.add(RequestParams("note", findViewById<LastInputEditText>(R.id.et_note).text.toString()))
        }
        //获取时间
        var time = findViewById<Button>(R.id.btn_year).text.toString() + " " + findViewById<Button>(R.id.btn_time).text.toString()
        // The two button texts as they stand, so a default value such as "2024-3-5 9:05:7" is sent
        // unpadded.
        paramsList.add(RequestParams("time", time))
        //获取地点
        paramsList.add(RequestParams("address", findViewById<LastInputEditText>(R.id.et_address).text.toString()))
        //图片
        paramsList.add(RequestParams("img", imgUrl))

        for (i in 0..selImageList!!.size - 1) {
            val file: File = File(selImageList!![i].path)
            files.add(file)
        }
        val url = HttpRequestManager.BASE_URL + "user/violation"
        var listener: ResponseListener = object : ResponseListener {
            // Status 1 shows the server msg and closes the form; any other status shows msg and
            // keeps the form open for another try; parse errors are only printed.
            override fun onSuccess(result: Any) {
                try {
                    val json = JSONObject(result.toString())
                    val status = json.getInt("status")
                    if (status == 1) {
                        val msg = json.getString("msg")
                        ToastUtil.showToast(this@ViolationReportActivity, msg)
                        finish()
                    } else {
                        val msg = json.getString("msg")
                        ToastUtil.showToast(this@ViolationReportActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }


            // A null failure result shows the retry message; any other result shows "error".
            override fun onFailure(result: Any?) {
                if (result == null) {
                    ToastUtil.showToast(this@ViolationReportActivity, "发布失败，请重试！")
                } else {
                    ToastUtil.showToast(this@ViolationReportActivity, "error")
                }
            }
        }
        OkHttpUtil.post(url, paramsList, ResultCallback(listener))
    }

    /**
     * Checks plate number, then behaviours, then address, and stops at the first missing one;
     * region, note and images are not required.
     */
    private fun checkInput(): Boolean {
        if (findViewById<LastInputEditText>(R.id.et_cardnum).text.length == 0) {
            ToastUtil.showToast(this, "请输入车牌号码")
            return true
        }
        if (seletedList.size == 0) {
            ToastUtil.showToast(this, "请选择违规行为")
            return true
        }
        if (findViewById<LastInputEditText>(R.id.et_address).text.length == 0) {
            ToastUtil.showToast(this, "请填写违规地点")
            return true
        }
        return false
    }


    /**
     * Each call reloads the region list through carNumberTerritoriality, so the list is refreshed
     * every time the popup opens.
     */
    private fun showPopWindow() {
        if (popupWindow == null) {
            val mInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = mInflater.inflate(R.layout.layout_area_type, null)
            typeListview = view?.findViewById(R.id.lv_area)
            myList = ArrayList()
            typeAdapter = AreaTypeAdapter(this, myList)
            typeListview?.setAdapter(typeAdapter)
            popupWindow = PopupWindow(view)
            typeListview?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                    var btnSelectArea = findViewById<Button>(R.id.btn_select_area)
                    if (btnSelectArea != null)
                        // Writes the chosen region onto the button; violation() reads the button
                        // text, so before any pick its initial text is sent.
                        btnSelectArea.text = myList!![i]
                    if (popupWindow != null) {
                        popupWindow!!.dismiss()
                    }
                }
            })
            popupWindow!!.width = ViewGroup.LayoutParams.WRAP_CONTENT
            popupWindow!!.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // Focusable and outside-touchable together with a background drawable make a tap outside
        // the popup dismiss it.
        popupWindow!!.isFocusable = true
        popupWindow!!.isOutsideTouchable = true
        popupWindow!!.setBackgroundDrawable(BitmapDrawable())
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val xOff = display.width / 2 - popupWindow!!.width / 2
        // Anchored directly below the area button with no offset.
        popupWindow!!.showAsDropDown(findViewById(R.id.btn_select_area), 0, 0)
        carNumberTerritoriality()
    }

    //车牌号归属地
    private fun carNumberTerritoriality() {
        val listener: ResponseListener = object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val json = JSONObject(result.toString())
                    val status = json.getInt("status")
                    if (status == 1) {
                        val data = json.getJSONArray("data")
                        //获取数据
                        myList!!.clear()
                        if (data.length() > 0) {
                            for (i in 0..(data.length() - 1)) {
                                val jo = data[i] as JSONObject
                                myList!!.add(jo.getString("title"))
                            }
                        }
                        // The popup may already be on screen, so the refresh shows the new regions
                        // in place.
                        typeAdapter!!.notifyDataSetChanged()
                    } else {
                        val msg = json.getString("msg")
                        ToastUtil.showToast(this@ViolationReportActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(result: Any?) {}
        }
        HttpRequestManager.carNumberTerritoriality(ResultCallback(listener))
    }

    /**
     * 上传图片
     */
    private fun uploadImg(file: File, path: String) {
        // The loading dialog is shown before the request and cancelled in both callbacks.
        SimpleDialog.showLoadingHintDialog(this)
        val listener: ResponseListener = object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val json = JSONObject(result.toString())
                    val status = json.getInt("status")
                    // Only a successful upload adds an ImageItem with the local path and returned
                    // imgUrl, so violation() posts only URLs the server accepted; a failed upload
                    // leaves the list unchanged.
                    if (status == 1) {
                        var data = json.getJSONObject("data")
                        var imgUrl: String = data.getString("imgUrl")
                        var item = ImageItem()
                        item.path = path
                        item.url = imgUrl
                        selImageList!!.add(item)
                        imgAdapter!!.setImages(selImageList)
                        imgAdapter!!.notifyDataSetChanged()

                    } else {
                        val msg = json.getString("msg")
                        ToastUtil.showToast(this@ViolationReportActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
            }
        }
        // The compressed file is sent here; the path kept in the new item is that file's path.
        HttpRequestManager.uploadImg(file, ResultCallback(listener))
    }
}
