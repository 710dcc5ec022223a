/*
 * Fetches a billing page URL for the credentials typed on the login screen and opens it in an
 * external viewer. When invoked as a no-argument function, it builds a JSON body from the
 * fragment's username and password fields and posts it through the listener's outer class. A
 * successful response either launches an ACTION_VIEW intent for a well-formed URL or shows a
 * page-not-found toast, and network errors end in that same toast.
 */
package com.garlenex.fourSecure.login

import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import org.json.JSONException
import org.json.JSONObject

internal class BillingLinkRequest constructor(
    private val listener: LoginFragment.AUTH_LOGINErrorListener,
    private val referencedFragment: CommandFragment?
) : Function0<Unit> {
    override fun invoke() {
        // The cast requires referencedFragment to be a LoginFragment; a null or different fragment
        // throws here before any request is sent.
        val loginFragment = referencedFragment as LoginFragment
        val params = JSONObject()
        // Field text is sent as-is, so empty fields become empty strings in the body and the
        // request still goes out.
        params.put("account", loginFragment.mUsernameEditText.getText().toString())
        params.put("password", loginFragment.mPasswordEditText.getText().toString())
        listener.outerclass.sendRESTCommand(
            HomePortalCommands.POST_BILLING_URL,
            null,
            params,
            object : VolleyResponseListener(listener.outerclass, false) {
                override fun onResponseExecute(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    // Only a response that the shared check accepts is handled; otherwise nothing
                    // more happens here beyond what that check itself shows.
                    if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        LogUtils.d("climax.4secure", "[Billing Link] Get Billing Link succeeded")
                        try {
                            // get billing url
                            val data = responseJsonObject.getString("data")
                            // Despite its name, this flag is true when data parses as a valid URL,
                            // so true opens the page and false shows the toast.
                            val isBillingLinkInvalid = URLUtil.isValidUrl(data)
                            if (isBillingLinkInvalid) {
                                // open billing url
                                listener.outerclass.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(data)
                                    )
                                )
                                return
                            }
                            if (!isBillingLinkInvalid) {
                                // url is invalid
                                UIHelper.showToast(listener.outerclass.getString(R.string.v2_mg_page_not_found))
                                return
                            }
                        } catch (e: JSONException) {
                            Helper.logExecptionStackTrace(e)
                            return
                        }
                    }
                }
            },
            object : VolleyErrorListener(
                listener.outerclass,
                false,
                HomePortalCommands.REGISTER_CHECK_USER_ID
            ) {
                override fun onErrorExecute(
                    volleyError: VolleyError,
                    referencedFragment: CommandFragment
                ) {
                    // Any transport or server error shows the same page-not-found message as an
                    // invalid URL.
                    UIHelper.showToast(listener.outerclass.getString(R.string.v2_mg_page_not_found))
                }
            },
            false,
            null
        )
    }
}
