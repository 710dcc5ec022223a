/*
 * Shows and controls one radiator thermostat (TRV): its current temperature, mode, setpoint slider
 * and the boost, schedule and offset buttons. onCreateView looks the device up in DevicesCenter,
 * copies it into a RadiatorData snapshot and sets visibility from that snapshot's mode. User
 * actions first change the snapshot and the views, then post a JSON command through
 * doPostRadiatorControl. A data-center listener, also registered with the websocket receiver
 * between onResume and onPause, re-reads the device after a control update and redraws everything.
 * On a failed post, the views are redrawn from the device.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.device.deviceDetail.radiator.RadiatorControl
import com.garlenex.fourSecure.haTab.device.deviceDetail.radiator.RadiatorOffsetActivity
import com.garlenex.fourSecure.haTab.device.deviceDetail.radiator.StatusSelector
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import java.io.Serializable
import org.json.JSONObject

/**
 * Extends PollingCommandFragment, which supplies the command dialog helpers and the inherited
 * mDevicesCenterListener field used here.
 */
class TRVDetailFragment : PollingCommandFragment() {

    companion object {
        /**
         * Intent extra key under which the offset button passes the RadiatorData snapshot to
         * RadiatorOffsetActivity.
         */
        const val RADIATOR_DATA_EXTRA = "radiator_data_extra"
        const val OFFSET_EXTRA = "offset_extra"
        /**
         * Schedule flag values as stored in thermoScheduleSetting and RadiatorData.schedule; any
         * value other than "1" is drawn as schedule off.
         */
        const val RADIATOR_SCHEDULE_OFF = "0"
        const val RADIATOR_SCHEDULE_ON = "1"
        /**
         * Creates the fragment for one device ID. The type is stored only when it is non-null, and
         * both updateSelectorView and doPostRadiatorControl read mDeviceType, so callers are
         * expected to pass a type.
         */
        fun newInstance(deviceID: String, type: Device.RadiatorType?): TRVDetailFragment {
            val detailFragment = TRVDetailFragment()
            detailFragment.mDeviceID = deviceID
            if (type != null) {
                detailFragment.mDeviceType = type
            }
            return detailFragment
        }
    }

    private var mDeviceID: String = ""
    private lateinit var mDeviceType: Device.RadiatorType
    /**
     * Latest copy of the device from DevicesCenter. It stays null when the ID is not found, and
     * every update method then skips its work.
     */
    private var mDevice: Device? = null

    private lateinit var mSeparatorStatus: View
    private lateinit var mTemperatureTextView: TextView
    private lateinit var mStatusSelector: StatusSelector
    private lateinit var mSlider: VerticalSeekbar_2Thumbs
    private lateinit var mSliderBlock: View
    private lateinit var mBtnBoost: View
    private lateinit var mBtnSchedule: View
    private lateinit var mBtnOffset: ImageView

    private lateinit var mImgBoostPause: ImageView
    private lateinit var mImgSchedulePause: ImageView

    /**
     * Editable snapshot of the device state. Button and slider handlers change it before posting,
     * and updateRadiatorData replaces it whenever the device is redrawn.
     */
    private lateinit var mRadiatorData: RadiatorData

    /**
     * Serializable so the whole snapshot can travel as an Intent extra. Temperature holds the
     * formatted text with its unit, and setpoint holds the raw value string used in commands.
     */
    data class RadiatorData(
        var area: String,
        var deviceID: String,
        var zone: String,
        var deviceMode: StatusSelector.DeviceMode,
        var thermoCommand: String,
        var temperature: String,
        var setpoint: String,
        var schedule: String,
        var offset: String
    ) :
        Serializable

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_trv_detail, container, false)
        initViews(rootView)
        // The lookup must come after initViews, because a found device immediately configures
        // mStatusSelector and builds mRadiatorData, which also sets view visibility.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
        mDevice?.let {
            mStatusSelector.setupSelector(it)
            mStatusSelector.setDeviceStatus(it)
            updateRadiatorData(it)
        }

        // The slider is set up after the device lookup, because its range depends on the device's
        // radiator type and thermo mode.
        initSlider()

        mStatusSelector.setStatusSelectListener(statusSelectListener)
        // Kept in the inherited field so that onResume can hand the same listener to
        // WebsocketReceiver. Only the control-success callback does any work here.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedFailed() {
            }

            override fun onDataUpdatedSuccessful() {
            }

            override fun onDataUpdatedSuccessfulForControl() {
                clearCommandSentDialog()
                // update data from last control
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateAllViews()
            }
        }
        // Asks DevicesCenter for fresh data with this listener. The non-null assertion holds
        // because the field was assigned just above.
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)

        // Draws the cached device values right away, without waiting for the requested update.
        updateAllViews()

        mBtnOffset.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = RadiatorOffsetActivity.newIntent(context)
                intent.putExtra("device_id", mDeviceID)
                // Sends the current snapshot, which can include mode or setpoint changes still
                // waiting for a device update.
                intent.putExtra(RADIATOR_DATA_EXTRA, mRadiatorData)
                startActivity(intent)
            }
        })

        mBtnBoost.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Boost is a toggle based on the snapshot's mode, not on the button state. The
                // button, pause icon and snapshot change before the command is sent, so the UI
                // does not wait for the response.
                if (mRadiatorData.deviceMode != StatusSelector.DeviceMode.Boost) {
                    v.isSelected = true
                    mImgBoostPause.visibility = View.VISIBLE
                    mRadiatorData.deviceMode = StatusSelector.DeviceMode.Boost
                    mRadiatorData.thermoCommand = Device.STATUS_THERMO_MODE_BOOST
                    doPostRadiatorControl(RadiatorControl.Boost)
                } else {
                    v.isSelected = false
                    mImgBoostPause.visibility = View.GONE
                    mRadiatorData.deviceMode = StatusSelector.DeviceMode.Heating
                    mRadiatorData.thermoCommand = Device.STATUS_THERMO_MODE_HEAT
                    doPostRadiatorControl(RadiatorControl.UnBoost)
                }
            }
        })

        mBtnSchedule.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Any schedule value other than "0" counts as on here, so clicking turns the
                // schedule off.
                if (mRadiatorData.schedule == RADIATOR_SCHEDULE_OFF) {
                    v.isSelected = true
                    mImgSchedulePause.visibility = View.VISIBLE
                    mRadiatorData.deviceMode = StatusSelector.DeviceMode.Schedule
                    mRadiatorData.schedule = RADIATOR_SCHEDULE_ON
                    doPostRadiatorControl(RadiatorControl.Schedule)
                } else {
                    v.isSelected = false
                    mImgSchedulePause.visibility = View.GONE
                    // Both branches send a Schedule command with the mode set to Schedule. The
                    // command's payload is chosen in doPostRadiatorControl by the schedule flag.
                    mRadiatorData.deviceMode = StatusSelector.DeviceMode.Schedule
                    mRadiatorData.schedule = RADIATOR_SCHEDULE_OFF
                    doPostRadiatorControl(RadiatorControl.Schedule)
                }
            }
        })
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Subscribes under the "DEVICE_STATUS" key with the class name as the tag. onPause removes
        // the listener with the same pair, so the two strings must stay in step.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", javaClass.toString(), mDevicesCenterListener)
    }

    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", javaClass.toString())
    }

    /**
     * Formats the device's raw temperature with the unit in use through UIHelper and does nothing
     * when no device was found.
     */
    private fun updateCurrentTemp() {
        mDevice?.let {
            mTemperatureTextView.text = UIHelper.getDegreeWithCurrentMeasurementUnit(
                    it, it.temperature, resources
            )
        }
    }

    private fun initViews(view: View) {
        mSeparatorStatus = view.findViewById(R.id.separator1)
        mTemperatureTextView = view.findViewById(R.id.temp_text_view)
        mStatusSelector = view.findViewById(R.id.status_select)
        mSlider = view.findViewById(R.id.seekBar)
        mSliderBlock = view.findViewById(R.id.seekBar_block)
        mBtnBoost = view.findViewById(R.id.btn_boost_block)
        mBtnSchedule = view.findViewById(R.id.btn_schedule_block)
        mBtnOffset = view.findViewById(R.id.img_btn_offset)

        mImgBoostPause = view.findViewById(R.id.img_btn_boost)
        mImgSchedulePause = view.findViewById(R.id.img_btn_schedule)
    }

    /**
     * The range is applied now, but the thumbs can only be placed once the slider has a size,
     * hence the one-shot layout listener.
     */
    private fun initSlider() {
        mDevice?.let {
            setTemperatureRange(it)
        }

        // set up the seekbar once its first layout is done
        mSlider.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Unregisters itself first, so later layout passes do not reset the thumbs and
                // re-add the thumb listener.
                mSlider.viewTreeObserver.removeOnGlobalLayoutListener(this)
                setupVerticalSeekbar()
            }
        })

        mSlider.setThumbTextSize(18.0f)
    }

    /**
     * Slider values are hundredths of a degree in the unit shown: the thumb label is the rounded
     * value divided by 100, so 800 to 2800 displays as 8.0 to 28.0. The Fahrenheit ranges are
     * chosen by radiator type. The Celsius range of MCO_4901_ZW also depends on thermo mode: Away
     * and Eco start at 0, other modes at 500.
     */
    private fun setTemperatureRange(device: Device) {
        if (GlobalInfo.sTempertureFormat == "F") {
            when (device.radiatorType) {
                Device.RadiatorType.AeoTec_ZW  -> {
                    mSlider.setMinValue(4600)
                    mSlider.setMaxValue(8200)
                }
                Device.RadiatorType.MCO_4901_ZW -> {
                    when (device.thermoMode) {
                        Device.STATUS_THERMO_MODE_AWAY -> {
                            mSlider.setMinValue(4100)
                            mSlider.setMaxValue(8600)
                        }
                        Device.STATUS_THERMO_MODE_ECO_HEAT -> {
                            mSlider.setMinValue(4100)
                            mSlider.setMaxValue(8600)
                        }
                        else -> {
                            mSlider.setMinValue(4100)
                            mSlider.setMaxValue(8600)
                        }
                    }
                }
                else -> {
                    mSlider.setMinValue(4100)
                    mSlider.setMaxValue(8600)
                }
            }
        } else {
            when (device.radiatorType) {
                Device.RadiatorType.AeoTec_ZW -> {
                    mSlider.setMinValue(800)
                    mSlider.setMaxValue(2800)
                }
                Device.RadiatorType.MCO_4901_ZW -> {
                    when (device.thermoMode) {
                        Device.STATUS_THERMO_MODE_AWAY -> {
                            mSlider.setMinValue(0)
                            mSlider.setMaxValue(3700)

                        }
                        Device.STATUS_THERMO_MODE_ECO_HEAT -> {
                            mSlider.setMinValue(0)
                            mSlider.setMaxValue(3700)

                        }
                        else -> {
                            mSlider.setMinValue(500)
                            mSlider.setMaxValue(3600)

                        }
                    }
                }
                else -> {
                    mSlider.setMinValue(500)
                    mSlider.setMaxValue(3000)
                }
            }
        }
    }

    /**
     * Only the lower thumb is used as the single setpoint thumb. It is positioned from the device
     * before the action listener is attached.
     */
    private fun setupVerticalSeekbar() {
        mSlider.setShowLowerThumb(true)
        mSlider.setShowUpperThumb(false)
        updateThumbsWithSetpoint()

        mSlider.setOnThumbActionListener(object : VerticalSeekbar_2Thumbs.OnDoubleThumbActionInterface {
            // Dragging only updates the label. No command is sent until the thumb is released.
            override fun OnThumbMove(thumbIndex: Int, thumbValue: Float) {
                if(GlobalInfo.sTempertureFormat == "F") {
                    mSlider.setLowerThumbString((ThermostatController.roundSetPoint(thumbValue) / 100.0.toFloat()).toString())
                }else{
                    mSlider.setLowerThumbString((ThermostatController.roundSetPoint2(thumbValue) / 100.0.toFloat()).toString())
                }
            }

            // Does nothing without a device. Otherwise it marks the device with doNotUpdate(1)
            // before posting the new setpoint.
            override fun OnThumbUp(thumbIndex: Int, thumbValue: Float) {
                mDevice?.let {
                    it.doNotUpdate(1)
                    if(GlobalInfo.sTempertureFormat == "F"){
                        // In Fahrenheit the rounded slider value is mapped back to Celsius before
                        // it goes into the snapshot, so commands always carry the Celsius
                        // setpoint. The device's heat setpoint is not changed locally in this
                        // branch.
                        mSlider.setLowerThumbString((ThermostatController.roundSetPoint(thumbValue) / 100.0.toFloat()).toString())
                        val mappedValue = ThermostatController.mapRadiatorValuetoCelsius(ThermostatController.roundSetPoint(thumbValue))
                        mRadiatorData.setpoint = mappedValue.toString()
                        doPostRadiatorControl(RadiatorControl.Setpoint)
                    }else{
                        // In Celsius the rounded value goes into the outgoing data and, outside Eco
                        // and Away, straight into the device's heat setpoint. An error refresh
                        // therefore keeps the new value rather than the old one.
                        val roundedValue = ThermostatController.roundSetPoint2(thumbValue).toString()
                        if (mRadiatorData.deviceMode != StatusSelector.DeviceMode.EcoHeating &&
                                mRadiatorData.deviceMode != StatusSelector.DeviceMode.Away) {
                            it.thermoSetpointHeat = roundedValue
                        }
                        mRadiatorData.setpoint = roundedValue
                        doPostRadiatorControl(RadiatorControl.Setpoint)
                    }
                }
            }

            // Pressing the thumb needs no handling.
            override fun OnThumbDown(thumbIndex: Int, thumbValue: Float) {}
        })
    }

    /**
     * Selector and separator are made visible first, so leaving Boost restores them. Modes without
     * a branch of their own keep the other views as they were.
     */
    private fun updateSelectorView(deviceMode: StatusSelector.DeviceMode) {
        mStatusSelector.visibility = View.VISIBLE
        mSeparatorStatus.visibility = View.VISIBLE
        when (deviceMode) {
            // Off and FullOpen hide the slider and all three action buttons.
            StatusSelector.DeviceMode.Off -> {
                mSliderBlock.visibility = View.GONE
                mBtnBoost.visibility = View.GONE
                mBtnSchedule.visibility = View.GONE
                mBtnOffset.visibility = View.GONE
            }
            StatusSelector.DeviceMode.FullOpen -> {
                mSliderBlock.visibility = View.GONE
                mBtnBoost.visibility = View.GONE
                mBtnSchedule.visibility = View.GONE
                mBtnOffset.visibility = View.GONE
            }
            StatusSelector.DeviceMode.Schedule -> {
                mSliderBlock.visibility = View.VISIBLE
                mBtnBoost.visibility = View.VISIBLE
                mBtnSchedule.visibility = View.VISIBLE
                mBtnOffset.visibility = View.VISIBLE
            }
            StatusSelector.DeviceMode.Boost -> {
                // Boost hides the status selector and separator. Every other mode shows them
                // again.
                mStatusSelector.visibility = View.GONE
                mSeparatorStatus.visibility = View.GONE

                mBtnOffset.visibility = View.GONE
                mBtnSchedule.visibility = View.GONE
                mSliderBlock.visibility = View.GONE
                // Marks the boost toggle as active, so a click from here sends UnBoost.
                mBtnBoost.isSelected = true
                mImgBoostPause.visibility = View.VISIBLE
            }
            StatusSelector.DeviceMode.Heating,
            StatusSelector.DeviceMode.EcoHeating,
            StatusSelector.DeviceMode.Away -> {
                mStatusSelector.visibility = View.VISIBLE
                mSliderBlock.visibility = View.VISIBLE

                mBtnBoost.visibility = View.VISIBLE
                mBtnSchedule.visibility = View.VISIBLE
                mBtnOffset.visibility = View.VISIBLE
                // Heating, Eco and Away first show every control, then remove what the radiator
                // type lacks. Types other than these two keep all buttons.
                when (mDeviceType) {
                    Device.RadiatorType.AeoTec_ZW -> {
                        // hide FullOpen button
                        mStatusSelector.hideBtnFullOpen()
                        // hide schedule button
                        mBtnSchedule.visibility = View.GONE
                    }
                    Device.RadiatorType.MCO_4901_ZW -> {
                        // hide boost button
                        mBtnBoost.visibility = View.GONE
                        // hide schedule button
                        mBtnSchedule.visibility = View.GONE
                        // hide offset button
                        mBtnOffset.visibility = View.GONE
                    }
                    else -> {
                    }
                }

                // Clears any boost highlight left from an earlier Boost state.
                mBtnBoost.isSelected = false
                mImgBoostPause.visibility = View.GONE
            }
            else -> {
            }
        }
    }

    /**
     * Order matters: the thumbs are placed with setTemperatureRange before the snapshot is
     * rebuilt, and the rebuild then sets visibility from the device's radiator mode. The selector
     * gets mDevice even when it is null.
     */
    private fun updateAllViews() {
        updateThumbsWithSetpoint()
        updateCurrentTemp()
        updateScheduleMode()
        // This method also runs from onCreateView even when the lookup returned null, so the
        // data rebuild is skipped while there is no device.
        mDevice?.let { updateRadiatorData(it) }
        mStatusSelector.setDeviceStatus(mDevice)
    }

    /**
     * Replaces the whole snapshot, discarding local edits that were not confirmed. The setpoint
     * always comes from thermoSetpointHeat, even in Eco or Away, where the slider shows another
     * setpoint.
     */
    private fun updateRadiatorData(device: Device) {
        val temperature = UIHelper.getDegreeWithCurrentMeasurementUnit(device, device.temperature, resources)
        mRadiatorData = RadiatorData(device.area,
                device.sid,
                device.zone,
                device.radiatorMode,
                device.thermoMode,
                temperature,
                device.thermoSetpointHeat,
                device.thermoScheduleSetting,
                device.getmThermoOffset())
        updateSelectorView(mRadiatorData.deviceMode)
    }

    /**
     * Only the button highlight and pause icon are set here. Button visibility comes from
     * updateSelectorView.
     */
    private fun updateScheduleMode() {
        mDevice?.let {
            when (it.thermoScheduleSetting) {
                RADIATOR_SCHEDULE_ON -> {
                    mBtnSchedule.isSelected = true
                    mImgSchedulePause.visibility = View.VISIBLE
                }
                else -> {
                    mBtnSchedule.isSelected = false
                    mImgSchedulePause.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The range is set again before the thumb is placed, because for MCO_4901_ZW it depends on the
     * current thermo mode. The setpoint shown is chosen by the radiator mode: Eco, Away, or the
     * heat setpoint otherwise.
     */
    private fun updateThumbsWithSetpoint() {
        mDevice?.let {
            setTemperatureRange(it)
            val lower = when (it.radiatorMode) {
                StatusSelector.DeviceMode.EcoHeating -> it.thermoSetpointEcoHeat.toFloat()
                StatusSelector.DeviceMode.Away -> it.thermoSetpointHeatAway.toFloat()
                else -> it.thermoSetpointHeat.toFloat()
            }
            if (GlobalInfo.sTempertureFormat == "F") {
                // Converts hundredths of Celsius to hundredths of Fahrenheit. For example, 2100
                // gives 2100 * 9 / 5 + 3200 = 6980, which is rounded by roundSetPoint and shown as
                // its value divided by 100.
                val convert = lower * 9 / 5 + 3200
                mSlider.setLowerThumbValue(convert)
                val display = ThermostatController.roundSetPoint(convert)
                mSlider.setLowerThumbString((display / 100.0.toFloat()).toString())
            } else {
                mSlider.setLowerThumbValue(lower)
                val display = ThermostatController.roundSetPoint2(lower)
                mSlider.setLowerThumbString((display / 100.0.toFloat()).toString())
            }
        }
    }

    /**
     * Runs when a mode is picked in the StatusSelector. Visibility changes first, then the
     * snapshot gets the matching mode and thermo command, then the command is posted. Modes not
     * listed, such as Schedule and Boost, only change visibility.
     */
    private val statusSelectListener = object : StatusSelector.StatusSelectListener {
        override fun onSelect(deviceMode: StatusSelector.DeviceMode) {
            updateSelectorView(deviceMode)

            when (deviceMode) {
                StatusSelector.DeviceMode.Off -> {
                    mRadiatorData.deviceMode = StatusSelector.DeviceMode.Off
                    mRadiatorData.thermoCommand = Device.STATUS_THERMO_MODE_OFF
                    doPostRadiatorControl(RadiatorControl.OFF)
                }
                StatusSelector.DeviceMode.Heating -> {
                    mRadiatorData.deviceMode = StatusSelector.DeviceMode.Heating
                    mRadiatorData.thermoCommand = Device.STATUS_THERMO_MODE_HEAT
                    doPostRadiatorControl(RadiatorControl.Heating)
                }
                StatusSelector.DeviceMode.EcoHeating -> {
                    mRadiatorData.deviceMode = StatusSelector.DeviceMode.EcoHeating
                    mRadiatorData.thermoCommand = Device.STATUS_THERMO_MODE_ECO_HEAT
                    doPostRadiatorControl(RadiatorControl.EcoHeating)
                }
                StatusSelector.DeviceMode.Away -> {
                    mRadiatorData.deviceMode = StatusSelector.DeviceMode.Away
                    mRadiatorData.thermoCommand = Device.STATUS_THERMO_MODE_AWAY
                    doPostRadiatorControl(RadiatorControl.Away)
                }
                StatusSelector.DeviceMode.FullOpen -> {
                    mRadiatorData.deviceMode = StatusSelector.DeviceMode.FullOpen
                    mRadiatorData.thermoCommand = Device.STATUS_THERMO_MODE_FULL_OPEN
                    doPostRadiatorControl(RadiatorControl.FullOpen)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Without a device, nothing is sent and no dialog is shown. Otherwise the JSON body is built
     * from the snapshot, and its fields depend on radiator type and control.
     */
    private fun doPostRadiatorControl(contol: RadiatorControl) {
        if (mDevice == null) {
            return
        }

        val apiCommandSender = ApiCommandSender(this@TRVDetailFragment)
        val param = JSONObject()
        when (mDeviceType) {
            // Climax_ZB sends the schedule flag for Schedule. For every other control it sends the
            // full state: mode, thermo command, setpoint and offset together.
            Device.RadiatorType.Climax_ZB -> {
                when (contol) {
                    RadiatorControl.Schedule -> {
                        param.put("area", mRadiatorData.area)
                        param.put("device_id", mRadiatorData.deviceID)
                        param.put("zone", mRadiatorData.zone)
                        param.put("mode", mRadiatorData.deviceMode.mode)
                        param.put("thermo_schd_mode", mRadiatorData.schedule)
                    }
                    else -> {
                        param.put("area", mRadiatorData.area)
                        param.put("device_id", mRadiatorData.deviceID)
                        param.put("zone", mRadiatorData.zone)
                        param.put("mode", mRadiatorData.deviceMode.mode)
                        param.put("thermo_mode", mRadiatorData.thermoCommand)
                        param.put("thermo_setpoint", mRadiatorData.setpoint)
                        param.put("thermo_offset", mRadiatorData.offset)
                    }
                }
            }
            else -> {
                when (contol) {
                    // For other radiator types, mode changes send only the identifiers, mode and
                    // thermo command, without setpoint or offset.
                    RadiatorControl.OFF, RadiatorControl.FullOpen, RadiatorControl.Boost, RadiatorControl.UnBoost, RadiatorControl.Heating, RadiatorControl.EcoHeating, RadiatorControl.Away -> {
                        param.put("area", mRadiatorData.area)
                        param.put("device_id", mRadiatorData.deviceID)
                        param.put("zone", mRadiatorData.zone)
                        param.put("mode", mRadiatorData.deviceMode.mode)
                        param.put("thermo_mode", mRadiatorData.thermoCommand)
                    }
                    RadiatorControl.Schedule -> {
                        param.put("area", mRadiatorData.area)
                        param.put("device_id", mRadiatorData.deviceID)
                        param.put("zone", mRadiatorData.zone)
                        param.put("mode", mRadiatorData.deviceMode.mode)
                        param.put("thermo_schd_mode", mRadiatorData.schedule)
                    }
                    RadiatorControl.Setpoint -> {
                        param.put("area", mRadiatorData.area)
                        param.put("device_id", mRadiatorData.deviceID)
                        param.put("zone", mRadiatorData.zone)
                        param.put("mode", mRadiatorData.deviceMode.mode)
                        // The setpoint key follows the snapshot's mode. For example, in EcoHeating
                        // a setpoint of "1800" is sent as thermo_setpoint_energy = "1800".
                        when (mRadiatorData.deviceMode) {
                            StatusSelector.DeviceMode.EcoHeating -> param.put("thermo_setpoint_energy", mRadiatorData.setpoint)
                            StatusSelector.DeviceMode.Away -> param.put("thermo_setpoint_away", mRadiatorData.setpoint)
                            else -> param.put("thermo_setpoint", mRadiatorData.setpoint)
                        }
                    }
                    else -> {
                    }
                }
            }
        }
        // The dialog stays up until the control-success listener or the error callback clears it.
        // The response callback does not clear it.
        showCommandSentDialog()
        apiCommandSender.doPostRadiatorControl(param, false, object : ApiCommandSender.OnSendCommandListener {
            override fun onResponse(jsonObject: JSONObject, trvDetailFrag: CommandFragment) {
                // A response only triggers the server-error check. The new state reaches the
                // screen through the data-center listener, not through this response.
                CommandFragment.checkCommandResponseAndShowServerErrorToast(jsonObject)
                val trvDetailFragment = trvDetailFrag as TRVDetailFragment
            }

            override fun onErrorResponse(error: VolleyError, trvDetailFrag: CommandFragment, logMsg: String) {
                // Redraws from mDevice, which reverts the snapshot and the views that follow it.
                // The Celsius slider release has already written its value into the device, so
                // that value survives the error.
                updateAllViews()
                clearCommandSentDialog()
                DialogUtils.showCommonDialog(requireContext(), getString(R.string.v2_mg_command_error_control_failed))
            }

            override fun onPreExecute() {}
        })
    }
}
