package com.garlenex.fourSecure.haTab.scene

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.models.SceneAction
import java.util.regex.Pattern

/**
 * Edits one scene action. The action list and the visible control blocks depend on the device
 * group type.
 */
class EditActionFragment : CommandFragment() {

    /**
     * This must be assigned before the spinner is built. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mSceneAction: SceneAction

    private lateinit var mActionSpinnerBlock: View
    private lateinit var mActionSpinner: Spinner

    // hue control
    private lateinit var mBrightnessBlock: View
    private lateinit var mBrightnessLabelTextView: TextView

    /**
     * Reset to 0 whenever the color, whites or preset entry is chosen.
     */
    private var mLastColor: Int = 0

    // taiseia ac control
    private lateinit var mTaiseiaModeBlock: View
    private lateinit var mTaiseiaTempBlock: View
    private lateinit var mTaiseiaFanBlock: View

    // thermo control
    private var mThermoCurMode = 0
    private lateinit var mThermoModeBlock: View
    private lateinit var mThermoModeAuto: ToggleButton
    private lateinit var mThermoModeCool: ToggleButton
    private lateinit var mThermoModeHeat: ToggleButton
    private lateinit var mThermoModeAway: ToggleButton

    private lateinit var mThermoCoolTempBlock: View
    private lateinit var mThermoCoolTempSeekbar: SeekBar

    private lateinit var mThermoHeatTempBlock: View
    private lateinit var mThermoHeatTempSeekbar: SeekBar

    // Fills the action spinner for the device group, shows the matching control blocks
    // and then restores the saved action and its values.
    private fun setActionSpinnerWithGroupType(groupType: String) {
        mActionSpinnerBlock.visibility = View.VISIBLE

        if (groupType == "switch") {
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            mThermoModeBlock.visibility = View.GONE
            mThermoCoolTempBlock.visibility = View.GONE
            mThermoHeatTempBlock.visibility = View.GONE

            // The order of these entries must match the ACTION_*_INDEX constants checked in the
            // listener below. Reordering them would make a position show the wrong controls.
            var tempActionArray = arrayOf(
                getString(R.string.v2_ha_action_toggle),
                getString(R.string.v2_ha_action_switch_on),
                getString(R.string.v2_ha_action_switch_on_for),
                getString(R.string.v2_ha_action_switch_on_until),
                getString(R.string.v2_ha_action_switch_off)
            )
            // context!! throws NullPointerException when the fragment is not attached, so this
            // must run while attached.
            val adapter = ArrayAdapter<String>(context!!, R.layout.spinner_text, tempActionArray)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)


            mActionSpinner.adapter = adapter


            mActionSpinner.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    // Toggle, on and off hide the extra inputs. "On for" shows the period spinner,
                    // and "on until" shows the time picker instead.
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
                        setExtraSpinnerWithSwitchUntilPeriods()
                        mTimePicker.visibility = View.VISIBLE
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }

            mBrightnessBlock.visibility = View.GONE

            hideAllHueControls()
        } else if (groupType == "dimmer") {
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            mThermoModeBlock.visibility = View.GONE
            mThermoCoolTempBlock.visibility = View.GONE
            mThermoHeatTempBlock.visibility = View.GONE

            mBrightnessLabelTextView.visibility = View.VISIBLE
            mBrightnessLabelTextView.text = getString(R.string.v2_de_hue_brightness)

            var tempActionArray = arrayOf(
                getString(R.string.v2_ha_action_toggle),
                getString(R.string.v2_ha_action_switch_on),
                getString(R.string.v2_ha_action_switch_on_for),
                getString(R.string.v2_ha_action_switch_on_until),
                getString(R.string.v2_ha_action_switch_off)
            )
            val adapter = ArrayAdapter<String>(context!!, R.layout.spinner_text, tempActionArray)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)


            mActionSpinner.adapter = adapter


            mActionSpinner.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    // Brightness is shown only for the three "switch on" actions, never for toggle
                    // or off.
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
        } else if (groupType == "shutter") {
            mBrightnessBlock.visibility = View.GONE
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            mThermoModeBlock.visibility = View.GONE
            mThermoCoolTempBlock.visibility = View.GONE
            mThermoHeatTempBlock.visibility = View.GONE

            mBrightnessLabelTextView.visibility = View.VISIBLE
            mBrightnessLabelTextView.text = getString(R.string.v2_ha_shutter_level)

            // Only two entries here; the listener reads them through ACTION_SHUTTER_ON_INDEX and
            // ACTION_SHUTTER_OFF_INDEX.
            var tempActionArray = arrayOf(
                getString(R.string.v2_ha_action_open),
                getString(R.string.v2_ha_action_close)
            )
            val adapter = ArrayAdapter<String>(context!!, R.layout.spinner_text, tempActionArray)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)


            mActionSpinner.adapter = adapter


            mActionSpinner.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    // Open shows the level bar and close hides it.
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
        } else if (groupType == "hue") {
            mBrightnessBlock.visibility = View.GONE
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            mThermoModeBlock.visibility = View.GONE
            mThermoCoolTempBlock.visibility = View.GONE
            mThermoHeatTempBlock.visibility = View.GONE

            mBrightnessLabelTextView.visibility = View.VISIBLE
            mBrightnessLabelTextView.text = getString(R.string.v2_de_hue_brightness)

            // The hue list extends the switch list. The listener reads positions through the
            // ACTION_HUE_* and *_CONTROL_INDEX constants, which must follow this order.
            var tempActionArray = arrayOf(
                getString(R.string.v2_ha_action_toggle),
                getString(R.string.v2_ha_action_switch_on),
                getString(R.string.v2_ha_action_switch_on_for),
                getString(R.string.v2_ha_action_switch_on_until),
                getString(R.string.v2_ha_action_switch_off),
                getString(R.string.v2_ha_action_blink_for),
                getString(R.string.v2_de_hue_color),
                getString(R.string.v2_de_hue_whites),
                getString(R.string.v2_de_hue_preset)
            )
            val adapter = ArrayAdapter<String>(context!!, R.layout.spinner_text, tempActionArray)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)


            mActionSpinner.adapter = adapter

            mActionSpinner.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    // In the hue list the hue controls are shown or hidden per position. The
                    // branch itself does not call hideAllHueControls.
                    if (position == ACTION_HUE_TOGGLE_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE

                        hideAllHueControls()
                    } else if (position == ACTION_HUE_SWITCH_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE

                        hideAllHueControls()
                    } else if (position == ACTION_HUE_SWITCH_ON_FOR_INDEX) {
                        setExtraSpinnerWithSwitchOnPeriods()
                        mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                        mExtraAttruibuteText.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE

                        hideAllHueControls()
                    } else if (position == ACTION_HUE_SWITCH_ON_UNTIL_INDEX) {
                        setExtraSpinnerWithSwitchUntilPeriods()
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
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
                        showAllHueControls()

                        mColorPickerBlock.visibility = View.VISIBLE
                        mColorPresetBlock.visibility = View.GONE
                        mWhitesPickerBlock.visibility = View.GONE
                        mActualColorBlock.visibility = View.GONE

                        // Choosing the color entry moves the picker back to its center and resets
                        // mLastColor to 0. A color picked earlier is therefore not kept when
                        // switching between color, whites and preset.
                        mColorPickerView.selectCenter()
                        mColorPickerView.setSelectorDrawable(
                            reDrawColorPickerSelector(
                                0,
                                0
                            )
                        )
                        mLastColor = 0

                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_WHITES_CONTROL_INDEX) {
                        showAllHueControls()

                        mColorPickerBlock.visibility = View.GONE
                        mColorPresetBlock.visibility = View.GONE
                        mWhitesPickerBlock.visibility = View.VISIBLE
                        mActualColorBlock.visibility = View.GONE

                        mWhitesPickerView.selectCenter()
                        mWhitesPickerView.setSelectorDrawable(
                            reDrawColorPickerSelector(
                                0,
                                0
                            )
                        )
                        mLastColor = 0

                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_PRESET_CONTROL_INDEX) {
                        showAllHueControls()

                        mColorPickerBlock.visibility = View.GONE
                        mColorPresetBlock.visibility = View.VISIBLE
                        mWhitesPickerBlock.visibility = View.GONE
                        mActualColorBlock.visibility = View.GONE

                        mLastColor = 0

                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
        } else if (groupType == "thermostat") {
            mBrightnessLabelTextView.visibility = View.GONE
            mBrightnessBlock.visibility = View.GONE
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            // On and off are read back through ACTION_THERMO_ON_INDEX and ACTION_THERMO_OFF_INDEX,
            // which the radiator list below also uses.
            val tempActionArray = arrayOf(
                getString(R.string.v2_de_status_on),
                getString(R.string.v2_de_status_off)
            )
            val adapter = ArrayAdapter<String>(context!!, R.layout.spinner_text, tempActionArray)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.adapter = adapter

            mActionSpinner.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    if (position == ACTION_THERMO_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE

                        mThermoModeBlock.visibility = View.VISIBLE
                        // The toggles are cleared first because performClick flips a
                        // ToggleButton's checked state. Clicking a button that was already checked
                        // would uncheck it.
                        mThermoModeAuto.isChecked = false
                        mThermoModeCool.isChecked = false
                        mThermoModeHeat.isChecked = false
                        mThermoModeAway.isChecked = false

                        // The restore below sets mThermoCurMode from the saved mode, so this click
                        // re-checks the saved mode's button: 0 auto, 1 cool, 2 heat, 3 away. Any
                        // other value, including the -1 left by OFF, falls back to auto.
                        when (mThermoCurMode) {
                            1 -> mThermoModeCool.performClick()
                            2 -> mThermoModeHeat.performClick()
                            3 -> mThermoModeAway.performClick()
                            0 -> mThermoModeAuto.performClick()
                            else -> mThermoModeAuto.performClick()
                        }
                    } else if (position == ACTION_THERMO_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE

                        mThermoModeBlock.visibility = View.GONE
                        mThermoCoolTempBlock.visibility = View.GONE
                        mThermoHeatTempBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE

                        // -1 matches no listed mode, so choosing ON again after OFF starts from
                        // auto.
                        mThermoCurMode = -1
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }

            // The Fahrenheit range comes from THERMOSTAT_INTERVAL_F. Celsius uses 21 steps, which
            // the restore below offsets by 11 for cool and 9 for heat.
            if (GlobalInfo.sTempertureFormat == "F") {
                mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
            } else {
                mThermoCoolTempSeekbar.max = 21
                mThermoHeatTempSeekbar.max = 21
            }

            // Both bars start at 0 each time the list is built. The restore below overwrites them
            // only when a saved thermostat action with power on is found.
            mThermoCoolTempSeekbar.progress = 0
            mThermoHeatTempSeekbar.progress = 0

            hideAllHueControls()
        } else if (groupType == "radiator") {
            mBrightnessLabelTextView.visibility = View.GONE
            mBrightnessBlock.visibility = View.GONE
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            mThermoModeBlock.visibility = View.GONE
            mThermoCoolTempBlock.visibility = View.GONE

            val tempActionArray = arrayOf(
                getString(R.string.v2_de_status_on),
                getString(R.string.v2_de_status_off)
            )
            val adapter = ArrayAdapter<String>(context!!, R.layout.spinner_text, tempActionArray)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.adapter = adapter

            mActionSpinner.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    if (position == ACTION_THERMO_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE

                        // A radiator in the ON state shows only the heat bar; there is no mode or
                        // cool block.
                        mThermoHeatTempBlock.visibility = View.VISIBLE
                    } else if (position == ACTION_THERMO_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE

                        mThermoHeatTempBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }

            // The radiator uses only the heat bar. It has 50 Celsius steps, restored as (value -
            // 500) / 50, or RADIATOR_INTERVAL_F steps in Fahrenheit.
            if (GlobalInfo.sTempertureFormat == "F") {
                mThermoHeatTempSeekbar.max = RADIATOR_INTERVAL_F
            } else {
                mThermoHeatTempSeekbar.max = 50
            }

            mThermoHeatTempSeekbar.progress = 0

            hideAllHueControls()
        } else {
            // An unknown group type returns here, before any restore. The spinner keeps its
            // previous adapter and listener, and the blocks keep their current visibility.
            return
        }

        // Restore runs after the adapter and listener are in place, so the selection made here
        // goes through the listener set above.
        if (mSceneAction.mEmptyAction == false) {
            var savedActionIndex = mSceneAction.mActionResult.action

            if (groupType == "shutter") {
                // Shutter actions are saved with the switch indices. Only ACTION_SWITCH_ON_INDEX
                // restores as open, and every other saved index restores as close.
                if (savedActionIndex == ACTION_SWITCH_ON_INDEX) {
                    mActionSpinner.setSelection(ACTION_SHUTTER_ON_INDEX)
                } else {
                    mActionSpinner.setSelection(ACTION_SHUTTER_OFF_INDEX)
                }
            } else if (groupType == "thermostat") {
                val matchString = mSceneAction.mRawActionString

                // The thermostat and radiator restore only runs when the raw action contains
                // "tmst=" (case-insensitive). Otherwise no saved selection is applied for these
                // types.
                val matchStart = matchString.indexOf("tmst=", 0, true)

                if (matchStart >= 0) {

                    if (mSceneAction.mThermoPower == false) {
                        mActionSpinner.setSelection(ACTION_THERMO_OFF_INDEX)
                    } else {
                        mActionSpinner.setSelection(ACTION_THERMO_ON_INDEX)

                        // Saved mode strings map to mThermoCurMode as "1" to 0, "3" to 1, "4" to 2
                        // and "240" to 3, matching the click order in the ON listener. An unlisted
                        // mode string checks no toggle and leaves mThermoCurMode unchanged.
                        when (mSceneAction.mActionResult.mThermoMode) {
                            "1" -> {
                                mThermoCurMode = 0

                                mThermoModeAuto.isChecked = true

                                mThermoCoolTempBlock.visibility = View.VISIBLE
                                mThermoHeatTempBlock.visibility = View.VISIBLE

                                if (GlobalInfo.sTempertureFormat == "F") {
                                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F

                                    // Fahrenheit progress is the converted temperature minus the
                                    // lower bound for that bar, so progress 0 is the lower bound.
                                    mThermoCoolTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp) - THERMOSTAT_LOWER_BOUND_F_COOL
                                    mThermoHeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                } else {
                                    // Celsius progress is the saved value divided by 100 (integer
                                    // division) minus the offset: 11 for cool, 9 for heat. For
                                    // example "2500" gives 25 - 11 = 14 on the cool bar, and
                                    // "2550" also gives 14. With max 21 the bars cover 11..32 and
                                    // 9..30. toInt() throws NumberFormatException on a non-integer
                                    // string.
                                    mThermoCoolTempSeekbar.progress =
                                        mSceneAction.mActionResult.mThermoCoolTemp.toInt() / 100 - 11
                                    mThermoHeatTempSeekbar.progress =
                                        mSceneAction.mActionResult.mThermoHeatTemp.toInt() / 100 - 9
                                }
                            }
                            "3" -> {
                                mThermoCurMode = 1

                                mThermoModeCool.isChecked = true

                                mThermoCoolTempBlock.visibility = View.VISIBLE

                                if (GlobalInfo.sTempertureFormat == "F") {
                                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F

                                    mThermoCoolTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp) - THERMOSTAT_LOWER_BOUND_F_COOL
                                } else {
                                    mThermoCoolTempSeekbar.max = 21
                                    mThermoCoolTempSeekbar.progress =
                                        mSceneAction.mActionResult.mThermoCoolTemp.toInt() / 100 - 11
                                }
                            }
                            "4" -> {
                                mThermoCurMode = 2

                                mThermoModeHeat.isChecked = true

                                mThermoHeatTempBlock.visibility = View.VISIBLE

                                if (GlobalInfo.sTempertureFormat == "F") {
                                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                    mThermoHeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                } else {
                                    mThermoHeatTempSeekbar.max = 21
                                    mThermoHeatTempSeekbar.progress =
                                        mSceneAction.mActionResult.mThermoHeatTemp.toInt() / 100 - 9
                                }
                            }
                            "240" -> {
                                mThermoCurMode = 3

                                mThermoModeAway.isChecked = true

                                mThermoCoolTempBlock.visibility = View.VISIBLE
                                mThermoHeatTempBlock.visibility = View.VISIBLE

                                if (GlobalInfo.sTempertureFormat == "F") {
                                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F

                                    mThermoCoolTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp) - THERMOSTAT_LOWER_BOUND_F_COOL
                                    mThermoHeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                } else {
                                    mThermoCoolTempSeekbar.max = 21
                                    mThermoHeatTempSeekbar.max = 21
                                    mThermoCoolTempSeekbar.progress =
                                        mSceneAction.mActionResult.mThermoCoolTemp.toInt() / 100 - 11
                                    mThermoHeatTempSeekbar.progress =
                                        mSceneAction.mActionResult.mThermoHeatTemp.toInt() / 100 - 9
                                }
                            }
                        }
                    }
                }
            } else if (groupType == "radiator") {
                val matchString = mSceneAction.mRawActionString

                val matchStart = matchString.indexOf("tmst=", 0, true)

                if (matchStart >= 0) {

                    if (mSceneAction.mActionResult.mThermoPower == false) {
                        mActionSpinner.setSelection(ACTION_THERMO_OFF_INDEX)
                    } else {
                        mActionSpinner.setSelection(ACTION_THERMO_ON_INDEX)

                        mThermoHeatTempBlock.visibility = View.VISIBLE

                        // In Fahrenheit only an all-digit saved value is converted. Anything else
                        // leaves the bar at progress 0.
                        if (GlobalInfo.sTempertureFormat == "F") {
                            mThermoHeatTempSeekbar.max = RADIATOR_INTERVAL_F

                            val pattern = Pattern.compile("[0-9]*")
                            val matcher = pattern.matcher(mSceneAction.mActionResult.mThermoHeatTemp)

                            var progress = 0

                            // matches() needs the whole string to be digits, so a value such as
                            // "20.5" is not converted here.
                            if (matcher.matches()) {
                                // a non-numeric temperature leaves the progress at 0
                                progress = ThermostatController.converCtoF(mSceneAction.mActionResult.mThermoHeatTemp) - RADIATOR_LOWER_BOUND_F
                            }
                            mThermoHeatTempSeekbar.progress = progress
                        } else {
                            mThermoHeatTempSeekbar.max = 50
                            // Celsius radiator progress is (value - 500) / 50, truncated toward
                            // zero. For example "500" gives 0, "2000" gives 30 and "3000" gives
                            // 50, the bar's max. parseFloat throws on a non-numeric string.
                            mThermoHeatTempSeekbar.progress =
                                ((((java.lang.Float.parseFloat(mSceneAction.mActionResult.mThermoHeatTemp) - 500) / 50).toInt()))
                        }
                    }
                }
            } else {
                val adapter = mActionSpinner.adapter

                // A saved index past the end of this group's list falls back to the first entry.
                // For example, 7 on the five-item switch list selects 0 instead of failing.
                if (savedActionIndex >= adapter.count) {
                    savedActionIndex = 0
                }
                mActionSpinner.setSelection(savedActionIndex)
            }
        } else {
            // A new, empty action always starts on the first entry of the list.
            mActionSpinner.setSelection(0)
        }
    }

}
