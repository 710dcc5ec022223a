/*
 * Wraps a BiometricPrompt bound to a fragment and turns its three callback events into
 * AuthenticationResult values handed to the caller's lambda. The prompt's text and options are
 * fixed once at construction, and authenticate() shows that same prompt each time it is called.
 */
package com.garlenex.fourSecure.login.biometric

import android.os.Handler
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import java.util.concurrent.Executor

class BiometricAuthenticator(fragment: Fragment, callback: (AuthenticationResult) -> Unit) {

    /**
     * Handler() takes the looper of the constructing thread, so the class must be built on a
     * thread with a Looper, usually the main thread.
     */
    private val handler: Handler = Handler()
    private val authCallback =
        object : BiometricPrompt.AuthenticationCallback() {

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // Every error, including the user tapping the negative button, arrives here and is
                // reported as UnrecoverableError.
                callback(AuthenticationResult.UnrecoverableError(errorCode, errString))
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                // Fires for each rejected attempt while the prompt stays open, so Failure can
                // reach the callback several times before a final result.
                callback(AuthenticationResult.Failure)
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                // The crypto object is null here because authenticate() passes no CryptoObject.
                callback(AuthenticationResult.Success(result.cryptoObject))
            }

        }

    private val biometricPrompt: BiometricPrompt
    private val promptInfo: BiometricPrompt.PromptInfo

    init {
        // The executor posts each callback through the handler, so the caller's lambda runs on the
        // constructing thread.
        biometricPrompt = BiometricPrompt(fragment, Executor { handler.post(it) }, authCallback)
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(String.format(fragment.getString(R.string.v2_mg_biometrics_login_title_android), fragment.getString(R.string.app_name)))
            .setSubtitle(fragment.getString(R.string.v2_mg_biometrics_prompt))
            .setConfirmationRequired(false)
            .setNegativeButtonText(fragment.getString(R.string.v2_cancel))
            .build()
    }

    fun authenticate() {
        biometricPrompt.authenticate(promptInfo)
    }
}
