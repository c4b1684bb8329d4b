/*
 * Compresses a bitmap to lossless PNG and returns the bytes as Base64 text on a single line.
 */
package com.welteza.tezhicar.util

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

object Base64Util {
    /** The bitmap as PNG bytes in Base64, for a "data:image/png;base64," URL. */
    fun Bitmap2StrByBase64(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        // NO_WRAP leaves out line breaks, so the text can be appended to a URL.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
