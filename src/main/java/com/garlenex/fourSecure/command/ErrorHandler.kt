package com.garlenex.fourSecure.command

import com.android.volley.VolleyError
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.LogUtils
import com.google.gson.Gson

/**
 * Turns a failed request's JSON error body into an ErrorResponse whose message is local text where
 * a translation exists.
 */
object ErrorHandler {
    data class ErrorResponse(val code: String, val message: String, val panelCode: String?)

    /**
     * Returns null when there is no response body, when the body does not parse to a JSON object,
     * or when "code" or "message" is absent or not a JSON string; the !! and as casts throw in
     * those cases, and the catch below absorbs them. The optional command only changes which local
     * text is chosen.
     */
    fun getErrorResponse(volleyError: VolleyError, command: String? = null): ErrorResponse? {
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            try {
                // The bytes are decoded with the platform default charset. Gson returns null for
                // an empty body, and the check below turns that into a null result.
                val resultMap = Gson().fromJson(String(volleyError.networkResponse.data), Map::class.java)
                if (resultMap != null) {
                    val code = resultMap["code"]!! as String
                    val message = resultMap["message"]!! as String
                    // panelCode is optional: a missing or non-string value becomes null instead of
                    // failing the whole response.
                    val panelCode = resultMap["panelCode"] as? String
                    val translated = mapCodeToMessage(code, panelCode, command)
                    // Fall back to the server's message when no local translation exists
                    val finalMessage = translated.ifEmpty { message }
                    return ErrorResponse(code, finalMessage, panelCode)
                }
            } catch (e: Exception) {
                // Parse and cast failures are logged, then control falls through to return null.
                e.printStackTrace()
                LogUtils.e("climax.4secure", "[ErrorHandler] handleError(), exception = $e")
            }
        }
        return null
    }

    /**
     * An error body's "code" as text. Gson reads a JSON number as Double, so 503 gives "503"
     * rather than "503.0"; any other value gives its own text.
     */
    fun codeText(code: Any?): String = if (code is Number) code.toInt().toString() else code.toString()

    /**
     * Returns an empty string when there is no local text, which makes the caller keep the
     * server's message. Codes match only as exact strings, so "4" does not match "004".
     */
    private fun mapCodeToMessage(code: String, panelCode: String?, command: String?): String {
        return when (code) {
            "004" -> MyApplication.instance.getString(R.string.v2_cid_9999)
            "003" -> MyApplication.instance.getString(R.string.v2_mg_login_userid_not_supported)
            "011" -> MyApplication.instance.getString(R.string.v2_mg_pw_wrong)
            "996" -> {
                // For "996" the command is checked first, then panelCode. For example,
                // IPCAM_MEDIA_IMG with panelCode "15" gives the device-busy text, while the same
                // command with a null panelCode gives the snapshot-failed text.
                if (command == HomePortalCommands.IPCAM_MEDIA_VIDEO) {
                    when (panelCode) {
                        "15" -> MyApplication.instance.getString(R.string.v2_mg_device_busy)
                        "14" -> MyApplication.instance.getString(R.string.v2_mg_action_timeout)
                        else -> MyApplication.instance.getString(R.string.v2_mg_cm_record_failed)
                    }
                } else if (command == HomePortalCommands.IPCAM_MEDIA_IMG) {
                    when (panelCode) {
                        "15" -> MyApplication.instance.getString(R.string.v2_mg_device_busy)
                        "14" -> MyApplication.instance.getString(R.string.v2_mg_action_timeout)
                        else -> MyApplication.instance.getString(R.string.v2_mg_cm_snapshot_failed)
                    }
                } else if (command == HomePortalCommands.ROOM_ROOM_DEVICES_POST || command == HomePortalCommands.GROUP_GROUP_DEVICES_POST) {
                    // Room and group device posts get this text whatever the panelCode is.
                    MyApplication.instance.getString(R.string.v2_mg_rule_setup_exceed_length_limit)
                } else if (command == HomePortalCommands.DAHUA_LEARNING_POST || command == HomePortalCommands.ONVIF_LEARNING_POST) {
                    when (panelCode) {
                        "12" -> MyApplication.instance.getString(R.string.v2_mg_device_previously_added)
                        "83" -> MyApplication.instance.getString(R.string.v2_mg_login_wrong_id_password)
                        else -> MyApplication.instance.getString(R.string.v2_mg_learning_failed)
                    }
                } else if (panelCode == "14") {
                    MyApplication.instance.getString(R.string.v2_mg_action_timeout)
                } else ""
            }
            "997" -> MyApplication.instance.getString(R.string.v2_mg_action_timeout)
            "020" -> MyApplication.instance.getString(R.string.v2_mg_account_has_been_linked_previously)
            "013" -> MyApplication.instance.getString(R.string.v2_mg_link_userid_not_found)
            "024" -> {
                // Only REGISTER_LINK_PANEL_POST gets a different text here;
                // REGISTER_LINK_USER_POST and every other command share the dealer-mismatch text.
                when (command) {
                    HomePortalCommands.REGISTER_LINK_PANEL_POST -> MyApplication.instance.getString(R.string.v2_mg_registration_wrong_mac)
                    HomePortalCommands.REGISTER_LINK_USER_POST -> MyApplication.instance.getString(R.string.v2_mg_linking_slave_mismatch_dealer)
                    else -> MyApplication.instance.getString(R.string.v2_mg_linking_slave_mismatch_dealer)
                }
            }
            "025" -> MyApplication.instance.getString(R.string.v2_mg_registration_has_been_registered_master)
            "021" -> MyApplication.instance.getString(R.string.v2_mg_registration_panel_uptime_error)
            "018" -> ""
            "015" -> MyApplication.instance.getString(R.string.v2_mg_registration_wrong_mac)
            "023" -> MyApplication.instance.getString(R.string.v2_mg_name_exists_try_another)
            else -> ""
        }
    }
}
