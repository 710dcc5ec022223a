/*
 * Selects which validator the factory builds; only the confirm variants carry data, the value the
 * input must equal.
 */
package com.garlenex.fourSecure.helpers.validation

sealed class ValidatorType {
    object username : ValidatorType()
    object password : ValidatorType()
    class confirmPassword(val password: String) : ValidatorType()
    class confirmEmail(val email: String) : ValidatorType()
    object email : ValidatorType()
    object normal : ValidatorType()
    object mac : ValidatorType()
}
