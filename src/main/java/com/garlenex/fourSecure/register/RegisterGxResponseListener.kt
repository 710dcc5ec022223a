/*
 * Handles the server reply to a new user registration. On success it replaces the current screen
 * with RegisterUserFragmentFinished. On failure it looks for the cloud timeout code. The reply's
 * "code" and "message" strings are read in nested try blocks, so a missing message still lets the
 * code be checked, while a missing code leaves it empty and no dialog appears.
 */
package com.garlenex.fourSecure.register

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import org.json.JSONException
import org.json.JSONObject

internal class RegisterGxResponseListener(private val fragment: RegisterUserFragment2, private val showProgressDialog: Boolean, commandFragment: CommandFragment, showErrorToast: Boolean) : VolleyResponseListener(commandFragment, showErrorToast) {
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            LogUtils.d("climax.4secure", "[Register]new user register succeeded")
            // The cast throws unless the fragment's activity is a SingleFragmentActivity.
            UIHelper.replaceFragmentWithAnimationNext(fragment.activity as SingleFragmentActivity, RegisterUserFragmentFinished.newInstance())
        } else {
            // if server's code is not succeed, check if it's timeoucode
            var code = ""
            var message = ""
            try {
                code = responseJsonObject.getString("code")
                try {
                    message = responseJsonObject.getString("message")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
            // Code "997" shows a dialog with the localized timeout text, which replaces any server
            // message. Other failure codes show no dialog here.
            if (code == "997") {
                // this error is occured by cloud timeout.
                message = referencedFragment.getString(R.string.v2_mg_action_timeout)
                DialogUtils.showCommonDialog(fragment.requireContext(), message)
            }
        }
    }
}
