/*
 * Supplies the labels of the rule condition types offered for selection. Each label is read once
 * from string resources when Conditions is first used.
 */
package com.garlenex.fourSecure.haTab.rule

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory
import java.util.ArrayList

object Conditions {
    val MODE = MyApplication.instance.getString(R.string.v2_security_mode)
    val TEMPERATURE_RANGE = MyApplication.instance.getString(R.string.v2_temperature_range)
    val LUX_LEVEL_RANGE = MyApplication.instance.getString(R.string.v2_lux_level_range)
    val TIME_PERIOD = MyApplication.instance.getString(R.string.v2_ha_rule_condition_time_period)
    val ALARM = MyApplication.instance.getString(R.string.v2_alarm)

    /**
     * Returns a new list on each call. MODE comes first only when the flavor supports mode change,
     * so the list has five entries with it and four without. Temperature, lux, time period and
     * alarm always follow, in that order.
     */
    fun getConditions() : ArrayList<String> {
        val conditions = ArrayList<String>()
        val flavor = FlavorFactory.getFlavorInstance()
        if (flavor.isSupportModeChange()) {
            conditions.add(MODE)
        }
        conditions.add(TEMPERATURE_RANGE)
        conditions.add(LUX_LEVEL_RANGE)
        conditions.add(TIME_PERIOD)
        conditions.add(ALARM)
        return conditions
    }
}
