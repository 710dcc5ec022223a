/*
 * String checks for email format, special characters and validator rules, the last delegating to
 * ValidatorFactory.
 */
package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.helpers.validation.ValidatorFactory
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import java.util.regex.Pattern

fun String.isEmailValid(): Boolean {
    val emailPattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$"
    return Pattern.compile(emailPattern, Pattern.CASE_INSENSITIVE).matcher(this).matches()
}

fun String.isContainsSpecialCharsPattern(specialCharsPattern: String = "[~,:;\\\\\"|<>’=!@#\$%^&*()\\-/]"): Boolean {
    val pattern = Pattern.compile(specialCharsPattern)
    val matcher = pattern.matcher(this)

    // find succeeds if any listed character appears anywhere, e.g. "ab!c" gives true.
    return matcher.find()
}

@Throws(Exception::class)
fun String.validated(validatorType: ValidatorType, minLength: Int = 0, maxLength: Int = 63): String {
    val validator = ValidatorFactory.validator(validatorType, minLength, maxLength)
    return validator.validated(this)
}
