/*
 * Shows one thermostat's state and turns user input into thermostat commands: a temperature
 * reading, mode, fan, schedule and remote radio groups, a power-off cover, and a two-thumb
 * vertical slider for the heat and cool setpoints. onCreateView looks the device up in
 * DevicesCenter, wires every control and hands DevicesCenter mDevicesCenterListener, which reloads
 * mDevice and redraws everything through updateAllViews after a control reply. onResume and
 * onPause add and remove the same listener on the websocket DEVICE_STATUS channel. Radio clicks
 * write the new value into mDevice at once and send a command through ThermostatController. A
 * released slider thumb schedules DelayedCommandTimerTask 20 ms later, which sends the setpoints
 * and keeps the command-sent dialog up until a reply or 20 seconds. Device setpoints are Celsius
 * hundredths, while the slider works in hundredths of the display unit, so values are converted
 * for Fahrenheit on the way in and back on the way out.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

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
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

import org.json.JSONException
import org.json.JSONObject

/**
 * mDevicesCenterListener, mDialogCount, startNewActivity and the command-sent dialog helpers are
 * not declared here and come from the supertypes. Each command call gets this instance as its
 * owning fragment, and the listeners cast it back to this class.
 */
class ThermostatDetailFragment : PollingCommandFragment() {

    private lateinit var mTemperatureTextView: TextView
    private lateinit var mModeRadioGroup: RadioGroup
    private lateinit var mRemoteRadioGroup: RadioGroup
    private lateinit var mBindButton: ImageView
    /**
     * Swapped with mPowerOffBlock by checkDevicePower, so a switched-off device hides every
     * control in this block.
     */
    private lateinit var mDeviceDetailBlock: View
    /**
     * Created on a thumb release. It is cancelled and dropped when a thumb goes down again or the
     * fragment pauses, so a new touch within the delay discards the pending send.
     */
    private var mDelayCommandTimer: Timer? = null
    /**
     * Set only through newInstance. It is used to look the device up, to open the binding screen,
     * and as the deviceId in the refresh requests made after errors.
     */
    private var mDeviceID = ""
    /**
     * Fixed at construction. It picks the slider ranges, the Celsius-to-Fahrenheit display
     * conversion and the thumb gap sizes in OnThumbMove. DelayedCommandTimerTask reads GlobalInfo
     * again when sending instead of this field.
     */
    private var mIsTemperatureF: Boolean

    private lateinit var mFanRadioGroup: RadioGroup
    private lateinit var mScheduleRadioGroup: RadioGroup

    private lateinit var mFanBlock: View
    private lateinit var mScheduleBlock: View
    private lateinit var mRemoteBlock: View
    private lateinit var mPowerOffBlock: View

    /**
     * Radio handlers write new values into it before the device answers, and the control-reply
     * callback replaces it with a fresh lookup. The setup methods and updateAllViews require it to
     * be non-null.
     */
    var mDevice: Device? = null
    /**
     * Values are hundredths of the display unit. Thumb index 0 is the upper (cool) thumb, and any
     * other index is the lower (heat) thumb.
     */
    private lateinit var mSlider: VerticalSeekbar_2Thumbs
    /**
     * A main-thread Handler created by showProgress to clear the command-sent dialog after
     * COMMAND_REQUEST_WAITING_MILLISECS. The reference is set to null when that runs or when the
     * data listener reports a reply or a failure.
     */
    var mProgressTimer: Handler? = null


    init {
        mIsTemperatureF = GlobalInfo.sTempertureFormat == "F"
    }


    companion object {

        /**
         * Wait between a thumb release and the setpoint send. A thumb touch inside this window
         * cancels the send.
         */
        private val COMMAND_REQUEST_DELAY_MILLISECS: Long = 20
        /**
         * 20 000 ms, the longest the command-sent dialog stays before showProgress clears it
         * itself.
         */
        private val COMMAND_REQUEST_WAITING_MILLISECS = (1000 * 20).toLong()

        /**
         * Stores the id directly on the new instance. onCreateView resolves it to a Device, and
         * the setup methods dereference that Device with !!, so the id must match a known device.
         */
        fun newInstance(deviceID: String): ThermostatDetailFragment {
            val thermostatDetailFragment = ThermostatDetailFragment()
            thermostatDetailFragment.mDeviceID = deviceID


            return thermostatDetailFragment
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Must find a device, because setupModeRadioButtons and the other setup calls below use
        // mDevice!!.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
        // One shared listener: it is passed to DevicesCenter here and in both error listeners, and
        // registered on the websocket in onResume. The plain success callback does nothing, so
        // only control updates redraw the screen.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {}

            override fun onDataUpdatedFailed() {
                clearCommandSentDialog()
                // This only drops the reference; a clear already posted by showProgress still runs
                // on its Handler.
                if (mProgressTimer != null) {
                    mProgressTimer = null
                }
            }

            override fun onDataUpdatedSuccessfulForControl() {
                clearCommandSentDialog()
                if (mProgressTimer != null) {
                    mProgressTimer = null
                }
                //we want to update device status after command reply
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateAllViews()
            }
        }

        // Requests a data load with no device filter. Results reach the listener above through
        // whichever callback DevicesCenter chooses.
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)
        val view = inflater.inflate(
            R.layout.fragment_thermostat_detail, container,
            false
        )
        mTemperatureTextView = view.findViewById(R.id.temp_text_view)
        mPowerOffBlock = view.findViewById(R.id.power_off_block)
        mDeviceDetailBlock = view.findViewById(R.id.device_detail_blcok)


        mSlider = view.findViewById(R.id.seekBar)
        // Starting range in hundredths: 49.00–89.00 °F or 9.00–32.00 °C. updateThumbsWithSetpoint
        // sets the range again for each mode.
        if(mIsTemperatureF){
            mSlider.setMinValue(4900)
            mSlider.setMaxValue(8900)
        } else {
            mSlider.setMinValue(900)
            mSlider.setMaxValue(3200)
        }

        // Runs after the first layout pass and then removes itself. The thumb listener is
        // therefore attached, and the thumbs placed, only once, after the slider has been laid
        // out.
        mSlider.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                mSlider.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                setupVerticalSeekbar()
                updateAllViews()
            }
        })
        mBindButton = view.findViewById(R.id.remote_binding)
        mBindButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Opens the binding screen for this device. The button is visible only while the
                // remote setting is on.
                startNewActivity(
                    false, ThermostatBindingActivity.newIntent(
                        context,
                        mDeviceID
                    )
                )
            }
        })

        mModeRadioGroup = view.findViewById(R.id.radio_group)
        setupModeRadioButtons(view)

        mFanRadioGroup = view.findViewById(R.id.fan_radio_group)
        setupFanRadioButtons(view)

        mScheduleRadioGroup = view.findViewById(R.id.schedule_radio_group)
        setupScheduleRadioButtons(view)

        mRemoteRadioGroup = view.findViewById(R.id.remote_radio_group)
        setupRemoteRadioButtons(view)
        // Must follow the four setup calls, because it reads mFanBlock, mScheduleBlock and
        // mRemoteBlock, which those calls initialize and set visible or gone by thermostat type.
        hideSeparators(view)

        // First redraw, before layout. The layout listener redraws again once the slider is ready.
        updateAllViews()
        return view
    }

    override fun onResume() {
        super.onResume()
        // Keyed by the class name, so onPause removes this same registration.
        WebsocketReceiver.getInstance().setOnDataChangeListener(
            "DEVICE_STATUS", javaClass.toString(),
            mDevicesCenterListener
        )
    }

    override fun onPause() {
        super.onPause()
        //cancel any pending setpoint command
        if (mDelayCommandTimer != null) {
            mDelayCommandTimer!!.cancel()
            // Dropping the reference makes the next release create a new Timer, since a cancelled
            // java.util.Timer rejects new tasks.
            mDelayCommandTimer = null
        }
        WebsocketReceiver.getInstance().removeOnDataChangeListener(
            "DEVICE_STATUS", javaClass.toString()
        )
    }

    private fun setupModeRadioButtons(parent: View) {
        val radioButtonAuto = parent.findViewById<RadioButton>(R.id.radio_auto)
        val radioButtonHeat = parent.findViewById<RadioButton>(R.id.radio_heat)
        val radioButtonCool = parent.findViewById<RadioButton>(R.id.radio_cool)
        val radioButtonAway = parent.findViewById<RadioButton>(R.id.radio_away)

        // TMST15 models offer only heat and cool. The MCO models show auto but leave away as the
        // layout set it, and every other type shows all four.
        when (mDevice!!.thermostatType) {
            Device.ThermostatType.TMST15_ZW,
            Device.ThermostatType.TMST15_ZB -> {
                radioButtonAuto.visibility = View.GONE
                radioButtonAway.visibility = View.GONE
            }

            Device.ThermostatType.MCO_MH_3928_ZW,
            Device.ThermostatType.MCO_4919_ZW -> {
                radioButtonAuto.visibility = View.VISIBLE
            }

            else -> {
                radioButtonAuto.visibility = View.VISIBLE
                radioButtonAway.visibility = View.VISIBLE
            }
        }


        val listener = object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mDevice != null) {
                    mDevice!!.doNotUpdate(1)
                    // Mode codes: 1 is auto, 4 is heat, 3 is cool, and any other button (away) is
                    // 240. updateCurrentMode maps these codes back to buttons.
                    val currentMode = if (view === radioButtonAuto) {
                        "1"
                    } else if (view === radioButtonHeat) {
                        "4"
                    } else if (view === radioButtonCool) {
                        "3"
                    } else {
                        "240"
                    }
                    mDevice!!.setThermoMode(currentMode)
                    // Keeps cool at least 200 hundredths (2.00 °C) above heat before sending. For
                    // example, cool 2300 and heat 2200 leave a gap of 100, so heat becomes 2100.
                    if (view === radioButtonAuto) {
                        val diff: Float =
                            mDevice!!.getThermoSetpointCool().toFloat() - mDevice!!.getThermoSetpointHeat()
                                .toFloat()
                        if (diff < 200f) {
                            val newHeatSP: Float = mDevice!!.getThermoSetpointCool()
                                .toFloat() - 200f
                            mDevice!!.setThermoSetpointHeat(newHeatSP.toInt().toString())
                        }
                    } else if (view === radioButtonAway) {
                        val diff: Float =
                            mDevice!!.getThermoSetpointCoolAway()
                                .toFloat() - mDevice!!.getThermoSetpointHeatAway().toFloat()
                        if (diff < 200f) {
                            val newHeatSP: Float = mDevice!!.getThermoSetpointCoolAway()
                                .toFloat() - 200f
                            mDevice!!.setThermoSetpointHeatAway(newHeatSP.toInt().toString())
                        }
                    }
                    // The reply handler only checks for a server error. If the request fails,
                    // ModeErrorListener reloads this device.
                    ThermostatController.doChangeMode(currentMode,
                        this@ThermostatDetailFragment,
                        ModeResponseListener(this@ThermostatDetailFragment, true),
                        ModeErrorListener(this@ThermostatDetailFragment, true, HomePortalCommands.DEVICE_THERMOSTAT),
                        true, mDevice!!
                    )
                    // The group already shows the clicked button, since a radio button checks
                    // itself before its click listener runs, so the slider is redrawn for the new
                    // mode.
                    updateThumbsWithSetpoint()
                }
            }
        }
        radioButtonAuto.setOnClickListener(listener)
        radioButtonHeat.setOnClickListener(listener)
        radioButtonCool.setOnClickListener(listener)
        radioButtonAway.setOnClickListener(listener)
    }

    private fun setupFanRadioButtons(parent: View) {
        mFanBlock = parent.findViewById(R.id.fan_control)

        // Fan control is hidden for both TMST15 types and shown for all others.
        if (mDevice!!.thermostatType == Device.ThermostatType.TMST15_ZB
            || mDevice!!.thermostatType == Device.ThermostatType.TMST15_ZW
        ) {
            mFanBlock.visibility = View.GONE
        } else {
            mFanBlock.visibility = View.VISIBLE
        }

        val radioButtonAuto =
            parent.findViewById<AppCompatRadioButton>(R.id.radio_fan_auto)
        val radioButtonOn =
            parent.findViewById<AppCompatRadioButton>(R.id.radio_fan_on)

        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonAuto)
        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonOn)

        val listener = object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mDevice != null) {
                    mDevice!!.doNotUpdate(1)
                    // Fan codes: 0 is auto and 1 is on. updateFanMode maps them back.
                    val setMode = if (view === radioButtonAuto) {
                        "0"
                    } else {
                        "1"
                    }
                    mDevice!!.setThermoFanMode(setMode)

                    ThermostatController.doSetFanMode(setMode.toInt(),
                        this@ThermostatDetailFragment,
                        ModeResponseListener(this@ThermostatDetailFragment, true),
                        ModeErrorListener(this@ThermostatDetailFragment, true, HomePortalCommands.DEVICE_THERMOSTAT),
                        true, mDevice!!
                    )
                }
            }
        }
        radioButtonAuto.setOnClickListener(listener)
        radioButtonOn.setOnClickListener(listener)
    }

    private fun setupScheduleRadioButtons(parent: View) {
        mScheduleBlock = parent.findViewById(R.id.schedule_control)

        // Schedule control is hidden for TMST15_ZW and both MCO types, and shown otherwise,
        // including for TMST15_ZB.
        when (mDevice!!.thermostatType) {
            Device.ThermostatType.TMST15_ZW,
            Device.ThermostatType.MCO_4919_ZW,
            Device.ThermostatType.MCO_MH_3928_ZW -> {
                mScheduleBlock.visibility = View.GONE
            }

            else -> {
                mScheduleBlock.visibility = View.VISIBLE
            }
        }

        val radioButtonRun =
            parent.findViewById<AppCompatRadioButton>(R.id.radio_run)
        val radioButtonOff =
            parent.findViewById<AppCompatRadioButton>(R.id.radio_off)

        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonRun)
        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonOff)

        val listener = object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mDevice != null) {
                    mDevice!!.doNotUpdate(1)
                    // Schedule codes: 1 is run and 0 is off.
                    val setMode = if (view === radioButtonRun) {
                        "1"
                    } else {
                        "0"
                    }
                    mDevice!!.setThermoScheduleSetting(setMode)

                    ThermostatController.doSetScheduleMode(setMode.toInt(),
                        this@ThermostatDetailFragment,
                        ModeResponseListener(this@ThermostatDetailFragment, true),
                        ModeErrorListener(this@ThermostatDetailFragment, true, HomePortalCommands.DEVICE_THERMOSTAT),
                        true, mDevice!!
                    )
                }
            }
        }
        radioButtonRun.setOnClickListener(listener)
        radioButtonOff.setOnClickListener(listener)
    }

    private fun setupRemoteRadioButtons(parent: View) {
        mRemoteBlock = parent.findViewById(R.id.remote_control)

        // Remote control is offered only on TMST15_ZB.
        if (mDevice!!.thermostatType == Device.ThermostatType.TMST15_ZB) {
            mRemoteBlock.visibility = View.VISIBLE
        } else {
            mRemoteBlock.visibility = View.GONE
        }

        val radioButtonOn =
            parent.findViewById<AppCompatRadioButton>(R.id.radio_remote_on)
        val radioButtonOff =
            parent.findViewById<AppCompatRadioButton>(R.id.radio_remote_off)

        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonOn)
        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonOff)

        val listener = object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mDevice != null) {
                    mDevice!!.doNotUpdate(1)
                    // Remote codes: 1 is on and 0 is off. The bind button follows the choice at
                    // once, as updateRemoteMode does on each redraw.
                    val setMode = if (view === radioButtonOn) {
                        mBindButton.visibility = View.VISIBLE
                        "1"
                    } else {
                        mBindButton.visibility = View.GONE
                        "0"
                    }
                    mDevice!!.setThermoRemote(setMode)

                    ThermostatController.doSetRemoteMode(setMode.toInt(),
                        this@ThermostatDetailFragment,
                        ModeResponseListener(this@ThermostatDetailFragment, true),
                        ModeErrorListener(this@ThermostatDetailFragment, true, HomePortalCommands.DEVICE_THERMOSTAT),
                        true, mDevice!!
                    )
                }
            }
        }
        radioButtonOn.setOnClickListener(listener)
        radioButtonOff.setOnClickListener(listener)
    }

    // Separators follow their blocks; the last one goes when all optional blocks are hidden
    private fun hideSeparators(v: View) {
        val separator3 = v.findViewById<View>(R.id.separator3)
        val separator4 = v.findViewById<View>(R.id.separator4)
        val separator5 = v.findViewById<View>(R.id.separator5)
        val separator6 = v.findViewById<View>(R.id.separator6)
        var isNeedsHideSeparator3 = false
        var isNeedsHideSeparator4 = false
        var isNeedsHideSeparator5 = false
        separator3.visibility = mFanBlock.visibility
        if (mFanBlock.visibility != View.VISIBLE) isNeedsHideSeparator3 = true
        separator4.visibility = mScheduleBlock.visibility
        if (mScheduleBlock.visibility != View.VISIBLE) isNeedsHideSeparator4 = true
        separator5.visibility = mRemoteBlock.visibility
        if (mRemoteBlock.visibility != View.VISIBLE) isNeedsHideSeparator5 = true
        // For TMST15_ZW all three blocks are gone: the fan and schedule by type, and the remote
        // because only TMST15_ZB shows it. That hides separator6 as well. This method only ever
        // hides separator6; it never shows it.
        if (isNeedsHideSeparator3 and isNeedsHideSeparator4 and isNeedsHideSeparator5) {
            separator6.visibility = View.GONE
        }
    }

    /**
     * Order matters: updateCurrentMode checks the mode button that updateThumbsWithSetpoint then
     * reads. checkDevicePower needs a non-null mDevice.
     */
    private fun updateAllViews() {
        updateCurrentMode()
        updateCurrentTemp()
        updateThumbsWithSetpoint()
        updateFanMode()
        updateScheduleMode()
        updateRemoteMode()
        checkDevicePower(mDevice!!)
    }

    /**
     * Values other than 0 and 1 leave the previous check in place. The same holds in
     * updateScheduleMode.
     */
    private fun updateFanMode() {
        if (mDevice != null) {
            if (mDevice!!.getThermoFanMode() == "1") {
                mFanRadioGroup.check(R.id.radio_fan_on)
            } else if (mDevice!!.getThermoFanMode() == "0") {
                mFanRadioGroup.check(R.id.radio_fan_auto)
            }
        }
    }

    private fun updateScheduleMode() {
        if (mDevice != null) {
            if (mDevice!!.getThermoScheduleSetting() == "1") {
                mScheduleRadioGroup.check(R.id.radio_run)
            } else if (mDevice!!.getThermoScheduleSetting() == "0") {
                mScheduleRadioGroup.check(R.id.radio_off)
            }
        }
    }

    private fun updateRemoteMode() {
        if (mDevice != null) {
            // Skipped while the remote block is hidden, so on other models the bind button keeps
            // its layout visibility.
            if (mRemoteBlock.visibility == View.VISIBLE) {
                if (mDevice!!.getThermoRemote() == "1") {
                    mRemoteRadioGroup.check(R.id.radio_remote_on)
                    mBindButton.visibility = View.VISIBLE
                } else {
                    mRemoteRadioGroup.check(R.id.radio_remote_off)
                    mBindButton.visibility = View.GONE
                }
            }
        }
    }

    private fun updateCurrentMode() {
        if (mDevice != null) {
            // An unknown mode code leaves the group as it was, and updateThumbsWithSetpoint then
            // follows that earlier button.
            when (mDevice!!.getThermoMode()) {
                "1" -> mModeRadioGroup.check(R.id.radio_auto)
                "240" -> mModeRadioGroup.check(R.id.radio_away)
                "3" -> mModeRadioGroup.check(R.id.radio_cool)
                "4" -> mModeRadioGroup.check(R.id.radio_heat)
            }
        }
    }

    private fun updateCurrentTemp() {
        if (mDevice != null) {
            val degree = mDevice!!.temperature
            mTemperatureTextView.text = UIHelper.getDegreeWithCurrentMeasurementUnit(mDevice!!, degree, resources)
        }
    }

    /**
     * Sets the slider range, the visible thumbs and the labels from the checked mode button, not
     * from the device mode. If no button is checked, nothing changes.
     */
    private fun updateThumbsWithSetpoint() {
        if (mDevice != null) {
            var newHeatSP: Float
            var newCoolSP: Float
            when (mModeRadioGroup.checkedRadioButtonId) {
                R.id.radio_auto -> {
                    newCoolSP = mDevice!!.getThermoSetpointCool().toFloat()
                    newHeatSP = mDevice!!.getThermoSetpointHeat().toFloat()

                    //convert Celsius setpoints to Fahrenheit for the slider
                    if(mIsTemperatureF){
                        mSlider.setMinValue(4900);
                        mSlider.setMaxValue(8900);

                        // Converts Celsius hundredths to Fahrenheit hundredths. For example, 2200
                        // (22.00 °C) gives 2200*9/5+3200 = 7160, and the label shows
                        // roundSetPoint(7160)/100.
                        newCoolSP = ( newCoolSP*9 /5) + 3200;
                        newHeatSP = ( newHeatSP*9 /5) + 3200;
                    } else {
                        mSlider.setMinValue(900);
                        mSlider.setMaxValue(3200);
                    }


                    mSlider.setShowLowerThumb(true)
                    mSlider.setShowUpperThumb(true)
                    mSlider.setUpperThumbValue(newCoolSP)
                    mSlider.setUpperThumbString("" + ThermostatController.roundSetPoint(newCoolSP) / 100)


                    // In auto, heat is kept 200 slider units below cool, and the corrected heat
                    // value is written back to the device in Celsius. For example, in Celsius,
                    // cool 2300 with heat 2250 makes heat 2100.
                    if (newCoolSP - newHeatSP < 200f) {
                        newHeatSP = newCoolSP - 200f
                        mDevice!!.setThermoSetpointHeat("" + sliderToCelsius(newHeatSP))
                    }
                    mSlider.setLowerThumbValue(newHeatSP)
                    mSlider.setLowerThumbString("" + ThermostatController.roundSetPoint(newHeatSP) / 100)
                }
                R.id.radio_away -> {

                    // Away shows both stored setpoints with no gap correction here. OnThumbMove
                    // enforces the gap while dragging.
                    newHeatSP = mDevice!!.getThermoSetpointHeatAway().toFloat()
                    newCoolSP = mDevice!!.getThermoSetpointCoolAway().toFloat()


                    if(mIsTemperatureF){
                        mSlider.setMinValue(4900);
                        mSlider.setMaxValue(8900);

                        newCoolSP = ( newCoolSP*9 /5) + 3200;
                        newHeatSP = ( newHeatSP*9 /5) + 3200;
                    } else {
                        mSlider.setMinValue(900);
                        mSlider.setMaxValue(3200);
                    }

                    mSlider.setShowLowerThumb(true)
                    mSlider.setShowUpperThumb(true)
                    mSlider.setLowerThumbValue(newHeatSP)
                    mSlider.setLowerThumbString("" + ThermostatController.roundSetPoint(newHeatSP) / 100)
                    mSlider.setUpperThumbValue(newCoolSP)
                    mSlider.setUpperThumbString("" + ThermostatController.roundSetPoint(newCoolSP) / 100)
                }
                R.id.radio_cool -> {
                    newCoolSP = mDevice!!.getThermoSetpointCool().toFloat()


                    // Cool has a higher floor, 53.00 °F or 11.00 °C, and shows only the upper
                    // thumb.
                    if(mIsTemperatureF){
                        mSlider.setMinValue(5300);
                        mSlider.setMaxValue(8900);

                        newCoolSP = ( newCoolSP*9 /5) + 3200;
                    } else {
                        mSlider.setMinValue(1100);
                        mSlider.setMaxValue(3200);
                    }

                    mSlider.setShowLowerThumb(false)
                    mSlider.setShowUpperThumb(true)
                    mSlider.setUpperThumbValue(newCoolSP)
                    mSlider.setUpperThumbString("" + ThermostatController.roundSetPoint(newCoolSP) / 100)
                }
                R.id.radio_heat -> {
                    newHeatSP = mDevice!!.getThermoSetpointHeat().toFloat()

                    // Heat has a lower ceiling, 85.00 °F or 30.00 °C, and shows only the lower
                    // thumb.
                    if(mIsTemperatureF){
                        mSlider.setMinValue(4900);
                        mSlider.setMaxValue(8500);

                        newHeatSP = ( newHeatSP*9 /5) + 3200;
                    } else {
                        mSlider.setMinValue(900);
                        mSlider.setMaxValue(3000);
                    }

                    mSlider.setShowLowerThumb(true)
                    mSlider.setShowUpperThumb(false)
                    mSlider.setLowerThumbValue(newHeatSP)
                    mSlider.setLowerThumbString("" + ThermostatController.roundSetPoint(newHeatSP) / 100)
                }
            }
        }
    }

    /**
     * Called from the timer task thread. The fallback Handler is bound to the main Looper.
     */
    fun showProgress() {
        showCommandSentDialog()
        // The fragment's lock guards the shared dialog count, which this timer-thread caller
        // changes while dialog clears run on the main thread.
        synchronized(this) { mDialogCount = mDialogCount + 2 }

        if (mProgressTimer != null) {
            mProgressTimer = null
        }
        // Bound to the main Looper so the clear runs on the UI thread. After 20 s the dialog is
        // cleared whether or not a reply came.
        mProgressTimer = Handler(Looper.getMainLooper())
        mProgressTimer!!.postDelayed(object : Runnable {
            override fun run() {
                clearCommandSentDialog()
                mProgressTimer = null
            }
        }, COMMAND_REQUEST_WAITING_MILLISECS)
    }

    private fun setupVerticalSeekbar() {
        mSlider.setOnThumbActionListener(object : VerticalSeekbar_2Thumbs.OnDoubleThumbActionInterface {
            // While the device mode is auto (1) or away (240), the thumbs are kept apart by 400
            // hundredths in Fahrenheit or 200 in Celsius. If a drag would close that gap, the
            // moved thumb is pinned at the gap and the method returns.
            override fun OnThumbMove(thumbIndex: Int, thumbValue: Float) {
                //check Thumbs crossing; thumb index 0 is the upper thumb
                if (mIsTemperatureF && (mDevice!!.getThermoMode() == "1" || mDevice!!.getThermoMode() == "240")) {
                    if (thumbIndex == 0) {
                        // Fahrenheit example: with the lower thumb at 7000 and the upper rounding
                        // to 7200, the gap is 200, which is under 400, so the upper thumb is set
                        // to 7400.
                        val diff = ThermostatController.roundSetPoint(thumbValue)
                            .toFloat() - mSlider.getLowerThumbValue()
                        if (diff < 400f) {
                            val newCoolSP = mSlider.getLowerThumbValue() + 400f
                            mSlider.setUpperThumbValue(newCoolSP)
                            mSlider.setUpperThumbString("" + ThermostatController.roundSetPoint(newCoolSP) / 100)
                            return
                        }
                    } else {
                        val diff = mSlider.getUpperThumbValue() - ThermostatController.roundSetPoint(thumbValue)
                            .toFloat()
                        if (diff < 400f) {
                            val newHeatSP = mSlider.getUpperThumbValue() - 400f
                            mSlider.setLowerThumbValue(newHeatSP)
                            mSlider.setLowerThumbString("" + ThermostatController.roundSetPoint(newHeatSP) / 100)
                            return
                        }
                    }
                } else if (!mIsTemperatureF && (mDevice!!.getThermoMode() == "1" || mDevice!!.getThermoMode() == "240")) {
                    if (thumbIndex == 0) {
                        // Celsius example: with the lower thumb at 2000 and the upper rounding to
                        // 2100, the gap is 100, so the upper thumb is set to 2200.
                        val diff = ThermostatController.roundSetPoint(thumbValue)
                            .toFloat() - mSlider.getLowerThumbValue()
                        if (diff < 200f) {
                            val newCoolSP = mSlider.getLowerThumbValue() + 200f
                            mSlider.setUpperThumbValue(newCoolSP)
                            mSlider.setUpperThumbString("" + ThermostatController.roundSetPoint(newCoolSP) / 100)
                            return
                        }
                    } else {
                        // Celsius example: with the upper thumb at 2400 and the lower rounding to
                        // 2300, the gap is 100, so the lower thumb is set to 2200.
                        val diff = mSlider.getUpperThumbValue() - ThermostatController.roundSetPoint(thumbValue)
                            .toFloat()
                        if (diff < 200f) {
                            val newHeatSP = mSlider.getUpperThumbValue() - 200f
                            mSlider.setLowerThumbValue(newHeatSP)
                            mSlider.setLowerThumbString("" + ThermostatController.roundSetPoint(newHeatSP) / 100)
                            return
                        }
                    }
                }

                // With no conflict, only the moved thumb's label changes, showing its rounded
                // value. The thumb value itself is rounded on release in OnThumbUp.
                if (thumbIndex == 0) {
                    mSlider.setUpperThumbString("" + ThermostatController.roundSetPoint(thumbValue) / 100)
                } else {
                    mSlider.setLowerThumbString("" + ThermostatController.roundSetPoint(thumbValue) / 100)
                }


            }

            override fun OnThumbDown(thumbIndex: Int, thumbValue: Float) {
                // A new touch cancels a send still waiting out its delay. The Timer is dropped so
                // that the next release creates a fresh one.
                if (mDelayCommandTimer != null) {
                    mDelayCommandTimer!!.cancel()
                    mDelayCommandTimer = null
                }
            }

            override fun OnThumbUp(thumbIndex: Int, thumbValue: Float) {
                if (thumbIndex == 0) {
                    // Snaps the released thumb to its rounded value, so the task reads rounded
                    // slider positions.
                    mSlider.setUpperThumbValue(ThermostatController.roundSetPoint(thumbValue).toFloat())
                } else {
                    mSlider.setLowerThumbValue(ThermostatController.roundSetPoint(thumbValue).toFloat())
                }

                // The released value goes to the task, which uses it in cool and heat modes. Auto
                // and away read both thumbs from the slider instead.
                if (mDevice != null) {
                    mDevice!!.doNotUpdate(1)
                    delayedTimerEvent(thumbValue)
                }
            }
        })
    }

    /**
     * Creates a non-daemon Timer on first use and reuses it. Each release queues one task on it.
     */
    private fun delayedTimerEvent(thumbValue: Float) {
        if (mDelayCommandTimer == null) {
            mDelayCommandTimer = Timer(false)
        }
        if (mDelayCommandTimer != null) {
            mDelayCommandTimer!!.schedule(
                DelayedCommandTimerTask(
                    this,
                    thumbValue
                ), COMMAND_REQUEST_DELAY_MILLISECS
            )
        }
    }

    /** The slider's value in Celsius hundredths, converted as the setpoint commands send it. */
    private fun sliderToCelsius(value: Float): Int =
        if (mIsTemperatureF) ThermostatController.convertFtoC(value.toInt()) else value.toInt()

    /**
     * A switched-off device shows only the power-off block, and the detail block with all controls
     * is hidden.
     */
    private fun checkDevicePower(device: Device) {
        if (device.isSwitchedOn) {
            mPowerOffBlock.visibility = View.GONE
            mDeviceDetailBlock.visibility = View.VISIBLE
        } else {
            mDeviceDetailBlock.visibility = View.GONE
            mPowerOffBlock.visibility = View.VISIBLE
        }
    }

    /**
     * Runs on the Timer's thread and holds the fragment weakly, so a queued task neither keeps a
     * removed fragment alive nor acts once the fragment is no longer added.
     */
    private class DelayedCommandTimerTask(fragment: ThermostatDetailFragment, private val mThumbValue: Float) :
        TimerTask() {

        private val mThisWeakRef: WeakReference<ThermostatDetailFragment> = WeakReference(fragment)

        override fun run() {
            // Prepares a Looper for this timer thread.
            Looper.prepare()
            val thisFragment = mThisWeakRef.get()
            if (thisFragment != null && thisFragment.isAdded && thisFragment.mDevice != null) {
                thisFragment.mDevice!!.doNotUpdate(1)
                val newCoolSP = thisFragment.mSlider.getUpperThumbValue()
                val newHeatSP = thisFragment.mSlider.getLowerThumbValue()
                val modeSelect = thisFragment.mModeRadioGroup.checkedRadioButtonId
                // Picks the command from the mode button checked at run time: both setpoints for
                // auto or away, one setpoint for cool or heat. With no button checked, nothing is
                // sent and no dialog appears.
                when (modeSelect) {
                    R.id.radio_auto, R.id.radio_away -> {
                        // Rounded slider values are converted to Celsius when the global format is
                        // F. The reply listener gets the mode button id so it knows which device
                        // fields to update.
                        ThermostatController.doSetBothSetpoint((if(GlobalInfo.sTempertureFormat=="F")ThermostatController.convertFtoC(ThermostatController.roundSetPoint(newHeatSP))else ThermostatController.roundSetPoint(newHeatSP)),
                            (if(GlobalInfo.sTempertureFormat=="F")ThermostatController.convertFtoC(ThermostatController.roundSetPoint(newCoolSP))else ThermostatController.roundSetPoint(newCoolSP)),
                            thisFragment,
                            RADIO_AUTO_AWAYResponseListener(thisFragment, true, modeSelect),
                            RADIOErrorListener(thisFragment, true, HomePortalCommands.DEVICE_THERMOSTAT),
                            false, thisFragment.mDevice!!
                        )
                        // showProgress runs here on the timer thread, after the request has been
                        // issued.
                        thisFragment.showProgress()
                    }

                    R.id.radio_cool -> {
                        // Uses the released value carried by the task rather than reading the
                        // slider again.
                        ThermostatController.doSetCoolSetpoint((if(GlobalInfo.sTempertureFormat=="F")ThermostatController.convertFtoC(ThermostatController.roundSetPoint(mThumbValue))else ThermostatController.roundSetPoint(mThumbValue)),
                            thisFragment,
                            RADIO_CoolResponseListener(thisFragment, true, mThumbValue),
                            RADIOErrorListener(thisFragment, true, HomePortalCommands.DEVICE_THERMOSTAT),
                            false, thisFragment.mDevice!!
                        )
                        thisFragment.showProgress()
                    }

                    R.id.radio_heat -> {
                        ThermostatController.doSetHeatSetpoint((if(GlobalInfo.sTempertureFormat=="F")ThermostatController.convertFtoC(ThermostatController.roundSetPoint(mThumbValue))else ThermostatController.roundSetPoint(mThumbValue)),
                            thisFragment,
                            RADIO_HeatResponseListener(thisFragment, true, mThumbValue),
                            RADIOErrorListener(thisFragment, true, HomePortalCommands.DEVICE_THERMOSTAT),
                            false, thisFragment.mDevice!!
                        )
                        thisFragment.showProgress()
                    }
                }
            }
        }
    }

    /**
     * Used by every radio command. It only checks the reply for a server error and shows that
     * error's toast.
     */
    private class ModeResponseListener(fragment: CommandFragment, showProgressDialog: Boolean) :
        VolleyResponseListener(fragment, showProgressDialog) {

        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }

    private class ModeErrorListener(fragment: CommandFragment, showProgressDialog: Boolean, commandName: String) :
        VolleyErrorListener(fragment, showProgressDialog, commandName) {

        override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {
            // On any request failure, asks DevicesCenter to reload just this device. The shared
            // listener it passes redraws the controls when a control update is reported.
            val thisFragment = referencedFragment as ThermostatDetailFragment
            val deviceId = JSONObject()
            try {
                deviceId.put("deviceId", thisFragment.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            DevicesCenter.getInstace().requestDataUpdate(
                deviceId,
                referencedFragment,
                thisFragment.mDevicesCenterListener!!,
                false
            )
            // Throwable.toString yields the bare class name only when the message is null, so this
            // matches a TimeoutError without a message. Other errors get no dialog here.
            if (volleyError.toString() == "com.android.volley.TimeoutError") {
                DialogUtils.showCommonDialog(
                    thisFragment.context, referencedFragment.getString(
                        R.string.v2_mg_action_timeout
                    )
                )
            }
        }
    }

    /**
     * Reads the slider when the reply arrives, not the values that were sent, and stores them in
     * Celsius on the auto or away fields chosen by mCheckID.
     */
    private class RADIO_AUTO_AWAYResponseListener(
        fragment: CommandFragment, showProgressDialog: Boolean, private val mCheckID: Int
    ) :
        VolleyResponseListener(fragment, showProgressDialog) {

        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            // Device fields change only when the reply passes the server-error check.
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val thisFragment = referencedFragment as ThermostatDetailFragment
                if (thisFragment.isAdded && thisFragment.mDevice != null) {
                    val newCoolSP = thisFragment.mSlider.getUpperThumbValue()
                    val newHeatSP = thisFragment.mSlider.getLowerThumbValue()

                    when (mCheckID) {
                        R.id.radio_auto -> {
                            // In Fahrenheit, a cool thumb at 7160 is rounded and then converted
                            // back to Celsius hundredths by convertFtoC before being stored.
                            thisFragment.mDevice!!.setThermoSetpointCool(
                                thisFragment.sliderToCelsius(ThermostatController.roundSetPoint(newCoolSP).toFloat()).toString()
                            )
                            thisFragment.mDevice!!.setThermoSetpointHeat(
                                thisFragment.sliderToCelsius(ThermostatController.roundSetPoint(newHeatSP).toFloat()).toString()
                            )
                        }
                        R.id.radio_away -> {
                            thisFragment.mDevice!!.setThermoSetpointCoolAway(
                                thisFragment.sliderToCelsius(ThermostatController.roundSetPoint(newCoolSP).toFloat()).toString()
                            )
                            thisFragment.mDevice!!.setThermoSetpointHeatAway(
                                thisFragment.sliderToCelsius(ThermostatController.roundSetPoint(newHeatSP).toFloat()).toString()
                            )
                        }
                        R.id.radio_cool -> {
                            thisFragment.mDevice!!.setThermoSetpointCool(
                                ThermostatController.roundSetPoint(newCoolSP).toString()
                            )
                        }
                        R.id.radio_heat -> {
                            thisFragment.mDevice!!.setThermoSetpointHeat(
                                ThermostatController.roundSetPoint(newHeatSP).toString()
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Built by DelayedCommandTimerTask for heat mode with the released thumb value. The device
     * keeps its old heat setpoint unless the reply passes the server-error check.
     */
    private class RADIO_HeatResponseListener(
        fragment: CommandFragment, showProgressDialog: Boolean, private val mThumbValue: Float
    ) :
        VolleyResponseListener(fragment, showProgressDialog) {

        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val thisFragment = referencedFragment as ThermostatDetailFragment
                if (thisFragment.isAdded && thisFragment.mDevice != null) {
                    // Stores the rounded value that was released, converted to Celsius.
                    thisFragment.mDevice!!.setThermoSetpointHeat("" + thisFragment.sliderToCelsius(ThermostatController.roundSetPoint(mThumbValue).toFloat()))
                }
            }
        }
    }

    /**
     * The cool counterpart of the heat listener: after a passing reply, the rounded released value
     * becomes the cool setpoint in Celsius hundredths.
     */
    private class RADIO_CoolResponseListener(
        fragment: CommandFragment, showProgressDialog: Boolean, private val mThumbValue: Float
    ) :
        VolleyResponseListener(fragment, showProgressDialog) {

        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val thisFragment = referencedFragment as ThermostatDetailFragment
                if (thisFragment.isAdded && thisFragment.mDevice != null) {
                    thisFragment.mDevice!!.setThermoSetpointCool("" + thisFragment.sliderToCelsius(ThermostatController.roundSetPoint(mThumbValue).toFloat()))
                }
            }
        }
    }

    /**
     * The same recovery as ModeErrorListener, for setpoint requests: reload this device through
     * the shared listener, and show the timeout dialog for a TimeoutError without a message.
     */
    private class RADIOErrorListener(fragment: CommandFragment, showProgressDialog: Boolean, commandName: String) :
        VolleyErrorListener(fragment, showProgressDialog, commandName) {

        override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {
            // The cast relies on the listener having been built with this fragment, as every call
            // site in this class does.
            val thisFragment = referencedFragment as ThermostatDetailFragment
            val deviceId = JSONObject()
            try {
                deviceId.put("deviceId", thisFragment.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
            DevicesCenter.getInstace().requestDataUpdate(
                deviceId,
                referencedFragment,
                thisFragment.mDevicesCenterListener!!,
                false
            )
            if (volleyError.toString() == "com.android.volley.TimeoutError") {
                DialogUtils.showCommonDialog(
                    thisFragment.context, referencedFragment.getString(
                        R.string.v2_mg_action_timeout
                    )
                )
            }
        }
    }
}
