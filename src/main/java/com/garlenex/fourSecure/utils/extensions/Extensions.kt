/*
 * Maps each known NetworkException subtype to a localized message and falls back to the
 * exception's own text otherwise. Routes view clicks through OnSingleClickListener.
 */
package com.garlenex.fourSecure.utils.extensions

import android.view.View

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.service.NetworkException
import com.garlenex.fourSecure.ui.OnSingleClickListener
import com.garlenex.fourSecure.utils.Util

fun NetworkException.localizedMessage(): String {
    val message = when (this) {
        is NetworkException.InternetNoConnectionError -> {
            Util.getString(R.string.v2_mg_no_connection_error)
        }
        is NetworkException.UserIdIsWrong, is NetworkException.PasswordIsWrong -> {
            Util.getString(R.string.v2_mg_login_wrong_id_password)
        }
        is NetworkException.LoginFailedTooManyTimes -> {
            Util.getString(R.string.v2_mg_enter_verify_code_on_phone)
        }
        is NetworkException.PinCodeError -> {
            Util.getString(R.string.v2_mg_pin_wrong)
        }
        is NetworkException.ModeChangeFault -> {
            Util.getString(R.string.v2_security_mode_change_fault)
        }
        else -> this.message ?: ""
    }
    return message
}

/**
 * Setting this replaces any click listener already on the view.
 */
fun View.setOnSingleClickListener(onSingleClick: (View) -> Unit) {
    setOnClickListener(OnSingleClickListener(onSingleClick))
}

/**
 * Adapts a plain OnClickListener to the lambda overload, so both overloads share one wrapper.
 */
fun View.setOnSingleClickListener(onClickListener: View.OnClickListener) {
    setOnSingleClickListener {
        onClickListener.onClick(it)
    }
}
