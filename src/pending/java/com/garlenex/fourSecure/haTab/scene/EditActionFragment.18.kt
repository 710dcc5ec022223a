package com.garlenex.fourSecure.haTab.scene

import android.widget.SeekBar
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import java.util.ArrayList

class EditActionFragment : CommandFragment() {

    private lateinit var mThermo15CoolTempSeekbar: SeekBar
    private lateinit var mThermo15HeatTempSeekbar: SeekBar

    /**
     * Holds the devices behind the spinner entries, in spinner order.
     */
    private lateinit var mCurrentShownDeviceList: ArrayList<Device>

    private fun setupThermo15Data() {
        mThermo15CoolTempSeekbar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            // Runs on every progress change, including ones set from code, since fromUser is
            // ignored. This keeps the label in step when the seekbar is preset.
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // The spinner position indexes straight into this list, so both must hold the same
                // devices in the same order. A position past the end throws.
                val selectedDevice =
                    mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                // Only an exact "F" selects Fahrenheit. Any other or empty format falls through to
                // Celsius.
                if (selectedDevice.tempFormat == "F") {
                    // Cool uses a different Fahrenheit lower bound (52) than heat (48).
                    mThermo15CoolTempText.text = UIHelper.getDegreeWithFahrenheit(
                        seekBar.progress.toString(), resources, THERMOSTAT_LOWER_BOUND_F_COOL
                    )
                } else {
                    // Celsius cool setpoint starts at 11, so progress 0 shows 11 and progress 10
                    // shows 21.
                    mThermo15CoolTempText.text = (seekBar.progress + 11).toString() +
                            resources.getString(R.string.v2_degree_c)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        mThermo15HeatTempSeekbar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // Same lookup as the cool listener: spinner order must match the list order.
                val selectedDevice = mCurrentShownDeviceList[
                        mDeviceSpinner.selectedItemPosition
                ]
                if (selectedDevice.tempFormat == "F") {
                    // Radiators pass their own Fahrenheit lower bound (41) instead of the
                    // thermostat heat bound (48).
                    if (selectedDevice.type == "device_type.radiator") {
                        mThermo15HeatTempText.text = UIHelper.getDegreeWithFahrenheit(
                            seekBar.progress.toString(),
                            resources,
                            RADIATOR_LOWER_BOUND_F
                        )
                    } else {
                        mThermo15HeatTempText.text = UIHelper.getDegreeWithFahrenheit(
                            seekBar.progress.toString(), resources, THERMOSTAT_LOWER_BOUND_F_HEAT
                        )
                    }
                } else if (selectedDevice.type == "device_type.radiator") {
                    // Radiators step in half degrees from 5
                    mThermo15HeatTempText.text = UIHelper.getDegreeWithCurrentMeasurementUnit(
                        selectedDevice, (seekBar.progress.toFloat() / 2 + 5).toString(), resources
                    )
                } else {
                    // Celsius heat setpoint starts at 9, e.g. progress 12 shows 21.
                    mThermo15HeatTempText.text = UIHelper.getDegreeWithCurrentMeasurementUnit(
                        selectedDevice, (seekBar.progress + 9).toString(), resources
                    )
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    // Maps a 0-10 progress level onto the 0-254 saturation range
    private fun mapProgressLevelToSaturationValue(progressLevel: Int): Int {
        // Float division keeps the fraction before scaling, e.g. level 5 gives 5 / 10 * 254 = 127,
        // and level 10 gives 254.
        return (progressLevel / 10f * 254).toInt()
    }

    companion object {
        val DEVICE_ACTION = "device_action_v2123"
        val GROUP_ACTION = "group_action_v2"
        val MODE_CHANGE = "mode_change"
        val ALARM = "alarm_trigger"
        val APPLY_SCENE = "apply_mood_v2"
        val REQUEST_VIDEO = "request_video"
        val REQUEST_VIDEO_ALL = "request_video_all"
        val REQUEST_IMAGE = "request_image"
        val REQUEST_IMAGE_ALL = "request_image_all"
        val REQUEST_IMAGE_NO_FLASH = "request_image_no_flash"
        val REQUEST_IMAGE_ALL_NO_FLASH = "request_image_all_no_flash"
        val DOOR_LOCK_RULE = "door_lock_rule_v2"
        val EXTERNAL_OUTPUT = "external_output"

        val ACTION_DISARM = 0
        val ACTION_SHUTTER_ON_INDEX = 3
        val ACTION_SHUTTER_OFF_INDEX = 4
        val ACTION_TOGGLE_INDEX = 5

        val ACTION_SWITCH_ON_INDEX = 6
        val ACTION_SWITCH_ON_FOR_INDEX = 7
        val ACTION_SWITCH_ON_UNTIL_INDEX = 8
        val ACTION_SWITCH_OFF_INDEX = 9
        val ACTION_HUE_TOGGLE_INDEX = 10
        val ACTION_HUE_SWITCH_ON_INDEX = 11
        val ACTION_HUE_SWITCH_ON_FOR_INDEX = 12
        val ACTION_HUE_SWITCH_ON_UNTIL_INDEX = 13
        val ACTION_HUE_SWITCH_OFF_INDEX = 14
        val ACTION_HUE_BLINK_FOR_INDEX = 15
        val ACTION_HUE_CONTROL_INDEX = 16
        val ACTION_WHITES_CONTROL_INDEX = 17
        val ACTION_PRESET_CONTROL_INDEX = 18

        val UPIC_APPLIANCE1_INDEX = 19
        val UPIC_APPLIANCE2_INDEX = 20
        val UPIC_APPLIANCE3_INDEX = 21
        val UPIC_APPLIANCE4_INDEX = 22
        val UPIC_APPLIANCE5_INDEX = 23
        val UPIC_APPLIANCE_BUTTON1_INDEX = 24

        val ACTION_DOOR_LOCK_INDEX = 28
        val ACTION_DOOR_UNLOCK_INDEX = 29
        val ACTION_TAISEIA_ON_INDEX = 30
        val ACTION_TAISEIA_OFF_INDEX = 31

        val ACTION_THERMO_ON_INDEX = 32
        val ACTION_THERMO_OFF_INDEX = 33

        val ACTION_EXTERNAL_OUTPUT_ON_INDEX = 34
        val ACTION_EXTERNAL_OUTPUT_OFF_INDEX = 35

        val ACTION_IR_ALERT_ON_INDEX = 36
        val ACTION_IR_ALERT_OFF_INDEX = 37

        val RADIATOR_INTERVAL_F = 1
        val RADIATOR_LOWER_BOUND_F = 41

        val THERMOSTAT_INTERVAL_F = 2
        val THERMOSTAT_LOWER_BOUND_F_HEAT = 48
        val THERMOSTAT_LOWER_BOUND_F_COOL = 52

        fun newInstance(): EditActionFragment {
            return EditActionFragment()
        }
    }
}
