/*
 * Stores the picked start date in the fragment's date range and republishes it. Unlike the
 * end-date listener, it leaves endDate unchanged, even in single-day mode.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail.sensor

import android.app.DatePickerDialog
import android.widget.DatePicker
import com.garlenex.fourSecure.helpers.LogUtils
import java.util.Calendar

internal class StartDateSetListener(private val clickListener: DateClickListener, private val calendar: Calendar) : DatePickerDialog.OnDateSetListener {

    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, day: Int) {
        // Only the date fields change, so the time stays at the whole hour set by the click
        // listener.
        calendar.set(year, month, day)
        val startDate = calendar.time

        val dateRange = clickListener.fragment.dateRangeLiveData.value!!
        dateRange.startDate = startDate

        // The same range object is changed in place and then posted so observers see the new
        // start.
        clickListener.fragment.dateRangeLiveData.postValue(dateRange)

        LogUtils.d("climax.4secure", "[Set date] startDate = ${dateRange.startDate}, endDate = ${dateRange.endDate}")
    }
}
