package com.garlenex.fourSecure.haTab.scene

import android.view.View
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.toFiveDigitSceneNumber
import com.garlenex.fourSecure.models.SceneAction
import com.garlenex.fourSecure.models.ScenesCenter

// Spinner and picker setup helpers that fill the scene, alarm, extra attribute and UPIC button
// controls from the current action.
class EditActionFragment : CommandFragment() {

    /**
     * Must be assigned before any of the setup helpers run, or reading it throws.
     */
    lateinit var mSceneAction: SceneAction

    private lateinit var mSceneSpinner: Spinner
    private lateinit var mActionSpinner: Spinner
    private lateinit var mExtraAttributeSpinner: Spinner
    private lateinit var mAlarmSpinner: Spinner

    private lateinit var mAlarmSpinnerBlock: View

    private var mBrightnessSeekLastPos: Int = 0
    private lateinit var mBrightnessSeekbar: SeekBar
    private lateinit var mBrightnessTextView: TextView

    private lateinit var mTimePicker: TimePicker

    private fun initSceneSpinner() {
        val scenelist = mutableListOf<String>()
        for (scene in ScenesCenter.instace.scenes) {
            scenelist.add(scene.mName)
        }
        // With no scenes, no adapter is set and nothing is selected.
        if (!scenelist.isNullOrEmpty()) {
            val spinner_strings = scenelist.toTypedArray()
            val spinnerArrayAdapter =
                ArrayAdapter<String>(context, R.layout.spinner_text, spinner_strings)
            spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mSceneSpinner.adapter = spinnerArrayAdapter

            // An empty action, a blank scene number or a scene that no longer exists all select
            // the first scene.
            if (!mSceneAction.mEmptyAction && mSceneAction.mActionResult.sceneNo != "") {
                val scene = ScenesCenter.instace.scenes.find {
                    // The stored scene number is brought to five digits before matching, because
                    // it is compared against mNo.
                    it.mNo == mSceneAction.mActionResult.sceneNo.toFiveDigitSceneNumber()
                }
                if (scene != null)
                    // Spinner positions match the order of ScenesCenter.instace.scenes because the
                    // labels were built from that same list above.
                    mSceneSpinner.setSelection(ScenesCenter.instace.scenes.indexOf(scene))
                else
                    mSceneSpinner.setSelection(0)
            } else
                mSceneSpinner.setSelection(0)
        }
    }

    private fun setAlarmSpinner(deviceType: String) {
        // The block is made visible for every device type, including types whose branch below sets
        // no choices.
        mAlarmSpinnerBlock.visibility = View.VISIBLE

        when (deviceType) {
            "device_type.temperature_sensor",
            "device_type.radiator",
            "device_type.thermostat",
            "device_type.taiseia_hvac" -> {
                var spinner_strings: Array<String>? = null
                spinner_strings = arrayOf(
                    getString(R.string.v2_cid_1158),
                    getString(R.string.v2_cid_1159)
                )
                val flavorInstance = FlavorFactory.getFlavorInstance()
                // The Secom flavor swaps only the labels. Positions stay the same, so the
                // code-to-position mapping below still holds.
                if (flavorInstance.isRuleTriggerAlarm_Secom())
                    spinner_strings = arrayOf(
                        getString(R.string.v2_cid_1173),
                        getString(R.string.v2_cid_1174)
                    )
                val spinnerArrayAdapter =
                    ArrayAdapter<String>(context, R.layout.spinner_text, spinner_strings)
                spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mAlarmSpinner.adapter = spinnerArrayAdapter
                // Alarm codes map to fixed positions, TSH to 0 and TSL to 1. Any other code
                // selects 0.
                when (mSceneAction.mActionResult.alarm) {
                    "TSH" -> mAlarmSpinner.setSelection(0)
                    "TSL" -> mAlarmSpinner.setSelection(1)
                    else -> mAlarmSpinner.setSelection(0)
                }
            }
            "device_type.lmht",
            "device_type.room_sensor",
            "device_type.aqs" -> {
                var spinner_strings: Array<String>? = null
                spinner_strings = arrayOf(
                    getString(R.string.v2_cid_1158),
                    getString(R.string.v2_cid_1159),
                    getString(R.string.v2_cid_1171),
                    getString(R.string.v2_cid_1172)
                )
                val flavorInstance = FlavorFactory.getFlavorInstance()
                if (flavorInstance.isRuleTriggerAlarm_Secom())
                    // Only the first two labels change for Secom. HMH and HML keep positions 2 and
                    // 3.
                    spinner_strings = arrayOf(
                        getString(R.string.v2_cid_1173),
                        getString(R.string.v2_cid_1174),
                        getString(R.string.v2_cid_1171),
                        getString(R.string.v2_cid_1172)
                    )
                val spinnerArrayAdapter =
                    ArrayAdapter<String>(context, R.layout.spinner_text, spinner_strings)
                spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mAlarmSpinner.adapter = spinnerArrayAdapter
                when (mSceneAction.mActionResult.alarm) {
                    "TSH" -> mAlarmSpinner.setSelection(0)
                    "TSL" -> mAlarmSpinner.setSelection(1)
                    "HMH" -> mAlarmSpinner.setSelection(2)
                    "HML" -> mAlarmSpinner.setSelection(3)
                    else -> mAlarmSpinner.setSelection(0)
                }
            }
            "device_type.power_meter",
            "device_type.power_switch_meter",
            "device_type.dimmer_meter" -> {
                var spinner_strings: Array<String>? = null
                spinner_strings = arrayOf(getString(R.string.v2_cid_1170))
                val spinnerArrayAdapter =
                    ArrayAdapter<String>(context, R.layout.spinner_text, spinner_strings)
                spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mAlarmSpinner.adapter = spinnerArrayAdapter
                // Meter types offer a single alarm choice, so it is always selected.
                mAlarmSpinner.setSelection(0)
            }
            else -> {
                // Other device types have no alarm choices
            }
        }
    }

    private fun setExtraSpinnerWithSwitchOnPeriods() {
        // The count comes from the unit array. periods_numbs must have at least as many entries,
        // since each label joins the number and the unit at the same index.
        val numnerSize = resources.getStringArray(R.array.action_switch_on_periods).size
        var spinner_strings =
            Array(numnerSize) { "${resources.getIntArray(R.array.periods_numbs)[it]} ${resources.getStringArray(R.array.action_switch_on_periods)[it]}" }
        var spinnerArrayAdapter =
            ArrayAdapter<String>(context, R.layout.spinner_text, spinner_strings)
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mExtraAttributeSpinner.adapter = spinnerArrayAdapter

        if (!mSceneAction.mEmptyAction) {
            val switchOnTime = mSceneAction.mActionResult.switchOnTime
            val blinkforTime = mSceneAction.mActionResult.blinkForTime

            if (switchOnTime != "")
                mExtraAttributeSpinner.setSelection(getSwitchOnTimeIndex(switchOnTime))

            // If both times are set, the blink time wins because it is applied last.
            if (blinkforTime != "")
                mExtraAttributeSpinner.setSelection(getBinkForTime(blinkforTime))

            val brightness = mSceneAction.mActionResult.hueBrightnessLevel.toIntOrNull()
            if (brightness != null) {
                // The seek bar works in steps of ten percent. For example, a level of 75 gives
                // progress 7 (integer division), while the label still shows "75%".
                mBrightnessSeekbar.progress = brightness / 10
                mBrightnessSeekLastPos = mBrightnessSeekbar.progress
                mBrightnessTextView.text =
                    "${mSceneAction.mActionResult.hueBrightnessLevel}%"
            }
        } else {
            // An empty action starts on the first period and leaves the brightness controls
            // untouched.
            mExtraAttributeSpinner.setSelection(0)
        }
    }

    private fun setExtraSpinnerWithSwitchUntilPeriods() {
        mTimePicker.visibility = View.VISIBLE
        // The 24-hour view matches the HHmm form of the stored time.
        mTimePicker.setIs24HourView(true)
        if (mSceneAction.mActionResult != null) {
            if (mSceneAction.mActionResult.switchOnUntilTime != "") {
                // Stored as HHmm
                val time: String = mSceneAction.mActionResult.switchOnUntilTime
                // Expects exactly four digits as HHmm. For example, "0930" gives minute 30 and
                // hour 9.
                mTimePicker.setMinute(Integer.parseInt(time.substring(2)))
                mTimePicker.setHour(Integer.parseInt(time.substring(0, 2)))
            }
        }

        mTimePicker.setOnTimeChangedListener { _, _, _ -> }
    }

    private fun setExtraSpinnerWithUPICButtons(type: ArrayList<Char>, actionindex: Int) {
        val int_index: Int = mActionSpinner.selectedItemPosition
        val flavorInstance = FlavorFactory.getFlavorInstance()
        var array_int: Int = R.array.action_upic_appliance_tv_setopbox_buttons
        // Under the Secom UPIC flavor, the button list is chosen by action position instead of by
        // the type letter.
        if (flavorInstance.isSecomUPIC()) {
            if (int_index == UPIC_APPLIANCE1_INDEX || int_index == UPIC_APPLIANCE4_INDEX) {
                array_int =
                    R.array.action_upic_appliance_tv_setopbox_buttons_secom
            } else if (int_index == UPIC_APPLIANCE3_INDEX) {
                array_int =
                    R.array.action_upic_appliance_audioplayer_buttons_secom
            } else if (int_index == UPIC_APPLIANCE2_INDEX) {
                array_int =
                    R.array.action_upic_appliance_ac_buttons_secom
            } else if (int_index == UPIC_APPLIANCE5_INDEX) {
                array_int =
                    R.array.action_upic_appliance_ac_fan_buttons_secom
            } else {
                array_int = UPIC_APPLIANCE1_INDEX
            }
        } else {
            // type must hold one letter per action spinner position, or this index throws. A and B
            // share the TV/set-top box buttons, and unknown letters fall back to them.
            when (type[int_index]) {
                'A' -> {
                    array_int = R.array.action_upic_appliance_tv_setopbox_buttons
                }
                'B' -> {
                    array_int = R.array.action_upic_appliance_tv_setopbox_buttons
                }
                'C' -> {
                    array_int = R.array.action_upic_appliance_audioplayer_buttons
                }
                'D' -> {
                    array_int = R.array.action_upic_appliance_ac_buttons
                }
                'E' -> {
                    array_int = R.array.action_upic_appliance_ac_fan_buttons
                }
                else -> {
                    array_int = R.array.action_upic_appliance_tv_setopbox_buttons
                }
            }
        }
        // Builds the adapter directly from the chosen string-array resource.
        val adapter = ArrayAdapter.createFromResource(
            context,
            array_int,
            R.layout.spinner_text
        )
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)

        mExtraAttributeSpinner.adapter = adapter

        if (!mSceneAction.mEmptyAction) {
            // The saved button index belongs to the action at actionindex. For any other action it
            // would point into a different button list, so the first button is chosen instead.
            if (mActionSpinner.selectedItemPosition == actionindex) {
                mExtraAttributeSpinner.setSelection(mSceneAction.mActionResult.upicApplianceButtonIndex)
            } else
                mExtraAttributeSpinner.setSelection(0)
        } else {
            mExtraAttributeSpinner.setSelection(0)
        }
    }

    companion object {
        private const val UPIC_APPLIANCE1_INDEX: Int = 0
        private const val UPIC_APPLIANCE2_INDEX: Int = 0
        private const val UPIC_APPLIANCE3_INDEX: Int = 0
        private const val UPIC_APPLIANCE4_INDEX: Int = 0
        private const val UPIC_APPLIANCE5_INDEX: Int = 0
    }
}
