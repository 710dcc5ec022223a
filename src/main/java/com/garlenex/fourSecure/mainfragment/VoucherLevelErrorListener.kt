/*
 * Error listener for the voucher level request that reads the error body as JSON and shows its
 * message as a toast. For code "030" it also builds the drawer and tabs and starts polling, the
 * same steps the success listener runs.
 */
package com.garlenex.fourSecure.mainfragment

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.JsonParseException

class VoucherLevelErrorListener(private val mainFragment : MainFragment, private val showProgressDialog : Boolean, private val command : String, commandFragment: CommandFragment, showRetryDialog : Boolean, retryCommand : String) : VolleyErrorListener(commandFragment, showRetryDialog, retryCommand) {

    override fun onErrorExecute(volleyError : VolleyError, referencedFragment : CommandFragment) {

        // Only errors that carry a response body are examined; errors without a network response
        // end here with no action.
        if ( volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            val json = String(volleyError.networkResponse.data, charset("UTF-8"))
            // Unparseable JSON becomes null instead of propagating, so the checks below skip it.
            val map = try {
                Gson().fromJson(json, Map::class.java)
            } catch (e: JsonParseException) {
                null
            }

            if ( map != null && map.containsKey("code") && map.containsKey("message") ) {
                val code = map["code"] as String
                val message = map["message"] as String
                if (code == "030") {

                    UIHelper.showToast(message)
                    mainFragment.createDrawer()
                    mainFragment.createTabLayout()
                    mainFragment.startPolling()

                } else {
                    UIHelper.showToast(message)
                }
            }
        }

    }

}
