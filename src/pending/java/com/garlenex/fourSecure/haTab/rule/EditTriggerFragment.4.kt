package com.garlenex.fourSecure.haTab.rule

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.PanelCenter

/**
 * Fills the mode, area and schedule spinners of a trigger and preselects the values stored in
 * mCondition. When the condition is empty, every spinner starts at its first entry.
 */
class EditTriggerFragment : CommandFragment() {
    private lateinit var mCondition: ParsedRuleCondition

    private lateinit var mModeSpinner: Spinner
    private lateinit var mAreaSpinner: Spinner

    /**
     * Areas are numbered from 1, so the area loop runs from 1 up to the panel's area count. With a
     * count of 0 it adds nothing.
     */
    private val AREA1 = 1
    private var MODE_DISARM_INDEX = 0
    private val MODE_FULLARM_INDEX = 1
    private val MODE_HOME_INDEX = 2
    private var MODE_EXIT_ARM_INDEX = 0
    private val MODE_EXIT_HOME_INDEX = 1

    private lateinit var mScheduleSpinner: Spinner

    private var SCHEDULE_ONCE_INDEX = 0
    private val SCHEDULE_EVERY_WEEK_INDEX = 1
    private val SCHEDULE_EVERY_MONTH_INDEX = 2
    private val SCHEDULE_EVERY_HOUR_INDEX = 3
    private val SCHEDULE_EVERY_30MINS_INDEX = 4
    private val SCHEDULE_EVERY_20MINS_INDEX = 5
    private val SCHEDULE_EVERY_15MINS_INDEX = 6
    private val SCHEDULE_EVERY_10MINS_INDEX = 7

    /**
     * Any choice other than MODE_CHANGE, MODE_CHANGE_EXIT or MODE_CHANGE_ENTRY leaves the spinner
     * without an adapter or selection.
     */
    private fun initModeSpinner(choice: String? = Triggers.MODE_CHANGE) {
        if (choice == Triggers.MODE_CHANGE) {
            val modeAdapter = ArrayAdapter.createFromResource(context, R.array.trigger_mode_spinner, R.layout.spinner_text)
            modeAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mModeSpinner.setAdapter(modeAdapter)
            if (!mCondition.mEmptyRuleCondition) {
                // Stored mode "0" selects disarm and "1" selects full arm. Every other value,
                // including unknown ones, falls to home.
                val index = when (mCondition.mMode) {
                    "0" -> MODE_DISARM_INDEX
                    "1" -> MODE_FULLARM_INDEX
                    else -> MODE_HOME_INDEX
                }
                mModeSpinner.setSelection(index)
            } else {
                mModeSpinner.setSelection(0)
            }
        }
        else if (choice == Triggers.MODE_CHANGE_EXIT || choice == Triggers.MODE_CHANGE_ENTRY) {
            var modeAdapter = ArrayAdapter.createFromResource(context, R.array.trigger_mode_exit_spinner, R.layout.spinner_text)
            modeAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mModeSpinner.setAdapter(modeAdapter)
            if (!mCondition.mEmptyRuleCondition) {
                // The exit/entry list has only two entries, so "1" selects arm and any other mode
                // selects home.
                val index = if (mCondition.mMode == "1") MODE_EXIT_ARM_INDEX else MODE_EXIT_HOME_INDEX
                mModeSpinner.setSelection(index)
            } else {
                mModeSpinner.setSelection(0)
            }
        }
    }

    private fun initAreaSpinner() {
        val areaList = ArrayList<String>()
        for (i in AREA1..PanelCenter.instace.panel.mNumberOfAreas) {
            // An area is listed only if it has at least one device, so a list position is not the
            // area number. For example, with devices only in areas 2 and 3, position 0 is area 2.
            if (DevicesCenter.getInstace().getDevicesByArea(i.toString()).size > 0) {
                // The area number must stay at the end of the label, because the stored area is
                // matched by suffix when it is preselected.
                areaList.add(java.lang.String.format("%s %s", getString(R.string.v2_area), i.toString()))
            }
        }
        // With no area holding devices, no adapter or listener is set.
        if (areaList.size > 0) {
            val areasAdapter = ArrayAdapter(context, R.layout.spinner_text, areaList)
            areasAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mAreaSpinner.setAdapter(areasAdapter)
            mAreaSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    setDeviceSpinnerWithDevicesList()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }
        if (!mCondition.mEmptyRuleCondition) {
            // This is a suffix match and the first hit wins. A stored area "1" matches "Area 1"
            // before "Area 11" because areas are added in ascending order.
            val index = areaList.indexOfFirst { it.endsWith(mCondition.mArea) }
            mAreaSpinner.setSelection(index)
        } else {
            mAreaSpinner.setSelection(0)
        }
    }

    private fun initScheduleTypeSpinner() {
        val scheduleAdapter = ArrayList<String>()
        scheduleAdapter.add(getString(R.string.v2_schedule_once))
        scheduleAdapter.add(getString(R.string.v2_schedule_weekly))
        scheduleAdapter.add(getString(R.string.v2_schedule_monthly))
        // The entries at positions 3–7 exist only when the flavor shows hourly schedules and
        // either the XML version is not 2 or tag groups are shown. Otherwise the list holds three
        // entries.
        if (FlavorFactory.getFlavorInstance().isShowScheduleHourly) {
            if (GlobalInfo.sXML_Version == 2) {
                if (FlavorFactory.getFlavorInstance().isShowTagGroup) {
                    // The order of additions must match the SCHEDULE_*_INDEX constants, since
                    // selection is resolved by position.
                    scheduleAdapter.add(getString(R.string.v2_schedule_hourly))
                    scheduleAdapter.add(getString(R.string.v2_schedule_every) + " 30 " + getString(R.string.v2_minute))
                    scheduleAdapter.add(getString(R.string.v2_schedule_every) + " 20 " + getString(R.string.v2_minute))
                    scheduleAdapter.add(getString(R.string.v2_schedule_every) + " 15 " + getString(R.string.v2_minute))
                    scheduleAdapter.add(getString(R.string.v2_schedule_every) + " 10 " + getString(R.string.v2_minute))
                }
            } else {
                scheduleAdapter.add(getString(R.string.v2_schedule_hourly))
                scheduleAdapter.add(getString(R.string.v2_schedule_every) + " 30 " + getString(R.string.v2_minute))
                scheduleAdapter.add(getString(R.string.v2_schedule_every) + " 20 " + getString(R.string.v2_minute))
                scheduleAdapter.add(getString(R.string.v2_schedule_every) + " 15 " + getString(R.string.v2_minute))
                scheduleAdapter.add(getString(R.string.v2_schedule_every) + " 10 " + getString(R.string.v2_minute))
            }
        }
        val spinnerAdapter = ArrayAdapter(context, R.layout.spinner_text, scheduleAdapter)
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mScheduleSpinner.adapter = spinnerAdapter
        mScheduleSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // All date and time blocks are hidden first, so switching type never leaves blocks
                // from the previous type visible.
                mDateBlock.visibility = View.GONE
                mTimeBlock.visibility = View.GONE
                mTimePicker.visibility = View.GONE
                mMonthDateBlock.visibility = View.GONE
                mWeekDayBlock.visibility = View.GONE

                when (position) {
                    SCHEDULE_ONCE_INDEX -> {
                        showDateBlock()
                        initTimeTypeSpinner()
                    }
                    SCHEDULE_EVERY_WEEK_INDEX -> {
                        initWeekDateTypeSpinner()
                        initTimeTypeSpinner()
                    }
                    SCHEDULE_EVERY_MONTH_INDEX -> {
                        initMonthDateTypeSpinner()
                        initTimeTypeSpinner()
                    }
                    // Interval schedules need no date or time input
                    SCHEDULE_EVERY_HOUR_INDEX -> {}
                    SCHEDULE_EVERY_30MINS_INDEX -> {}
                    SCHEDULE_EVERY_20MINS_INDEX -> {}
                    SCHEDULE_EVERY_15MINS_INDEX -> {}
                    SCHEDULE_EVERY_10MINS_INDEX -> {}
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                mDateBlock.visibility = View.GONE
                mTimeBlock.visibility = View.GONE
                mTimePicker.visibility = View.GONE
                mMonthDateBlock.visibility = View.GONE
                mWeekDayBlock.visibility = View.GONE
            }
        }
        if (!mCondition.mEmptyRuleCondition) {
            val index = when (mCondition.type) {
                RuleConditionParser.SCHEDULE_ONCE -> {
                    SCHEDULE_ONCE_INDEX
                }
                RuleConditionParser.SCHEDULE_EVERYMONTH -> {
                    SCHEDULE_EVERY_MONTH_INDEX
                }
                RuleConditionParser.SCHEDULE_EVERYWEEK -> {
                    SCHEDULE_EVERY_WEEK_INDEX
                }
                RuleConditionParser.SCHEDULE_EVERYHOUR -> {
                    SCHEDULE_EVERY_HOUR_INDEX
                }
                RuleConditionParser.SCHEDULE_EVERY30MINS -> {
                    SCHEDULE_EVERY_30MINS_INDEX
                }
                RuleConditionParser.SCHEDULE_EVERY20MINS -> {
                    SCHEDULE_EVERY_20MINS_INDEX
                }
                RuleConditionParser.SCHEDULE_EVERY15MINS -> {
                    SCHEDULE_EVERY_15MINS_INDEX
                }
                RuleConditionParser.SCHEDULE_EVERY10MINS -> {
                    SCHEDULE_EVERY_10MINS_INDEX
                }
                else -> {
                    SCHEDULE_EVERY_WEEK_INDEX
                }
            }
            mScheduleSpinner.setSelection(index)
        } else {
            mScheduleSpinner.setSelection(0)
        }
    }

    companion object {

        fun newInstance(): EditTriggerFragment {
            return EditTriggerFragment()
        }
    }

}
