/*
 * Error listener for the favorite-panel request that adds no handling of its own. Its
 * onErrorExecute is empty, so anything done on error is done by VolleyErrorListener, which is
 * built with the fragment, the loading flag and the command name.
 */
package com.garlenex.fourSecure.login

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

internal class PostPanelsFavoriteErrorListener(private val adapter: PanelSelectionFragment.PanelListAdapter,
                                               private val showProgressDialog: Boolean,
                                               private val command: String,
                                               fragment: CommandFragment,
                                               showLoading: Boolean,
                                               commandName: String) : VolleyErrorListener(fragment, showLoading, commandName) {
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
}
