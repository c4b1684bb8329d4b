/*
 * Closes the dialog it was built with whenever the clicked view is tapped.
 */
package com.welteza.tezhicar.activity

import android.app.Dialog
import android.view.View

class ActivityDialogClickListener(private val dialog: Dialog) : View.OnClickListener {


    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
