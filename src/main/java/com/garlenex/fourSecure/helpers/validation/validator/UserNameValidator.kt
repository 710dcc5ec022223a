/*
 * Checks a user name for presence, a length range and the special-character rule, and returns it
 * unchanged when all pass. Any failure throws a ValidationException with a resource message. The
 * order of the checks decides which single message is reported.
 */
package com.garlenex.fourSecure.helpers.validation.validator

import android.util.Log
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.isContainsSpecialCharsPattern
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorConvertible

class UserNameValidator(val minLength: Int, val maxLength: Int) : ValidatorConvertible {

    init {
        Log.d("UserNameValidator", "min: $minLength, max: $maxLength")
    }

    /**
     * With minLength 4 and maxLength 8, "abc" throws the too-short message and "abcdefghi" the
     * max-length one. Only a length-valid value reaches the special-character check.
     */
    override fun validated(value: String): String {
        if (value.isEmpty()) throw ValidationException.IsEmptyException(MyApplication.instance.getString(R.string.v2_mg_required_userid))
        if (value.length < minLength) throw ValidationException.LengthLimitException(MyApplication.instance.getString(R.string.v2_mg_account_username_too_short), minLength, maxLength)
        if (value.length > maxLength) throw ValidationException.LengthLimitException(MyApplication.instance.getString(R.string.v2_mg_max_limit_length), minLength, maxLength)
        if (value.isContainsSpecialCharsPattern()) throw ValidationException.ContainsSpecialCharException(MyApplication.instance.getString(R.string.v2_mg_no_special_char_allowed))
        return value
    }
}
