/*
 * Holds the display labels for rule triggers and builds the list of triggers offered under the
 * current build flavor. Each label is read from the application's string resources when the object
 * is first accessed, so MyApplication.instance must already be set by then. After that first
 * access the labels stay fixed. getTriggers builds a new list on every call and adds the labels in
 * a set order. It includes the mode-change, timed door/contact and video doorphone groups only
 * when the flavor reports support for them.
 */
package com.garlenex.fourSecure.haTab.rule

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory

object Triggers {
    val MODE_CHANGE: String = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_mode_change)
    val MODE_CHANGE_EXIT: String = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_mode_change_exit)
    val MODE_CHANGE_ENTRY: String = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_mode_change_entry)
    val DC_OPEN: String = MyApplication.instance.getString(R.string.v2_de_status_dc_open)
    val DC_CLOSE: String = MyApplication.instance.getString(R.string.v2_de_status_dc_close)
    val DC_OPEN_For_Awhile: String = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_dc_open_awhile)
    val DC_CLOSE_For_Awhile: String = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_dc_closed_awhile)
    val MOTION: String = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_motion)
    val NO_MOTION: String = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_no_motion)
    val SCENE_BUTTON: String = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_scene_button_pressed)
    val TRIGGER_ALARM: String = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_alarm)
    val SCHEDULE: String = MyApplication.instance.getString(R.string.v2_schedule)
    val TEMP_ABOVE: String = MyApplication.instance.getString(R.string.v2_temperature_above)
    val TEMP_BELOW: String = MyApplication.instance.getString(R.string.v2_temperature_below)
    val HUMIDITY_ABOVE: String = MyApplication.instance.getString(R.string.v2_humidity_above)
    val HUMIDITY_BELOW: String = MyApplication.instance.getString(R.string.v2_humidity_below)
    val POWER_CONSUMPTION: String = MyApplication.instance.getString(R.string.v2_power_consumption_above)
    val AIR_QUALITY_INDEX: String = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_aqs_aqi)
    val AIR_QUALITY_CO2: String = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_aqs_co2)
    val LUX_ABOVE: String = MyApplication.instance.getString(R.string.v2_lux_above)
    val LUX_BELOW: String = MyApplication.instance.getString(R.string.v2_lux_below)
    val DIDO_OPEN: String = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_di_open)
    val DIDO_CLOSE: String = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_di_closed)
    /**
     * Unlike the other labels, these two each join two resource strings with a single space: the
     * device-type name followed by its status text.
     */
    val DIO52_DI_OPEN = "${MyApplication.instance.getString(R.string.v2_de_type_dio52_di)} ${MyApplication.instance.getString(R.string.v2_de_dio52_status_1)}"
    val DIO52_DI_CLOSE = "${MyApplication.instance.getString(R.string.v2_de_type_dio52_di)} ${MyApplication.instance.getString(R.string.v2_de_dio52_status_0)}"
    val VDP_BUTTON_PRESSED: String = MyApplication.instance.getString(R.string.v2_ha_rule_trigger_vdp_button_pressed)

    /**
     * Returns a fresh mutable list, so a caller can change it without affecting later calls. With
     * no flavor groups it holds 20 labels, and with all three groups it holds 20 + 3 + 2 + 1 = 26.
     * Each label's position follows the order of the adds below.
     */
    fun getTriggers(): ArrayList<String> {
        val arrayList: ArrayList<String> = arrayListOf()
        // When present, the three mode-change labels come first, so including them moves every
        // later entry down by three places.
        if (FlavorFactory.getFlavorInstance().isSupportModeChange()) {
            arrayList.add(MODE_CHANGE)
            arrayList.add(MODE_CHANGE_EXIT)
            arrayList.add(MODE_CHANGE_ENTRY)
        }
        arrayList.add(DC_OPEN)
        arrayList.add(DC_CLOSE)
        // The two timed door/contact labels sit right after the plain open/close pair when the
        // flavor supports them.
        if (FlavorFactory.getFlavorInstance().isSupportDCOpenForWhile()) {
            arrayList.add(DC_OPEN_For_Awhile)
            arrayList.add(DC_CLOSE_For_Awhile)
        }
        arrayList.add(MOTION)
        arrayList.add(NO_MOTION)
        arrayList.add(SCENE_BUTTON)
        arrayList.add(TRIGGER_ALARM)
        arrayList.add(SCHEDULE)
        arrayList.add(TEMP_ABOVE)
        arrayList.add(TEMP_BELOW)
        arrayList.add(HUMIDITY_ABOVE)
        arrayList.add(HUMIDITY_BELOW)
        arrayList.add(POWER_CONSUMPTION)
        arrayList.add(AIR_QUALITY_INDEX)
        arrayList.add(AIR_QUALITY_CO2)
        arrayList.add(LUX_ABOVE)
        arrayList.add(LUX_BELOW)
        arrayList.add(DIDO_OPEN)
        arrayList.add(DIDO_CLOSE)
        arrayList.add(DIO52_DI_OPEN)
        arrayList.add(DIO52_DI_CLOSE)
        // When the flavor supports it, the video doorphone trigger is always added last, so it
        // never shifts the position of any other label.
        if (FlavorFactory.getFlavorInstance().isSupportVDPTrigger()) {
            arrayList.add(VDP_BUTTON_PRESSED)
        }
        return arrayList
    }
}
