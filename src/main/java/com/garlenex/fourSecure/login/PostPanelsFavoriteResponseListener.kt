/*
 * Response listener for the favorite-panel request. It reloads the panel list through the
 * adapter's fragment only when checkCommandResponseAndShowServerErrorToast accepts the response;
 * otherwise nothing more happens here. The fragment and the loading flag go to
 * VolleyResponseListener.
 */
package com.garlenex.fourSecure.login

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

internal class PostPanelsFavoriteResponseListener(private val adapter: PanelSelectionFragment.PanelListAdapter,
                                                  private val showProgressDialog: Boolean,
                                                  fragment: CommandFragment,
                                                  showLoading: Boolean) : VolleyResponseListener(fragment, showLoading) {
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            adapter.fragment.doGetPanelsPanels()
        }
    }
}
