/*
 * Dismisses the dialog it was given whenever the attached view is clicked.
 */
package com.welteza.tezhicar.activity

import android.app.Dialog
import android.view.View

/**
 * 收费标准弹窗 事件 (返回-关闭)
 */
class FeeDialogClickListener(private val dialog: Dialog) : View.OnClickListener {


    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
