/*
 * Handles the reply to the switch "1" shutter request by passing it to the shared server-response
 * check.
 */
package com.garlenex.fourSecure.haTab.group

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONObject

class ShutterSwitchOnResponseListener internal constructor(
    private val outer: ShutterSwitchOnClickListener,
    fragment: CommandFragment,
    reportErrors: Boolean
) : VolleyResponseListener(fragment, reportErrors) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

        // The check's result is ignored, so a reply changes no local state here.
        CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
    }
}
