/*
 * Carries either a success value or a failure reason; Nothing in the unused slot lets Success<T>
 * stand in for any Result<T, E>.
 */
package com.garlenex.fourSecure.model

sealed class Result<out T, out E> {
    data class Success<out T>(val value: T): Result<T, Nothing>()
    data class Failure<out E>(val reason: E): Result<Nothing, E>()
}
