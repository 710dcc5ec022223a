/*
 * Checks a password only for presence and length, and returns it unchanged or throws a
 * ValidationException with a resource message. No character rule is applied here.
 */
package com.garlenex.fourSecure.helpers.validation.validator

import android.util.Log
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorConvertible

class PasswordValidator(val minLength: Int,val maxLength: Int): ValidatorConvertible {
    init {
        Log.d("PasswordValidator", "min: $minLength, max: $maxLength")
    }

    /**
     * The emptiness check comes first, so "" reports the required message rather than too short.
     * Too short and too long throw the same exception type with different messages, and both carry
     * minLength and maxLength.
     */
    override fun validated(value: String): String {
        if(value.isEmpty()) throw ValidationException.IsEmptyException(MyApplication.instance.getString(R.string.v2_mg_required_pw))
        if(value.length < minLength) throw ValidationException.LengthLimitException(MyApplication.instance.getString(R.string.v2_mg_account_pw_too_short), minLength, maxLength)
        if(value.length > maxLength) throw ValidationException.LengthLimitException(MyApplication.instance.getString(R.string.v2_mg_max_limit_length), minLength, maxLength)
        return value
    }
}
