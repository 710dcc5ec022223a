package com.garlenex.fourSecure.register

import com.garlenex.fourSecure.GlobalInfo

/**
 * The token sent with the static look-ups (country codes, Wi-Fi setup list) that also run before
 * any user session exists. It is the session token once a login (user, installer or
 * installer/login_m2m) has stored one, and an empty token before that.
 */
fun m2mToken(): String = GlobalInfo.sToken
