/*
 * Handles a failed switch "0" shutter request. The override is empty, so all handling comes from
 * the VolleyErrorListener base with the given fragment, flag and command.
 */
package com.garlenex.fourSecure.haTab.group

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

class ShutterSwitchOffErrorListener internal constructor(
    private val outer: ShutterSwitchOffClickListener,
    fragment: CommandFragment,
    reportErrors: Boolean,
    command: String
) : VolleyErrorListener(fragment, reportErrors, command) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

    }
}
