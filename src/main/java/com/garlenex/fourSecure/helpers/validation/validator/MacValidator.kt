/*
 * Validates a MAC entry by emptiness and length bounds only, returning it unchanged when both
 * hold.
 */
package com.garlenex.fourSecure.helpers.validation.validator

import android.util.Log

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorConvertible

class MacValidator(val minLength: Int,
                   val maxLength: Int
): ValidatorConvertible {
    /**
     * Logs the bounds at debug level on construction.
     */
    init {
        Log.d("MacValidator", "min: $minLength, max: $maxLength")
    }

    override fun validated(value: String): String {
        // Checked first, so empty input gets the required-MAC message rather than a length error,
        // even with minLength above 0.
        if (value.isEmpty()) {
            throw ValidationException.IsEmptyException(
                MyApplication.instance.getString(R.string.v2_mg_required_mac)
            )
        }
        // Both bound checks throw LengthLimitException with the format message. For example,
        // bounds 0..63 let abc through but reject a 64-character value.
        if (value.length < minLength) {
            throw ValidationException.LengthLimitException(
                MyApplication.instance.getString(R.string.v2_mg_invalid_format_mac),
                minLength,
                maxLength)
        }
        if (value.length > maxLength) {
            throw ValidationException.LengthLimitException(
                MyApplication.instance.getString(R.string.v2_mg_invalid_format_mac),
                minLength,
                maxLength)
        }
        return value
    }
}
