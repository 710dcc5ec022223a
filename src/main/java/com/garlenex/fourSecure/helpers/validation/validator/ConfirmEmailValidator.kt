/*
 * Checks a confirmation email entry against the email given at construction, after a length check.
 */
package com.garlenex.fourSecure.helpers.validation.validator

import android.util.Log

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorConvertible

class ConfirmEmailValidator(val email: String,
                            val minLength: Int,
                            val maxLength: Int
): ValidatorConvertible {
    /**
     * Logs the bounds at debug level on each construction.
     */
    init {
        Log.d("ConfirmEmailValidator", "min: $minLength, max: $maxLength")
    }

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
        // Exact, case-sensitive String equality; no empty check comes before it.
        if (value != email) {
            throw ValidationException.ConfirmEmailNotMatchEmailException(
                MyApplication.instance.getString(R.string.v2_mg_confirm_email_failed))
        }
        return value
    }
}
