/*
 * Error listener for the panel info request that forwards the retry-dialog flag and retry command
 * to VolleyErrorListener; its own onErrorExecute does nothing.
 */
package com.garlenex.fourSecure.mainfragment

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

class PanelInfoErrorListener(private val mainFragment : MainFragment, private val showProgressDialog : Boolean, private val command : String, commandFragment: CommandFragment, showRetryDialog : Boolean, retryCommand : String) : VolleyErrorListener(commandFragment, showRetryDialog, retryCommand) {

    override fun onErrorExecute(volleyError : VolleyError, referencedFragment : CommandFragment) {
    }

}
