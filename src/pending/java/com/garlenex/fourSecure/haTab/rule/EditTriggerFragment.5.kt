package com.garlenex.fourSecure.haTab.rule

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

class EditTriggerFragment : CommandFragment() {

    private lateinit var mCondition: ParsedRuleCondition
    private lateinit var mDCforaWhileactionSpinner: Spinner
    private lateinit var mMonthDateSpinner: Spinner
    private lateinit var mTuesday: ToggleButton
    private lateinit var mWednesday: ToggleButton
    private lateinit var mThursday: ToggleButton
    private lateinit var mFriday: ToggleButton
    private lateinit var mSaturday: ToggleButton
    private lateinit var mTimePicker: TimePicker
    private lateinit var strTime: String
    private lateinit var mMonthDateBlock: View
    private lateinit var mWeekDayBlock: View
    private lateinit var mSunday: ToggleButton
    private lateinit var mMonday: ToggleButton
    lateinit var mEveryday: ToggleButton
    private lateinit var mSelDayOfMonth: String

    lateinit var mDateBlock: View
    internal val selWeekList = ArrayList<Int>()
    lateinit var mSelectedDate: String
    private lateinit var mTimeBlock: View
    private lateinit var mTimeSpinner: View


    private fun showDateBlock() {
        mDateBlock.visibility = View.VISIBLE

        val displayDate = Calendar.getInstance()
        var date = SimpleDateFormat("yyyy/MM/dd")
        val date_TextView: TextView = mDateBlock.findViewById(R.id.schedule_date)
        // Only the values 0, 1 and 2 change the pattern. Any other value keeps the yyyy/MM/dd
        // default.
        when (GlobalInfo.sUserInfo.mDateFormat) {
            0 -> date = SimpleDateFormat("yyyy/MM/dd")
            1 -> date = SimpleDateFormat("dd/MM/yyyy")
            2 -> date = SimpleDateFormat("MM/dd/yyyy")
        }

        // A new rule or a blank stored date shows today's date.
        if (mCondition.mEmptyRuleCondition || mCondition.mScheduleOnceDate == "") {
            mSelectedDate = date.format(displayDate.time)
            date_TextView.text = mSelectedDate
        } else {
            val oldformat = SimpleDateFormat("yyyy/MM/dd")
            // The stored once-date is always read as yyyy/MM/dd and shown in the user's chosen
            // format. Text in any other layout makes parse throw ParseException.
            mSelectedDate = date.format(oldformat.parse(mCondition.mScheduleOnceDate))
            date_TextView.text = mSelectedDate
        }

    }


    private fun initDateSelection() {
        mDateBlock.setOnClickListener(DateClickListener(this))
    }

    private fun initTimeTypeSpinner() {
        mTimeBlock.visibility = View.VISIBLE
        mTimePicker.visibility = View.VISIBLE

        //do not support 12 hour
        mTimePicker.setIs24HourView(true)

        if (!mCondition.mEmptyRuleCondition && mCondition.mScheduleTimeStart != "") {
            // The start time must be "hour:minute" with numeric parts. A missing colon or
            // non-numeric text throws here.
            val time = mCondition.mScheduleTimeStart.split(":")
            mTimePicker.hour = time[0].toInt()
            mTimePicker.minute = time[1].toInt()
        }
        mTimeSpinner.findViewById<TextView>(R.id.time_content).text = timeFix(mTimePicker.hour) + ":" +
                timeFix(mTimePicker.minute)
        // The label shows the time with a colon, but strTime joins hour and minute with no
        // separator.
        strTime = timeFix(mTimePicker.hour) + timeFix(mTimePicker.minute)
        mTimePicker.setOnTimeChangedListener(TimePicker.OnTimeChangedListener { view, hourOfDay, minute ->
            mTimeSpinner.findViewById<TextView>(R.id.time_content).text = timeFix(hourOfDay) +
                    ":" + timeFix(minute)

            strTime = timeFix(hourOfDay) + timeFix(minute)
        })
    }

    private fun initDCforAwhileTimePeriodSpinner() {
        // R.array.periods_numbs must have at least as many entries as action_switch_on_periods.
        // Each label pairs the number and word at the same index.
        val strings = Array(resources.getStringArray(R.array.action_switch_on_periods).size) { "" }
        for (i in strings.indices) {
            val num = resources.getIntArray(R.array.periods_numbs)[i]
            val word = resources.getStringArray(R.array.action_switch_on_periods)[i]

            strings[i] = "$num $word"
        }
        val adapter = ArrayAdapter(context, R.layout.spinner_text, strings)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mDCforaWhileactionSpinner.adapter = adapter

        if (mCondition.mEmptyRuleCondition || mCondition.mDCforAwhaleTimePeriod == "") {
            mDCforaWhileactionSpinner.setSelection(0)
        } else {
            val config = mCondition.mDCforAwhaleTimePeriod
            mDCforaWhileactionSpinner.setSelection(getSwitchOnTimeIndex(config))
        }

    }

    /**
     * The returned index must match the order of the period resources. Unknown values select the
     * first entry, the same as an empty setting.
     */
    private fun getSwitchOnTimeIndex(config: String): Int {
        when (config) {
            "5" -> return 0
            "10" -> return 1
            "20" -> return 2
            "30" -> return 3
            "40" -> return 4
            "50" -> return 5
            "60" -> return 6
            "70" -> return 7
            "80" -> return 8
            "90" -> return 9
            "100" -> return 10
            "120" -> return 11
            "180" -> return 12
            "240" -> return 13
            "300" -> return 14
            "600" -> return 15
            "900" -> return 16
            "1200" -> return 17
            "1500" -> return 18
            "1800" -> return 19
        }
        return 0
    }

    private fun initMonthDateTypeSpinner() {
        val adapter = ArrayAdapter.createFromResource(context,
                R.array.month_date_type_spinner, R.layout.spinner_text)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mMonthDateBlock.visibility = View.VISIBLE

        mMonthDateSpinner.adapter = adapter
        mMonthDateSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                //from 0...
                mSelDayOfMonth = (position + 1).toString()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                //do nothing
            }
        }

        if (mCondition.mEmptyRuleCondition || mCondition.mScheduleEveryMonthDate == "") {
            mMonthDateSpinner.setSelection(0)
        } else {
            var selectDay = 0
            try {
                // The stored day is 1-based. A non-numeric value leaves the first day selected.
                selectDay = mCondition.mScheduleEveryMonthDate.toInt() - 1
            } catch (e: NumberFormatException) {
            }

            mMonthDateSpinner.setSelection(selectDay)
        }
    }

    private fun initWeekDateTypeSpinner() {
        mWeekDayBlock.visibility = View.VISIBLE

        // This Sunday-to-Saturday order is the index scheme used for stored week days.
        val toggleButtons = arrayOf(mSunday, mMonday, mTuesday, mWednesday, mThursday, mFriday,
                mSaturday)
        val dayButtons = arrayListOf(*toggleButtons)
        mEveryday.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                for (button in dayButtons) {
                    button.isChecked = isChecked
                }
            } else {
                // Unchecking Everyday clears the days only when selWeekList holds all seven. So
                // when Everyday goes off because a single day was deselected, the other days stay
                // checked.
                if (selWeekList.size == dayButtons.size) {
                    for (button in dayButtons) {
                        button.isChecked = false
                    }
                } else {
                    // do nothing
                }
            }
        }

        for (button in dayButtons) {
            button.setOnCheckedChangeListener(DayButtonListener(button, this, dayButtons))
        }

        if (mCondition.mEmptyRuleCondition ||
                mCondition.mScheduleEveryWeekDays.size <= 0) {
            // With no stored week days, only the everyday type starts with all seven checked.
            // Other types start with none.
            if (mCondition.type == RuleConditionParser.SCHEDULE_EVERYDAY) {
                for (button in dayButtons) {
                    button.isChecked = true
                }
            } else {
                // do nothing
            }
        } else {
            for (s in mCondition.mScheduleEveryWeekDays) {
                // performClick toggles rather than sets, so a day listed twice ends up unchecked.
                // Each entry indexes dayButtons, so "0" is Sunday and "6" is Saturday. Anything
                // outside 0..6 throws.
                dayButtons.get(s.toInt()).performClick()
            }
        }
    }

}
