package com.garlenex.fourSecure.haTab.group

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

/**
 * The ResponseListener for group control commands.
 *
 * We check whether there's error in the server response here.
 */
internal class GroupDetailResponseListener(private val clickListener: GroupDetailClickListener,
                                           fragment: CommandFragment, showMessage: Boolean) : VolleyResponseListener(fragment, showMessage) {

    /**
     * This only checks the reply for a server error and shows it as a toast. Nothing in the
     * fragment is refreshed on success.
     */
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
    }
}
