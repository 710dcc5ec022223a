/*
 * Shows the last page of the registration flow and decides how it closes. The layout depends on
 * the hosting RegisterUserActivity's mEntry. When the flavor enables service plan levels, the
 * username and password arguments are kept and, on Next, posted to the billing URL endpoint. A
 * valid URL in the reply opens a dialog that launches a browser and finishes the activity. Without
 * service plans, Next finishes the activity at once.
 */
package com.garlenex.fourSecure.register

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.Button

import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONException
import org.json.JSONObject

class RegisterUserFragmentFinished : CommandFragment() {

    /**
     * Set in onCreateView only when service plan levels are enabled; doPostBillingUrl reads them,
     * so reaching it without that setting would throw UninitializedPropertyAccessException.
     */
    private lateinit var mUsername: String
    private lateinit var mPassword: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The cast assumes the host is RegisterUserActivity; PANEL_SELECTION selects the panel
        // layout and every other entry the new-user layout.
        val entry = (getActivity() as RegisterUserActivity).mEntry
        val layoutResource: Int

        when (entry) {
            RegisterUserActivity.RegisterUserEntry.PANEL_SELECTION -> layoutResource = R.layout.fragment_new_panel_finished
            else -> layoutResource = R.layout.fragment_new_user_finished
        }

        val view = inflater!!.inflate(layoutResource, container, false)
        val nextButton = view.findViewById<Button>(R.id.next_button)

        val flavor = FlavorFactory.getFlavorInstance()
        if (flavor.isEnableServicePlanLevel) {
            // Both the arguments bundle and each key must be present, or the !! throws while the
            // view is being created.
            mUsername = arguments!!.getString("username")!!
            mPassword = arguments!!.getString("password")!!
        }

        nextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The flavor is read again on each click, so the branch follows the flavor as it
                // is at click time.
                val flavor = FlavorFactory.getFlavorInstance()
                if (flavor.isEnableServicePlanLevel) {
                    doPostBillingUrl()
                } else if (!flavor.isEnableServicePlanLevel) {
                    finishCurrentActivity()
                }
            }
        })

        return view
    }

    private fun doPostBillingUrl() {
        val url = HomePortalCommands.POST_BILLING_URL
        val jsonObject = JSONObject()
        jsonObject.put("account", mUsername)
        jsonObject.put("password", mPassword)

        sendRESTCommand(url, null, jsonObject,
            object : VolleyResponseListener(this, true) {
                @Throws(JSONException::class)
                override fun onResponseExecute(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    // A reply with code "038" finishes the activity straight away, without reading
                    // the data field or showing a dialog.
                    if (responseJsonObject.getString("code") == "038") {
                        finishCurrentActivity()
                    } else if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        LogUtils.d("climax.4secure", "[Billing Link] Get Billing Link succeeded")
                        try {
                            // The data field carries the billing URL. An invalid URL shows the
                            // page-not-found toast, and a missing field throws JSONException,
                            // which the catch only logs, so no dialog appears.
                            val billingUrl = responseJsonObject.getString("data")
                            if (URLUtil.isValidUrl(billingUrl)) {
                                showBillingDialog(billingUrl)
                            } else if (!URLUtil.isValidUrl(billingUrl)) {
                                UIHelper.showToast(getString(R.string.v2_mg_page_not_found))
                            }

                        } catch (e: JSONException) {
                            Helper.logExecptionStackTrace(e)
                        }

                    }
                }
            }, object : VolleyErrorListener(this@RegisterUserFragmentFinished, true, url) {
                override fun onErrorExecute(
                    volleyError: VolleyError,
                    referencedFragment: CommandFragment
                ) {
                    // Network and server errors end in the same page-not-found toast and leave the
                    // activity open.
                    UIHelper.showToast(getString(R.string.v2_mg_page_not_found))
                }

            }, true, null)

    }

    internal fun showBillingDialog(url: String) {
        val billingText = getString(R.string.v2_mg_go_to_billing)

        DialogUtils.showCommonDialog(
            context,
            null,
            getString(R.string.v2_ok),
            null,
            billingText,
            {
                // Pressing OK starts a view intent for the URL before finishing, so the billing
                // page opens as this registration activity closes.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                finishCurrentActivity()
            },
            null,
            null
        )
    }

    companion object {

        /**
         * Returns a fragment with no arguments, so when service plan levels are enabled the caller
         * must add username and password before the view is created.
         */
        fun newInstance(): RegisterUserFragmentFinished {
            return RegisterUserFragmentFinished()
        }
    }
}
