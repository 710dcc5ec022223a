/*
 * On a successful panel info reply, stores the panel's name in GlobalInfo.sPanelName and asks
 * MainFragment to refresh the name shown in the UI.
 */
package com.garlenex.fourSecure.mainfragment

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

class PanelInfoResponseListener (private val mainFragment : MainFragment, private val showProgressDialog : Boolean, commandFragment: CommandFragment, showErrorDialog : Boolean) : VolleyResponseListener(commandFragment, showErrorDialog) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment : CommandFragment) {
        if ( CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject) ) {
            // This call is not in a try block, so a reply without a data object throws out of this
            // method.
            val dataJsonObject = responseJsonObject.getJSONObject("data")
            val panelName = dataJsonObject.optString("name", "")
            GlobalInfo.sPanelName = panelName
            mainFragment.updatePanelNameUI()
        }
    }


}
