/*
 * Shows one switch for the smart alert enable setting and keeps it in step with the server. Each
 * onResume sends a GET and sets mAlertEnable, then the switch, from the response. When the user
 * changes the switch, a POST sends "1" or "0". mAlertEnable is the state both paths share: the
 * change listener uses it to tell a server-driven change from a user change.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.toCheckEnable
import org.json.JSONException
import org.json.JSONObject

class AutoReminderFragment : CommandFragment() {

    /**
     * Last known setting, taken from the server or from the latest user change; false until the
     * first GET answers.
     */
    private var mAlertEnable = false
    private lateinit var mAutoRemindToggle: SwitchCompat

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_auto_reminder, container, false)

        mAutoRemindToggle = view.findViewById(R.id.auto_reminder_toggle)
        // The switch state is refetched on every resume, so it is not restored from saved state.
        mAutoRemindToggle.isSaveEnabled = false
        // The change listener fires on taps and drags alike. The GET response sets mAlertEnable
        // before isChecked, so a state equal to mAlertEnable is not posted back.
        mAutoRemindToggle.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isChecked == mAlertEnable) {
                    return
                }
                // Stored before the POST and kept whatever the POST returns; the next onResume GET
                // replaces it with the server value.
                mAlertEnable = isChecked
                if (isChecked) {
                    // For example, turning the switch on sends smart_alert_enable = "1", and
                    // turning it off sends "0".
                    doPostSmartAlertSetting(TOGGLE_AUTO_ENABLE)
                } else {
                    doPostSmartAlertSetting(TOGGLE_AUTO_DISABLE)
                }
            }
        })
        return view
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, not only the first, so the switch shows the server value each time
        // the fragment comes back to the front.
        doGetSmartAlertSetting()
    }

    /**
     * Sends an empty JSON body with the global token; the switch is touched only when the response
     * passes the server check.
     */
    private fun doGetSmartAlertSetting() {
        val command = HomePortalCommands.SMART_ALERT_GET
        val jsonParams = JSONObject()

        sendRESTCommand(command, GlobalInfo.sToken, jsonParams, object : VolleyResponseListener(this, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val fragment = referencedFragment as AutoReminderFragment
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    val dataNode = responseJsonObject.getJSONObject("data")
                    // optString gives an empty string when the key is absent, and toCheckEnable
                    // turns the string into the flag.
                    val enableNode = dataNode.optString("smart_alert_enable")
                    mAlertEnable = enableNode.toCheckEnable()
                    // mAlertEnable already matches, so updating the switch here posts nothing.
                    mAutoRemindToggle.isChecked = mAlertEnable
                }
            }
        }, object : VolleyErrorListener(this@AutoReminderFragment, true, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            }
        }, true, null)
    }

    /**
     * ischeck is one of the TOGGLE constants and is sent as the smart_alert_enable field.
     */
    private fun doPostSmartAlertSetting(ischeck: String) {
        val command = HomePortalCommands.SMART_ALERT_POST
        val jsonParams = JSONObject()

        try {
            jsonParams.put("smart_alert_enable", ischeck)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(command, GlobalInfo.sToken, jsonParams, object : VolleyResponseListener(this, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val fragment = referencedFragment as AutoReminderFragment
                // The result only drives the server error toast; the switch and mAlertEnable are
                // left as they are.
                checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            }
        }, object : VolleyErrorListener(this@AutoReminderFragment, true, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            }
        }, true, null)
    }

    companion object {
        /**
         * String values sent for the field: "1" enables and "0" disables.
         */
        const val TOGGLE_AUTO_ENABLE = "1"
        const val TOGGLE_AUTO_DISABLE = "0"
        fun newInstance(): AutoReminderFragment {
            return AutoReminderFragment()
        }
    }
}
