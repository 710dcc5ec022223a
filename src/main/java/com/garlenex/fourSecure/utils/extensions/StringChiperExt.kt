/*
 * Forwards String values to AES128Chiper with the same ANDROID_ID default key. Returns null on any
 * failure.
 */
package com.garlenex.fourSecure.utils.extensions

import android.provider.Settings

import com.garlenex.fourSecure.WearApplication
import com.garlenex.fourSecure.utils.chiper.AES128Chiper

@JvmOverloads
fun String.encryptedWithAES128(
    key: String = Settings.Secure.getString(WearApplication.instance.contentResolver, Settings.Secure.ANDROID_ID)
): String? {
    return AES128Chiper.encrypt(this, key)
}

@JvmOverloads
fun String.decryptedWithAES128(
    key: String = Settings.Secure.getString(WearApplication.instance.contentResolver, Settings.Secure.ANDROID_ID)
): String? {
    return AES128Chiper.decrypt(this, key)
}
