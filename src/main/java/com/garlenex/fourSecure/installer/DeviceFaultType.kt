/*
 * Lists device fault kinds, each tied to the JSON key that Dashboard matches against. Each one
 * supplies a localized title, a dotted device_status string and a fixed slot index. Dashboard
 * finds a constant by key equality and uses toIndex to place that fault's count.
 */
package com.garlenex.fourSecure.installer

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

/**
 * key must equal the JSON field name exactly, because Dashboard selects the constant with first on
 * key equality.
 */
enum class DeviceFaultType(val key: String) {
    /**
     * The six constants return distinct indices 0 to 5, so a device_faults object holding all six
     * keys fills every slot. SupervisionFailure lands at 0 and AcFailure at 5, whatever their
     * declaration order.
     */
    BatteryLow("battery_low"){
        override fun toTitle() = UIHelper.getResString(R.string.v2_de_fault_low_battery)
        override fun mapToStatusType() = "device_status.low_battery"
        override fun toIndex(): Int = 2
    },
    TamperOpen("tamper_open"){
        override fun toTitle() = UIHelper.getResString(R.string.v2_de_fault_tamper_open)
        override fun mapToStatusType() = "device_status.tamper_open"
        override fun toIndex(): Int = 1
    },
    SupervisionFailure("supervision_failure"){
        override fun toTitle() = UIHelper.getResString(R.string.v2_de_fault_supervision_error)
        override fun mapToStatusType() = "device_status.supervision_error"
        override fun toIndex(): Int = 0
    },
    ControlError("control_error"){
        override fun toTitle() = UIHelper.getResString(R.string.v2_de_fault_control_error)
        override fun mapToStatusType() = "device_status.control_error"
        override fun toIndex(): Int = 3
    },
    OutOfOrder("out_of_order"){
        override fun toTitle() = UIHelper.getResString(R.string.v2_de_fault_out_of_order)
        override fun mapToStatusType() = "device_status.out_of_order"
        override fun toIndex(): Int = 4
    },
    AcFailure("ac_fail"){
        override fun toTitle() = UIHelper.getResString(R.string.v2_de_fault_ac_failure)
        // The status string keeps the JSON key form ac_fail rather than the constant name.
        override fun mapToStatusType() = "device_status.ac_fail"
        override fun toIndex(): Int = 5
    };
    abstract fun toTitle(): String
    abstract fun mapToStatusType(): String
    abstract fun toIndex(): Int
}
