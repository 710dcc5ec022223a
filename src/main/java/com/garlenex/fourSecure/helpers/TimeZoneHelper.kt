package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.R

/**
 * The time zones offered for a panel or an IP camera: readable names for the spinners, raw values
 * (tz database ids) for the server.
 */
object TimeZoneHelper {

    private val sTimeZones: List<Pair<String, String>> = listOf(
        "(GMT-11:00) American Samoa" to "Pacific/Pago_Pago",
        "(GMT-10:00) Hawaii" to "Pacific/Honolulu",
        "(GMT-09:00) Alaska" to "America/Anchorage",
        "(GMT-08:00) Pacific Time (US & Canada)" to "America/Los_Angeles",
        "(GMT-07:00) Arizona" to "America/Phoenix",
        "(GMT-07:00) Mountain Time (US & Canada)" to "America/Denver",
        "(GMT-06:00) Central Time (US & Canada)" to "America/Chicago",
        "(GMT-05:00) Eastern Time (US & Canada)" to "America/New_York",
        "(GMT-05:00) Indiana (East)" to "America/Indiana/Indianapolis",
        "(GMT-04:00) Atlantic Time (Canada)" to "America/Halifax",
        "(GMT-04:00) Puerto Rico" to "America/Puerto_Rico",
        "(GMT+10:00) Guam" to "Pacific/Guam"
    )

    /**
     * The spinner rows: the hint ("nothing chosen") at position 0, then the readable names.
     */
    fun getTimeZones(): List<String?> {
        val timeZones = ArrayList<String?>()
        timeZones.add(UIHelper.getResString(R.string.v2_hd_timezone))
        sTimeZones.forEach { timeZones.add(it.first) }
        return timeZones
    }

    /**
     * Readable name to raw value; the hint or an unknown name gives "".
     */
    fun mapTimeZoneToRawValue(timeZone: String): String {
        return sTimeZones.firstOrNull { it.first == timeZone }?.second ?: ""
    }

    /**
     * Raw value to readable name; an unknown raw value is returned as it is.
     */
    fun mapRawValueToTimeZone(rawValue: String): String {
        return sTimeZones.firstOrNull { it.second == rawValue }?.first ?: rawValue
    }
}
