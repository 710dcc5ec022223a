/*
 * Read-only user profile fields, with the value-based equality and copy of a data class.
 */
package com.garlenex.fourSecure.installer

data class UserInfo(val userId: String,
                    val name: String,
                    val email: String,
                    val phone: String,
                    val avatarUrl: String) {
}
