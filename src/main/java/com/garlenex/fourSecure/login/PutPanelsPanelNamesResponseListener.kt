/*
 * Response listener for the rename request. On every response passed to onResponseExecute, it
 * stores the new name in GlobalInfo and then reloads the panel list through the adapter's
 * fragment.
 */
package com.garlenex.fourSecure.login

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

internal class PutPanelsPanelNamesResponseListener(private val adapter: PanelSelectionFragment.PanelListAdapter,
                                                   private val panelName: String, fragment: CommandFragment,
                                                   showProgressDialog: Boolean) : VolleyResponseListener(fragment, showProgressDialog) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        // The name comes from the constructor, not from the response.
        GlobalInfo.sPanelName = panelName
        adapter.fragment.doGetPanelsPanels()
    }
}
