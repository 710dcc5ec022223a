/*
 * Stores the last account and password in private SharedPreferences. Each value is encrypted with
 * the default key, and the pair is saved as one JSON string. Reading reverses these steps, and any
 * failure returns two empty strings.
 */
package com.garlenex.fourSecure.utils.store

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.core.content.edit

import com.garlenex.fourSecure.WearApplication
import com.garlenex.fourSecure.utils.extensions.decryptedWithAES128
import com.garlenex.fourSecure.utils.extensions.encryptedWithAES128
import com.google.gson.Gson

import kotlin.Pair

object StoredDataManager: StoredUserDataInterface {

    private const val SHARED_PREFERENCES = "preference_wear"

    private const val KEY_LAST_USER = "last_user"

    private val TAG = this::class.java.simpleName

    private val pref: SharedPreferences by lazy {
        WearApplication.instance.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
    }

    override fun saveLastUser(account: String, password: String) {
        // If encryption fails, that field is stored as an empty string.
        val value = Pair(account.encryptedWithAES128() ?: "", password.encryptedWithAES128() ?: "")
        pref.edit {
            putString(KEY_LAST_USER, Gson().toJson(value))
        }
    }

    override fun getLastUser(): Pair<String, String> {
        // If nothing was saved, the result is empty. Gson then returns null, and the catch returns
        // empty strings.
        val jsonString = pref.getString(KEY_LAST_USER, "")

        return try {
            // Gson sets the Pair's fields by reflection and leaves their types as Any, which is
            // why the values are cast.
            val pair = Gson().fromJson(jsonString, Pair::class.java)
            val first = (pair.first as String).decryptedWithAES128() ?: ""
            val second = (pair.second as String).decryptedWithAES128() ?: ""
            Pair(first, second)
        } catch (e: Exception) {
            Log.e(TAG, e.stackTraceToString())
            Pair("", "")
        }
    }
}
