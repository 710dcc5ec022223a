/*
 * Shows one radiator device's current temperature, heat setpoint and schedule mode, and sends
 * setpoint and schedule commands for it. On creation the fragment looks up the device by ID in
 * DevicesCenter, asks for a data update and fills its views. A DataCenter listener, also
 * registered with the websocket receiver between onResume and onPause, reloads the device and
 * redraws on each control update. Releasing the slider thumb sends a thermostat REST command, and
 * clicking a radio button sends a schedule command through ThermostatController. Both then call
 * showProgress, whose dialog is cleared by the next update or failure callback or after 20
 * seconds.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import org.json.JSONException
import org.json.JSONObject

/**
 * Reads and writes the inherited mDevicesCenterListener, mDialogCount and mDialogs from
 * PollingCommandFragment.
 */
class RadiatorDetailFragment : PollingCommandFragment() {

    companion object {
        /**
         * Twenty seconds: how long showProgress waits before clearing the command-sent dialog if
         * no update callback has cleared it first.
         */
        private val COMMAND_REQUEST_WAITING_MILLISECS = 20000

        private const val ARG_DEVICE_ID = "device_id"

        /**
         * The device ID is set on the field and also passed through the fragment arguments.
         */
        fun newInstance(deviceID: String): RadiatorDetailFragment {
            val newInstance = RadiatorDetailFragment()
            newInstance.mDeviceID = deviceID
            val args = Bundle()
            args.putString(ARG_DEVICE_ID, deviceID)
            newInstance.arguments = args
            return newInstance
        }
    }

    /**
     * Empty until set by newInstance or read back from the arguments in onCreateView.
     */
    private var mDeviceID = ""
    private lateinit var mTemperatureTextView: TextView
    private lateinit var mPowerOffBlock: View
    private lateinit var mDeviceDetailBlock: View

    private lateinit var mSlider: VerticalSeekbar_2Thumbs

    private lateinit var mScheduleRadioGroup: RadioGroup

    /**
     * Null while DevicesCenter has no device for mDeviceID; the view updates and command handlers
     * check this before using it.
     */
    private var mDevice: Device? = null
    /**
     * Handler whose delayed task clears the dialog; it is set to null when that task runs or when
     * an update or failure callback arrives.
     */
    var mProgressTimer: Handler? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Arguments take precedence because they are restored when the system recreates the
        // fragment, while the field would be back to empty.
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
        // Kept in the inherited field so the websocket registration in onResume and the thermostat
        // error listener can reuse the same callbacks.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {

            }

            // Drops the command-sent dialog, then reloads the device from DevicesCenter and
            // redraws all views from it.
            override fun onDataUpdatedSuccessfulForControl() {
                clearCommandSentDialog()
                if (mProgressTimer != null) {
                    mProgressTimer = null
                }
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateAllViews()
            }

            override fun onDataUpdatedFailed() {
                clearCommandSentDialog()
                if (mProgressTimer != null) {
                    mProgressTimer = null
                }
            }
        }
        // Requests a refresh with no state object; results come back through the listener just
        // built.
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)


        val rootView = inflater.inflate(R.layout.fragment_radiator_detail, container, false)

        mTemperatureTextView = rootView.findViewById(R.id.temp_text_view)
        mPowerOffBlock = rootView.findViewById(R.id.power_off_block)
        mDeviceDetailBlock = rootView.findViewById(R.id.device_detail_blcok)
        updateCurrentTemp()
        mSlider = rootView.findViewById(R.id.seekBar)
        // Slider values are hundredths of a degree: 500 to 3000 is 5.00 to 30.00 °C, and 4100 to
        // 8600 is the same span in Fahrenheit, 41.00 to 86.00 °F.
        if (GlobalInfo.sTempertureFormat == "F") {
            mSlider.setMinValue(4100)
            mSlider.setMaxValue(8600)
        } else {
            mSlider.setMinValue(500)
            mSlider.setMaxValue(3000)
        }
        // Runs setupVerticalSeekbar only once, after the first layout pass, because the listener
        // removes itself before doing the work.
        mSlider.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            @Suppress("DEPRECATION")
            override fun onGlobalLayout() {
                mSlider.viewTreeObserver.removeOnGlobalLayoutListener(this)
                setupVerticalSeekbar()
            }

        })
        mSlider.setThumbTextSize(18f)
        mScheduleRadioGroup = rootView.findViewById(R.id.schedule_radio_group)
        setupScheduleRadioButtons(rootView)
        // Fills the views now; the layout callback later places the thumb a second time from the
        // device.
        updateAllViews()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", javaClass.toString(), mDevicesCenterListener)
    }

    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", javaClass.toString())
    }

    /**
     * Shows the command-sent dialog, raises the inherited dialog counter by two, then posts a task
     * that clears the dialog after COMMAND_REQUEST_WAITING_MILLISECS. An update or failure
     * callback from the DataCenter listener clears it earlier.
     */
    fun showProgress() {
        showCommandSentDialog()
        synchronized(this) { mDialogCount += 2 }
        if (mProgressTimer != null) {
            mProgressTimer = null
        }
        // Handler() binds to the calling thread's looper, so when called from these UI callbacks
        // the clearing task runs on the UI thread.
        mProgressTimer = Handler()
        mProgressTimer!!.postDelayed({
            clearCommandSentDialog()
            mProgressTimer = null
        }, COMMAND_REQUEST_WAITING_MILLISECS.toLong())
    }

    private fun setupScheduleRadioButtons(parent: View) {
        val normalRadioButton = parent.findViewById<AppCompatRadioButton>(R.id.radio_normal)
        val sheduleOffRadioButton = parent.findViewById<AppCompatRadioButton>(R.id.radio_no_schedule)
        UIHelper.tintAppcomapRadioButtonForAPILess21(normalRadioButton)
        UIHelper.tintAppcomapRadioButtonForAPILess21(sheduleOffRadioButton)
        // One listener serves both buttons, and the clicked view decides the mode: "1" for the
        // normal button and "0" for the no-schedule one.
        val listener : View.OnClickListener = View.OnClickListener { view ->
            if (mDevice != null) {
                mDevice!!.doNotUpdate(1)
                val operation = if (view == normalRadioButton) "1" else "0"

                // Updates the cached device before the command returns, so a redraw from the cache
                // shows the new mode right away.
                mDevice!!.setThermoScheduleSetting(operation)

                // Integer.valueOf turns the operation string into 1 or 0 for the schedule command.
                ThermostatController.doSetScheduleMode(Integer.valueOf(operation), this@RadiatorDetailFragment, SetScheduleModeResponseListener(this@RadiatorDetailFragment, true), SetScheduleModeErrorListener(this@RadiatorDetailFragment, true, HomePortalCommands.DEVICE_THERMOSTAT), false, mDevice!!)
                showProgress()
            }
        }
        normalRadioButton.setOnClickListener(listener)
        sheduleOffRadioButton.setOnClickListener(listener)
    }

    private fun updateAllViews() {
        updateThumbsWithSetpoint()
        updateCurrentTemp()
        updateScheduleMode()
        // Like the helpers above, this leaves the views as they are while no device is found.
        mDevice?.let { checkDevicePower(it) }
    }

    /**
     * Any setting other than "1" or "0" leaves the checked button unchanged.
     */
    private fun updateScheduleMode() {
        if (mDevice != null) {
            if (mDevice!!.thermoScheduleSetting == "1") {
                mScheduleRadioGroup.check(R.id.radio_normal)
            } else if (mDevice!!.thermoScheduleSetting == "0") {
                mScheduleRadioGroup.check(R.id.radio_no_schedule)
            }
        }
    }

    private fun updateCurrentTemp() {
        if (mDevice != null) {
            val temp = mDevice!!.getTemperature()
            mTemperatureTextView.text = UIHelper.getDegreeWithCurrentMeasurementUnit(mDevice!!, temp, this.resources)
        }
    }

    /**
     * The stored setpoint is treated as hundredths of °C. For Fahrenheit it becomes 3200 + c * 9 /
     * 5: a setpoint of 2000 (20.00 °C) gives 6800. The label is the rounded value divided by 100.
     */
    private fun updateThumbsWithSetpoint() {
        if (mDevice != null) {
            val heatPoint = mDevice!!.getThermoSetpointHeat().toFloat()
            if (GlobalInfo.sTempertureFormat == "F") {
                val x = 3200 + (heatPoint * 9) / 5
                mSlider.setLowerThumbValue(x)
                mSlider.setLowerThumbString((ThermostatController.roundSetPoint(x).toFloat() / 100).toString())
            } else {
                mSlider.setLowerThumbValue(heatPoint)
                mSlider.setLowerThumbString((ThermostatController.roundSetPoint2(heatPoint).toFloat() / 100).toString())
            }
        }
    }

    /**
     * Shows only the lower thumb, which carries the heat setpoint, redraws it from the device and
     * attaches the drag handlers.
     */
    private fun setupVerticalSeekbar() {
        mSlider.setShowLowerThumb(true)
        mSlider.setShowUpperThumb(false)
        updateThumbsWithSetpoint()
        mSlider.setOnThumbActionListener(object : VerticalSeekbar_2Thumbs.OnDoubleThumbActionInterface {
            // Runs when the thumb is released and sends the setpoint. In Fahrenheit the rounded
            // slider value is mapped to Celsius before sending, and the cached device is not
            // written. In Celsius the rounded value is both written to the cached device and sent.
            override fun OnThumbUp(thumbNumber: Int, thumbVal: Float) {
                if (mDevice != null) {
                    mDevice!!.doNotUpdate(1)
                    if (GlobalInfo.sTempertureFormat == "F") {
                        mSlider.setLowerThumbString((ThermostatController.roundSetPoint(thumbVal).toFloat() / 100).toString())
                        val heatTempForCelsius = ThermostatController.mapRadiatorValuetoCelsius(ThermostatController.roundSetPoint(thumbVal))

                        doRadiatorSetpoint(mDevice!!, true, heatTempForCelsius.toString())
                    } else {
                        mDevice!!.setThermoSetpointHeat(ThermostatController.roundSetPoint2(thumbVal).toString())
                        doRadiatorSetpoint(mDevice!!, true, ThermostatController.roundSetPoint2(thumbVal).toString())
                    }
                }
            }

            // Nothing is sent while dragging; only OnThumbUp sends a command.
            override fun OnThumbMove(thumbNumber: Int, thumbVal: Float) {
                // Used for just displaying values.
                if (GlobalInfo.sTempertureFormat == "F") {
                    mSlider.setLowerThumbString((ThermostatController.roundSetPoint(thumbVal).toFloat() / 100).toString())
                } else {
                    mSlider.setLowerThumbString((ThermostatController.roundSetPoint2(thumbVal).toFloat() / 100).toString())
                }
            }

            override fun OnThumbDown(thumbNumber: Int, thumbVal: Float) {

            }
        })
    }

    /**
     * Builds the thermostat request for the device and sends it through the inherited
     * sendRESTCommand, then shows progress. heatOnOff picks thermo_mode "4" when true and "0" when
     * false; both callers here pass true.
     */
    private fun doRadiatorSetpoint(device: Device, heatOnOff: Boolean, thermoSetPoint: String) {
        val zlink_request: JSONObject = JSONObject()
        val ThermoMode = if (heatOnOff) "4" else "0"
        try {
            zlink_request.put("area", Integer.valueOf(device.area))
            zlink_request.put("zone", Integer.valueOf(device.zone))
            zlink_request.put("device_id", device.sid)
            zlink_request.put("mode", "P")
            zlink_request.put("thermo_mode", ThermoMode)
            zlink_request.put("thermo_setpoint", thermoSetPoint)
        } catch (jsonexception: JSONException) {
            LogUtils.d("climax.4secure", jsonexception.message!!)
        }

        sendRESTCommand(HomePortalCommands.DEVICE_THERMOSTAT, GlobalInfo.sToken, zlink_request,
                DEVICE_THERMOSTATResponseListener(this, true),
                DEVICE_THERMOSTATErrorListener(this, true, HomePortalCommands.DEVICE_THERMOSTAT),
                false, null)

        showProgress()
    }


    /**
     * Exactly one of the two blocks is visible: the detail block when the device reports switched
     * on, the power-off block otherwise.
     */
    private fun checkDevicePower(mDevice: Device) {
        if (mDevice.isSwitchedOn) {
            mPowerOffBlock.visibility = View.GONE
            mDeviceDetailBlock.visibility = View.VISIBLE
        } else {
            mDeviceDetailBlock.visibility = View.GONE
            mPowerOffBlock.visibility = View.VISIBLE
        }
    }

    /**
     * Only checks the response and lets the shared helper toast any server error; views are
     * redrawn by the DataCenter listener, not here.
     */
    private class DEVICE_THERMOSTATResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {
        public override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }


    /**
     * On any failure it asks DevicesCenter to refresh this device, passing its ID in a state
     * object, and the shared listener redraws the views with the result. The cast means it must be
     * attached to a RadiatorDetailFragment.
     */
    class DEVICE_THERMOSTATErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, commandName: String) : VolleyErrorListener(outerclass, showProgressDialog, commandName) {
        public override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val commandFrag = referencedFragment as RadiatorDetailFragment
            val stateObject = JSONObject()
            try {
                stateObject.put("deviceId", commandFrag.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
            DevicesCenter.getInstace().requestDataUpdate(stateObject, referencedFragment, commandFrag.mDevicesCenterListener!!, false)
            // Only a Volley timeout gets the dialog, matched when the error's string form equals
            // that class name exactly; other errors show nothing here.
            if (volleyError.toString().toString().equals("com.android.volley.TimeoutError")) {
                val builder = AlertDialog.Builder(referencedFragment.context)
                builder.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(R.string.v2_ok) { dialog, which ->
                    // User clicked OK button
                }
                builder.setOnCancelListener {

                }
                val dialog = builder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                // Added to the inherited mDialogs list before it is shown.
                referencedFragment.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }

    private class SetScheduleModeResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {
        public override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }


    }

    /**
     * Shows the same timeout dialog as the thermostat error listener but requests no data refresh.
     * The schedule setting written to the cached device in the click listener is therefore not
     * reset by this listener.
     */
    class SetScheduleModeErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, commandName: String) : VolleyErrorListener(outerclass, showProgressDialog, commandName) {
        public override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            if (volleyError.toString().toString().equals("com.android.volley.TimeoutError")) {
                val builder = AlertDialog.Builder(referencedFragment.context)
                builder.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(R.string.v2_ok) { dialog, which ->
                    // User clicked OK button
                }
                builder.setOnCancelListener {

                }
                val dialog = builder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                referencedFragment.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }


}
