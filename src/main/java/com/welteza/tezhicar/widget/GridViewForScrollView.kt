/*
 * Replaces the height spec with AT_MOST and a very large size. The grid therefore measures every
 * row as its height, instead of taking the open-ended height a ScrollView gives it.
 */
package com.welteza.tezhicar.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/**
 * A GridView that takes the height of all its rows, for use inside a ScrollView.
 */
class GridViewForScrollView : GridView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // shr 2 keeps the size inside the 30 bits a MeasureSpec has beside its two mode bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
