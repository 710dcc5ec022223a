/*
 * Encrypts and decrypts strings with AES, using a 16-byte key built from a caller string that
 * defaults to the device's Settings.Secure.ANDROID_ID. Both directions build the key with
 * generateKey and then use a new Cipher. Encryption returns Base64 text, and decryption expects
 * that Base64 text back. Any failure is logged and returned as null instead of being thrown.
 */
package com.garlenex.fourSecure.utils.chiper

import android.provider.Settings
import android.util.Base64
import android.util.Log

import com.garlenex.fourSecure.WearApplication
import com.garlenex.fourSecure.helpers.Chiper.AESKeyException

import java.nio.charset.Charset

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class AES128Chiper {
    companion object {
        private val TAG = AES128Chiper::class.java.simpleName
        private const val AES = "AES"

        /**
         * Reverses encrypt by Base64-decoding, decrypting and reading the bytes as UTF-8. Pass the
         * same key string that was used to encrypt, or the text is not restored.
         */
        @JvmOverloads
        fun decrypt(
            outputString: String,
            key: String = Settings.Secure.getString(WearApplication.instance.contentResolver, Settings.Secure.ANDROID_ID)
        ): String? {
            return try {
                val key = generateKey(key)
                val chiper = Cipher.getInstance(AES)
                chiper.init(Cipher.DECRYPT_MODE, key)
                val plainText = chiper.doFinal(Base64.decode(outputString, Base64.DEFAULT))
                String(plainText)
            } catch (e: AESKeyException) {
                Log.d(TAG, "AESKeyException: ${e.message} - ${e.size}")
                return null
            } catch (e: Exception) {
                Log.d(TAG, "Exception: ${e.message}")
                return null
            }
        }

        /**
         * Encrypts the UTF-8 bytes and Base64-encodes them with DEFAULT flags, so the output may
         * contain line breaks, which decrypt accepts.
         */
        @JvmOverloads
        fun encrypt(
            inputString: String,
            key: String = Settings.Secure.getString(WearApplication.instance.contentResolver, Settings.Secure.ANDROID_ID)
        ): String? {
            return try {
                val key = generateKey(key)
                val chiper = Cipher.getInstance(AES)
                chiper.init(Cipher.ENCRYPT_MODE, key)
                val cipherText = chiper.doFinal(inputString.toByteArray())
                Base64.encodeToString(cipherText, Base64.DEFAULT)
            } catch (e: AESKeyException) {
                Log.d(TAG, "AESKeyException: ${e.message} - ${e.size}")
                return null
            } catch (e: Exception) {
                Log.d(TAG, "Exception: ${e.message}")
                return null
            }
        }

        // Truncates or pads the key with "A" to exactly 16 characters
        private fun generateKey(key: String): SecretKeySpec {
            var secretKey = key
            if (key.length > 16) {
                secretKey = secretKey.substring(0, 16)
            }
            while (secretKey.length < 16) {
                secretKey += "A"
            }

            val charset = Charset.forName("UTF-8")
            val decodedKey = secretKey.toByteArray(charset)
            // Padding counts characters, not bytes, so a character outside ASCII can fail this
            // check: 15 ASCII characters plus "é" give 17 UTF-8 bytes.
            if (decodedKey.size == 16) {
                return SecretKeySpec(decodedKey, AES)
            }
            throw AESKeyException("Key length is wrong", decodedKey.size)
        }
    }
}
