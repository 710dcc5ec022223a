/*
 * Reacts to a failed user ID check by reading the server's error body and showing a hint on the
 * registration form when the name is already taken. onErrorExecute acts only when the base URL
 * resource contains "v2". It takes the status code from the network response, parses the body into
 * a map through getHttpBodyJson, and looks at the map's "code" entry. The listener writes straight
 * into the views of the RegisterUserFragment2 it was given, so that fragment's views must exist
 * when the error arrives.
 */
package com.garlenex.fourSecure.register

import android.view.View
import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.UnsupportedEncodingException

/**
 * Handles errors from checking the user ID on the V2 cloud.
 */
internal class CheckUserIdErrorListener(private val fragment: RegisterUserFragment2, private val showProgressDialog: Boolean, commandFragment: CommandFragment, showErrorToast: Boolean, defaultErrorMessage: String) : VolleyErrorListener(commandFragment, showErrorToast, defaultErrorMessage) {
    /**
     * Decodes the raw response bytes as UTF-8 and lets Gson turn the JSON object into a map.
     * Malformed JSON is caught and gives null. The caller has already checked that networkResponse
     * and its data are non-null.
     */
    private fun getHttpBodyJson(volleyError: VolleyError): Map<String, Any>? {
        try {
            val body = String(volleyError.networkResponse.data, Charsets.UTF_8)
            LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body = $body")
            @Suppress("UNCHECKED_CAST")
            val map = Gson().fromJson(body, Map::class.java) as Map<String, Any>?
            if (map != null) {
                LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body json = $map")
            }
            return map
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            return null
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            return null
        }
    }

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        val baseurl = UIHelper.getResString(R.string.base_url)
        // ONLY handle this special function in V2 cloud
        if (baseurl.contains("v2")) {
            val response: NetworkResponse?
            var statusCode = 0
            var errorMessage: String? = null
            var jsonBody: Map<String, Any>? = null
            response = volleyError.networkResponse
            if (response != null) {
                statusCode = response.statusCode
                errorMessage = volleyError.message
                // Bodies of 5xx responses are not parsed. For example, a 409 body is parsed, while
                // a 503 leaves jsonBody null and nothing is shown.
                if (response.data != null && statusCode < 500) {
                    jsonBody = getHttpBodyJson(volleyError)
                }
                if (jsonBody != null) {
                    if (jsonBody.containsKey("code")) {
                        // The safe casts give null when an entry is missing or is not a string.
                        // Gson reads a code sent as a JSON number as a Double, so it never equals
                        // "023".
                        val code = jsonBody["code"] as? String
                        val message = jsonBody["message"] as? String
                        // A 409 conflict with code "023" is the one case handled. Any other status
                        // or code falls through silently and leaves the hint as it was.
                        if (statusCode == 409 && code == "023") {
                            // If the user name already exists, show the hint under the field.
                            fragment.mWrongUserIDTextView.visibility = View.VISIBLE
                            fragment.mWrongUserIDTextView.setText(R.string.v2_mg_name_exists_try_another)
                        }
                    }
                }
            }
        }
    }
}
