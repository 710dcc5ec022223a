/*
 * Handles the registration reply. Success opens RegisterUserFragmentFinished carrying the user
 * name and password typed into the form. Failure checks the reply's code for the cloud timeout
 * value and shows a dialog for it. The failure path reads "code" and "message" in nested try
 * blocks, so a missing message does not lose the code.
 */
package com.garlenex.fourSecure.register

import android.os.Bundle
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

internal class RegisterPanelResponseListener(private val fragment: RegisterUserFragment2, private val showProgressDialog: Boolean, commandFragment: CommandFragment, showErrorToast: Boolean) : VolleyResponseListener(commandFragment, showErrorToast) {
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            LogUtils.d("climax.4secure", "[Register]new user register succeeded")

            // pass the entered credentials on to the finished page
            val register3 = RegisterUserFragmentFinished.newInstance()
            // The values are read from the form views when the reply arrives, under the keys
            // "username" and "password".
            val bundle = Bundle()
            bundle.putString("username", fragment.mUsernameEditText.text.toString())
            bundle.putString("password", fragment.mPasswordEditText.text.toString())
            register3.arguments = bundle
            // The cast throws unless the fragment's activity is a SingleFragmentActivity.
            UIHelper.replaceFragmentWithAnimationNext(fragment.activity as SingleFragmentActivity, register3)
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
            // For example, a reply with code "997" shows a dialog with the localized timeout text,
            // which replaces any server message. Any other code shows nothing here.
            if (code == "997") {
                // this error is occured by cloud timeout.
                message = referencedFragment.getString(R.string.v2_mg_action_timeout)
                DialogUtils.showCommonDialog(fragment.requireContext(), message)
            }
        }
    }
}
