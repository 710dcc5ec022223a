/*
 * Lets the user choose a time zone from a spinner and saves it either for the panel or for one IP
 * camera, depending on the target extra on the hosting activity's intent. onCreateView builds the
 * spinner first, then, for a camera target, fetches the camera list and preselects that camera's
 * current zone. Save checks the choice, converts the label to its raw server value with
 * TimeZoneHelper and posts it through sendRESTCommand. The activity finishes only once
 * checkCommandResponseAndShowServerErrorToast accepts the reply, and Cancel finishes without
 * sending anything.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorNTactFlavor
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.TimeZoneHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.HintBaseAdapter
import org.json.JSONObject

class TimeZoneFragment : CommandFragment() {
    private lateinit var mTimeZoneSpinner: Spinner
    /**
     * -1 marks no target; onCreateView overwrites it before either button can be pressed.
     */
    private var mTarget: Int = -1
    private var mIPCamMac = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_time_zone, container, false)
        // The spinner must be set up before doGetIPCamDevice below, because that request's
        // response handler reads mTimeZoneSpinner.adapter.
        initTimeZoneSpinner(inflater, view)
        initButtons(view)

        // Bundle.getInt returns 0 when the extras exist but lack this key, so -1 appears only when
        // the intent has no extras at all. In both cases neither target code matches.
        mTarget = requireActivity().intent.extras?.getInt(TimeZoneActivity.EXTRA_TIME_ZONE_TARGET)?: -1
        if (mTarget == TimeZoneActivity.TARGET_IP_CAM) {
            mIPCamMac = requireActivity().intent.extras?.getString(TimeZoneActivity.EXTRA_IP_CAM_MAC)?: ""
            // An empty MAC skips the fetch and also blocks the camera save later, so the spinner
            // keeps whatever the time-zone extra lookup chose.
            if (mIPCamMac.isNotEmpty()) {
                doGetIPCamDevice(mIPCamMac)
            }
        }

        return view
    }

    private fun initTimeZoneSpinner(inflater: LayoutInflater, v: View) {
        mTimeZoneSpinner = v.findViewById(R.id.time_zone_spinner)

        //setup the hint timeZoneAdapter
        val defaultView = inflater.inflate(R.layout.spinner_custom_view, null, false)
        // These display labels are the same ones that TimeZoneHelper later maps to and from raw
        // server values.
        val objects: List<String?> = TimeZoneHelper.getTimeZones()
        val timeZoneAdapter = object : HintBaseAdapter<String>(context, defaultView, objects) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Always setting hide text
                val v = super.getView(position, convertView, parent)
                // Only at hiddenPosition is the title text replaced with that entry from objects;
                // every other row keeps what the base adapter produced.
                if (position == hiddenPosition)
                    (v.findViewById(R.id.title_text_view) as TextView).setText(
                            objects[hiddenPosition])
                return v
            }
        }
        mTimeZoneSpinner.adapter = timeZoneAdapter

        // Camera intents carry no EXTRA_TIME_ZONE, so this looks up null. For them the selection
        // is replaced when doGetIPCamDevice's reply arrives.
        mTimeZoneSpinner.setSelection(
                timeZoneAdapter.getPosition(requireActivity().intent.extras?.getString(TimeZoneActivity.EXTRA_TIME_ZONE)))
    }

    private fun initButtons(v: View) {
        val cancel = v.findViewById(R.id.btn_cancel) as Button
        val save = v.findViewById(R.id.btn_save) as Button

        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finishCurrentActivity()
            }
        })

        save.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                //Check user entry
                val isValid = Helper.isRequiredChecking(mTimeZoneSpinner.id)
                // Position 0 counts as no choice only when Helper reports the spinner as required;
                // otherwise the post goes ahead with whatever item is selected.
                if (isValid && mTimeZoneSpinner.selectedItemPosition == 0) {
                    val message = getString(R.string.v2_mg_timezone_required)
                    UIHelper.showToast(message)
                } else {
                    // For a camera target with an empty MAC, neither branch runs, so Save does
                    // nothing.
                    if (mTarget == TimeZoneActivity.TARGET_PANEL) {
                        doPostUserTimeZone()
                    } else if (mTarget == TimeZoneActivity.TARGET_IP_CAM
                            && mIPCamMac.isNotEmpty()) {
                        doPostIPCamTimeZone(mIPCamMac)
                    }
                }
            }
        })
    }

    private fun doPostUserTimeZone() {
        val command = HomePortalCommands.USER_TIME_ZONE_POST

        val jsWaitContent = JSONObject()
        // The display label is converted to the server's raw value; doGetIPCamDevice applies the
        // reverse mapping when reading a camera's zone.
        jsWaitContent.put("timezone", TimeZoneHelper.mapTimeZoneToRawValue(mTimeZoneSpinner.selectedItem.toString()))

        // Only the FlavorNTactFlavor build adds syncPanelAddrTZ set to "1" to the request body.
        if (FlavorFactory.getFlavorInstance() is FlavorNTactFlavor) {
            jsWaitContent.put("syncPanelAddrTZ", "1")
        }

        // Like the camera post, this closes only when the response check passes.
        val reqSuccessful = object : VolleyResponseListener(this, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    (referencedFragment as TimeZoneFragment).finishCurrentActivity()
                }
            }
        }

        // Errors get no extra handling here beyond whatever VolleyErrorListener itself does with
        // the command.
        val reqFail = object : VolleyErrorListener(this@TimeZoneFragment, true, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                //Do nothing
            }
        }
        sendRESTCommand(command, GlobalInfo.sToken, jsWaitContent, reqSuccessful, reqFail, true, null)
    }

    private fun doGetIPCamDevice(mac: String) {
        val command = HomePortalCommands.IPCAM_DEVICE

        // The device-list request sends an empty body, and the camera is picked out of the reply
        // by its MAC.
        val jsWaitContent = JSONObject()

        val reqSuccessful = object : VolleyResponseListener(this, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    val responseData = responseJsonObject.getJSONArray("data")
                    if (responseData != null) {
                        val n = responseData.length()
                        for(i in 0 until n) {
                            val deviceJsonObject = responseData.getJSONObject(i)
                            // Matching is an exact string comparison on ipcam_mac. The first
                            // matching entry wins and the loop stops, so any later duplicates are
                            // ignored.
                            if (deviceJsonObject.optString("ipcam_mac", "") == mac) {
                                // A missing timezone field yields "", which is passed to
                                // mapRawValueToTimeZone unchanged.
                                val rawTimeZone = deviceJsonObject.optString("timezone", "")
                                val mappedTimeZone = TimeZoneHelper.mapRawValueToTimeZone(rawTimeZone)
                                val timeZoneAdapter = mTimeZoneSpinner.adapter as HintBaseAdapter<String>
                                val position = timeZoneAdapter.getPosition(mappedTimeZone)
                                mTimeZoneSpinner.setSelection(position)
                                break
                            }
                        }
                    }
                }
            }
        }

        val reqFail = object : VolleyErrorListener(this@TimeZoneFragment, true, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                //Do nothing
            }
        }
        sendRESTCommand(command, GlobalInfo.sToken, jsWaitContent, reqSuccessful, reqFail, true, null)
    }

    private fun doPostIPCamTimeZone(mac: String) {
        val command = HomePortalCommands.IPCAM_TIME_ZONE_POST

        val jsWaitContent = JSONObject()
        // The MAC tells the server which camera the zone applies to; the panel post has no such
        // field.
        jsWaitContent.put("ipcam_mac", mac)
        jsWaitContent.put("timezone", TimeZoneHelper.mapTimeZoneToRawValue(mTimeZoneSpinner.selectedItem.toString()))

        val reqSuccessful = object : VolleyResponseListener(this, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    (referencedFragment as TimeZoneFragment).finishCurrentActivity()
                }
            }
        }

        val reqFail = object : VolleyErrorListener(this@TimeZoneFragment, true, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                //Do nothing
            }
        }
        sendRESTCommand(command, GlobalInfo.sToken, jsWaitContent, reqSuccessful, reqFail, true, null)
    }

    companion object {
        /**
         * Takes no arguments, because every input the fragment needs comes from the hosting
         * activity's intent.
         */
        fun newInstance(): TimeZoneFragment {
            return TimeZoneFragment()
        }
    }
}
