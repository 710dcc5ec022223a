/*
 * Either a success carrying data or a failure carrying an exception; Nothing in the unused slot
 * lets each case fit any Result.
 */
package com.garlenex.fourSecure.models

sealed class Result<out SuccessData, out FailureException: Exception> {
    data class Success<out SuccessData : Any>(val data: SuccessData): Result<SuccessData, Nothing>()
    data class Failure<out FailureException : Exception>(val exception: FailureException): Result<Nothing, FailureException>()
}
