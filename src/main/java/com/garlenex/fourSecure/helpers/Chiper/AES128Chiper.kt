/*
 * Encrypts and decrypts text with AES under a key built from a string, by default the device's
 * ANDROID_ID. Both methods turn that string into a 16-byte key with generateKey, set up a Cipher
 * in the matching mode, and convert between UTF-8 text and Base64. So decrypt only accepts what
 * encrypt produced from the same key string. Any failure is logged and returned as null instead of
 * being thrown.
 */
package com.garlenex.fourSecure.helpers.Chiper

import android.provider.Settings
import android.util.Base64
import android.util.Log
import com.garlenex.fourSecure.MyApplication
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets.UTF_8

class AES128Chiper {

    companion object {
        private val TAG = AES128Chiper::class.java.simpleName
        private val AES = "AES"

        /**
         * Returns null for bad Base64, a wrong key or data not made by encrypt; the default key is
         * read again on each call.
         */
        @JvmOverloads
        fun decrypt(outputString: String, key: String = Settings.Secure.getString(MyApplication.instance.contentResolver, Settings.Secure.ANDROID_ID)) : String? {
            try {
                val key: SecretKey = generateKey(key)
                val cipher = Cipher.getInstance(AES)
                cipher.init(Cipher.DECRYPT_MODE, key)
                val decodedValue: ByteArray = Base64.decode(outputString, Base64.DEFAULT)
                val decryptValue = cipher.doFinal(decodedValue)
                return decryptValue.toString(UTF_8)
            } catch (e: AESKeyException) {
                Log.d(TAG, "AESKeyException: ${e.message} - ${e.size}")
            } catch (e: Exception) {
                Log.d(TAG, "Exception: ${e.message}")
            }

            return null
        }

        @JvmOverloads
        fun encrypt(inputString: String, key: String = Settings.Secure.getString(MyApplication.instance.contentResolver, Settings.Secure.ANDROID_ID)) : String? {
            try {
                val key: SecretKey = generateKey(key)
                val cipher = Cipher.getInstance(AES)
                cipher.init(Cipher.ENCRYPT_MODE, key)
                val encryptVal = cipher.doFinal(inputString.toByteArray(UTF_8))
                return Base64.encodeToString(encryptVal, Base64.DEFAULT)
            } catch (e: AESKeyException) {
                Log.d(TAG, "AESKeyException: ${e.message} - ${e.size}")
            } catch (e: Exception) {
                Log.d(TAG, "Exception: ${e.message}")
            }
            return null
        }

        // Truncates or pads the key with "A" to exactly 16 characters
        private fun generateKey(inputKey: String) : SecretKeySpec {
            var key = inputKey.let {
                if (it.length > 16) {
                    it.substring(0, 16)
                } else {
                    it
                }
            }

            // Short keys are padded with A's, so "abc" becomes "abc" followed by 13 A's; a 20-char
            // key keeps only its first 16 chars.
            while (key.length < 16) {
                key += "A"
            }

            // Padding counts chars, not bytes, so any non-ASCII char makes the UTF-8 form longer
            // than 16 bytes and lands in the exception branch, which ends in null.
            val keyBytes = key.toByteArray(Charset.forName("UTF-8"))
            val keySpec = if (keyBytes.size == 16) {
                SecretKeySpec(keyBytes, AES)
            } else {
                throw AESKeyException("Key length is wrong", keyBytes.size)
            }

            return keySpec
        }
    }
}
