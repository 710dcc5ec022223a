/*
 * Handles a delete-panels response by first clearing the command-sent dialog. Only if the response
 * passes the server check does it delete the panel's local data and then reload the panel list.
 */
package com.garlenex.fourSecure.login

import com.android.volley.Response
import com.garlenex.fourSecure.command.CommandFragment
import org.json.JSONObject

internal class DeletePanelsResponseListener(private val adapter: PanelSelectionFragment.PanelListAdapter,
                                            private val panelInfo: PanelSelectionFragment.PanelInfo) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        adapter.fragment.clearCommandSentDialog()
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(response)) {
            adapter.deleteLocalData(panelInfo)
            adapter.fragment.doGetPanelsPanels()
        }
    }
}
