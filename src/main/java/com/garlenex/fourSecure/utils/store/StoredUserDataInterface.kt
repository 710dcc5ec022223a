/*
 * Contract for saving and reading back the last user's account and password.
 */
package com.garlenex.fourSecure.utils.store

import kotlin.Pair

interface StoredUserDataInterface {
    fun saveLastUser(account: String, password: String)
    fun getLastUser(): Pair<String, String>
}
