package com.garlenex.fourSecure.gcm

import android.app.Activity
import com.garlenex.fourSecure.helpers.LogUtils

/**
 * Stand-in for the GCM push registration (Google Cloud Messaging can't run here: no Play services
 * and no push server). Opening GCM therefore never succeeds and no device id is registered.
 */
class GcmMain private constructor() {

    /**
     * Starts GCM registration for the app; true once a registration is under way. Without Play
     * services it answers false.
     */
    fun openGCM(activity: Activity): Boolean {
        LogUtils.w(TAG, "[GCM] push is not available: ${activity.javaClass.simpleName} gets no registration")
        return false
    }

    companion object {
        private const val TAG = "climax.4secure"
        private val sInstance: GcmMain by lazy { GcmMain() }

        @JvmStatic
        fun getInstance(): GcmMain = sInstance
    }
}
