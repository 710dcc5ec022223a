/*
 * Builds and sends a group control request when the group detail screen's control key is clicked.
 * onClick reads the group's type from the fragment and picks a matching POST command. It then
 * fills a JSON body from the fragment's current seek bars, spinners, colour selection and
 * thermostat mode. Each of the five type branches puts the group id and a switch value of "1", and
 * the rest of the body depends on the type. The body goes to the fragment's sendRESTCommand with
 * the session token, a response listener that checks the reply for server errors, and an error
 * listener that is given the same command.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.pow

/**
 * 群組控制鍵 click enter
 *
 */
internal class GroupDetailClickListener(// The fragment where this ClickListener is working
        private val fragment: GroupDetailFragment) : View.OnClickListener {

    /**
     * Reads the fragment's widgets at the moment of the click, so the values sent are whatever the
     * seek bars, spinners and tabs show when the key is pressed.
     */
    override fun onClick(view: View) {

        // Create the commands
        var command = ""
        // If mType matches none of the five cases, command stays empty and the empty body is still
        // passed to sendRESTCommand with an empty command string.
        val commandObject = JSONObject()
        when (fragment.mGroup.mType) {
            "dimmer" -> {
                command = HomePortalCommands.GROUP_GROUP_DIMMER_POST

                try {
                    commandObject.put("tagGroup_id", fragment.mGroup.mId)
                    commandObject.put("switch", 1.toString())
                    // Seek progress is multiplied by ten and sent as a string, so a progress of 7
                    // gives "70".
                    commandObject.put("level", (fragment.mBrightnessSeek.progress * 10).toString())
                } catch (exception: JSONException) {
                    Helper.logExecptionStackTrace(exception)
                }

            }
            "hue" -> {
                command = HomePortalCommands.GROUP_GROUP_HUE_POST

                val hueColorRGB = IntArray(3)

                var ctemp = 0

                // The whites tab, or the preset tab with preset 8 or 9, sends a colour temperature
                // derived from the last RGB. Any other choice sends hue and saturation instead.
                if (fragment.mCurrentSelected == fragment.mWhitesTextview || (fragment.mCurrentSelected?.id == R.id.preset_text_view && (fragment.mPresetColor8.isSelected || fragment.mPresetColor9.isSelected))) {
                    // The last RGB is copied out before conversion, and the three values are
                    // passed separately to UIHelper.testRGBtoTemp.
                    hueColorRGB[0] = fragment.mLastColorRGB[0]
                    hueColorRGB[1] = fragment.mLastColorRGB[1]
                    hueColorRGB[2] = fragment.mLastColorRGB[2]

                    // CTemp = 1000000 * (1 / ColorTemp)
                    ctemp = Math.round(10.0.pow(6.0) / UIHelper.testRGBtoTemp(hueColorRGB[0], hueColorRGB[1], hueColorRGB[2])).toInt()
                    // ctemp is one million divided by the temperature from testRGBtoTemp, rounded.
                    // If that returns 4000, the value is 250. It is put as a number, unlike the
                    // string fields around it.
                    try {
                        commandObject.put("tagGroup_id", fragment.mGroup.mId)
                        commandObject.put("switch", 1.toString())
                        commandObject.put("level", (fragment.mHueBrightSeek.progress * 10).toString())
                        commandObject.put("ctemp", ctemp)
                    } catch (exception: JSONException) {
                        Helper.logExecptionStackTrace(exception)
                    }

                } else {
                    try {
                        commandObject.put("tagGroup_id", fragment.mGroup.mId)
                        commandObject.put("switch", 1.toString())
                        commandObject.put("level", (fragment.mHueBrightSeek.progress * 10).toString())
                        // mTagData must be non-null here. The !! throws a NullPointerException,
                        // which the JSONException catch does not handle.
                        commandObject.put("saturation", fragment.mTagData!!.hue_sat)
                        commandObject.put("hue", fragment.mTagData!!.hue_hue)
                    } catch (exception: JSONException) {
                        Helper.logExecptionStackTrace(exception)
                    }

                }
            }
            "thermostat" -> {
                command = HomePortalCommands.GROUP_GROUP_THERMOSTAT_POST

                try {
                    var cool: Int
                    var heat: Int
                    commandObject.put("tagGroup_id", fragment.mGroup.mId)
                    commandObject.put("switch", 1.toString())

                    // Only these four modes add a mode field. Any other mThermoCurMode leaves the
                    // body with just the id and switch.
                    if (fragment.mThermoCurMode == GroupDetailFragment.THERMOSTAT_MODE_AUTO) {
                        // The spinners must have a selected item that is an Int. Otherwise the
                        // cast throws outside what the JSONException catch handles.
                        cool = fragment.mThermoCoolSpinner.selectedItem as Int
                        heat = fragment.mThermoHeatSpinner.selectedItem as Int

                        // When mIsTemperatureF is set, each spinner value is passed through
                        // ThermostatController.mapRadiatorValuetoCelsius before it is put into the
                        // body.
                        cool = if (fragment.mIsTemperatureF) ThermostatController.mapRadiatorValuetoCelsius(cool) else cool

                        heat = if (fragment.mIsTemperatureF) ThermostatController.mapRadiatorValuetoCelsius(heat) else heat

                        // Auto and away send both setpoints, while cool and heat send only their
                        // own. Mode codes are put as strings.
                        commandObject.put("mode", "1")
                        commandObject.put("cool", cool.toString())
                        commandObject.put("heat", heat.toString())

                    } else if (fragment.mThermoCurMode == GroupDetailFragment.THERMOSTAT_MODE_COOL) {
                        cool = fragment.mThermoCoolSpinner.selectedItem as Int

                        cool = if (fragment.mIsTemperatureF) ThermostatController.mapRadiatorValuetoCelsius(cool) else cool

                        commandObject.put("mode", "3")
                        commandObject.put("cool", cool.toString())

                    } else if (fragment.mThermoCurMode == GroupDetailFragment.THERMOSTAT_MODE_HEAT) {
                        heat = fragment.mThermoHeatSpinner.selectedItem as Int

                        heat = if (fragment.mIsTemperatureF) ThermostatController.mapRadiatorValuetoCelsius(heat) else heat

                        commandObject.put("mode", "4")
                        commandObject.put("heat", heat.toString())

                    } else if (fragment.mThermoCurMode == GroupDetailFragment.THERMOSTAT_MODE_AWAY) {
                        cool = fragment.mThermoCoolSpinner.selectedItem as Int
                        heat = fragment.mThermoHeatSpinner.selectedItem as Int

                        cool = if (fragment.mIsTemperatureF) ThermostatController.mapRadiatorValuetoCelsius(cool) else cool

                        heat = if (fragment.mIsTemperatureF) ThermostatController.mapRadiatorValuetoCelsius(heat) else heat

                        commandObject.put("mode", "240")
                        commandObject.put("cool", cool.toString())
                        commandObject.put("heat", heat.toString())
                    }

                } catch (exception: JSONException) {
                    Helper.logExecptionStackTrace(exception)
                }

            }
            "shutter" -> {
                command = HomePortalCommands.GROUP_GROUP_SHUTTER_POST

                try {
                    commandObject.put("tagGroup_id", fragment.mGroup.mId)
                    commandObject.put("switch", 1.toString())
                    // Shutter level uses the same times-ten scaling as the dimmer, so a progress
                    // of 4 gives "40".
                    commandObject.put("level", (fragment.mLevelSeek.progress * 10).toString())
                } catch (exception: JSONException) {
                    Helper.logExecptionStackTrace(exception)
                }

            }
            "radiator" -> {
                command = HomePortalCommands.GROUP_GROUP_RADIATOR_POST

                try {
                    commandObject.put("tagGroup_id", fragment.mGroup.mId)
                    commandObject.put("switch", 1.toString())

                    // The radiator sends only a heat setpoint and no mode, with the same
                    // Fahrenheit conversion as the thermostat setpoints.
                    var heat: Int = fragment.mRadiatorHeatSpinner.selectedItem as Int
                    heat = if (fragment.mIsTemperatureF) ThermostatController.mapRadiatorValuetoCelsius(heat) else heat
                    commandObject.put("heat", heat.toString())
                } catch (exception: JSONException) {
                    Helper.logExecptionStackTrace(exception)
                }

            }
        }

        // send the RESTful command
        fragment.sendRESTCommand(command, GlobalInfo.sToken, commandObject,
                GroupDetailResponseListener(this, fragment, true),
                GroupDetailErrorListener(this, fragment, true, command),
                true, null)
    }
}
