/*
 * Runs a phone-number login screen: the user enters an 11-digit number, gets an image captcha,
 * requests an SMS code with it, and then logs in. The captcha is fetched on a background thread
 * through HttpURLConnection and handed back to the main thread through ImageHandler. The SMS
 * request and login go through HttpRequestManager callbacks that read a JSON reply whose "status"
 * of 1 means success. A 60-second MyCountDownTimer locks the SMS button after a send and fetches a
 * new captcha when it ends. After login, flags in the reply pick MainActivity or one of two
 * verification screens.
 */
package com.welteza.tezhicar.activity

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View

import com.welteza.tezhicar.R
import com.welteza.tezhicar.app.MyApp
import com.welteza.tezhicar.dialog.SimpleDialog
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.SharePreferenceManager
import com.welteza.tezhicar.util.ToastUtil
import com.welteza.tezhicar.util.Utils

import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

/**
 * 登录页面
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * binds to the main looper and handleMessage runs where views may be touched.
     */
    var handler: ImageHandler = ImageHandler()

    inner class ImageHandler : Handler() {
        override fun handleMessage(msg: Message) {
            // getImg puts the decoded captcha in msg.obj; BitmapFactory yields null for
            // undecodable bytes, and such a message changes nothing on screen.
            val img = msg.obj as Bitmap?
            if (img != null) {
                iv_code.setImageBitmap(img)
                // Once a captcha is shown, the fetch button is hidden and a new image is loaded by
                // tapping iv_code instead.
                btn_getimgcode.visibility = View.INVISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Sixty seconds in one-second ticks, built before initView so any listener that starts or
        // cancels the timer finds it set.
        myCountDownTimer = MyCountDownTimer(60 * 1000L, 1000L)
        initView()
        // The result is ignored here; this only prompts early, and login checks again before it
        // proceeds.
        requestNecessaryPermissions()
    }

    private fun initView() {
        //登录按钮
        btn_login.setEnabled(false)

        //进入协议页面
        btn_enter_agreement.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@LoginActivity, Help3Activity::class.java))
            }

        })

        //清除手机号
        iv_clear.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                et_phone.setText("")
            }

        })

        //点击获取验证码按钮
        btn_getcode.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Each check* method returns true when the input is rejected, after it has shown
                // its own toast, so true means stop here.
                if (checkPhone()) {
                    return
                }
                if (checkImgCode()) {
                    return
                }
                sendcode(et_phone.text.toString(), et_img_code.text.toString())
            }
        })

        //点击获取图形验证码按钮
        btn_getimgcode.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                if (checkPhone()) {
                    return
                }
                // getImg does blocking network I/O, so it runs on its own thread; the bitmap
                // reaches the UI through handler.
                object : Thread(Runnable {  getImg() }) {}.start()
            }
        })
        iv_code.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                if (checkPhone()) {
                    return
                }
                object : Thread(Runnable { getImg() }) {}.start()
            }

        })

        //点击登录按钮
        btn_login.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (checkPhone()) {
                    return
                }
                if (checkCode()) {
                    return
                }
                // Login proceeds only if every permission in perms is already granted; otherwise
                // the request dialog appears and the user must tap login again.
                if (requestNecessaryPermissions()) {
                    login(et_phone.text.toString(), et_code.text.toString())
                }
            }
        })
        et_phone.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Reaching exactly 11 characters fetches a captcha automatically, so the user need
                // not tap the fetch button.
                if (et_phone.text.length == 11){
                    object : Thread(Runnable {  getImg() }) {}.start()

                }
                // The login button is enabled only while both phone and SMS code are non-empty;
                // et_code's watcher below applies the same rule so either field can flip it.
                if (et_phone.text.length == 0 || et_code.text.length == 0) {
                    btn_login.setEnabled(false)
                    btn_login.setBackgroundResource(R.drawable.btn_bg_disable)
                } else {
                    btn_login.setEnabled(true)
                    btn_login.setBackgroundResource(R.drawable.btn_bg_enable)
                }
            }
        })
        et_code.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if (et_phone.text.length == 0 || et_code.text.length == 0) {
                    btn_login.setEnabled(false)
                    btn_login.setBackgroundResource(R.drawable.btn_bg_disable)
                } else {
                    btn_login.setEnabled(true)
                    btn_login.setBackgroundResource(R.drawable.btn_bg_enable)
                }
            }
        })

    }

    /**
     * Network failure is ignored here; a reply that is not valid JSON or lacks a field lands in
     * the catch and shows the no-network toast.
     */
    private fun sendcode(phone: String, imgcode: String) {
        HttpRequestManager.sendcode(phone, imgcode, ResultCallback(object : ResponseListener {
            override fun onFailure(error: Any?) {
            }

            override fun onSuccess(result: Any?) {
                try {
                    var obj: JSONObject = JSONObject(result.toString())
                    if (obj.getInt("status") == 1) {
                        // Only a successful send starts the countdown, which keeps the SMS button
                        // locked for 60 seconds.
                        myCountDownTimer.start()
                    } else {
                        var msg: String = obj.getString("msg")
                        ToastUtil.showToast(this@LoginActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@LoginActivity)

                }
            }
        }))
    }

    /**
     * 获取图形验证码
     */
    fun getImg() {
        try {
            // Posts the phone number as form data and reads the response body as image bytes
            // rather than JSON.
            var url = URL(HttpRequestManager.BASE_URL + "common/getcodeimg")
            if (et_phone.text.toString() == null || et_phone.text.toString().length == 0) {
                // This resets an already empty field on the UI thread; the request below still
                // goes out with an empty phone value.
                runOnUiThread { et_phone.setText("") }
            }
            var str = "phone=" + URLEncoder.encode(et_phone.text.toString(), "UTF-8")

            var urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setRequestMethod("POST")
            urlConnection.connectTimeout = 6000
            urlConnection.setDoInput(true)
            urlConnection.setDoOutput(true)
            urlConnection.useCaches = false
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            urlConnection.setRequestProperty("Connection", "Keep-Alive")
            urlConnection.setRequestProperty("Charset", "UTF-8")

            // The body is written after connect(); responseCode then completes the exchange and
            // reports the status.
            urlConnection.connect()
            var outStream = DataOutputStream(urlConnection.outputStream)
            outStream.writeBytes(str)
            outStream.flush()
            outStream.close()
            // Any status other than 200 is dropped without a message, and the old image, if any,
            // stays on screen.
            if (HttpURLConnection.HTTP_OK == urlConnection.responseCode) {
                var inStream = urlConnection.inputStream
                var image = BitmapFactory.decodeStream(inStream)
                inStream.close()
                var msg: Message = Message.obtain()
                msg.obj = image
                // Hands the bitmap, possibly null, to the main-thread handler, because this method
                // runs on a worker thread.
                handler.sendMessage(msg)
            }
            urlConnection.disconnect()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * 将二进制转化为图片
     * @param temp
     * @return
     */
    fun getBitmapFromByte(temp: ByteArray?): Bitmap? {
        // Null input gives null; bytes that BitmapFactory cannot decode also give null.
        if (temp != null) {
            val bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.size)
            return bitmap
        } else {
            return null
        }
    }

    private fun login(phone: String, pwd: String) {
        // The flag is set before the request is sent, so it is already true if the login then
        // fails.
        MyApp.isLogin = true
        // The loading dialog is dismissed on both failure and success, before the reply is parsed.
        SimpleDialog.showLoadingHintDialog(this)
        HttpRequestManager.login(phone, pwd, ResultCallback(object : ResponseListener {
            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
            }
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    var obj: JSONObject = JSONObject(result.toString())
                    if (obj.getInt("status") == 1) {
                        var data: JSONObject = obj.getJSONObject("data")
                        // The sid is cached as the user id before the screen is chosen, so
                        // userInfo and the next screen can rely on it.
                        var sid: String = data.getString("sid")
                        var isApprove: String = data.getString("isapprove")
                        var isAttestation: String = data.getString("isAttestation")
                        //保存userid
                        SharePreferenceManager.setCachedUserid(sid)
                        //判断是否需要认证
                        if (!isApprove.equals("1") && (!isApprove.equals("0") || !isAttestation.equals("0"))) {
                            // Reached unless isApprove is "1" or both flags are "0": isApprove "0"
                            // with isAttestation "1" comes here, and so does isApprove "2" with
                            // any isAttestation.
                            userInfo()
                        } else {
                            // Covers isApprove "1", or isApprove "0" with isAttestation "0";
                            // finish removes the login screen from the back stack.
                            var intent: Intent = Intent()
                            intent.setClass(this@LoginActivity, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                    } else {
                        var msg: String = obj.getString("msg")
                        ToastUtil.showToast(this@LoginActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@LoginActivity)
                }
            }
        }))
    }

    private fun userInfo() {
        HttpRequestManager.userInfo(ResultCallback(object : ResponseListener {
            override fun onFailure(error: Any?) {
            }

            override fun onSuccess(result: Any?) {
                try {
                    var obj: JSONObject = JSONObject(result.toString())
                    Log.e("aa", "obj -------login----userInfo-------- " + obj)
                    if (obj.getInt("status") == 1) {
                        var data: JSONObject = obj.getJSONObject("data")
                        var identityCard: String = data.getString("identityCard")
                        var truename: String = data.getString("truename")
                        var intent: Intent = Intent()
                        // If the profile already has both a name and an ID number, the user goes
                        // to DriverAuthActivity with them prefilled; if either is empty, ID
                        // verification comes first.
                        if (identityCard != "" && truename != "") {
                            intent.setClass(this@LoginActivity, DriverAuthActivity::class.java)
                            // The "tag" extra tells the next screen which screen opened it.
                            intent.putExtra("tag", LoginActivity::class.java.simpleName)
                            intent.putExtra("name", truename)
                            intent.putExtra("number", identityCard)
                        } else {
                            intent.setClass(this@LoginActivity, IdAuthActivity::class.java)
                            intent.putExtra("tag", LoginActivity::class.java.simpleName)
                        }
                        startActivity(intent)
                        finish()
                    } else {
                        var msg: String = obj.getString("msg")
                        ToastUtil.showToast(this@LoginActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@LoginActivity)
                }
            }
        }))
    }

    /**
     * 验证码校验返回true 不校验反回false
     * @return
     */
    private fun checkCode(): Boolean {
        // The SMS code must have 4 to 6 characters: "123" shows the "correct code" toast and
        // returns true, while "1234" passes with false.
        if (et_code.text.length == 0) {
            ToastUtil.showToast(this, "请输入短信验证码")
            return true
        } else if (et_code.text.length < 4 || et_code.text.length > 6) {
            ToastUtil.showToast(this, "请输入正确的验证码")
            return true
        }
        return false
    }

    /**
     * 图形验证码校验返回true 不校验反回false
     * @return
     */
    private fun checkImgCode(): Boolean {
        // Same 4-to-6 character rule as checkCode, applied to the image captcha field.
        if (et_img_code.text.length == 0) {
            ToastUtil.showToast(this, "请输入图形验证码")
            return true
        } else if (et_img_code.text.length < 4 || et_img_code.text.length > 6) {
            ToastUtil.showToast(this, "请输入正确的图形验证码")
            return true
        }
        return false
    }

    /**
     * 手机号校验
     * @return
     */
    fun checkPhone(): Boolean {
        // A number passes only with exactly 11 characters that Utils.isMobile accepts; a 10-digit
        // entry shows the "correct number" toast and returns true.
        if (et_phone.text.length == 0) {
            ToastUtil.showToast(this, "请输入手机号码")
            return true
        } else if (et_phone.text.length != 11 || !Utils.isMobile(et_phone.text.toString())) {
            ToastUtil.showToast(this, "请输入正确的手机号码")
            return true
        }
        return false
    }

    /**
     * 验证码倒计时
     */
    lateinit var myCountDownTimer: MyCountDownTimer

    /**
     * Ticks run on the thread that started the timer, which is the callback thread of the SMS
     * request, and here they update btn_getcode.
     */
    inner class MyCountDownTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            btn_getcode.setClickable(false)
            // Integer division drops the fraction, so 59500 ms left shows "59s".
            btn_getcode.setText((millisUntilFinished / 1000).toString() + "s")
            btn_getcode.setTextColor(Color.parseColor("#999999"))
        }

        override fun onFinish() {
            // The old captcha is replaced when the lock ends, so the next SMS request needs the
            // newly shown image code.
            object : Thread(Runnable { getImg() }) {}.start()
            btn_getcode.setText("获取验证码")
            btn_getcode.setTextColor(Color.parseColor("#294DEB"))
            btn_getcode.setClickable(true)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Cancelling stops onTick and onFinish from touching views after the activity is gone.
            if (myCountDownTimer != null) {
                myCountDownTimer.cancel()
            }
        } catch (e: Exception) {

        }

    }

    /**
     * Permissions checked at startup and before login, all three together.
     */
    val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    private fun requestNecessaryPermissions(): Boolean {
        // EasyPermissions reports true only when every listed permission is granted; the request
        // uses code 1.
        var hasPermissions = EasyPermissions.hasPermissions(this, *perms)
        if (!hasPermissions) {
            // 没有权限，申请权限。
            EasyPermissions.requestPermissions(this, getString(R.string.request_necessary_permissions), 1, *perms)
        }
        // Returns the state from before any request, so false is returned even if the user then
        // grants everything.
        return hasPermissions
    }

}
