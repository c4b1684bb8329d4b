/*
 * Open base for other activities; onCreate resets findNewVersion to false each time an instance is
 * created, and onResume only delegates to the superclass.
 */
package com.welteza.tezhicar.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate

open class BaseActivity : AppCompatActivity() {
    var findNewVersion: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //allow vector drawables from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        this.findNewVersion = false
    }

    override fun onResume() {
        super.onResume()
    }

}
