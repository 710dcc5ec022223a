/*
 * Shows the selected panel's name and lets the user open screens to rename the panel or its areas.
 * Each onResume sends a PANEL_INFO command, and GetDeviceInfoResponseListener writes the returned
 * name into the text view and the returned MAC into mMac, so coming back from the rename screen
 * shows the current name. The rename row's click handler reads both the displayed name and mMac,
 * and uses GlobalInfo.sMacID until a reply has set mMac.
 */
package com.garlenex.fourSecure.drawerMenu.panelManagement

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.panelManagement.areaName.SetAreaNameActivity
import com.garlenex.fourSecure.models.PanelCenter
import org.json.JSONObject

class PanelManagementFragment : CommandFragment() {
    private lateinit var mDeviceNameTextView: TextView
    /**
     * Stays unset until a PANEL_INFO reply contains "mac". Reading it earlier throws, which is why
     * the click handler checks isInitialized first.
     */
    private lateinit var mMac: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_panel_management, container, false)

        mDeviceNameTextView = view.findViewById(R.id.panel_name_text_view)

        val layout: ViewGroup = view.findViewById(R.id.panel_name_layout)
        layout.setOnClickListener(View.OnClickListener {
            // Passes the name currently shown, so the edit screen can tell whether the user
            // changed it. Until a PANEL_INFO reply brings "mac", the selected panel's MAC is shown.
            val mac = if (::mMac.isInitialized) mMac else GlobalInfo.sMacID
            val intent: Intent = SetPanelNameActivity.newIntent(context!!, mDeviceNameTextView.text.toString(), mac)
            startNewActivity(false, intent)
        })

        // Shown only for panels with more than one area: an mNumberOfAreas of 0 or 1 hides it, and
        // 2 shows it. The check runs once per view creation, not on resume.
        val areaNameBlock: View = view.findViewById(R.id.area_name_block)
        areaNameBlock.setOnClickListener(View.OnClickListener {
            val intent: Intent = SetAreaNameActivity.newIntent(context!!)
            startNewActivity(false, intent)
        })

        // area name block
        areaNameBlock.visibility = if (PanelCenter.getInstace().panel.mNumberOfAreas <= 1) View.GONE else View.VISIBLE
        return view
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from SetPanelNameActivity, so a newly saved
        // name is fetched again.
        updateDeviceInfo()
    }

    private fun updateDeviceInfo() {
        val command: String = HomePortalCommands.PANEL_INFO
        // PANEL_INFO is sent with an empty JSON body.
        val jsonObject = JSONObject()

        sendRESTCommand(
            command,
            GlobalInfo.sToken,
            jsonObject,
            GetDeviceInfoResponseListener(this, true),
            GetDeviceInfoErrorListener(this, true, command),
            true,
            null
        )
    }

    /**
     * Handles the PANEL_INFO reply. It is built with this fragment, so referencedFragment can be
     * cast back to PanelManagementFragment.
     */
    private class GetDeviceInfoResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) :
        VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (!CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                return
            }

            // A reply that passes the check but has no "data" leaves the screen unchanged.
            if (!responseJsonObject.has("data")) {
                return
            }

            val dataJsonObject: JSONObject = responseJsonObject.getJSONObject("data")

            val fragment: PanelManagementFragment = referencedFragment as PanelManagementFragment
            // "name" and "mac" are applied independently. A missing key keeps the previous value,
            // and a missing "mac" leaves mMac unset.
            if (dataJsonObject.has("name")) {
                fragment.mDeviceNameTextView.text = dataJsonObject.getString("name").toString()
            }
            if (dataJsonObject.has("mac")) {
                fragment.mMac = dataJsonObject.getString("mac").toString()
            }
        }
    }

    /**
     * Adds no handling of its own beyond what VolleyErrorListener does.
     */
    private class GetDeviceInfoErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, command: String) :
        VolleyErrorListener(outerclass, showProgressDialog, command) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    companion object {
        fun newInstance(): PanelManagementFragment {
            return PanelManagementFragment()
        }
    }
}
