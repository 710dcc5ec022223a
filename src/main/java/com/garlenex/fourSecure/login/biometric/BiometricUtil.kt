/*
 * Static checks used to decide whether biometric login can be offered and how to label it. Each
 * returns a negative answer below API 23 without querying anything. isHardwareAvailable and
 * hasBiometricEnrolled both ask BiometricManager.canAuthenticate, but the first counts everything
 * except missing or unavailable hardware as available, while the second demands BIOMETRIC_SUCCESS.
 * biometricType only reads declared system features, so it says nothing about enrollment.
 */
package com.garlenex.fourSecure.login.biometric

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.biometric.BiometricManager

object BiometricUtil {

    fun isHardwareAvailable(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            val biometricManager = BiometricManager.from(context)
            // For example, BIOMETRIC_ERROR_NONE_ENROLLED falls into else and yields true: hardware
            // exists even though nothing is enrolled.
            return when ( biometricManager.canAuthenticate() ) {
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> false
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> false
                else -> true
            }
        }
        return false
    }

    fun hasBiometricEnrolled(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            val biometricManager = BiometricManager.from(context)
            when ( biometricManager.canAuthenticate() ) {
            }

            // From API 30 the check asks for strong biometrics specifically, so a device with only
            // weak sensors returns false; earlier versions use the no-argument overload.
            return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val biometricManager = BiometricManager.from(context)
                biometricManager.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
                )
            } else {
                BiometricManager.from(context).canAuthenticate()
            }) == BiometricManager.BIOMETRIC_SUCCESS
        }

        return false
    }

    fun biometricType(context: Context): BiometricType {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return BiometricType.NONE
        val packageManager = context.packageManager
        // Checks run face, then iris, then fingerprint, so a device declaring both face and
        // fingerprint reports FACE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)) {
                return BiometricType.FACE
            }
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS)) {
                return BiometricType.IRIS
            }
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                return BiometricType.FINGERPRINT
            }
        } else {
            // FEATURE_FACE and FEATURE_IRIS exist only from API 29, so older versions can only
            // detect fingerprint.
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                return BiometricType.FINGERPRINT
            }
        }
        return BiometricType.NONE
    }

    /**
     * NONE covers both devices below API 23 and devices declaring none of the three features.
     */
    enum class BiometricType {
        FINGERPRINT, FACE, IRIS, NONE
    }
}
