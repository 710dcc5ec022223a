/*
 * Holds a panel's arming state: mode strings and fault codes shared as constants, the area count,
 * one status entry per area and the GSM value. isZXPanel tells panel families apart by the
 * firmware version string.
 */
package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.GlobalInfo

class Panel {
    companion object {
        val DISARM = "disarm"
        val ARM = "arm"
        val HOME = "home"
        /**
         * Single-area home modes end in the area's number; combined modes join two numbers, as in
         * "home_1_2".
         */
        val HOME_A = "home_1"
        val HOME_B = "home_2"
        val HOME_C = "home_3"
        val HOME_AB = "home_1_2"
        val HOME_AC = "home_1_3"
        val HOME_BC = "home_2_3"

        const val STATUS_FAULT_JAMMING = "jam"
        const val STATUS_FAULT_BATTERY_MISSING_OR_DEAD = "batteryMissingDead"
        const val STATUS_FAULT_AC_FAIL = "acfail"
        const val STATUS_FAULT_TAMPERING = "tamper"
        const val STATUS_FAULT_LOW_BATTERY = "lowBattery"

        fun isZXPanel() : Boolean {
            // The check is case sensitive: a version starting with "ZX" gives true, one starting
            // with "zx" gives false.
            return GlobalInfo.sFMVersion.startsWith("ZX")
        }
    }

    var mNumberOfAreas: Int = 0
    var mAreaModes = ArrayList<PanelStatus>()

    var mPanelGSM = "0"

    /**
     * Per-area entry: area id, mode string such as ARM or HOME_A, and whether a burglar alarm is
     * active.
     */
    data class PanelStatus(
        var mArea: String,
        var mMode: String,
        var mBurglar: Boolean)
}
