package com.garlenex.fourSecure.helpers

import java.security.MessageDigest

/**
 * MD5 of the UTF-8 bytes as 32 lowercase hex digits. Null if MD5 is not available.
 */
fun String.md5Hashed(): String? {
    return try {
        val digest = MessageDigest.getInstance("MD5").digest(this.toByteArray(Charsets.UTF_8))
        digest.joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        null
    }
}
