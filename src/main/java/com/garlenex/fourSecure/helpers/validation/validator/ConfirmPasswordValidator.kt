/*
 * Checks a confirmation password entry against the password given at construction, after a length
 * check.
 */
package com.garlenex.fourSecure.helpers.validation.validator

import android.util.Log

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorConvertible

class ConfirmPasswordValidator(val password: String,
                               val minLength: Int,
                               val maxLength: Int
): ValidatorConvertible {
    /**
     * Logs the bounds, not the password, each time an instance is built.
     */
    init {
        Log.d("ConfirmPasswordValidator", "min: $minLength, max: $maxLength")
    }

    /**
     * The order of checks decides the error. With bounds 6..63 and password secret1, abc fails as
     * LengthLimitException and secret2 fails as ConfirmPasswordNotMatchPasswordException.
     */
    override fun validated(value: String): String {
        if (value.length < minLength) {
            throw ValidationException.LengthLimitException(
                MyApplication.instance.getString(R.string.v2_mg_max_limit_length),
                minLength,
                maxLength)
        }
        if (value.length > maxLength) {
            throw ValidationException.LengthLimitException(
                MyApplication.instance.getString(R.string.v2_mg_max_limit_length),
                minLength,
                maxLength)
        }
        // Plain String equality, so case and whitespace must match exactly.
        if (value != password) {
            throw ValidationException.ConfirmPasswordNotMatchPasswordException(
                MyApplication.instance.getString(R.string.v2_mg_confirm_password_failed))
        }
        return value
    }
}
