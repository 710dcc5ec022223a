package com.garlenex.fourSecure.haTab.group

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

internal class GroupDetailErrorListener
/**
 * Construct the ErrorListener for group control commands
 *
 * @param clickListener     The ClickListener that sent the command
 * @param fragment          The fragment where the command is sent
 * @param showMessage       Passed on to [VolleyErrorListener]
 * @param dataDeleteCommand Passed on to [VolleyErrorListener]
 */
constructor(
        private val clickListener: GroupDetailClickListener, fragment: CommandFragment,
        showMessage: Boolean, dataDeleteCommand: String) : VolleyErrorListener(fragment, showMessage, dataDeleteCommand) {

    // Left empty, so any failure handling comes from VolleyErrorListener, which receives
    // showMessage and the data delete command.
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
    }
}
