package com.garlenex.fourSecure.helpers.validation

/**
 * Every subclass carries a user-facing message. LengthLimitException also carries both bounds so
 * they can be shown.
 */
sealed class ValidationException(message: String): Exception(message) {
    class IsEmptyException(message: String): Exception(message)
    class LengthLimitException(message: String, val minLength: Int, val maxLength: Int): Exception(message)
    class InvalidFormatException(message: String): Exception(message)
    class ContainsSpecialCharException(message : String): Exception(message)
    class ConfirmPasswordNotMatchPasswordException(message: String): Exception(message)
    class ConfirmEmailNotMatchEmailException(message: String): Exception(message)
}
