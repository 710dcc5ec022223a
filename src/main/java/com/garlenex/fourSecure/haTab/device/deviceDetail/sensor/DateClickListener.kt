/*
 * Opens a date picker when the fragment's start or end date view is clicked. The picker allows
 * dates from QUERY_DAYS_MAXIMUM days before the current hour up to the current hour, with the
 * current hour preselected. The calendar used for those bounds is given to the start or end date
 * listener that the chosen view needs.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail.sensor

import android.view.View
import java.util.Calendar

internal class DateClickListener(val fragment: SensorHistoryFragment) : View.OnClickListener {

    override fun onClick(view: View?) {
        val calendar = Calendar.getInstance()
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0

        val now = calendar.time
        calendar.time = now
        calendar.add(Calendar.DAY_OF_MONTH, -fragment.QUERY_DAYS_MAXIMUM)
        val minDate = calendar.time
        calendar.time = now
        // Adding zero days makes maxDate equal to now.
        calendar.add(Calendar.DAY_OF_MONTH, 0)
        val maxDate = calendar.time

        if (view === fragment.startDateTextView) {
            // The calendar is left at now, so the listener later keeps the current hour with its
            // minutes, seconds and milliseconds at zero. A click on any other view does nothing.
            fragment.showDatePickerDialog(now, minDate, maxDate, StartDateSetListener(this, calendar))
        } else if (view === fragment.endDateTextView) {
            fragment.showDatePickerDialog(now, minDate, maxDate, EndDateSetListener(this, calendar))
        }
    }
}
