/*
 * Lets the user claim a parking-fee reimbursement by choosing a payout method, entering an amount,
 * attaching receipt photos and posting the claim. Each photo comes from the camera or the gallery
 * and goes through the system crop screen, which returns a 280x280 bitmap. The bitmap is then
 * compressed and uploaded, and the URL the server returns is appended to selImageList, the list
 * the grid adapter displays. onActivityResult chains these steps by request code: camera or album
 * leads to crop, and crop leads to upload. reimbursement then sends payType, the amount, the
 * routeId extra and the joined image URLs; a status of 1 closes the screen.
 */
package com.welteza.tezhicar.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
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
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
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
import com.welteza.tezhicar.widget.LastInputEditText
import org.json.JSONObject
import java.io.File

class ParkFeeActivity : AppCompatActivity(), View.OnClickListener, ImagePickerAdapter.OnRecyclerViewItemClickListener {
    private var imgAdapter: ImagePickerAdapter? = null
    /**
     * The same list instance is handed to imgAdapter, so uploadImg appends to it and reimbursement
     * reads each entry's url from it.
     */
    private var selImageList: ArrayList<ImageItem>? = null
    /**
     * Camera output file, set in getPicFromCamera and read again in onActivityResult to rebuild
     * the URI that is passed to cropping.
     */
    private var tempFile: File? = null
    /**
     * The three request codes tell onActivityResult which step of the photo chain has just
     * returned.
     */
    private val ALBUM_REQUEST_CODE = 1
    private val CAMERA_REQUEST_CODE = 2
    private val CROP_REQUEST_CODE = 3
    /**
     * Stays -1 until a payout button is tapped; onClick sets 0 for ib_balance, 1 for ib_wx and 2
     * for ib_alipay.
     */
    var payType: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_park_fee)
        initTitle()
        findViewById<ImageButton>(R.id.ib_balance).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ib_wx).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ib_alipay).setOnClickListener(this)
        // checkInput returns true when something is missing, so the click stops there without
        // posting.
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            if (checkInput())
                return@setOnClickListener
            reimbursement()
        }
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        selImageList = ArrayList<ImageItem>()
        imgAdapter = ImagePickerAdapter(this, selImageList, 4)
        imgAdapter!!.setOnItemClickListener(this)
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = imgAdapter
    }

    /**
     * Shows a toast for the first missing input, checking the amount before the payout method, and
     * returns true in that case; false means both are present.
     */
    private fun checkInput(): Boolean {
        if (findViewById<LastInputEditText>(R.id.et_momey).text.isEmpty()) {
            ToastUtil.showToast(this, "请输入金额")
            return true
        }
        if (payType == -1) {
            ToastUtil.showToast(this, "请选择收款方式")
            return true

        }
        return false
    }

    private fun initTitle() {
        findViewById<TextView>(R.id.tv_title).text = "停车费报销"
        findViewById<ImageButton>(R.id.ib_back).visibility = View.VISIBLE
        findViewById<Button>(R.id.ib_skip).visibility = View.GONE
        findViewById<ImageButton>(R.id.ib_back).setOnClickListener { finish() }
    }

    private fun reimbursement() {
        var type = ""
        // Maps payType 0, 1 and 2 to the server codes "1", "2" and "3"; a payType of -1 would
        // leave type empty, but checkInput stops that path first.
        when (payType) {
            0 -> {
                type = "1"
            }
            1 -> {
                type = "2"
            }
            2 -> {
                type = "3"
            }
        }
        // Joins the upload URLs with commas, so urls a and b give "a,b"; with no photos attached,
        // img is sent as an empty string.
        var imgUrls = ""
        selImageList!!.forEachIndexed { index, imageItem ->

            imgUrls = if (index == 0) {
                imageItem.url
            } else {
                imgUrls + "," + imageItem.url
            }
        }

        val list = ArrayList<RequestParams>()
        val sid = SharePreferenceManager.getCachedUserid()
        list.add(RequestParams("sid", sid))
        list.add(RequestParams("type", type))
        val money = findViewById<LastInputEditText>(R.id.et_momey).text.toString()
        list.add(RequestParams("money", money))
        // routeId comes from the launching intent, and getStringExtra yields null if the caller
        // did not put it there.
        val routeId = intent.getStringExtra("routeId")
        list.add(RequestParams("routeId", routeId))
        list.add(RequestParams("img", imgUrls))
        val url = HttpRequestManager.BASE_URL + "user/reimbursement"
        OkHttpUtil.post(url, list, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any) {
                try {
                    val json = JSONObject(result.toString())
                    val status = json.getInt("status")
                    // Status 1 means the claim was accepted: the server msg is shown and the
                    // screen closes; any other status shows msg and keeps the form open for
                    // another try.
                    if (status == 1) {
                        val msg = json.getString("msg")
                        ToastUtil.showToast(this@ParkFeeActivity, msg)
                        finish()
                    } else {
                        val msg = json.getString("msg")
                        ToastUtil.showToast(this@ParkFeeActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@ParkFeeActivity)
                }
            }

            override fun onFailure(error: Any?) {
                // A null error gets the retry prompt, and any other error gets a generic toast.
                if (error == null) {
                    ToastUtil.showToast(this@ParkFeeActivity, "发布失败，请重试！")
                } else {
                    ToastUtil.showToast(this@ParkFeeActivity, "error")
                }
            }
        }))
    }

    override fun onItemClick(view: View?, position: Int) {
        // Opens the source chooser only while at most three photos are attached, so a tap can add
        // a fourth but no more.
        if (selImageList!!.size <= 3) {
            showChooseDialog()
        }
    }

    /**
     * Bottom-anchored chooser with camera, album and cancel buttons; each action dismisses the
     * dialog before it starts.
     */
    private fun showChooseDialog() {
        val dialog = Dialog(this)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_change_avatar, null)
        dialog.setContentView(dialogView)
        //设置属性
        val window = dialog.window
        val attributes = window!!.attributes
        // Full width, zero decor padding and a transparent background together let the layout span
        // the bottom edge of the screen.
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes = attributes
        //设置dialog在屏幕底部
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.decorView.setPadding(0, 0, 0, 0)
        val cancelButton = dialogView.findViewById<Button>(R.id.btn_cancel)
        val takePhotoButton = dialogView.findViewById<Button>(R.id.btn_take_photo)
        val albumButton = dialogView.findViewById<Button>(R.id.btn_select_from_album)
        cancelButton.setOnClickListener { dialog.dismiss() }
        takePhotoButton.setOnClickListener {
            dialog.dismiss()
            getPicFromCamera()
        }
        albumButton.setOnClickListener {
            dialog.dismiss()
            getPicFromAlbm()
        }
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    private fun getPicFromCamera() {
        // The file is named by the current milliseconds so that each capture gets a fresh name in
        // the external storage root.
        tempFile = File(Environment.getExternalStorageDirectory().path, System.currentTimeMillis().toString() + ".jpg")
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            camera.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            val uri = FileProvider.getUriForFile(this, "com.welteza.tezhicar", tempFile!!)
            camera.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            Log.e("dasd", uri.toString())
        } else {
            camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile))
        }
        startActivityForResult(camera, CAMERA_REQUEST_CODE)
    }

    private fun getPicFromAlbm() {
        val fromAlbum = Intent(Intent.ACTION_PICK)
        fromAlbum.type = "image/*" // 相片类型
        startActivityForResult(fromAlbum, ALBUM_REQUEST_CODE)
    }

    override fun onClick(v: View?) {
        // All three icons are reset first so that only the tapped button shows as selected.
        resetBtn()
        when (v!!.id) {
            R.id.ib_balance -> {
                payType = 0
                findViewById<ImageButton>(R.id.ib_balance).setImageResource(R.mipmap.icon_selected1)
            }
            R.id.ib_wx -> {
                payType = 1
                findViewById<ImageButton>(R.id.ib_wx).setImageResource(R.mipmap.icon_selected1)
            }
            R.id.ib_alipay -> {
                payType = 2
                findViewById<ImageButton>(R.id.ib_alipay).setImageResource(R.mipmap.icon_selected1)
            }
        }
    }

    private fun resetBtn() {
        findViewById<ImageButton>(R.id.ib_balance).setImageResource(R.mipmap.icon_cb)
        findViewById<ImageButton>(R.id.ib_wx).setImageResource(R.mipmap.icon_cb)
        findViewById<ImageButton>(R.id.ib_alipay).setImageResource(R.mipmap.icon_cb)
    }

    /**
     * Results other than RESULT_OK are ignored, so cancelling any step ends the photo chain
     * without a message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The URI is rebuilt from tempFile in the same way as in getPicFromCamera, so
                    // the crop reads the file the camera wrote.
                    cropPhoto(FileProvider.getUriForFile(this, "com.welteza.tezhicar", tempFile!!))
                } else {
                    cropPhoto(Uri.fromFile(tempFile)) // 裁剪照片
                }
            }
        } else if (requestCode == ALBUM_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val uri = data!!.data
                val path = Utils.getAbsoluteImagePath(this@ParkFeeActivity, uri)
                tempFile = File(path)
                cropPhoto(uri) // 裁剪照片
            }
        } else if (requestCode == CROP_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Because cropPhoto asks for return-data, the cropped bitmap arrives in the "data"
                // extra; if compressImage returns null, nothing is uploaded.
                val extras = data!!.extras
                if (extras != null) {
                    val mBitmap = extras.getParcelable<Bitmap>("data")
                    // 压缩图片
                    val file = Utils.compressImage(mBitmap) ?: return
                    val absolutePath = file.absolutePath
                    uploadImg(file, absolutePath)
                }
            }
        }
    }

    /**
     * Asks the system crop activity for a square crop scaled to 280x280 and returned in memory
     * rather than written to a file.
     */
    private fun cropPhoto(uri: Uri) {
        val intent = Intent("com.android.camera.action.CROP")
        // 一定要添加授权
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", "true") // 可裁剪
        // aspectX , aspectY :宽高的比例
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        // outputX , outputY : 裁剪图片宽高
        intent.putExtra("outputX", 280)
        intent.putExtra("outputY", 280)
        // Returning the bitmap in the result Intent is what makes the CROP_REQUEST_CODE branch
        // read extras.
        intent.putExtra("return-data", true)
        startActivityForResult(intent, CROP_REQUEST_CODE)
    }

    /**
     * A loading dialog covers the upload and is closed in both callbacks, before the result is
     * handled.
     */
    private fun uploadImg(file: File, absolutePath: String) {
        SimpleDialog.showLoadingHintDialog(this)
        HttpRequestManager.uploadImg(file, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val json = JSONObject(result.toString())
                    val status = json.getInt("status")
                    // On success the server imgUrl and the local path become a new ImageItem, and
                    // the adapter is refreshed over the same list.
                    if (status == 1) {
                        val dataObj = json.getJSONObject("data")
                        val imgUrl = dataObj.getString("imgUrl")
                        val imageItem = ImageItem()
                        imageItem.path = absolutePath
                        imageItem.url = imgUrl
                        selImageList!!.add(imageItem)
                        imgAdapter!!.images = selImageList
                        imgAdapter!!.notifyDataSetChanged()
                    } else {
                        // A status other than 1 leaves the list unchanged and shows the server
                        // msg.
                        val msg = json.getString("msg")
                        ToastUtil.showToast(this@ParkFeeActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@ParkFeeActivity)
                }
            }

            // A failed upload only closes the loading dialog and shows no message.
            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
            }
        }))
    }
}
