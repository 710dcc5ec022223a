/*
 * Holds the account, password and identifying fields sent for a login request.
 */
package com.garlenex.fourSecure.model.api

class LoginRequest(

    var account: String,

    var password: String,

    var login_entry: String,

    var dealer_group: String,

    var app_name: String
)
