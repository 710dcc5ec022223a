/*
 * String extensions that forward to AES128Chiper with the device's ANDROID_ID as the default key.
 * They return null whenever that call fails, and @JvmOverloads gives Java callers variants that
 * take no key.
 */
package com.garlenex.fourSecure.helpers

import android.provider.Settings
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.helpers.Chiper.AES128Chiper

@JvmOverloads
fun String.encryptedWithAES128(key: String = Settings.Secure.getString(MyApplication.instance.contentResolver, Settings.Secure.ANDROID_ID)) : String? {
    return AES128Chiper.encrypt(this, key)
}

@JvmOverloads
fun String.decryptedWithAES128(key: String = Settings.Secure.getString(MyApplication.instance.contentResolver, Settings.Secure.ANDROID_ID)) :String? {
    return AES128Chiper.decrypt(this, key)
}
