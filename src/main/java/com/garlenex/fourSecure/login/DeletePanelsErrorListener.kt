/*
 * Handles a failed delete-panels request by clearing the fragment's command-sent dialog and then
 * parsing the error. A null error, an unparsed response or any other code ends there with no
 * further action.
 */
package com.garlenex.fourSecure.login

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.helpers.UIHelper

internal class DeletePanelsErrorListener(private val adapter: PanelSelectionFragment.PanelListAdapter) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        adapter.fragment.clearCommandSentDialog()
        if (error != null) {
            val response = ErrorHandler.getErrorResponse(error)
            if (response != null) {
                // server code "010" forces a logout
                if (response.code == "010") {
                    // The fragment's activity is cast here, so it must be a
                    // SingleFragmentActivity.
                    UIHelper.logout(adapter.fragment.activity as SingleFragmentActivity, null)
                }
            }
        }
    }
}
