/*
 * Reads this app's own package info. versionName falls back to an empty string when the manifest
 * gives none, and versionCode is read from the deprecated int field.
 */
package com.welteza.tezhicar.util

import android.content.Context

object UpdateUtils {
    /** The manifest's versionName. */
    fun getLocalVersionName(context: Context): String =
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /** The manifest's versionCode. */
    @Suppress("DEPRECATION")
    fun getLocalVersion(context: Context): Int =
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
}
