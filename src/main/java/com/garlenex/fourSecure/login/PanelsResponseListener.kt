/*
 * Handles a panel-list response once the server status check passes. It stores the returned token
 * globally and for the HTTP service, then rebuilds the fragment's panel list from data.panel.
 * While rebuilding, it recomputes the global master-panel and own-panel counts. It then refreshes
 * the existing adapter, or builds the RecyclerView if there is none yet, and finally reads the
 * panel limits. A failed status check changes nothing.
 */
package com.garlenex.fourSecure.login

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.login.PanelSelectionFragment.PanelInfo
import com.garlenex.fourSecure.services.networking.http.DefaultServerApiNetworkService

import org.json.JSONObject

/**
 * Response listener for getting the panel list
 */
class PanelsResponseListener
/**
 * Constructor
 *
 * @param panelSelectionFragment [PanelSelectionFragment]
 * @param commandFragment        [CommandFragment]
 */
(private val panelSelectionFragment: PanelSelectionFragment,
        private val showProgressDialog: Boolean,
        commandFragment: CommandFragment?,
        showProgressDialog1: Boolean) : VolleyResponseListener(commandFragment, showProgressDialog1) {

    /**
     * onSuccess callback for getting the panel list
     *
     * @param jo               JSONObject
     * @param referencedFragment [CommandFragment]
     */
    override fun onResponseExecute(jo: JSONObject, referencedFragment: CommandFragment) {

        // check response success
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(jo)) {
            // token
            GlobalInfo.sToken = jo.optString("token")
            // The token is stored before any parsing, so a JSONException thrown below still leaves
            // the new token in place.
            DefaultServerApiNetworkService.authToken = GlobalInfo.sToken
            // Unlike the optString reads below, getJSONObject and getJSONArray throw JSONException
            // when "data" or "panel" is missing.
            val jp = jo.getJSONObject("data")
            val ja = jp.getJSONArray("panel")
            // An empty panel array clears the previous list and counts and refreshes the adapter.
            if (ja != null) {
                panelSelectionFragment.mPanelsInfo.clear()

                // The count is reset because the loop increments it once per master panel; masters
                // "1", "0", "1" give 2.
                GlobalInfo.sMasterPanelCount = 0

                for (i in 0 until ja.length()) {
                    val panel = ja.getJSONObject(i)
                    // Missing fields become empty strings, so such a panel counts as neither
                    // master nor subscribed.
                    val panelInfo = PanelInfo(
                            panel.optString("mac", ""),
                            panel.optString("name", ""),
                            panel.optString("xml_version", ""),
                            panel.optString("master", ""),
                            panel.optString("favorite", ""),
                            panel.optString("type", ""),
                            panel.optString("is_subscribed", ""))

                    if (panelInfo.master == "1") {
                        GlobalInfo.sMasterPanelCount++
                    }

                    panelSelectionFragment.mPanelsInfo.add(panelInfo)
                }

                // The count covers every panel in the list, including non-master ones; three
                // panels give 3.
                GlobalInfo.sOwnPanelsCount = panelSelectionFragment.mPanelsInfo.size

                // update/init RecyclerView
                if (panelSelectionFragment.mPanelsAdapter != null) {
                    panelSelectionFragment.mPanelsAdapter!!.notifyDataSetChanged()
                } else {
                    panelSelectionFragment.initPanelRecyclerView()
                }
            }

            // The default "6" applies only when the key is absent; a non-numeric value makes
            // parseInt throw NumberFormatException.
            panelSelectionFragment.mMaxPanelsAllowed = Integer.parseInt(jp.optString("max_panels_allowed", "6"))

            // Read from "data" rather than per panel; it defaults to 0 when absent.
            panelSelectionFragment.mSubscribedCount = Integer.parseInt(jp.optString("subscribed_count", "0"))
        }
    }
}
