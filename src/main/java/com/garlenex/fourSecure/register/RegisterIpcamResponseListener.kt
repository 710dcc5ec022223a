/*
 * On a successful registration reply, moves to the finished page by replacing the current fragment
 * with RegisterUserFragmentFinished. A failed reply leaves the screen as it is.
 */
package com.garlenex.fourSecure.register

import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import org.json.JSONObject

internal class RegisterIpcamResponseListener(private val fragment: RegisterUserFragment2, private val showProgressDialog: Boolean, commandFragment: CommandFragment, showErrorToast: Boolean) : VolleyResponseListener(commandFragment, showErrorToast) {
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            LogUtils.d("climax.4secure", "[Register]new user register succeeded")
            // The cast throws unless the fragment's activity is a SingleFragmentActivity.
            UIHelper.replaceFragmentWithAnimationNext(fragment.activity as SingleFragmentActivity, RegisterUserFragmentFinished.newInstance())
        }
    }
}
