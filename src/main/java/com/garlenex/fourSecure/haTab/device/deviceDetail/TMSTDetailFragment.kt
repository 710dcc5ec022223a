/*
 * Shows one thermostat and lets the user change its mode, cool and heat setpoints, fan, schedule
 * and remote setting, sending each change as a command through ThermostatController. onCreateView
 * looks up the Device by ID, builds each block from it and draws them with updateAllViews. The
 * init methods dereference mDevice with !!, so the lookup must succeed before they run. User edits
 * first write the new value into the shared mDevice, and the setpoint logic then reads those
 * fields back, so mDevice is the state every block shares. While the fragment is resumed,
 * DEVICE_STATUS websocket updates re-fetch the device and redraw every block, and failed commands
 * surface through a single error dialog.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.app.AlertDialog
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
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.device.Setpoint
import com.garlenex.fourSecure.helpers.unSelectedAllChild
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.ui.SetpointMode
import com.garlenex.fourSecure.ui.SetpointSpinnerAdapter
import com.garlenex.fourSecure.ui.SpinnerInteractionListener
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import org.json.JSONException
import org.json.JSONObject

/**
 * Detail screen for a thermostat device, driven by the command and polling machinery of
 * PollingCommandFragment.
 */
class TMSTDetailFragment: PollingCommandFragment() {
    private val TAG = javaClass.simpleName

    companion object {
        private const val ARG_DEVICE_ID = "device_id"

        /**
         * The ID is kept both in the field and in the arguments bundle; onCreateView prefers the
         * bundle, so the ID survives the framework recreating the fragment through its no-argument
         * constructor and restoring its arguments.
         */
        fun newInstance(deviceID:String): TMSTDetailFragment {
            val mInstance = TMSTDetailFragment()
            mInstance.mDeviceID = deviceID
            val args = Bundle()
            args.putString(ARG_DEVICE_ID, deviceID)
            mInstance.arguments = args
            return mInstance
        }
    }

    private val COMMAND_REQUEST_DELAY_MILLISECS = 20L
    private val COMMAND_REQUEST_WAITING_MILLISECS = 20 * 1000L

    /**
     * Holds the fan, schedule and remote blocks; checkDevicePower hides it together with
     * mSetpointBlock while the device is switched off.
     */
    private lateinit var mOtherModeBlock:View
    private lateinit var mModeSpinner: Spinner
    private lateinit var mModeAdapter: ArrayAdapter<String>

    private lateinit var mTemperatureTextView:TextView
    private lateinit var mTemperatureUnitTextView:TextView

    private lateinit var mSetpointBlock:View
    private lateinit var mSetpointCoolSpinner: Spinner
    private lateinit var mSetpointCoolAdapter: SetpointSpinnerAdapter
    private lateinit var mSetpointHeatSpinner: Spinner
    private lateinit var mSetpointHeatAdapter: SetpointSpinnerAdapter

    private lateinit var mFanBlock:View
    private lateinit var mFanControlBlock:ViewGroup
    private lateinit var mFanAutoTextView:TextView
    private lateinit var mFanOnTextView:TextView

    private lateinit var mScheduleBlock:View
    private lateinit var mScheduleControlBlock:ViewGroup
    private lateinit var mScheduleRunTextView:TextView
    private lateinit var mScheduleOffTextView:TextView

    private lateinit var mRemoteBlock:View
    private lateinit var mRemoteControlBlock:ViewGroup
    private lateinit var mRemoteOnTextView:TextView
    private lateinit var mRemoteOffTextView:TextView
    private lateinit var mBindButton: ImageView

    private var mIsTemperatureF:Boolean = GlobalInfo.sTempertureFormat == "F"
    private var mDeviceID:String = ""
    /**
     * Replaced by a fresh DevicesCenter lookup on every control update, and written in place by
     * every user edit before its command is sent.
     */
    var mDevice: Device? = null

    /**
     * The error dialog currently owned by this fragment; ModeErrorListener checks it so a second
     * failure does not open another dialog on top of one still showing.
     */
    private var errorDialog: AlertDialog? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // A bundled ID wins; the field set by newInstance is only the fallback when the arguments
        // carry none.
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        // Must resolve to a device here, because the init methods below and updateAllViews use
        // mDevice!! and throw otherwise.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        // Only the control-update callback redraws; the plain success callback is left empty, so
        // that event changes nothing on this screen.
        mDevicesCenterListener = object: DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
            }

            override fun onDataUpdatedSuccessfulForControl() {
                clearCommandSentDialog()
                // Looked up again by ID rather than kept, so the redraw reads whatever
                // DevicesCenter now holds for this device.
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateAllViews()
            }

            override fun onDataUpdatedFailed() {
                // On failure nothing is redrawn, so values written into mDevice by the last edit
                // stay as they are until the next successful update.
                clearCommandSentDialog()
            }
        }

        val view = inflater.inflate(R.layout.fragment_setpoint_detail, container, false)

        mOtherModeBlock = view.findViewById(R.id.other_mode_block)
        // Every init call must run before updateAllViews, which reads the lateinit views;
        // initRemoteBlock also sets the remote block visibility that updateRemoteMode checks.
        initModeSpinner(view)
        initTemperatureBlock(view)
        initSetpointBlock(view)
        initFanBlock(view)
        initScheduleBlock(view)
        initRemoteBlock(view)

        updateAllViews()

        return view
    }

    override fun onResume() {
        super.onResume()

        // Registered under the event name plus this class name; onPause removes it with the same
        // key, so updates reach this screen only while it is resumed.
        WebsocketReceiver
                .getInstance()
                .setOnDataChangeListener("DEVICE_STATUS", this.javaClass.toString(), mDevicesCenterListener)
    }

    override fun onPause() {
        super.onPause()

        WebsocketReceiver
                .getInstance()
                .removeOnDataChangeListener("DEVICE_STATUS", this.javaClass.toString())
    }

    /**
     * The spinner offers only the modes this thermostat type supports; a selection writes
     * thermoMode locally and sends the mode command.
     */
    private fun initModeSpinner(v: View) {
        val thermostatType = mDevice!!.thermostatType
        // This list backs the adapter, so a spinner position indexes it directly in the listener
        // below.
        val modeList = getModeList(thermostatType)

        mModeAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, modeList)
        mModeAdapter.setDropDownViewResource(R.layout.spinner_text_left)
        mModeSpinner = v.findViewById(R.id.mode_spinner)
        mModeSpinner.adapter = mModeAdapter
        // The same listener object receives both the spinner's touch events and its item
        // selections.
        val modeSpinnerListener = object : SpinnerInteractionListener() {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int) {
                mDevice?.let {
                    val option = modeList[position]
                    // The option is the localized label, mapped back to a mode by comparing
                    // labels, then to the status code the device uses.
                    val selectedMode = getThermostatModeByOption(option).status
                    // Written before sending, because checkSetpointTempOffset, updateSetpointUi
                    // and doSetSetpoint all branch on thermoMode.
                    mDevice?.thermoMode = selectedMode

                    LogUtils.d(TAG,  "[Set] Device thermoMode = ${mDevice?.thermoMode}")

                    ThermostatController.doChangeMode(
                        selectedMode,
                        this@TMSTDetailFragment,
                        ModeResponseListener(this@TMSTDetailFragment, true),
                        ModeErrorListener(this@TMSTDetailFragment, true, HomePortalCommands.DEVICE_THERMOSTAT),
                        true,
                        mDevice!!
                    )
                }
            }
        }
        mModeSpinner.setOnTouchListener(modeSpinnerListener)
        mModeSpinner.onItemSelectedListener = modeSpinnerListener
    }

    /**
     * Starts from all five labels and drops the ones a type lacks: TMST15_ZB keeps Cool and Heat;
     * TMST15_ZW keeps Off, Cool and Heat; both MCO types keep all but Away; every other type keeps
     * all five.
     */
    private fun getModeList(thermostatType: Device.ThermostatType): ArrayList<String> {
        var arrayList = arrayListOf(ThermostatMode.Off.toString(), ThermostatMode.Auto.toString(), ThermostatMode.Cool.toString(), ThermostatMode.Heat.toString(), ThermostatMode.Away.toString())
        when(thermostatType) {
            Device.ThermostatType.TMST15_ZB -> {
                arrayList.remove(ThermostatMode.Off.toString())
                arrayList.remove(ThermostatMode.Auto.toString())
                arrayList.remove(ThermostatMode.Away.toString())
            }
            Device.ThermostatType.TMST15_ZW -> {
                arrayList.remove(ThermostatMode.Auto.toString())
                arrayList.remove(ThermostatMode.Away.toString())
            }

            Device.ThermostatType.MCO_4919_ZW, Device.ThermostatType.MCO_MH_3928_ZW -> {
                arrayList.remove(ThermostatMode.Away.toString())
            }

            else -> {}
        }

        return arrayList
    }

    private fun initTemperatureBlock(v: View) {
        mTemperatureTextView = v.findViewById(R.id.current_temp_text_view)
        mTemperatureUnitTextView = v.findViewById(R.id.temp_unit_text_view)
    }

    /**
     * Both setpoint spinners take their value lists from Setpoint.getTMSTTempRange; if mDevice is
     * null the adapters start without data.
     */
    private fun initSetpointBlock(v: View) {
        mSetpointBlock = v.findViewById(R.id.setpoint_mode_block)

        val tmstModeRange = mDevice?.let { Setpoint.getTMSTTempRange(device = it) }
        mSetpointCoolSpinner = v.findViewById(R.id.thermo_cool_setpoint_spinner)
        mSetpointCoolAdapter = SetpointSpinnerAdapter(context, R.layout.setpoint_spinner, SetpointMode.Cool)
        tmstModeRange?.let { mSetpointCoolAdapter.setData(it.coolTempList) }
        mSetpointCoolSpinner.adapter = mSetpointCoolAdapter
        val coolSpinnerListener = object : SpinnerInteractionListener() {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int) {
                // Order matters: this call writes the possibly adjusted pair into mDevice,
                // updateSetpointUi then moves the spinners to it, and doSetSetpoint sends the
                // values it reads from mDevice, so reordering would send or show stale values.
                val isOverriddenValue = checkSetpointTempOffset(mSetpointCoolAdapter.setpointMode)
                updateSetpointUi()
                doSetSetpoint(isOverriddenValue)
            }
        }
        mSetpointCoolSpinner.setOnTouchListener(coolSpinnerListener)
        mSetpointCoolSpinner.onItemSelectedListener = coolSpinnerListener

        mSetpointHeatSpinner = v.findViewById(R.id.thermo_heat_setpoint_spinner)
        mSetpointHeatAdapter = SetpointSpinnerAdapter(context, R.layout.setpoint_spinner, SetpointMode.Heat)
        tmstModeRange?.let { mSetpointHeatAdapter.setData(it.heatTempList) }
        mSetpointHeatSpinner.adapter = mSetpointHeatAdapter
        val heatSpinnerListener = object : SpinnerInteractionListener() {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int) {
                // Same flow as the cool spinner, with Heat as the side the user changed.
                val isOverriddenValue = checkSetpointTempOffset(mSetpointHeatAdapter.setpointMode)
                updateSetpointUi()
                doSetSetpoint(isOverriddenValue)
            }
        }
        mSetpointHeatSpinner.setOnTouchListener(heatSpinnerListener)
        mSetpointHeatSpinner.onItemSelectedListener = heatSpinnerListener
    }

    /**
     * Keeps cool minus heat at least tempOffset by moving the side the user did not touch, and
     * writes the pair into mDevice; returns true when the other side was moved. Example with
     * offset 3 in Auto: heat 69, user picks cool 70; 70 - 69 = 1 < 3, so heat becomes 67 and true
     * is returned.
     */
    private fun checkSetpointTempOffset(fromMode: SetpointMode): Boolean {
        var isOverriddenValue = false
        mDevice?.let {
            val model = it.thermoMode
            // Statuses that match no ThermostatMode come back as Off, which leaves everything
            // untouched and returns false.
            val thermoModel: ThermostatMode = getThermostatModeByStatus(model)
            val tempOffset = Setpoint.getTempOffset(it)
            when(thermoModel) {
                ThermostatMode.Auto -> {
                    // Spinner items are Ints, so selectedItem is cast directly; both values come
                    // from the spinners, since both are visible in Auto.
                    var coolSetpoint = mSetpointCoolSpinner.selectedItem as Int
                    var heatSetpoint = mSetpointHeatSpinner.selectedItem as Int
                    when(fromMode) {
                        SetpointMode.Cool -> {
                            if(coolSetpoint - heatSetpoint < tempOffset) {
                                // The cool side was the one edited, so heat is pushed down to keep
                                // the gap.
                                heatSetpoint = coolSetpoint - tempOffset
                                isOverriddenValue = true
                            }
                        }
                        SetpointMode.Heat -> {
                            if(coolSetpoint - heatSetpoint < tempOffset) {
                                // Example with offset 3: cool 73, user picks heat 72; 73 - 72 = 1
                                // < 3, so cool becomes 75.
                                coolSetpoint = heatSetpoint + tempOffset
                                isOverriddenValue = true
                            }
                        }
                        else -> {}
                    }

                    it.thermoSetpointCool = coolSetpoint.toString()
                    it.thermoSetpointHeat = heatSetpoint.toString()
                }

                // Same rule as Auto, but the pair is stored in the separate Away fields.
                ThermostatMode.Away -> {
                    var coolSetpoint = mSetpointCoolSpinner.selectedItem as Int
                    var heatSetpoint = mSetpointHeatSpinner.selectedItem as Int
                    when(fromMode){
                        SetpointMode.Cool -> {
                            if(coolSetpoint - heatSetpoint < tempOffset){
                                heatSetpoint = coolSetpoint - tempOffset
                                isOverriddenValue = true
                            }
                        }
                        SetpointMode.Heat -> {
                            if(coolSetpoint - heatSetpoint < tempOffset){
                                coolSetpoint = heatSetpoint + tempOffset
                                isOverriddenValue = true
                            }
                        }
                        else -> {}
                    }

                    it.thermoSetpointCoolAway = "$coolSetpoint"
                    it.thermoSetpointHeatAway = "$heatSetpoint"
                }

                ThermostatMode.Cool -> {
                    var coolSetpoint = mSetpointCoolSpinner.selectedItem as Int
                    // The heat spinner is hidden in Cool mode, so the heat side is taken from the
                    // stored device value instead.
                    var heatSetpoint = it.thermoSetpointHeat!!.toInt()
                    when(fromMode){
                        SetpointMode.Cool -> {
                            if(coolSetpoint - heatSetpoint < tempOffset){
                                heatSetpoint = coolSetpoint - tempOffset
                                isOverriddenValue = true
                            }
                        }
                        SetpointMode.Heat -> {
                            if(coolSetpoint - heatSetpoint < tempOffset){
                                coolSetpoint = heatSetpoint + tempOffset
                                isOverriddenValue = true
                            }
                        }
                        else -> {}
                    }

                    it.thermoSetpointCool = "$coolSetpoint"
                    it.thermoSetpointHeat = "$heatSetpoint"
                }

                ThermostatMode.Heat -> {
                    // In Heat mode the cool spinner is hidden, so the cool side comes from the
                    // stored device value.
                    var coolSetpoint = it.thermoSetpointCool!!.toInt()
                    var heatSetpoint = mSetpointHeatSpinner.selectedItem as Int
                    when(fromMode){
                        SetpointMode.Cool -> {
                            if(coolSetpoint - heatSetpoint < tempOffset){
                                heatSetpoint = coolSetpoint - tempOffset
                                isOverriddenValue = true
                            }
                        }
                        SetpointMode.Heat -> {
                            if(coolSetpoint - heatSetpoint < tempOffset){
                                coolSetpoint = heatSetpoint + tempOffset
                                isOverriddenValue = true
                            }
                        }
                        else -> {}
                    }

                    it.thermoSetpointCool = "$coolSetpoint"
                    it.thermoSetpointHeat = "$heatSetpoint"
                }

                // Off has no setpoints, so nothing is checked or written.
                ThermostatMode.Off -> {

                }
            }
        }

        return isOverriddenValue
    }

    private fun initFanBlock(v: View) {
        mFanBlock = v.findViewById(R.id.fan_block)
        mFanControlBlock = v.findViewById(R.id.fan_control_block)
        mFanAutoTextView = v.findViewById(R.id.fan_auto_text_view)
        mFanOnTextView = v.findViewById(R.id.fan_on_text_view)

        // The TMST15 types have no fan control, so the block is hidden for them and shown for
        // every other type.
        mFanBlock.visibility = when (mDevice!!.thermostatType ?: "") {
            Device.ThermostatType.TMST15_ZB -> {
                View.GONE
            }
            Device.ThermostatType.TMST15_ZW -> {
                View.GONE
            }
            else -> {
                View.VISIBLE
            }
        }

        val onClickListener = object: View.OnClickListener {
            override fun onClick(view: View) {
                mDevice?.let {
                    // Picked by view identity: the Auto view means Auto, any other clicked view
                    // means On.
                    val selectedMode: Fan = if (view == mFanAutoTextView) Fan.Auto else Fan.On
                    val selectedModeStatus = selectedMode.status

                    // The fan status is stored locally before sending; the command takes it as an
                    // Int parsed from the status string.
                    it.thermoFanMode = selectedModeStatus

                    ThermostatController.doSetFanMode(
                        selectedModeStatus.toInt(),
                        this@TMSTDetailFragment,
                        ModeResponseListener(this@TMSTDetailFragment, true),
                        ModeErrorListener(this@TMSTDetailFragment, true, HomePortalCommands.DEVICE_THERMOSTAT),
                        true,
                        mDevice!!
                    )
                }
            }
        }

        mFanAutoTextView.setOnClickListener(onClickListener)
        mFanOnTextView.setOnClickListener(onClickListener)
    }

    private fun initScheduleBlock(v: View) {
        mScheduleBlock = v.findViewById(R.id.schedule_block)
        mScheduleControlBlock = v.findViewById(R.id.schedule_control_block)
        mScheduleRunTextView = v.findViewById(R.id.schedule_run_text_view)
        mScheduleOffTextView = v.findViewById(R.id.schedule_off_text_view)

        // The schedule block is hidden for TMST15_ZW and both MCO types, and shown for every other
        // type.
        mScheduleBlock.visibility = when (mDevice!!.thermostatType ?: "") {
            Device.ThermostatType.TMST15_ZW, Device.ThermostatType.MCO_4919_ZW, Device.ThermostatType.MCO_MH_3928_ZW -> {
                View.GONE
            }
            else -> {
                View.VISIBLE
            }
        }

        val onClickListener = object: View.OnClickListener {
            override fun onClick(view: View) {
                mDevice?.let {
                    // The Run view selects Run; any other clicked view selects Off.
                    val selectedMode: Schedule = if (view == mScheduleRunTextView) Schedule.Run else Schedule.Off
                    val selectedModeStatus = selectedMode.status

                    it.thermoScheduleSetting = selectedModeStatus

                    ThermostatController.doSetScheduleMode(
                        selectedModeStatus.toInt(),
                        this@TMSTDetailFragment,
                        ModeResponseListener(this@TMSTDetailFragment, true),
                        ModeErrorListener(this@TMSTDetailFragment, true, HomePortalCommands.DEVICE_THERMOSTAT),
                        true,
                        mDevice!!
                    )
                }
            }
        }

        mScheduleRunTextView.setOnClickListener(onClickListener)
        mScheduleOffTextView.setOnClickListener(onClickListener)
    }

    private fun initRemoteBlock(v: View) {
        mRemoteBlock = v.findViewById(R.id.remote_block)
        mRemoteControlBlock = v.findViewById(R.id.remote_control_block)
        mRemoteOnTextView = v.findViewById(R.id.remote_on_text_view)
        mRemoteOffTextView = v.findViewById(R.id.remote_off_text_view)

        // The remote block exists only on TMST15_ZB; updateRemoteMode reads this visibility to
        // decide whether to draw the block at all.
        if (mDevice!!.thermostatType == Device.ThermostatType.TMST15_ZB) {
            mRemoteBlock.visibility = View.VISIBLE
        } else {
            mRemoteBlock.visibility = View.GONE
        }

        mBindButton = v.findViewById(R.id.remote_binding)
        mBindButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Opens the binding screen for this device ID without finishing this one.
                val intent = ThermostatBindingActivity.newIntent(context, mDeviceID)
                startNewActivity(false, intent)
            }
        })

        val onClickListener = object: View.OnClickListener {
            override fun onClick(view: View) {
                mDevice?.let {
                    val selectedModeStatus: String
                    // The bind button is shown or hidden at once on click, ahead of any server
                    // reply, and it is only available while the remote is On.
                    if (view == mRemoteOnTextView){
                        selectedModeStatus = Remote.On.status
                        mBindButton.visibility = View.VISIBLE
                    }else{
                        selectedModeStatus = Remote.Off.status
                        mBindButton.visibility = View.GONE
                    }

                    it.thermoRemote = selectedModeStatus

                    ThermostatController.doSetRemoteMode(
                        selectedModeStatus.toInt(),
                        this@TMSTDetailFragment,
                        ModeResponseListener(this@TMSTDetailFragment, true),
                        ModeErrorListener(this@TMSTDetailFragment, true, HomePortalCommands.DEVICE_THERMOSTAT),
                        true,
                        mDevice!!
                    )
                }
            }
        }

        mRemoteOnTextView.setOnClickListener(onClickListener)
        mRemoteOffTextView.setOnClickListener(onClickListener)
    }

    /**
     * Redraws every block from mDevice; the power check runs last, so an off device hides the
     * setpoint and other-mode blocks whatever the earlier steps showed.
     */
    private fun updateAllViews() {
        updateCurrentMode()
        updateCurrentTemp()
        updateSetpointUi()
        updateFanMode()
        updateScheduleMode()
        updateRemoteMode()

        checkDevicePower(mDevice!!.isSwitchedOn)
    }

    /**
     * Maps the stored status to a mode, then its label to an adapter position;
     * ArrayAdapter.getPosition returns -1 when the label is not in this type's list, such as Off
     * on TMST15_ZB.
     */
    private fun updateCurrentMode() {
        mDevice?.let{
            val model = it.thermoMode
            val thermoModel: ThermostatMode = getThermostatModeByStatus(model)
            LogUtils.d(TAG,  "[Update] Device thermoMode = ${mDevice?.thermoMode}, mode = $thermoModel")

            var option = thermoModel.toString()
            val position = mModeAdapter.getPosition(option)
            // Passing false selects without the change animation.
            mModeSpinner.setSelection(position, false)
        }
    }

    private fun updateCurrentTemp() {
        mDevice?.let {
            LogUtils.d(TAG,  "[Update] Device temperature = ${mDevice?.temperature}")

            // The number is formatted by UIHelper, and the unit label below follows the device's
            // own tempFormat rather than the app-wide setting.
            mTemperatureTextView.setText(UIHelper.getDegreeWithoutCurrentMeasurementUnit(it, it.temperature, resources))

            val temperatureUnitStringResourceId = if (it.tempFormat == "F") {
                R.string.v2_degree_f
            } else {
                R.string.v2_degree_c
            }

            mTemperatureUnitTextView.text = getString(temperatureUnitStringResourceId)
        }
    }

    /**
     * Reloads the value lists and selects the stored setpoints for the current mode; stored
     * strings are parsed as floats and rounded by roundSetPoint before the position lookup, so a
     * value like 22.5 still maps to a list entry.
     */
    private fun updateSetpointUi() {
        mDevice?.let {
            val model = it.thermoMode
            val thermoModel: ThermostatMode = getThermostatModeByStatus(model)

            val tmstModeDetail = Setpoint.getTMSTTempRange(device = it)
            when(thermoModel) {
                ThermostatMode.Auto -> {
                    mSetpointCoolSpinner.visibility = View.VISIBLE
                    mSetpointHeatSpinner.visibility = View.VISIBLE

                    mSetpointCoolAdapter.setData(tmstModeDetail.coolTempList)
                    mSetpointHeatAdapter.setData(tmstModeDetail.heatTempList)

                    val coolSetpoint = ThermostatController.roundSetPoint(it.thermoSetpointCool!!.toFloat())
                    val heatSetpoint = ThermostatController.roundSetPoint(it.thermoSetpointHeat!!.toFloat())

                    val coolPosition = mSetpointCoolAdapter.getItemPosition(coolSetpoint)
                    val heatPosition = mSetpointHeatAdapter.getItemPosition(heatSetpoint)

                    mSetpointCoolSpinner.setSelection(coolPosition, false)
                    mSetpointHeatSpinner.setSelection(heatPosition, false)
                }

                // Away shows both spinners like Auto but reads the separate Away setpoints.
                ThermostatMode.Away -> {
                    mSetpointCoolSpinner.visibility = View.VISIBLE
                    mSetpointHeatSpinner.visibility = View.VISIBLE

                    mSetpointCoolAdapter.setData(tmstModeDetail.coolTempList)
                    mSetpointHeatAdapter.setData(tmstModeDetail.heatTempList)

                    val coolSetpoint = ThermostatController.roundSetPoint(it.thermoSetpointCoolAway!!.toFloat())
                    val heatSetpoint = ThermostatController.roundSetPoint(it.thermoSetpointHeatAway!!.toFloat())

                    val coolPosition = mSetpointCoolAdapter.getItemPosition(coolSetpoint)
                    val heatPosition = mSetpointHeatAdapter.getItemPosition(heatSetpoint)

                    mSetpointCoolSpinner.setSelection(coolPosition, false)
                    mSetpointHeatSpinner.setSelection(heatPosition, false)
                }

                // Cool mode shows only the cool spinner; the heat value stays stored in the
                // device.
                ThermostatMode.Cool -> {
                    mSetpointCoolSpinner.visibility = View.VISIBLE
                    mSetpointHeatSpinner.visibility = View.GONE

                    mSetpointCoolAdapter.setData(tmstModeDetail.coolTempList)

                    val coolSetpoint = ThermostatController.roundSetPoint(it.thermoSetpointCool!!.toFloat())

                    val coolPosition = mSetpointCoolAdapter.getItemPosition(coolSetpoint)

                    mSetpointCoolSpinner.setSelection(coolPosition, false)
                }

                // Heat mode shows only the heat spinner; the cool value stays stored in the
                // device.
                ThermostatMode.Heat -> {
                    mSetpointCoolSpinner.visibility = View.GONE
                    mSetpointHeatSpinner.visibility = View.VISIBLE

                    mSetpointHeatAdapter.setData(tmstModeDetail.heatTempList)

                    val heatSetpoint = ThermostatController.roundSetPoint(it.thermoSetpointHeat!!.toFloat())

                    val heatPosition = mSetpointHeatAdapter.getItemPosition(heatSetpoint)

                    mSetpointHeatSpinner.setSelection(heatPosition, false)
                }

                // Off changes no spinner visibility or selection; in practice the power check and
                // mode spinner govern what the user sees.
                ThermostatMode.Off -> {
                }
            }
        }
    }

    private fun updateFanMode() {
        mDevice?.let {
            // An unknown or null fan status falls back to Auto.
            val fanMode = Fan.values().find { fanMode ->
                fanMode.status == it.thermoFanMode
            }

            val currentFanMode = fanMode ?: Fan.Auto

            LogUtils.d(TAG, "[Update] Device thermoFanMode = ${mDevice?.thermoFanMode}, fan mode = $currentFanMode")

            // Every child is cleared first so that exactly one option ends up selected.
            mFanControlBlock.unSelectedAllChild()

            when(currentFanMode) {
                Fan.Auto -> mFanAutoTextView.isSelected = true
                Fan.On -> mFanOnTextView.isSelected = true
            }
        }
    }

    private fun updateScheduleMode() {
        mDevice?.let {
            // An unknown or null schedule status falls back to Off.
            val scheduleMode = Schedule.values().find { scheduleModeItem ->
                scheduleModeItem.status == it.thermoScheduleSetting
            }

            val currentScheduleMode = scheduleMode ?: Schedule.Off

            LogUtils.d(TAG, "[Update] Device thermoScheduleSetting = ${mDevice?.thermoScheduleSetting}, schedule mode = $currentScheduleMode")

            mScheduleControlBlock.unSelectedAllChild()

            when(currentScheduleMode) {
                Schedule.Run -> mScheduleRunTextView.isSelected = true
                Schedule.Off -> mScheduleOffTextView.isSelected = true
            }
        }
    }

    private fun updateRemoteMode() {
        mDevice?.let {
            // Skipped for types whose remote block initRemoteBlock hid, so their bind button is
            // never touched here; an unknown status falls back to Off.
            if (mRemoteBlock.visibility == View.VISIBLE) {
                val remoteMode = Remote.values().find { remoteModeItem ->
                    remoteModeItem.status == it.thermoRemote
                }
                val currentRemoteMode = remoteMode ?: Remote.Off
                LogUtils.d(TAG, "[Update] Device thermoRemote = ${mDevice?.thermoRemote}, remote mode = $currentRemoteMode")

                mRemoteControlBlock.unSelectedAllChild()

                when (currentRemoteMode) {
                    Remote.On -> {
                        mRemoteOnTextView.isSelected = true
                        mBindButton.visibility = View.VISIBLE
                    }
                    Remote.Off -> {
                        mRemoteOffTextView.isSelected = true
                        mBindButton.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Only the setpoint and other-mode blocks react to power; the mode spinner and temperature
     * stay visible either way.
     */
    private fun checkDevicePower(isOn: Boolean) {
        if (isOn) {
            mSetpointBlock.visibility = View.VISIBLE
            mOtherModeBlock.visibility = View.VISIBLE
        } else {
            mSetpointBlock.visibility = View.GONE
            mOtherModeBlock.visibility = View.GONE
        }
    }

    /**
     * Sends the setpoints just written into mDevice. When the device reports F, values pass
     * through ThermostatController.convertFtoC first; otherwise they are sent as stored.
     */
    private fun doSetSetpoint(isOverriddenValue: Boolean) {
        mDevice?.let {
            val currentMode = getThermostatModeByStatus(it.thermoMode)
            val hpCommand = HomePortalCommands.DEVICE_THERMOSTAT

            when(currentMode) {
                // Auto and Away always send the pair together, since both spinners are live in
                // those modes.
                ThermostatMode.Auto -> {
                    var coolSetpoint = it.thermoSetpointCool!!.toInt()
                    var heatSetpoint = it.thermoSetpointHeat!!.toInt()
                    if (it.tempFormat == "F") {
                        coolSetpoint = ThermostatController.convertFtoC(it.thermoSetpointCool!!.toInt())
                        heatSetpoint = ThermostatController.convertFtoC(it.thermoSetpointHeat!!.toInt())
                    }
                    ThermostatController.doSetBothSetpoint(
                        heatSetpoint,
                        coolSetpoint,
                        this@TMSTDetailFragment,
                        ModeResponseListener(this@TMSTDetailFragment, true),
                        ModeErrorListener(this@TMSTDetailFragment, true, hpCommand),
                        true,
                        it
                    )
                }

                ThermostatMode.Away -> {
                    // Away reads the Away fields that checkSetpointTempOffset wrote.
                    var coolSetpoint = it.thermoSetpointCoolAway!!.toInt()
                    var heatSetpoint = it.thermoSetpointHeatAway!!.toInt()
                    if (it.tempFormat == "F") {
                        coolSetpoint = ThermostatController.convertFtoC(it.thermoSetpointCoolAway!!.toInt())
                        heatSetpoint = ThermostatController.convertFtoC(it.thermoSetpointHeatAway!!.toInt())
                    }
                    ThermostatController.doSetBothSetpoint(
                        heatSetpoint,
                        coolSetpoint,
                        this@TMSTDetailFragment,
                        ModeResponseListener(this@TMSTDetailFragment, true),
                        ModeErrorListener(this@TMSTDetailFragment, true, hpCommand),
                        true,
                        it
                    )
                }

                ThermostatMode.Cool -> {
                    var coolSetpoint = it.thermoSetpointCool!!.toInt()
                    var heatSetpoint = it.thermoSetpointHeat!!.toInt()
                    if (it.tempFormat == "F") {
                        coolSetpoint = ThermostatController.convertFtoC(it.thermoSetpointCool!!.toInt())
                        heatSetpoint = ThermostatController.convertFtoC(it.thermoSetpointHeat!!.toInt())
                    }
                    // If the offset rule moved the hidden heat side, both values must go out;
                    // otherwise only the cool setpoint is sent. Example: offset 3, cool set to 70
                    // with heat 69 pushes heat to 67 and sends both.
                    if (isOverriddenValue) {
                        ThermostatController.doSetBothSetpoint(
                            heatSetpoint,
                            coolSetpoint,
                            this@TMSTDetailFragment,
                            ModeResponseListener(this@TMSTDetailFragment, true),
                            ModeErrorListener(this@TMSTDetailFragment, true, hpCommand),
                            true,
                            it
                        )
                    } else {
                        ThermostatController.doSetCoolSetpoint(
                            coolSetpoint,
                            this@TMSTDetailFragment,
                            ModeResponseListener(this@TMSTDetailFragment, true),
                            ModeErrorListener(this@TMSTDetailFragment, true, hpCommand),
                            true,
                            it
                        )
                    }
                }

                ThermostatMode.Heat -> {
                    var coolSetpoint = it.thermoSetpointCool!!.toInt()
                    var heatSetpoint = it.thermoSetpointHeat!!.toInt()
                    if (mDevice!!.tempFormat == "F") {
                        coolSetpoint = ThermostatController.convertFtoC(it.thermoSetpointCool!!.toInt())
                        heatSetpoint = ThermostatController.convertFtoC(it.thermoSetpointHeat!!.toInt())
                    }
                    // Mirror of Cool: an adjusted cool side forces a both-setpoint command,
                    // otherwise only heat is sent.
                    if (isOverriddenValue) {
                        ThermostatController.doSetBothSetpoint(
                            heatSetpoint,
                            coolSetpoint,
                            this@TMSTDetailFragment,
                            ModeResponseListener(this@TMSTDetailFragment, true),
                            ModeErrorListener(this@TMSTDetailFragment, true, hpCommand),
                            true,
                            it
                        )
                    } else {
                        ThermostatController.doSetHeatSetpoint(
                            heatSetpoint,
                            this@TMSTDetailFragment,
                            ModeResponseListener(this@TMSTDetailFragment, true),
                            ModeErrorListener(this@TMSTDetailFragment, true, hpCommand),
                            true,
                            it
                        )
                    }
                }

                // No setpoint command exists for Off.
                ThermostatMode.Off -> {

                }
            }
        }
    }

    /**
     * Matches on the localized label from toString; a label that matches no mode gives Off.
     */
    private fun getThermostatModeByOption(option: String): ThermostatMode {
        for (value in ThermostatMode.values()) {
            if (value.toString() == option) {
                return value
            }
        }

        return ThermostatMode.Off
    }

    /**
     * Matches on the device status code; unknown codes give Off, so they display and behave as
     * Off.
     */
    private fun getThermostatModeByStatus(status: String): ThermostatMode {
        for (value in ThermostatMode.values()) {
            if (value.status == status) {
                return value
            }
        }

        return ThermostatMode.Off
    }

    /**
     * status holds the code compared with Device.thermoMode and sent in mode commands; toString
     * gives the localized label shown in the spinner and matched by getThermostatModeByOption, so
     * the two lookups depend on these overrides.
     */
    enum class ThermostatMode(val status: String) {
        Off("0"),
        Auto("1"),
        Heat("4"),
        Cool("3"),
        Away("240");

        override fun toString(): String {
            return when(this) {
                Auto -> UIHelper.getResString(R.string.v2_ha_thermostat_auto)
                Heat -> UIHelper.getResString(R.string.v2_ha_thermostat_heat)
                Cool -> UIHelper.getResString(R.string.v2_ha_thermostat_cool)
                Away -> UIHelper.getResString(R.string.v2_ha_thermostat_away)
                Off -> UIHelper.getResString(R.string.v2_de_status_off)
            }
        }
    }

    /**
     * status is compared with Device.thermoFanMode and parsed to Int for the fan command.
     */
    private enum class Fan(val status: String) {
        Auto("0"),
        On("1")
    }

    /**
     * status is compared with Device.thermoScheduleSetting and parsed to Int for the schedule
     * command.
     */
    private enum class Schedule(val status: String) {
        Run("1"),
        Off("0")
    }

    /**
     * status is compared with Device.thermoRemote and parsed to Int for the remote command.
     */
    private enum class Remote(val status: String) {
        On("1"),
        Off("0")
    }

    /**
     * On success it only checks the response and toasts server errors; the screen is redrawn later
     * through the DEVICE_STATUS listener, not here.
     */
    private class ModeResponseListener (
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean
    ) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(
            responseJsonObject : JSONObject,
            referencedFragment: CommandFragment
        ) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }

    /**
     * Shows at most one error dialog per fragment for failed thermostat commands, with a timeout
     * message or the message ErrorHandler extracts.
     */
    private class ModeErrorListener (
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean,
        mCommandName: String
    ) :
        VolleyErrorListener(
            outerclass,
            mShowProgressDialog,
            mCommandName) {

        override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {

            // The cast ties this listener to TMSTDetailFragment; any other fragment passed here
            // would throw ClassCastException.
            val fragment = referencedFragment as TMSTDetailFragment

            val jsonObjectInput = JSONObject()
            try {
                jsonObjectInput.put("deviceId", fragment.mDeviceID)
            }catch (e:JSONException){
                Helper.logExecptionStackTrace(e)
            }
            // An error dialog is already showing, so this failure adds no second one.
            if(fragment.errorDialog != null && fragment.errorDialog!!.isShowing){
                return
            }
            val bodyString = volleyError.toString()
            // A timeout is recognised by the error's string form equalling Volley's TimeoutError
            // class name, and gets the generic timeout text.
            if(bodyString.toString().equals("com.android.volley.TimeoutError")){
                fragment.errorDialog = DialogUtils.showCommonDialog(fragment.context,null,fragment.context!!.getString(R.string.v2_ok),
                    null,fragment.context!!.getString(R.string.v2_mg_action_timeout),
                    null,null,null)
                // The dialog is also recorded in the fragment's mDialogs list.
                referencedFragment.mDialogs.add(fragment.errorDialog!!)
            }else{
                // Other errors show a dialog only when ErrorHandler can build a response from
                // them; otherwise this failure is shown to no one.
                val mErrorResponse : ErrorHandler.ErrorResponse? = ErrorHandler.getErrorResponse(volleyError)
                if(mErrorResponse != null){
                    fragment.errorDialog = DialogUtils.showCommonDialog(fragment.context,null,fragment.context!!.getString(R.string.v2_ok),
                    null,mErrorResponse.message,
                    null,null,null)
                    referencedFragment.mDialogs.add(fragment.errorDialog!!)
                }
            }
        }
    }
}
