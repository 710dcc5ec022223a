/*
 * Handles a failed rule-post request when the base URL contains "v2". It first clears the rule's
 * number. It then sends server errors, and responses with no body, to the inherited
 * handleHTTPErrorCode. Other responses have their body decoded as UTF-8 JSON into a map, and two
 * known 409 codes are turned into user toasts.
 */
package com.garlenex.fourSecure.haTab.rule

import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.UnsupportedEncodingException

internal class DoPostRuleErrorListener(private val showProgressDialog: Boolean, fragment: CommandFragment, showDialog: Boolean, errorMessage: String, val ruleDetailFragment: RuleDetailFragment, private val ruleNo: String, private val command: String)
    : VolleyErrorListener(fragment, showDialog, errorMessage) {

    override fun onErrorExecute(error: VolleyError, fragment: CommandFragment) {
        // Nothing happens, not even clearing mNo, unless the configured base URL contains "v2".
        if (UIHelper.getResString(R.string.base_url).contains("v2")) {
            // The rule number is blanked on every failure on this path, before the response is
            // checked.
            ruleDetailFragment.mRule.mNo = ""
            if (error.networkResponse != null) {
                val statusCode = error.networkResponse.statusCode
                val errorMessage = error.message
                // A status of 500 or more, or a missing body, goes to the generic HTTP-code
                // handler instead of body parsing.
                if (error.networkResponse.data == null || statusCode >= 500) {
                    handleHTTPErrorCode(statusCode)
                } else {
                    try {
                        val result = String(error.networkResponse.data, Charsets.UTF_8)
                        // Gson parses the JSON object into a generic map so the "code" and
                        // "message" keys can be read.
                        val jobj = Gson().fromJson(result, MutableMap::class.java)
                        if (null != jobj && jobj.containsKey("code")) {
                            val code = jobj["code"] as String
                            val message= jobj["message"] as String
                            // Only status 409 is mapped here. Code "036" means the name already
                            // exists, and "039" (below) means the rule setup is too long. Other
                            // codes and statuses show nothing.
                            if (statusCode.equals(409)) {
                                when (code) {
                                    "036" -> {
                                        UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_name_exists_try_another))
                                    }
                                }
                            }
                            if (statusCode.equals(409)) {
                                when (code) {
                                    "039" -> {
                                        UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_rule_setup_exceed_length_limit))
                                    }
                                }
                            }
                        }
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    } catch (e: JsonParseException) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }
}
