/*
 * Runs the identity-card step of sign-up, in which the user photographs or picks the front and
 * back of an ID card, each image is uploaded, and the returned URLs are kept for submission.
 * clickPosition records which side the current image belongs to. It is set before the picker opens
 * and read again when the upload and OCR responses arrive. Only the front image is also sent to
 * OCR, which fills the name and number fields. "Next step" checks those fields against the ID
 * service, then submits name, number and both URLs before moving on to DriverAuthActivity.
 */
package com.welteza.tezhicar.activity

import android.app.Dialog
import android.content.Context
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
import com.welteza.tezhicar.util.LogUtil
import com.welteza.tezhicar.util.NetUtil
import com.welteza.tezhicar.util.ToastUtil
import com.welteza.tezhicar.util.Utils
import com.welteza.tezhicar.widget.LastInputEditText

import java.io.File

import kotlinx.android.synthetic.main.activity_id_auth.*

import org.json.JSONObject

/**
 * One listener, onClick, serves every button. Image results come back through onActivityResult,
 * and network results through the ResponseListener callbacks.
 */
class IdAuthActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Holds 0 for the front side and 1 for the back side. uploadImg and onActivityResult read it
     * later, so it must not change while a picker or upload is in progress.
     */
    var clickPosition = 0
    /**
     * Set just before the camera starts, and read in onActivityResult to find the captured file.
     */
    private var tempFile: File? = null
    /**
     * Copied from the "tag" extra in initTitle. It is compared with LoginActivity's simple name on
     * skip and passed on to DriverAuthActivity.
     */
    private var tag: String = ""
    private val ALBUM_REQUEST_CODE = 1;    // 相册选取
    private val CAMERA_REQUEST_CODE = 2;    // 相机拍摄
    private val CROP_REQUEST_CODE = 3;    // 裁剪

    /**
     * Each case either moves focus, opens the image picker for one card side, validates and
     * submits, or skips this step.
     */
    override fun onClick(v: View?) {
        when (v!!.getId()) {
            R.id.btn_change_name -> {
                // The first requestFocus only takes effect if the field is already focusable. The
                // second one runs after the field has been made focusable in touch mode, so the
                // user can edit the OCR-filled text.
                et_name.requestFocus()
                et_name.setFocusable(true)
                et_name.setFocusableInTouchMode(true)
                et_name.requestFocus()
            }
            R.id.btn_change_id -> {
                et_id.requestFocus()
                et_id.setFocusable(true)
                et_id.setFocusableInTouchMode(true)
                et_id.requestFocus()
            }
            // The small button and the preview image for a side both lead to the same picker, with
            // clickPosition marking the side.
            R.id.ib_id_face, R.id.iv_face -> {
                clickPosition = 0
                showChooseDialog()
            }
            R.id.ib_id_reverse, R.id.iv_reverse -> {
                clickPosition = 1
                showChooseDialog()
            }
            R.id.btn_next_step -> {
                LogUtil.e("btn_next_step", et_name.getText().toString() + "----" + et_id.getText().toString())
                // An empty string means no upload has succeeded for that side yet, because only a
                // successful uploadImg response replaces it. The checks run in a fixed order
                // (front, back, name, number), and only the first failure is shown.
                if (identityCardPositive == "") {
                    ToastUtil.showToast(this, "请上传身份证正面图片")
                    return
                }
                if (identityCardBack == "") {
                    ToastUtil.showToast(this, "请上传身份证反面图片")
                    return
                }
                if (TextUtils.isEmpty(et_name.getText().toString())) {
                    ToastUtil.showToast(this, "姓名不能为空")
                    return
                }
                if (TextUtils.isEmpty(et_id.getText().toString())) {
                    ToastUtil.showToast(this, "身份证号不能为空")
                    return
                }
                idCardIdentify(et_name.getText().toString(), et_id.getText().toString())
            }
            // When the screen was opened from login, skipping must start MainActivity. Otherwise
            // this activity just finishes and returns to whatever opened it.
            R.id.ib_skip -> {
                if (tag == LoginActivity::class.java.getSimpleName()) startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }

    /**
     * Builds a bottom-anchored, title-less dialog with three choices: take a photo, choose from
     * the album, or cancel.
     */
    private fun showChooseDialog() {
        var dialog = Dialog(this)
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE)
        var inflater = LayoutInflater.from(this)
        var v = inflater.inflate(R.layout.dialog_change_avatar, null)
        dialog.setContentView(v)
        var dialogWindow = dialog.getWindow()
        var lp = dialogWindow.getAttributes()
        // Full width, together with the zero decor padding below, makes the sheet span the screen
        // edge to edge at the bottom.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.getWindow().setAttributes(lp)
        dialog.getWindow().setGravity(Gravity.BOTTOM)
        val decorView = dialog.getWindow().decorView
        decorView.setPadding(0, 0, 0, 0)
        var cancelButton = v?.findViewById<View>(R.id.btn_cancel) as Button
        var takePhotoButton = v?.findViewById<View>(R.id.btn_take_photo) as Button
        var readPhotoButton = v?.findViewById<View>(R.id.btn_select_from_album) as Button
        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        // Each choice dismisses the dialog before starting the other activity, so the dialog is
        // not left on screen when the result comes back.
        takePhotoButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                getPicFromCamera()
            }
        })
        readPhotoButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                getPicFromAlbm()
            }
        })
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * Opens any image picker, and its result arrives under ALBUM_REQUEST_CODE.
     */
    private fun getPicFromAlbm() {
        var intent = Intent(Intent.ACTION_PICK)
        intent.setType("image/*")
        startActivityForResult(intent, ALBUM_REQUEST_CODE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_id_auth)
        initTitle()
    }

    /**
     * Sets the title bar (back hidden, skip shown), reads the launch tag, and registers this
     * activity as the click listener for every interactive view.
     */
    private fun initTitle() {
        tv_title.setText("身份认证")
        ib_back.setVisibility(View.GONE)
        ib_skip.visibility = View.VISIBLE
        ib_skip.setText("跳过")
        var intent = getIntent()
        // The value is kept in a non-null String property, and it decides where skip goes and is
        // forwarded to the next screen.
        tag = intent.getStringExtra("tag")
        LogUtil.e(IdAuthActivity::class.java.getSimpleName(), tag + "  ===")

        iv_face.setOnClickListener(this)
        iv_reverse.setOnClickListener(this)
        ib_id_face.setOnClickListener(this)
        ib_id_reverse.setOnClickListener(this)
        btn_next_step.setOnClickListener(this)
        ib_skip.setOnClickListener(this)
        btn_change_name.setOnClickListener(this)
        btn_change_id.setOnClickListener(this)
    }

    fun EditText.setTextChangeListener(body: (String) -> Unit) {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                body(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    /**
     * The photo file is named with the current time in milliseconds, for example
     * 1700000000000.jpg, in the root of external storage, and the camera writes directly into it.
     */
    private fun getPicFromCamera() {
        tempFile = File(Environment.getExternalStorageDirectory().getPath(), System.currentTimeMillis().toString() + ".jpg")
        var intent: Intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            var uri: Uri = FileProvider.getUriForFile(this, "com.welteza.tezhicar", tempFile!!)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            Log.e("dasd", uri.toString());
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        }
        startActivityForResult(intent, CAMERA_REQUEST_CODE)
    }

    private fun cropPhoto(uri: Uri) {
        val intent = Intent("com.android.camera.action.CROP")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", "true")
        intent.putExtra("aspectX", 1)// 裁剪框比例
        intent.putExtra("aspectY", 0.75)
        intent.putExtra("outputX", 280)// 输出图片大小
        intent.putExtra("outputY", 176)
        intent.putExtra("return-data", true)
        startActivityForResult(intent, CROP_REQUEST_CODE)
    }

    /**
     * Hold the server URLs of the uploaded front and back images. They stay empty until uploadImg
     * succeeds for that side.
     */
    var identityCardPositive: String = ""
    var identityCardBack: String = ""

    /**
     * Camera and album results follow the same pipeline: decode the image, compress it to a file
     * and upload it, then run OCR for the front side only. Cancelled results (not RESULT_OK) do
     * nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val uri = FileProvider.getUriForFile(this, "com.welteza.tezhicar", tempFile!!)
                    // The image is decoded twice, so the upload and OCR steps each get their own
                    // Bitmap instance.
                    var bitmap: Bitmap = CommonUtils.getimage(tempFile!!.path)
                    val identifyBitmap: Bitmap = CommonUtils.getimage(tempFile!!.path)
                    val compressImg = Utils.compressImage(bitmap)
                    // compressImage returns a nullable file, and when it is null the upload is
                    // skipped without any message.
                    compressImg?.let { uploadImg(it, bitmap) }
                    // Only the front side carries the name and number, so only clickPosition 0 is
                    // sent for recognition.
                    if (clickPosition == 0)
                        idCardImgIdentify(identifyBitmap)

                } else {
                    val uri = Uri.fromFile(tempFile);
                    val absoluteImagePath = Utils.getAbsoluteImagePath(this, uri)
                    val tempFile = File(absoluteImagePath)
                    var bitmap: Bitmap = CommonUtils.getimage(tempFile.path)
                    val identifyBitmap: Bitmap = CommonUtils.getimage(tempFile.path)
                    val compressImg = Utils.compressImage(bitmap)
                    compressImg?.let { uploadImg(it, bitmap) }
                    if (clickPosition == 0)
                        idCardImgIdentify(identifyBitmap)
                }
            }
        } else if (requestCode == ALBUM_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The picked image's Uri is converted to a filesystem path, because
                // CommonUtils.getimage decodes from a path.
                val uri = intent!!.data
                val absoluteImagePath = Utils.getAbsoluteImagePath(this, uri)
                tempFile = File(absoluteImagePath)
                val absoluteImagePath1 = Utils.getAbsoluteImagePath(this, uri)
                val tempFile = File(absoluteImagePath1)
                var bitmap: Bitmap = CommonUtils.getimage(tempFile.path)
                val identifyBitmap: Bitmap = CommonUtils.getimage(tempFile.path)
                val compressImg = Utils.compressImage(bitmap)
                compressImg?.let { uploadImg(it, bitmap) }
                if (clickPosition == 0)
                    idCardImgIdentify(identifyBitmap)
            }
        }
    }

    /**
     * Shows a loading dialog until the response arrives. On status 1 it stores data.imgUrl for the
     * side in clickPosition and shows the image. Otherwise it shows the server's msg.
     */
    private fun uploadImg(file: File, image: Bitmap) {
        SimpleDialog.showLoadingHintDialog(this)
        HttpRequestManager.uploadImg(file, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val obj = JSONObject(result.toString())
                    // Parsing errors, including a missing status or data field, end in the catch
                    // block and show the no-network toast.
                    if (obj.getInt("status") == 1) {
                        val data = obj.getJSONObject("data")
                        val imgUrl: String = data.getString("imgUrl")
                        Log.e("aa", "imgUrl ------------ " + imgUrl)
                        Log.e("aa", "clickPosition ------------ " + clickPosition)
                        val options = RequestOptions()
                        options.placeholder(R.drawable.transparent)
                        options.error(R.drawable.transparent)
                        options.diskCacheStrategy(DiskCacheStrategy.ALL)

                        // The side is chosen from clickPosition as it stands when the response
                        // arrives, not when the upload started.
                        if (clickPosition == 0) {
                            identityCardPositive = imgUrl
                            // The preview is loaded from the returned URL rather than the local
                            // bitmap. A transparent drawable serves as both placeholder and error
                            // image, so a failed load leaves the view blank.
                            Glide.with(this@IdAuthActivity).load(imgUrl).apply(options).into(findViewById<ImageButton>(R.id.iv_face))
                        } else {
                            identityCardBack = imgUrl
                            Glide.with(this@IdAuthActivity).load(imgUrl).apply(options).into(findViewById<ImageButton>(R.id.iv_reverse))
                        }
                    } else {
                        val msg: String = obj.getString("msg")
                        ToastUtil.showToast(this@IdAuthActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@IdAuthActivity)
                }

            }

            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                ToastUtil.showNoNetToast(this@IdAuthActivity)
            }
        }))
    }


    /**
     * Sends the front image as a base64 data URI, meaning the "data:image/png;base64," prefix
     * followed by the encoded bitmap. On code 1 it copies result.name and result.code into the
     * input fields.
     */
    private fun idCardImgIdentify(image: Bitmap) {
        HttpRequestManager.idCardImgIdentify("data:image/png;base64,"+Base64Util.Bitmap2StrByBase64(image), ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val obj = JSONObject(result.toString())
                    // This response uses "code" for success, while the upload and real-name
                    // responses use "status".
                    if (obj.getInt("code") == 1) {
                        val jsonObject = obj.getJSONObject("result")
                        Log.e("aa", "result ------------------- " + jsonObject)
                        val name = jsonObject.getString("name")
                        val code = jsonObject.getString("code")
                        // 姓名为空或者包含特殊字符，身份证号为空或者不符合校验规范
                        if (TextUtils.isEmpty(name)) {
                            ToastUtil.showToast(this@IdAuthActivity, "姓名为空或者包含特殊字符")
                        }else if (TextUtils.isEmpty(code)) {
                            ToastUtil.showToast(this@IdAuthActivity, "身份证号为空或者不符合校验规范")
                        }else {
                            ToastUtil.showToast(this@IdAuthActivity, "识别成功")
                        }
                        // The fields are filled even when one value is empty, so an empty OCR
                        // result clears what the user had typed.
                        findViewById<LastInputEditText>(R.id.et_name).setText(name)
                        findViewById<LastInputEditText>(R.id.et_id).setText(code)


                    }else{
                        val msg = obj.getString("msg")
                        // On a non-success code, a connectivity check chooses between a generic
                        // network message and the server's msg. A failed network callback shows
                        // nothing.
                        if (!NetUtil.checkNet(this@IdAuthActivity)) {
                            ToastUtil.showToast(this@IdAuthActivity,
                                    "亲，您的网络不太好哦！")
                        }else {
                            ToastUtil.showToast(this@IdAuthActivity, msg)
                        }

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(error: Any?) {
            }
        }))
    }


    /**
     * Verifies name and number with the ID service. Only the exact reason text "认证通过" counts as
     * success, and any other reason is shown after the failure label. Success continues to
     * realName.
     */
    private fun idCardIdentify(name: String, number: String) {
        SimpleDialog.showLoadingHintDialog(this)
        HttpRequestManager.idCardIdentify(name, number, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val obj = JSONObject(result.toString())
                    // A missing reason field throws and is reported through the catch block as a
                    // network problem, which stops the flow before realName.
                    if (!obj.getString("reason").equals("认证通过")) {
                        val reason = obj.getString("reason")
                        ToastUtil.showToast(this@IdAuthActivity, getString(R.string.authentication_failure) + ":" + reason)
                        return
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@IdAuthActivity)
                    return
                }
                // Reached only after a passing reason, so the real-name submission always follows
                // a successful check.
                realName(name, number)
            }

            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
            }
        }))
    }


    /**
     * Submits name, number and both image URLs. Status 1 opens DriverAuthActivity with the tag,
     * name and number, then finishes this screen.
     */
    private fun realName(name: String, number: String) {
        // Relies on both URL fields being non-empty, which onClick's checks guarantee before
        // idCardIdentify can lead here.
        HttpRequestManager.realName(name, number, identityCardPositive, identityCardBack, ResultCallback((object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val obj = JSONObject(result.toString())
                    Log.e("aa", "obj ------------- " + obj)
                    if (obj.getInt("status") != 1) {
                        val msg = obj.getString("msg")
                        ToastUtil.showToast(this@IdAuthActivity, getString(R.string.authentication_failure) + ":" + msg)
                        return
                    }

                    // The tag is forwarded so the next screen can make the same login-versus-other
                    // decision.
                    val intent = Intent()
                    intent.setClass(this@IdAuthActivity, DriverAuthActivity::class.java)
                    intent.putExtra("tag", tag)
                    intent.putExtra("name", name)
                    intent.putExtra("number", number)
                    startActivity(intent);
                    finish()
                } catch (e: Exception) {
                    ToastUtil.showNoNetToast(this@IdAuthActivity)
                }

            }

            override fun onFailure(error: Any?) {
            }

        })))
    }

}
