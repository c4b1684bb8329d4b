/*
 * Small shared helpers: a duration formatter, a tap debouncer whose last accepted time is
 * process-wide state, a photo loader that subsamples large images, and dp-to-pixel conversion.
 */
package com.welteza.tezhicar.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

object CommonUtils {
    /**
     * This value is shared by every caller of isFastClick, so an accepted tap on one screen can
     * block a tap on another within the interval.
     */
    private var lastClickTime = 0L

    /** E.g. 3723 -> "1小时2分钟3秒", 125 -> "2分钟5秒", 7 -> "7秒". */
    fun secondToTime(second: Long): String {
        val h = second / 3600
        // For example, 3723 % 3600 = 123, and 123 / 60 = 2 minutes.
        val m = second % 3600 / 60
        val s = second % 60
        return when {
            // Once hours show, zero minutes still print, as in 3605 giving 1小时0分钟5秒.
            h > 0 -> "${h}小时${m}分钟${s}秒"
            m > 0 -> "${m}分钟${s}秒"
            else -> "${s}秒"
        }
    }

    /** True when this tap comes within interval ms of the last tap that was let through. */
    fun isFastClick(interval: Int = 1000): Boolean {
        val now = System.currentTimeMillis()
        // A blocked tap leaves lastClickTime unchanged, so the window always runs from the last
        // accepted tap.
        if (now - lastClickTime < interval) {
            return true
        }
        lastClickTime = now
        return false
    }

    /** Decodes the photo at path, scaled down by powers of two until its long side fits 800 and its short side 480. */
    fun getimage(path: String): Bitmap {
        val opts = BitmapFactory.Options()
        // The first pass reads only the size and allocates no pixels.
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, opts)
        val longSide = Math.max(opts.outWidth, opts.outHeight)
        val shortSide = Math.min(opts.outWidth, opts.outHeight)
        var sample = 1
        // For example, 3264x2448 needs a sample of 8: at 4 the long side is 816, which is over
        // 800, and at 8 the sides are 408 and 306.
        while (longSide / sample > 800 || shortSide / sample > 480) {
            sample *= 2
        }
        opts.inJustDecodeBounds = false
        opts.inSampleSize = sample
        return BitmapFactory.decodeFile(path, opts)
    }

    fun dp2px(context: Context, dp: Float): Int =
            (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
