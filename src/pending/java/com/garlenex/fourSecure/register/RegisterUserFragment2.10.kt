package com.garlenex.fourSecure.register

import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import java.io.UnsupportedEncodingException

class RegisterUserFragment2 : CommandFragment() {

    companion object {
        fun newInstance(): RegisterUserFragment2 {
            return RegisterUserFragment2()
        }
    }

    // Turns registration network errors into user-facing dialogs.
    private class RegisterErrorListener(
        fragment: CommandFragment,
        command: String = HomePortalCommands.REGISTER_PANEL
    ) : VolleyErrorListener(fragment, true, command) {
        /**
         * Timeouts are checked first and get a dialog whatever the base URL; the code-specific
         * messages below apply only when base_url contains "v2".
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            if (volleyError is TimeoutError) {
                DialogUtils.showCommonDialog(
                    referencedFragment.context,
                    referencedFragment.getString(R.string.v2_mg_action_timeout)
                )
            } else if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                // Errors that carry no HTTP response produce no dialog here.
                if (volleyError.networkResponse != null) {
                    val statusCode = volleyError.networkResponse.statusCode
                    val errorBody = "" + volleyError.message
                    // Only responses below 500 that carry a body are parsed; 5xx responses and
                    // bodiless replies show nothing.
                    if (volleyError.networkResponse.data != null && statusCode < 500) {
                        try {
                            val responseBody = String(volleyError.networkResponse.data, Charsets.UTF_8)
                            LogUtils.d(
                                "climax.4secure",
                                "[CommandFragment][sendCommand] body = $responseBody"
                            )
                            // Gson returns null for an empty body, which the check below turns
                            // into no dialog.
                            val jsonMap: Map<*, *>? =
                                Gson().fromJson<Map<*, *>>(responseBody, Map::class.java)
                            if (jsonMap != null) {
                                LogUtils.d(
                                    "climax.4secure",
                                    "[CommandFragment][sendCommand] body json = $jsonMap"
                                )
                                // Both "code" and "message" are cast to String, so the server must
                                // send them as JSON strings, for example
                                // {"code":"023","message":"..."}.
                                if (jsonMap.containsKey("code")) {
                                    val errorCode: String = jsonMap["code"] as String
                                    val errorMessage: String = jsonMap["message"] as String
                                    var dialogMessage: String = ""
                                    // Each status accepts only the listed codes; any other
                                    // status/code pair leaves dialogMessage empty, so no dialog is
                                    // shown.
                                    when (statusCode) {
                                        409 -> {
                                            when (errorCode) {
                                                "023" -> {
                                                    dialogMessage =
                                                        referencedFragment.getString(R.string.v2_mg_name_exists_try_another)
                                                }
                                            }
                                        }
                                        410 -> {
                                            when (errorCode) {
                                                "004" -> {
                                                    // The offline notice and the wiring hint are joined
                                                    // with a blank line between them.
                                                    val doPingMessage = referencedFragment.getString(
                                                        R.string.v2_status_panel_offline
                                                    ) + "\n\n" +
                                                        referencedFragment.getString(R.string.v2_newuser_wizard_powered_connected_without_wifi)
                                                    dialogMessage = doPingMessage
                                                }
                                            }
                                        }
                                        404 -> {
                                            when (errorCode) {
                                                "015" -> {
                                                    dialogMessage =
                                                        referencedFragment.getString(R.string.v2_mg_registration_wrong_mac)
                                                }
                                            }
                                        }
                                        405 -> {
                                            when (errorCode) {
                                                "025" -> {
                                                    dialogMessage =
                                                        referencedFragment.getString(R.string.v2_mg_registration_has_been_registered_master)
                                                }
                                                "021" -> {
                                                    dialogMessage =
                                                        referencedFragment.getString(R.string.v2_mg_registration_panel_uptime_error)
                                                }
                                            }
                                        }
                                        406 -> {
                                            when (errorCode) {
                                                "009" -> {
                                                    dialogMessage =
                                                        referencedFragment.getString(R.string.v2_mg_panel_not_supported)
                                                }
                                            }
                                        }
                                    }
                                    // An empty message means the pair had no mapping, and nothing
                                    // is shown.
                                    if (dialogMessage != "") {
                                        // requireContext throws if the fragment is no longer
                                        // attached, while the timeout branch passes the nullable
                                        // context.
                                        DialogUtils.showCommonDialog(
                                            referencedFragment.requireContext(),
                                            dialogMessage
                                        )
                                    }
                                }
                            }
                        } catch (e: UnsupportedEncodingException) {
                            e.printStackTrace()
                        }
                    } // else nothing need to do
                }
            }
        }
    }
}
