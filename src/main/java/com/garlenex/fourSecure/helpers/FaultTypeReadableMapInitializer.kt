/*
 * Builds a new HashMap from fault keys to readable fault names through UIHelper.getResString, in
 * two groups. Device faults use the "device_status." prefix, and panel faults use bare camelCase
 * keys. Some panel keys reuse the device fault strings.
 */
package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.R
import java.util.HashMap

/**
 * Builds the map from device and panel fault keys to their readable names.
 */
internal object FaultTypeReadableMapInitializer : () -> HashMap<String, String> {
    override fun invoke(): HashMap<String, String> {
        var map  = HashMap<String,String>()
        map["device_status.tamper_open"] =  UIHelper.getResString(R.string.v2_de_fault_tamper_open)
        map["device_status.supervision_error"] = UIHelper.getResString(R.string.v2_de_fault_supervision_error)
        map["device_status.low_battery"] = UIHelper.getResString(R.string.v2_de_fault_low_battery)
        map["device_status.control_error"] = UIHelper.getResString(R.string.v2_de_fault_control_error)
        map["device_status.out_of_order"] = UIHelper.getResString(R.string.v2_de_fault_out_of_order)
        map["device_status.ac_fail"] = UIHelper.getResString(R.string.v2_de_fault_ac_failure)

        // Panel keys carry no prefix. acfail uses the panel AC string, not the
        // v2_de_fault_ac_failure resource that device_status.ac_fail uses.
        map["acfail"] = UIHelper.getResString(R.string.v2_panel_ac_fail)
        // lowBattery and tamper reuse the device fault strings, so panel and device faults of
        // these kinds share their wording.
        map["lowBattery"] = UIHelper.getResString(R.string.v2_de_fault_low_battery)
        map["batteryMissingDead"] = UIHelper.getResString(R.string.v2_panel_battery_no)
        map["tamper"] = UIHelper.getResString(R.string.v2_de_fault_tamper_open)
        map["jam"] = UIHelper.getResString(R.string.v2_panel_jamming)
        return map
    }
}
