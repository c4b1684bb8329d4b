/*
 * Reads the active network from ConnectivityManager, and having no active network counts as not
 * connected. ToastUtil uses it to pick its message.
 */
package com.welteza.tezhicar.util

import android.content.Context
import android.net.ConnectivityManager

object NetUtil {
    /** True when the active network is connected. */
    @JvmStatic
    fun checkNet(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        return info != null && info.isConnected
    }
}
