/*
 * Runs an accident-rescue request screen: the user enters a plate number, picks one of three
 * casualty options, may pick a region from a server-filled popup list, and attaches photos, then
 * everything is posted to the "user/accident" endpoint. A photo goes from a bottom dialog to the
 * camera or the gallery, then through a square crop, and the cropped bitmap is compressed and
 * uploaded. The URL the server returns is appended to selImageList, which the grid adapter
 * displays. tempFile links the camera launch to its result, and position holds the chosen casualty
 * option, with 0 meaning none chosen yet.
 */
package com.welteza.tezhicar.activity

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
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
import android.widget.ListView
import android.widget.PopupWindow

import com.welteza.tezhicar.R
import com.welteza.tezhicar.adapter.ImagePickerAdapter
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
import com.fenvetia.cul.adapter.AreaTypeAdapter

import java.io.File

import kotlinx.android.synthetic.main.activity_accident_rescue.*

import org.json.JSONObject

/**
 * Acts as listener for both the photo grid, whose item taps open the photo source dialog, and the
 * three casualty buttons, whose taps set position.
 */
class AccidentRescueActivity : AppCompatActivity(), ImagePickerAdapter.OnRecyclerViewItemClickListener, View.OnClickListener {
    /** 图片选择器适配  */
    private var imgAdapter: ImagePickerAdapter? = null
    /** 图片选择结果数据源  */
    private var selImageList: ArrayList<ImageItem>? = null
    /**
     * The popup and the next four fields are created together, once, on the first showPopWindow
     * call, and reused afterwards.
     */
    private var popupWindow: PopupWindow? = null
    private var view: View? = null
    private var typeListview: ListView? = null
    private var typeAdapter: AreaTypeAdapter? = null
    /**
     * Region names backing typeAdapter; refilled from the server every time the popup is opened.
     */
    private var myList: ArrayList<String>? = null
    /**
     * 0 until a casualty button is tapped, then 1 to 3 for btn_type1 to btn_type3; sent as the
     * "type" request parameter. The position parameters of onItemClick shadow it.
     */
    var position: Int = 0
    /**
     * The three request codes let onActivityResult tell the camera, gallery and crop results
     * apart.
     */
    private val ALBUM_REQUEST_CODE = 1
    private val CAMERA_REQUEST_CODE = 2
    private val CROP_REQUEST_CODE = 3
    /**
     * For the camera, a new file in the external storage root that the camera writes into and
     * onActivityResult reads back; for the gallery, the picked image's resolved path.
     */
    private var tempFile: File? = null
    /**
     * All buttons are reset first, so only the tapped one keeps the highlighted colour and
     * background.
     */
    override fun onClick(v: View?) {
        resetBtn()
        when (v!!.id) {
            R.id.btn_type1 -> {
                position = 1
                btn_type1.setTextColor(Color.parseColor("#ffffff"))
                btn_type1.setBackgroundResource(R.drawable.btn_activity_bg_enable)
            }
            R.id.btn_type2 -> {
                position = 2
                btn_type2.setTextColor(Color.parseColor("#ffffff"))
                btn_type2.setBackgroundResource(R.drawable.btn_activity_bg_enable)
            }
            R.id.btn_type3 -> {
                position = 3
                btn_type3.setTextColor(Color.parseColor("#ffffff"))
                btn_type3.setBackgroundResource(R.drawable.btn_activity_bg_enable)
            }
        }
    }

    private fun resetBtn() {
        btn_type1.setTextColor(Color.parseColor("#666666"))
        btn_type2.setTextColor(Color.parseColor("#666666"))
        btn_type3.setTextColor(Color.parseColor("#666666"))
        btn_type1.setBackgroundResource(R.drawable.btn_activity_bg_disable)
        btn_type2.setBackgroundResource(R.drawable.btn_activity_bg_disable)
        btn_type3.setBackgroundResource(R.drawable.btn_activity_bg_disable)
    }

    /**
     * The chooser opens only while the list holds at most three items. For example, with three
     * uploaded photos it still opens; with four, the tap does nothing. The tapped index is not
     * used.
     */
    override fun onItemClick(view: View?, position: Int) {
        if (selImageList!!.size<=3){
            showChooseDialog()
        }
    }

    /**
     * Builds a full-width dialog pinned to the bottom of the screen; zeroing the decor view
     * padding removes the window's default inset, so the content spans edge to edge.
     */
    private fun showChooseDialog() {
        val dialog = Dialog(this)
        // A window feature must be requested before setContentView, or Android throws, so this
        // call has to stay ahead of the next lines.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(this)
        val content = inflater.inflate(R.layout.dialog_change_avatar, null)
        dialog.setContentView(content)
        val attributes = dialog.window.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window.attributes = attributes
        dialog.window.setGravity(Gravity.BOTTOM)
        dialog.window.decorView.setPadding(0, 0, 0, 0)
        val btnCancel = content.findViewById(R.id.btn_cancel) as Button
        val btnCamera = content.findViewById(R.id.btn_take_photo) as Button
        val btnAlbum = content.findViewById(R.id.btn_select_from_album) as Button
        //点击取消
        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })

        //点击拍照
        btnCamera.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                getPicFromCamera()
            }
        })

        //点击相册
        btnAlbum.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
                getPicFromAlbm()
            }

        })
        // A transparent window background leaves only the inflated layout visible.
        dialog.window.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * The file name comes from the current time in milliseconds, for example 1500000000000.jpg, so
     * successive shots do not overwrite each other.
     */
    private fun getPicFromCamera() {
        tempFile = File(Environment.getExternalStorageDirectory().path,
                System.currentTimeMillis().toString() + ".jpg")
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        //兼容android7.0 使用共享文件的形式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Assigning flags replaces any flags already set, leaving only the write grant the
            // camera needs to save into the URI.
            intent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            val contentUri = FileProvider.getUriForFile(this, "com.welteza.tezhicar", tempFile!!)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri)
            Log.e("dasd", contentUri.toString())
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile))
        }
        startActivityForResult(intent, CAMERA_REQUEST_CODE)
    }

    private fun getPicFromAlbm() {
        val intent = Intent("android.intent.action.PICK")
        intent.type = "image/*"
        startActivityForResult(intent, ALBUM_REQUEST_CODE)
    }

    /**
     * Camera and gallery results both feed cropPhoto, and the crop result feeds uploadImg, so each
     * photo passes through all three request codes in turn. Results that are not RESULT_OK for
     * camera or gallery are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera result carries no image, so the URI is rebuilt from tempFile in the
                // same way as when the camera was launched.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //兼容android7.0 使用共享文件的形式
                    val contentUri = FileProvider.getUriForFile(this, "com.welteza.tezhicar", tempFile!!)
                    cropPhoto(contentUri)
                } else {
                    cropPhoto(Uri.fromFile(tempFile))
                }
            }
        } else if (requestCode == ALBUM_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Throws if a successful gallery result carries no intent.
                val uri = data!!.data
                val path = Utils.getAbsoluteImagePath(this, uri)
                tempFile = File(path)
                cropPhoto(uri)
            }
        } else if (requestCode == CROP_REQUEST_CODE) {
            // a cancelled crop delivers no intent
            if (data != null && data.extras != null) {
                val extras = data.extras
                // The bitmap is present under "data" because cropPhoto asks for return-data.
                val photo = extras!!.getParcelable<Bitmap>("data")
                // If compression yields null, the method returns and nothing is uploaded or added.
                val fileCompress = Utils.compressImage(photo) ?: return
                uploadImg(fileCompress,fileCompress.absolutePath)
            }
        }
    }


    /**
     * initTitle and initView run after setContentView because the synthetic view properties look
     * up views in the inflated layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accident_rescue)
        initTitle()
        initView()
    }

    private fun initView() {
        // Each tile opens the dialer with its fixed number filled in.
        fl_110.setOnClickListener { callPhone("110") }
        fl_120.setOnClickListener { callPhone("120") }
        fl_phone.setOnClickListener { callPhone("0000-00000000") }
        btn_type1.setOnClickListener(this)
        btn_type2.setOnClickListener(this)
        btn_type3.setOnClickListener(this)
        btn_select_area.setOnClickListener { showPopWindow() }
        // checkInput returns true when something is missing, so true stops here and accident runs
        // only when it returns false.
        btn_confirm.setOnClickListener {
            if (checkInput()) {
                return@setOnClickListener
            } else {
                accident()
            }
        }
        //设置图片选择器
        val recyclerView = findViewById(R.id.recyclerView) as RecyclerView
        // selImageList is shared with the adapter, which gets a limit of 4 and is laid out in 4
        // columns.
        selImageList = ArrayList()
        imgAdapter = ImagePickerAdapter(this, selImageList, 4)
        imgAdapter!!.setOnItemClickListener(this)
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = imgAdapter
    }

    private fun initTitle() {
        tv_title.text = "事故救援"
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener { finish() }
    }

    /**
     * Returns true, after showing a toast, on the first missing item: the plate number is checked
     * before position. Region and photos are not checked.
     */
    private fun checkInput(): Boolean {
        if (et_cardnum.text.length == 0) {
            ToastUtil.showToast(this, "请输入车牌号码")
            return true
        }
        when (position) {
            0 -> {
                ToastUtil.showToast(this, "请选择人员伤亡情况")
                return true
            }
        }
        return false
    }

    /**
     * Joins the uploaded image URLs with commas, for example "a", "b", "c" gives "a,b,c", and an
     * empty list gives "". territoriality is whatever text btn_select_area shows, so its initial
     * label is sent if no region was picked.
     */
    private fun accident() {
        var tupian: String = ""
        // When the list is empty the range 0..-1 is empty, so the loop does not run.
        for (i in 0..selImageList!!.size - 1) {
            if (i == 0) {
                tupian = selImageList!![i].url
            } else {
                tupian += ("," + selImageList!![i].url)
            }
        }
        val paramsList = ArrayList<RequestParams>()
        paramsList.add(RequestParams("sid", SharePreferenceManager.getCachedUserid()))
        paramsList.add(RequestParams("type", "$position"))
        paramsList.add(RequestParams("territoriality", btn_select_area.text.toString()))
        paramsList.add(RequestParams("carNumber", et_cardnum.text.toString()))
        paramsList.add(RequestParams("img", tupian))
        val url = HttpRequestManager.BASE_URL + "user/accident"
        // On status 1 the server's msg is shown and the screen closes; any other status only shows
        // msg. JSON errors are only printed.
        OkHttpUtil.post(url, paramsList, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any) {
                try {
                    val jsonobject = JSONObject(result.toString())
                    val status = jsonobject.getInt("status")
                    if (status == 1) {
                        val message = jsonobject.getString("msg")
                        ToastUtil.showToast(this@AccidentRescueActivity, message)
                        finish()
                    } else {
                        val message = jsonobject.getString("msg")
                        ToastUtil.showToast(this@AccidentRescueActivity, message)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }

            // A null error shows the retry prompt; any other error shows the literal text "error".
            override fun onFailure(error: Any?) {
                if (error == null) {
                    ToastUtil.showToast(this@AccidentRescueActivity, "发布失败，请重试！")
                } else {
                    ToastUtil.showToast(this@AccidentRescueActivity, "error")
                }
            }
        }))
    }


    /**
     * Reuses the popup after the first call. Focusable, outside touchable and a background
     * drawable are set on every call so that a tap outside closes the popup. It drops down
     * directly under btn_select_area, and region data is requested again each time it is opened.
     */
    private fun showPopWindow() {
        if (popupWindow == null) {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.layout_area_type, null)
            typeListview = view?.findViewById(R.id.lv_area) as ListView?
            myList = ArrayList<String>()
            typeAdapter = AreaTypeAdapter(this, myList)
            typeListview?.setAdapter(typeAdapter)
            popupWindow = PopupWindow(view)
            // The chosen region name is copied into btn_select_area, and the popup is then
            // dismissed.
            typeListview?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val areaBtn = findViewById(R.id.btn_select_area) as Button?
                    if (areaBtn != null) {
                        areaBtn.text = myList!![position]
                    }
                    if (popupWindow != null) {
                        popupWindow!!.dismiss()
                    }
                }
            })
            popupWindow!!.width = ViewGroup.LayoutParams.WRAP_CONTENT
            popupWindow!!.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        popupWindow!!.isFocusable = true
        popupWindow!!.isOutsideTouchable = true
        popupWindow!!.setBackgroundDrawable(BitmapDrawable())
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val screenWidth = display.width
        val xoff = screenWidth / 2 - popupWindow!!.width / 2 //popwindow显示的左上角的x位置
        popupWindow!!.showAsDropDown(btn_select_area, 0, 0)
        carNumberTerritoriality()
    }

    /**
     * On status 1, myList is cleared and then filled with each data element's "title", so
     * reopening the popup does not duplicate entries. The adapter is then notified. Until the
     * response arrives the list shows what was loaded before, which is nothing on the first
     * opening. Failures are ignored silently.
     */
    private fun carNumberTerritoriality() {
        HttpRequestManager.carNumberTerritoriality(ResultCallback(object : ResponseListener {
            override fun onFailure(error: Any?) {
            }

            override fun onSuccess(result: Any?) {
                try {
                    val jsonobject = JSONObject(result.toString())
                    val status = jsonobject.getInt("status")
                    if (status == 1) {
                        val array = jsonobject.getJSONArray("data")
                        myList!!.clear()
                        if (array.length() > 0) {
                            for (i in 0..array.length() - 1) {
                                val area = array.get(i) as JSONObject

                                myList!!.add(area.getString("title"))
                            }
                        }
                        typeAdapter!!.notifyDataSetChanged()
                    } else {
                        val message = jsonobject.getString("msg")
                        ToastUtil.showToast(this@AccidentRescueActivity, message)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }

        }))
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, and the user must start the
     * call. Always returns true.
     */
    fun callPhone(phoneNum: String): Boolean {
        val intent = Intent(Intent.ACTION_DIAL)
        val data = Uri.parse("tel:$phoneNum")
        intent.data = data
        startActivity(intent)
        return true
    }

    /**
     * Asks a crop activity for a 1:1 selection scaled to 280 by 280 and returned as a bitmap in
     * the result extras. The read and write grants let it open a FileProvider content URI.
     */
    private fun cropPhoto(uri: Uri) {
        val intent = Intent("com.android.camera.action.CROP")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", "true")
        intent.putExtra("aspectX", 1)// 裁剪框比例

        intent.putExtra("aspectY", 1)

        intent.putExtra("outputX", 280)// 输出图片大小

        intent.putExtra("outputY", 280)
        intent.putExtra("return-data", true)
        startActivityForResult(intent, CROP_REQUEST_CODE)
    }

    /**
     * The loading dialog is cancelled on both success and failure. On status 1 an ImageItem is
     * added holding the local compressed path and the server imgUrl; it must be stored because
     * accident later joins these URLs. Any other status shows the server's msg.
     */
    private fun uploadImg(fileCompress: File,absolutePath: String) {
        SimpleDialog.showLoadingHintDialog(this)
        HttpRequestManager.uploadImg(fileCompress, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val mainObject = JSONObject(result.toString())
                    val status = mainObject.getInt("status")
                    if (status == 1) {
                        val dataObject = mainObject.getJSONObject("data")
                        val url = dataObject.getString("imgUrl")
                        //添加图片数据
                        val item = ImageItem()
                        item.path = absolutePath
                        item.url = url
                        selImageList!!.add(item)
                        imgAdapter!!.setImages(selImageList)
                        imgAdapter!!.notifyDataSetChanged()
                    } else {
                        val message = mainObject.getString("msg")
                        ToastUtil.showToast(this@AccidentRescueActivity, message)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
            }
        }))
    }
}
