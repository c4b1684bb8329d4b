/*
 * Each getDrawable call starts its own thread, which downloads and decodes the image with 10 s
 * connect and read timeouts and posts the result to the main thread. There the image is scaled to
 * fit the text area and placed inside the placeholder, and the text is set again so the TextView
 * takes the new size. A failed download or an undecodable image leaves the placeholder empty with
 * zero bounds.
 */
package com.welteza.tezhicar.util

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL

/**
 * Html.ImageGetter that hands back an empty drawable at once, loads the image from its URL on a
 * background thread and then lays the TextView out again with the image in place.
 */
class URLImageParser(private val textView: TextView, private val context: Context) : Html.ImageGetter {
    /**
     * This handler is bound to the main looper because the TextView may only be changed on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun getDrawable(source: String): Drawable {
        val holder = UrlDrawable()
        Thread {
            try {
                val conn = URL(source).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                val bitmap = try {
                    // use closes the stream, and the finally block disconnects even when decoding
                    // throws.
                    conn.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    conn.disconnect()
                }
                // decodeStream returns null for data it cannot decode, and then nothing is posted.
                if (bitmap != null) {
                    handler.post { show(holder, BitmapDrawable(context.resources, bitmap)) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
        return holder
    }

    private fun show(holder: UrlDrawable, drawable: Drawable) {
        var w = drawable.intrinsicWidth
        var h = drawable.intrinsicHeight
        // Wider than the text area: scale down to its width.
        val maxW = textView.width - textView.paddingLeft - textView.paddingRight
        // For example, a 1000x500 image in a 600 px wide area becomes 600x300. A width of zero or
        // less, as before layout, skips scaling.
        if (maxW in 1 until w) {
            h = h * maxW / w
            w = maxW
        }
        drawable.setBounds(0, 0, w, h)
        holder.drawable = drawable
        // Both bounds are needed: the holder's bounds set the space the text leaves for the image,
        // and the inner drawable's bounds set where it paints.
        holder.setBounds(0, 0, w, h)
        // Assigning the same text again makes the TextView lay out its image spans with the
        // placeholder's new bounds.
        textView.text = textView.text
    }

    /**
     * A placeholder that draws the set drawable, or nothing until one arrives; alpha and color
     * filter calls are ignored.
     */
    private class UrlDrawable : Drawable() {
        var drawable: Drawable? = null

        override fun draw(canvas: Canvas) {
            drawable?.draw(canvas)
        }

        override fun setAlpha(alpha: Int) {}

        override fun setColorFilter(colorFilter: ColorFilter?) {}

        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
