/*
 * Holds the action name that WXPayEntryActivity broadcasts after a paid WeChat order.
 */
package com.welteza.tezhicar.util

object ConstantUtil {
    /** Broadcast carrying a WeChat payment's result; extra "status" is "success" when paid. */
    const val ACTION_WECHAT_PAY = "com.welteza.tezhicar.ACTION_WECHAT_PAY"
}
