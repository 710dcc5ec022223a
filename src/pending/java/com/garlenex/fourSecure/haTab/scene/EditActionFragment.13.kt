package com.garlenex.fourSecure.haTab.scene

import android.graphics.Color
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TimePicker
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.SceneAction

class EditActionFragment : CommandFragment() {
    companion object {
        /**
         * These are positions in the action spinner and are compared with selectedItemPosition, so
         * each must match the order of that spinner's entries for the device type in use.
         */
        private val ACTION_SWITCH_OFF_INDEX: Int
        private val ACTION_SWITCH_ON_UNTIL_INDEX: Int
        private val ACTION_SWITCH_ON_FOR_INDEX: Int
        private val ACTION_SWITCH_ON_INDEX: Int
        private val ACTION_TOGGLE_INDEX: Int
        private val ACTION_HUE_BLINK_FOR_INDEX: Int
        private val ACTION_HUE_CONTROL_INDEX: Int
        private val ACTION_PRESET_CONTROL_INDEX: Int
        private val ACTION_WHITES_CONTROL_INDEX: Int

        private val THERMOSTAT_LOWER_BOUND_F_COOL: Int
        private val THERMOSTAT_LOWER_BOUND_F_HEAT: Int

        private val RADIATOR_LOWER_BOUND_F: Int

        //Door lock constants
        private val ACTION_DOOR_LOCK_INDEX: Int
        private val ACTION_DOOR_UNLOCK_INDEX: Int

        //HVAC constants
        private val ACTION_TAISEIA_OFF_INDEX: Int

        private val ACTION_THERMO_OFF_INDEX: Int

        //Shutter constants
        private val ACTION_SHUTTER_ON_INDEX: Int
        private val ACTION_SHUTTER_OFF_INDEX: Int
    }

    lateinit var mSceneAction: SceneAction
    private lateinit var mActionSpinner: Spinner
    private lateinit var mExtraAttributeSpinner: Spinner
    private lateinit var mTimePicker: TimePicker
    private lateinit var mBrightnessSeekbar: SeekBar
    private lateinit var mThermoHeatTempSeekbar: SeekBar
    private lateinit var mThermoCoolTempSeekbar: SeekBar
    private lateinit var mThermo15HeatTempSeekbar: SeekBar
    private lateinit var mThermo15CoolTempSeekbar: SeekBar
    private lateinit var mTaiseiaTempSeekbar: SeekBar
    private lateinit var mPresetColor8: Button
    private lateinit var mPresetColor9: Button

    private var mDevice: Device? = null
    /**
     * Zero is treated as no colour chosen; any non-zero value is read as an ARGB colour by
     * Color.colorToHSV.
     */
    private var mLastColor: Int = 0
    private var mThermoCurMode: Int = 0
    private var mThermo15CurMode: Int = 0
    private var mTaiseiaCurMode: Int = 0
    private var mTaiseiaFanSpeed: Int = 0
    /**
     * Selects the Fahrenheit bounds and conversion for every thermostat and radiator setpoint;
     * when false, fixed Celsius offsets are used.
     */
    private val mIsTemperatureF: Boolean
    private lateinit var mLastColorRGB: IntArray


    // Builds the action command parameters for the given device type from the current control values.
    private fun actionSelectedByType(type: String): String {
        if (type == "device_type.power_switch_sensor" || type == "device_type.power_switch_meter" || type == "device_type.dido50" || type == "device_type.dio52_do" || type == "device_type.vcm") {
            when {
                // dio52_do matches fixed action positions 0 to 3 (toggle, on, on for, off) instead
                // of the ACTION_* constants, so its spinner order is independent of theirs.
                type == "device_type.dio52_do" -> when {
                    mActionSpinner.selectedItemPosition == 0 -> return "&sw=toggle"
                    mActionSpinner.selectedItemPosition == 1 -> return "&sw=on"
                    mActionSpinner.selectedItemPosition == 2 -> when {
                        mExtraAttributeSpinner.selectedItemPosition == 0 -> return "&sw=on&pd=:5"
                        mExtraAttributeSpinner.selectedItemPosition == 1 -> return "&sw=on&pd=:10"
                        mExtraAttributeSpinner.selectedItemPosition == 2 -> return "&sw=on&pd=:20"
                        mExtraAttributeSpinner.selectedItemPosition == 3 -> return "&sw=on&pd=:30"
                        mExtraAttributeSpinner.selectedItemPosition == 4 -> return "&sw=on&pd=:40"
                        mExtraAttributeSpinner.selectedItemPosition == 5 -> return "&sw=on&pd=:50"
                        mExtraAttributeSpinner.selectedItemPosition == 6 -> return "&sw=on&pd=:60"
                        mExtraAttributeSpinner.selectedItemPosition == 7 -> return "&sw=on&pd=:70"
                        mExtraAttributeSpinner.selectedItemPosition == 8 -> return "&sw=on&pd=:80"
                        mExtraAttributeSpinner.selectedItemPosition == 9 -> return "&sw=on&pd=:90"
                        mExtraAttributeSpinner.selectedItemPosition == 10 -> return "&sw=on&pd=:100"
                        mExtraAttributeSpinner.selectedItemPosition == 11 -> return "&sw=on&pd=2"
                        mExtraAttributeSpinner.selectedItemPosition == 12 -> return "&sw=on&pd=3"
                        mExtraAttributeSpinner.selectedItemPosition == 13 -> return "&sw=on&pd=4"
                        mExtraAttributeSpinner.selectedItemPosition == 14 -> return "&sw=on&pd=5"
                        mExtraAttributeSpinner.selectedItemPosition == 15 -> return "&sw=on&pd=10"
                        mExtraAttributeSpinner.selectedItemPosition == 16 -> return "&sw=on&pd=15"
                        mExtraAttributeSpinner.selectedItemPosition == 17 -> return "&sw=on&pd=20"
                        mExtraAttributeSpinner.selectedItemPosition == 18 -> return "&sw=on&pd=25"
                        mExtraAttributeSpinner.selectedItemPosition == 19 -> return "&sw=on&pd=30"
                        else -> return ""
                    }
                    mActionSpinner.selectedItemPosition == 3 -> return "&sw=off"
                    else -> return ""
                }
                else -> when {
                    mActionSpinner.selectedItemPosition == ACTION_TOGGLE_INDEX -> return "&sw=toggle"
                    mActionSpinner.selectedItemPosition == ACTION_SWITCH_ON_INDEX -> return "&sw=on"
                    mActionSpinner.selectedItemPosition == ACTION_SWITCH_ON_FOR_INDEX -> when {
                        // Extra spinner positions 0 to 10 map to the ":"-prefixed period values
                        // and positions 11 to 19 map to plain numbers. Any other position yields
                        // "", so the period list and this table must stay in the same order.
                        mExtraAttributeSpinner.selectedItemPosition == 0 -> return "&sw=on&pd=:5"
                        mExtraAttributeSpinner.selectedItemPosition == 1 -> return "&sw=on&pd=:10"
                        mExtraAttributeSpinner.selectedItemPosition == 2 -> return "&sw=on&pd=:20"
                        mExtraAttributeSpinner.selectedItemPosition == 3 -> return "&sw=on&pd=:30"
                        mExtraAttributeSpinner.selectedItemPosition == 4 -> return "&sw=on&pd=:40"
                        mExtraAttributeSpinner.selectedItemPosition == 5 -> return "&sw=on&pd=:50"
                        mExtraAttributeSpinner.selectedItemPosition == 6 -> return "&sw=on&pd=:60"
                        mExtraAttributeSpinner.selectedItemPosition == 7 -> return "&sw=on&pd=:70"
                        mExtraAttributeSpinner.selectedItemPosition == 8 -> return "&sw=on&pd=:80"
                        mExtraAttributeSpinner.selectedItemPosition == 9 -> return "&sw=on&pd=:90"
                        mExtraAttributeSpinner.selectedItemPosition == 10 -> return "&sw=on&pd=:100"
                        mExtraAttributeSpinner.selectedItemPosition == 11 -> return "&sw=on&pd=2"
                        mExtraAttributeSpinner.selectedItemPosition == 12 -> return "&sw=on&pd=3"
                        mExtraAttributeSpinner.selectedItemPosition == 13 -> return "&sw=on&pd=4"
                        mExtraAttributeSpinner.selectedItemPosition == 14 -> return "&sw=on&pd=5"
                        mExtraAttributeSpinner.selectedItemPosition == 15 -> return "&sw=on&pd=10"
                        mExtraAttributeSpinner.selectedItemPosition == 16 -> return "&sw=on&pd=15"
                        mExtraAttributeSpinner.selectedItemPosition == 17 -> return "&sw=on&pd=20"
                        mExtraAttributeSpinner.selectedItemPosition == 18 -> return "&sw=on&pd=25"
                        mExtraAttributeSpinner.selectedItemPosition == 19 -> return "&sw=on&pd=30"
                        else -> return ""
                    }
                    mActionSpinner.selectedItemPosition == ACTION_SWITCH_ON_UNTIL_INDEX -> {
                        val periodsArray = resources
                                .getStringArray(R.array.internal_action_switch_until_periods)
                        // The until time is built from the hour followed by the minute, each
                        // passed through timeFix and then concatenated.
                        return "&sw=on&ut=" + timeFix(mTimePicker!!.hour) + timeFix(mTimePicker!!.minute)
                    }
                    mActionSpinner.selectedItemPosition == ACTION_SWITCH_OFF_INDEX -> return "&sw=off"
                    else -> return ""
                }
            }
        } else if (type == "device_type.dimmer" || type == "device_type.dimmer_meter") {
            // Brightness is the seekbar progress times 10, so progress 7 sends 70. The same value
            // stands in for "on" in the switch-on, on-for and on-until commands.
            val brightness = mBrightnessSeekbar!!.progress * 10
            when {
                mActionSpinner.selectedItemPosition == ACTION_TOGGLE_INDEX -> return "&sw=toggle"
                mActionSpinner.selectedItemPosition == ACTION_SWITCH_ON_INDEX -> return "&sw=$brightness"
                mActionSpinner.selectedItemPosition == ACTION_SWITCH_ON_FOR_INDEX -> when {
                    mExtraAttributeSpinner.selectedItemPosition == 0 -> return "&sw=$brightness&pd=:5"
                    mExtraAttributeSpinner.selectedItemPosition == 1 -> return "&sw=$brightness&pd=:10"
                    mExtraAttributeSpinner.selectedItemPosition == 2 -> return "&sw=$brightness&pd=:20"
                    mExtraAttributeSpinner.selectedItemPosition == 3 -> return "&sw=$brightness&pd=:30"
                    mExtraAttributeSpinner.selectedItemPosition == 4 -> return "&sw=$brightness&pd=:40"
                    mExtraAttributeSpinner.selectedItemPosition == 5 -> return "&sw=$brightness&pd=:50"
                    mExtraAttributeSpinner.selectedItemPosition == 6 -> return "&sw=$brightness&pd=:60"
                    mExtraAttributeSpinner.selectedItemPosition == 7 -> return "&sw=$brightness&pd=:70"
                    mExtraAttributeSpinner.selectedItemPosition == 8 -> return "&sw=$brightness&pd=:80"
                    mExtraAttributeSpinner.selectedItemPosition == 9 -> return "&sw=$brightness&pd=:90"
                    mExtraAttributeSpinner.selectedItemPosition == 10 -> return "&sw=$brightness&pd=:100"
                    mExtraAttributeSpinner.selectedItemPosition == 11 -> return "&sw=$brightness&pd=2"
                    mExtraAttributeSpinner.selectedItemPosition == 12 -> return "&sw=$brightness&pd=3"
                    mExtraAttributeSpinner.selectedItemPosition == 13 -> return "&sw=$brightness&pd=4"
                    mExtraAttributeSpinner.selectedItemPosition == 14 -> return "&sw=$brightness&pd=5"
                    mExtraAttributeSpinner.selectedItemPosition == 15 -> return "&sw=$brightness&pd=10"
                    mExtraAttributeSpinner.selectedItemPosition == 16 -> return "&sw=$brightness&pd=15"
                    mExtraAttributeSpinner.selectedItemPosition == 17 -> return "&sw=$brightness&pd=20"
                    mExtraAttributeSpinner.selectedItemPosition == 18 -> return "&sw=$brightness&pd=25"
                    mExtraAttributeSpinner.selectedItemPosition == 19 -> return "&sw=$brightness&pd=30"
                    else -> return ""
                }
                mActionSpinner.selectedItemPosition == ACTION_SWITCH_ON_UNTIL_INDEX -> {
                    val periodsArray = resources
                            .getStringArray(R.array.internal_action_switch_until_periods)
                    return "&sw=$brightness&ut=" + timeFix(mTimePicker!!.hour) + timeFix(mTimePicker!!.minute)
                }
                mActionSpinner.selectedItemPosition == ACTION_SWITCH_OFF_INDEX -> return "&sw=off"
                else -> return ""
            }
        } else if (type == "device_type.hue") {
            val brightness = mBrightnessSeekbar!!.progress * 10
            when {
                mActionSpinner.selectedItemPosition == ACTION_TOGGLE_INDEX -> return "&sw=toggle"
                mActionSpinner.selectedItemPosition == ACTION_SWITCH_ON_INDEX -> return "&sw=$brightness"
                mActionSpinner.selectedItemPosition == ACTION_SWITCH_ON_FOR_INDEX -> when {
                    mExtraAttributeSpinner.selectedItemPosition == 0 -> return "&sw=$brightness&pd=:5"
                    mExtraAttributeSpinner.selectedItemPosition == 1 -> return "&sw=$brightness&pd=:10"
                    mExtraAttributeSpinner.selectedItemPosition == 2 -> return "&sw=$brightness&pd=:20"
                    mExtraAttributeSpinner.selectedItemPosition == 3 -> return "&sw=$brightness&pd=:30"
                    mExtraAttributeSpinner.selectedItemPosition == 4 -> return "&sw=$brightness&pd=:40"
                    mExtraAttributeSpinner.selectedItemPosition == 5 -> return "&sw=$brightness&pd=:50"
                    mExtraAttributeSpinner.selectedItemPosition == 6 -> return "&sw=$brightness&pd=:60"
                    mExtraAttributeSpinner.selectedItemPosition == 7 -> return "&sw=$brightness&pd=:70"
                    mExtraAttributeSpinner.selectedItemPosition == 8 -> return "&sw=$brightness&pd=:80"
                    mExtraAttributeSpinner.selectedItemPosition == 9 -> return "&sw=$brightness&pd=:90"
                    mExtraAttributeSpinner.selectedItemPosition == 10 -> return "&sw=$brightness&pd=:100"
                    mExtraAttributeSpinner.selectedItemPosition == 11 -> return "&sw=$brightness&pd=2"
                    mExtraAttributeSpinner.selectedItemPosition == 12 -> return "&sw=$brightness&pd=3"
                    mExtraAttributeSpinner.selectedItemPosition == 13 -> return "&sw=$brightness&pd=4"
                    mExtraAttributeSpinner.selectedItemPosition == 14 -> return "&sw=$brightness&pd=5"
                    mExtraAttributeSpinner.selectedItemPosition == 15 -> return "&sw=$brightness&pd=10"
                    mExtraAttributeSpinner.selectedItemPosition == 16 -> return "&sw=$brightness&pd=15"
                    mExtraAttributeSpinner.selectedItemPosition == 17 -> return "&sw=$brightness&pd=20"
                    mExtraAttributeSpinner.selectedItemPosition == 18 -> return "&sw=$brightness&pd=25"
                    mExtraAttributeSpinner.selectedItemPosition == 19 -> return "&sw=$brightness&pd=30"
                    else -> return ""
                }
                mActionSpinner.selectedItemPosition == ACTION_SWITCH_ON_UNTIL_INDEX -> {
                    val periodsArray = resources
                            .getStringArray(R.array.internal_action_switch_until_periods)
                    return "&sw=$brightness&ut=" + timeFix(mTimePicker!!.hour) + timeFix(mTimePicker!!.minute)
                }
                mActionSpinner.selectedItemPosition == ACTION_SWITCH_OFF_INDEX -> return "&sw=off"
                mActionSpinner.selectedItemPosition == ACTION_HUE_BLINK_FOR_INDEX -> {
                    val periods_numb = resources.getIntArray(R.array.blink_periods_numbs)
                    // The extra spinner position indexes blink_periods_numbs directly, so the
                    // spinner must never offer more entries than that array holds, or the lookup
                    // throws.
                    return "&identify=" + periods_numb[mExtraAttributeSpinner
                            .selectedItemPosition]
                }
                mActionSpinner.selectedItemPosition == ACTION_HUE_CONTROL_INDEX || mActionSpinner.selectedItemPosition == ACTION_PRESET_CONTROL_INDEX -> {
                    var hue = 0
                    var sat = 0
                    var pickedWhiteTemp = false
                    var pickedWhiteTempValue = 0.0
                    // A zero mLastColor is treated as no colour having been picked, so the white
                    // temperature path with the 2700 K default is used instead of hue and
                    // saturation.
                    if (mLastColor == 0) {
                        pickedWhiteTemp = true
                    } else {
                        val hsv = FloatArray(3)
                        Color.colorToHSV(mLastColor, hsv)
                        // Hue (0 to 360 degrees) and saturation (0 to 1) are both scaled to 0..254
                        // and truncated. A hue of 180 degrees and saturation of 0.5 both give 127.
                        sat = (hsv[1] * 254).toInt()
                        hue = (hsv[0] / 360 * 254).toInt()
                    }

                    // Preset buttons 8 and 9 are handled as white temperatures: their RGB is
                    // turned into a colour temperature rather than sent as hue and saturation.
                    if (mPresetColor8!!.isSelected || mPresetColor9!!.isSelected || pickedWhiteTemp) {
                        if (pickedWhiteTemp) {
                            pickedWhiteTempValue = 2700.0
                        } else {
                            pickedWhiteTempValue = UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1],
                                    mLastColorRGB[2])
                        }
                        // Converts kelvin to the reciprocal scale by dividing one million and
                        // rounding: 2700 K gives 1000000/2700 = 370.37, which is sent as 370.
                        pickedWhiteTempValue = Math.round(Math.pow(10.0, 6.0) / pickedWhiteTempValue).toDouble()

                        // SXML version 2 separates fields with '.', and every other version uses
                        // ','. This split is repeated for every hue and thermostat command below.
                        return if (GlobalInfo.sXML_Version == 2) {
                            "&hue=ctemp." + pickedWhiteTempValue.toInt()
                        } else {
                            "&hue=ctemp," + pickedWhiteTempValue.toInt()
                        }
                    } else {
                        return if (GlobalInfo.sXML_Version == 2) {
                            "&hue=$hue.$sat"
                        } else {
                            "&hue=$hue,$sat"
                        }
                    }
                }
                mActionSpinner.selectedItemPosition == ACTION_WHITES_CONTROL_INDEX -> {
                    var whiteTempValue = 0
                    if (mLastColor == 0) {
                        // When no colour was picked, the level already stored on the action is
                        // reused. It must be a decimal integer, because Integer.valueOf throws on
                        // anything else. An empty stored value falls back to the 2700 K default,
                        // which gives 370.
                        if (mSceneAction!!.mActionResult.hueSaturationLevel != "") {
                            whiteTempValue = Integer.valueOf(mSceneAction!!.mActionResult.hueSaturationLevel)
                        } else {
                            whiteTempValue = Math.round(Math.pow(10.0, 6.0) / 2700).toInt()
                        }
                    } else {
                        whiteTempValue = Math.round(Math.pow(10.0,
                                6.0) / UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1], mLastColorRGB[2])).toInt()
                    }

                    return if (GlobalInfo.sXML_Version == 2) {
                        "&hue=ctemp.$whiteTempValue"
                    } else {
                        "&hue=ctemp,$whiteTempValue"
                    }
                }
                else -> return ""
            }
        } else if (type == "device_type.upic") {
            // Packs both spinner positions into one number: the action position plus one times 16,
            // plus the extra position plus one. Action 0 with extra 2 gives 1*16+3 = 19. The pair
            // can be read back only while the extra position stays between 0 and 14.
            return "&upic=" +
                    ((mActionSpinner.selectedItemPosition+1)*16+(mExtraAttributeSpinner.selectedItemPosition+1)).toString()
        } else if (type == "device_type.door_lock") {
            when {
                mActionSpinner.selectedItemPosition == ACTION_DOOR_LOCK_INDEX -> return "&sw=on"
                mActionSpinner.selectedItemPosition == ACTION_DOOR_UNLOCK_INDEX -> return "&sw=off"
                else -> return ""
            }
        } else if (type == "device_type.window_covering") {
            when {
                // Window coverings take plain on and off, while shutters below send a position for
                // the on action.
                mActionSpinner.selectedItemPosition == ACTION_SHUTTER_ON_INDEX -> return "&sw=on"
                mActionSpinner.selectedItemPosition == ACTION_SHUTTER_OFF_INDEX -> return "&sw=off"
                else -> return ""
            }
        } else if (type == "device_type.shutter") {
            // The shutter position uses the same times-10 scaling, so progress 5 sends 50.
            val value = mBrightnessSeekbar.progress * 10
            when {
                mActionSpinner.selectedItemPosition == ACTION_SHUTTER_ON_INDEX -> return "&sw=$value"
                mActionSpinner.selectedItemPosition == ACTION_SHUTTER_OFF_INDEX -> return "&sw=off"
                else -> return ""
            }
        } else if (type == "device_type.taiseia_hvac") {
            // Off is sent as a fixed command before the seekbar and mode are read.
            if (mActionSpinner.selectedItemPosition == ACTION_TAISEIA_OFF_INDEX)
                return "&saanet=01800000"
            var actionMode: String
            // The Taiseia setpoint is sent in hexadecimal with an offset of 16, so progress 10
            // becomes 26, which is "1a"; lower-case digits come from Int.toString(16).
            val temperature = (mTaiseiaTempSeekbar.progress + 16).toString(16)
            // One zero is prepended to the hex fan speed, so it yields exactly two digits only
            // while mTaiseiaFanSpeed stays between 0 and 15. For example, 3 becomes "03".
            val fanspeed = "0" + mTaiseiaFanSpeed.toString(16)
            // Modes 2 and 3 send no temperature field; any mode outside 0 to 4 returns "".
            when (mTaiseiaCurMode) {
                0 ->
                    actionMode = "&saanet=01800001,01810000,018200$fanspeed,018300$temperature"
                1 ->
                    actionMode = "&saanet=01800001,01810001,018200$fanspeed,018300$temperature"
                2 ->
                    actionMode = "&saanet=01800001,01810002,018200$fanspeed"
                3 ->
                    actionMode = "&saanet=01800001,01810003,018200$fanspeed"
                4 ->
                    actionMode = "&saanet=01800001,01810004,018200$fanspeed,018300$temperature"
                else -> actionMode = ""
            }
            return actionMode
        } else if (type == "device_type.thermostat") {
            var actionMode: String

            // Type ID "100" takes the 1.5 thermostat path. This path does not check
            // ACTION_THERMO_OFF_INDEX, and only mode 0 (cooling) and mode 1 (heating) produce a
            // command; any other mode returns "".
            if (mDevice!!.typeID == "100") {
                // 1.5 Thermostat
                val heatpointFh =
                        if (mThermo15CurMode == 0) ""
                        else if (mIsTemperatureF) ThermostatController.mapRadiatorValuetoCelsius(
                                (mThermo15HeatTempSeekbar!!.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100).toString()
                        else ((mThermo15HeatTempSeekbar!!.progress + 9) * 100).toString()

                val coolpointFh =
                        if (mThermo15CurMode == 0) if (mIsTemperatureF) ThermostatController.mapRadiatorValuetoCelsius(
                                (mThermo15CoolTempSeekbar!!.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100).toString()
                        else ((mThermo15CoolTempSeekbar!!.progress + 11) * 100).toString()
                        else ""

                if (GlobalInfo.sXML_Version == 2) {
                    actionMode = when (mThermo15CurMode) {
                        0//cooling
                        -> "&tmst=3.x.$coolpointFh.x.x.x"
                        1 //heating
                        -> "&tmst=4.$heatpointFh.x.x.x.x"
                        else -> ""
                    }

                } else {
                    actionMode = when (mThermo15CurMode) {
                        0//cooling
                        -> "&tmst=3,x,$coolpointFh,x,x,x"
                        1 //heating
                        -> "&tmst=4,$heatpointFh,x,x,x,x"
                        else -> ""
                    }
                }

                return actionMode
            } else if (GlobalInfo.sXML_Version == 2) {
                when {
                    // Off returns before any seekbar is read, so the setpoints play no part in an
                    // off command.
                    mActionSpinner.selectedItemPosition == ACTION_THERMO_OFF_INDEX ->
                        // OFF
                        return "&tmst=0.x.x.x.x.x"
                }
                // temp1 is the cool setpoint and is left empty in mode 2; temp2 is the heat
                // setpoint and is left empty in mode 1. Mode 0 sends heat then cool with leading
                // field 1, and mode 3 sends both with leading field 240.
                val temp1 = if (mThermoCurMode != 2) {
                    // In Fahrenheit the seekbar value plus the lower bound, times 100, is passed
                    // through ThermostatController.mapRadiatorValuetoCelsius. In Celsius the fixed
                    // offsets 11 for cool and 9 for heat are used instead.
                    if (mIsTemperatureF) ThermostatController.mapRadiatorValuetoCelsius(
                            (mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100).toString()
                    else ((mThermoCoolTempSeekbar.progress + 11) * 100).toString()
                } else ""
                val temp2 = if (mThermoCurMode != 1) {
                    if (mIsTemperatureF) ThermostatController.mapRadiatorValuetoCelsius(
                            (mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100).toString()
                    else ((mThermoHeatTempSeekbar.progress + 9) * 100).toString()
                } else ""
                return when (mThermoCurMode) {
                    0 -> "&tmst=1.$temp2.$temp1.x.x.x"
                    1 -> "&tmst=3.x.$temp1.x.x.x"
                    2 -> "&tmst=4.$temp2.x.x.x.x"
                    3 -> "&tmst=240.$temp2.$temp1.x.x.x"
                    else -> ""
                }
            } else {
                when {
                    mActionSpinner.selectedItemPosition == ACTION_THERMO_OFF_INDEX ->
                        // OFF
                        return "&tmst=0,x,x,x,x,x"
                }

                val temp1 = if (mThermoCurMode != 2) {
                    if (mIsTemperatureF) ThermostatController.mapRadiatorValuetoCelsius(
                            (mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100).toString()
                    else ((mThermoCoolTempSeekbar.progress + 11) * 100).toString()
                } else ""
                val temp2 = if (mThermoCurMode != 1) {
                    if (mIsTemperatureF) ThermostatController.mapRadiatorValuetoCelsius(
                            (mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100).toString()
                    else ((mThermoHeatTempSeekbar.progress + 9) * 100).toString()
                } else ""

                return when (mThermoCurMode) {
                    0 -> "&tmst=1,$temp2,$temp1,x,x,x"
                    1 -> "&tmst=3,x,$temp1,x,x,x"
                    2 -> "&tmst=4,$temp2,x,x,x,x"
                    3 -> "&tmst=240,$temp2,$temp1,x,x,x"
                    else -> ""
                }
            }
        } else if (type == "device_type.radiator") {
            var actionMode: String

            actionMode = if (GlobalInfo.sXML_Version == 2) {
                when {
                    mActionSpinner.selectedItemPosition == ACTION_THERMO_OFF_INDEX ->
                        // OFF
                        return "&tmst=0.x.x.x.x.x"
                }
                val temp: String
                if (mIsTemperatureF) {
                    // In Fahrenheit the radiator uses RADIATOR_LOWER_BOUND_F as its base, not the
                    // thermostat heat bound; the value times 100 is then mapped by
                    // mapRadiatorValuetoCelsius.
                    val tempInFahren = (RADIATOR_LOWER_BOUND_F + mThermoHeatTempSeekbar.progress).toString()
                    val tempInCels = ThermostatController.mapRadiatorValuetoCelsius(tempInFahren.toInt() * 100).toString()
                    temp = tempInCels// Celsius
                } else {
                    // Radiator Celsius setpoints move in steps of 50 from a base of 500, so
                    // progress 20 gives 500 + 20*50 = 1500.
                    temp = (500 + mThermoHeatTempSeekbar.progress * 50).toString()// Celsius

                }
                "&tmst=4.$temp.x.x.x.x"

            } else {
                when {
                    mActionSpinner.selectedItemPosition == ACTION_THERMO_OFF_INDEX ->
                        // OFF
                        return "&tmst=0,x,x,x,x,x"
                }

                val temp: String
                if (mIsTemperatureF) {
                    val tempInFahren = (RADIATOR_LOWER_BOUND_F + mThermoHeatTempSeekbar.progress).toString()
                    val tempInCels = ThermostatController.mapRadiatorValuetoCelsius(tempInFahren.toInt() * 100).toString()
                    temp = tempInCels// Celsius
                } else {
                    temp = (500 + mThermoHeatTempSeekbar.progress * 50).toString()// Celsius

                }
                "&tmst=4,$temp,x,x,x,x"

            }
            return actionMode
        } else if (type == "device_type.vdp") {
            if (mDevice != null && mDevice!!.isVDP3Cam) {
                // The selection is matched against a localized string, so the comparison follows
                // the current locale's text. Only VDP3Cam devices are handled; any other VDP falls
                // through to the unsupported-type log and returns "".
                return if (mActionSpinner!!.getSelectedItem() == getString(R.string.v2_ha_action_ir_alert_on))
                    "&scmd=pr=1"
                else
                    "&scmd=pr=0"
            }
        }

        // Reached for unknown types and for branches that did not return. The caller always
        // receives "" in that case, never an exception.
        LogUtils.e("climax.4secure", "[EditActionFragment][actionSelectedByType] unsupported type = $type")
        return ""
    }

}
