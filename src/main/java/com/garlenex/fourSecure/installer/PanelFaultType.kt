/*
 * Lists five panel fault kinds, each with a key string and three overrides: a localized title, a
 * status-type name and a fixed index. The index order differs from declaration order: ACFail 0,
 * Tamper 1, BatteryMissingDead 2, Jamming 3, BatteryLow 4. Because of this, ordinal and toIndex
 * agree only for ACFail and BatteryMissingDead.
 */
package com.garlenex.fourSecure.installer

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

/**
 * key and mapToStatusType spell names differently, so the two are not interchangeable: for
 * example, Jamming has key "jamming" but status type "jam".
 */
enum class PanelFaultType(val key: String) {
    ACFail("ac_fail") {
        override fun toTitle(): String {
            return UIHelper.getResString(R.string.v2_panel_ac_fail)
        }

        override fun mapToStatusType(): String {
            return "acfail"
        }

        override fun toIndex(): Int {
            return 0
        }
    },
    BatteryLow("battery_low") {
        override fun toTitle(): String {
            return UIHelper.getResString(R.string.v2_de_fault_low_battery)
        }

        override fun mapToStatusType(): String {
            return "lowBattery"
        }

        override fun toIndex(): Int {
            return 4
        }
    },
    BatteryMissingDead("battery_missing_dead") {
        override fun toTitle(): String {
            return UIHelper.getResString(R.string.v2_panel_battery_no)
        }

        override fun mapToStatusType(): String {
            return "batteryMissingDead"
        }

        override fun toIndex(): Int {
            return 2
        }
    },
    Tamper("tamper") {
        override fun toTitle(): String {
            return UIHelper.getResString(R.string.v2_de_fault_tamper_open)
        }

        override fun mapToStatusType(): String {
            return "tamper"
        }

        override fun toIndex(): Int {
            return 1
        }
    },
    Jamming("jamming") {
        override fun toTitle(): String {
            return UIHelper.getResString(R.string.v2_panel_jamming)
        }

        override fun mapToStatusType(): String {
            return "jam"
        }

        override fun toIndex(): Int {
            return 3
        }
    }
    ;

    /**
     * The title is looked up through UIHelper.getResString on each call, so it follows the current
     * string resources.
     */
    abstract fun toTitle(): String

    abstract fun mapToStatusType(): String

    /**
     * Across the five entries, each value from 0 to 4 is used exactly once.
     */
    abstract fun toIndex(): Int
}
