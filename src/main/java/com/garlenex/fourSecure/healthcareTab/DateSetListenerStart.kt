/*
 * Stores the day picked for the start of the range in the fragment's date range and leaves the end
 * date alone. The range is then posted so the fragment's observers see it.
 */
package com.garlenex.fourSecure.healthcareTab

import android.app.DatePickerDialog
import android.widget.DatePicker
import com.garlenex.fourSecure.helpers.LogUtils
import java.util.Calendar
import java.util.Date

internal class DateSetListenerStart(private val listener: DateClickListener, private val calendar: Calendar) : DatePickerDialog.OnDateSetListener {

    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, day: Int) {

        calendar.set(year, month, day)
        val startDate: Date = calendar.time

        // Throws if the LiveData is empty. postValue hands this same object to observers later, on
        // the main thread.
        val dateRange = listener.fragment.dateRangeLiveData.value!!
        dateRange.startDate = startDate
        listener.fragment.dateRangeLiveData.postValue(dateRange)
        LogUtils.d("climax.4secure", "[Set date] startDate = ${dateRange.startDate}, endDate = ${dateRange.endDate}")

    }

}
