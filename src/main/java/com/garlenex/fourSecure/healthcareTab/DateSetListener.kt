package com.garlenex.fourSecure.healthcareTab

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.TextView
import com.garlenex.fourSecure.haTab.device.deviceDetail.sensor.SensorHistoryFragment
import java.util.Calendar

/**
 * Date picker result for the health history's begin or end date view: the picked day becomes the
 * start (for the begin view) or the end of the fragment's date range, which its observer shows;
 * a specified single date is both.
 */
internal class DateSetListener(private val fragment: HCDeviceDetailFragment, private val textView: TextView) :
    DatePickerDialog.OnDateSetListener {

    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, day: Int) {
        val date = Calendar.getInstance().run {
            clear()
            set(year, month, day)
            time
        }
        val dateRange = fragment.dateRangeLiveData.value ?: SensorHistoryFragment.DateRange()
        if (textView == fragment.startDateTextView) dateRange.startDate = date else dateRange.endDate = date
        // A specified single date (only its end view shows) is the start and the end of the range.
        if (fragment.isSpecifiedDateLiveData.value == true) dateRange.startDate = date
        fragment.dateRangeLiveData.postValue(dateRange)
    }
}
