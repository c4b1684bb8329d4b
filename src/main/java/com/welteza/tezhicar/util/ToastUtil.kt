/*
 * Shows short toasts. showNoNetToast checks connectivity at the moment it is called to choose
 * between the server message and the network message.
 */
package com.welteza.tezhicar.util

import android.content.Context
import android.widget.Toast

object ToastUtil {
    fun showToast(context: Context, msg: String?) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * For a reply that failed or could not be read: tells a dead network apart from a server fault.
     */
    fun showNoNetToast(context: Context) {
        showToast(context, if (NetUtil.checkNet(context)) "未连接到服务器" else "亲，您的网络不太好哦！")
    }
}
