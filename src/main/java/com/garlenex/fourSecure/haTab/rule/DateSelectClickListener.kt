/*
 * Opens a date picker that starts on today and cannot go back before it. It writes the chosen day
 * into the fragment's mSelectedDate, formatted by the user's date-format setting. It also shows
 * that text in the schedule_date view inside mDateBlock. The dialog is added to the fragment's
 * mDialogs before it is shown.
 */
package com.garlenex.fourSecure.haTab.rule

import android.app.DatePickerDialog
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import java.text.SimpleDateFormat
import java.util.Calendar

internal class DateSelectClickListener(private val fragment: EditTriggerFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        val date = Calendar.getInstance()
        val year = date.get(Calendar.YEAR)
        val month = date.get(Calendar.MONTH)
        val day = date.get(Calendar.DAY_OF_MONTH)

        val dpd = DatePickerDialog(fragment.requireContext(),
                DatePickerDialog.OnDateSetListener { _, year, month, day ->
                    val cal = Calendar.getInstance()
                    cal.set(year, month, day)
                    val simpleDateFormat: SimpleDateFormat
                    // Setting 0 gives year first, 1 gives day first and 2 gives month first. Any
                    // other value leaves mSelectedDate unchanged, yet it is still shown below.
                    when(GlobalInfo.sUserInfo.mDateFormat) {
                        0 -> {
                            simpleDateFormat = SimpleDateFormat("yyyy/MM/dd")
                            fragment.mSelectedDate = simpleDateFormat.format(cal.time)
                        }
                        1 -> {
                            simpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
                            fragment.mSelectedDate = simpleDateFormat.format(cal.time)
                        }
                        2 -> {
                            simpleDateFormat = SimpleDateFormat("MM/dd/yyyy")
                            fragment.mSelectedDate = simpleDateFormat.format(cal.time)
                        }
                    }
                    val tvSettingItem = fragment.mDateBlock.findViewById(R.id.schedule_date) as TextView
                    tvSettingItem.text = fragment.mSelectedDate
                }, year, month, day)
        // The minimum is the moment the dialog opened, so only today or later can be picked.
        dpd.datePicker.minDate = date.timeInMillis
        fragment.mDialogs.add(dpd)
        dpd.show()
    }
}
