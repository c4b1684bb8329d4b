/*
 * After every selection change, a bare cursor placed anywhere but the end is moved to the end; a
 * selected range is left alone.
 */
package com.welteza.tezhicar.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

/**
 * An EditText whose cursor always sits after the last character.
 */
class LastInputEditText : EditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // Called from TextView's constructor too, before the text exists.
        val length = text?.length ?: return
        // setSelection calls back into this method, but with the cursor now at the end the check
        // fails, which ends the loop.
        if (selStart == selEnd && selStart != length) {
            setSelection(length)
        }
    }
}
