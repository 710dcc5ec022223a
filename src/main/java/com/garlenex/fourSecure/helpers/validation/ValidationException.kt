/*
 * Defines the error types that validators throw, each carrying a user-facing message; being
 * sealed, they can be handled in an exhaustive when.
 */
package com.garlenex.fourSecure.helpers.validation

sealed class ValidationException(message: String): Exception(message) {
    class IsEmptyException(message: String): ValidationException(message)
    /**
     * Carries the bounds so callers can show the allowed range.
     */
    class LengthLimitException(message: String, val minLength: Int, val maxLength: Int): ValidationException(message)
    class InvalidFormatException(message: String): ValidationException(message)
    class ContainsSpecialCharException(message : String): ValidationException(message)
    class ConfirmPasswordNotMatchPasswordException(message: String): ValidationException(message)
    class ConfirmEmailNotMatchEmailException(message: String): ValidationException(message)
}
