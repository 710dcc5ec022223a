package com.garlenex.fourSecure.haTab.scene

import java.io.Serializable

/**
 * A decoded scene or rule action (AutomationActionParser.decodeSceneAction): which device or
 * group it drives and with what values. Kept inside SceneAction, which travels in Intents.
 */
class ActionResult : Serializable {
    var area: String = ""
    var zone: String = ""
    var actionType: String = ""
    var actionString: String = ""
    var action: Int = 0
    var mode: Int = 0
    var alarm: String = ""
    var sceneNo: String = ""
    var switchOnTime: String = ""
    var switchOnUntilTime: String = ""
    var blinkForTime: String = ""
    var hueBrightnessLevel: String = ""
    var hueHueLevel: String = ""
    var hueSaturationLevel: String = ""
    var upicApplianceButtonIndex: Int = 0
    var mGroupID: String = ""
    var deviceType: String = ""
    var mThermoMode: String = ""
    var mThermoHeatTemp: String = ""
    var mThermoCoolTemp: String = ""
    var mThermoSchedule: String = ""
    var mThermoFanMode: String = ""
    var mThermoOffset: String = ""
    var mThermoPower: Boolean = false
    var mTaiseiaPower: String = ""
    var mTaiseiaMode: String = ""
    var mTaiseiaFanspeed: String = ""
    var mTaiseiaSetpoint: String = ""
}
