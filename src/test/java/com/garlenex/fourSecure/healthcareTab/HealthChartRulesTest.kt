/*
 * Checks the rules the health chart formats with: the time axis's date order, the temperature
 * axis's rounding, and how far the history picker's end date may run. The @Before pins the JVM
 * default zone and the day parser to UTC, so parsed days and minute values don't depend on the
 * machine. Tests overwrite the global date order and temperature unit; @After puts back the values
 * saved when the test instance was built, so later tests see the original settings.
 */
package com.garlenex.fourSecure.healthcareTab

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.haTab.device.deviceDetail.sensor.SensorHistoryFragment
import com.garlenex.fourSecure.testing.AppTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/** The rules the health history screen draws with (the screen itself: HealthCareTabTest). */
class HealthChartRulesTest : AppTest() {
    /**
     * Read when JUnit builds the instance for each test, before utc() runs, so these hold the
     * settings that restore() must put back.
     */
    private val zone = TimeZone.getDefault()
    private val dateFormat = GlobalInfo.sUserInfo.mDateFormat
    private val temperature = GlobalInfo.sTempertureFormat
    private val day = SimpleDateFormat("yyyy/MM/dd", Locale.US)

    /**
     * The day parser was built before the default zone changed and keeps its own zone, so it has
     * to be set to UTC separately.
     */
    @Before fun utc() { TimeZone.setDefault(TimeZone.getTimeZone("UTC")); day.timeZone = TimeZone.getTimeZone("UTC") }
    @After fun restore() { TimeZone.setDefault(zone); GlobalInfo.sUserInfo.mDateFormat = dateFormat; GlobalInfo.sTempertureFormat = temperature }

    @Test
    fun timeAxisReadsMinutesInTheUsersDateOrder() {
        // The charts put minutes since the epoch on X: 2024/03/05 12:00 UTC.
        val minutes = TimeUnit.MILLISECONDS.toMinutes(day.parse("2024/03/05")!!.time + TimeUnit.HOURS.toMillis(12)).toFloat()
        // Each formatter is created after its setting changes: with order 0 the same minute value
        // reads month/day, with order 1 day/month.
        GlobalInfo.sUserInfo.mDateFormat = 0
        assertEquals("03/05", AxisValueFormatter().getFormattedValue(minutes))
        GlobalInfo.sUserInfo.mDateFormat = 1
        assertEquals("05/03", AxisValueFormatter().getFormattedValue(minutes))
    }

    @Test
    fun temperatureAxisShowsConvertedFahrenheitOnce() {
        GlobalInfo.sTempertureFormat = "F"
        // In Fahrenheit the value is only rounded to one decimal, so 98.64 reads 98.6 and is not
        // converted a second time.
        assertEquals("98.6", AxisFarenheitFormatter().getFormattedValue(98.64f))
        GlobalInfo.sTempertureFormat = "C"
        assertEquals("36.5", AxisFarenheitFormatter().getFormattedValue(36.5f))
    }

    @Test
    fun pickerEndIsAMonthLaterButNeverAfterToday() {
        // A start on the last day of a long month moves to the last day of the next month.
        assertEquals("2024/02/29", day.format(SensorHistoryFragment.nextMonthDate(day.parse("2024/01/31")!!, day)))
        val tenDaysAgo = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -10) }.time
        // Ten days back plus a month would pass today, so the end is held at today; only the
        // formatted days are compared, which ignores the time of day.
        val end = SensorHistoryFragment.nextMonthDate(tenDaysAgo, day)
        assertEquals(day.format(Date()), day.format(end))
    }
}
