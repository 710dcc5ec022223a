/*
 * Lets the user enter a new panel name, shown next to the panel's MAC, and sends it to the server.
 * Both values arrive as extras on SetPanelNameActivity's intent. The save button validates the
 * text, and if it passes, doPutPanelInfo sends a PUT_PANEL_INFO command. On a successful reply,
 * SetPanelNameResponseListener records the name in GlobalInfo.sPanelName and closes the activity.
 * Cancel closes it without sending anything.
 */
package com.garlenex.fourSecure.drawerMenu.panelManagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import org.json.JSONException
import org.json.JSONObject

class SetPanelNameFragment : CommandFragment() {
    /**
     * Longest accepted name in characters: a 30-character name passes, and a 31-character one is
     * rejected with a toast.
     */
    private val TEXT_MAXIMUM_LENGTH = 30

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_set_device_name, container, false)
        // Both extras come from SetPanelNameActivity.newIntent, and an absent extra gives null.
        val deviceName: String? = requireActivity().intent.extras?.getString(SetPanelNameActivity.Companion.EXTRA_DEVICE_NAME)
        val mac: String? = requireActivity().intent.extras?.getString(SetPanelNameActivity.Companion.EXTRA_MAC_ADDRESS)

        val macBlock: View = view.findViewById<View>(R.id.mac_block)
        val macTextView: TextView = view.findViewById<TextView>(R.id.mac_text_view)
        macBlock.visibility = View.VISIBLE
        macTextView.text = getString(R.string.v2_mac_address) + ": " + mac

        val deviceNameEditText: EditText = view.findViewById(R.id.device_name_edit_text)
        deviceNameEditText.setText(deviceName)

        val cancelButton: Button = view.findViewById(R.id.cancel_button)
        cancelButton.setOnClickListener(View.OnClickListener {
            finishCurrentActivity()
        })

        val saveButton: Button = view.findViewById(R.id.save_button)
        saveButton.setOnClickListener(View.OnClickListener {
            // The checks run in order and stop at the first failure: empty, then too long, then
            // unchanged from the name passed in. Only an edited, non-empty name of at most 30
            // characters reaches the server. For example, resubmitting the shown name as-is gets
            // the name-exists toast.
            if (deviceNameEditText.length() == 0) {
                val msg = requireActivity().resources.getString(R.string.v2_mg_required_cannot_be_blank)
                UIHelper.showToast(msg)
            } else if (deviceNameEditText.length() > TEXT_MAXIMUM_LENGTH) {
                val msg = getString(R.string.v2_mg_max_limit_length)
                UIHelper.showToast(msg)
            } else if (deviceNameEditText.getText().toString() == deviceName) {
                val msg = requireActivity().resources.getString(R.string.v2_mg_name_exists_try_another)
                UIHelper.showToast(msg)
            } else {
                doPutPanelInfo(deviceNameEditText.getText().toString())
            }
        })

        return view
    }

    private fun doPutPanelInfo(deviceName: String) {
        val command: String = HomePortalCommands.PUT_PANEL_INFO

        val innerJsonObject = JSONObject()
        try {
            // The body carries only "panel_name". If put throws, the exception is logged and the
            // command is still sent with whatever the object holds.
            innerJsonObject.put("panel_name", deviceName)
        } catch (exception: JSONException) {
            Helper.logExecptionStackTrace(exception)
        }

        sendRESTCommand(
            command,
            GlobalInfo.sToken,
            innerJsonObject,
            SetPanelNameResponseListener(this, true, deviceName),
            SetPanelNameErrorListener(this, true, command),
            true,
            null
        )
    }

    /**
     * Keeps the submitted name so it can be stored once the server accepts it.
     */
    private class SetPanelNameResponseListener(
        outerclass: CommandFragment,
        showProgressDialog: Boolean,
        val name: String
    ) : VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (!CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                return
            }

            // Reached only after the response passes its check. A rejected rename makes this
            // listener neither store the name nor finish the activity.
            GlobalInfo.sPanelName = this.name

            (referencedFragment as SetPanelNameFragment).finishCurrentActivity()
        }
    }

    /**
     * Adds no handling of its own beyond what VolleyErrorListener does.
     */
    private class SetPanelNameErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, command: String) :
        VolleyErrorListener(outerclass, showProgressDialog, command) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    companion object {
        fun newInstance(): SetPanelNameFragment {
            return SetPanelNameFragment()
        }
    }
}
