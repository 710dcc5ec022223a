/*
 * Lets the user choose a radiator temperature offset and send it to the server. The device id and
 * radiator data come from the hosting activity's intent extras, and the device is looked up from
 * them. The spinner shows labels in the current temperature format, and a parallel array holds the
 * API value at the same position. Choosing an item writes its API value into the shared radiator
 * data. Submit builds a JSON body from that data and posts it, and a successful response closes
 * the activity.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail.radiator

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.haTab.device.deviceDetail.TRVDetailFragment2
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import org.json.JSONObject

/**
 * The hosting activity's intent must carry "device_id" and "radiator_data_extra" before the view
 * is created, because onCreateView reads both.
 */
class RadiatorOffsetFragment : CommandFragment() {

    private lateinit var mDeviceId: String
    /**
     * Shared between the spinner listener, which writes the offset, and doPostRadiatorOffset,
     * which reads every field for the request body.
     */
    private lateinit var mRadiatorData: TRVDetailFragment2.RadiatorData
    private lateinit var mDevice: Device
    private lateinit var mOffsetAdapter: OffsetAdapter

    private lateinit var mSelectTextView: TextView

    companion object {
        const val RADIATOR_MODE_P = "P"

        fun newInstance(): RadiatorOffsetFragment {
            return RadiatorOffsetFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_radiator_offset, container, false)

        // A missing extra falls back to an empty id, and the device is still looked up with it.
        mDeviceId = activity?.intent?.extras?.getString("device_id") ?: ""
        mRadiatorData = activity?.intent?.extras?.getSerializable("radiator_data_extra") as TRVDetailFragment2.RadiatorData
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceId)

        mSelectTextView = view.findViewById(R.id.offset_value_text_view)
        val offsetBlock = view.findViewById<View>(R.id.offset_block)
        val spinner = view.findViewById<Spinner>(R.id.trv_offset_spinner)
        val submitButton = view.findViewById<Button>(R.id.submit_button)
        val cancelButton = view.findViewById<Button>(R.id.cancel_button)
        // Only "F" selects the Fahrenheit labels; any other format uses Celsius. A position
        // indexes both this list and listApi, so the arrays must stay in the same order.
        val list = if (GlobalInfo.sTempertureFormat == "F")
            resources.getStringArray(R.array.trv_offset_f).toMutableList()
        else
            resources.getStringArray(R.array.trv_offset_c).toMutableList()
        val listApi = resources.getStringArray(R.array.trv_offset_api_value).toMutableList()
        mOffsetAdapter = OffsetAdapter(requireContext(), list)
        spinner.adapter = mOffsetAdapter
        // Preselects the row whose API value equals the device's current offset. If that value is
        // the third entry of listApi, position 2 is selected and the third label is shown.
        spinner.setSelection(listApi.indexOf(mDevice.getmThermoOffset()))
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (parent != null) {
                    // Stores the API value rather than the display label, so the request always
                    // carries a format-independent value.
                    mRadiatorData.offset = listApi[position]
                    // The summary text is built from the device and the position, not from the
                    // adapter's label list.
                    mSelectTextView.text = UIHelper.getOffsetWithDegree(mDevice, position)
                    mOffsetAdapter.setChecked(position)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("Not yet implemented")
            }
        }
        // Tapping anywhere on the block opens the spinner dropdown.
        offsetBlock.setOnClickListener {
            spinner.performClick()
        }
        submitButton.setOnClickListener {
            doPostRadiatorOffset()
        }
        cancelButton.setOnClickListener {
            finishCurrentActivity()
        }

        return view
    }

    private fun doPostRadiatorOffset() {
        val requestJsonObject = JSONObject()
        // Climax ZB radiators also expect the thermo mode and setpoint
        if (mDevice.radiatorType == Device.RadiatorType.Climax_ZB) {
            requestJsonObject.put("area", mRadiatorData.area)
            requestJsonObject.put("device_id", mRadiatorData.deviceID)
            requestJsonObject.put("zone", mRadiatorData.zone)
            requestJsonObject.put("mode", mRadiatorData.deviceMode.mode)
            requestJsonObject.put("thermo_mode", mRadiatorData.thermoCommand)
            requestJsonObject.put("thermo_setpoint", mRadiatorData.setpoint)
            requestJsonObject.put("thermo_offset", mRadiatorData.offset)
        } else {
            // Other radiator types get the same base fields but no thermo mode or setpoint.
            requestJsonObject.put("area", mRadiatorData.area)
            requestJsonObject.put("device_id", mRadiatorData.deviceID)
            requestJsonObject.put("zone", mRadiatorData.zone)
            requestJsonObject.put("mode", mRadiatorData.deviceMode.mode)
            requestJsonObject.put("thermo_offset", mRadiatorData.offset)
        }

        ApiCommandSender(this).doPostRadiatorControl(
            requestJsonObject,
            true,
            object : ApiCommandSender.OnSendCommandListener {
                override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    // The activity closes only when the response check passes. Otherwise it stays
                    // open so the user can submit again.
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        finishCurrentActivity()
                    }
                }

                override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment, command: String) {
                    // A transport error shows a dialog and keeps the screen open with the chosen
                    // offset intact.
                    DialogUtils.showCommonDialog(requireContext(), getString(R.string.v2_mg_command_error_control_failed))
                }

                override fun onPreExecute() {}
            }
        )
    }
}
