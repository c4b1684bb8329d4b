/*
 * loadingDialog is the only state and is shared by every caller, so any cancel closes the dialog
 * whoever showed it.
 */
package com.welteza.tezhicar.dialog

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context

/**
 * The one loading dialog shown while a request runs. Showing again replaces it; cancelling with
 * none showing does nothing.
 */
object SimpleDialog {
    private var loadingDialog: ProgressDialog? = null

    @Suppress("DEPRECATION")
    fun showLoadingHintDialog(context: Context) {
        cancelLoadingHintDialog()
        // A finishing or destroyed activity has no window to show in, so nothing is shown and
        // loadingDialog stays null.
        if (context is Activity && (context.isFinishing || context.isDestroyed)) {
            return
        }
        val dialog = ProgressDialog(context)
        dialog.setMessage("加载中...")
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        loadingDialog = dialog
    }

    fun cancelLoadingHintDialog() {
        val dialog = loadingDialog ?: return
        // Cleared before dismissing, so a second cancel returns at once even if dismiss throws.
        loadingDialog = null
        try {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        } catch (e: IllegalArgumentException) {
            // Its activity's window is already gone.
        }
    }
}
