/*
 * Stores boolean flags in the "config" preferences file, which is separate from
 * SharePreferenceManager's file; an unset key reads as false.
 */
package com.welteza.tezhicar.util

import android.content.Context

object SpUtils {
    private const val NAME = "config"

    fun getBoolean(context: Context, key: String): Boolean =
            context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(key, false)

    fun putBoolean(context: Context, key: String, value: Boolean) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
    }
}
