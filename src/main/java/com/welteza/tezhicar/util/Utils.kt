/*
 * Helpers with no shared state, kept on one singleton. They resolve a content Uri to a file path,
 * shrink a Bitmap into a JPEG on external storage, validate form input (empty fields,
 * Chinese-character names, 18-character ID numbers, mobile numbers), parse "{k=v, ...}" strings
 * into maps and check connectivity. compressImage recycles the bitmap it is given, so callers must
 * not draw or reuse that bitmap afterwards.
 */
package com.welteza.tezhicar.util

import android.app.Activity
import android.content.Context
import android.content.CursorLoader
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.EditText

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.regex.Pattern

object Utils {
    fun getAbsoluteImagePath(activity: Activity, contentUri: Uri): String {
        println(contentUri)
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val loader = CursorLoader(activity, contentUri, proj, null, null, null)
        // Calling loadInBackground directly runs the query on the current thread.
        val cursor = loader.loadInBackground()
        try {
            // 从数据视图中获取已选择图片的地址
            val column_index = cursor!!.getColumnIndex(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            return cursor.getString(column_index)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
           cursor?.close()
        }
        // This fallback applies when the cursor is null, the DATA column is missing or the cursor
        // is empty, since the resulting exception is caught above.
        return contentUri.path
    }

    /**
     * 压缩bitmap图片
     * @param bitmap
     * @return
     */
    fun compressImage(bitmap: Bitmap): File? {
        val baos = ByteArrayOutputStream()
        var quality = 100
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        //压缩到500kb为止
        while (baos.toByteArray().size / 1024 > 500 && quality > 0) {
            baos.reset()//重置baos即清空baos
            quality -= 10//每次都减少10
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);//这里压缩quality%，把压缩后的数据存放到baos中
        }
        val sdf = SimpleDateFormat("yyyyMMddHHmmss")
        val date = Date(System.currentTimeMillis())
        val daytime = sdf.format(date)
        val fileOutputStream: FileOutputStream
        // The name has one-second resolution, so two calls within the same second write to the
        // same file.
        val file = File(Environment.getExternalStorageDirectory(), "$daytime.jpg")
        var saved: File? = null
        try {
            fileOutputStream = FileOutputStream(file)
            try {
                fileOutputStream.write(baos.toByteArray())
                fileOutputStream.flush()
                saved = file
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                fileOutputStream.close()
            }

        } catch (e: IOException) {
            e.printStackTrace()
        }
        // The input bitmap is recycled whether or not saving succeeded.
        recycleBitmap(bitmap)
        // Null when opening or writing the file threw.
        return saved
    }

    /**
     * 回收bitmap
     * @param bitmaps
     */
    fun recycleBitmap(vararg bitmaps: Bitmap?) {
        for (bitmap in bitmaps)
            // Null and already-recycled entries are skipped, so passing the same bitmap twice is
            // harmless.
            if (bitmap != null && !bitmap.isRecycled) bitmap.recycle()
    }

    /**
     * 判空
     * @param context
     * @param edit
     * @param tips
     * @return
     */
    fun isEmpty(context: Context, edit:EditText, tips:String): Boolean{
        // Only zero length counts as empty; a field holding just spaces passes.
        if(edit.text.toString().length==0){
            ToastUtil.showToast(context,"请输入$tips")
            return true
        }
        return false
    }

    /**
     * 判断是否是中文姓名
     * @param name
     * @return
     */
    fun isName(name: String): Boolean {
        if (name.length==0){
            return false
        }
        return try {
            // Only characters in the two listed CJK ranges are accepted, so spaces, dots and Latin
            // letters make the match fail.
            val p = java.util.regex.Pattern.compile("^[\\u4E00-\\u9FA5\\uF900-\\uFA2D]+$");
            val m = p.matcher(name);
             m.matches();
        } catch (e:Exception) {
            false
        }

    }


    /**
     * 检测身份证号码是否合法
     * @param id
     * @return
     */
    fun isId(id: String?): Boolean {
        if (id == null || id.length != 18)
            return false
        // The last character may be a digit or an uppercase X; a lowercase x is rejected.
        if (!id.matches("\\d{17}[0-9X]".toRegex())) return false
        // 按前17位加权求和，取模11得到校验码
        val wi = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        val vi = "10X98765432".toCharArray()
        var sum = 0
        // If the weighted sum is 189, then 189 % 11 = 2 and vi[2] is 'X', so the 18th character
        // must be X.
        for (i in 0..16) {
            sum += Character.getNumericValue(id[i]) * wi[i]
        }
        return vi[sum % 11] == id[17]
    }

    /**
     * 判断网络
     * @param context
     * @return
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val ni = cm.activeNetworkInfo
        // The result is false when there is no active network at all.
        return ni != null && ni.isAvailable
    }


    //对字符串做处理，返回Map
    fun stringTomap(str: String): Map<String,String>{
        val map: MutableMap<String,String> = HashMap<String,String>()
        var strings: Array<String>
        //去掉{}
        val substring = str.substring(1,str.length-1)

        strings = substring.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
        if (strings.isNotEmpty()){
            for (i in 0 until strings.size){
                var str_strarrays : Array<String>
                // With trailing empties dropped, "b=" yields ["b"] and maps to an empty value.
                // With "a=1=2" only "1" is kept. A repeated key keeps its last value, and a value
                // that contains a comma is split apart.
                str_strarrays = strings.get(i).split("=").dropLastWhile { it.isEmpty() }.toTypedArray()
                if (str_strarrays.size == 1){
                    map.put(str_strarrays.get(0).trim() ,"")
                }else{
                    map.put(str_strarrays.get(0).trim() ,str_strarrays.get(1).trim())
                }
            }
        }
        return map
    }

       /**
        * Same parsing as stringTomap, step for step.
        */
       fun stringTomap2(str: String): Map<String,String>{
        val map: MutableMap<String,String> = HashMap<String,String>()
        var strings: Array<String>
        //去掉{}
        val substring = str.substring(1,str.length-1)

        strings = substring.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()

        if (strings.isNotEmpty()){
            for (i in 0 until strings.size){
                var str_strarrays : Array<String>
                str_strarrays = strings.get(i).split("=").dropLastWhile { it.isEmpty() }.toTypedArray()

                if (str_strarrays.size == 1){
                    map.put(str_strarrays.get(0).trim() ,"")
                }else{
                    map.put(str_strarrays.get(0).trim() ,str_strarrays.get(1).trim())
                }
            }
        }
        return map
    }

    /**
     * Matches 1 followed by any ten digits, so eleven digits in total.
     */
    val REGEX_MOBILE = "^[1][0-9][0-9]{9}$"

    /**
     * 判断手机号码是否合法
     *
     * @param mobile
     * @return
     */
    fun isMobile(mobile: String): Boolean {
        return Pattern.matches(REGEX_MOBILE, mobile)
    }
    //验证手机号
    fun isChinaPhoneLegal(str: String): Boolean {
        // Stricter than REGEX_MOBILE: only the listed prefixes pass, so 154 and 179 numbers are
        // rejected.
        val regExp = "^((13[0-9])|(15[0-35-9])|(18[0-9])|(17[0-8])|(147)|(145))\\d{8}\$"
        var p = Pattern.compile(regExp);
        var m = p.matcher(str);
        return m.matches();
    }
}
