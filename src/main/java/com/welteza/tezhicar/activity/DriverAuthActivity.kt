/*
 * Collects a driver's license for identity verification: the user picks or shoots a front and back
 * photo, and each is compressed and uploaded. The returned URLs are kept in driverlicensePositive
 * and driverlicenseBack. Front photos are also sent for text recognition, which fills the
 * license-number field. The shared field clickPosition is set when a side is tapped and read later
 * in onActivityResult and in the upload callback, so it decides which side a photo belongs to. The
 * next-step button checks both URLs and the number, then runs driverIdentify. approve reports the
 * outcome with both URLs and then runs the navigation passed to it.
 */
package com.welteza.tezhicar.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.welteza.tezhicar.R
import com.welteza.tezhicar.dialog.SimpleDialog
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.Base64Util
import com.welteza.tezhicar.util.CommonUtils
import com.welteza.tezhicar.util.NetUtil
import com.welteza.tezhicar.util.ToastUtil
import com.welteza.tezhicar.util.Utils
import com.welteza.tezhicar.widget.LastInputEditText
import org.json.JSONObject
import java.io.File

class DriverAuthActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * name and number come from the launching intent; both must be non-empty before either side's
     * photo can be chosen, and name is also sent with the license number in driverIdentify.
     */
    private var name = ""
    private var number = ""
    /**
     * Passed on to AuthCompleteActivity after a successful verification.
     */
    private var tag = ""
    /**
     * The three request codes (1, 2 and 3) let onActivityResult tell album, camera and crop
     * results apart.
     */
    private val ALBUM_REQUEST_CODE = 0x01
    private val CAMERA_REQUEST_CODE = 0X02
    private val CROP_REQUEST_CODE = 0X03
    /**
     * Set to the camera output file before launching the camera, and to the picked file on an
     * album result; onActivityResult reads the camera photo back from here because the camera
     * writes to this path.
     */
    private var tempFile: File? = null
    /**
     * Read when a result or upload response arrives, not captured when the request starts, so it
     * holds whichever side was tapped last.
     */
    var clickPosition = 0 //0 正面 1 反面
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ib_skip -> finishAuth()
            // Makes the license-number field editable and focused so the user can correct a
            // recognized number by hand.
            R.id.btn_change_id -> {
                findViewById<LastInputEditText>(R.id.et_id).isFocusable = true
                findViewById<LastInputEditText>(R.id.et_id).isFocusableInTouchMode = true
                findViewById<LastInputEditText>(R.id.et_id).requestFocus()
            }
            // The front button and the front image share one path; both hide the tips line and
            // select side 0.
            R.id.ib_id_face -> {
                if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(name)) {
                    findViewById<TextView>(R.id.tv_tips).visibility = View.GONE
                    clickPosition = 0
                    showChooseDialog()
                } else {
                    ToastUtil.showToast(this, getString(R.string.priority_identification_card))
                }
            }
            R.id.iv_face -> {
                if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(name)) {
                    findViewById<TextView>(R.id.tv_tips).visibility = View.GONE
                    clickPosition = 0
                    showChooseDialog()
                } else {
                    ToastUtil.showToast(this, getString(R.string.priority_identification_card))
                }
            }
            // The back button and the back image share one path selecting side 1; the tips line is
            // left as it is.
            R.id.ib_id_reverse -> {
                if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(name)) {
                    clickPosition = 1
                    showChooseDialog()
                } else {
                    ToastUtil.showToast(this, getString(R.string.priority_identification_card))
                }
            }
            R.id.iv_reverse -> {
                if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(name)) {
                    clickPosition = 1
                    showChooseDialog()
                } else {
                    ToastUtil.showToast(this, getString(R.string.priority_identification_card))
                }
            }
            // Checks run in order (front URL, back URL, then license number); the first failure
            // shows a toast and stops.
            R.id.btn_next_step -> {
                Log.e("aa", " ------btn_next_step----------- ")
                // An empty string means no upload has succeeded for that side yet; only the
                // uploadImg success path sets these fields.
                if (driverlicensePositive == "") {
                    ToastUtil.showToast(this, "请上传驾驶证正面图片")
                    return
                }
                if (driverlicenseBack == "") {
                    ToastUtil.showToast(this, "请上传驾驶证反面图片")
                    return
                }
                if (TextUtils.isEmpty(findViewById<LastInputEditText>(R.id.et_id).text.toString())) {
                    ToastUtil.showToast(this, "驾驶证号不能为空")
                    return
                }
                // The number sent is the field's current text, which recognition or manual edits
                // may have changed, not the number extra.
                driverIdentify(findViewById<LastInputEditText>(R.id.et_id).text.toString())
            }
        }
    }

    /**
     * 展示选择对话框
     */
    private fun showChooseDialog() {
        // A bottom sheet: no title, full width, gravity bottom, no decor padding and a transparent
        // background, so the inflated layout spans the screen edge to edge.
        val dialog = android.app.Dialog(this)
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        val content = LayoutInflater.from(this).inflate(R.layout.dialog_change_avatar, null)
        dialog.setContentView(content)
        val dialogWindow = dialog.window
        val p = dialogWindow.attributes
        // FILL_PARENT has the same value as MATCH_PARENT.
        p.width = WindowManager.LayoutParams.FILL_PARENT
        dialog.window.attributes = p
        dialog.window.setGravity(Gravity.BOTTOM)
        dialog.window.decorView.setPadding(0, 0, 0, 0)

        val btnCancel = content?.findViewById<View>(R.id.btn_cancel) as Button
        val btn_take_photo = content?.findViewById<View>(R.id.btn_take_photo) as Button
        val btnSelectFromAlbm = content?.findViewById<View>(R.id.btn_select_from_album) as Button

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        // Each choice dismisses the sheet before launching the picker, so the sheet is gone when
        // the result returns.
        btn_take_photo.setOnClickListener {
            dialog.dismiss()
            getPicFromCamera()
        }
        btnSelectFromAlbm.setOnClickListener {
            dialog.dismiss()
            getPicFromAlbm()
        }
        dialog.window.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * 从相册中获取图片
     */
    private fun getPicFromAlbm() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, ALBUM_REQUEST_CODE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_auth)
        initTitle()
    }

    private fun initTitle() {
        // getStringExtra returns a nullable String, so the intent must carry name, number and tag;
        // a missing extra assigned to these non-null fields throws.
        name = intent.getStringExtra("name")
        number = intent.getStringExtra("number")
        tag = intent.getStringExtra("tag")
        findViewById<TextView>(R.id.tv_title).text = "身份认证"
        findViewById<Button>(R.id.ib_skip).visibility = View.VISIBLE
        findViewById<Button>(R.id.ib_skip).text = "跳过"

        // The back button is hidden, which leaves skip, routed through finishAuth, as the visible
        // way out.
        findViewById<ImageButton>(R.id.ib_back).visibility = View.GONE

        findViewById<ImageButton>(R.id.iv_reverse).setOnClickListener(this)
        findViewById<ImageButton>(R.id.iv_face).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ib_id_face).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ib_id_reverse).setOnClickListener(this)
        findViewById<Button>(R.id.btn_next_step).setOnClickListener(this)
        findViewById<Button>(R.id.ib_skip).setOnClickListener(this)
        findViewById<Button>(R.id.btn_change_name).setOnClickListener(this)
        findViewById<Button>(R.id.btn_change_id).setOnClickListener(this)

        setTextChangeListener(findViewById<LastInputEditText>(R.id.et_name)) {
        }

        // Any non-empty text hides the tips line, including text set by driverImgIdentify after
        // recognition.
        setTextChangeListener(findViewById<LastInputEditText>(R.id.et_id)) {
            if (!TextUtils.isEmpty(findViewById<LastInputEditText>(R.id.et_id).text.toString())) {
                findViewById<TextView>(R.id.tv_tips).visibility = View.GONE
            }
        }
    }

    /**
     * Calls body with the whole current text on every change; the before and after hooks do
     * nothing.
     */
    fun setTextChangeListener(editText: EditText, body: (String) -> Unit) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                body(s.toString())
            }
        })
    }

    /**
     * 从相机获取图片
     */
    private fun getPicFromCamera() {
        // The file name is the current time in milliseconds plus .jpg, placed at the external
        // storage root.
        tempFile = File(Environment.getExternalStorageDirectory().path, System.currentTimeMillis().toString() + ".jpg")
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraIntent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            val fileUri = FileProvider.getUriForFile(this, "com.welteza.tezhicar", tempFile!!)
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
            Log.e("dasd", fileUri.toString())
        } else {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile))
        }
        startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE)
    }

    /**
     * 裁剪图片
     */
    private fun cropPhoto(uri: Uri) {
        // The crop result comes back as a Bitmap in the extras under "data" because return-data is
        // true, and is handled under CROP_REQUEST_CODE.
        val intent = Intent("com.android.camera.action.CROP")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", "true")
        //aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 3 / 4.0)
        //outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 280)
        intent.putExtra("outputY", 176)
        intent.putExtra("return-data", true)
        startActivityForResult(intent, CROP_REQUEST_CODE)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The image is read from tempFile rather than from data, because with EXTRA_OUTPUT the
        // camera writes to that file.
        if (requestCode == CAMERA_REQUEST_CODE) {/* 获取图片 */
            if (resultCode == Activity.RESULT_OK) {/* 获取图片 */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {/* 7.0通过FileProvider创建一个content类型的Uri*/

                    //1,相机拍照
                    val uri = FileProvider.getUriForFile(this, "com.welteza.tezhicar", tempFile!!)//设置需要读取的临时文件

                    // The file is decoded twice: bitmap feeds compression and upload, and btm
                    // feeds recognition.
                    val bitmap = CommonUtils.getimage(tempFile!!.getPath())
                    val btm = CommonUtils.getimage(tempFile!!.getPath())
                    val compressFile = Utils.compressImage(bitmap)
                    // The upload is skipped when compressImage returns null; recognition below
                    // still runs for the front side.
                    compressFile?.let { uploadImg(it, bitmap) }
                    // Only side 0 is sent for number recognition.
                    if (clickPosition == 0) {
                        driverImgIdentify(btm)
                    }
                } else {
                    //2,相机拍照
                    val uri = Uri.fromFile(tempFile)
                    // Before N the file URI is turned back into a filesystem path through Utils.
                    val path = Utils.getAbsoluteImagePath(this@DriverAuthActivity, uri)
                    val imageFile = File(path)

                    val bitmap = CommonUtils.getimage(imageFile.getPath())
                    val btm = CommonUtils.getimage(imageFile.getPath())
                    val compressFile = Utils.compressImage(bitmap)
                    compressFile?.let { uploadImg(it, bitmap) }
                    if (clickPosition == 0) {
                        driverImgIdentify(btm)
                    }
                }
            }


        } else if (requestCode == ALBUM_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                //3.读取相册缩放图片
                val uri = data!!.data
                var path = Utils.getAbsoluteImagePath(this, uri)
                tempFile = File(path)
                path = Utils.getAbsoluteImagePath(this, uri)
                val imageFile = File(path)

                val bitmap = CommonUtils.getimage(imageFile.getPath())
                val btm = CommonUtils.getimage(imageFile.getPath())
                val compressFile = Utils.compressImage(bitmap)
                compressFile?.let { uploadImg(it, bitmap) }
                if (clickPosition == 0) {
                    driverImgIdentify(btm)
                }
            }
        } else if (requestCode == CROP_REQUEST_CODE) {//获取裁剪后的图片，并显示出来
            // A cancelled crop returns no data, so nothing is shown.
            if (data == null) {
                return
            }
            val extras = data.extras
            if (extras != null) {
                val image = extras.getParcelable<Bitmap>("data")
                // A cropped front image is shown and sent for recognition; a cropped back image is
                // only shown.
                if (clickPosition == 0) {
                    findViewById<ImageButton>(R.id.iv_face).setImageBitmap(image)
                    driverImgIdentify(image)
                } else {
                    findViewById<ImageButton>(R.id.iv_reverse).setImageBitmap(image)
                }
            }
        }
    }

    /**
     * Shows the loading dialog while uploading. On status 1 it stores the returned imgUrl in the
     * field for the current clickPosition and loads it into that side's image. Any other status
     * shows the server's msg. A parse error shows the no-network toast, and the field stays empty.
     */
    private fun uploadImg(file: File, image: Bitmap) {
        SimpleDialog.showLoadingHintDialog(this)
        HttpRequestManager.uploadImg(file, ResultCallback(object : ResponseListener {
            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                ToastUtil.showNoNetToast(this@DriverAuthActivity)
            }

            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val root = JSONObject(result.toString())
                    val status = root.getInt("status")
                    if (status == 1) {
                        val jsonObject = root.getJSONObject("data")
                        val imgUrl = jsonObject.getString("imgUrl")
                        Log.e("aa", "imgUrl ------------ " + imgUrl)
                        Log.e("aa", "clickPosition ------------ " + clickPosition)
                        val options = RequestOptions()
                        options.placeholder(R.drawable.transparent)
                        options.error(R.drawable.transparent)
                        // ALL caches both the original download and the resized result on disk.
                        options.diskCacheStrategy(DiskCacheStrategy.ALL)
                        if (clickPosition == 0) {
                            driverlicensePositive = imgUrl
                            Glide.with(this@DriverAuthActivity).load(imgUrl).apply(options).into(findViewById<ImageButton>(R.id.iv_face))
                        } else {
                            driverlicenseBack = imgUrl
                            Glide.with(this@DriverAuthActivity).load(imgUrl).apply(options).into(findViewById<ImageButton>(R.id.iv_reverse))
                        }
                    } else {

                        val msg = root.getString("msg")
                        ToastUtil.showToast(this@DriverAuthActivity, msg)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@DriverAuthActivity)
                }

            }
        }))
    }

    /**
     * 拿到图片的
     */
    var driverlicensePositive = ""
    /**
     * These hold the uploaded front and back URLs. next-step requires both to be non-empty, and
     * approve sends both.
     */
    var driverlicenseBack = ""

    /**
     * Sends the image as a base64 data URI. On code 1 it puts the recognized number into the
     * license field, and setting that text hides the tips line through the text watcher. Any other
     * code shows the tips line and the server msg. Network failures and parse errors leave the
     * field unchanged with no message.
     */
    private fun driverImgIdentify(image: Bitmap) {
        val base64 = Base64Util.Bitmap2StrByBase64(image)
        val base64Position = "data:image/png;base64,$base64"
        HttpRequestManager.driverImgIdentify(base64Position, ResultCallback(object : ResponseListener {
            override fun onFailure(error: Any?) {}
            override fun onSuccess(result: Any?) {
                try {
                    val root = JSONObject(result.toString())
                    val code = root.getInt("code")
                    if (code == 1) {
                        // Reads the words value of the license-number entry inside result.
                        var licenseNumber = root.getJSONObject("result").getJSONObject("证号").getString("words")
                        ToastUtil.showToast(this@DriverAuthActivity, "识别结束")
                        findViewById<LastInputEditText>(R.id.et_id).setText(licenseNumber)
                    } else {
                        findViewById<TextView>(R.id.tv_tips).visibility = View.VISIBLE
                        val msg = root.getString("msg")
                        ToastUtil.showToast(this@DriverAuthActivity, msg)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }))
    }

    /**
     * Verifies the license number against name. Only code "0" together with the exact success
     * message counts as verified; it reports "1" through approve and then opens
     * AuthCompleteActivity with tag. Every other outcome reports "0" and then runs finishAuth.
     */
    private fun driverIdentify(number: String) {
        SimpleDialog.showLoadingHintDialog(this)
        HttpRequestManager.driverIdentify(number, name, ResultCallback(object : ResponseListener {
            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                findViewById<TextView>(R.id.tv_tips).visibility = View.VISIBLE
                // Re-enables the next-step button and restores its enabled background after a
                // failed request.
                findViewById<Button>(R.id.btn_next_step).isEnabled = true
                findViewById<Button>(R.id.btn_next_step).setBackgroundResource(R.drawable.btn_nextstep_bg_enable)
                approve("0") {
                    finishAuth()
                }
            }

            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                Log.e("aa", "result ------driverIdentify----------- " + result)
                try {
                    val root = JSONObject(result.toString())
                    // getString also returns a numeric code as text, so a numeric 0 still matches
                    // "0".
                    val code = root.getString("code")
                    val message = root.getString("message")
                    if (code == "0" && message == "成功") {
                        approve("1") {
                            ToastUtil.showToast(this@DriverAuthActivity, getString(R.string.authentication_success))
                            startActivity(Intent(this@DriverAuthActivity, AuthCompleteActivity::class.java).putExtra("tag", tag))
                            finish()
                        }
                    } else {
                        approve("0") {
                            ToastUtil.showToast(this@DriverAuthActivity, getString(R.string.authentication_failure) + ":" + message)
                            finishAuth()
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()

                    // On a parse error, checks connectivity to pick between a poor-network message
                    // and a cannot-reach-server message before reporting "0".
                    if (!NetUtil.checkNet(this@DriverAuthActivity)) {
                        ToastUtil.showToast(this@DriverAuthActivity, "亲，您的网络不太好哦！")
                    } else {
                        ToastUtil.showToast(this@DriverAuthActivity, "未连接到服务器")
                    }
                    approve("0") {
                        finishAuth()
                    }
                }

            }
        }))
    }

    /**
     * Reports the result ("1" or "0") with both license URLs. then runs after a network failure
     * and after any response, whatever its status, so the caller's navigation always happens. A
     * non-1 status or a parse error shows a toast first.
     */
    private fun approve(issuccess: String, then: () -> Unit) {
        SimpleDialog.showLoadingHintDialog(this)
        HttpRequestManager.approve(issuccess, driverlicensePositive, driverlicenseBack, ResultCallback(object : ResponseListener {
            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                then()
            }

            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val root = JSONObject(result.toString())
                    val status = root.getInt("status")
                    if (status == 1) {
                    } else {
                        val msg = root.getString("msg")
                        ToastUtil.showToast(this@DriverAuthActivity, msg)
                    }
                } catch (e: Exception) {
                    ToastUtil.showNoNetToast(this@DriverAuthActivity)
                }
                // Runs after any status toast, so the message appears before the screen changes.
                then()
            }
        }))
    }


    /**
     * Opens MainActivity only when the tag extra equals LoginActivity's simple name. The activity
     * always finishes.
     */
    private fun finishAuth() {
        if (intent.getStringExtra("tag").equals(LoginActivity::class.java.simpleName)) {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
        }
        finish()
    }

}
