/*
 * Turns chart axis values, read as whole minutes since the epoch, into short day-and-month labels
 * whose order follows the user's date format setting. A new SimpleDateFormat in the default locale
 * is built on every call.
 */
package com.garlenex.fourSecure.healthcareTab

import com.garlenex.fourSecure.GlobalInfo
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

@Suppress("DEPRECATION")
class AxisValueFormatter : ValueFormatter() {

    override fun getFormattedValue(value: Float): String {
        // Only setting 1 gives the day-first dd/MM order; 0, 2 and any other value all give MM/dd.
        // For example, 1440 minutes is one day after the epoch.
        val sdf: SimpleDateFormat = when(GlobalInfo.sUserInfo.mDateFormat) {
            0 -> {
                SimpleDateFormat("MM/dd", Locale.getDefault())
            }
            1 -> {
                SimpleDateFormat("dd/MM", Locale.getDefault())
            }
            2 -> {
                SimpleDateFormat("MM/dd", Locale.getDefault())
            }
            else -> {
                SimpleDateFormat("MM/dd", Locale.getDefault())
            }
        }

        // axis values are minutes since the epoch
        return sdf.format(Date(TimeUnit.MINUTES.toMillis(value.toLong())))
    }

}
