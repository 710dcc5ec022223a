package com.garlenex.fourSecure.fcm

import com.garlenex.fourSecure.helpers.LogUtils

/**
 * Stand-in for the Firebase Cloud Messaging registration (push can't run here: no Firebase
 * project and no push service), so there is never a push token to report to the server.
 */
class CloudMessageManager private constructor() {

    /**
     * Reports this device's push token to the server. With no push service there is no token, so
     * nothing is sent.
     */
    fun sendRegistrationToServer() {
        LogUtils.w(TAG, "[FCM] push is not available: no token to register")
    }

    companion object {
        private const val TAG = "climax.4secure"
        private val sInstance: CloudMessageManager by lazy { CloudMessageManager() }

        @JvmStatic
        fun getInstance(): CloudMessageManager = sInstance
    }
}
