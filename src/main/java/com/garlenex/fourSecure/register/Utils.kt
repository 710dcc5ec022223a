package com.garlenex.fourSecure.register

import com.garlenex.fourSecure.helpers.Helper

/**
 * Field checks of the step-by-step registration form, with the same rules as its page checks.
 */
object Utils {
    // at least 8 characters, as doCheckPageOneEditText requires
    fun isValidPassword(password: String): Boolean = password.length >= 8

    fun isValidEmail(email: String): Boolean = Helper.isEmailValid(email)
}
