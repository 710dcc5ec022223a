/*
 * Builds and sends DEVICE_THERMOSTAT REST commands for one thermostat Device, and provides
 * rounding and unit-conversion helpers for setpoint values held in hundredths of a degree. Every
 * command method puts area and zone (parsed to integers), device_id and a one-letter "mode" that
 * selects the kind of change, adds its own fields, then passes the JSONObject with
 * GlobalInfo.sToken to commandFragment.sendRESTCommand. A JSONException is only logged, and the
 * request is still sent with whatever fields were already put. setToggleHandler wires a switch so
 * that each click turns a stored "9xxx" mode back into an active mode with matching setpoints and
 * sends either turn-on or turn-off. For MCO_4919_ZW, MCO_MH_3928_ZW and TMST15_ZW, the mode and
 * setpoint commands send only the changed value. Other types get thermo_mode and both setpoints,
 * with the unchanged values read back from the Device.
 */
package com.garlenex.fourSecure.haTab.device

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.Device
import java.math.BigDecimal
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no fields. Each call reads what it needs from its arguments and the Device, so the methods
 * can be called in any order.
 */
object ThermostatController {
    /**
     * Replaces any click listener already set on toggle. The switch state after the click picks
     * the command: checked sends turn-on with a mode recovered from device.thermoMode, unchecked
     * sends thermo_mode "0". The caller's onClickListener then runs with the same view.
     */
    fun setToggleHandler(
        commandFragment: CommandFragment,
        onClickListener: View.OnClickListener,
        responseListener: VolleyResponseListener,
        errorListener: VolleyErrorListener,
        showProgress: Boolean,
        toggle: SwitchCompat,
        device: Device) {
        toggle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                device.doNotUpdate(1)
                // Read inside onClick, after the switch has already flipped, so this is the new
                // state the user asked for.
                val on = (view as SwitchCompat).isChecked
                val thermoMode = device.thermoMode
                LogUtils.d("climax.4secure", device.toString())
                // Starts from the active form of the stored mode, so "9003" gives "3". A plain
                // active mode such as "2" passes through unchanged and keeps both setpoints at -1,
                // which means the default setpoints are sent.
                var mode:String=activeThermoMode(thermoMode)
                // An off or unknown mode ("0", "", other "9xxx") comes back in heat, as "9000" does.
                if (mode.isEmpty() || mode == Device.STATUS_THERMO_MODE_OFF || mode.startsWith(Device.STATUS_THERMO_MODE_OFF_PREFIX)) mode = Device.STATUS_THERMO_MODE_HEAT
                var heatPoint:Int=-1
                var coolPoint:Int=-1

                // "9xxx" modes are restored to their active mode with the matching setpoints
                if(thermoMode.startsWith("9")) {
                    // This mapping has to stay in step with activeThermoMode. Any other mode,
                    // including other "9xxx" values, keeps the mode chosen above and both
                    // setpoints at -1, which the on-command replaces by defaults.
                    when(thermoMode){
                        "9001" -> {
                            mode="1"
                            // The stored setpoints are parsed with Integer.valueOf, so they must
                            // be plain integer strings. For example, "9001" with heat "2000" and
                            // cool "2600" sends mode "1" with 2000 and 2600.
                            heatPoint=Integer.valueOf(device.thermoSetpointHeat)
                            coolPoint=Integer.valueOf(device.thermoSetpointCool)
                        }
                        "9003" -> {
                            mode="3"
                            heatPoint=Integer.valueOf(device.thermoSetpointHeat)
                            coolPoint=Integer.valueOf(device.thermoSetpointCool)
                        }
                        "9240" -> {
                            mode="240"
                            // The away mode restores the away setpoints, not the normal ones.
                            heatPoint=Integer.valueOf(device.thermoSetpointHeatAway)
                            coolPoint=Integer.valueOf(device.thermoSetpointCoolAway)
                        }
                        "9000", "9004" -> {
                            // "9000" and "9004" both come back as heat, "4", with the normal
                            // setpoints.
                            mode="4"
                            heatPoint=Integer.valueOf(device.thermoSetpointHeat)
                            coolPoint=Integer.valueOf(device.thermoSetpointCool)
                        }
                    }
                }

                if (on)
                    doTurnOnThermostatControl(commandFragment, responseListener, errorListener, showProgress, device,mode,heatPoint,coolPoint)
                else
                    doTurnOffThermostatControl(commandFragment, responseListener, errorListener, showProgress, device)
                // Runs only after the command has been passed to sendRESTCommand, so the caller's
                // listener sees the switch in its new state.
                onClickListener.onClick(view)
            }
        })
    }

    /**
     * Turn on Thermostat control function
     * thermostat modes
     * Off = "0",On = "1",Auto = "2",Cool = "3",Heat = "4",Heat E = "5"
     *
     * TMST15_ZW uses "mode":"M", all other thermostat types use "mode":"P".
     * A setpoint of -1 is replaced by a default (heat 1000, cool 3000).
     *
     * @param commandFragment
     * @param responseListener
     * @param errorListener
     * @param showProgress
     * @param previousThermoMode   "thermo_mode"
     * @param heatSetPoint "thermo_setpoint"
     * @param coolSetPoint "thermo_c_setpoint"
     */
    private fun doTurnOnThermostatControl(
        commandFragment: CommandFragment,
        responseListener: VolleyResponseListener,
        errorListener: VolleyErrorListener,
        showProgress: Boolean,
        device: Device,
        previousThermoMode:String,
        heatSetPoint:Int,
        coolSetPoint:Int
    ) {
        // Fields put before a JSONException stay in the object, and the command below is sent
        // anyway.
        val jsonObject = JSONObject()

        run {
            try {
                var mode: String

                // area and zone are sent as numbers, parsed from the Device values with
                // Integer.valueOf.
                jsonObject.put("area", Integer.valueOf(device.area))
                jsonObject.put("zone", Integer.valueOf(device.zone))
                jsonObject.put("device_id", device.sid)

                mode = when(device.thermostatType) {

                    Device.ThermostatType.TMST15_ZW  -> "M"
                    else -> "P" }

                jsonObject.put("mode", mode)
                // Despite the parameter name, this is the mode being switched on, as chosen by
                // setToggleHandler.
                jsonObject.put("thermo_mode", previousThermoMode)

                // Only the exact value -1 is replaced. Any other value, including 0, is sent as
                // given.
                if (heatSetPoint == -1) jsonObject.put("thermo_setpoint", 1000)
                else jsonObject.put("thermo_setpoint", heatSetPoint)

                if (coolSetPoint==-1) jsonObject.put("thermo_c_setpoint", 3000)
                else jsonObject.put("thermo_c_setpoint", coolSetPoint)

            } catch (e: JSONException) {
                e.message?.let { LogUtils.d("climax.4secure", it) }
            }
        }

        // Sent whether or not building the JSON failed. The response and any error go to the
        // listeners passed in.
        commandFragment.sendRESTCommand(
            HomePortalCommands.DEVICE_THERMOSTAT,
            GlobalInfo.sToken,
            jsonObject,
            responseListener,
            errorListener,
            showProgress,
            null
        )
    }

    /**
     * Turn Off Thermostat control function
     * thermostat modes
     * Off = "0"
     * @param commandFragment
     * @param responseListener
     * @param errorListener
     * @param showProgress
     */
    private fun doTurnOffThermostatControl(
        commandFragment: CommandFragment,
        responseListener: VolleyResponseListener,
        errorListener: VolleyErrorListener,
        showProgress: Boolean,
        device: Device
    ) {
        // Uses the same addressing and mode letter as turn-on, but sends only thermo_mode "0" and
        // no setpoints.
        val jsonObject = JSONObject()
        try{
            var mode: String
            jsonObject.put("area", Integer.valueOf(device.area))
            jsonObject.put("zone", Integer.valueOf(device.zone))
            jsonObject.put("device_id", device.sid)

            mode = when(device.thermostatType) {
                Device.ThermostatType.TMST15_ZW  -> "M"
                else -> "P" }

            jsonObject.put("mode", mode)
            jsonObject.put("thermo_mode", "0")
        } catch (e: JSONException) {
            e.message?.let { LogUtils.d("climax.4secure", it) }
        }

        commandFragment.sendRESTCommand(
            HomePortalCommands.DEVICE_THERMOSTAT,
            GlobalInfo.sToken,
            jsonObject,
            responseListener,
            errorListener,
            showProgress,
            null
        )
    }
    /**
     * Change the thermostat mode
     * thermostat modes
     * Off = "0", ON = "1", Auto = "2", Cool = "3", Heat = "4", Heat E = "5"
     * Away = "240"
     *
     * MCO_4919_ZW, MCO_MH_3928_ZW and TMST15_ZW only get the mode; other types
     * also get the heat and cool setpoints (the away ones for "240").
     *
     * @param thermoMode   "thermo_mode"
     * @param commandFragment
     * @param responseListener
     * @param errorListener
     * @param showProgress
     * @param device
     */
    fun doChangeMode(thermoMode:String,
        commandFragment: CommandFragment,
        responseListener: VolleyResponseListener,
        errorListener: VolleyErrorListener,
        showProgress: Boolean,
        device: Device
    ) {
        val jsonObject = JSONObject()
        try {
            jsonObject.apply {
                // Unlike turn-on and turn-off, TMST15_ZW gets mode "P" here.
                when(device.thermostatType) {

                    Device.ThermostatType.MCO_4919_ZW,
                    Device.ThermostatType.MCO_MH_3928_ZW,
                    Device.ThermostatType.TMST15_ZW,  -> {
                        put("area", Integer.valueOf(device.area))
                        put("zone", Integer.valueOf(device.zone))
                        put("device_id", device.sid)
                        put("mode", "P")
                        put("thermo_mode", thermoMode)
                        // return@apply leaves only the apply block, so these types still reach
                        // sendRESTCommand below, carrying just these five keys.
                        return@apply
                    }
                    else -> {}
                }
                //4Secure
                put("area", Integer.valueOf(device.area))
                put("zone", Integer.valueOf(device.zone))
                put("device_id", device.sid)
                put("mode", "P")
                put("thermo_mode", thermoMode)

                // The check is against the plain "240", so a "9240" passed in falls to the else
                // branch and gets the normal setpoints.
                if(thermoMode=="240"){
                    // Setpoints are put as read from the Device, without the integer parsing that
                    // setToggleHandler applies.
                    put("thermo_setpoint", device.thermoSetpointHeatAway)
                    put("thermo_c_setpoint", device.thermoSetpointCoolAway)
                } else {
                    put("thermo_setpoint", device.thermoSetpointHeat)
                    put("thermo_c_setpoint", device.thermoSetpointCool)
                }
            }

        } catch (e: JSONException) {
            e.message?.let { LogUtils.d("climax.4secure", it) }
        }

        commandFragment.sendRESTCommand(
            HomePortalCommands.DEVICE_THERMOSTAT,
            GlobalInfo.sToken,
            jsonObject,
            responseListener,
            errorListener,
            showProgress,
            null
        )
    }

    /**
     * update cool point
     * @param coolSetpoint
     * @param commandFragment
     * @param responseListener
     * @param errorListener
     * @param showProgress
     * @param device
     */
    fun doSetCoolSetpoint(
        coolSetpoint: Int,
        commandFragment: CommandFragment,
        responseListener: VolleyResponseListener,
        errorListener: VolleyErrorListener,
        showProgress: Boolean,
        device: Device
    ) {
        val jsonObject = JSONObject()
        try {
            jsonObject.apply {
                // The same split as doChangeMode: the three listed types send only the cool
                // setpoint and leave via return@apply.
                when(device.thermostatType) {

                    Device.ThermostatType.MCO_4919_ZW,
                    Device.ThermostatType.MCO_MH_3928_ZW,
                    Device.ThermostatType.TMST15_ZW,  -> {
                        put("area", Integer.valueOf(device.area))
                        put("zone", Integer.valueOf(device.zone))
                        put("device_id", device.sid)
                        put("mode", "P")
                        put("thermo_c_setpoint", coolSetpoint)
                        return@apply
                    }
                    else -> {}
                }

                //4Secure
                put("area", Integer.valueOf(device.area))
                put("zone", Integer.valueOf(device.zone))
                put("device_id", device.sid)
                put("mode", "P")
                // The current mode is resent in its active form, so "9240" becomes "240". A "0" or
                // an unknown value is sent as it is, without the heat fallback that
                // setToggleHandler applies.
                put("thermo_mode", activeThermoMode(device.thermoMode))
                // The normal heat setpoint is resent alongside the new cool one for every mode,
                // "240" included.
                put("thermo_setpoint", device.thermoSetpointHeat)
                put("thermo_c_setpoint", coolSetpoint)

            }

        } catch (e: JSONException) {
            e.message?.let { LogUtils.d("climax.4secure", it) }
        }

        commandFragment.sendRESTCommand(
            HomePortalCommands.DEVICE_THERMOSTAT,
            GlobalInfo.sToken,
            jsonObject,
            responseListener,
            errorListener,
            showProgress,
            null
        )
    }

    /**
     * update heat point
     * @param heatSetpoint
     * @param commandFragment
     * @param responseListener
     * @param errorListener
     * @param showProgress
     * @param device
     */
    fun doSetHeatSetpoint(
        heatSetpoint: Int,
        commandFragment: CommandFragment,
        responseListener: VolleyResponseListener,
        errorListener: VolleyErrorListener,
        showProgress: Boolean,
        device: Device
    ) {
        val jsonObject = JSONObject()
        try {
            jsonObject.apply {
                when(device.thermostatType) {

                    Device.ThermostatType.MCO_4919_ZW,
                    Device.ThermostatType.MCO_MH_3928_ZW,
                    Device.ThermostatType.TMST15_ZW,  -> {
                        put("area", Integer.valueOf(device.area))
                        put("zone", Integer.valueOf(device.zone))
                        put("device_id", device.sid)
                        put("mode", "P")
                        put("thermo_setpoint", heatSetpoint)
                        return@apply
                    }
                    else -> {}
                }

                //4Secure
                put("area", Integer.valueOf(device.area))
                put("zone", Integer.valueOf(device.zone))
                put("device_id", device.sid)
                put("mode", "P")
                // Mirrors doSetCoolSetpoint: the mode goes out in its active form, and the normal
                // cool setpoint is resent with the new heat one.
                put("thermo_mode", activeThermoMode(device.thermoMode))
                put("thermo_c_setpoint", device.thermoSetpointCool)
                put("thermo_setpoint", heatSetpoint)

            }

        } catch (e: JSONException) {
            e.message?.let { LogUtils.d("climax.4secure", it) }
        }

        commandFragment.sendRESTCommand(
            HomePortalCommands.DEVICE_THERMOSTAT,
            GlobalInfo.sToken,
            jsonObject,
            responseListener,
            errorListener,
            showProgress,
            null
        )
    }

    /**
     * send mode and point at same time
     * @param heatSetpoint
     * @param coolSetpoint
     * @param commandFragment
     * @param responseListener
     * @param errorListener
     * @param showProgress
     * @param device
     */
    fun doSetBothSetpoint(
        heatSetpoint: Int,
        coolSetpoint: Int,
        commandFragment: CommandFragment,
        responseListener: VolleyResponseListener,
        errorListener: VolleyErrorListener,
        showProgress: Boolean,
        device: Device
    ) {
        val jsonObject = JSONObject()
        try {
            jsonObject.apply {
                when(device.thermostatType) {

                    Device.ThermostatType.MCO_4919_ZW,
                    Device.ThermostatType.MCO_MH_3928_ZW,
                    Device.ThermostatType.TMST15_ZW,  -> {
                        put("area", Integer.valueOf(device.area))
                        put("zone", Integer.valueOf(device.zone))
                        put("device_id", device.sid)
                        put("mode", "P")
                        put("thermo_c_setpoint", coolSetpoint)
                        put("thermo_setpoint", heatSetpoint)
                        return@apply
                    }
                    else -> {}
                }
                //4Secure
                put("area", Integer.valueOf(device.area))
                put("zone", Integer.valueOf(device.zone))
                put("device_id", device.sid)
                put("mode", "P")
                // The mode is passed through activeThermoMode like the single-setpoint commands.
                // Both setpoints come from the arguments, not from the Device.
                put("thermo_mode", activeThermoMode(device.thermoMode))
                put("thermo_c_setpoint", coolSetpoint)
                put("thermo_setpoint", heatSetpoint)
                // Fan and schedule modes are parsed to integers here, while doSetFanMode and
                // doSetScheduleMode send them as strings.
                put("thermo_fan_mode", Integer.valueOf(device.thermoFanMode))
                put("thermo_schd_mode", Integer.valueOf(device.thermoScheduleSetting))
                put("status_temp_format", device.tempFormat)
            }

        } catch (e: JSONException) {
            e.message?.let { LogUtils.d("climax.4secure", it) }
        }

        commandFragment.sendRESTCommand(
            HomePortalCommands.DEVICE_THERMOSTAT,
            GlobalInfo.sToken,
            jsonObject,
            responseListener,
            errorListener,
            showProgress,
            null
        )
    }

    /**
     * update fan mode
     * @param fanMode
     * @param commandFragment
     * @param responseListener
     * @param errorListener
     * @param showProgress
     * @param device
     */
    fun doSetFanMode(
        fanMode: Int,
        commandFragment: CommandFragment,
        responseListener: VolleyResponseListener,
        errorListener: VolleyErrorListener,
        showProgress: Boolean,
        device: Device
    ) {
        val jsonObject = JSONObject()
        try {
            jsonObject.apply {
                put("area", Integer.valueOf(device.area))
                put("zone", Integer.valueOf(device.zone))
                put("device_id", device.sid)
                // Letter "F" marks a fan-only change. No thermo_mode or setpoints are sent,
                // whatever the thermostat type.
                put("mode", "F")
                put("thermo_fan_mode", fanMode.toString())
            }

        } catch (e: JSONException) {
            e.message?.let { LogUtils.d("climax.4secure", it) }
        }

        commandFragment.sendRESTCommand(
            HomePortalCommands.DEVICE_THERMOSTAT,
            GlobalInfo.sToken,
            jsonObject,
            responseListener,
            errorListener,
            showProgress,
            null
        )
    }

    /**
     * update schedule mode
     * @param scheduleMode
     * @param commandFragment
     * @param responseListener
     * @param errorListener
     * @param showProgress
     * @param device
     */
    fun doSetScheduleMode(
        scheduleMode: Int,
        commandFragment: CommandFragment,
        responseListener: VolleyResponseListener,
        errorListener: VolleyErrorListener,
        showProgress: Boolean,
        device: Device
    ) {
        val jsonObject = JSONObject()
        try {
            jsonObject.apply {
                put("area", Integer.valueOf(device.area))
                put("zone", Integer.valueOf(device.zone))
                put("device_id", device.sid)
                // Letter "S" marks a schedule-only change, built the same way for every thermostat
                // type.
                put("mode", "S")
                put("thermo_schd_mode", scheduleMode.toString())
            }

        } catch (e: JSONException) {
            e.message?.let { LogUtils.d("climax.4secure", it) }
        }

        commandFragment.sendRESTCommand(
            HomePortalCommands.DEVICE_THERMOSTAT,
            GlobalInfo.sToken,
            jsonObject,
            responseListener,
            errorListener,
            showProgress,
            null
        )
    }

    /**
     * update remote mode
     * @param remote
     * @param commandFragment
     * @param responseListener
     * @param errorListener
     * @param showProgress
     * @param device
     */
    fun doSetRemoteMode(
        remote: Int,
        commandFragment: CommandFragment,
        responseListener: VolleyResponseListener,
        errorListener: VolleyErrorListener,
        showProgress: Boolean,
        device: Device
    ) {
        val jsonObject = JSONObject()
        try {
            jsonObject.apply {
                put("area", Integer.valueOf(device.area))
                put("zone", Integer.valueOf(device.zone))
                put("device_id", device.sid)
                // Letter "R" marks the remote setting. Only thermo_remote is added, as a string.
                put("mode", "R")
                put("thermo_remote", remote.toString())
            }

        } catch (e: JSONException) {
            e.message?.let { LogUtils.d("climax.4secure", it) }
        }

        commandFragment.sendRESTCommand(
            HomePortalCommands.DEVICE_THERMOSTAT,
            GlobalInfo.sToken,
            jsonObject,
            responseListener,
            errorListener,
            showProgress,
            null
        )
    }

    /**
     * Rounds the value to the nearest multiple of 100; a remainder of 50 or more rounds up.
     */
    fun roundSetPoint(thumbValue: Float): Int {
        // toInt truncates toward zero first, so 2149.9 becomes 2149, remainder 49, result 2100.
        // 2150 gives 2200.
        var roundValue = thumbValue.toInt()
        // Kotlin's % keeps the sign of the dividend. So -2160 gives remainder -60 and result
        // -2100, and negative input never takes the round-up step.
        val remainder = roundValue % 100
        roundValue -= remainder
        if (remainder >= 50) {
            roundValue += 100
        }
        return roundValue
    }
    /**
     * Same scheme on a grid of 50, with 25 or more rounding up: 2124 gives 2100, 2125 gives 2150.
     */
    fun roundSetPoint2(thumbValue: Float): Int {
        var roundValue = thumbValue.toInt()
        val remainder = roundValue % 50
        roundValue -= remainder
        if (remainder >= 25) {
            roundValue += 50
        }
        return roundValue
    }

    /**
     * Converts Fahrenheit to Celsius (both scaled by 100), truncated to a multiple of 10.
     */
    fun convertFtoC(roundsetvalue: Int): Int {
        // Uses integer arithmetic throughout. 7200 (72.0 °F) gives 4000*5/9 = 2222, then 2220
        // after truncation.
        val value = (roundsetvalue - 3200) * 5 / 9
        return value - value % 10
    }

    /**
     * Reads hundredths of a degree Celsius from a string and returns whole degrees Fahrenheit,
     * rounded to nearest. "2200" gives 71.6, so 72. A non-numeric string makes toFloat throw,
     * because nothing here catches it.
     */
    fun converCtoF(degree: String): Int {
        val tenthDegree = degree.toFloat()
        val fahrenheitDegree = Math.round(
            tenthDegree / 100 * 9 / 5 + 32
        )
        return fahrenheitDegree
    }

    /**
     * Takes whole degrees Celsius, unscaled, and returns Fahrenheit to one decimal place. "22"
     * gives 71.6. It returns null when the string is not a number.
     */
    fun converCtoFregular(degree: String): Double? {
        try {
            val tenthDegree = degree.toFloat()
            val fahrenheitDegree = tenthDegree * 9 / 5 + 32
            // Building the BigDecimal from Float.toString keeps the short decimal text. setScale
            // then rounds that text rather than the float's binary expansion.
            val bigDecimal = BigDecimal(fahrenheitDegree.toString())
            //enforce 1 decimal place
            val roundData = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP)
            //convert 2 double
            return roundData.toDouble()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        return null
    }

    fun convertKGtoLB(kg: String): Int {
        val lb: Int
        val fkg = kg.toFloat()
        // Always rounds up: "10" gives 22.046, so 23. A non-numeric string makes toFloat throw.
        lb = Math.ceil((fkg * 2.2046226218).toDouble()).toInt()
        return lb
    }

    /**
     * Converts a Fahrenheit value (scaled by 100) to Celsius, snapped to a multiple of 50.
     *
     * @param roundsetvalue
     * @return
     */
    fun mapRadiatorValuetoCelsius(roundsetvalue: Int): Int {
        // Same integer conversion as convertFtoC. 7250 (72.5 °F) gives 2250: remainder 50, base
        // 2200.
        var value = (roundsetvalue - 3200) * 5 / 9
        val remainder = value % 100
        value -= remainder
        // For remainders 0 to 99: 0–25 stay on the lower hundred, 26–74 move to its half, and
        // 75–99 move to the next hundred. So 2250 stays 2250, 2277 becomes 2300, and 2222 becomes
        // 2200.
        if (remainder < 0 || 25 < remainder) {
            value = if (75 > remainder || 100 < remainder) {
                value + 50
            } else {
                value + 100
            }
        }
        return value
    }

    /**
     * Maps a "9xxx" device thermo mode to the thermo_mode value sent in the JSON.
     * thermostat modes
     * Off = "0",On = "1",Auto = "2",Cool = "3",Heat = "4",Heat E = "5"
     *
     * @param modeString
     * @return
     */
    private fun activeThermoMode(modeString: String): String {
        // Any other input, including "0", "" and other "9xxx" values, comes back unchanged.
        // setToggleHandler then applies its own off fallback, while the setpoint commands send the
        // value exactly as returned.
        return when (modeString) {
            "9001" -> "1"
            "9003" -> "3"
            "9240" -> "240"
            "9000","9004" -> "4"
            //else use original value
            else -> modeString
        }
    }
}
