/*
 * Checks a name-style string for presence, a length range and a special-character rule, and
 * returns it unchanged when all pass. Any failure throws a ValidationException whose message is
 * read from the app's string resources. The checks run in a fixed order, so only the first failing
 * rule is reported.
 */
package com.garlenex.fourSecure.helpers.validation.validator

import android.util.Log
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.isContainsSpecialCharsPattern
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorConvertible

class NormalValidator(val minLength: Int, val maxLength: Int) : ValidatorConvertible {

    init {
        Log.d("NormalValidator", "min: $minLength, max: $maxLength")
    }

    /**
     * Empty input fails before the length checks, even when minLength is zero. With minLength 3
     * and maxLength 10, "ab" throws LengthLimitException carrying both bounds, while "abc" goes on
     * to the character check.
     */
    override fun validated(value: String): String {
        if (value.isEmpty()) throw ValidationException.IsEmptyException(MyApplication.instance.getString(R.string.v2_mg_required_name))
        if (value.length < minLength) throw ValidationException.LengthLimitException(MyApplication.instance.getString(R.string.v2_mg_max_limit_length), minLength, maxLength)
        if (value.length > maxLength) throw ValidationException.LengthLimitException(MyApplication.instance.getString(R.string.v2_mg_max_limit_length), minLength, maxLength)
        if (value.isContainsSpecialCharsPattern()) throw ValidationException.ContainsSpecialCharException(MyApplication.instance.getString(R.string.v2_mg_no_special_char_allowed))
        return value
    }
}
