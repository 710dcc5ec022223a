package com.garlenex.fourSecure.model.api

import com.google.gson.annotations.SerializedName

/**
 * Reply of auth/login and panels/panel. A missing token stays null.
 */
class LoginResponse {
    @SerializedName("token")
    var token: String? = null

    override fun toString(): String = super.toString() + "\n" + "token: $token" + "\n"
}
