/*
 * Handles a failed group-delete request. The override has no statements, so all handling comes
 * from the VolleyErrorListener base.
 */
package com.garlenex.fourSecure.haTab.group

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

/**
 * The base class receives the fragment, the reportErrors flag and the command name that
 * DeleteGroupAction supplies.
 */
class DeleteGroupErrorListener internal constructor(
    private val outer: DeleteGroupAction,
    private val showProgressDialog: Boolean,
    fragment: CommandFragment,
    reportErrors: Boolean,
    command: String): VolleyErrorListener(fragment, reportErrors, command) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

    }
}
