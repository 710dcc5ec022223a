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
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.SceneAction
import java.util.ArrayList

/**
 * Builds the query fragment for a scene action from the current spinner, seekbar, time picker and
 * colour selections.
 */
class EditActionFragment: CommandFragment() {
    private lateinit var mTimePicker: TimePicker

    lateinit var mSceneAction: SceneAction

    private lateinit var mThermoHeatTempSeekbar: SeekBar
    private lateinit var mThermoCoolTempSeekbar: SeekBar

    // Builds the action command string for the selected group type.
    private fun actionSelectedByGroupType(groupType: String): String {
        // The command stays empty when no group type or spinner position matches.
        var retCommand: String = ""

        if (groupType == "switch") {

            if (ACTION_TOGGLE_INDEX == mActionSpinner.selectedItemPosition) {
                retCommand = "&sw=toggle"
            }
            else if (ACTION_SWITCH_ON_INDEX == mActionSpinner.selectedItemPosition) {
                retCommand = "&sw=on"
            }
            else if (ACTION_SWITCH_ON_FOR_INDEX == mActionSpinner.selectedItemPosition) {
                when(mExtraAttributeSpinner.selectedItemPosition){

                    // Extra-attribute positions 0–10 send pd values with a leading ':', and
                    // positions 11–19 send plain numbers. The mapping depends on the spinner's
                    // item order. Any other position leaves the command empty.
                    0 -> retCommand = "&sw=on&pd=:5"
                    1 -> retCommand = "&sw=on&pd=:10"
                    2 -> retCommand = "&sw=on&pd=:20"
                    3 -> retCommand = "&sw=on&pd=:30"
                    4 -> retCommand = "&sw=on&pd=:40"
                    5 -> retCommand = "&sw=on&pd=:50"
                    6 -> retCommand = "&sw=on&pd=:60"
                    7 -> retCommand = "&sw=on&pd=:70"
                    8 -> retCommand = "&sw=on&pd=:80"
                    9 -> retCommand = "&sw=on&pd=:90"
                    10 -> retCommand = "&sw=on&pd=:100"

                    11 -> {
                        retCommand = "&sw=on&pd=2"
                    }
                    12 -> {
                        retCommand = "&sw=on&pd=3"
                    }
                    13 -> {
                        retCommand = "&sw=on&pd=4"
                    }
                    14 -> {
                        retCommand = "&sw=on&pd=5"
                    }
                    15 -> {
                        retCommand = "&sw=on&pd=10"
                    }
                    16 -> {
                        retCommand = "&sw=on&pd=15"
                    }
                    17 -> {
                        retCommand = "&sw=on&pd=20"
                    }
                    18 -> {
                        retCommand = "&sw=on&pd=25"
                    }
                    19 -> {
                        retCommand = "&sw=on&pd=30"
                    }
                }
            }
            else if (ACTION_SWITCH_ON_UNTIL_INDEX == mActionSpinner.selectedItemPosition) {
                var switchOptional1: Array<String> = resources.getStringArray(R.array.internal_action_switch_until_periods)

                // Hour and minute are concatenated with no separator between them.
                var switchOptionalValue1 = "&ut=" + timeFix(mTimePicker.hour) + timeFix(mTimePicker.minute)

                retCommand = "&sw=on$switchOptionalValue1"
            }
            else if (ACTION_SWITCH_OFF_INDEX == mActionSpinner.selectedItemPosition) {
                retCommand = "&sw=off"
            }
        }
        else if (groupType == "dimmer") {

            // The seekbar moves in steps of ten, so progress 7 sends 70.
            var brightness: Int = mBrightnessSeekbar.progress * 10
            // The group spinner position indexes into mCurrentShownGroupList, so the two must list
            // groups in the same order. A position past the end throws IndexOutOfBoundsException.
            // The lookup runs before the action is checked, so it happens even for switch off.
            var dgroup: Group = mCurrentShownGroupList.get(mGroupSpinner.selectedItemPosition)

            if (ACTION_TOGGLE_INDEX == mActionSpinner.selectedItemPosition) {
                // The 370 sent with every dimmer command equals round(10^6 / 2700), the same mired
                // value used for the 2700 K default in the hue branches.
                retCommand = "&sw=toggle;tag=" + dgroup.mId + "&hue=ctemp,370"
            }
            else if (ACTION_SWITCH_ON_INDEX == mActionSpinner.selectedItemPosition) {
                // A dimmer command has two parts joined by ";tag=" and the group id. The second
                // part repeats the first part's sw (and pd or ut) fields and then adds the fixed
                // colour temperature.
                retCommand = "&sw=$brightness;tag=" + dgroup.mId + "&sw=$brightness" + "&hue=ctemp,370"
            }
            else if (ACTION_SWITCH_ON_FOR_INDEX == mActionSpinner.selectedItemPosition) {
                when(mExtraAttributeSpinner.selectedItemPosition){

                    0 -> retCommand = "&sw=$brightness&pd=:5;tag=" + dgroup.mId + "&sw=$brightness&pd=:5" + "&hue=ctemp,370"
                    1 -> retCommand = "&sw=$brightness&pd=:10;tag=" + dgroup.mId + "&sw=$brightness&pd=:10" + "&hue=ctemp,370"
                    2 -> retCommand = "&sw=$brightness&pd=:20;tag=" + dgroup.mId + "&sw=$brightness&pd=:20" + "&hue=ctemp,370"
                    3 -> retCommand = "&sw=$brightness&pd=:30;tag=" + dgroup.mId + "&sw=$brightness&pd=:30" + "&hue=ctemp,370"
                    4 -> retCommand = "&sw=$brightness&pd=:40;tag=" + dgroup.mId + "&sw=$brightness&pd=:40" + "&hue=ctemp,370"
                    5 -> retCommand = "&sw=$brightness&pd=:50;tag=" + dgroup.mId + "&sw=$brightness&pd=:50" + "&hue=ctemp,370"
                    6 -> retCommand = "&sw=$brightness&pd=:60;tag=" + dgroup.mId + "&sw=$brightness&pd=:60" + "&hue=ctemp,370"
                    7 -> retCommand = "&sw=$brightness&pd=:70;tag=" + dgroup.mId + "&sw=$brightness&pd=:70" + "&hue=ctemp,370"
                    8 -> retCommand = "&sw=$brightness&pd=:80;tag=" + dgroup.mId + "&sw=$brightness&pd=:80" + "&hue=ctemp,370"
                    9 -> retCommand = "&sw=$brightness&pd=:90;tag=" + dgroup.mId + "&sw=$brightness&pd=:90" + "&hue=ctemp,370"
                    10 -> retCommand = "&sw=$brightness&pd=:100;tag=" + dgroup.mId + "&sw=$brightness&pd=:100" + "&hue=ctemp,370"

                    11 -> retCommand = "&sw=$brightness&pd=2;tag=" + dgroup.mId + "&sw=$brightness&pd=2" + "&hue=ctemp,370"

                    12 -> retCommand = "&sw=$brightness&pd=3;tag=" + dgroup.mId + "&sw=$brightness&pd=3" + "&hue=ctemp,370"

                    13 -> retCommand = "&sw=$brightness&pd=4;tag=" + dgroup.mId + "&sw=$brightness&pd=4" + "&hue=ctemp,370"

                    14 -> retCommand = "&sw=$brightness&pd=5;tag=" + dgroup.mId + "&sw=$brightness&pd=5" + "&hue=ctemp,370"

                    15 -> retCommand = "&sw=$brightness&pd=10;tag=" + dgroup.mId + "&sw=$brightness&pd=10" + "&hue=ctemp,370"

                    16 -> retCommand = "&sw=$brightness&pd=15;tag=" + dgroup.mId + "&sw=$brightness&pd=15" + "&hue=ctemp,370"

                    17 -> retCommand = "&sw=$brightness&pd=20;tag=" + dgroup.mId + "&sw=$brightness&pd=20" + "&hue=ctemp,370"

                    18 -> retCommand = "&sw=$brightness&pd=25;tag=" + dgroup.mId + "&sw=$brightness&pd=25" + "&hue=ctemp,370"

                    19 -> retCommand = "&sw=$brightness&pd=30;tag=" + dgroup.mId + "&sw=$brightness&pd=30" + "&hue=ctemp,370"
                }
            }
            else if (ACTION_SWITCH_ON_UNTIL_INDEX == mActionSpinner.selectedItemPosition) {
                var switchOptional1: Array<String> = resources.getStringArray(R.array.internal_action_switch_until_periods)

                var switchOptionalValue1 = "&ut=" + timeFix(mTimePicker.hour) + timeFix(mTimePicker.minute)

                retCommand = "&sw=$brightness$switchOptionalValue1;tag=" + dgroup.mId + "&sw=$brightness$switchOptionalValue1" + "&hue=ctemp,370"
            }
            else if (ACTION_SWITCH_OFF_INDEX == mActionSpinner.selectedItemPosition) {
                retCommand = "&sw=off"
            }
        }
        else if (groupType == "shutter") {

            var shutters: Int = mBrightnessSeekbar.progress * 10

            if (ACTION_SHUTTER_ON_INDEX == mActionSpinner.selectedItemPosition) {
                // The shutter position moves in steps of ten, the same as brightness.
                retCommand = "&sw=$shutters"
            }
            else if (ACTION_SHUTTER_OFF_INDEX == mActionSpinner.selectedItemPosition) {
                retCommand = "&sw=off"
            }
        }
        else if (groupType == "hue") {

            var brightness: Int = mBrightnessSeekbar.progress * 10

            if (ACTION_TOGGLE_INDEX == mActionSpinner.selectedItemPosition) {
                retCommand = "&sw=toggle"
            }
            else if (ACTION_SWITCH_ON_INDEX == mActionSpinner.selectedItemPosition) {
                retCommand = "&sw=$brightness"
            }
            else if (ACTION_SWITCH_ON_FOR_INDEX == mActionSpinner.selectedItemPosition) {
                when(mExtraAttributeSpinner.selectedItemPosition){
                    0 -> retCommand = "&sw=$brightness&pd=:5"
                    1 -> retCommand = "&sw=$brightness&pd=:10"
                    2 -> retCommand = "&sw=$brightness&pd=:20"
                    3 -> retCommand = "&sw=$brightness&pd=:30"
                    4 -> retCommand = "&sw=$brightness&pd=:40"
                    5 -> retCommand = "&sw=$brightness&pd=:50"
                    6 -> retCommand = "&sw=$brightness&pd=:60"
                    7 -> retCommand = "&sw=$brightness&pd=:70"
                    8 -> retCommand = "&sw=$brightness&pd=:80"
                    9 -> retCommand = "&sw=$brightness&pd=:90"
                    10 -> retCommand = "&sw=$brightness&pd=:100"

                    11 -> {
                        retCommand = "&sw=$brightness&pd=2"
                    }
                    12 -> {
                        retCommand = "&sw=$brightness&pd=3"
                    }
                    13 -> {
                        retCommand = "&sw=$brightness&pd=4"
                    }
                    14 -> {
                        retCommand = "&sw=$brightness&pd=5"
                    }
                    15 -> {
                        retCommand = "&sw=$brightness&pd=10"
                    }
                    16 -> {
                        retCommand = "&sw=$brightness&pd=15"
                    }
                    17 -> {
                        retCommand = "&sw=$brightness&pd=20"
                    }
                    18 -> {
                        retCommand = "&sw=$brightness&pd=25"
                    }
                    19 -> {
                        retCommand = "&sw=$brightness&pd=30"
                    }
                }
            }
            else if (ACTION_SWITCH_ON_UNTIL_INDEX == mActionSpinner.selectedItemPosition) {
                var switchOptional1: Array<String> = resources.getStringArray(R.array.internal_action_switch_until_periods)

                var switchOptionalValue1 = "&ut=" + timeFix(mTimePicker.hour) + timeFix(mTimePicker.minute)

                retCommand = "&sw=$brightness$switchOptionalValue1"
            }
            else if (ACTION_SWITCH_OFF_INDEX == mActionSpinner.selectedItemPosition) {
                retCommand = "&sw=off"
            }
            else if (ACTION_HUE_BLINK_FOR_INDEX == mActionSpinner.selectedItemPosition) {

                var switchOptionalValues: IntArray = resources.getIntArray(R.array.blink_periods_numbs)
                // The extra-attribute position indexes straight into blink_periods_numbs. A
                // position past the array's end throws ArrayIndexOutOfBoundsException, so the
                // spinner and the array must stay the same length.
                retCommand = "&identify=" + switchOptionalValues[mExtraAttributeSpinner.selectedItemPosition]
            }
            else if (ACTION_HUE_CONTROL_INDEX == mActionSpinner.selectedItemPosition
                || ACTION_PRESET_CONTROL_INDEX == mActionSpinner.selectedItemPosition) {

                var isWhite = false
                var mHue = 0
                var mSaturation = 0
                var mColHSV = FloatArray(3)

                // mLastColor == 0 if it's white lights.
                if (mLastColor == 0) {
                    isWhite = true
                }
                else {
                    Color.colorToHSV(mLastColor, mColHSV)
                    // Hue and saturation are rescaled from 0–360 and 0–1 to 0–254 and truncated
                    // toward zero. For example, 180° at saturation 0.5 gives 127 and 127.
                    mHue = (mColHSV[0] / 360.0f * 254.0f).toInt()
                    mSaturation = (mColHSV[1] * 254.0f).toInt()
                }

                var colorTemperature = 2700.0
                // Preset colours 8 and 9 and white lights are sent as a colour temperature. Every
                // other colour is sent as hue and saturation.
                if (mPresetColor8.isSelected || mPresetColor9.isSelected || isWhite) {
                    if (!isWhite) {
                        // The temperature is estimated from the last picked RGB colour. For white
                        // lights the 2700 K default is used instead.
                        colorTemperature = UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1], mLastColorRGB[2])
                    }
                    // Color temperature in kelvin becomes a mired value (10^6 / K), rounded to the
                    // nearest integer. The 2700 K default gives 370.37, which rounds to 370.
                    var MIRED = Math.pow(10.0,6.0) / colorTemperature
                    MIRED = Math.round(MIRED).toDouble()
                    // With SXML version 2, fields inside the value are separated by '.', otherwise
                    // by ','. The thermostat and radiator branches follow the same rule.
                    if (GlobalInfo.sXML_Version.toInt() == 2) {
                        retCommand = "&hue=ctemp" + "." + MIRED.toInt()
                    } else {
                        retCommand = "&hue=ctemp" + "," + MIRED.toInt()
                    }
                }
                else {
                    // convert hue (0-360) and saturation (0-1) to hue (0-254) and saturation (0-254) values
                    if (GlobalInfo.sXML_Version.toInt() == 2) {
                        retCommand = "&hue=$mHue.$mSaturation"
                    }
                    else {
                        retCommand = "&hue=$mHue,$mSaturation"
                    }
                }
            }
            else if (ACTION_WHITES_CONTROL_INDEX == mActionSpinner.selectedItemPosition) {

                var isWhite = false
                // mLastColor == 0 if it's white lights.
                if (mLastColor == 0) {
                    isWhite = true
                }
                var MIRED = 0
                if (isWhite) {
                    // A white light reuses the mired value already stored on the scene action.
                    // toInt() throws NumberFormatException if that stored text is not a plain
                    // integer.
                    if (mSceneAction.mActionResult.hueSaturationLevel != "") {
                        MIRED = mSceneAction.mActionResult.hueSaturationLevel.toInt()
                    } else {
                        // With no stored value, this falls back to 2700 K, which is 370 mired.
                        MIRED = Math.pow(10.0, 6.0).div(2700.0).let { Math.round(it).toInt() }
                    }
                } else {

                    // A non-white colour is converted to its estimated colour temperature and then
                    // to mired.
                    val colorTemperature = UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1], mLastColorRGB[2])
                    MIRED = Math.pow(10.0, 6.0).div(colorTemperature).let { Math.round(it) }.toInt()
                }

                if (GlobalInfo.sXML_Version.toInt() == 2) {
                    retCommand = "&hue=ctemp" + "." + MIRED.toInt()
                }
                else {
                    retCommand = "&hue=ctemp" + "," + MIRED.toInt()
                }
            }
        }
        else if (groupType == "thermostat") {
            if (GlobalInfo.sXML_Version.toInt() == 2) {

                if (ACTION_THERMO_OFF_INDEX == mActionSpinner.selectedItemPosition) {
                    // Off is sent as code 0, with every other field set to 'x'.
                    retCommand = "&tmst=0.x.x.x.x.x"
                }
                else {
                    // Get Cool Temperature
                    var coolTemp = ""
                    // Cool temperature is only read when the mode is not 2, because mode 2 sends
                    // 'x' in the cool field. Heat is skipped for mode 1 in the same way.
                    if (mThermoCurMode != 2) {
                        if ( mIsTemperatureF ) {
                            // In Fahrenheit mode, the seekbar offset is added and scaled by 100
                            // before being mapped through mapRadiatorValuetoCelsius.
                            coolTemp = ThermostatController.mapRadiatorValuetoCelsius((mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100).toString()
                        } else {
                            // Celsius cool setpoints start at 11 and are scaled by 100, so
                            // progress 10 sends 2100.
                            coolTemp = ((mThermoCoolTempSeekbar.progress + 11) * 100).toString()
                        }
                    }

                    // Get Heat Temperature
                    var heatTemp = ""
                    if (mThermoCurMode != 1) {
                        if ( mIsTemperatureF ) {
                            heatTemp = ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100).toString()
                        } else {
                            // Celsius heat setpoints start at 9 and are scaled by 100, so progress
                            // 11 sends 2000.
                            heatTemp = ((mThermoHeatTempSeekbar.progress + 9) * 100).toString()
                        }
                    }

                    // Get Current Mode
                    retCommand = when (mThermoCurMode) {
                        0 -> "&tmst=1.$heatTemp.$coolTemp.x.x.x"
                        1 -> "&tmst=3.x.$coolTemp.x.x.x"
                        2 -> "&tmst=4.$heatTemp.x.x.x.x"
                        3 -> "&tmst=240.$heatTemp.$coolTemp.x.x.x"
                        else -> ""
                    }
                }
            }
            else {
                if (ACTION_THERMO_OFF_INDEX == mActionSpinner.selectedItemPosition) {
                    retCommand = "&tmst=0,x,x,x,x,x"
                }
                else {
                    // Get Cool Temperature
                    var coolTemp = ""
                    if (mThermoCurMode != 2) {
                        // This branch reads the unit from GlobalInfo.sTempertureFormat, while the
                        // SXML version 2 branch above reads mIsTemperatureF.
                        if ( GlobalInfo.sTempertureFormat == "F" ) {
                            coolTemp = ThermostatController.mapRadiatorValuetoCelsius((mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100).toString()
                        } else {
                            coolTemp = ((mThermoCoolTempSeekbar.progress + 11) * 100).toString()
                        }
                    }

                    // Get Heat Temperature
                    var heatTemp = ""
                    if (mThermoCurMode != 1) {
                        if ( GlobalInfo.sTempertureFormat == "F" ) {
                            heatTemp = ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100).toString()
                        } else {
                            heatTemp = ((mThermoHeatTempSeekbar.progress + 9) * 100).toString()
                        }
                    }

                    // Get Current Mode
                    retCommand = when (mThermoCurMode) {
                        0 -> "&tmst=1,$heatTemp,$coolTemp,x,x,x"
                        1 -> "&tmst=3,x,$coolTemp,x,x,x"
                        2 -> "&tmst=4,$heatTemp,x,x,x,x"
                        3 -> "&tmst=240,$heatTemp,$coolTemp,x,x,x"
                        else -> ""
                    }
                }
            }
        }
        else if (groupType == "radiator") {
            if (GlobalInfo.sXML_Version.toInt() == 2) {
                if (ACTION_THERMO_OFF_INDEX == mActionSpinner.selectedItemPosition) {
                    retCommand = "&tmst=0.x.x.x.x.x"
                }
                else {
                    //Get Heat Temperature
                    var heatTemp = ""
                    if ( GlobalInfo.sTempertureFormat == "F" ) {
                        heatTemp = ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + RADIATOR_LOWER_BOUND_F) * 100).toString()
                    } else {
                        // The Celsius radiator setpoint moves 50 per tick from a base of 500, so
                        // progress 0 sends 500 and progress 30 sends 2000.
                        heatTemp = ((mThermoHeatTempSeekbar.progress * 50) + 500).toString()
                    }
                    // A radiator always sends heat-only code 4, with 'x' in the other fields.
                    retCommand = "&tmst=4.$heatTemp.x.x.x.x"
                }
            }
            else {
                if (ACTION_THERMO_OFF_INDEX == mActionSpinner.selectedItemPosition) {
                    retCommand = "&tmst=0,x,x,x,x,x"
                }
                else {
                    //Get Heat Temperature
                    var heatTemp = ""
                    if ( GlobalInfo.sTempertureFormat == "F" ) {
                        heatTemp = ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + RADIATOR_LOWER_BOUND_F) * 100).toString()
                    } else {
                        heatTemp = ((mThermoHeatTempSeekbar.progress * 50) + 500).toString()
                    }
                    retCommand = "&tmst=4,$heatTemp,x,x,x,x"
                }
            }
        }
        else {
            // An unknown group type is only logged, so the caller receives an empty string.
            LogUtils.e("climax.4secure", "[EditActionFragment][actionSelectedByType] unsupported type = $groupType")
        }

        return retCommand
    }
    /**
     * Thermostat mode, 0–3, chooses which setpoints the thermostat command carries.
     */
    private var mThermoCurMode = 0
    private val mIsTemperatureF = false /* true: Fahrenheit, false: Celsius */

    private lateinit var mBrightnessSeekbar: SeekBar

    private var mLastColor = 0
    /**
     * These are the last picked colour's RGB components, starting as white. They feed the colour
     * temperature estimate.
     */
    private var mLastColorRGB: IntArray = intArrayOf(255, 255,255)

    /**
     * These are the groups currently shown in mGroupSpinner, in the spinner's order.
     */
    private var mCurrentShownGroupList: ArrayList<Group> = ArrayList()

    private lateinit var mPresetColor8: Button
    private lateinit var mPresetColor9: Button

    private lateinit var mActionSpinner: Spinner
    private lateinit var mGroupSpinner: Spinner
    private lateinit var mExtraAttributeSpinner: Spinner


    companion object{
        private val ACTION_TOGGLE_INDEX = 0
        private val ACTION_HUE_BLINK_FOR_INDEX = 0
        private val ACTION_HUE_CONTROL_INDEX = 0
        private val ACTION_WHITES_CONTROL_INDEX = 0
        private val ACTION_PRESET_CONTROL_INDEX = 0

        private val ACTION_SWITCH_ON_INDEX = 0
        private val ACTION_SWITCH_ON_FOR_INDEX = 0
        private val ACTION_SWITCH_ON_UNTIL_INDEX = 0
        private val ACTION_SWITCH_OFF_INDEX = 0

        private val ACTION_SHUTTER_ON_INDEX = 0
        private val ACTION_SHUTTER_OFF_INDEX = 0

        private val ACTION_THERMO_OFF_INDEX = 0

        private val RADIATOR_LOWER_BOUND_F = 0
        private val THERMOSTAT_LOWER_BOUND_F_HEAT = 0
        private val THERMOSTAT_LOWER_BOUND_F_COOL = 0
    }
}
