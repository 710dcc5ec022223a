/*
 * Holds an account name and a password as an immutable, Serializable value.
 */
package com.garlenex.fourSecure.models

import java.io.Serializable

data class User(val account: String, val password: String): Serializable
