/*
 * The outcomes a biometric prompt can report, so one callback can branch over them with when; only
 * Success carries a crypto object, which may be null.
 */
package com.garlenex.fourSecure.login.biometric

import androidx.biometric.BiometricPrompt

sealed class AuthenticationResult {
    data class Success(val cryptoObject: BiometricPrompt.CryptoObject?) : AuthenticationResult()
    object Failure : AuthenticationResult()
    data class RecoverableError(val code: Int, val message: CharSequence) : AuthenticationResult()
    data class UnrecoverableError(val code: Int, val message: CharSequence) : AuthenticationResult()
    object Cancelled : AuthenticationResult()
}
