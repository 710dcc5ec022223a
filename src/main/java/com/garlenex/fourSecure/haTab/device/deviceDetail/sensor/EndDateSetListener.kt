/*
 * Stores the picked end date in the fragment's date range and republishes it. When the fragment is
 * in single-day mode, the start date is set to the same day.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail.sensor

import android.app.DatePickerDialog
import android.widget.DatePicker
import com.garlenex.fourSecure.helpers.LogUtils
import java.util.Calendar

internal class EndDateSetListener(private val clickListener: DateClickListener, private val calendar: Calendar) : DatePickerDialog.OnDateSetListener {

    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, day: Int) {
        // Only year, month and day change here, so the time stays at the whole hour the click
        // listener set.
        calendar.set(year, month, day)
        val endDate = calendar.time

        // The !! throws if the LiveData has no range yet, and that object is changed in place.
        val dateRange = clickListener.fragment.dateRangeLiveData.value!!
        dateRange.endDate = endDate

        // A single specified day uses the same date for both ends of the range
        if (clickListener.fragment.isSpecifiedDateLiveData.value!!) {
            dateRange.startDate = endDate
        }

        // postValue delivers the changed range to observers later on the main thread.
        clickListener.fragment.dateRangeLiveData.postValue(dateRange)

        LogUtils.d("climax.4secure", "[Set date] startDate = ${dateRange.startDate}, endDate = ${dateRange.endDate}")
    }
}
