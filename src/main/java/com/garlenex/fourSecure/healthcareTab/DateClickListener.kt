/*
 * Opens a date picker when the fragment's start or end date view is tapped. The picker starts at
 * the current hour, can go back QUERY_DAYS_MAXIMUM days and cannot go past today. The chosen day
 * is then handed to a start or end set-listener.
 */
package com.garlenex.fourSecure.healthcareTab

import android.view.View
import java.util.Calendar
import java.util.Date

internal class DateClickListener(val fragment: HCDeviceDetailFragment) : View.OnClickListener {

    override fun onClick(view: View?) {

        val calendar = Calendar.getInstance()
        // Zeroing everything below the hour means the min, max and later picked dates all carry
        // the current hour and nothing finer.
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        val now: Date = calendar.time
        // The calendar is reset to now before each offset, so both limits are measured from now; a
        // maximum of 30 puts the minimum 30 days back.
        calendar.time = now
        calendar.add(Calendar.DATE, -HCDeviceDetailFragment.QUERY_DAYS_MAXIMUM)
        val minDate: Date = calendar.time
        calendar.time = now
        calendar.add(Calendar.DATE, 0)
        val maxDate: Date = calendar.time
        // The calendar, left at maxDate, is shared with the set-listener, which overwrites only
        // the date fields. Taps on any other view do nothing.
        when (view) {
            fragment.startDateTextView -> {
                fragment.showDatePickerDialog(now, minDate, maxDate, DateSetListenerStart(this, calendar))
            }
            fragment.endDateTextView -> {
                fragment.showDatePickerDialog(now, minDate, maxDate, DateSetListenerEnd(this, calendar))
            }
        }
    }

}
