/*
 * Dismisses the popup window it holds when the clicked view is tapped.
 */
package com.welteza.tezhicar.activity

import android.view.View
import android.widget.PopupWindow

class DhPopupClickListener(private val window: PopupWindow) : View.OnClickListener {

    override fun onClick(v: View) {
        window.dismiss()
    }
}
