/*
 * Stores the application context at startup for code that has none. Because mContext is lateinit,
 * reading it before onCreate throws.
 */
package com.welteza.tezhicar.app

import android.app.Application
import android.content.Context

class MyApp : Application() {

    companion object {
        /** Read as the static MyApp.mContext by OkHttpUtil when its client is built. */
        lateinit var mContext: Context

        @JvmField
        var isLogin = false
    }

    override fun onCreate() {
        super.onCreate()
        mContext = applicationContext
    }
}
