package com.garlenex.fourSecure.fcm

import com.android.volley.Response
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.helpers.LogUtils
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONArray
import org.json.JSONObject

/**
 * Push registration (Firebase Cloud Messaging): MainActivity calls sendRegistrationToServer after
 * login, and PushMessagingService when the device gets a new token. The token goes to the server
 * with REPORT_PUSH_TOKEN_POST {"fcm": [token]} for the logged-in session; without a token (no push
 * service) or a session nothing is sent.
 */
class CloudMessageManager private constructor() {

    fun sendRegistrationToServer() {
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token -> sendToken(token) }
            .addOnFailureListener { LogUtils.w(TAG, "[FCM] no push token: ${it.message}") }
    }

    private fun sendToken(token: String?) {
        val sessionToken = GlobalInfo.sToken
        if (token.isNullOrEmpty() || sessionToken.isNullOrEmpty()) return
        val params = JSONObject().put("fcm", JSONArray().put(token))
        val request = Command.makeCommandRequest(HomePortalCommands.commandPrefix, HomePortalCommands.REPORT_PUSH_TOKEN_POST,
            sessionToken, params,
            Response.Listener { LogUtils.d(TAG, "[FCM] push token registered") },
            Response.ErrorListener { VolleyClient.handleVolleyClientError(HomePortalCommands.REPORT_PUSH_TOKEN_POST, it) })
        VolleySingleton.getInstance(MyApplication.instance).addToRequestQueue(request)
    }

    companion object {
        private const val TAG = "climax.4secure"
        private val sInstance: CloudMessageManager by lazy { CloudMessageManager() }

        @JvmStatic
        fun getInstance(): CloudMessageManager = sInstance
    }
}
