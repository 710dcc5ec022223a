package com.garlenex.fourSecure.helpers

import android.util.Base64

/**
 * Base64 of the UTF-8 bytes, on one line (no line breaks). Null if the encoding fails.
 */
fun String.base64Encoded(): String? {
    return try {
        Base64.encodeToString(this.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    } catch (e: Exception) {
        null
    }
}
