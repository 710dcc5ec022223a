package com.garlenex.fourSecure.helpers

import android.provider.Settings
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.helpers.Chiper.AES128Chiper

fun String.encryptedWithAES128(key: String = Settings.Secure.getString(MyApplication.getInstance().contentResolver, Settings.Secure.ANDROID_ID)) : String? {
    return AES128Chiper.encrypt(this, key)
}

fun String.decryptedWithAES128(key: String = Settings.Secure.getString(MyApplication.getInstance().contentResolver, Settings.Secure.ANDROID_ID)) :String? {
    return AES128Chiper.decrypt(this, key)
}
