/*
 * Shows the state of one air-conditioning device and lets the user edit its mode, setpoint and fan
 * speed. It looks the device up in DevicesCenter by mDeviceID and keeps one saved setting
 * (setpoint and fan speed) per mode code "0" to "4" in a local database through initSetting.
 * Slider drags, fan-button checks and mode clicks change the Device object and the saved setting
 * at once, and the apply button sends the saved values through TaiseiaController. Server replies
 * are copied back into the Device by RADIO_ResponseListener, and on errors a data refresh is
 * requested. onResume subscribes mDevicesCenterListener to websocket device updates, onPause
 * unsubscribes it, cancels any pending delayed command and clears mDevice, and every handler
 * checks mDevice before acting.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.device.TaiseiaController
import com.garlenex.fourSecure.haTab.device.deviceDetail.TaiseiaDB.TaiseiaDatabaseHandler
import com.garlenex.fourSecure.haTab.device.deviceDetail.TaiseiaDB.TaiseiaSetting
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
 * Instances are made through newInstance, which sets mDeviceID; onCreateView reads that ID before
 * anything else, so it must be set before the view is created.
 */
class TaiseiaDetailFragment : PollingCommandFragment() {

    /**
     * These values equal the mode codes stored as strings in Device.taiseiaMode ("1" to "4"),
     * which lets the mode click listener compare mode.toInt() directly with mCurTaiseiaMode.
     */
    private val DRY_MODE = 1
    private val FAN_MODE = 2
    private val AUTO_MODE = 3
    private val HEAT_MODE = 4

    private var mTemperatureTextView: TextView? = null
    private var mNowTemperatureTextView: TextView? = null
    private var mTempSlider: SeekBar? = null
    private var mTempDisableSlider: SeekBar? = null
    private var mFanAutoBtn: RadioButton? = null
    private var mFanOneBtn: RadioButton? = null
    private var mFanTwoBtn: RadioButton? = null
    private var mFanThreeBtn: RadioButton? = null
    private var mFanFourBtn: RadioButton? = null
    private var mFanTextView: TextView? = null

    private var mApplyBtn: Button? = null
    private var mRadioGroup: RadioGroup? = null
    private var mEnergyTextView: TextView? = null
    private var mEnergyTitleTextView: TextView? = null
    private var mEnergyUnitTextView: TextView? = null

    private var mCoolTextview: TextView? = null
    private var mDryTextview: TextView? = null
    private var mFanTextview: TextView? = null
    private var mAutoTextview: TextView? = null
    private var mHeatTextview: TextView? = null

    /**
     * Holds 0, matching mode code "0"; with the constants above, mCurTaiseiaMode always equals the
     * numeric form of the mode last drawn by updateCurrentMode.
     */
    private var COOL_MODE: Int = 0

    /**
     * Written only by updateCurrentMode and read by updateFan, the mode click listener and
     * DelayedCommandTimerTask; it starts at 0, the same value as COOL_MODE, until the first mode
     * is drawn.
     */
    private var mCurTaiseiaMode: Int = 0
    /**
     * Set by mToggleListener to the index of the checked fan button, 0 for auto through 4 for
     * speed four.
     */
    private var mCurFanspeed: Int = 0

    /**
     * Created on first use by delayedTimerEvent and cancelled and set to null in onPause, because
     * a cancelled java.util.Timer cannot schedule again; the null lets the next call build a fresh
     * one.
     */
    private var mDelayCommandTimer: Timer? = null
    /**
     * Wait in milliseconds before a DelayedCommandTimerTask runs, so a setpoint command goes out 2
     * seconds after scheduling.
     */
    private val COMMAND_REQUEST_DELAY_MILLISECS = 2000L

    /**
     * Fetched from DevicesCenter by mDeviceID and set back to null in onPause, which is why every
     * listener, the timer task and the response listener test it before use.
     */
    var mDevice: Device? = null

    /**
     * Empty until newInstance assigns it; it is also the deviceId sent in the refresh request
     * built by the error listeners.
     */
    private var mDeviceID = ""

    //user データベース用
    private var mTaiseiaSettingData: TaiseiaSetting? = null
    /**
     * Created at the start of onCreateView; initSetting, the slider listener and mToggleListener
     * all write through it, so none of them may run before onCreateView.
     */
    private lateinit var mTaiseiaSettingDB: TaiseiaDatabaseHandler

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Made before anything else because initSetting, called later in this method, reads from
        // it.
        mTaiseiaSettingDB = TaiseiaDatabaseHandler(context)

        // Set up DevicesCenter Listener
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        // On each successful update the device is fetched again and only the room temperature and
        // energy are redrawn; mode, setpoint and fan buttons are not touched here, so edits in
        // progress on screen are kept.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                // Extract data from DevicesCenter
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateCurrentTemp()
                updateEnergy()
            }

            override fun onDataUpdatedSuccessfulForControl() {}
            override fun onDataUpdatedFailed() {}
        }

        // The listener is passed with !!, so it must be assigned above before this request is
        // made.
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)

        val view = inflater.inflate(R.layout.fragment_taiseia_detail, container, false)

        // Setup Mode radio buttons
        setupModeRadioButtons(view)

        mTemperatureTextView = view.findViewById(R.id.temp_seekBar_value) as TextView
        mNowTemperatureTextView = view.findViewById(R.id.now_temp_text_view) as TextView

        //set up slider
        mTempSlider = view.findViewById(R.id.temp_seekBar) as SeekBar
        mTempDisableSlider = view.findViewById(R.id.temp_seekBar_disable) as SeekBar
        // The disabled slider's thumb is made fully transparent, so in fan and auto modes, where
        // it replaces the working slider, only its track is seen.
        val thumbDummySlide = mTempDisableSlider!!.thumb
        thumbDummySlide.alpha = 0
        mTemperatureTextView = view.findViewById(R.id.temp_seekBar_value) as TextView

        mFanAutoBtn = view.findViewById(R.id.fan_auto_btn) as RadioButton
        mFanOneBtn = view.findViewById(R.id.fan_one_btn) as RadioButton
        mFanTwoBtn = view.findViewById(R.id.fan_two_btn) as RadioButton
        mFanThreeBtn = view.findViewById(R.id.fan_three_btn) as RadioButton
        mFanFourBtn = view.findViewById(R.id.fan_four_btn) as RadioButton

        mApplyBtn = view.findViewById(R.id.apply_button) as Button

        mRadioGroup = view.findViewById(R.id.fan_speed_group) as RadioGroup
        mEnergyTextView = view.findViewById(R.id.energy_text_view) as TextView
        mEnergyTitleTextView = view.findViewById(R.id.energy_title) as TextView
        mEnergyUnitTextView = view.findViewById(R.id.engergy_unit_text_view) as TextView

        // Only the title and unit are set here; the number itself is written by updateEnergy.
        mEnergyTitleTextView!!.text = getString(R.string.v2_de_power_meter_total_usage)
        mEnergyUnitTextView!!.text = getString(R.string.v2_kilo_watt_hour)

        //init Db
        if (mDevice != null) {
            // Loads or creates the saved setting for the device's current mode; if the device is
            // not found, mTaiseiaSettingData stays null and the slider and fan listeners return
            // early.
            initSetting(mDevice!!.taiseiaMode)
        }

        //set up setpoint slider
        setupSeekbar()

        //update UI
        updateAllViews()

        //set up apply button
        setupApplyButtons()

        // Attached after updateAllViews so that the isChecked changes made while drawing the
        // stored fan speed do not fire this listener and write back into the database.
        mRadioGroup!!.setOnCheckedChangeListener(mToggleListener)

        return view
    }

    /**
     * Registers under the key "DEVICE_STATUS" with this class name as the tag; onPause removes it
     * using the same pair, so the two strings must match.
     */
    override fun onResume() {
        super.onResume()

        // Set up the WebsocketListener
        WebsocketReceiver.getInstance().setOnDataChangeListener(
            "DEVICE_STATUS",
            this::class.java.toString(),
            mDevicesCenterListener
        )
    }

    /**
     * Undoes onResume: the pending delayed command is cancelled, the websocket listener is removed
     * and mDevice is cleared so later callbacks do nothing.
     */
    override fun onPause() {
        super.onPause()

        if (mDelayCommandTimer != null) {
            mDelayCommandTimer!!.cancel()
            mDelayCommandTimer = null
        }

        // Remove device updating
        WebsocketReceiver.getInstance().removeOnDataChangeListener(
            "DEVICE_STATUS",
            this::class.java.toString()
        )

        // After this, handlers skip their work until the device is fetched again by
        // onDataUpdatedSuccessful.
        mDevice = null
    }

    /**
     * The click listener is attached only if a device was found during onCreateView. On click it
     * sends the device's mode with the setpoint and fan speed saved for that mode; for example
     * mode "0" with saved setpoint "24" and fan speed "2" sends mode "0", 24 and 2. The saved
     * strings are parsed with toInt, which throws on non-numeric text.
     */
    private fun setupApplyButtons() {
        if (mDevice != null) {
            mApplyBtn!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // onPause may have cleared the device between setup and the click.
                    if (mDevice == null) return
                    TaiseiaController.doSetSetPointAndFanSpeed(
                        mDevice!!.taiseiaMode,
                        mTaiseiaSettingData!!.setpoint.toInt(),
                        mTaiseiaSettingData!!.fanspeed.toInt(),
                        this@TaiseiaDetailFragment,
                        RADIO_ResponseListener(this@TaiseiaDetailFragment, true, mDevice!!.taiseiaTemp.toInt()),
                        RADIOErrorListener(this@TaiseiaDetailFragment, true, HomePortalCommands.DEVICE_TAISEIA),
                        true,
                        mDevice!!
                    )
                }
            })
        }
    }

    private fun setupSeekbar() {
        // The slider's progress is an offset from 16 degrees; both drag ends call doNotUpdate(1)
        // on the device, and the progress callback stores each new value.
        mTempSlider!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                if (mDevice != null) {
                    mDevice!!.doNotUpdate(1)
                }
            }

            override fun onProgressChanged(seekBar: SeekBar, progressValue: Int, fromUser: Boolean) {
                if (mDevice == null || mTaiseiaSettingData == null) return
                // Maps progress to degrees; for example progress 8 gives 24.
                val value = progressValue + 16
                mTemperatureTextView!!.text = UIHelper.getDegreeWithCurrentMeasurementUnit(
                    mDevice!!,
                    value.toString(),
                    resources
                )
                // Runs for programmatic progress changes too (fromUser is not checked), so setting
                // progress in updateSetPoint also writes the value back into the saved setting and
                // the database.
                mTaiseiaSettingData!!.setpoint = value.toString()
                mTaiseiaSettingDB.updateTaiseiaSetting(mTaiseiaSettingData!!)
            }

            // When the drag ends the chosen value is copied into the device's taiseiaTemp and the
            // whole screen is redrawn; updateSetPoint redraws from the saved setting, which
            // onProgressChanged has already updated.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (mDevice != null) {
                    mDevice!!.doNotUpdate(1)
                    val value = seekBar.progress + 16

                    mDevice!!.taiseiaTemp = value.toString()
                    updateAllViews()

                }
            }

        })
    }

    /**
     * The five mode labels act as buttons sharing one click listener; a click only changes local
     * state and the saved setting in use, and nothing is sent until the apply button is pressed.
     */
    private fun setupModeRadioButtons(parentView: View) {

        mCoolTextview = parentView.findViewById(R.id.cool_text_view) as TextView
        mDryTextview = parentView.findViewById(R.id.dry_text_view) as TextView
        mFanTextview = parentView.findViewById(R.id.fan_text_view) as TextView
        mAutoTextview = parentView.findViewById(R.id.auto_text_view) as TextView
        mHeatTextview = parentView.findViewById(R.id.heat_text_view) as TextView

        val modeSetOnClikclListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                if (mDevice != null) {
                    mDevice!!.doNotUpdate(1)
                    val mode: String
                    // Views are compared by identity; any view other than the first four falls
                    // through to "4", which here can only be the heat label.
                    if (v === mCoolTextview) {
                        mode = "0"
                    } else if (v === mDryTextview) {
                        mode = "1"
                    } else if (v === mFanTextview) {
                        mode = "2"
                    } else if (v === mAutoTextview) {
                        mode = "3"
                    } else {
                        mode = "4"
                    }

                    // Clicking the mode already shown does nothing; for example in dry mode
                    // mCurTaiseiaMode is 1 and "1".toInt() is 1. A new mode first loads that
                    // mode's saved setting, so the following redraw shows that mode's own setpoint
                    // and fan speed.
                    if (mode.toInt() != mCurTaiseiaMode) {
                        mDevice!!.taiseiaMode = mode
                        initSetting(mode)
                        updateAllViews()
                    }

                }

            }
        }

        mCoolTextview!!.setOnClickListener(modeSetOnClikclListener)
        mDryTextview!!.setOnClickListener(modeSetOnClikclListener)
        mFanTextview!!.setOnClickListener(modeSetOnClikclListener)
        mAutoTextview!!.setOnClickListener(modeSetOnClikclListener)
        mHeatTextview!!.setOnClickListener(modeSetOnClikclListener)

    }


    /**
     * updateCurrentMode must run first because it sets mCurTaiseiaMode, which updateFan reads to
     * decide which fan speeds may be checked.
     */
    private fun updateAllViews() {
        updateCurrentMode()
        updateCurrentTemp()
        updateSetPoint()
        updateFan()
        updateEnergy()
    }

    /**
     * For each mode code the selected label is marked and disabled, the setpoint slider is shown
     * or swapped for the disabled one, and fan buttons are enabled or hidden. A code outside "0"
     * to "4" matches no branch, leaving the views and mCurTaiseiaMode as they were.
     */
    private fun updateCurrentMode() {
        if (mDevice != null) {
            if (mDevice!!.taiseiaMode != null) {
                when (mDevice!!.taiseiaMode) {
                    "0" -> {
                        mCoolTextview!!.isSelected = true
                        mDryTextview!!.isSelected = false
                        mFanTextview!!.isSelected = false
                        mAutoTextview!!.isSelected = false
                        mHeatTextview!!.isSelected = false

                        mCoolTextview!!.isEnabled = false
                        mDryTextview!!.isEnabled = true
                        mFanTextview!!.isEnabled = true
                        mAutoTextview!!.isEnabled = true
                        mHeatTextview!!.isEnabled = true

                        // Cool mode: working slider, setpoint text and all five fan buttons are
                        // shown and usable.
                        mTempSlider!!.isEnabled = true
                        mTempSlider!!.visibility = View.VISIBLE        //溫度Slider_Enable
                        mTempDisableSlider!!.visibility = View.GONE    //溫度Slider_Disable
                        mTemperatureTextView!!.visibility = View.VISIBLE

                        mFanAutoBtn!!.isEnabled = true
                        mFanOneBtn!!.isEnabled = true
                        mFanTwoBtn!!.isEnabled = true
                        mFanThreeBtn!!.isEnabled = true
                        mFanFourBtn!!.isEnabled = true

                        mCurTaiseiaMode = COOL_MODE


                        mFanAutoBtn!!.visibility = View.VISIBLE
                        mFanThreeBtn!!.visibility = View.VISIBLE
                        mFanFourBtn!!.visibility = View.VISIBLE

                    }
                    "1" -> {
                        mCoolTextview!!.isSelected = false
                        mDryTextview!!.isSelected = true
                        mFanTextview!!.isSelected = false
                        mAutoTextview!!.isSelected = false
                        mHeatTextview!!.isSelected = false

                        mCoolTextview!!.isEnabled = true
                        mDryTextview!!.isEnabled = false
                        mFanTextview!!.isEnabled = true
                        mAutoTextview!!.isEnabled = true
                        mHeatTextview!!.isEnabled = true

                        mTempSlider!!.isEnabled = true
                        mTempSlider!!.visibility = View.VISIBLE        //溫度Slider_Enable
                        mTempDisableSlider!!.visibility = View.GONE    //溫度Slider_Disable
                        mTemperatureTextView!!.visibility = View.VISIBLE

                        // Dry mode: only speeds one and two stay usable; auto, three and four
                        // become INVISIBLE, so they keep their place in the layout.
                        mFanAutoBtn!!.isEnabled = false
                        mFanOneBtn!!.isEnabled = true
                        mFanTwoBtn!!.isEnabled = true
                        mFanThreeBtn!!.isEnabled = false
                        mFanFourBtn!!.isEnabled = false

                        mCurTaiseiaMode = DRY_MODE


                        mFanAutoBtn!!.visibility = View.INVISIBLE
                        mFanThreeBtn!!.visibility = View.INVISIBLE
                        mFanFourBtn!!.visibility = View.INVISIBLE
                    }
                    "2" -> {
                        mCoolTextview!!.isSelected = false
                        mDryTextview!!.isSelected = false
                        mFanTextview!!.isSelected = true
                        mAutoTextview!!.isSelected = false
                        mHeatTextview!!.isSelected = false

                        mCoolTextview!!.isEnabled = true
                        mDryTextview!!.isEnabled = true
                        mFanTextview!!.isEnabled = false
                        mAutoTextview!!.isEnabled = true
                        mHeatTextview!!.isEnabled = true

                        // Fan mode: the working slider and setpoint text are hidden with GONE and
                        // the thumbless disabled slider takes the slider's place; speeds one to
                        // four are usable.
                        mTempSlider!!.isEnabled = false
                        mTempSlider!!.visibility = View.GONE        //溫度Slider_Enable
                        mTempDisableSlider!!.visibility = View.VISIBLE    //溫度Slider_Disable
                        mTemperatureTextView!!.visibility = View.GONE

                        mFanAutoBtn!!.isEnabled = false
                        mFanOneBtn!!.isEnabled = true
                        mFanTwoBtn!!.isEnabled = true
                        mFanThreeBtn!!.isEnabled = true
                        mFanFourBtn!!.isEnabled = true

                        mCurTaiseiaMode = FAN_MODE

                        mFanAutoBtn!!.visibility = View.INVISIBLE
                        mFanThreeBtn!!.visibility = View.VISIBLE
                        mFanFourBtn!!.visibility = View.VISIBLE
                    }
                    "3" -> {
                        mCoolTextview!!.isSelected = false
                        mDryTextview!!.isSelected = false
                        mFanTextview!!.isSelected = false
                        mAutoTextview!!.isSelected = true
                        mHeatTextview!!.isSelected = false

                        mCoolTextview!!.isEnabled = true
                        mDryTextview!!.isEnabled = true
                        mFanTextview!!.isEnabled = true
                        mAutoTextview!!.isEnabled = false
                        mHeatTextview!!.isEnabled = true

                        // Auto mode: the slider is swapped for the disabled one but the setpoint
                        // text stays visible, showing the auto text that updateSetPoint writes;
                        // only auto, one and two are usable.
                        mTempSlider!!.isEnabled = false
                        mTempSlider!!.visibility = View.GONE        //溫度Slider_Enable
                        mTempDisableSlider!!.visibility = View.VISIBLE    //溫度Slider_Disable
                        mTemperatureTextView!!.visibility = View.VISIBLE

                        mFanAutoBtn!!.isEnabled = true
                        mFanOneBtn!!.isEnabled = true
                        mFanTwoBtn!!.isEnabled = true
                        mFanThreeBtn!!.isEnabled = false
                        mFanFourBtn!!.isEnabled = false

                        mCurTaiseiaMode = AUTO_MODE


                        mFanAutoBtn!!.visibility = View.VISIBLE
                        mFanThreeBtn!!.visibility = View.INVISIBLE
                        mFanFourBtn!!.visibility = View.INVISIBLE
                    }
                    "4" -> {
                        mCoolTextview!!.isSelected = false
                        mDryTextview!!.isSelected = false
                        mFanTextview!!.isSelected = false
                        mAutoTextview!!.isSelected = false
                        mHeatTextview!!.isSelected = true

                        mCoolTextview!!.isEnabled = true
                        mDryTextview!!.isEnabled = true
                        mFanTextview!!.isEnabled = true
                        mAutoTextview!!.isEnabled = true
                        mHeatTextview!!.isEnabled = false

                        // Heat mode uses the same layout as cool mode.
                        mTempSlider!!.isEnabled = true
                        mTempSlider!!.visibility = View.VISIBLE        //溫度Slider_Enable
                        mTempDisableSlider!!.visibility = View.GONE    //溫度Slider_Disable
                        mTemperatureTextView!!.visibility = View.VISIBLE

                        mFanAutoBtn!!.isEnabled = true
                        mFanOneBtn!!.isEnabled = true
                        mFanTwoBtn!!.isEnabled = true
                        mFanThreeBtn!!.isEnabled = true
                        mFanFourBtn!!.isEnabled = true

                        mCurTaiseiaMode = HEAT_MODE

                        mFanAutoBtn!!.visibility = View.VISIBLE
                        mFanThreeBtn!!.visibility = View.VISIBLE
                        mFanFourBtn!!.visibility = View.VISIBLE
                    }
                }
            }

        }
    }

    /**
     * Formats the device's room temperature with the current measurement unit through UIHelper.
     */
    private fun updateCurrentTemp() {
        if (mDevice != null) {
            mNowTemperatureTextView!!.text = UIHelper.getDegreeWithCurrentMeasurementUnit(
                mDevice!!,
                mDevice!!.taiseiaRoomTemp,
                resources
            )
        }
    }

    /**
     * In auto mode the label shows a fixed string and the slider is left alone. In all other modes
     * the saved setpoint is parsed, capped at 32, turned into slider progress and shown with the
     * unit; because setting progress fires onProgressChanged, the value is also written back to
     * the database.
     */
    private fun updateSetPoint() {
        if (mDevice != null) {
            if (mDevice!!.taiseiaMode == "3") {
                mTemperatureTextView!!.text = getString(R.string.v2_ha_taiseia_hvac_auto_setpoint)
            } else {
                mTemperatureTextView!!.text = getString(R.string.v2_ha_taiseia_hvac_auto_setpoint)

                var temp = mTaiseiaSettingData!!.setpoint.toInt()


                // Example: a saved "35" becomes 32, giving progress 16; a saved "24" gives
                // progress 8.
                if (temp >= 32) {
                    temp = 32
                }
                if (temp <= 0) {
                    temp = 0
                }
                mTempSlider!!.progress = temp - 16
                mTemperatureTextView!!.text = UIHelper.getDegreeWithCurrentMeasurementUnit(
                    mDevice!!,
                    temp.toString(),
                    resources
                )
            }
        }
    }

    /**
     * Checks the fan button that matches the saved fan speed, but only for speeds that the current
     * mode accepts; a speed outside that set leaves the checked button as it was, for example
     * speed 0 in dry mode.
     */
    private fun updateFan() {
        if (mDevice != null) {

            val fanSpeed = mTaiseiaSettingData!!.fanspeed.toInt()
            val fanArray = arrayOf(
                mFanAutoBtn,
                mFanOneBtn,
                mFanTwoBtn,
                mFanThreeBtn,
                mFanFourBtn
            )


            // Cool and heat accept every speed from 0 (auto) to 4.
            if (mCurTaiseiaMode == COOL_MODE || mCurTaiseiaMode == HEAT_MODE)//cool and heat mode
            {
                when (fanSpeed) {
                    0 -> { //Auto
                        fanArray[0]!!.isChecked = true
                    }
                    1 -> fanArray[1]!!.isChecked = true
                    2 -> fanArray[2]!!.isChecked = true
                    3 -> fanArray[3]!!.isChecked = true
                    4 -> fanArray[4]!!.isChecked = true
                }

                mFanAutoBtn!!.isEnabled = true
            }

            // Auto mode accepts speeds 0 to 2, matching the buttons left visible by
            // updateCurrentMode.
            if (mCurTaiseiaMode == AUTO_MODE)//auto mode
            {
                when (fanSpeed) {
                    0 -> fanArray[0]!!.isChecked = true
                    1 -> fanArray[1]!!.isChecked = true
                    2 -> fanArray[2]!!.isChecked = true
                }

                mFanAutoBtn!!.isEnabled = true
            }

            // Dry mode accepts only speeds 1 and 2, and the auto button is kept disabled.
            if (mCurTaiseiaMode == DRY_MODE)//dry mode
            {
                when (fanSpeed) {
                    1 -> fanArray[1]!!.isChecked = true
                    2 -> fanArray[2]!!.isChecked = true
                }

                mFanAutoBtn!!.isEnabled = false
            }

            // Fan mode accepts speeds 1 to 4 and keeps the auto button disabled.
            if (mCurTaiseiaMode == FAN_MODE)//fan mode
            {
                when (fanSpeed) {
                    1 -> fanArray[1]!!.isChecked = true
                    2 -> fanArray[2]!!.isChecked = true
                    3 -> fanArray[3]!!.isChecked = true
                    4 -> fanArray[4]!!.isChecked = true
                }

                mFanAutoBtn!!.isEnabled = false
            }

        }
    }

    /**
     * Parses the energy string as a float and shows one decimal, for example "12.345" becomes
     * "12.3"; String.format uses the default locale, so the decimal mark follows the device
     * language, and toFloat throws on non-numeric text.
     */
    private fun updateEnergy() {
        if (mDevice != null) {
            val temp = arrayOf<Any>(mDevice!!.taiseiaEnergy.toFloat())
            mEnergyTextView!!.text = String.format("%.1f", *temp)
        }
    }

    // Schedules a delayed setpoint command
    private fun delayedTimerEvent(thumbValue: Float) {
        // Each call schedules one more task on the shared timer without cancelling earlier ones,
        // so several calls within 2 seconds each send their own command.
        if (mDelayCommandTimer == null) {
            mDelayCommandTimer = Timer(false)
        }
        // The thumb value is passed to the task, but run reads the slider's progress at the time
        // it fires.
        mDelayCommandTimer?.schedule(DelayedCommandTimerTask(this, thumbValue), COMMAND_REQUEST_DELAY_MILLISECS)
    }

    /**
     * Each checked fan button id maps to a speed code "0" to "4", which is written to the device,
     * to the saved setting for the current mode and to the database. No command is sent from here;
     * the apply button sends it.
     */
    private val mToggleListener =
        RadioGroup.OnCheckedChangeListener { radioGroup, isCheck ->
            if (mDevice == null || mTaiseiaSettingData == null) return@OnCheckedChangeListener
            when (isCheck) {
                R.id.fan_auto_btn -> {
                    mDevice!!.taiseiaFan = "0"
                    mTaiseiaSettingData!!.fanspeed = mDevice!!.taiseiaFan
                    mTaiseiaSettingDB.updateTaiseiaSetting(mTaiseiaSettingData!!)
                    mCurFanspeed = 0
                }
                R.id.fan_one_btn -> {
                    mDevice!!.taiseiaFan = "1"
                    mTaiseiaSettingData!!.fanspeed = mDevice!!.taiseiaFan
                    mTaiseiaSettingDB.updateTaiseiaSetting(mTaiseiaSettingData!!)
                    mCurFanspeed = 1
                }
                R.id.fan_two_btn -> {
                    mDevice!!.taiseiaFan = "2"
                    mTaiseiaSettingData!!.fanspeed = mDevice!!.taiseiaFan
                    mTaiseiaSettingDB.updateTaiseiaSetting(mTaiseiaSettingData!!)
                    mCurFanspeed = 2
                }
                R.id.fan_three_btn -> {
                    mDevice!!.taiseiaFan = "3"
                    mTaiseiaSettingData!!.fanspeed = mDevice!!.taiseiaFan
                    mTaiseiaSettingDB.updateTaiseiaSetting(mTaiseiaSettingData!!)
                    mCurFanspeed = 3
                }
                R.id.fan_four_btn -> {
                    mDevice!!.taiseiaFan = "4"
                    mTaiseiaSettingData!!.fanspeed = mDevice!!.taiseiaFan
                    mTaiseiaSettingDB.updateTaiseiaSetting(mTaiseiaSettingData!!)
                    mCurFanspeed = 4
                }
            }
        }

    /**
     * The ResponseListener for handling response from widgets commands.
     */
    private class ModeResponseListener
    /**
     * Instantiates a new Response listener.
     *
     * @param outerclass          the outerclass
     * @param mShowProgressDialog the m show progress dialog
     */
        (
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean
    ) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        // Hands the reply to CommandFragment.checkCommandResponseAndShowServerErrorToast and does
        // nothing further with the result.
        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(
                    responseJsonObject
                )
            ) {
            }
        }
    }

    /**
     * The ErrorListener for handling error from TAISEIA commands.
     */
    private class ModeErrorListener
    /**
     * Instantiates a new Error listener.
     *
     * @param outerclass the fragment instance
     * @param commandName the case name
     */
        (
        outerclass: CommandFragment,
        isShowProgressDialog: Boolean,
        commandName: String
    ) :
        VolleyErrorListener(outerclass, isShowProgressDialog, commandName) {
        // Builds {"deviceId": <mDeviceID>} and asks DevicesCenter for fresh device data so the
        // screen can resync after the failed command, then shows a dialog when the error text is a
        // Volley timeout.
        override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {
            val f = referencedFragment as TaiseiaDetailFragment?
            var jo = JSONObject()
            try {
                jo.put("deviceId", f!!.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            DevicesCenter.getInstace().requestDataUpdate(
                jo,
                referencedFragment,
                f!!.mDevicesCenterListener!!,
                false
            )
            val err = volleyError.toString()
            // Throwable.toString gives the class name alone only when the message is null, so this
            // matches a TimeoutError with no message; any other error gets no dialog.
            if (err == "com.android.volley.TimeoutError") {
                // Use the Builder class for convenient dialog construction
                val builder = AlertDialog.Builder(f!!.context)
                var dialog: AlertDialog
                builder.setMessage(R.string.v2_mg_action_timeout)
                    .setPositiveButton(R.string.v2_ok,
                        DialogInterface.OnClickListener { dialog, id ->
                        })
                    .setOnCancelListener(DialogInterface.OnCancelListener { })
                // Create the AlertDialog object
                dialog = builder.create()
                // The dialog closes by back press, an outside touch or the OK button, whose empty
                // listener relies on the AlertDialog dismissing itself.
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                // Kept in the fragment's mDialogs list before it is shown.
                referencedFragment.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }

    /**
     * The ResponseListener for handling response from TAISEIA commands.
     */
    private class RADIO_ResponseListener
    /**
     * Instantiates a new TAISEIA response listener.
     *
     * @param outerclass          the outerclass
     * @param mShowProgressDialog whether to display progress dialog
     */
        (
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean,
        private val mThumbValue: Int
    ) :
        VolleyResponseListener(outerclass, mShowProgressDialog) {
        // Runs only if the response check passes and the fragment is still added with a device. It
        // copies energy, power, mode, fan speed and room temperature from the "data" object;
        // getJSONObject and getString throw JSONException when a key is missing.
        @Throws(JSONException::class)
        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(
                    responseJsonObject
                )
            ) {
                val f = referencedFragment as TaiseiaDetailFragment
                // Validate the fragment instance
                if (f.isAdded && f.mDevice != null) {
                    val deviceInfo: JSONObject
                    deviceInfo = responseJsonObject.getJSONObject("data")
                    f.mDevice!!.taiseiaEnergy = deviceInfo.getString("energy_used")   //累計用電(度)
                    f.mDevice!!.taiseiaPower = deviceInfo.getString("power")          //即時功率(W)
                    f.mDevice!!.taiseiaMode = deviceInfo.getString("mode")

                    f.mDevice!!.taiseiaFan = deviceInfo.getString("fan_speed")

                    // The reported temperature is read only outside dry and fan modes; a value
                    // above 32 is replaced by "25", so "40" becomes "25" and "30" is kept.
                    if(f.mDevice!!.taiseiaMode != "1" && f.mDevice!!.taiseiaMode != "2") {

                        //防呆，最高顯示溫度是32
                        if (deviceInfo.getString("temperature").toInt() > 32) {
                            f.mDevice!!.taiseiaTemp = "25"
                        } else {
                            f.mDevice!!.taiseiaTemp = deviceInfo.getString("temperature")
                        }
                    }

                    // The saved per-mode fan speed and setpoint then replace the fan_speed and
                    // temperature read above, so after this the device's fan and setpoint fields
                    // equal the locally saved ones.
                    f.mDevice!!.taiseiaFan = f.mTaiseiaSettingData!!.fanspeed
                    f.mDevice!!.taiseiaTemp = f.mTaiseiaSettingData!!.setpoint
                    f.mDevice!!.taiseiaRoomTemp = deviceInfo.getString("room_temperature")

                    // Only room temperature and energy are redrawn; mode, slider and fan buttons
                    // keep their current state.
                    f.updateCurrentTemp()
                    f.updateEnergy()

                }
            }
        }
    }

    /**
     * The ErrorListener for handling error from TAISEIA commands.
     */
    class RADIOErrorListener
    /**
     * Instantiates a new Error listener.
     *
     * @param outerclass          the outerclass
     * @param isShowProgressDialog whether to display progress dialog
     * @param commandName         the case name of this fragment
     */
        (
        outerclass: CommandFragment,
        isShowProgressDialog: Boolean,
        commandName: String
    ) :
        VolleyErrorListener(
            outerclass,
            isShowProgressDialog,
            commandName
        ) {
        // Same steps as ModeErrorListener: a refresh request for this device id, then a timeout
        // dialog when the error text equals the TimeoutError class name.
        override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {
            val f = referencedFragment as TaiseiaDetailFragment?
            var jo = JSONObject()
            try {
                jo.put("deviceId", f!!.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            DevicesCenter.getInstace().requestDataUpdate(
                jo,
                referencedFragment,
                f!!.mDevicesCenterListener!!,
                false
            )
            val err = volleyError.toString()
            if (err == "com.android.volley.TimeoutError") {
                // Use the Builder class for convenient dialog construction
                val builder = AlertDialog.Builder(f!!.context)
                var dialog: AlertDialog
                builder.setMessage(R.string.v2_mg_action_timeout)
                    .setPositiveButton(R.string.v2_ok,
                        DialogInterface.OnClickListener { dialog, id ->
                        })
                    .setOnCancelListener(DialogInterface.OnCancelListener { })
                // Create the AlertDialog object
                dialog = builder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                referencedFragment.mDialogs.add(dialog)
                dialog.show()
            }
        }

    }

    /**
     * A helper class that represents a pending TAISEIA command execution.
     */
    private class DelayedCommandTimerTask(
        fragment: TaiseiaDetailFragment,
        private val mThumbValue: Float
    ) : TimerTask() {
        // Create a WeakReference
        private val mThisWeakRef: WeakReference<TaiseiaDetailFragment>

        /**
         * Instantiates a new delayed command timer task.
         *
         * @param fragment    the fragment
         * @param mThumbValue Thumb value of the SeekBar widget
         */
        init {
            // Holding the fragment weakly means a task still waiting on the timer does not keep a
            // destroyed fragment in memory; run checks whether it is gone.
            mThisWeakRef = WeakReference(fragment)
        }

        /*
         * (non-Javadoc)
         * @see java.util.TimerTask#run()
         */
        override fun run() {
            // Runs on the Timer's own thread, not the main thread, and only while the fragment is
            // added and has a device.
            val fragment = mThisWeakRef.get()
            if (fragment != null && fragment.isAdded && fragment.mDevice != null) {
                // Make the DevicesCenter not to be updated
                fragment.mDevice!!.doNotUpdate(1)

                var value = 0

                // Reads the current slider position rather than mThumbValue; for example progress
                // 9 gives 25 degrees.
                val tempValue = fragment.mTempSlider!!.progress + 16
                value = tempValue

                // No setpoint command is sent in fan or auto mode, where the working slider is
                // hidden.
                if (fragment.mCurTaiseiaMode != fragment.FAN_MODE && fragment.mCurTaiseiaMode != fragment.AUTO_MODE) {
                    TaiseiaController.doSetSetpoint(
                        value,
                        fragment,
                        RADIO_ResponseListener(fragment, true, value),
                        RADIOErrorListener(fragment, true, HomePortalCommands.DEVICE_TAISEIA),
                        true,
                        fragment.mDevice!!
                    )

                }
            }
        }
    }

    /**
     * Inits the m setting data.
     *
     * @param mode the mode
     */
    private fun initSetting(mode: String) {

        // Rows are keyed by gateway MAC id, user id, device id and mode code, so each user keeps
        // separate settings per device and per mode.
        val userID = GlobalInfo.sUserID
        val deviceID = mDeviceID
        val macID = GlobalInfo.sMacID

        mTaiseiaSettingData = mTaiseiaSettingDB.getTaiseiaSetting(macID, userID, deviceID, mode)
        // With no row for this mode, one row is added for each mode "0" to "4" in one pass.
        // mTaiseiaSettingData is then read back for the requested mode.
        if (mTaiseiaSettingData == null) {
            for (i in 0..4) {
                //add new
                mTaiseiaSettingData =
                    TaiseiaSetting(macID, userID, deviceID, i.toString())
                mTaiseiaSettingDB.addSetting(mTaiseiaSettingData!!)
            }
            // If the row still cannot be read back, the last object built in the loop, the one for
            // mode "4", is used instead.
            mTaiseiaSettingData =
                mTaiseiaSettingDB.getTaiseiaSetting(macID, userID, deviceID, mode) ?: mTaiseiaSettingData
        }
    }

    companion object {
        /**
         * The only place mDeviceID is set; it is held in a plain field rather than in the
         * fragment's arguments bundle.
         */
        fun newInstance(deviceID: String): TaiseiaDetailFragment {
            val fragment = TaiseiaDetailFragment()
            fragment.mDeviceID = deviceID
            return fragment
        }
    }
}
