/*
 * Shows the detail screen for one radiator thermostat valve and turns the user's taps into
 * radiator control commands. onCreateView looks the device up by ID, wires every block of the
 * layout and then calls updateAllViews, which redraws each block from the device and rebuilds the
 * shared mRadiatorData snapshot. Spinner and button handlers change that snapshot and call
 * doPostRadiatorControl, which builds a JSON payload whose keys depend on the radiator type and
 * the command. While the fragment is resumed, a websocket listener reloads the device and redraws
 * all views whenever the control data updates.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.device.deviceDetail.radiator.RadiatorOffsetActivity
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.unSelectedAllChild
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.device.Setpoint
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.ui.SetpointMode
import com.garlenex.fourSecure.ui.SetpointSpinnerAdapter
import com.garlenex.fourSecure.ui.SpinnerInteractionListener
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import java.io.Serializable
import org.json.JSONObject

/**
 * Every handler reads and writes mRadiatorData, so the views must be initialised and
 * updateAllViews must run once before any handler can fire.
 */
class TRVDetailFragment2 : PollingCommandFragment() {
    companion object {
        /**
         * Extra keys and schedule values shared with other screens; RADIATOR_DATA_EXTRA carries
         * the RadiatorData snapshot to RadiatorOffsetActivity.
         */
        const val OFFSET_EXTRA = "offset_extra"
        const val RADIATOR_DATA_EXTRA = "radiator_data_extra"
        const val RADIATOR_SCHEDULE_OFF = "0"
        const val RADIATOR_SCHEDULE_ON = "1"
        /**
         * Holds the same string as the literal key the offset button uses for the device ID extra.
         */
        private const val ARG_DEVICE_ID = "device_id"

        /**
         * Stores the ID both in a field and in the arguments bundle, and onCreateView prefers the
         * bundle. The type is stored only when it is non-null, so a null type leaves mDeviceType
         * uninitialised and the first command would throw when doPostRadiatorControl reads it.
         */
        fun newInstance(deviceID: String, type: Device.RadiatorType?): TRVDetailFragment2 {
            return TRVDetailFragment2().apply {
                mDeviceID = deviceID
                arguments = Bundle().apply { putString(ARG_DEVICE_ID, deviceID) }
                if (type != null) mDeviceType = type
            }
        }
    }

    private val TAG = this.javaClass.simpleName

    private var mDeviceID: String = ""
    /**
     * Null when no device matches the ID, but initModeSpinner and updateAllViews dereference it
     * with !!, so the device must exist before the view is created.
     */
    private var mDevice: Device? = null

    /**
     * Set only by newInstance; it picks the payload layout in doPostRadiatorControl, while mode
     * lists and button visibility use the device's own radiator type.
     */
    private lateinit var mDeviceType: Device.RadiatorType
    /**
     * Working copy of the command fields. updateRadiatorData rebuilds it from the device on every
     * redraw, so edits made by a handler last only until the next update.
     */
    private lateinit var mRadiatorData: RadiatorData

    private lateinit var mBtnOffset: ImageView
    private lateinit var mBtnBoost: View
    private lateinit var mBtnBoostStop: View
    private lateinit var mModeBlock: View
    private lateinit var mModeSpinner: Spinner
    private lateinit var mModeAdapter: ArrayAdapter<String>
    private lateinit var mScheduleBlock: View
    private lateinit var mBoostStatusBlock: View
    private lateinit var mTemperatureTextView: TextView
    private lateinit var mTemperatureUnitTextView: TextView
    private lateinit var mSetpointTextView: TextView
    private lateinit var mSetpointBlock: View
    private lateinit var mSetpointHeatSpinner: Spinner
    private lateinit var mSetpointCoolSpinner: Spinner
    private lateinit var mSetpointHeatAdapter: SetpointSpinnerAdapter
    private lateinit var mOtherModeBlock: View
    private lateinit var mFanBlock: View
    private lateinit var mScheduleControlBlock: ViewGroup
    private lateinit var mScheduleRunTextView: TextView
    private lateinit var mScheduleOffTextView: TextView
    private lateinit var mRemoteBlock: View


    /**
     * The init methods must run before updateAllViews, because the update methods write to the
     * views they look up.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_setpoint_detail, container, false)

        // Falls back to the value newInstance stored when the arguments have no ID.
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
        // The listener is only built here; onResume registers it and onPause removes it.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            // Reloads the device by ID rather than reusing the old object, then redraws every
            // block and replaces mRadiatorData.
            override fun onDataUpdatedSuccessfulForControl() {
                clearCommandSentDialog()
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateAllViews()
            }

            override fun onDataUpdatedSuccessful() {
            }

            // A failed update only clears the pending dialog and leaves the views as they are.
            override fun onDataUpdatedFailed() {
                clearCommandSentDialog()
            }
        }

        initModeSpinner(rootView)
        initBoostStatusBlock(rootView)
        initTemperatureBlock(rootView)
        initSetpointBlock(rootView)
        initOtherModeBlock(rootView)

        updateAllViews()

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Keyed by the "DEVICE_STATUS" topic and this class name; onPause removes it under the
        // same pair of keys, so updates reach the screen only while it is resumed.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", this.javaClass.toString(), mDevicesCenterListener)
    }

    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", this.javaClass.toString())
    }

    /**
     * Fills the mode spinner with the labels allowed for the device's radiator type and sends a
     * mode command when the user picks one.
     */
    private fun initModeSpinner(v: View) {
        mModeBlock = v.findViewById(R.id.mode_block)
        val radiatorType = mDevice!!.getRadiatorType()
        val options = getModeList(radiatorType)
        // The adapter holds localised labels from RadiatorControl.toString, so positions are later
        // found by label text, not by status code.
        mModeAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, options)
        mModeAdapter.setDropDownViewResource(R.layout.spinner_text_left)
        mModeSpinner = v.findViewById(R.id.mode_spinner)
        mModeSpinner.adapter = mModeAdapter
        // The same object is set as touch listener and selection listener, and its onItemSelected
        // override with a position argument is what sends commands.
        val listener = object : SpinnerInteractionListener() {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int) {
                val selectedItem = options[position]
                val radiatorMode = getRadiatorModeByOption(selectedItem)
                // Maps the picked control to the matching DeviceMode; each of these resolves to
                // "P" in the payload. Any control not listed falls back to Off.
                mRadiatorData.deviceMode = when (radiatorMode) {
                    RadiatorControl.Off -> DeviceMode.Off
                    RadiatorControl.Heating -> DeviceMode.Heating
                    RadiatorControl.EcoHeating -> DeviceMode.EcoHeating
                    RadiatorControl.Away -> DeviceMode.Away
                    RadiatorControl.FullOpen -> DeviceMode.FullOpen
                    else -> DeviceMode.Off
                }
                // Example: picking the Heating label stores "4", which is sent as thermo_mode.
                mRadiatorData.thermoCommand = radiatorMode.status

                doPostRadiatorControl(radiatorMode)
            }
        }
        mModeSpinner.setOnTouchListener(listener)
        mModeSpinner.onItemSelectedListener = listener
    }

    /**
     * Starts from five labels and removes some by label text. AeoTec_ZW keeps Off and Heating,
     * MCO_4901_ZW keeps Off, Heating, EcoHeating and Away, and every other type keeps Off, Heating
     * and FullOpen.
     */
    private fun getModeList(radiatorType: Device.RadiatorType): ArrayList<String> {
        val options = arrayListOf(RadiatorControl.Off.toString(),
                RadiatorControl.Heating.toString(),
                RadiatorControl.EcoHeating.toString(),
                RadiatorControl.Away.toString(),
                RadiatorControl.FullOpen.toString())
        when (radiatorType) {
            Device.RadiatorType.AeoTec_ZW -> {
                options.remove(RadiatorControl.EcoHeating.toString())
                options.remove(RadiatorControl.Away.toString())
                options.remove(RadiatorControl.FullOpen.toString())
            }
            Device.RadiatorType.MCO_4901_ZW -> {
                options.remove(RadiatorControl.FullOpen.toString())
            }
            else -> {
                options.remove(RadiatorControl.EcoHeating.toString())
                options.remove(RadiatorControl.Away.toString())
            }
        }

        return options
    }

    private fun initBoostStatusBlock(v: View) {
        mBoostStatusBlock = v.findViewById(R.id.boosting_block)
    }

    /**
     * Besides the temperature views, wires the offset button, which opens RadiatorOffsetActivity
     * with the device ID and the current RadiatorData snapshot.
     */
    private fun initTemperatureBlock(v: View) {
        mTemperatureTextView = v.findViewById(R.id.current_temp_text_view)
        mTemperatureUnitTextView = v.findViewById(R.id.temp_unit_text_view)
        mBtnOffset = v.findViewById(R.id.offset_image_view)
        mBtnOffset.setOnClickListener {
            val i = RadiatorOffsetActivity.newIntent(context)
            i.putExtra("device_id", mDeviceID)
            // Passed as a Serializable extra, which needs RadiatorData and its DeviceMode field to
            // be serializable.
            i.putExtra(RADIATOR_DATA_EXTRA, mRadiatorData)
            startActivity(i)
        }
    }

    /**
     * Sets up the heat setpoint spinner and the boost and stop buttons; the cool spinner is hidden
     * for good.
     */
    private fun initSetpointBlock(v: View) {
        mSetpointBlock = v.findViewById(R.id.setpoint_mode_block)
        mSetpointTextView = v.findViewById(R.id.setpoint_text_view)

        // The first temperature list depends on the device's current mode; with no device the
        // adapter stays empty until updateSetpointUi fills it.
        val trvTempRange: Setpoint.TRVModeDetail? = mDevice?.let {
            val thermoMode = it.getThermoMode()
            val radiatorMode = getRadiatorModeByStatus(thermoMode)
            Setpoint.getTRVTempRange(it, radiatorMode)
        }

        // Show setpoint
        mSetpointCoolSpinner = v.findViewById(R.id.thermo_cool_setpoint_spinner)
        mSetpointCoolSpinner.visibility = View.GONE
        mSetpointHeatSpinner = v.findViewById(R.id.thermo_heat_setpoint_spinner)
        mSetpointHeatAdapter = SetpointSpinnerAdapter(context,
                R.layout.setpoint_spinner,
                SetpointMode.Heat)
        trvTempRange?.let { range ->
            mSetpointHeatAdapter.setData(range.heatTempList)
        }
        mSetpointHeatSpinner.adapter = mSetpointHeatAdapter
        // The adapter's items are read back as Int, so the setpoint is stored as a whole number
        // string such as "21".
        val listener = object : SpinnerInteractionListener() {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int) {
                val setpoint = mSetpointHeatSpinner.getItemAtPosition(position) as Int
                mRadiatorData.setpoint = setpoint.toString()
                // Keeps deviceMode as it is, so the setpoint goes to the field for the current
                // mode on types other than Climax_ZB.
                doPostRadiatorControl(RadiatorControl.Setpoint)
            }
        }
        mSetpointHeatSpinner.setOnTouchListener(listener)
        mSetpointHeatSpinner.onItemSelectedListener = listener

        // Show boost
        mBtnBoost = v.findViewById(R.id.boost_text_view)
        // Boost sends thermo_mode "242" with mode "P".
        mBtnBoost.setOnClickListener {
            mRadiatorData.deviceMode = DeviceMode.Boost
            mRadiatorData.thermoCommand = RadiatorControl.Boost.status

            doPostRadiatorControl(RadiatorControl.Boost)
        }

        // Show un boost
        mBtnBoostStop = v.findViewById(R.id.stop_text_view)
        // Stopping boost returns the snapshot to Heating, so the command carries thermo_mode "4",
        // the same value Heating sends.
        mBtnBoostStop.setOnClickListener {
            mRadiatorData.deviceMode = DeviceMode.Heating
            mRadiatorData.thermoCommand = RadiatorControl.Heating.status

            doPostRadiatorControl(RadiatorControl.UnBoost)
        }
    }

    /**
     * Groups the fan, schedule and remote blocks; updateOtherMode hides the whole group when the
     * radiator is off.
     */
    private fun initOtherModeBlock(v: View) {
        mOtherModeBlock = v.findViewById(R.id.other_mode_block)

        initFanBlock(v)
        initScheduleBlock(v)
        initRemoteBlock(v)
    }

    private fun initFanBlock(v: View) {
        mFanBlock = v.findViewById(R.id.fan_block)
        mFanBlock.visibility = View.GONE
    }

    /**
     * Both schedule labels share one listener, which tells them apart by view identity; any view
     * other than the run label sends the off schedule.
     */
    private fun initScheduleBlock(v: View) {
        mScheduleBlock = v.findViewById(R.id.schedule_block)
        mScheduleControlBlock = v.findViewById(R.id.schedule_control_block)
        mScheduleRunTextView = v.findViewById(R.id.schedule_run_text_view)
        mScheduleOffTextView = v.findViewById(R.id.schedule_off_text_view)
        mScheduleBlock.visibility = if (isShowScheduleBlock()) View.VISIBLE else View.GONE
        val listener = View.OnClickListener {
            if (it == mScheduleRunTextView) {
                // Example: tapping run sets deviceMode to Schedule, which resolves to "S", and
                // sends thermo_schd_mode "1".
                mRadiatorData.deviceMode = DeviceMode.Schedule
                mRadiatorData.schedule = Schedule.Run.status
            } else {
                mRadiatorData.deviceMode = DeviceMode.Schedule
                mRadiatorData.schedule = Schedule.Off.status
            }

            doPostRadiatorControl(RadiatorControl.Schedule)
        }
        mScheduleRunTextView.setOnClickListener(listener)
        mScheduleOffTextView.setOnClickListener(listener)
    }

    private fun initRemoteBlock(v: View) {
        mRemoteBlock = v.findViewById(R.id.remote_block)
        mRemoteBlock.visibility = View.GONE
    }

    /**
     * The view updates run first and read the device directly; mRadiatorData is rebuilt last, so
     * it holds the values the device now shows.
     */
    private fun updateAllViews() {
        updateCurrentMode()
        updateBoostStatusBlock()
        updateCurrentTemp()
        updateSetpointUi()
        updateOtherMode()
        updateRadiatorData(mDevice!!)
    }

    /**
     * Hides the mode spinner while the device reports boost; otherwise selects the label of the
     * current mode without animation.
     */
    private fun updateCurrentMode() {
        mDevice?.let { device ->
            if (device.thermoMode == Device.STATUS_THERMO_MODE_BOOST) {
                mModeBlock.visibility = View.GONE
            } else {
                mModeBlock.visibility = View.VISIBLE
                val thermoMode = device.getThermoMode()
                val radiatorMode = getRadiatorModeByStatus(thermoMode)
                LogUtils.d(TAG, "[Update] Device thermoMode = ${device.getThermoMode()}, mode = $radiatorMode")
                // ArrayAdapter.getPosition returns -1 when the current mode's label is not in the
                // list built for this radiator type.
                val pos = mModeAdapter.getPosition(radiatorMode.toString())
                mModeSpinner.setSelection(pos, false)
            }
        }
    }

    /**
     * Shows the boosting banner only when the current thermo mode status equals Boost's status,
     * "242".
     */
    private fun updateBoostStatusBlock() {
        val thermoMode = mDevice!!.getThermoMode()
        val radiatorMode = getRadiatorModeByStatus(thermoMode)
        mBoostStatusBlock.visibility = if (radiatorMode == RadiatorControl.Boost) View.VISIBLE else View.GONE
    }

    /**
     * Shows the temperature without its unit and puts the °F or °C label in a separate view,
     * chosen by the device's temperature format.
     */
    private fun updateCurrentTemp() {
        mDevice?.let {
            LogUtils.d(TAG, "[Update] Device temperature = ${it.getTemperature()}")
            val tempStr = it.getTemperature()
            mTemperatureTextView.text = UIHelper.getDegreeWithoutCurrentMeasurementUnit(it, tempStr, resources)
            mTemperatureUnitTextView.text = if (it.getTempFormat() == "F") getString(R.string.v2_degree_f) else getString(R.string.v2_degree_c)
            // The offset button needs both a supported radiator type and a heating-type mode.
            mBtnOffset.visibility = if (isShowOffsetButton()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Chooses which setpoint controls are visible for the current mode, reloads the temperature
     * list and selects the stored setpoint.
     */
    private fun updateSetpointUi() {
        mDevice?.let { device ->
            val thermoMode = device.getThermoMode()
            val radiatorMode = getRadiatorModeByStatus(thermoMode)
            // Heating, EcoHeating and Away show the spinner and maybe the boost button; Boost
            // shows only the stop button; any other mode hides the whole block.
            when (radiatorMode) {
                RadiatorControl.Heating,
                RadiatorControl.EcoHeating,
                RadiatorControl.Away -> {
                    mSetpointBlock.visibility = View.VISIBLE
                    mSetpointTextView.visibility = View.VISIBLE
                    mSetpointHeatSpinner.visibility = View.VISIBLE
                    mBtnBoost.visibility = if (isShowBoostButton()) View.VISIBLE else View.GONE
                    mBtnBoostStop.visibility = View.GONE
                }
                RadiatorControl.Boost -> {
                    mSetpointBlock.visibility = View.VISIBLE
                    mSetpointTextView.visibility = View.GONE
                    mSetpointHeatSpinner.visibility = View.GONE
                    mBtnBoost.visibility = View.GONE
                    mBtnBoostStop.visibility = View.VISIBLE
                }
                else -> {
                    mSetpointBlock.visibility = View.GONE
                }
            }
            // Setpoint
            val range = Setpoint.getTRVTempRange(device, radiatorMode)
            // The list is replaced on every update, because the range can differ between modes.
            mSetpointHeatAdapter.setData(range.heatTempList)
            // This tests the spinner's own visibility flag, which the else branch above leaves as
            // it was.
            if (mSetpointHeatSpinner.visibility == View.VISIBLE) {
                // Each mode reads its own stored setpoint: eco for EcoHeating, away for Away, and
                // the normal heat setpoint otherwise.
                val selectTemp = when (radiatorMode) {
                    RadiatorControl.EcoHeating -> {
                        device.getThermoSetpointEcoHeat().toInt()
                    }
                    RadiatorControl.Away -> {
                        device.getThermoSetpointHeatAway().toInt()
                    }
                    else -> {
                        device.getThermoSetpointHeat().toInt()
                    }
                }
                val pos = mSetpointHeatAdapter.getItemPosition(selectTemp)
                mSetpointHeatSpinner.setSelection(pos, false)
            }
        }
    }

    /**
     * The schedule block is refreshed even while the outer group is hidden.
     */
    private fun updateOtherMode() {
        mDevice?.let { device ->
            val thermoMode = device.getThermoMode()
            val radiatorMode = getRadiatorModeByStatus(thermoMode)
            mOtherModeBlock.visibility = if (radiatorMode == RadiatorControl.Off) View.GONE else View.VISIBLE
            updateScheduleMode()
        }
    }

    /**
     * Clears the selection first so at most one label stays selected; a schedule value other than
     * "1" or "0" leaves both unselected.
     */
    private fun updateScheduleMode() {
        mDevice?.let { device ->
            mScheduleBlock.visibility = if (isShowScheduleBlock()) View.VISIBLE else View.GONE
            mScheduleControlBlock.unSelectedAllChild()
            val schedule = device.getThermoScheduleSetting()
            if (schedule == Schedule.Run.status) {
                mScheduleRunTextView.isSelected = true
            } else if (schedule == Schedule.Off.status) {
                mScheduleOffTextView.isSelected = true
            }
        }
    }

    /**
     * The temperature field gets the current reading formatted in the device's unit, and the
     * setpoint always comes from the normal heat setpoint, whatever the mode.
     */
    private fun updateRadiatorData(device: Device) {
        val targetTemp = UIHelper.getDegreeWithCurrentMeasurementUnit(device, device.getTemperature(), resources)
        mRadiatorData = RadiatorData(
                device.getArea(),
                device.getSid(),
                device.getZone(),
                getDeviceMode(device.getThermoMode()),
                device.getThermoMode(),
                targetTemp,
                device.getThermoSetpointHeat(),
                device.getThermoScheduleSetting(),
                device.getmThermoOffset()
        )
    }

    /**
     * The strings match the status values of RadiatorControl, and an unknown or null mode becomes
     * Off.
     */
    private fun getDeviceMode(thermoMode: String?): DeviceMode {
        return when (thermoMode) {
            "0" -> DeviceMode.Off
            "4" -> DeviceMode.Heating
            "11" -> DeviceMode.EcoHeating
            "240" -> DeviceMode.Away
            "241" -> DeviceMode.FullOpen
            "242" -> DeviceMode.Boost
            else -> DeviceMode.Off
        }
    }

    /**
     * Builds the payload for the command and sends it; with no device nothing is sent. Every
     * payload starts with area, device_id, zone and mode, where mode is "S" only for a schedule
     * command and "P" otherwise.
     */
    private fun doPostRadiatorControl(radiatorMode: RadiatorControl) {
        mDevice?.let { device ->
            val jsonParams = JSONObject()
            when (mDeviceType) {
                // Climax_ZB receives schedule changes on their own, while every other command,
                // setpoint and boost included, sends mode, setpoint and offset together.
                Device.RadiatorType.Climax_ZB -> {
                    when (radiatorMode) {
                        RadiatorControl.Schedule -> {
                            jsonParams.put("area", mRadiatorData.area)
                            jsonParams.put("device_id", mRadiatorData.deviceID)
                            jsonParams.put("zone", mRadiatorData.zone)
                            jsonParams.put("mode", mRadiatorData.deviceMode.mode)
                            jsonParams.put("thermo_schd_mode", mRadiatorData.schedule)
                        }
                        else -> {
                            jsonParams.put("area", mRadiatorData.area)
                            jsonParams.put("device_id", mRadiatorData.deviceID)
                            jsonParams.put("zone", mRadiatorData.zone)
                            jsonParams.put("mode", mRadiatorData.deviceMode.mode)
                            jsonParams.put("thermo_mode", mRadiatorData.thermoCommand)
                            // The payload carries Celsius. mRadiatorData.setpoint keeps the
                            // Fahrenheit value the spinner produced, so every command converts
                            // from that.
                            var setpoint = mRadiatorData.setpoint
                            // Conversion happens only when the device reports "F", and the result
                            // is sent as a string.
                            if (device.getTempFormat() == "F") {
                                val newSetpoint = ThermostatController.convertFtoC(mRadiatorData.setpoint.toInt())
                                setpoint = newSetpoint.toString()
                            }
                            jsonParams.put("thermo_setpoint", setpoint)
                            jsonParams.put("thermo_offset", mRadiatorData.offset)
                        }
                    }
                }
                else -> {
                    // Other radiator types get one field per command: thermo_mode for mode
                    // changes, thermo_schd_mode for schedules, or a single setpoint key.
                    when (radiatorMode) {
                        RadiatorControl.Off,
                        RadiatorControl.FullOpen,
                        RadiatorControl.Boost,
                        RadiatorControl.UnBoost,
                        RadiatorControl.Heating,
                        RadiatorControl.EcoHeating,
                        RadiatorControl.Away -> {
                            jsonParams.put("area", mRadiatorData.area)
                            jsonParams.put("device_id", mRadiatorData.deviceID)
                            jsonParams.put("zone", mRadiatorData.zone)
                            jsonParams.put("mode", mRadiatorData.deviceMode.mode)
                            jsonParams.put("thermo_mode", mRadiatorData.thermoCommand)
                        }
                        RadiatorControl.Schedule -> {
                            jsonParams.put("area", mRadiatorData.area)
                            jsonParams.put("device_id", mRadiatorData.deviceID)
                            jsonParams.put("zone", mRadiatorData.zone)
                            jsonParams.put("mode", mRadiatorData.deviceMode.mode)
                            jsonParams.put("thermo_schd_mode", mRadiatorData.schedule)
                        }
                        RadiatorControl.Setpoint -> {
                            jsonParams.put("area", mRadiatorData.area)
                            jsonParams.put("device_id", mRadiatorData.deviceID)
                            jsonParams.put("zone", mRadiatorData.zone)
                            jsonParams.put("mode", mRadiatorData.deviceMode.mode)
                            var setpoint = mRadiatorData.setpoint
                            if (device.getTempFormat() == "F") {
                                val newSetpoint = ThermostatController.convertFtoC(mRadiatorData.setpoint.toInt())
                                setpoint = newSetpoint.toString()
                            }
                            // The key follows the snapshot's mode: thermo_setpoint_energy for
                            // EcoHeating, thermo_setpoint_away for Away, and thermo_setpoint
                            // otherwise.
                            when (mRadiatorData.deviceMode) {
                                DeviceMode.EcoHeating -> {
                                    jsonParams.put("thermo_setpoint_energy", setpoint)
                                }
                                DeviceMode.Away -> {
                                    jsonParams.put("thermo_setpoint_away", setpoint)
                                }
                                else -> {
                                    jsonParams.put("thermo_setpoint", setpoint)
                                }
                            }
                        }
                        // An offset command adds no fields of its own here.
                        RadiatorControl.Offset -> {}
                    }
                }
            }
            // Each outcome clears the command dialog; the views are redrawn only when the
            // websocket update arrives.
            ApiCommandSender(this).doPostRadiatorControl(jsonParams, true, object : ApiCommandSender.OnSendCommandListener {
                override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    clearCommandSentDialog()
                    // A reply can still carry a server error, which this call shows as a toast.
                    checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                    val fragment = referencedFragment as TRVDetailFragment2
                }

                // A transport failure shows a generic control failed dialog, and the views keep
                // showing the last known state.
                override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment, command: String) {
                    clearCommandSentDialog()
                    DialogUtils.showCommonDialog(requireContext(), getString(R.string.v2_mg_command_error_control_failed))
                }

                override fun onPreExecute() {}
            })
        }
    }

    /**
     * Shares its test with the boost and schedule checks.
     */
    private fun isShowOffsetButton(): Boolean {
        return this.isSupportedDevice() && this.isSupportedMode()
    }

    private fun isShowBoostButton(): Boolean {
        return this.isSupportedDevice() && this.isSupportedMode()
    }

    private fun isShowScheduleBlock(): Boolean {
        return this.isSupportedDevice() && this.isSupportedMode()
    }

    /**
     * Only AeoTec_ZW and MCO_4901_ZW are excluded. With no device the result is true, but
     * isSupportedMode then returns false, so the combined checks are false.
     */
    private fun isSupportedDevice(): Boolean {
        return mDevice?.let { device ->
            val radiatorType = device.getRadiatorType()
            when (radiatorType) {
                Device.RadiatorType.AeoTec_ZW -> false
                Device.RadiatorType.MCO_4901_ZW -> false
                else -> true
            }
        } ?: let { true }
    }

    /**
     * True only for Heating, EcoHeating and Away, as resolved from the device's status string.
     */
    private fun isSupportedMode(): Boolean {
        return mDevice?.let { device ->
            val thermoMode = device.getThermoMode()
            val radiatorMode = getRadiatorModeByStatus(thermoMode)
            when (radiatorMode) {
                RadiatorControl.Heating,
                RadiatorControl.EcoHeating,
                RadiatorControl.Away -> true
                else -> false
            }
        } ?: let { false }
    }

    /**
     * Matches by localised label; a label that matches nothing maps to Off.
     */
    private fun getRadiatorModeByOption(option: String): RadiatorControl {
        return RadiatorControl.values().find { it.toString() == option } ?: RadiatorControl.Off
    }

    /**
     * find returns the first control whose status matches, so "4" always resolves to Heating,
     * never UnBoost, and unknown statuses fall back to Off.
     */
    private fun getRadiatorModeByStatus(status: String): RadiatorControl {
        return RadiatorControl.values().find { it.status == status } ?: RadiatorControl.Off
    }

    /**
     * Status is the thermo_mode value sent to or read from the device; Schedule, Offset and
     * Setpoint are command kinds with no status of their own.
     */
    enum class RadiatorControl(val status: String) {
        Off("0"),
        Heating("4"),
        EcoHeating("11"),
        Away("240"),
        FullOpen("241"),
        Boost("242"),
        UnBoost("4"),
        Schedule(""),
        Offset(""),
        Setpoint("");

        /**
         * Five modes use localised labels for the spinner; the rest fall back to the enum name,
         * which never appears in the list.
         */
        override fun toString(): String {
            return when (this) {
                Off -> UIHelper.getResString(R.string.v2_de_status_off)
                Heating -> UIHelper.getResString(R.string.v2_ha_trv_heating)
                EcoHeating -> UIHelper.getResString(R.string.v2_ha_trv_eco_heat)
                Away -> UIHelper.getResString(R.string.v2_ha_thermostat_away)
                FullOpen -> UIHelper.getResString(R.string.v2_ha_trv_full_open)
                else -> super.toString()
            }
        }
    }

    /**
     * The values sent as thermo_schd_mode and compared with the device's schedule setting.
     */
    private enum class Schedule (val status: String) {
        Run("1"),
        Off("0")
    }

    /**
     * Each constant maps to the payload's mode value: "S" for a schedule command and "P" for all
     * others.
     */
    enum class DeviceMode(val mode: String) {
        Off("P"),
        Heating("P"),
        EcoHeating("P"),
        Away("P"),
        FullOpen("P"),
        Boost("P"),
        Schedule("S")
    }

    /**
     * Mutable snapshot of one radiator's command fields, rebuilt by updateRadiatorData and edited
     * by the handlers before each send.
     */
    data class RadiatorData(
            var area: String,
            var deviceID: String,
            var zone: String,
            var deviceMode: DeviceMode,
            var thermoCommand: String,
            var temperature: String,
            var setpoint: String,
            var schedule: String,
            var offset: String
    ) : Serializable
}
