/*
 * Validates an email entry through emptiness, length bounds and format, throwing on the first
 * check that fails.
 */
package com.garlenex.fourSecure.helpers.validation.validator

import android.util.Log

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.isEmailValid
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorConvertible

class EmailValidator(val minLength: Int,
                     val maxLength: Int
): ValidatorConvertible {
    init {
        Log.d("EmailValidator", "min: $minLength, max: $maxLength")
    }
    override fun validated(value: String): String {
        // Empty input is rejected here even with minLength 0, which the length checks alone would
        // let through.
        if (value.isEmpty()) {
            throw ValidationException.IsEmptyException(
                MyApplication.instance.getString(R.string.v2_mg_required_email))
        }
        if (value.length < minLength) {
            throw ValidationException.LengthLimitException(
                MyApplication.instance.getString(R.string.v2_mg_max_limit_length),
                minLength,
                maxLength)
        }
        // With the factory default of 0..63, a 64-character address fails here before its format
        // is examined.
        if (value.length > maxLength) {
            throw ValidationException.LengthLimitException(
                MyApplication.instance.getString(R.string.v2_mg_max_limit_length),
                minLength,
                maxLength)
        }
        // isEmailValid is the helpers extension; its result alone decides InvalidFormatException,
        // which is the last possible failure.
        if (!value.isEmailValid()) {
            throw ValidationException.InvalidFormatException(
                MyApplication.instance.getString(R.string.v2_mg_invalid_format_email))
        }
        return value
    }

}
