/*
 * Turns a stored scene or automation action string, such as "a=1&z=2&sw=on", into an ActionResult
 * that holds the parsed area, zone or group ID, action kind, action index and a localized label
 * for display. decodeSceneAction tries the compiled patterns in table order and passes the first
 * match, with its handler number, to parseActionString. parseActionString reads the capture groups
 * and builds labels from string resources and the device type. The time helpers and
 * getUPICApplianceString format durations, clock times and UPIC appliance buttons for those
 * labels. The pattern table is compiled once, when the object is initialized.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.Context
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.GroupsCenter
import java.util.regex.Matcher
import java.util.regex.Pattern

object AutomationActionParser {

    /**
     * Links one compiled action regex to the handler number that parseActionString switches on.
     * Several regexes share a number when they accept the same action with its parameters written
     * in another order.
     */
    class PatternPair(val mPattern: Pattern, val mIndex: Int)
    /**
     * Appliance label and button label for a UPIC action; both are empty strings when the zone is
     * not a UPIC device.
     */
    data class UPICApplianceOperationPair(var mAppliance: String, var mOperation: String)

    /**
     * Returns the result for the first pattern whose regex is found anywhere in actionString, or
     * an empty ActionResult when none is found. deviceType picks between lock, shutter, DIO52 and
     * generic labels, and device supplies the DIO52 labels. Both matter only for zone actions, and
     * device may be null.
     */
    fun decodeSceneAction(context: Context, actionString: String, deviceType: String, device: Device?): ActionResult {

        LogUtils.d("climax.4secure","[${Thread.currentThread().name}] [AutomationActionParser][decodeSceneAction] actionString = $actionString")

        /**
         * Order decides the result. The search is unanchored, so "a=1&z=2&req=img_nf" would also
         * be found by the plain req=img pattern; the longer forms are therefore listed first.
         */
        for (pattern in patterns) {
            val m = pattern.mPattern.matcher(actionString)
            if (m.find()) {
                return parseActionString(context, m, pattern.mIndex, deviceType, device)
            }
        }

        LogUtils.e("climax.4secure","[AutomationActionParser][decodeSceneAction] $actionString does not match any pattern")
        /**
         * No match yields a fresh ActionResult with every field left at its default, not null.
         */
        return ActionResult()
    }

    /**
     * Fills an ActionResult from the capture groups of mat according to exe_type, the handler
     * number from the pattern table. Group numbers in each branch follow the group order of the
     * regexes that map to it. Labels are looked up from the context's resources on every call, so
     * they follow its current locale. A handler number without a branch returns the empty result.
     */
    private fun parseActionString(context: Context, mat: Matcher, exe_type: Int, deviceType: String, device: Device?): ActionResult {

        val MOD_STR = arrayOf(context.resources.getString(R.string.v2_security_mode_disarm), context.resources.getString(R.string.v2_security_mode_away), context.resources.getString(R.string.v2_security_mode_home))
        // Generic labels by position: 0 toggle, 1 on, 2 on for, 3 on until, 4 off, 5 blink for.
        // The branches index into this array by these positions.
        val HUE_CONT_STR = arrayOf(context.getString(R.string.v2_ha_action_toggle), context.getString(R.string.v2_ha_action_switch_on), context.getString(R.string.v2_ha_action_switch_on_for), context.getString(R.string.v2_ha_action_switch_on_until), context.getString(R.string.v2_ha_action_switch_off), context.getString(R.string.v2_ha_action_blink_for))
        // DIO52 labels: 0 toggle, 1 the device's on label, 2 that label plus "for", 3 the device's
        // off label. With a null device the device labels are empty strings, so the action label
        // can be blank.
        val DIO52_CONT_STR = arrayOf(context.getString(R.string.v2_ha_action_toggle), device?.getDIO52Str1() ?: "", (device?.getDIO52Str1() ?: "") + " " + context.getString(R.string.v2_for), device?.getDIO52Str0() ?: "")
        val DOOR_STR = arrayOf(context.getString(R.string.v2_ha_action_to_lock), context.getString(R.string.v2_ha_action_to_unlock))
        val SHUTTER_STR = arrayOf(context.getString(R.string.v2_ha_action_open), context.getString(R.string.v2_ha_action_close))

        val result = ActionResult()

        when (exe_type) {
            1 -> {
                // For the regexes that start with a and z, group 1 is the area and group 2 the
                // zone.
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.actionType = EditActionFragment.DEVICE_ACTION
                // On a door lock "sw=off" is shown and stored as unlock, and "sw=on" in handler 2
                // as lock, instead of switch off and on.
                if (deviceType == "device_type.door_lock") {
                    result.actionString = DOOR_STR[1]
                    result.action = EditActionFragment.ACTION_DOOR_UNLOCK_INDEX
                } else {
                    if (deviceType == "device_type.window_covering" || deviceType == "device_type.shutter") {
                        result.actionString = SHUTTER_STR[1]
                    } else if (deviceType == "device_type.dio52_do") {
                        result.actionString = DIO52_CONT_STR[3]
                    } else {
                        result.actionString = HUE_CONT_STR[4]
                    }
                    // DIO52 action numbers are positions in DIO52_CONT_STR (toggle 0, on 1, on for
                    // 2, off 3), not the generic action indices. The toggle and on-for branches
                    // keep the same mapping.
                    if (deviceType == "device_type.dio52_do") {
                        result.action = 3
                    } else {
                        result.action = EditActionFragment.ACTION_SWITCH_OFF_INDEX
                    }
                }
            }
            2 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.actionType = EditActionFragment.DEVICE_ACTION
                if (deviceType == "device_type.door_lock") {
                    result.actionString = DOOR_STR[0]
                    result.action = EditActionFragment.ACTION_DOOR_LOCK_INDEX
                } else {
                    if (deviceType == "device_type.window_covering" || deviceType == "device_type.shutter") {
                        result.actionString = SHUTTER_STR[0]
                    } else if (deviceType == "device_type.dio52_do") {
                        result.actionString = device?.getDIO52Str1() ?: ""
                    } else {
                        result.actionString = HUE_CONT_STR[1]
                    }
                    if (deviceType == "device_type.dio52_do") {
                        result.action = 1
                    } else {
                        result.action = EditActionFragment.ACTION_SWITCH_ON_INDEX
                    }
                }
            }
            // Mode actions carry no zone, so the zone field holds a fixed label and the mode
            // number is turned into the action label by the flavor.
            5 -> {
                result.area = mat.group(1)
                result.zone = context.getString(R.string.v2_ha_scene_change_mode)
                result.actionType = EditActionFragment.MODE_CHANGE
                // group(2) matched only digits, so parseInt fails only on a number too large for
                // an Int.
                result.mode = Integer.parseInt(mat.group(2))
                result.actionString = FlavorFactory.getFlavorInstance().toModeString(context, result.mode.toString())
            }
            6 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.actionString = context.getString(R.string.v2_et_request_image)
                result.actionType = EditActionFragment.REQUEST_IMAGE
            }
            7 -> {
                result.area = mat.group(1)
                // All-device requests put a fixed label in the zone field instead of a zone
                // number.
                result.zone = context.getString(R.string.v2_hd_all_device)
                result.actionString = context.getString(R.string.v2_ha_action_request_image_all)
                result.actionType = EditActionFragment.REQUEST_IMAGE_ALL
            }
            8 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                // area and zone must be set before this call, because getUPICApplianceString finds
                // the device by them. The call also writes result.action and the button index. The
                // label joins appliance and button with the delimiter, as "<appliance>;<button>".
                result.actionString = getUPICApplianceString(result, mat.group(3)).let { "${it.mAppliance}$DELIMITER_CHARACTER${it.mOperation}" }
                result.actionType = EditActionFragment.DEVICE_ACTION
            }
            9 -> {
                val HUE_CONT_STR = arrayOf( context.getString(R.string.v2_ha_action_toggle), context.getString(R.string.v2_ha_action_switch_on),
                        context.getString(R.string.v2_ha_action_switch_on_for), context.getString(R.string.v2_ha_action_switch_on_until), context.getString(R.string.v2_ha_action_switch_off),
                        context.getString(R.string.v2_de_hue_hue) )
                result.area = mat.group(1)
                result.zone = mat.group(2)
                // The level is kept as matched text. Level 0 shows the off label; a shutter shows
                // open with the level, and anything else shows on with the level. 99 is shown as
                // 100, so "sw=99" gives "<on>;100%" and "sw=40" gives "<on>;40%".
                result.hueBrightnessLevel = mat.group(3)
                result.actionString = if (mat.group(3).toInt() == 0) {
                    HUE_CONT_STR[4]
                } else if (deviceType == "device_type.window_covering" || deviceType == "device_type.shutter") {
                    SHUTTER_STR[0] + DELIMITER_CHARACTER + (if (mat.group(3) == "99") "100" else mat.group(3)) + "%"
                } else {
                    HUE_CONT_STR[1] + DELIMITER_CHARACTER + (if (mat.group(3) == "99") "100" else mat.group(3)) + "%"
                }
                result.actionType = EditActionFragment.DEVICE_ACTION
                // The hue switch-on index is set for every level, including 0.
                result.action = EditActionFragment.ACTION_HUE_SWITCH_ON_INDEX
            }
            10 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.alarm = mat.group(3)
                result.actionType = EditActionFragment.ALARM
                // Only the five listed trigger codes get a label, and the TSH and TSL labels
                // depend on the flavor. Any other code leaves the label empty while result.alarm
                // still holds the code.
                result.actionString = when (result.alarm) {
                    "PCH" -> context.getString(R.string.v2_cid_1170)
                    "HMH" -> context.getString(R.string.v2_cid_1171)
                    "HML" -> context.getString(R.string.v2_cid_1172)
                    "TSH" -> if (FlavorFactory.getFlavorInstance().isRuleTriggerAlarm_Secom()) context.getString(R.string.v2_cid_1173) else context.getString(R.string.v2_cid_1158)
                    "TSL" -> if (FlavorFactory.getFlavorInstance().isRuleTriggerAlarm_Secom()) context.getString(R.string.v2_cid_1174) else context.getString(R.string.v2_cid_1159)
                    else -> ""
                }
            }
            11 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.actionString = if (deviceType == "device_type.dio52_do") {
                    DIO52_CONT_STR[0]
                } else {
                    HUE_CONT_STR[0]
                }
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = if (deviceType == "device_type.dio52_do") {
                    0
                } else {
                    EditActionFragment.ACTION_TOGGLE_INDEX
                }
            }
            12 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.actionString = context.getString(R.string.v2_et_request_video)
                result.actionType = EditActionFragment.REQUEST_VIDEO
            }
            13 -> {
                result.area = mat.group(1)
                result.zone = context.getString(R.string.v2_hd_all_device)
                result.actionString = context.getString(R.string.v2_ha_action_request_video_all)
                result.actionType = EditActionFragment.REQUEST_VIDEO_ALL
            }
            14 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.switchOnTime = mat.group(3)
                if (deviceType == "device_type.dio52_do") {
                    result.actionString = DIO52_CONT_STR[2] + DELIMITER_CHARACTER + decodeTime(context, mat.group(3))
                } else {
                    result.actionString = HUE_CONT_STR[2] + DELIMITER_CHARACTER + decodeTime(context, mat.group(3))
                }
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = if (deviceType == "device_type.dio52_do") {
                    2
                } else {
                    EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX
                }
            }
            15 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.actionType = EditActionFragment.DEVICE_ACTION
                // Only "pr=1" turns the IR alert on; any other number turns it off.
                if (mat.group(3) == "1") {
                    result.actionString = context.getString(R.string.v2_ha_action_ir_alert_on)
                    result.action = EditActionFragment.ACTION_IR_ALERT_ON_INDEX
                } else {
                    result.actionString = context.getString(R.string.v2_ha_action_ir_alert_off)
                    result.action = EditActionFragment.ACTION_IR_ALERT_OFF_INDEX
                }
            }
            16 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.actionString = context.getString(R.string.v2_ha_action_request_image_nf)
                result.actionType = EditActionFragment.REQUEST_IMAGE_NO_FLASH
            }
            17 -> {
                result.area = mat.group(1)
                result.zone = context.getString(R.string.v2_hd_all_device)
                result.actionString = context.getString(R.string.v2_ha_action_request_image_all_nf)
                result.actionType = EditActionFragment.REQUEST_IMAGE_ALL_NO_FLASH
            }
            // The scene number is the digits after USR. The zone field carries the apply-scene
            // text, and no action label is set.
            18 -> {
                result.area = mat.group(1)
                result.sceneNo = mat.group(2)
                result.zone = context.getString(R.string.v2_ha_apply_scene)
                result.actionType = EditActionFragment.APPLY_SCENE
            }
            // Handler 19 sets no label or action index, only the parsed settings below.
            19 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.actionType = EditActionFragment.DEVICE_ACTION
                // The values are read from the matcher's string form, whose last "&" part holds the matched parameter
                val components = mat.toString().split("&").dropLastWhile { it.isEmpty() }.toTypedArray()
                // components[4] is the "saanet=" part of the last match followed by one trailing
                // character. substring(7, length - 1) drops the seven characters of "saanet=" and
                // that trailing character. Dots are turned into commas, so either one separates
                // values.
                val values = components[4].substring(7, components[4].length - 1).replace('.',',').split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                for (s in values) {
                    // Each value is a six-character code followed by its setting, so "0180001"
                    // sets mTaiseiaPower to "1". Unknown codes are skipped, and a later value with
                    // the same code overwrites an earlier one.
                    when(s.substring(0,6)) {
                        "018000" -> { result.mTaiseiaPower = s.substring(6) }
                        "018100" -> { result.mTaiseiaMode = s.substring(6) }
                        "018200" -> { result.mTaiseiaFanspeed = s.substring(6) }
                        "018300" -> { result.mTaiseiaSetpoint = s.substring(6) }
                    }
                }
            }
            20 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.hueBrightnessLevel = mat.group(4)
                result.switchOnTime = mat.group(3)
                // Handler 20 matches pd before sw, so the time is group 3 and the level group 4.
                // Handler 21 has them the other way round but builds the same label.
                val hueLevel = mat.group(4).toInt()
                val hueString = when (hueLevel) {
                    0 -> if (deviceType == "device_type.window_covering" || deviceType == "device_type.shutter") {
                            SHUTTER_STR[1]
                        } else {
                            HUE_CONT_STR[4]
                        }
                    // A level of 99 is shown as 100%, and 0 as close for shutters or off for other
                    // devices. So "pd=:30&sw=50" gives "<on for>;30 <second>;50%".
                    99 -> "100%"
                    else -> hueLevel.toString() + "%"
                }
                result.actionString = HUE_CONT_STR[2] + DELIMITER_CHARACTER + decodeTime(context, mat.group(3)) + DELIMITER_CHARACTER + hueString
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX
            }
            21 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.hueBrightnessLevel = mat.group(3)
                result.switchOnTime = mat.group(4)
                val hueLevel = mat.group(3).toInt()
                val hueString = when (hueLevel) {
                    0 -> if (deviceType == "device_type.window_covering" || deviceType == "device_type.shutter") {
                            SHUTTER_STR[1]
                        } else {
                            HUE_CONT_STR[4]
                        }
                    99 -> "100%"
                    else -> hueLevel.toString() + "%"
                }
                result.actionString = HUE_CONT_STR[2] + DELIMITER_CHARACTER + decodeTime(context, mat.group(4)) + DELIMITER_CHARACTER + hueString
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX
            }
            22 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.hueHueLevel = mat.group(3)
                result.hueSaturationLevel = mat.group(4)
                // Numeric hue values go with the hue control index; the letter form in handler 221
                // goes with the whites index.
                result.actionString = context.getString(R.string.v2_de_hue_hue) + ": " + mat.group(3) + DELIMITER_CHARACTER + context.getString(R.string.v2_de_hue_saturation) + ": " + mat.group(4)
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = EditActionFragment.ACTION_HUE_CONTROL_INDEX
            }
            221 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.hueHueLevel = mat.group(3)
                result.hueSaturationLevel = mat.group(4)
                result.actionString = context.getString(R.string.v2_de_hue_hue) + ": " + mat.group(3) + DELIMITER_CHARACTER + context.getString(R.string.v2_de_hue_saturation) + ": " + mat.group(4)
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = EditActionFragment.ACTION_WHITES_CONTROL_INDEX
            }
            211 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.blinkForTime = mat.group(3)
                // The label ends with the delimiter. An identify period not found in the blink
                // period list yields an empty time part.
                result.actionString = HUE_CONT_STR[5] + DELIMITER_CHARACTER + decodeTimeForSeconds(context, mat.group(3)) + DELIMITER_CHARACTER
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = EditActionFragment.ACTION_HUE_BLINK_FOR_INDEX
            }
            23 -> {
                result.zone = context.getString(R.string.v2_ha_scene_http_request)
                // group(0) is the whole URL, which becomes the label. No area, action type or
                // action index is set.
                result.actionString = mat.group(0)
            }
            24 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.switchOnUntilTime = mat.group(3)
                // A four-digit time such as "0730" is shown as "07:30"; any other length leaves
                // the time part empty.
                result.actionString = HUE_CONT_STR[3] + DELIMITER_CHARACTER + decode24HRTimeExpression(result.switchOnUntilTime)
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_UNTIL_INDEX
            }
            25 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.hueBrightnessLevel = mat.group(3)
                result.switchOnUntilTime = mat.group(4)
                val hueLevel = mat.group(3).toInt()
                val hueString = when (hueLevel) {
                    0 -> if (deviceType == "device_type.window_covering" || deviceType == "device_type.shutter") {
                            SHUTTER_STR[1]
                        } else {
                            HUE_CONT_STR[4]
                        }
                    99 -> "100%"
                    else -> hueLevel.toString() + "%"
                }
                result.actionString = HUE_CONT_STR[3] + DELIMITER_CHARACTER + decode24HRTimeExpression(mat.group(4)) + DELIMITER_CHARACTER + hueString
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_UNTIL_INDEX
            }
            26 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                val components = mat.toString().split("&").dropLastWhile { it.isEmpty() }.toTypedArray()
                // The tmst part is read the same way as in handler 19, stripping the five
                // characters of "tmst=". Values are positional: mode, heat, cool, schedule, fan
                // mode, offset. Extra values are ignored and missing ones leave those fields
                // untouched, so "tmst=1,20,26" sets only mode, heat and cool.
                val values = components[4].substring(5, components[4].length - 1).replace('.',',').split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                for ((index, s) in values.withIndex()) {
                    when (index) {
                        0 -> result.mThermoMode = s
                        1 -> result.mThermoHeatTemp = s
                        2 -> result.mThermoCoolTemp = s
                        3 -> result.mThermoSchedule = s
                        4 -> result.mThermoFanMode = s
                        5 -> result.mThermoOffset = s
                    }
                }
                // Power counts as on for any mode other than "0".
                result.mThermoPower = result.mThermoMode != "0"
                result.actionType = EditActionFragment.DEVICE_ACTION
            }
            27 -> {
                result.mGroupID = mat.group(1)
                // The shutter labels are used only when the group is found and has type "shutter";
                // an unknown ID falls back to the generic labels.
                val group = GroupsCenter.instace.getGroupByID(result.mGroupID)
                result.actionString = if (group != null && group.mType == "shutter") {
                    SHUTTER_STR[1]
                } else {
                    HUE_CONT_STR[4]
                }
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_OFF_INDEX
            }
            28 -> {
                result.mGroupID = mat.group(1)
                val group = GroupsCenter.instace.getGroupByID(result.mGroupID)
                result.actionString = if (group != null && group.mType == "shutter") {
                    SHUTTER_STR[0]
                } else {
                    HUE_CONT_STR[1]
                }
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_INDEX
            }
            29 -> {
                val HUE_CONT_STR = arrayOf( context.getString(R.string.v2_ha_action_toggle), context.getString(R.string.v2_ha_action_switch_on),
                                            context.getString(R.string.v2_ha_action_switch_on_for), context.getString(R.string.v2_ha_action_switch_on_until), context.getString(R.string.v2_ha_action_switch_off),
                                            context.getString(R.string.v2_de_hue_hue)  )
                result.mGroupID = mat.group(1)
                result.hueBrightnessLevel = mat.group(2)
                // As in handler 9, level 0 means off or close and 99 is shown as 100%.
                if (mat.group(2).toInt() == 0) {
                    val group = GroupsCenter.instace.getGroupByID(result.mGroupID)
                    result.actionString = if (group != null && group.mType == "shutter") {
                        SHUTTER_STR[1]
                    } else {
                        HUE_CONT_STR[4]
                    }
                } else {
                    val group = GroupsCenter.instace.getGroupByID(result.mGroupID)
                    result.actionString = if (group != null && group.mType == "shutter") {
                        SHUTTER_STR[0] + DELIMITER_CHARACTER + (if (mat.group(2) == "99") "100" else mat.group(2)) + "%"
                    } else {
                        HUE_CONT_STR[1] + DELIMITER_CHARACTER + (if (mat.group(2) == "99") "100" else mat.group(2)) + "%"
                    }
                }
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_HUE_SWITCH_ON_INDEX
            }
            30 -> {
                result.mGroupID = mat.group(1)
                result.actionString = HUE_CONT_STR[0]
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_TOGGLE_INDEX
            }
            31 -> {
                result.mGroupID = mat.group(1)
                result.switchOnTime = mat.group(2)
                // pd is decoded as in handler 14, so "pd=0" leaves the time part empty and gives
                // "<on for>;".
                result.actionString = HUE_CONT_STR[2] + DELIMITER_CHARACTER + decodeTime(context, mat.group(2))
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX
            }
            32 -> {
                result.mGroupID = mat.group(1)
                result.hueBrightnessLevel = mat.group(3)
                result.switchOnTime = mat.group(2)
                val hueLevel = mat.group(3).toInt()
                val hueString = when (hueLevel) {
                    0 -> {
                        val group = GroupsCenter.instace.getGroupByID(result.mGroupID)
                        if (group != null && group.mType == "shutter") {
                            SHUTTER_STR[1]
                        } else {
                            HUE_CONT_STR[4]
                        }
                    }
                    99 -> "100%"
                    else -> hueLevel.toString() + "%"
                }
                result.actionString = HUE_CONT_STR[2] + DELIMITER_CHARACTER + decodeTime(context, mat.group(2)) + DELIMITER_CHARACTER + hueString
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX
            }
            33 -> {
                result.mGroupID = mat.group(1)
                result.hueBrightnessLevel = mat.group(2)
                result.switchOnTime = mat.group(3)
                val hueLevel = mat.group(2).toInt()
                val hueString = when (hueLevel) {
                    0 -> {
                        val group = GroupsCenter.instace.getGroupByID(result.mGroupID)
                        if (group != null && group.mType == "shutter") {
                            SHUTTER_STR[1]
                        } else {
                            HUE_CONT_STR[4]
                        }
                    }
                    99 -> "100%"
                    else -> hueLevel.toString() + "%"
                }
                result.actionString = HUE_CONT_STR[2] + DELIMITER_CHARACTER + decodeTime(context, mat.group(3)) + DELIMITER_CHARACTER + hueString
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX
            }
            331 -> {
                result.mGroupID = mat.group(1)
                result.blinkForTime = mat.group(2)
                result.actionString = HUE_CONT_STR[5] + DELIMITER_CHARACTER + decodeTimeForSeconds(context, mat.group(2)) + DELIMITER_CHARACTER
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_HUE_BLINK_FOR_INDEX
            }
            34 -> {
                result.mGroupID = mat.group(1)
                result.hueHueLevel = mat.group(2)
                result.hueSaturationLevel = mat.group(3)
                result.actionString = context.getString(R.string.v2_de_hue_hue) + ": " + mat.group(2) + DELIMITER_CHARACTER + context.getString(R.string.v2_de_hue_saturation) + ": " + mat.group(3)
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_HUE_CONTROL_INDEX
            }
            341 -> {
                result.mGroupID = mat.group(1)
                result.hueHueLevel = mat.group(2)
                result.hueSaturationLevel = mat.group(3)
                result.actionString = context.getString(R.string.v2_de_hue_hue) + ": " + mat.group(2) + DELIMITER_CHARACTER + context.getString(R.string.v2_de_hue_saturation) + ": " + mat.group(3)
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_WHITES_CONTROL_INDEX
            }
            35 -> {
                result.mGroupID = mat.group(1)
                result.switchOnUntilTime = mat.group(2)
                result.actionString = HUE_CONT_STR[3] + DELIMITER_CHARACTER + decode24HRTimeExpression(result.switchOnUntilTime)
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_UNTIL_INDEX
            }
            36 -> {
                result.mGroupID = mat.group(1)
                result.hueBrightnessLevel = mat.group(2)
                result.switchOnUntilTime = mat.group(3)
                val hueLevel = mat.group(2).toInt()
                val hueString = when (hueLevel) {
                    0 -> {
                        val group = GroupsCenter.instace.getGroupByID(result.mGroupID)
                        if (group != null && group.mType == "shutter") {
                            SHUTTER_STR[1]
                        } else {
                            HUE_CONT_STR[4]
                        }
                    }
                    99 -> "100%"
                    else -> hueLevel.toString() + "%"
                }
                result.actionString = HUE_CONT_STR[3] + DELIMITER_CHARACTER + decode24HRTimeExpression(mat.group(3)) + DELIMITER_CHARACTER + hueString
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_UNTIL_INDEX
            }
            37 -> {
                result.mGroupID = mat.group(1)
                val components = mat.toString().split("&").dropLastWhile { it.isEmpty() }.toTypedArray()
                // A group regex has one '&' before tmst, so in the matcher's string form the
                // matched tmst part is components[2], not components[4] as for zone actions.
                val values = components[2].substring(5, components[2].length - 1).replace('.',',').split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                for ((index, s) in values.withIndex()) {
                    when (index) {
                        0 -> result.mThermoMode = s
                        1 -> result.mThermoHeatTemp = s
                        2 -> result.mThermoCoolTemp = s
                        3 -> result.mThermoSchedule = s
                        4 -> result.mThermoFanMode = s
                        5 -> result.mThermoOffset = s
                    }
                }
                result.mThermoPower = result.mThermoMode != "0"
                result.actionType = EditActionFragment.GROUP_ACTION
            }
            38 -> {
                result.mGroupID = mat.group(1)
                result.actionString = HUE_CONT_STR[0]
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_TOGGLE_INDEX
            }
            50 -> {
                result.zone = mat.group(1)
                result.switchOnTime = mat.group(2)
                result.actionType = EditActionFragment.EXTERNAL_OUTPUT
                // pu matched only digits, so the fallback to 0 covers values too large for an Int.
                // A period of 0 shows the bare label, and "pu=500" gives "<off> 500 ms".
                val t = try { Integer.parseInt(result.switchOnTime) } catch (e: Exception) { 0 }
                if (t == 0) {
                    result.actionString = HUE_CONT_STR[4]
                } else {
                    result.actionString = HUE_CONT_STR[4] + " " + result.switchOnTime + " ms"
                }
                result.action = EditActionFragment.ACTION_EXTERNAL_OUTPUT_OFF_INDEX
            }
            51 -> {
                result.zone = mat.group(1)
                result.switchOnTime = mat.group(2)
                result.actionType = EditActionFragment.EXTERNAL_OUTPUT
                val t = try { Integer.parseInt(result.switchOnTime) } catch (e: Exception) { 0 }
                if (t == 0) {
                    result.actionString = HUE_CONT_STR[1]
                } else {
                    result.actionString = HUE_CONT_STR[1] + " " + result.switchOnTime + " ms"
                }
                result.action = EditActionFragment.ACTION_EXTERNAL_OUTPUT_ON_INDEX
            }
        }

        return result

    }

    /**
     * Turns a pd value into a label: "0" gives an empty string, ":30" gives "30 <second>" and "5"
     * gives "5 <minute>". The regexes guarantee at least one character, so period[0] exists.
     */
    private fun decodeTime(context: Context, period: String): String {
        return when {
            period == "0" -> ""
            period[0] == ':' -> period.substring(1) + " " + context.getString(R.string.v2_second)
            else -> period + " " + context.getString(R.string.v2_minute)
        }
    }

    /**
     * Formats a blink period by its position in the blink_periods_numbs resource array, not by its
     * size. A value absent from the array, or at a position past 20, gives an empty string.
     */
    private fun decodeTimeForSeconds(context: Context, period: String): String {
        val periodArr = context.resources.getIntArray(R.array.blink_periods_numbs)
        val sequence = period.removePrefix(":").toInt()
        val timePosition = periodArr.indexOf(sequence)
        // The first entries of the period list are in seconds, the following ones in minutes
        return when {
            timePosition in 0..10 -> "$sequence ${context.getString(R.string.v2_second)}"
            // Values in the minute positions are seconds divided by 60 with integer division. For
            // example, 120 found at a position from 11 to 20 shows as "2 <minute>".
            timePosition in 11..20 -> "${sequence / 60} ${context.getString(R.string.v2_minute)}"
            else -> ""
        }
    }

    /**
     * Inserts a colon after the first two characters of a four-character value, so "0730" gives
     * "07:30"; other lengths give an empty string.
     */
    private fun decode24HRTimeExpression (expression: String): String {
        return when (expression.length) {
            4 -> expression.substring(0,2) + ":" + expression.substring(2,4)
            else -> ""
        }
    }

    /**
     * Decodes a UPIC action value for the device at result.area and result.zone, so those must be
     * set first. It stores the zero-based appliance in result.action and the button in
     * result.upicApplianceButtonIndex, then returns their labels. A missing or non-UPIC device
     * returns two empty strings and leaves result unchanged.
     */
    fun getUPICApplianceString(result: ActionResult, upicHexCodedString: String): UPICApplianceOperationPair {
        // The digits are parsed as a decimal number before being split into two base-16 digits.
        val upicValue = upicHexCodedString.toInt()
        val upicDevice = DevicesCenter.getInstace().getDeviceByAreaZone(result.area, result.zone)
        if (upicDevice != null && upicDevice.type == "device_type.upic") {
            val applianceTypes = upicDevice.getUPICType()
            // The value holds the appliance in its upper and the button in its lower four bits, both counted from 1
            val action = upicValue / 16
            val btnIndex = upicValue % 16
            // For example, 35 gives 35 / 16 = 2 and 35 % 16 = 3, so appliance index 1 and button
            // index 2.
            result.action = action - 1
            result.upicApplianceButtonIndex = btnIndex - 1
            // A zero digit would give -1, which is clamped to 0 so the lookups below start at the
            // first entry.
            if (result.action < 0) {
                result.action = 0
            }
            if (result.upicApplianceButtonIndex < 0) {
                result.upicApplianceButtonIndex = 0
            }

            // Appliance names come from a fixed resource list for the Secom flavor and from the
            // device for other flavors.
            val applianceArgs = if (FlavorFactory.getFlavorInstance().isSecomUPIC()) {
                MyApplication.instance.resources.getStringArray(R.array.action_upic_appliances);
            } else {
                val nameArray = upicDevice.getUPICName()
                for (k in nameArray.indices) {
                    // Unnamed appliances are shown as the generic appliance label with their
                    // one-based position, so index 1 becomes "<appliance> 2".
                    if (nameArray[k].toString() == "")
                        nameArray[k] = MyApplication.instance.resources.getString(R.string.v2_ha_upic_appliance) + " " + (k + 1)
                }
                nameArray.toTypedArray()
            }
            val appliance = applianceArgs[result.action]

            var buttonArgs = if (FlavorFactory.getFlavorInstance().isSecomUPIC().not()) {
                // For other flavors the button list depends on the device's type letter at the
                // same index. E, D and C select the ac_fan, ac and audioplayer lists; every other
                // letter selects the tv_setopbox list.
                var applianceView = when (applianceTypes[result.action]) {
                    'E' -> R.array.action_upic_appliance_ac_fan_buttons
                    'D' -> R.array.action_upic_appliance_ac_buttons
                    'C' -> R.array.action_upic_appliance_audioplayer_buttons
                    'B' -> R.array.action_upic_appliance_tv_setopbox_buttons
                    'A' -> R.array.action_upic_appliance_tv_setopbox_buttons
                    else -> R.array.action_upic_appliance_tv_setopbox_buttons
                }
                MyApplication.instance.resources.getStringArray(applianceView)
            } else {
                // The Secom flavor chooses the button list from the appliance position instead of
                // a type letter.
                var applianceView = when {
                    (result.action == EditActionFragment.UPIC_APPLIANCE1_INDEX) || (result.action == EditActionFragment.UPIC_APPLIANCE4_INDEX) -> R.array.action_upic_appliance_tv_setopbox_buttons_secom
                    (result.action == EditActionFragment.UPIC_APPLIANCE2_INDEX) -> R.array.action_upic_appliance_ac_buttons_secom
                    (result.action == EditActionFragment.UPIC_APPLIANCE3_INDEX) -> R.array.action_upic_appliance_audioplayer_buttons_secom
                    (result.action == EditActionFragment.UPIC_APPLIANCE5_INDEX) -> R.array.action_upic_appliance_ac_fan_buttons_secom
                    else -> EditActionFragment.UPIC_APPLIANCE1_INDEX
                }
                MyApplication.instance.resources.getStringArray(applianceView)
            }
            // The button digit indexes the chosen list directly.
            val button = buttonArgs[result.upicApplianceButtonIndex]
            val upicApplianceOperation = UPICApplianceOperationPair(appliance, button)
            return upicApplianceOperation
        } else {
            return UPICApplianceOperationPair("", "")
        }
    }

    /**
     * Flat table of regex and handler number pairs, read in this order by decodeSceneAction. The
     * first unanchored find wins, so forms with extra parameters come before their shorter
     * prefixes, such as sw=on&pd before sw=on and sw=(\d+)&ut before sw=(\d+). In "(:?\d+)" the
     * colon is optional and captured, and decodeTime reads it as a period in seconds.
     */
    val action_pattern =
            arrayOf(
                    "a=(\\d+)&z=(\\d+)&sw=off",
                    "1",
                    "a=(\\d+)&z=(\\d+)&sw=on&pd=(:?\\d+)",
                    "14",
                    "a=(\\d+)&z=(\\d+)&sw=on&ut=(\\d+)",
                    "24",
                    "a=(\\d+)&z=(\\d+)&sw=(\\d+)&ut=(\\d+)",
                    "25",
                    "a=(\\d+)&z=(\\d+)&sw=on",
                    "2",
                    "a=(\\d+)&m=(\\d+)",
                    "5",
                    "a=(\\d+)&z=(\\d+)&req=img_nf",
                    "16",
                    "a=(\\d+)&req=img_all_nf",
                    "17",
                    "a=(\\d+)&z=(\\d+)&req=img",
                    "6",
                    "a=(\\d+)&req=img_all",
                    "7",
                    "a=(\\d+)&z=(\\d+)&upic=(\\d+)",
                    "8",
                    "a=(\\d+)&z=(\\d+)&pd=(:?\\d+)&sw=(\\d+)",
                    "20",
                    "a=(\\d+)&z=(\\d+)&sw=(\\d+)&pd=(:?\\d+)",
                    "21",
                    "a=(\\d+)&z=(\\d+)&identify=(:?\\d+)",
                    "211",
                    "a=(\\d+)&z=(\\d+)&hue=(\\d+)[,.](\\d+)",
                    "22",
                    "a=(\\d+)&z=(\\d+)&hue=([A-Za-z]+)[,.](\\d+)",
                    "221",
                    "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]",
                    "23",
                    "a=(\\d+)&z=(\\d+)&trigger=(\\w+)",
                    "10",
                    //sw toggle
                    "a=(\\d+)&z=(\\d+)&sw=toggle",
                    "11",
                    "a=(\\d+)&z=(\\d+)&sw=(\\d+)",
                    "9",
                    "a=(\\d+)&z=(\\d+)&req=vid",
                    "12",
                    "a=(\\d+)&req=vid_all",
                    "13",
                    "a=(\\d+)&z=(\\d+)&pd=(:?\\d+)&sw=on",
                    "14",
                    "a=(\\d+)&z=(\\d+)&pd=(:?\\d+)&sw=toggle",
                    "11",
                    "a=(\\d+)&trigger=USR(\\d+)",
                    "18",

                    //Taisei A/C
                    "a=(\\d+)&z=(\\d+)&saanet=[0-9,.]*",
                    "19",

                    //Thermostat
                    "a=(\\d+)&z=(\\d+)&tmst=[0-9,.x]*",
                    "26",

                    //IR Alert
                    "a=(\\d+)&z=(\\d+)&scmd=pr=(\\d+)",
                    "15",

                    //External Output
                    "z=(\\d+)&pu=(\\d+)&sw=off",
                    "50",
                    "z=(\\d+)&pu=(\\d+)&sw=on",
                    "51",

                    // Group (tag) actions
                    "tag=(\\d+)&sw=off",
                    "27",
                    "tag=(\\d+)&sw=on&pd=(:?\\d+)",
                    "31",
                    "tag=(\\d+)&sw=on&ut=(\\d+)",
                    "35",
                    "tag=(\\d+)&sw=(\\d+)&ut=(\\d+)",
                    "36",
                    "tag=(\\d+)&sw=on",
                    "28",
                    "tag=(\\d+)&pd=(:?\\d+)&sw=(\\d+)",
                    "32",
                    "tag=(\\d+)&sw=(\\d+)&pd=(:?\\d+)",
                    "33",
                    "tag=(\\d+)&identify=(:?\\d+)",
                    "331",
                    "tag=(\\d+)&hue=(\\d+)[,.](\\d+)",
                    "34",
                    "tag=(\\d+)&hue=([A-Za-z]+)[,.](\\d+)",
                    "341",

                    "tag=(\\d+)&pd=(:?\\d+)&sw=toggle",
                    "30",
                    "tag=(\\d+)&sw=toggle",
                    "38",
                    "tag=(\\d+)&sw=(\\d+)",
                    "29",
                    "tag=(\\d+)&pd=(:?\\d+)&sw=on",
                    "31",
                    "tag=(\\d+)&tmst=[0-9,.x]*",
                    "37"
            )

    /**
     * Pairs each regex at an even position with the number after it, so an odd-length table would
     * drop its last regex. This line must stay after action_pattern, because object properties are
     * initialized in declaration order.
     */
    val patterns = Array(action_pattern.size / 2) { i -> PatternPair(Pattern.compile(action_pattern[2 * i]), action_pattern[2 * i + 1].toInt()) }
    /**
     * Separator placed between label parts, for example between the on label and a level or a
     * time.
     */
    val DELIMITER_CHARACTER = ";"

}
