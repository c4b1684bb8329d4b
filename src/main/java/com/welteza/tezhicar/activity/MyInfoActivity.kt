/*
 * Shows and edits the signed-in user's profile: nickname, email, phone, avatar and identity
 * verification status. Each onResume registers a broadcast receiver that finishes the screen and
 * calls userInfo, whose response fills the views through setUserInfo. Every successful edit ends
 * in saveUser, which calls userInfo again so the screen matches the server. The phone change runs
 * in a bottom dialog: a background thread fetches an image captcha through getImg and hands the
 * bitmap to ImageHandler on the main thread. That captcha is needed to request the SMS code, and
 * two checkPhone requests then verify the current number and then the new one; avatar changes come
 * back through onActivityResult, are compressed into a file, uploaded by saveUserAvatar and then
 * stored with saveUser.
 */
package com.welteza.tezhicar.activity

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.UserInfoBean
import com.welteza.tezhicar.dialog.SimpleDialog
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.CommonUtils
import com.welteza.tezhicar.util.GsonUtil
import com.welteza.tezhicar.util.ToastUtil
import com.welteza.tezhicar.util.Utils
import com.welteza.tezhicar.widget.LastInputEditText

import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.android.synthetic.main.activity_my_info.*

import org.json.JSONObject

// 我的个人信息界面
class MyInfoActivity : AppCompatActivity(), View.OnTouchListener {

    /**
     * Whole userInfo response parsed by Gson; setUserInfo reads its data block and does nothing
     * while this is still null.
     */
    private var mUserInfoBean : UserInfoBean ?= null
    /**
     * Raw isAttestation string from the userInfo data; when isapprove is 0, the value "0" makes
     * setUserInfo show the under-review state.
     */
    private var isAttestation : String ?= null
    /**
     * File the camera writes into; getPicFromCamera sets it before the capture starts and
     * onActivityResult reads it back, so the camera branch depends on that order.
     */
    private var tempFile:File?= null
    /**
     * Request codes that tell the three startActivityForResult calls apart in onActivityResult;
     * they only need to differ from each other.
     */
    private val ALBUM_REQUEST_CODE = 0x01
    private val CAMERA_REQUEST_CODE = 0x02
    private val CROP_REQUEST_CODE = 0x03

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_info)
        initTitle()
        initView()
    }

    /**
     * Registering the receiver and reloading the profile here, instead of in onCreate, refreshes
     * the screen every time the user returns from another activity, such as the authentication
     * screens started by startAuthentication.
     */
    override fun onResume() {
        super.onResume()
        initData()
    }

    private fun initData() {
        registerReceiver(receiver,intentFilter)
        userInfo() //拉取用户个人信息
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registerReceiver in initData; each onResume/onPause pair registers and
        // unregisters once, so the broadcast finishes this screen only while it is in the
        // foreground.
        unregisterReceiver(receiver)
    }

    private fun initView() {

        // receiver and intentFilter must be created here, before the first onResume, because
        // initData uses both lateinit fields.
        receiver = MyReceiver()
        intentFilter = IntentFilter()
        intentFilter.addAction("认证成功")
        // The priority only orders this receiver against others for the same action when the
        // broadcast is sent as an ordered broadcast.
        intentFilter.setPriority(998)


        // 更改头像
        ib_avatar.setOnClickListener {
            showChangeAvatarDialog()
        }
        // Assigning flags sets the button's text paint to the underline flag alone; both this
        // button and ib_avatar open the same picker dialog.
        btn_update.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        btn_update.setOnClickListener {
            showChangeAvatarDialog()
        }

        // fl_auth is also routed to onTouch, but the when there has no branch for it, so its
        // touches are consumed with no action; authentication starts from btn_isapprove instead.
        fl_name.setOnTouchListener(this)
        fl_phone.setOnTouchListener(this)
        fl_mail.setOnTouchListener(this)
        fl_auth.setOnTouchListener(this)
        btn_isapprove.setOnClickListener {
            startAuthentication()
        }
    }

    private fun initTitle() {
        tv_title.text = "个人信息"
        ib_back.visibility = View.VISIBLE
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener {
            finish()
        }
    }


    // 更改个人信息点击
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Dialogs open on ACTION_DOWN rather than on a completed click, so a press that turns into
        // a scroll still opens one; event and v are asserted non-null.
        when (event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                when (v!!.id) {

                    // 用户昵称
                    R.id.fl_name -> {
                        showChangeNameDialog(0)
                    }
                    // 用户手机号
                    R.id.fl_phone -> {
                        showChangePhoneDialog()
                    }
                    // 用户邮箱
                    R.id.fl_mail -> {
                        showChangeNameDialog(1)
                    }
                }
                return true
            }
        }

        // Returning true for every action consumes the whole gesture, so these rows never reach
        // the default click handling.
        return true
    }

    /**
     * Views of the phone dialog, bound anew each time showChangePhoneDialog runs;
     * MyCountDownTimer, ImageHandler and the check functions use them, so none of these may run
     * before that dialog has been shown once.
     */
    lateinit var btn_getcode :Button
    lateinit var et_code : LastInputEditText
    lateinit var et_img_code : LastInputEditText
    lateinit var et_new_phone : LastInputEditText
    lateinit var iv_code : ImageButton
    /**
     * Recreated for each phone dialog and cancelled when that dialog is dismissed, so a running
     * countdown never outlives its dialog.
     */
    lateinit var myCountDownTimer : MyCountDownTimer

    private fun showChangePhoneDialog() {
        val dialog = Dialog(this)
        // requestFeature has to come before setContentView, because Android rejects window
        // features requested after content has been added.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dialog_change_phone, null)
        dialog.setContentView(view)

        // 设置弹出框的大小以及位置、背景
        val window = dialog.window
        val params = window!!.attributes
        // Full width, bottom gravity and zero decor padding make the dialog span the screen edge
        // to edge at the bottom; the transparent background set before show lets the layout draw
        // its own shape.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes = params
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.decorView.setPadding(0, 0, 0, 0)

        val btnNo = view.findViewById<Button>(R.id.btn_no)
        val btnYes = view.findViewById<Button>(R.id.btn_yes)
        btn_getcode = view.findViewById<Button>(R.id.btn_gaincode)
        iv_code = view.findViewById<ImageButton>(R.id.iv_code)
        val tvCurrentPhone = view.findViewById<TextView>(R.id.tv_current_phone)
        et_code = view.findViewById<LastInputEditText>(R.id.et_code)
        et_img_code = view.findViewById<LastInputEditText>(R.id.et_img_code)
        et_new_phone = view.findViewById<LastInputEditText>(R.id.et_new_phone)

        // getImg does blocking network I/O, so it runs on a new thread; the captcha is requested
        // for the number shown in tv_phone, not for the new number.
        object : Thread(Runnable { getImg(findViewById<TextView>(R.id.tv_phone).text.toString()) }) {}.start()
        // 60 seconds in total with a one-second tick; only sendcode starts it, after the server
        // accepts the request.
        myCountDownTimer = MyCountDownTimer(60000,1000)
        dialog.setOnDismissListener { myCountDownTimer.cancel() }

        tvCurrentPhone.text = findViewById<TextView>(R.id.tv_phone).text.toString()

        // 刷新验证码
        iv_code.setOnClickListener {
            object : Thread(Runnable { getImg(findViewById<TextView>(R.id.tv_phone).text.toString()) }) {}.start()
        }
        // 获取验证码
        btn_getcode.setOnClickListener {

            // The check functions toast the reason and return true when the input is invalid, so a
            // true result aborts the click.
            if (checkImgCode()) {
                return@setOnClickListener
            }

            // The SMS code is requested for the current number, together with the typed image
            // captcha.
            sendcode(findViewById<TextView>(R.id.tv_phone).text.toString(), et_img_code.text.toString())

        }
        btnNo.setOnClickListener {
            dialog.dismiss()
        }

        // Validates the SMS code first and the new number second; the dialog closes and
        // verification starts only when both pass.
        btnYes.setOnClickListener {
            if (checkCode()) {
                return@setOnClickListener
            } else {
                if (checkPhone()) {
                    return@setOnClickListener
                }
            }
            dialog.dismiss()
            // Starts the two-step chain: the current number is verified first, and
            // checkCurrentPhone calls checkNewPhone only on a status 1 reply.
            checkCurrentPhone(tvCurrentPhone.text.toString(), et_code.text.toString())
        }
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * While running it locks btn_getcode and shows the remaining seconds; when it ends it fetches
     * a fresh captcha and unlocks the button.
     */
    inner class MyCountDownTimer(millisInFuture :Long,countDownInterval :Long)
        : CountDownTimer(millisInFuture, countDownInterval ) {
        override fun onTick(millisUntilFinished: Long) {
            btn_getcode.isClickable = false
            btn_getcode.isEnabled = false
            // Integer division truncates, e.g. 45300 ms left shows "45s".
            btn_getcode.text = (millisUntilFinished / 1000).toString() + "s"
        }

        override fun onFinish() {
            // A new image captcha is fetched when the wait ends, so the next SMS request needs the
            // text from the new image.
            object : Thread(Runnable { getImg(findViewById<TextView>(R.id.tv_phone).text.toString()) }) {}.start()
            btn_getcode.setText("获取验证码")
            btn_getcode.isEnabled = true
            btn_getcode.isClickable = true
        }
    }

    /**
     * Accepts any text whose length is exactly 11; e.g. 10 characters gives the second toast and
     * returns true, meaning invalid.
     */
    private fun checkPhone(): Boolean {
        if (et_new_phone.getText().length == 0) {
            ToastUtil.showToast(this, "请输入新手机号码")
            return true
        } else if (et_new_phone.getText().length != 11) {
            ToastUtil.showToast(this, "请输入正确的手机号码")
            return true
        }
        return false
    }

    /**
     * Lengths 4 through 6 pass; length 0 gets the empty-field prompt, 3 or 7 get the format
     * prompt, and both of those return true.
     */
    private fun checkCode(): Boolean {
        if (et_code.getText().length == 0) {
            ToastUtil.showToast(this, "请输入短信验证码")
            return true
        } else if (et_code.getText().length < 4 || et_code.getText().length > 6) {
            ToastUtil.showToast(this, "请输入正确的验证码")
            return true
        }
        return false
    }

    /**
     * Same 4-to-6 length rule as checkCode, applied to the image captcha field.
     */
    private fun checkImgCode(): Boolean {
        if (et_img_code.getText().length == 0) {
            ToastUtil.showToast(this, "请输入图形验证码")
            return true
        } else if (et_img_code.getText().length < 4 || et_img_code.getText().length > 6) {
            ToastUtil.showToast(this, "请输入正确的图形验证码")
            return true
        }
        return false
    }

    /**
     * Status 1 starts the countdown and any other status shows the server msg; a response that
     * does not parse is reported with the no-network toast.
     */
    private fun sendcode(phone: String, imgcode: String) {
        HttpRequestManager.sendcode(phone, imgcode, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val obj = JSONObject(result.toString())
                    val status = obj.getInt("status")
                    if (status == 1) {
                        myCountDownTimer.start()
                    } else {
                        val msg = obj.getString("msg")
                        ToastUtil.showToast(this@MyInfoActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@MyInfoActivity)
                }

            }

            override fun onFailure(error: Any?) {
            }
        }))
    }

    /** 更换手机号第一个验证码 */
    private fun checkCurrentPhone(phone: String, authcod: String) {
        // checkCurrentPhone sends "1" with the current number and checkNewPhone sends "0" with the
        // new number; both pass the same SMS code text.
        HttpRequestManager.checkPhone(phone, authcod, "1", ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val obj = JSONObject(result.toString())
                    val status = obj.getInt("status")
                    if (status == 1) {
                        val msg = obj.getString("msg")
                        if (checkCode() && checkPhone()) {
                            return
                        }

                        // The dialog fields are read again after the response arrives; the dialog
                        // is already dismissed, but its views stay reachable through the lateinit
                        // fields.
                        checkNewPhone(et_new_phone.text.toString(), et_code.text.toString())
                    } else {
                        val msg = obj.getString("msg")
                        ToastUtil.showToast(this@MyInfoActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@MyInfoActivity)
                }

            }

            override fun onFailure(error: Any?) {
            }
        }))
    }

    /** 更换新手机号第二个验证码 */
    private fun checkNewPhone(phone: String, authcod: String) {
        // Either status only shows the server message; nothing here reloads the profile, so the
        // new number appears on the next userInfo call.
        HttpRequestManager.checkPhone(phone, authcod, "0", ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val obj = JSONObject(result.toString())
                    val status = obj.getInt("status")
                    if (status == 1) {
                        val msg = obj.getString("msg")
                        ToastUtil.showToast(this@MyInfoActivity, msg)
                    } else {
                        val msg = obj.getString("msg")
                        ToastUtil.showToast(this@MyInfoActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@MyInfoActivity)
                }

            }

            override fun onFailure(error: Any?) {
            }
        }))
    }


    /**
     * Created during construction on the main thread, so this Handler is bound to the main looper
     * and handleMessage may touch views.
     */
    var handler = ImageHandler()

    inner class ImageHandler: Handler() {
        override fun handleMessage(msg: Message) {
            // 图片解码失败时 obj 为 null
            val bitmap = msg.obj as Bitmap?
            if (bitmap != null) {
                iv_code.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Both are lateinit and are assigned in initView before onResume first uses them.
     */
    lateinit var receiver: MyReceiver
    lateinit var intentFilter: IntentFilter

    inner class  MyReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any broadcast that matches intentFilter closes this screen, whatever extras it
            // carries.
            this@MyInfoActivity.finish()
        }
    }

    /**
     * Runs off the main thread: it POSTs the form body phone=<url-encoded phone> and decodes an
     * HTTP 200 body as an image, posting the result to handler. Other status codes post nothing,
     * so the old captcha stays on screen; an IOException is only printed.
     */
    fun getImg(phone : String) {
        try {
            val baseUrl = HttpRequestManager.BASE_URL
            var imgCodeUrl = baseUrl + "common/getcodeimg"
            val data = "phone=" + URLEncoder.encode(phone, "UTF-8")
            val url = URL(imgCodeUrl)
            val conn = url.openConnection() as HttpURLConnection
            //设置字符串提交方式
            conn.requestMethod = "POST"
            //设置超时时间
            conn.connectTimeout = 6000
            //启动输入输出
            conn.doInput = true
            // doOutput has to be set before the form body can be written to outputStream.
            conn.doOutput = true
            //设置不缓存
            conn.useCaches = false
            //设置字符编码，否则提交乱码
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            //设置字符编码连接参数
            conn.setRequestProperty("Connection", "Keep-Alive")
            conn.setRequestProperty("Charset", "UTF-8")
            conn.connect()
            // writeBytes writes one byte per char, which is enough here because URLEncoder has
            // already reduced the body to ASCII.
            val dos = DataOutputStream(conn.outputStream)
            //把拼接的参数字符串传递给服务器
            dos.writeBytes(data)
            dos.flush()
            dos.close()
            //获取响应码200=链接成功
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                //使用一个输入流来获取服务器响应的数据
                val inputStream = conn.inputStream
                // decodeStream returns null for data it cannot decode; the message is sent anyway
                // and ImageHandler skips it.
                val bitmap = BitmapFactory.decodeStream(inputStream)
                inputStream.close()
                // bitmap转化message，handler 发送到主线程显示
                val message = Message.obtain()
                message.obj = bitmap
                handler.sendMessage(message)
            }
            conn.disconnect()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * mode 0 edits the nickname and mode 1 the email; both use the same layout and differ only in
     * the hint and in which saveUser argument gets the text.
     */
    private fun showChangeNameDialog(mode: Int) {
        val dialog = Dialog(this)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dialog_change_name, null)
        dialog.setContentView(view)

        // 设置弹出框的大小以及位置、背景
        val window = dialog.window
        val params = window!!.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes = params
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.decorView.setPadding(0, 0, 0, 0)

        val btnNo = view.findViewById<Button>(R.id.btn_no)
        val btnYes = view.findViewById<Button>(R.id.btn_yes)
        val etName = view.findViewById<LastInputEditText>(R.id.et_name)

        // 昵称或邮箱的输入提示
        if (mode == 0) {
            etName.hint = "请输入您的昵称"
        } else {
            etName.hint = "请输入您的邮箱"
        }

        // 点击更改取消
        btnNo.setOnClickListener { dialog.dismiss() }
        // 点击更改确定
        btnYes.setOnClickListener {
            // The dialog closes before the input is checked, so empty input just closes it, with
            // no request and no toast.
            dialog.dismiss()

            // 判断输入是否为空，然后更新昵称或邮箱
            if (etName.text.toString() != null && etName.text.toString().isNotEmpty()) {
                if (mode == 0) {
                    // Only the edited field is filled and the other two arguments are empty
                    // strings, e.g. a new email becomes saveUser("", email, "").
                    saveUser(etName.text.toString(), "", "")
                } else if (mode == 1) {
                    saveUser("", etName.text.toString(), "")
                }
            }

        }
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * Both choices dismiss the dialog before starting the picker, whose result comes back through
     * onActivityResult.
     */
    private fun showChangeAvatarDialog() {
        val dialog = Dialog(this)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dialog_change_avatar, null)
        dialog.setContentView(view)

        // 设置弹出框的大小以及位置、背景
        val window = dialog.window
        val params = window!!.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes = params
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.decorView.setPadding(0, 0, 0, 0)

        val btnNo = view.findViewById<Button>(R.id.btn_cancel)
        // 拍照
        val btnTakePhoto = view.findViewById<Button>(R.id.btn_take_photo)
        // 从相册选择
        val btnSelectFromAlbum = view.findViewById<Button>(R.id.btn_select_from_album)
        btnNo.setOnClickListener { dialog.dismiss() }
        btnTakePhoto.setOnClickListener {
            dialog.dismiss()
            getPicFromCamera()
        }
        btnSelectFromAlbum.setOnClickListener {
            dialog.dismiss()
            getPicFromAlbm()
        }

        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }


    /**
     * 拍照获取图片
     */
    private fun getPicFromCamera() {
        // The file name is the current time in milliseconds plus ".jpg", at the root of external
        // storage.
        tempFile = File(Environment.getExternalStorageDirectory().path, System.currentTimeMillis().toString() + ".jpg")
        //跳转到调用系统相机
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {   //如果在Android7.0以上,使用FileProvider获取Uri
            intent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            // The authority string must match a FileProvider declared in the manifest, or
            // getUriForFile throws; onActivityResult uses the same string.
            val contentUri = FileProvider.getUriForFile( this, "com.welteza.tezhicar", tempFile!!)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri)
            Log.e("dasd", contentUri.toString())
        } else {    //否则使用Uri.fromFile(file)方法获取Uri
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile))
        }
        startActivityForResult(intent, CAMERA_REQUEST_CODE)
    }


    /**
     * 从相册中获取图片
     */
    private fun getPicFromAlbm() {
        // ACTION_PICK with an image type lets the user choose a picture; the chosen Uri comes back
        // as data.getData().
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, ALBUM_REQUEST_CODE)
    }


    /** 剪切图片*/
    private fun cropPhoto(uri: Uri) {
        // Asks a crop activity for a 1:1 image of 300 by 300, returned inline as the "data" extra
        // that the CROP_REQUEST_CODE branch reads.
        val intent = Intent("com.android.camera.action.CROP")
        //添加这一句表示对目标应用临时授权该Uri所代表的文件
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        //设置裁剪
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", "true")
        //裁剪宽高比
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        //裁剪图片的输出宽高
        intent.putExtra("outputX", 300)
        intent.putExtra("outputY", 300)
        //返回裁剪后的数据
        intent.putExtra("return-data", true)

        startActivityForResult(intent, CROP_REQUEST_CODE)
    }

    /**
     * 处理点击返回到当前界面后的回调
     * @param requestCode 请求码
     * @param resultCode 响应码
     * @param data
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Camera and album results are both loaded with CommonUtils.getimage, compressed to a file
        // by Utils.compressImage and uploaded; a result other than RESULT_OK does nothing.
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                //由于Android7.0以上版本启动其他应用需要给予权限，而FileProvider就是用来处理这一问题的
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//如果在Android7.0以上,使用FileProvider获取Uri
                    // On 7.0 and above the image is read straight from tempFile's path; contentUri
                    // is only logged here.
                    val contentUri = FileProvider.getUriForFile( this, "com.welteza.tezhicar", tempFile!!)
                    Log.e("aa", "tempFile ------------ " + tempFile!!)
                    Log.e("aa", "contentUri ------------ " + contentUri)
                    var mbitmap = CommonUtils.getimage(tempFile!!.path)
                    var compressedFile = Utils.compressImage(mbitmap)
                    compressedFile?.let { saveUserAvatar(it) }

                } else {
                    // Below 7.0 the file Uri is turned back into a path with
                    // Utils.getAbsoluteImagePath before loading.
                    val contentUri =  Uri.fromFile( tempFile)
                    val absoluteImagePath = Utils.getAbsoluteImagePath( this, contentUri)
                    val file = File(absoluteImagePath)
                    var mbitmap = CommonUtils.getimage(file.path)
                    var compressedFile = Utils.compressImage(mbitmap)
                    compressedFile?.let { saveUserAvatar(it) }
                }

            }
        } else if (requestCode == ALBUM_REQUEST_CODE) {  //相册返回处理Bitmap
            if (resultCode == Activity.RESULT_OK) {
                // getData holds the content Uri of the picked image, which is resolved to a file
                // path before decoding.
                val contentUri: Uri = data!!.getData()
                val absoluteImagePath = Utils.getAbsoluteImagePath( this, contentUri)
                val file = File(absoluteImagePath)
                var mbitmap = CommonUtils.getimage(file.path)
                var compressedFile = Utils.compressImage(mbitmap)
                compressedFile?.let { saveUserAvatar(it) }
            }
        } else if (requestCode == CROP_REQUEST_CODE) {
            // The crop branch does not check resultCode; it checks for data and its extras
            // instead, and it shows the bitmap at once, before the upload finishes.
            if (data == null) {
                return
            }
            val extras = data.getExtras()
            if (extras != null) {
                val photo = extras.getParcelable<Bitmap>("data")

                ib_avatar.setImageBitmap(photo)
                val compressedFile = Utils.compressImage(photo)
                compressedFile?.let { saveUserAvatar(it) }
            }

        }
    }

    //更新用户头像
    private fun saveUserAvatar(file: File) {
        // Two requests run one after the other: the upload returns data.imgUrl, and saveUser then
        // stores it as the avatar; each request shows and cancels the loading dialog in turn.
        SimpleDialog.showLoadingHintDialog(this)
        HttpRequestManager.saveUserAvatar(file, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val obj = JSONObject(result.toString())
                    val status = obj.getInt("status")
                    if (status == 1) {
                        val data = obj.getJSONObject("data")
                        val imgUrl = data.getString("imgUrl")
                        // Nickname and email are passed empty, so only the image URL is sent.
                        saveUser("", "", imgUrl)
                    } else {
                        val msg = obj.getString("msg")
                        ToastUtil.showToast(this@MyInfoActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
            }
        }))
    }


    // 保存用户信息信息
    private fun saveUser(nickname: String, mailbox: String, img: String) {
        // Every profile edit ends here; a status 1 reply shows the success string and reloads the
        // profile so the views match the server.
        SimpleDialog.showLoadingHintDialog(this)
        HttpRequestManager.saveUser(nickname, mailbox, img, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val obj = JSONObject(result.toString())
                    val status = obj.getInt("status")
                    if (status == 1) {
                        ToastUtil.showToast(this@MyInfoActivity, getString(R.string.submit_success))
                        userInfo() //拉取用户个人信息
                    } else {
                        val msg = obj.getString("msg")
                        ToastUtil.showToast(this@MyInfoActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@MyInfoActivity)
                }

            }

            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
            }
        }))
    }


    //拉取用户个人信息
    private fun userInfo() {
        // The response is parsed twice: as a JSONObject for status and isAttestation, and by Gson
        // into the full UserInfoBean.
        HttpRequestManager.userInfo(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val obj = JSONObject(result.toString())
                    val status = obj.getInt("status")
                    // data is read before status is checked, so a response without it throws into
                    // the catch block and leaves the screen unchanged.
                    val data = obj.getJSONObject("data")
                    if (status == 1) {

                        isAttestation = data.getString("isAttestation")
                        // mUserInfoBean is replaced only after a status 1 reply, so a failed
                        // reload keeps the earlier values on screen.
                        mUserInfoBean = GsonUtil.GsonToBean(result.toString(), UserInfoBean::class.java)
                        setUserInfo()
                    } else {
                        val msg = obj.getString("msg")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onFailure(error: Any?) {
            }
        }))
    }

    //拉取用户个人信息
    private fun startAuthentication() {
        // Sends the same userInfo request, but uses the reply only to choose where verification
        // starts.
        HttpRequestManager.userInfo(ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                try {
                    val obj = JSONObject(result.toString())
                    Log.e("aa","obj -------login----userInfo-------- " + obj)
                    val status = obj.getInt("status")
                    if (status == 1) {
                        val data = obj.getJSONObject("data")


                        val identityCard = data.getString("identityCard")
                        val truename = data.getString("truename")
                        val intent = Intent()

                        // If the name or the ID card number is empty, the user goes to
                        // IdAuthActivity first; otherwise DriverAuthActivity receives both values
                        // as the name and number extras.
                        if (identityCard.equals("") || truename.equals("")) {
                            intent.setClass(this@MyInfoActivity, IdAuthActivity::class.java)
                            intent.putExtra("tag", LoginActivity::class.java.simpleName)
                        } else {
                            intent.setClass(this@MyInfoActivity, DriverAuthActivity::class.java)
                            intent.putExtra("tag", MyInfoActivity::class.java.simpleName)
                            intent.putExtra("name",truename)
                            intent.putExtra("number",identityCard)
                        }
                        startActivity(intent)

                    } else {
                        val msg = obj.getString("msg")
                        ToastUtil.showToast(this@MyInfoActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@MyInfoActivity)
                }

            }

            override fun onFailure(error: Any?) {
            }
        }))
    }

    // 填充个人信息数据
    fun setUserInfo() {

        // 当用户信息bean不为空填充控件数据
        if (mUserInfoBean != null) {
            // 用户昵称
            tv_name.text = mUserInfoBean!!.data.nickname
            // 用户手机号
            tv_phone.text = mUserInfoBean!!.data.phone
            // 用户邮箱
            tv_mail.text = mUserInfoBean!!.data.mailbox

            // 判断用户是否认证设置文字提示
            if (mUserInfoBean!!.data.isapprove == 1) {
                // isapprove 1 means verified and disables the button. With isapprove 0, an
                // isAttestation of "0" shows the under-review text and also disables it, while any
                // other value enables it; other isapprove values leave the previous text and
                // button state.
                tv_isapprove.text = "已认证"
                btn_isapprove.isEnabled = false
            } else if (mUserInfoBean!!.data.isapprove == 0) {
                if (isAttestation.equals("0")) {
                    tv_isapprove.text = "正在审核中"
                    btn_isapprove.isEnabled = false
                } else {
                    tv_isapprove.text = "未认证，点我认证"
                    btn_isapprove.isEnabled = true
                }
            }

            // 如果后台返回的头像不为空设置头像图片
            if (mUserInfoBean!!.data.avatar != null) {
                val myOptions = RequestOptions()
                myOptions.placeholder(R.mipmap.avatar)
                myOptions.error(R.mipmap.avatar)
                // RESOURCE caches the decoded, transformed image rather than the original
                // download; the placeholder and the error image both fall back to the bundled
                // avatar.
                myOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                // Glide.with(this) ties the load to this activity's lifecycle, so the request
                // stops when the screen is destroyed.
                Glide.with(this).load(mUserInfoBean!!.data.avatar).apply(myOptions).into(ib_avatar)
            }
        }
    }

}
