package com.garlenex.fourSecure.haTab.scene

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorBase
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.SceneAction

/**
 * Scene editor page for one device action. It picks the action list and the controls to show from
 * the device type, then loads the saved action back into them.
 */
class EditActionFragment : CommandFragment() {
    // views
    private var mDevice: Device? = null
    lateinit var mActionText: TextView

    // * spinner & block
    private lateinit var mActionSpinnerBlock: View
    private lateinit var mActionSpinner: Spinner

    private lateinit var mGroupSpinnerBlock: View
    private lateinit var mGroupTypeSpinnerBlock: View

    private lateinit var mExtraAttributeSpinnerBlock: View
    private lateinit var mExtraAttruibuteText: TextView
    private lateinit var mTimePicker: TimePicker

    private lateinit var mBrightnessBlock: View
    private lateinit var mBrightnessLabelTextView: TextView

    /**
     * False until the first hue action that shows brightness is chosen. After that, picking any
     * such action resets the brightness seekbar to 5, so only the first pick keeps the seekbar's
     * current value.
     */
    private var mFirstTouch: Boolean = false
    /**
     * Set back to 0 whenever the colour, whites or preset action is chosen.
     */
    private var mLastColor: Int = 0

    // a taiseia air conditioner
    private lateinit var mTaiseiaModeBlock: View
    private lateinit var mTaiseiaModeCool: ToggleButton
    private lateinit var mTaiseiaModeDry: ToggleButton
    private lateinit var mTaiseiaModeFan: ToggleButton
    private lateinit var mTaiseiaModeAuto: ToggleButton
    private lateinit var mTaiseiaModeHeat: ToggleButton
    private lateinit var mTaiseiaTempBlock: View
    private lateinit var mTaiseiaFanBlock: View
    private lateinit var mTaiseiaFanAutoBtn: RadioButton
    private lateinit var mTaiseiaFanOneBtn: RadioButton
    private lateinit var mTaiseiaFanTwoBtn: RadioButton
    private lateinit var mTaiseiaFanThreeBtn: RadioButton
    private lateinit var mTaiseiaFanFourBtn: RadioButton

    // thermostat
    private lateinit var mThermoModeBlock: View
    private lateinit var mThermoModeAuto: ToggleButton
    private lateinit var mThermoModeCool: ToggleButton
    private lateinit var mThermoModeHeat: ToggleButton
    private lateinit var mThermoModeAway: ToggleButton
    private lateinit var mThermoCoolTempBlock: View
    private lateinit var mThermoCoolTempSeekbar: SeekBar
    private lateinit var mThermoCoolTempText: TextView
    private lateinit var mThermoHeatTempBlock: View
    private lateinit var mThermoHeatTempSeekbar: SeekBar
    private lateinit var mThermoHeatTempText: TextView

    //* Secom device UPIC
    lateinit var mUPICText: TextView

    // data
    lateinit var mSceneAction: SceneAction

    /**
     * Read once when the fragment is created. A later change to the global format is not seen by
     * this instance.
     */
    private val mIsTemperatureF = GlobalInfo.sTempertureFormat == "F"

    private lateinit var mTaiseiaTempSeekbar: SeekBar

    /**
     * 0 to 4 select cool, dry, fan, auto and heat. It becomes -1 after the off action, which makes
     * the next on action apply the default setpoint and fan speed.
     */
    private var mTaiseiaCurMode: Int = 0
    private var mTaiseiaFanSpeed: Int = 0

    /**
     * 0 to 3 select auto, cool, heat and away when on is chosen. It becomes -1 after off, and any
     * value outside 0 to 3 falls back to auto.
     */
    private var mThermoCurMode: Int = 0

    private lateinit var mThermo15ModeBlock: View
    private lateinit var mThermo15ModeCool: ToggleButton
    private lateinit var mThermo15ModeHeat: ToggleButton
    private lateinit var mThermo15CoolTempBlock: View
    private lateinit var mThermo15CoolTempSeekbar: SeekBar
    private lateinit var mThermo15HeatTempBlock: View
    private lateinit var mThermo15HeatTempSeekbar: SeekBar
    /**
     * 0 for cool and 1 for heat on the type "100" thermostat.
     */
    private var mThermo15CurMode: Int = 0

    // Fills the action spinner and its controls for the device type, then selects the saved action.
    private fun setActionSpinnerWithDeviceType(deviceType: String) {
        // Assigned exactly once in each branch that builds a fixed list. The upic branch builds
        // its own list instead.
        val lActions: Array<String>

        // These blocks are reset on every call so controls from a previously shown device type do
        // not stay on screen. Each branch below then hides the other control families it does not
        // use.
        mActionSpinnerBlock.visibility = View.VISIBLE
        mThermo15ModeBlock.visibility = View.GONE
        mThermo15CoolTempBlock.visibility = View.GONE
        mThermo15HeatTempBlock.visibility = View.GONE
        mGroupSpinnerBlock.visibility = View.GONE
        mGroupTypeSpinnerBlock.visibility = View.GONE
        mUPICText.visibility = View.GONE
        mActionText.visibility = View.VISIBLE


        // An unmatched type returns at the else below and leaves the spinner and its selection
        // untouched.
        when (deviceType) {
            "device_type.power_switch_sensor", "device_type.power_switch_meter", "device_type.dido50", "device_type.dio52_do", "device_type.vcm" -> {

                mTaiseiaModeBlock.visibility = View.GONE
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.GONE
                mThermoModeBlock.visibility = View.GONE
                mThermoCoolTempBlock.visibility = View.GONE
                mThermoHeatTempBlock.visibility = View.GONE

                // This type gets four entries labelled by the device: toggle, its on label, that
                // label plus "for", and its off label. Its positions are matched as literal
                // numbers below, not with the shared index constants.
                if ("device_type.dio52_do" == deviceType) {
                    lActions = Array<String>(4) { "" }
                    lActions[0] = getString(R.string.v2_ha_action_toggle)
                    // A null device leaves these labels empty rather than failing.
                    lActions[1] = mDevice?.getDIO52Str1() ?: ""
                    lActions[2] = (mDevice?.getDIO52Str1() ?: "") + " " + getString(R.string.v2_for)
                    lActions[3] = mDevice?.getDIO52Str0() ?: ""
                } else {
                    lActions = arrayOf(getString(R.string.v2_ha_action_toggle), getString(R.string.v2_ha_action_switch_on), getString(R.string.v2_ha_action_switch_on_for), getString(R.string.v2_ha_action_switch_on_until), getString(R.string.v2_ha_action_switch_off))
                }

                // Every branch replaces both the adapter and the listener, so nothing from a
                // previous call carries over into the spinner.
                var lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.adapter = lAdapter as SpinnerAdapter
                // Shows or hides the period spinner and the time picker for the chosen position.
                // The final setSelection in this method drives it for the saved action.
                mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                        when (deviceType) {
                            "device_type.dio52_do" -> {
                                if (position == 0) {
                                    mExtraAttributeSpinnerBlock.visibility = View.GONE
                                    mTimePicker.visibility = View.GONE
                                } else if (position == 1) {
                                    mExtraAttributeSpinnerBlock.visibility = View.GONE
                                    mTimePicker.visibility = View.GONE
                                } else if (position == 2) {
                                    // The period list is filled before the block is shown, so it
                                    // never appears with old entries.
                                    setExtraSpinnerWithSwitchOnPeriods()
                                    mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                                    mExtraAttruibuteText.visibility = View.GONE

                                    mTimePicker.visibility = View.GONE
                                } else if (position == 3) {
                                    mExtraAttributeSpinnerBlock.visibility = View.GONE
                                    mTimePicker.visibility = View.GONE
                                }
                            }

                            else -> {
                                // The generic switch list uses the shared toggle, on, on-for,
                                // on-until and off constants in that order.
                                if (position == ACTION_TOGGLE_INDEX) {
                                mExtraAttributeSpinnerBlock.visibility = View.GONE
                                mTimePicker.visibility = View.GONE
                            } else if (position == ACTION_SWITCH_ON_INDEX) {
                                mExtraAttributeSpinnerBlock.visibility = View.GONE
                                mTimePicker.visibility = View.GONE
                            } else if (position == ACTION_SWITCH_ON_FOR_INDEX) {
                                setExtraSpinnerWithSwitchOnPeriods()
                                mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                                mExtraAttruibuteText.visibility = View.GONE
                                mTimePicker.visibility = View.GONE
                            } else if (position == ACTION_SWITCH_ON_UNTIL_INDEX) {
                                // The until action is set through the time picker. The period
                                // spinner is still refilled but stays hidden.
                                setExtraSpinnerWithSwitchUntilPeriods()
                                mTimePicker.visibility = View.VISIBLE
                                mExtraAttributeSpinnerBlock.visibility = View.GONE
                            } else if (position == ACTION_SWITCH_OFF_INDEX) {
                                mExtraAttributeSpinnerBlock.visibility = View.GONE
                                mTimePicker.visibility = View.GONE
                            }
                            }
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
                // Switch-type devices have no level, so brightness is hidden for every action.
                mBrightnessBlock.visibility = View.GONE
                hideAllHueControls()
            }
            "device_type.dimmer", "device_type.dimmer_meter" -> {
                mTaiseiaModeBlock.visibility = View.GONE
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.GONE
                mThermoModeBlock.visibility = View.GONE
                mThermoCoolTempBlock.visibility = View.GONE
                mThermoHeatTempBlock.visibility = View.GONE
                lActions = arrayOf(getString(R.string.v2_ha_action_toggle), getString(R.string.v2_ha_action_switch_on), getString(R.string.v2_ha_action_switch_on_for), getString(R.string.v2_ha_action_switch_on_until), getString(R.string.v2_ha_action_switch_off))
                val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.adapter = lAdapter as SpinnerAdapter
                mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                        // Brightness is offered only for the on, on-for and on-until actions.
                        if (position == ACTION_TOGGLE_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                        } else if (position == ACTION_SWITCH_ON_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.VISIBLE
                            mTimePicker.visibility = View.GONE
                        } else if (position == ACTION_SWITCH_ON_FOR_INDEX) {
                            setExtraSpinnerWithSwitchOnPeriods()
                            mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                            mExtraAttruibuteText.visibility = View.GONE
                            mBrightnessBlock.visibility = View.VISIBLE
                            mTimePicker.visibility = View.GONE
                        } else if (position == ACTION_SWITCH_ON_UNTIL_INDEX) {
                            setExtraSpinnerWithSwitchUntilPeriods()
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.VISIBLE
                            mTimePicker.visibility = View.VISIBLE
                        } else if (position == ACTION_SWITCH_OFF_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
                hideAllHueControls()
            }
            "device_type.shutter" -> {
                // The label is renamed to the shutter level here, but the block itself appears
                // only when open is chosen.
                mBrightnessLabelTextView.visibility = View.VISIBLE
                mBrightnessLabelTextView.text = getString(R.string.v2_ha_shutter_level)
                mBrightnessBlock.visibility = View.GONE
                mTaiseiaModeBlock.visibility = View.GONE
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.GONE
                mThermoModeBlock.visibility = View.GONE
                mThermoCoolTempBlock.visibility = View.GONE
                mThermoHeatTempBlock.visibility = View.GONE
                lActions = arrayOf(getString(R.string.v2_ha_action_open), getString(R.string.v2_ha_action_close))
                val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.adapter = lAdapter as SpinnerAdapter
                mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                        if (position == ACTION_SHUTTER_ON_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                            mBrightnessBlock.visibility = View.VISIBLE
                        } else if (position == ACTION_SHUTTER_OFF_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
                hideAllHueControls()
            }
            "device_type.window_covering" -> {
                // Window coverings get no level control. Open and close only manage the period and
                // time controls.
                mBrightnessLabelTextView.visibility = View.GONE
                mBrightnessBlock.visibility = View.GONE
                mTaiseiaModeBlock.visibility = View.GONE
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.GONE
                mThermoModeBlock.visibility = View.GONE
                mThermoCoolTempBlock.visibility = View.GONE
                mThermoHeatTempBlock.visibility = View.GONE
                lActions = arrayOf(getString(R.string.v2_ha_action_open), getString(R.string.v2_ha_action_close))
                val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.adapter = lAdapter as SpinnerAdapter
                mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                        if (position == ACTION_SHUTTER_ON_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                        } else if (position == ACTION_SHUTTER_OFF_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
                hideAllHueControls()
            }
            "device_type.hue" -> {
                mTaiseiaModeBlock.visibility = View.GONE
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.GONE
                mThermoModeBlock.visibility = View.GONE
                mThermoCoolTempBlock.visibility = View.GONE
                mThermoHeatTempBlock.visibility = View.GONE
                mBrightnessBlock.visibility = View.VISIBLE
                mBrightnessLabelTextView.visibility = View.VISIBLE
                lActions = arrayOf(getString(R.string.v2_ha_action_toggle), getString(R.string.v2_ha_action_switch_on), getString(R.string.v2_ha_action_switch_on_for), getString(R.string.v2_ha_action_switch_on_until), getString(R.string.v2_ha_action_switch_off), getString(R.string.v2_ha_action_blink_for), getString(R.string.v2_de_hue_color), getString(R.string.v2_de_hue_whites), getString(R.string.v2_de_hue_preset))
                val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.adapter = lAdapter as SpinnerAdapter
                mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                        // Hue controls are hidden for every plain switching action and are shown
                        // only for colour, whites and preset.
                        if (position == ACTION_HUE_TOGGLE_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                            hideAllHueControls()
                        } else if (position == ACTION_HUE_SWITCH_ON_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.VISIBLE
                            // The first pass keeps whatever the seekbar already holds and only
                            // fills the period list. Any later pick resets brightness to 5.
                            if (mFirstTouch) {
                                mBrightnessSeekbar.progress = 5
                            } else {
                                mFirstTouch = true
                                setExtraSpinnerWithSwitchOnPeriods()
                            }
                            mTimePicker.visibility = View.GONE
                            hideAllHueControls()
                        } else if (position == ACTION_HUE_SWITCH_ON_FOR_INDEX) {
                            setExtraSpinnerWithSwitchOnPeriods()
                            mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                            mExtraAttruibuteText.visibility = View.GONE
                            mBrightnessBlock.visibility = View.VISIBLE
                            if (mFirstTouch) {
                                mBrightnessSeekbar.progress = 5
                            } else {
                                mFirstTouch = true
                                setExtraSpinnerWithSwitchOnPeriods()
                            }
                            mTimePicker.visibility = View.GONE
                            hideAllHueControls()
                        } else if (position == ACTION_HUE_SWITCH_ON_UNTIL_INDEX) {
                            setExtraSpinnerWithSwitchUntilPeriods()
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.VISIBLE
                            if (mFirstTouch) {
                                mBrightnessSeekbar.progress = 5
                            } else {
                                mFirstTouch = true
                                setExtraSpinnerWithSwitchOnPeriods()
                            }
                            mTimePicker.visibility = View.VISIBLE
                            hideAllHueControls()
                        } else if (position == ACTION_HUE_SWITCH_OFF_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                            hideAllHueControls()
                        } else if (position == ACTION_HUE_BLINK_FOR_INDEX) {
                            setExtraSpinnerWithSwitchOnPeriods()
                            mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                            mExtraAttruibuteText.visibility = View.GONE
                            mBrightnessBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                            hideAllHueControls()
                        } else if (position == ACTION_HUE_CONTROL_INDEX) {
                            // showAllHueControls makes the whole group visible, so the next lines
                            // narrow it down to the colour picker alone.
                            showAllHueControls()
                            mColorPickerBlock.visibility = View.VISIBLE
                            mColorPresetBlock.visibility = View.GONE
                            mWhitesPickerBlock.visibility = View.GONE
                            mActualColorBlock.visibility = View.GONE

                            if (mFirstTouch) {
                                mBrightnessSeekbar.progress = 5
                            } else {
                                mFirstTouch = true
                                setExtraSpinnerWithSwitchOnPeriods()
                            }
                            // The selector returns to the centre with a redrawn default drawable,
                            // and mLastColor is cleared, so each pick of this action starts from a
                            // neutral colour.
                            mColorPickerView.selectCenter()
                            mColorPickerView.setSelectorDrawable(reDrawColorPickerSelector(0, 0) as Drawable?)
                            mLastColor = 0
                            mBrightnessBlock.visibility = View.VISIBLE
                            mTimePicker.visibility = View.GONE

                        } else if (position == ACTION_WHITES_CONTROL_INDEX) {
                            showAllHueControls()
                            mColorPickerBlock.visibility = View.GONE
                            mColorPresetBlock.visibility = View.GONE
                            mWhitesPickerBlock.visibility = View.VISIBLE
                            mActualColorBlock.visibility = View.GONE

                            if (mFirstTouch) {
                                mBrightnessSeekbar.progress = 5
                            } else {
                                mFirstTouch = true
                                setExtraSpinnerWithSwitchOnPeriods()
                            }
                            mWhitesPickerView.selectCenter()
                            mWhitesPickerView.setSelectorDrawable(reDrawColorPickerSelector(0, 0) as Drawable?)
                            mLastColor = 0
                            mBrightnessBlock.visibility = View.VISIBLE
                            mTimePicker.visibility = View.GONE

                        } else if (position == ACTION_PRESET_CONTROL_INDEX) {
                            showAllHueControls()
                            mColorPickerBlock.visibility = View.GONE
                            mColorPresetBlock.visibility = View.VISIBLE
                            mWhitesPickerBlock.visibility = View.GONE
                            mActualColorBlock.visibility = View.GONE
                            if (mFirstTouch) {
                                mBrightnessSeekbar.progress = 5
                            } else {
                                mFirstTouch = true
                                setExtraSpinnerWithSwitchOnPeriods()
                            }
                            mLastColor = 0
                            mBrightnessBlock.visibility = View.VISIBLE
                            mTimePicker.visibility = View.GONE

                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
            }
            "device_type.taiseia_hvac" -> {
                mBrightnessLabelTextView.visibility = View.GONE
                mBrightnessBlock.visibility = View.GONE
                mThermoModeBlock.visibility = View.GONE
                mThermoCoolTempBlock.visibility = View.GONE
                mThermoHeatTempBlock.visibility = View.GONE
                lActions = arrayOf(getString(R.string.v2_ha_action_switch_on), getString(R.string.v2_ha_action_switch_off))
                val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.adapter = lAdapter as SpinnerAdapter
                mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                        if (position == ACTION_TAISEIA_ON_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE

                            mTimePicker.visibility = View.GONE

                            // All five toggles are cleared before one is checked, so at most one
                            // mode shows as selected. With mode -1, none is checked.
                            mTaiseiaModeBlock.visibility = View.VISIBLE
                            mTaiseiaModeCool.isChecked = false
                            mTaiseiaModeDry.isChecked = false
                            mTaiseiaModeFan.isChecked = false
                            mTaiseiaModeAuto.isChecked = false
                            mTaiseiaModeHeat.isChecked = false
                            when (mTaiseiaCurMode) {
                                0 -> mTaiseiaModeCool.isChecked = true
                                1 -> mTaiseiaModeDry.isChecked = true
                                2 -> mTaiseiaModeFan.isChecked = true
                                3 -> mTaiseiaModeAuto.isChecked = true
                                4 -> mTaiseiaModeHeat.isChecked = true
                            }
                            // Mode -1 means off was chosen last. Switching back on starts from
                            // progress 9 and fan speed 1; progress is the setpoint minus 16, so
                            // this is setpoint 25.
                            if (mTaiseiaCurMode == -1) {
                                mTaiseiaTempSeekbar.progress = 9
                                mTaiseiaFanSpeed = 1
                            }
                        } else if (position == ACTION_TAISEIA_OFF_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mTaiseiaModeBlock.visibility = View.GONE
                            mTaiseiaFanBlock.visibility = View.GONE
                            mTaiseiaTempBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                            // Marks the unit as off so the next on selection applies the defaults
                            // above.
                            mTaiseiaCurMode = -1
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
                hideAllHueControls()
            }
            "device_type.thermostat" -> {
                mBrightnessLabelTextView.visibility = View.GONE
                mBrightnessBlock.visibility = View.GONE
                mTaiseiaModeBlock.visibility = View.GONE
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.GONE
                // Type ID "100" gets a two-entry cool/heat list backed by the thermo15 controls
                // instead of the mode toggles.
                if (mDevice!!.getTypeID() == "100") {
                    mThermoModeBlock.visibility = View.GONE
                    mExtraAttributeSpinnerBlock.visibility = View.GONE
                    mThermoModeBlock.visibility = View.GONE
                    mThermoCoolTempBlock.visibility = View.GONE
                    mThermoHeatTempBlock.visibility = View.GONE
                    mTimePicker.visibility = View.GONE
                    mThermo15ModeCool.isChecked = false
                    mThermo15ModeHeat.isChecked = false
                    lActions = arrayOf(getString(R.string.v2_ha_thermostat_cool), getString(R.string.v2_ha_thermostat_heat))
                    val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                    lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                    mActionSpinner.adapter = lAdapter as SpinnerAdapter
                    mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                            // In this list the first position is cool and the second is heat.
                            if (position == ACTION_THERMO_ON_INDEX) {
                                mThermo15CoolTempBlock.visibility = View.VISIBLE
                                mThermo15HeatTempBlock.visibility = View.GONE
                                mThermo15CurMode = 0
                                mThermoModeCool.isChecked = true
                                mThermo15ModeHeat.isChecked = false

                                if (GlobalInfo.sTempertureFormat == "F") {
                                    // Fahrenheit progress is offset by the cool lower bound.
                                    // Celsius cool progress is offset by 11, so progress 13 shows
                                    // 24.
                                    mThermo15CoolTempText.text = (mThermo15CoolTempSeekbar.progress
                                            + THERMOSTAT_LOWER_BOUND_F_COOL).toString() + resources.getString(R.string.v2_degree_f)
                                } else {
                                    mThermo15CoolTempText.text = (mThermo15CoolTempSeekbar.progress
                                            + 11).toString() + resources.getString(R.string.v2_degree_c)
                                }
                            } else if (position == ACTION_THERMO_OFF_INDEX) {
                                mThermo15CoolTempBlock.visibility = View.GONE
                                mThermo15HeatTempBlock.visibility = View.VISIBLE
                                mThermo15CurMode = 1
                                mThermoModeCool.isChecked = false
                                mThermoModeHeat.isChecked = true

                                if (GlobalInfo.sTempertureFormat == "F") {
                                    mThermo15HeatTempText.text = (mThermo15HeatTempSeekbar.progress
                                            + THERMOSTAT_LOWER_BOUND_F_COOL).toString() + resources.getString(R.string.v2_degree_f)
                                } else {
                                    // Celsius heat progress is offset by 9, so progress 13 shows
                                    // 22.
                                    mThermo15HeatTempText.text = (mThermo15HeatTempSeekbar.progress
                                            + 9).toString() + resources.getString(R.string.v2_degree_c)
                                }
                            }
                        }

                        override fun onNothingSelected(parent: AdapterView<*>) {}
                    }
                    hideAllHueControls()
                } else {
                    lActions = arrayOf(getString(R.string.v2_de_status_on), getString(R.string.v2_de_status_off))
                    val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                    lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                    mActionSpinner.adapter = lAdapter as SpinnerAdapter
                    mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                            if (position == ACTION_THERMO_ON_INDEX) {
                                mExtraAttributeSpinnerBlock.visibility = View.GONE

                                mTimePicker.visibility = View.GONE

                                mThermoModeBlock.visibility = View.VISIBLE
                                // performClick toggles a CompoundButton and runs its click
                                // listener. All four are cleared first so the click always ends
                                // with the stored mode checked.
                                mThermoModeAuto.isChecked = false
                                mThermoModeCool.isChecked = false
                                mThermoModeHeat.isChecked = false
                                mThermoModeAway.isChecked = false
                                when (mThermoCurMode) {
                                    0 -> mThermoModeAuto.performClick()
                                    1 -> mThermoModeCool.performClick()
                                    2 -> mThermoModeHeat.performClick()
                                    3 -> mThermoModeAway.performClick()
                                    else -> mThermoModeAuto.performClick()
                                }
                            } else if (position == ACTION_THERMO_OFF_INDEX) {
                                mExtraAttributeSpinnerBlock.visibility = View.GONE
                                mThermoModeBlock.visibility = View.GONE
                                mThermoCoolTempBlock.visibility = View.GONE
                                mThermoHeatTempBlock.visibility = View.GONE
                                mTimePicker.visibility = View.GONE
                                mThermoCurMode = -1
                            }
                        }

                        override fun onNothingSelected(parent: AdapterView<*>) {}
                    }
                    // The range is set before progress is reset because SeekBar clamps progress to
                    // 0..max.
                    if (mIsTemperatureF) {
                        mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                        mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                    } else {
                        mThermoCoolTempSeekbar.max = 21
                        mThermoHeatTempSeekbar.max = 21
                    }

                    // Both seekbars start at their lowest value. The saved-action step below
                    // overwrites them when the action matches this device.
                    mThermoCoolTempSeekbar.progress = 0
                    mThermoHeatTempSeekbar.progress = 0
                    hideAllHueControls()
                }
            }
            "device_type.radiator" -> {
                mBrightnessLabelTextView.visibility = View.GONE
                mBrightnessBlock.visibility = View.GONE
                mTaiseiaModeBlock.visibility = View.GONE
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.GONE
                mThermoModeBlock.visibility = View.GONE
                mThermoCoolTempBlock.visibility = View.GONE
                lActions = arrayOf(getString(R.string.v2_de_status_on), getString(R.string.v2_de_status_off))
                val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.adapter = lAdapter as SpinnerAdapter
                mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                        if (position == ACTION_THERMO_ON_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE

                            mTimePicker.visibility = View.GONE

                            mThermoHeatTempBlock.visibility = View.VISIBLE
                        } else if (position == ACTION_THERMO_OFF_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mThermoHeatTempBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }

                // The Celsius radiator range has 51 positions (0..50). The restore step maps them
                // from the stored value in steps of 50.
                if (mIsTemperatureF) {
                    mThermoHeatTempSeekbar.max = RADIATOR_INTERVAL_F
                } else {
                    mThermoHeatTempSeekbar.max = 50
                }
                hideAllHueControls()
            }
            "device_type.vdp" -> {
                val vdpDevice = mDevice
                // Without a VDP3 camera or IR-alert support the method returns here. That happens
                // before any blocks are hidden and before the saved selection is restored.
                if (vdpDevice == null || !vdpDevice.isVDP3Cam()) {
                    return
                }

                val instance = FlavorFactory.getFlavorInstance()
                if (!instance.isSupportIRAlert()) {
                    return
                }

                lActions = arrayOf(getString(R.string.v2_ha_action_ir_alert_on), getString(R.string.v2_ha_action_ir_alert_off))
                val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.adapter = lAdapter as SpinnerAdapter
                mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {}

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
            }
            "device_type.upic" -> {
                // mDevice must be set for this type. Each name is logged at error level.
                var lActionName: ArrayList<String> = mDevice!!.getUPICName()
                for (item in lActionName) {
                    LogUtils.e("acme.homeapp", "name = $item")
                }
                val lActionType = mDevice!!.getUPICType()

                val instance: FlavorBase = FlavorFactory.getFlavorInstance()
                if (!instance.isSecomUPIC()) {
                    // Blank names become the appliance label with a 1-based number, so the third
                    // entry, if blank, ends in " 3".
                    for (i in lActionName.indices) {
                        if (lActionName[i].toString() == "") {
                            lActionName[i] = getString(R.string.v2_ha_upic_appliance) + " " + (i + 1)
                        }
                    }
                } else {
                    // This flavor ignores device names and always shows these five fixed
                    // categories.
                    lActionName = arrayListOf(
                        getString(R.string.v2_de_upic_tv),
                        getString(R.string.v2_de_upic_ac),
                        getString(R.string.v2_de_upic_audio),
                        getString(R.string.v2_de_upic_box),
                        getString(R.string.v2_de_upic_fan)
                    )
                }
                val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActionName)
                lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.adapter = lAdapter as SpinnerAdapter
                // Captured once here, so the extra spinner is always rebuilt with the saved action
                // index, whatever entry is chosen.
                val lActionIndex = mSceneAction.mActionResult.action
                mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                        setExtraSpinnerWithUPICButtons(lActionType, lActionIndex)
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }

                hideAllHueControls()
                // The UPIC label replaces the action label. The extra block and its text stay
                // visible for every entry.
                mUPICText.visibility = View.VISIBLE
                mActionText.visibility = View.GONE
                mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                mExtraAttruibuteText.visibility = View.VISIBLE
                mBrightnessBlock.visibility = View.GONE
                mTimePicker.visibility = View.GONE

                mTaiseiaModeBlock.visibility = View.GONE
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.GONE
                mThermoModeBlock.visibility = View.GONE
                mThermoCoolTempBlock.visibility = View.GONE
                mThermoHeatTempBlock.visibility = View.GONE
            }
            "device_type.door_lock" -> {
                mBrightnessLabelTextView.visibility = View.GONE
                mBrightnessBlock.visibility = View.GONE
                mTaiseiaModeBlock.visibility = View.GONE
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.GONE
                mThermoModeBlock.visibility = View.GONE
                mThermoCoolTempBlock.visibility = View.GONE
                mThermoHeatTempBlock.visibility = View.GONE
                lActions = arrayOf(getString(R.string.v2_ha_action_to_lock), getString(R.string.v2_ha_action_to_unlock))
                val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.adapter = lAdapter as SpinnerAdapter
                mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                        if (position == ACTION_DOOR_LOCK_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                        } else if (position == ACTION_DOOR_UNLOCK_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
                hideAllHueControls()
            }

            else -> return
        }

        // A new action starts on the first entry. Otherwise the saved action is mapped back per
        // device type.
        if (mSceneAction.mEmptyAction) {
            mActionSpinner.setSelection(0)
        } else {
            if (deviceType == "device_type.shutter") {
                val action = mSceneAction.mActionResult.action
                // Saved actions are stored in the switch numbering. Only switch-on maps to open;
                // any other value selects close.
                mActionSpinner.setSelection(if (action == ACTION_SWITCH_ON_INDEX) ACTION_SHUTTER_ON_INDEX else ACTION_SHUTTER_OFF_INDEX)
            } else if (deviceType == "device_type.window_covering") {
                val action = mSceneAction.mActionResult.action
                mActionSpinner.setSelection(if (action == ACTION_SWITCH_ON_INDEX) ACTION_SHUTTER_ON_INDEX else ACTION_SHUTTER_OFF_INDEX)
            } else if (deviceType == "device_type.taiseia_hvac") {
                // Restored only when the raw action contains a saanet= part, matched without
                // regard to case. Otherwise the spinner keeps position 0.
                val lActionAcP = mSceneAction.mRawActionString.indexOf("saanet=", 0, true)
                if (lActionAcP >= 0) {
                    val lPower = mSceneAction.mTaiseiaPower

                    // Power "00" means off. Any other power code selects on and restores the mode,
                    // fan and setpoint.
                    if (lPower == "00") {
                        mActionSpinner.setSelection(ACTION_TAISEIA_OFF_INDEX)
                    } else {

                        mActionSpinner.setSelection(ACTION_TAISEIA_ON_INDEX)
                        val lMode = mSceneAction.mTaiseiaMode
                        when (lMode) {
                            "00" -> {
                                mTaiseiaCurMode = 0
                                mTaiseiaModeCool.isChecked = true
                                mTaiseiaTempBlock.visibility = View.VISIBLE

                                mTaiseiaFanBlock.visibility = View.VISIBLE


                                // Unknown fan codes fall back to speed one.
                                when (mSceneAction.mTaiseiaFanspeed) {
                                    "00" -> mTaiseiaFanAutoBtn.isChecked = true
                                    "01" -> mTaiseiaFanOneBtn.isChecked = true
                                    "02" -> mTaiseiaFanTwoBtn.isChecked = true
                                    "03" -> mTaiseiaFanThreeBtn.isChecked = true
                                    "04" -> mTaiseiaFanFourBtn.isChecked = true
                                    else -> mTaiseiaFanOneBtn.isChecked = true
                                }

                                // The setpoint is hex, and progress is the value minus 16: "1A" is
                                // 26 and gives progress 10. A non-hex or empty string makes
                                // parseInt throw NumberFormatException.
                                mTaiseiaTempSeekbar.progress = Integer.parseInt(mSceneAction.mTaiseiaSetpoint, 16) - 16
                            }
                            "01" -> {
                                mTaiseiaCurMode = 1
                                mTaiseiaTempBlock.visibility = View.VISIBLE
                                mTaiseiaFanBlock.visibility = View.VISIBLE
                                // Dry mode offers only speeds one and two. INVISIBLE keeps the
                                // space of the hidden buttons so the row does not shift.
                                mTaiseiaFanAutoBtn.visibility = View.INVISIBLE
                                mTaiseiaModeDry.isChecked = true
                                mTaiseiaFanAutoBtn.visibility = View.INVISIBLE
                                mTaiseiaFanThreeBtn.visibility = View.INVISIBLE
                                mTaiseiaFanFourBtn.visibility = View.INVISIBLE
                                when (mSceneAction.mTaiseiaFanspeed) {
                                    "01" -> mTaiseiaFanOneBtn.isChecked = true
                                    "02" -> mTaiseiaFanTwoBtn.isChecked = true
                                    else -> mTaiseiaFanOneBtn.isChecked = true
                                }

                                mTaiseiaTempSeekbar.progress = Integer.parseInt(mSceneAction.mTaiseiaSetpoint, 16) - 16
                            }
                            "02" -> {
                                mTaiseiaCurMode = 2
                                // Fan mode has no setpoint, so the temperature block is hidden and
                                // the seekbar is left as it is.
                                mTaiseiaTempBlock.visibility = View.GONE
                                mTaiseiaFanBlock.visibility = View.VISIBLE
                                mTaiseiaFanAutoBtn.visibility = View.INVISIBLE
                                mTaiseiaModeFan.isChecked = true
                                mTaiseiaFanAutoBtn.visibility = View.INVISIBLE
                                when (mSceneAction.mTaiseiaFanspeed) {
                                    "01" -> mTaiseiaFanOneBtn.isChecked = true
                                    "02" -> mTaiseiaFanTwoBtn.isChecked = true
                                    "03" -> mTaiseiaFanThreeBtn.isChecked = true
                                    "04" -> mTaiseiaFanFourBtn.isChecked = true
                                    else -> mTaiseiaFanOneBtn.isChecked = true
                                }
                            }
                            "03" -> {
                                mTaiseiaCurMode = 3
                                mTaiseiaTempBlock.visibility = View.GONE
                                mTaiseiaFanBlock.visibility = View.VISIBLE
                                mTaiseiaModeAuto.isChecked = true
                                // Auto mode offers only auto, one and two.
                                mTaiseiaFanThreeBtn.visibility = View.INVISIBLE
                                mTaiseiaFanFourBtn.visibility = View.INVISIBLE
                                when (mSceneAction.mTaiseiaFanspeed) {
                                    "00" -> mTaiseiaFanAutoBtn.isChecked = true
                                    "01" -> mTaiseiaFanOneBtn.isChecked = true
                                    "02" -> mTaiseiaFanTwoBtn.isChecked = true
                                    else -> mTaiseiaFanOneBtn.isChecked = true
                                }
                            }
                            "04" -> {
                                mTaiseiaCurMode = 4
                                mTaiseiaTempBlock.visibility = View.VISIBLE
                                mTaiseiaFanBlock.visibility = View.VISIBLE
                                mTaiseiaModeHeat.isChecked = true

                                when (mSceneAction.mTaiseiaFanspeed) {
                                    "00" -> mTaiseiaFanAutoBtn.isChecked = true
                                    "01" -> mTaiseiaFanOneBtn.isChecked = true
                                    "02" -> mTaiseiaFanTwoBtn.isChecked = true
                                    "03" -> mTaiseiaFanThreeBtn.isChecked = true
                                    "04" -> mTaiseiaFanFourBtn.isChecked = true
                                    else -> mTaiseiaFanOneBtn.isChecked = true
                                }
                                mTaiseiaTempSeekbar.progress = Integer.parseInt(mSceneAction.mTaiseiaSetpoint, 16) - 16
                            }
                        }
                    }
                }
            } else if (deviceType == "device_type.thermostat") {
                // Restored only when the raw action has a tmst= part and targets this device's
                // area and zone. Otherwise nothing is selected here.
                val lActionTmstP = mSceneAction.mRawActionString.indexOf("tmst=", 0, true)
                if (lActionTmstP >= 0) {

                    if (mSceneAction.mArea == mDevice!!.getArea() && mSceneAction.mZone == mDevice!!.getZone()) {
                        if (!mSceneAction.mThermoPower) {
                            mActionSpinner.setSelection(ACTION_THERMO_OFF_INDEX)
                        } else {
                            val `val` = mDevice!!.getTypeID()
                            val ret = `val` == "100"
                            if (ret) {
                                // For the type "100" thermostat only mode codes "3" and "4" are
                                // restored. Any other mode leaves the spinner unchanged.
                                when (mSceneAction.mThermoMode) {
                                    "3" -> {
                                        mActionSpinner.setSelection(ACTION_THERMO_OFF_INDEX)
                                        mThermo15CurMode = 0
                                        mThermo15CoolTempBlock.visibility = View.VISIBLE
                                        if (mIsTemperatureF) {
                                            // max is set before progress because SeekBar clamps
                                            // progress to the current max. A value below the lower
                                            // bound clamps to 0.
                                            mThermo15CoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                            mThermo15CoolTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp) - THERMOSTAT_LOWER_BOUND_F_COOL
                                        } else {
                                            mThermo15CoolTempSeekbar.max = 21
                                            // The stored temperature is divided by 100 with
                                            // integer division, then offset: "2450" gives 24 - 11
                                            // = progress 13.
                                            mThermo15CoolTempSeekbar.progress = Integer.parseInt(mSceneAction.mThermoCoolTemp) / 100 - 11
                                        }
                                    }
                                    "4" -> {
                                        mActionSpinner.setSelection(ACTION_THERMO_ON_INDEX)
                                        mThermo15CurMode = 1
                                        mThermo15HeatTempBlock.visibility = View.VISIBLE
                                        if (mIsTemperatureF) {
                                            mThermo15HeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                            mThermo15HeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                        } else {
                                            mThermo15HeatTempSeekbar.max = 21
                                            // The heat offset is 9, so "2200" gives progress 13.
                                            mThermo15HeatTempSeekbar.progress = Integer.parseInt(mSceneAction.mThermoHeatTemp) / 100 - 9
                                        }
                                    }
                                }

                            } else {
                                mActionSpinner.setSelection(ACTION_THERMO_ON_INDEX)
                                // Mode codes are "1" auto, "3" cool, "4" heat and "240" away. Each
                                // sets mThermoCurMode to the index of the matching toggle, and any
                                // other code still selects on.
                                when (mSceneAction.mThermoMode) {
                                    "1" -> {
                                        mThermoCurMode = 0
                                        mThermoModeAuto.isChecked = true
                                        // Auto and away show both the cool and heat setpoints.
                                        // Cool and heat show only their own.
                                        mThermoCoolTempBlock.visibility = View.VISIBLE
                                        mThermoHeatTempBlock.visibility = View.VISIBLE
                                        if (mIsTemperatureF) {
                                            mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                            mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                            mThermoCoolTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp) - THERMOSTAT_LOWER_BOUND_F_COOL
                                            mThermoHeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                            // In Fahrenheit the label shows the converted value
                                            // directly rather than rebuilding it from progress.
                                            mThermoCoolTempText.text = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp).toString() + resources.getString(R.string.v2_degree_f)
                                            mThermoHeatTempText.text = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp).toString() + resources.getString(R.string.v2_degree_f)
                                        } else {
                                            mThermoCoolTempSeekbar.max = 21
                                            mThermoHeatTempSeekbar.max = 21
                                            mThermoCoolTempSeekbar.progress = Integer.parseInt(mSceneAction.mThermoCoolTemp) / 100 - 11
                                            mThermoHeatTempSeekbar.progress = Integer.parseInt(mSceneAction.mThermoHeatTemp) / 100 - 9
                                            mThermoCoolTempText.text = (mThermoCoolTempSeekbar.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
                                            mThermoHeatTempText.text = (mThermoHeatTempSeekbar.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
                                        }
                                    }
                                    "3" -> {
                                        mThermoCurMode = 1
                                        mThermoModeCool.isChecked = true
                                        mThermoCoolTempBlock.visibility = View.VISIBLE
                                        if (mIsTemperatureF) {
                                            mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                            mThermoCoolTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp) - THERMOSTAT_LOWER_BOUND_F_COOL
                                            mThermoCoolTempText.text = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp).toString() + resources.getString(R.string.v2_degree_f)
                                        } else {
                                            mThermoCoolTempSeekbar.max = 21
                                            mThermoCoolTempSeekbar.progress = Integer.parseInt(mSceneAction.mThermoCoolTemp) / 100 - 11
                                            mThermoCoolTempText.text = (mThermoCoolTempSeekbar.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
                                        }
                                    }
                                    "4" -> {
                                        mThermoCurMode = 2
                                        mThermoModeHeat.isChecked = true
                                        mThermoHeatTempBlock.visibility = View.VISIBLE
                                        if (mIsTemperatureF) {
                                            mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                            mThermoHeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                            mThermoHeatTempText.text = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp).toString() + resources.getString(R.string.v2_degree_f)
                                        } else {
                                            mThermoHeatTempSeekbar.max = 21
                                            mThermoHeatTempSeekbar.progress = Integer.parseInt(mSceneAction.mThermoHeatTemp) / 100 - 9
                                            mThermoHeatTempText.text = (mThermoHeatTempSeekbar.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
                                        }
                                    }
                                    "240" -> {
                                        mThermoCurMode = 3
                                        mThermoModeAway.isChecked = true
                                        mThermoCoolTempBlock.visibility = View.VISIBLE
                                        mThermoHeatTempBlock.visibility = View.VISIBLE
                                        if (mIsTemperatureF) {
                                            mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                            mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                            mThermoCoolTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp) - THERMOSTAT_LOWER_BOUND_F_COOL
                                            mThermoHeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                            mThermoCoolTempText.text = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp).toString() + resources.getString(R.string.v2_degree_f)
                                            mThermoHeatTempText.text = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp).toString() + resources.getString(R.string.v2_degree_f)
                                        } else {
                                            mThermoCoolTempSeekbar.max = 21
                                            mThermoHeatTempSeekbar.max = 21
                                            mThermoCoolTempSeekbar.progress = Integer.parseInt(mSceneAction.mThermoCoolTemp) / 100 - 11
                                            mThermoHeatTempSeekbar.progress = Integer.parseInt(mSceneAction.mThermoHeatTemp) / 100 - 9
                                            mThermoCoolTempText.text = (mThermoCoolTempSeekbar.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
                                            mThermoHeatTempText.text = (mThermoHeatTempSeekbar.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (deviceType == "device_type.radiator") {
                val lActionTmstP = mSceneAction.mRawActionString.indexOf("tmst=", 0, true)
                if (lActionTmstP >= 0) {
                    if (mSceneAction.mArea == mDevice!!.getArea() && mSceneAction.mZone == mDevice!!.getZone()) {
                        if (!mSceneAction.mThermoPower) {
                            mActionSpinner.setSelection(ACTION_THERMO_OFF_INDEX)
                        } else {
                            mActionSpinner.setSelection(ACTION_THERMO_ON_INDEX)
                            mThermoHeatTempBlock.visibility = View.VISIBLE
                            if (mIsTemperatureF) {
                                mThermoHeatTempSeekbar.max = RADIATOR_INTERVAL_F
                                // Fahrenheit progress is the converted value minus the radiator
                                // lower bound.
                                mThermoHeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - RADIATOR_LOWER_BOUND_F
                            } else {
                                mThermoHeatTempSeekbar.max = 50
                                // Celsius progress counts steps of 50 from 500: "1500" gives (1500
                                // - 500) / 50 = 20, and 0..50 covers 500..3000. The float result
                                // is truncated toward zero.
                                mThermoHeatTempSeekbar.progress = ((java.lang.Float.parseFloat(mSceneAction.mThermoHeatTemp) - 500) / 50).toInt()
                            }
                        }
                    }
                }
            } else {
                val lActionIndex = mSceneAction.mActionResult.action
                // default
                val adapter = mActionSpinner.adapter
                // An index at or past the end of this device's list falls back to the first entry.
                // For the four-entry dio52 list, a saved 4 selects toggle.
                mActionSpinner.setSelection(if (lActionIndex >= adapter.count) 0 else lActionIndex)
            }
        }
    }
}
