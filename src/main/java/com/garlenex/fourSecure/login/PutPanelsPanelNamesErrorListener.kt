/*
 * Error listener for the panel rename request. Its onErrorExecute does nothing, so error handling
 * comes only from VolleyErrorListener, which is built with the fragment, the progress flag and the
 * command name.
 */
package com.garlenex.fourSecure.login

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

internal class PutPanelsPanelNamesErrorListener(private val adapter: PanelSelectionFragment.PanelListAdapter,
                                                private val command: String, fragment: CommandFragment,
                                                showProgressDialog: Boolean, commandName: String) : VolleyErrorListener(
    fragment, showProgressDialog, commandName
) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
}
