/*
 * On every resume until a request has been made, filters needPermissions down to those not yet
 * granted and asks the system for only those, with request code 0. isNeedCheck belongs to the
 * instance, so a recreated activity asks again.
 */
package com.welteza.tezhicar.activity

import android.Manifest
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

/**
 * On resume, asks once for the permissions the map screen needs that are not granted yet.
 */
open class CheckPermissionsActivity : BaseActivity() {

    private val needPermissions = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE)

    private var isNeedCheck = true

    override fun onResume() {
        super.onResume()
        if (isNeedCheck) {
            // A granted permission drops out. If all five are granted, nothing is requested and
            // isNeedCheck stays true, so the check runs again on the next resume.
            val denied = needPermissions.filter {
                ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
            }
            if (denied.isNotEmpty()) {
                // Asked once per activity, so a refusal does not bring the request back on each resume.
                isNeedCheck = false
                ActivityCompat.requestPermissions(this, denied.toTypedArray(), 0)
            }
        }
    }
}
