/*
 * Both senders build the body the same way. baseParams adds area and zone as integers and
 * device_id, then the sender adds its own fields as strings. The command goes out with the token
 * from GlobalInfo and the caller's listeners, which handle the answer. A JSONException while
 * adding fields is only logged, and the command is still sent with the keys added so far.
 */
package com.garlenex.fourSecure.haTab.device

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.Device
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds and sends the DEVICE_TAISEIA commands of the HVAC (Taiseia) detail screen. The answer's
 * data holds energy_used, power, mode, fan_speed, temperature and room_temperature.
 */
object TaiseiaController {

    /**
     * Sets mode ("0" cool, "1" dry, "2" fan, "3" auto, "4" heat), setpoint (16..32 °C) and fan speed
     * (0 auto, 1..4) in one command.
     */
    fun doSetSetPointAndFanSpeed(
        mode: String,
        setpoint: Int,
        fanSpeed: Int,
        commandFragment: CommandFragment,
        responseListener: VolleyResponseListener,
        errorListener: VolleyErrorListener,
        showProgress: Boolean,
        device: Device
    ) {
        // Example: mode "3", setpoint 24 and fan speed 0 send mode 3, temperature 24 and fan_speed
        // 0 as strings, beside area, zone and device_id.
        val jsonObject = baseParams(device)
        try {
            jsonObject.put("mode", mode)
            jsonObject.put("temperature", setpoint.toString())
            jsonObject.put("fan_speed", fanSpeed.toString())
        } catch (e: JSONException) {
            e.message?.let { LogUtils.d("climax.4secure", it) }
        }
        commandFragment.sendRESTCommand(HomePortalCommands.DEVICE_TAISEIA, GlobalInfo.sToken, jsonObject,
            responseListener, errorListener, showProgress, null)
    }

    /** Sets only the setpoint (16..32 °C), in the device's current mode. */
    fun doSetSetpoint(
        setpoint: Int,
        commandFragment: CommandFragment,
        responseListener: VolleyResponseListener,
        errorListener: VolleyErrorListener,
        showProgress: Boolean,
        device: Device
    ) {
        // This body differs from doSetSetPointAndFanSpeed only by leaving out mode and fan_speed.
        val jsonObject = baseParams(device)
        try {
            jsonObject.put("temperature", setpoint.toString())
        } catch (e: JSONException) {
            e.message?.let { LogUtils.d("climax.4secure", it) }
        }
        commandFragment.sendRESTCommand(HomePortalCommands.DEVICE_TAISEIA, GlobalInfo.sToken, jsonObject,
            responseListener, errorListener, showProgress, null)
    }

    private fun baseParams(device: Device): JSONObject {
        val jsonObject = JSONObject()
        try {
            // Integer.valueOf throws on a non-numeric area or zone. The catch logs it and skips
            // the keys after the failing one, so the command goes out without them.
            jsonObject.put("area", Integer.valueOf(device.area))
            jsonObject.put("zone", Integer.valueOf(device.zone))
            jsonObject.put("device_id", device.sid)
        } catch (e: Exception) {
            e.message?.let { LogUtils.d("climax.4secure", it) }
        }
        return jsonObject
    }
}
