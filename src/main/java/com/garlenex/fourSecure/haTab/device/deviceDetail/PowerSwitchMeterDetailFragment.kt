/*
 * Shows a detail screen for one metered or dimmable device, found by its SID in DevicesCenter,
 * with current power, total energy and, for dimmer types, a seek bar that sends dim-level control
 * requests. One DataCenter listener drives all refreshes: it is passed to DevicesCenter when the
 * view is created and registered with WebsocketReceiver between onResume and onPause. Each
 * successful update re-reads the device and calls updateViews. Control requests go out through
 * sendRESTCommand, and a failed request triggers another data refresh plus a timeout dialog when
 * applicable.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.device.deviceDetail.sensor.SensorHistoryActivity
import com.garlenex.fourSecure.haTab.device.deviceDetail.sensor.SensorHistoryFragment
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.github.mikephil.charting.charts.LineChart

import org.json.JSONException
import org.json.JSONObject

class PowerSwitchMeterDetailFragment : PollingCommandFragment() {
    /**
     * Stays null when no device matches mDeviceID; then none of the lateinit views below are bound
     * and updateViews does nothing.
     */
    private var mDevice: Device? = null
    private var mDeviceID: String = ""
    private var mChart: LineChart? = null
    private var mChartData: ArrayList<PowerUsage>? = null
    /**
     * Only one group of views is bound: power_meter and power_switch_meter types bind the block
     * and separator, and every other type binds the seek bar and its label.
     */
    private lateinit var mSeekBarBlock: View
    private lateinit var mSeekBarSeparator: View
    private lateinit var mSeekBar: SeekBar
    private lateinit var mSeekBarPecentageTV: TextView
    private lateinit var mCurrentUsageTV: TextView
    private lateinit var mTotalUsageTV: TextView

    companion object {

        /**
         * The ID goes both into the field and into the arguments bundle, so onCreateView can
         * recover it when the fragment is recreated and its fields are reset.
         */
        fun newInstance(deviceID: String): PowerSwitchMeterDetailFragment {
            val fragment = PowerSwitchMeterDetailFragment()
            fragment.mDeviceID = deviceID
            val args = Bundle()
            args.putString("device_id", deviceID)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        mChartData = ArrayList<PowerUsage>()
        // The bundle value wins, and the field is only the fallback when no argument is present.
        mDeviceID = arguments?.getString("device_id") ?: mDeviceID
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        // The device is fetched again by SID on each successful update, so the screen reflects
        // whatever entry DevicesCenter holds at that moment.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateViews()
            }

            override fun onDataUpdatedFailed() {
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }
        }

        // The listener may fire before the views are inflated; the isInitialized guard in
        // updateViews makes that call return early.
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)

        val rootView = inflater.inflate(R.layout.fragment_power_switch_meter_detail, container, false)

        mDevice?.also { device ->
            if (device.type == "device_type.power_meter" || device.type == "device_type.power_switch_meter") {
                mSeekBarBlock = rootView.findViewById(R.id.seekBar_block)
                mSeekBarSeparator = rootView.findViewById(R.id.separator1)
                mSeekBarBlock.visibility = View.GONE
                mSeekBarSeparator.visibility = View.GONE
            } else {
                mSeekBar = rootView.findViewById(R.id.seekBar)
                mSeekBarPecentageTV = rootView.findViewById(R.id.seekbar_value)
                setupSeekbar()
            }

            mCurrentUsageTV = rootView.findViewById(R.id.current_usage_text_view)
            mTotalUsageTV = rootView.findViewById(R.id.total_usage_text_view)
            val currentUsageBlockRl: RelativeLayout = rootView.findViewById(R.id.current_usage_block)
            val totalUsageBlockRl: RelativeLayout = rootView.findViewById(R.id.total_usage_block)
            // Tapping the total-usage block opens the history screen for energy consumed for this
            // device.
            totalUsageBlockRl.setOnClickListener {
                mDeviceID?.also { deviceId ->
                    val intent = SensorHistoryActivity.newIntent(context)
                    intent.putExtra("history_attribute", SensorHistoryFragment.SensorAttributes.ENERGY_CONSUMED)
                    intent.putExtra("device_id", deviceId)
                    startNewActivity(false, intent)
                }
            }
            // Dimmers still get the usage text views bound, so updateViews keeps writing into
            // these hidden blocks.
            if (device.type == "device_type.dimmer") {
                currentUsageBlockRl.visibility = View.GONE
                totalUsageBlockRl.visibility = View.GONE
            }
        }
        updateViews()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // The listener is stored under the class name, and onPause removes it with the same key,
        // so both strings must stay identical.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS",
                javaClass.toString(), mDevicesCenterListener)
    }

    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS",
                javaClass.toString())
    }

    private fun updateSeekbar() {
        mDevice?.also { device ->
            if (device.statusSwitch == "device_status.on") {
                // Integer.valueOf throws if statusDimLevel is not numeric. With "75", progress
                // becomes 7 by integer division while the label shows the exact "75%".
                val intVal = Integer.valueOf(device.statusDimLevel)
                // The seek bar moves in steps of 10 percent
                mSeekBar!!.progress = intVal / 10
                mSeekBarPecentageTV!!.text = intVal.toString() + "%"
            } else {
                // When the switch is not on, the bar shows 0 whatever dim level is stored.
                mSeekBar!!.progress = 0
                mSeekBarPecentageTV!!.text = "0%"
            }
        }

    }

    private fun setupSeekbar() {
        mSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                // This also runs for programmatic changes from updateSeekbar, not only for user
                // drags.
                mSeekBarPecentageTV.text = (i * 10).toString() + "%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                mDevice?.doNotUpdate(1)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mDevice?.also { device ->
                    device.doNotUpdate(1)
                    // Progress 0 sends request_value "0" with no extra fields and marks the device
                    // off. Progress 4 sends request_value "1" with dimmer_power_level "40", stores
                    // "40" and marks it on. Local state changes right after sending, before any
                    // response.
                    val complexDimValue = seekBar!!.progress * 10
                    if (complexDimValue == 0) {
                        doDeviceControlRequest(device, 0.toString(), null)
                        device.setSwitchedOff()
                    } else {
                        val tHashMap = HashMap<String, Any>()
                        tHashMap.put("dimmer_power_level", complexDimValue.toString())
                        doDeviceControlRequest(device, 1.toString(), tHashMap)
                        device.setStatusDimLevel(complexDimValue.toString())
                        device.setSwitchedOn()
                    }
                }
            }

        })
    }

    private fun updateViews() {
        // mCurrentUsageTV is bound only when the device was found at creation, so this guard also
        // covers the null-device case.
        if (!::mCurrentUsageTV.isInitialized) return
        mDevice?.also { device ->
            mCurrentUsageTV.text = device.statusPower
            mTotalUsageTV.text = device.statusTotalEnergy
            // Only these two types reach updateSeekbar; the meter types never bound mSeekBar.
            if (device.type == "device_type.dimmer_meter" || device.type == "device_type.dimmer") {
                updateSeekbar()
            }
        }
    }

    private fun doDeviceControlRequest(
            device: Device,
            requestValue: String,
            moreParams: HashMap<String, Any>?) {
        // Area and zone strings are parsed to ints. If a JSONException occurs, it is logged and
        // the request is still sent with the fields added so far.
        val jsonObject = JSONObject()
        try {
            jsonObject.put("area", Integer.valueOf(device.area).toInt())
            jsonObject.put("zone", Integer.valueOf(device.zone).toInt())
            jsonObject.put("device_sid", device.sid)
            jsonObject.put("device_type", device.type)
            jsonObject.put("request_value", requestValue)
            moreParams?.also { moreParams ->
                for (key in moreParams.keys) {
                    jsonObject.put(key, moreParams.get(key))
                }
            }

        } catch (e: JSONException) {
            val errorMsg = e.message!!
            LogUtils.d("climax.4secure", errorMsg)
        }
        // Both listeners are created with showProgressDialog set to true, to match the true passed
        // to sendRESTCommand.
        sendRESTCommand(HomePortalCommands.PANEL_DEVICE_CONTROL,
                GlobalInfo.sToken, jsonObject,
                PANEL_DEVICE_CONTROLResponseListener(this, true),
                PANEL_DEVICE_CONTROLErrorListener(this, true, HomePortalCommands.PANEL_DEVICE_CONTROL), true, null)
    }

    private class PANEL_DEVICE_CONTROLResponseListener internal constructor(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

            // A successful response only triggers a check for a server error toast; the device
            // state was already updated locally when the request was sent.
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }

    private class PANEL_DEVICE_CONTROLErrorListener internal constructor(outerclass: CommandFragment,
                                                                         showProgressDialog: Boolean,
                                                                         commandName: String) : VolleyErrorListener(outerclass, showProgressDialog, commandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // The cast holds because doDeviceControlRequest is the only place that creates this
            // listener, always passing this fragment.
            val psmDetailFragment = referencedFragment as PowerSwitchMeterDetailFragment
            val jsonObject = JSONObject()
            try {
                jsonObject.put("deviceId", psmDetailFragment.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
            // A failure triggers a refresh for this device ID so that DevicesCenter's data
            // replaces the local on, off and level changes made when sending.
            DevicesCenter.getInstace().requestDataUpdate(jsonObject, referencedFragment, psmDetailFragment.mDevicesCenterListener!!, false)
            // The timeout dialog is chosen by comparing the error's string form with the class
            // name, so other errors only cause the refresh.
            if (volleyError.toString() == "com.android.volley.TimeoutError")
                DialogUtils.showCommonDialog(psmDetailFragment.context, referencedFragment.getString(R.string.v2_mg_action_timeout))
        }
    }

    /**
     * Pairs one power reading with its time text, the element type of mChartData.
     */
    private inner class PowerUsage {
        var status_power: Float = 0F
        var dateTimeString: String? = null
    }
}
