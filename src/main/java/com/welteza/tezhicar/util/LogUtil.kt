/*
 * Writes error-level log lines. A null message logs as the text "null", and a null list logs
 * nothing.
 */
package com.welteza.tezhicar.util

import android.util.Log
import com.welteza.tezhicar.okhttp.RequestParams

object LogUtil {
    @JvmStatic
    fun e(tag: String, msg: String?) {
        Log.e(tag, msg.toString())
    }

    /** Logs each request parameter as key=value. */
    @JvmStatic
    fun showRequestParams(list: List<RequestParams>?) {
        list?.forEach { e("RequestParams", it.key + "=" + it.value) }
    }
}
