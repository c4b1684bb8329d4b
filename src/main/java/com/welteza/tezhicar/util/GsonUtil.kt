/*
 * Parses JSON into the given class using one shared Gson instance.
 */
package com.welteza.tezhicar.util

import com.google.gson.Gson

object GsonUtil {
    private val gson = Gson()

    fun <T> GsonToBean(json: String, cls: Class<T>): T = gson.fromJson(json, cls)
}
