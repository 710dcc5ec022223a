/*
 * Stores the day picked for the end of the range in the fragment's date range. In single-day mode
 * it also copies that day into the start. The range is then posted so the fragment's observers see
 * it.
 */
package com.garlenex.fourSecure.healthcareTab

import android.app.DatePickerDialog
import android.widget.DatePicker
import com.garlenex.fourSecure.helpers.LogUtils
import java.util.Calendar
import java.util.Date

internal class DateSetListenerEnd(private val listener: DateClickListener, private val calendar: Calendar) : DatePickerDialog.OnDateSetListener {

    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, day: Int) {

        // The month is zero-based, and the hour and finer fields set by the click handler stay as
        // they were.
        calendar.set(year, month, day)
        val endDate: Date = calendar.time

        // Throws if either LiveData is still empty. The same object is changed in place and then
        // posted again.
        val dateRange = listener.fragment.dateRangeLiveData.value!!
        dateRange.endDate = endDate
        // a single specified day uses the same start and end date
        if (listener.fragment.isSpecifiedDateLiveData.value!!)
            dateRange.startDate = endDate
        listener.fragment.dateRangeLiveData.postValue(dateRange)
        LogUtils.d("climax.4secure", "[Set date] startDate = ${dateRange.startDate}, endDate = ${dateRange.endDate}")

    }

}
