/*
 * Edits a single rule condition and returns it as a condition string to the calling activity. The
 * condition can be an area mode, a temperature or lux range at one sensor, a weekly time period,
 * or an alarm in an area. onCreateView reads the ParsedRuleCondition from the activity's intent,
 * or uses an empty one, binds every view and runs the init methods; each fills a spinner, toggle
 * or picker and preselects the saved value. The condition spinner's listener hides everything in
 * mSpinnerBlocks and then shows only what the chosen type needs, while
 * setDeviceSpinnerWithDevicesList rebuilds the device list for temperature and lux. On save,
 * produceConditionString reads the widgets, mCurrentShownDeviceList and selWeekList, and
 * getTimeValid decides whether that string may be returned.
 */
package com.garlenex.fourSecure.haTab.rule

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton

import androidx.appcompat.app.AlertDialog

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.scene.DeviceListSpinnerAdapter
import com.garlenex.fourSecure.helpers.filterByArea
import com.garlenex.fourSecure.helpers.toAreaValue
import com.garlenex.fourSecure.helpers.findDeviceIndex
import com.garlenex.fourSecure.helpers.toAreaZoneDescriptionList
import com.garlenex.fourSecure.helpers.toAlarmString
import com.garlenex.fourSecure.helpers.toTriggerAlarmValue
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.PanelCenter

/**
 * Views are bound in onCreateView and then read by every init method and listener, so none of them
 * may be used before that call has run.
 */
class EditConditionFragment : CommandFragment() {

    private lateinit var mConditionSpinner: Spinner

    private lateinit var mAreaSpinner: Spinner
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mModeSpinner: Spinner
    private lateinit var mTempLowerboundSpinner: Spinner
    private lateinit var mTempUpperboundSpinner: Spinner
    private lateinit var mStartTimePicker: TimePicker
    private lateinit var mEndTimePicker: TimePicker
    private lateinit var mStartTimeSpinner: View
    private lateinit var mEndTimeSpinner: View
    private lateinit var mAlarmSpinner: Spinner
    private lateinit var mSaveButton: Button
    private lateinit var mCancelButton: Button


    /**
     * These section containers are shown or hidden as whole groups whenever the condition type or
     * the area changes.
     */
    private lateinit var mAreaSpinnerBlock: View
    private lateinit var mDeviceSpinnerBlock: View
    private lateinit var mModeSpinnerBlock: View
    private lateinit var mTemperatureSpinnerBlock: View

    private lateinit var mWeekDayBlock: View
    private lateinit var mTimeSpinnerBlock: View
    private lateinit var mAlarmBlock: View



    /**
     * The lux section mirrors the temperature one, with a lower and an upper bound spinner that
     * share one value list.
     */
    private lateinit var mLuxSpinnerBlock: View
    private lateinit var mLuxLowerboundSpinner: Spinner
    private lateinit var mLuxUpperboundSpinner: Spinner

    /**
     * Holds the condition being edited, or one flagged mEmptyRuleCondition when the intent carried
     * none; every init method checks that flag before preselecting saved values.
     */
    private lateinit var mCondition: ParsedRuleCondition

    private var CONDITION_SPINNER_MODE_INDEX = 0
    private val CONDITION_SPINNER_TEMPERATURE_RANGE_INDEX = 1
    private val CONDITION_SPINNER_LUX_RANGE_INDEX = 2
    private val CONDITION_SPINNER_TIME_PERIOD_INDEX = 3


    /**
     * These are positions in R.array.trigger_mode_spinner. initModeTypeSpinner maps the stored
     * modes "0", "1" and "2" onto them, and produceConditionString writes the selected position
     * back as the mode digit, so the array order and the digits must stay aligned.
     */
    private var MODE_DISARM_INDEX = 0
    private val MODE_FULLARM_INDEX = 1
    private val MODE_HOME_INDEX = 2

    /**
     * First area number in initAreaSpinner's loop, which runs up to the panel's area count.
     */
    private val AREA1 = 1
    private val AREA5 = 5

    //weekly
    lateinit var mEveryday: ToggleButton
    private lateinit var mSunday: ToggleButton
    private lateinit var mMonday: ToggleButton
    private lateinit var mTuesday: ToggleButton
    private lateinit var mWednesday: ToggleButton
    private lateinit var mThursday: ToggleButton
    private lateinit var mFriday: ToggleButton
    private lateinit var mSaturday: ToggleButton


    /**
     * Checked weekday indexes, from Sunday 0 to Saturday 6, in the order they were checked.
     * produceConditionString emits one clause per entry in that order, and a size of 7 means every
     * day.
     */
    val selWeekList = ArrayList<Int>()
    /**
     * Every optional section, including the two time pickers; the condition listener hides all of
     * them before it shows the ones for the chosen type.
     */
    private val mSpinnerBlocks = ArrayList<View>()
    /**
     * Backs mDeviceSpinner position by position, so a spinner position indexes this list directly
     * when the zone is read on save.
     */
    private var mCurrentShownDeviceList = ArrayList<Device>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A missing extra, or one of another type, falls back to an empty condition, so the screen
        // opens with default selections.
        mCondition = requireActivity().intent.getSerializableExtra(EditTriggerActivity.RULE_CONDITION_EXTRA) as? ParsedRuleCondition
            ?: ParsedRuleCondition(mEmptyRuleCondition = true)
        val layout = inflater.inflate(R.layout.fragment_edit_condition, container, false)

        mConditionSpinner = layout.findViewById(R.id.condition_spinner)

        mAreaSpinner = layout.findViewById(R.id.area_spinner)
        mDeviceSpinner = layout.findViewById(R.id.device_spinner)
        mModeSpinner = layout.findViewById(R.id.mode_spinner)
        mTempLowerboundSpinner = layout.findViewById(R.id.temp_lowerbound_spinner)
        mTempUpperboundSpinner = layout.findViewById(R.id.temp_upperbound_spinner)
        mLuxUpperboundSpinner = layout.findViewById(R.id.lux_upperbound_spinner)
        mLuxLowerboundSpinner = layout.findViewById(R.id.lux_lowerbound_spinner)
        mStartTimeSpinner = layout.findViewById(R.id.time_lowerbound_spinner)
        mEndTimeSpinner = layout.findViewById(R.id.time_upperbound_spinner)
        mAlarmSpinner = layout.findViewById(R.id.alarm_spinner)
        mStartTimePicker = layout.findViewById(R.id.start_timePicker)
        mEndTimePicker = layout.findViewById(R.id.end_timePicker)
        mSaveButton = layout.findViewById(R.id.save_button)
        mCancelButton = layout.findViewById(R.id.cancel_button)
        mAreaSpinnerBlock = layout.findViewById(R.id.area_spinner_block)
        mDeviceSpinnerBlock = layout.findViewById(R.id.device_spinner_block)
        mModeSpinnerBlock = layout.findViewById(R.id.mode_spinner_block)
        mTemperatureSpinnerBlock = layout.findViewById(R.id.temperature_spinner_block)
        mWeekDayBlock = layout.findViewById(R.id.week_date_block)
        mTimeSpinnerBlock = layout.findViewById(R.id.time_spinner_block)
        mLuxSpinnerBlock = layout.findViewById(R.id.lux_spinner_block)
        mAlarmBlock = layout.findViewById(R.id.alarm_spinner_block)
        //weekly
        mEveryday = layout.findViewById(R.id.everyday)
        mSunday = layout.findViewById(R.id.week_0)
        mMonday = layout.findViewById(R.id.week_1)
        mTuesday = layout.findViewById(R.id.week_2)
        mWednesday = layout.findViewById(R.id.week_3)
        mThursday = layout.findViewById(R.id.week_4)
        mFriday = layout.findViewById(R.id.week_5)
        mSaturday = layout.findViewById(R.id.week_6)


        // This list must be filled before initConditionSpinner attaches its listener, which walks
        // it to hide sections.
        mSpinnerBlocks.add(mAreaSpinnerBlock)
        mSpinnerBlocks.add(mDeviceSpinnerBlock)
        mSpinnerBlocks.add(mModeSpinnerBlock)
        mSpinnerBlocks.add(mTemperatureSpinnerBlock)
        mSpinnerBlocks.add(mWeekDayBlock)
        mSpinnerBlocks.add(mTimeSpinnerBlock)
        mSpinnerBlocks.add(mLuxSpinnerBlock)
        mSpinnerBlocks.add(mStartTimePicker)
        mSpinnerBlocks.add(mEndTimePicker)
        mSpinnerBlocks.add(mAlarmBlock)


        initConditionSpinner()
        initAreaSpinner()
        initModeTypeSpinner()
        initTemperatureSpinner()

        initLuxRangeSpinner()
        initWeekDateTypeSpinner()
        initTimeSpinner()
        initAlarmSpinner()

        mSaveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val resultIntent = Intent()
                // The string is built before the time check but used only when the times are
                // valid.
                val resultCondition = produceConditionString()

                // Invalid times keep the screen open with a dialog. A null string, as when no area
                // or device can be selected, finishes with RESULT_CANCELED instead of RESULT_OK.
                if (getTimeValid()) {
                    // output the result
                    if (resultCondition != null) {
                        resultIntent.putExtra(RuleDetailFragment.EDIT_CONDITION_RESULT_EXTRA, resultCondition)
                        requireActivity().setResult(Activity.RESULT_OK, resultIntent)
                        finishCurrentActivity()
                    } else {
                        requireActivity().setResult(Activity.RESULT_CANCELED, resultIntent)
                        finishCurrentActivity()
                    }
                } else {
                    val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context)
                    alertDialogBuilder.setTitle("")
                    alertDialogBuilder.setMessage(R.string.v2_mg_ha_rule_time_period)
                    alertDialogBuilder.setPositiveButton(R.string.v2_ok) { dialog, _ -> dialog.dismiss() }
                    val alertDialog = alertDialogBuilder.create()
                    // Added to the base class's mDialogs list.
                    mDialogs.add(alertDialog)
                    alertDialog.show()
                }
            }
        })

        // Cancel finishes without setting a result here.
        mCancelButton.setOnClickListener { finishCurrentActivity() }
        return layout
    }


    /**
     * Fills the type spinner from Conditions.getConditions() and maps the saved parser type onto
     * it; all nine schedule types collapse into the single time period entry.
     */
    private fun initConditionSpinner() {
        val conditionDataAdapter: ArrayAdapter<String> =
            ArrayAdapter<String>(context, R.layout.spinner_text, Conditions.getConditions())
        conditionDataAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mConditionSpinner!!.adapter = conditionDataAdapter
        mConditionSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Starting with every section hidden means switching type never leaves the
                // previous type's widgets visible.
                for (v in mSpinnerBlocks) {
                    v.visibility = View.GONE
                }
                // Branches compare the entry label with the Conditions constants, so a label
                // missing from these branches shows no section at all.
                val condition = conditionDataAdapter.getItem(position)
                if (condition == Conditions.MODE) {
                    mAreaSpinnerBlock.visibility = View.VISIBLE
                    mModeSpinnerBlock.visibility = View.VISIBLE
                } else if (condition == Conditions.LUX_LEVEL_RANGE) {
                    mAreaSpinnerBlock.visibility = View.VISIBLE
                    // Lux and temperature show only the area here; the device, range and value
                    // sections appear only if that area has matching devices.
                    setDeviceSpinnerWithDevicesList()
                } else if (condition == Conditions.TEMPERATURE_RANGE) {
                    mAreaSpinnerBlock!!.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                } else if (condition == Conditions.TIME_PERIOD) {
                    mWeekDayBlock.visibility = View.VISIBLE
                    mTimeSpinnerBlock.visibility = View.VISIBLE
                } else if (condition == Conditions.ALARM) {
                    mAreaSpinnerBlock.visibility = View.VISIBLE
                    mAlarmBlock.visibility = View.VISIBLE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        if (!mCondition!!.mEmptyRuleCondition) {
            // The index stays 0 when the saved type matches no branch, which selects the first
            // entry.
            var index = 0

            val rule_condition_type = mCondition!!.type
            if (rule_condition_type == RuleConditionParser.MODE_CHANGE) {
                index = conditionDataAdapter.getPosition(Conditions.MODE)
            } else if (rule_condition_type == RuleConditionParser.TEMPERATURE_RANGE) {
                index = conditionDataAdapter.getPosition(Conditions.TEMPERATURE_RANGE)
            } else if (rule_condition_type == RuleConditionParser.LUX_RANGE) {
                index = conditionDataAdapter.getPosition(Conditions.LUX_LEVEL_RANGE)
            } else if (rule_condition_type == RuleConditionParser.SCHEDULE_ONCE ||
                rule_condition_type == RuleConditionParser.SCHEDULE_EVERYMONTH ||
                rule_condition_type == RuleConditionParser.SCHEDULE_EVERYWEEK ||
                rule_condition_type == RuleConditionParser.SCHEDULE_EVERYDAY ||
                rule_condition_type == RuleConditionParser.SCHEDULE_EVERYHOUR ||
                rule_condition_type == RuleConditionParser.SCHEDULE_EVERY30MINS ||
                rule_condition_type == RuleConditionParser.SCHEDULE_EVERY20MINS ||
                rule_condition_type == RuleConditionParser.SCHEDULE_EVERY15MINS ||
                rule_condition_type == RuleConditionParser.SCHEDULE_EVERY10MINS
            ) {
                index = conditionDataAdapter.getPosition(Conditions.TIME_PERIOD)
            } else if (rule_condition_type == RuleConditionParser.TRIGGER_ALARM) {
                index = conditionDataAdapter.getPosition(Conditions.ALARM)
            }

            mConditionSpinner!!.setSelection(index)
        } else {
            mConditionSpinner!!.setSelection(0)
        }
    }


    /**
     * Lists only areas that have at least one device, labelled with the localized area word and
     * the number. With four areas where only 2 and 4 have devices, the spinner holds two entries,
     * at positions 0 and 1.
     */
    private fun initAreaSpinner() {
        val areaSpinnerContents = ArrayList<String>();
        // The area count comes from the shared PanelCenter instance, and devices come from
        // DevicesCenter.
        val numberOfAreas = PanelCenter.getInstace().panel.mNumberOfAreas
        for (i in AREA1..numberOfAreas) {
            if (!DevicesCenter.getInstace().devices.filterByArea(
                    i.toString()
                ).isEmpty()
            ) {
                areaSpinnerContents.add(String.format("%s %s", getString(R.string.v2_area), i.toString()))
            }
        }

        // When no area qualifies, the spinner gets no adapter and its selectedItem stays null; the
        // save and device-list code treat that as nothing to return.
        if (!areaSpinnerContents.isEmpty()) {
            val sensorAreaSpinnerDataAdapter: ArrayAdapter<String> = ArrayAdapter(
                context,
                R.layout.spinner_text,
                areaSpinnerContents
            )
            sensorAreaSpinnerDataAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mAreaSpinner!!.adapter = sensorAreaSpinnerDataAdapter
            mAreaSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // A new area means a new device list, so the device spinner is rebuilt on each
                    // area selection.
                    setDeviceSpinnerWithDevicesList()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
        }

        if (!mCondition!!.mEmptyRuleCondition) {
            // The saved area is matched by the label's trailing number, because positions skip
            // areas that have no devices. The space before the number is included, so "1" never
            // matches "Area 11"; a condition without an area keeps the first area.
            val idx = areaSpinnerContents.indexOfFirst { mCondition!!.mArea.isEmpty() || it.endsWith(" " + mCondition!!.mArea) }
            mAreaSpinner!!.setSelection(idx)
        } else {
            mAreaSpinner!!.setSelection(0)
        }
    }

    private fun initModeTypeSpinner() {
        val modeTypeSpinnerAdapter: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(
            context,
            R.array.trigger_mode_spinner,
            R.layout.spinner_text
        )
        modeTypeSpinnerAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mModeSpinner!!.adapter = modeTypeSpinnerAdapter

        // Any stored mode other than "0" to "2" leaves the disarm position selected.
        if (!mCondition!!.mEmptyRuleCondition) {
            var index = MODE_DISARM_INDEX
            val mode = mCondition!!.mMode
            if (mode == "0") {
                index = MODE_DISARM_INDEX
            } else if (mode == "1") {
                index = MODE_FULLARM_INDEX
            } else if (mode == "2") {
                index = MODE_HOME_INDEX
            }

            mModeSpinner!!.setSelection(index)

        } else {
            mModeSpinner!!.setSelection(0)
        }
    }

    /**
     * Builds a display list and a data list of equal length from the same range, so an index found
     * in the data list is the matching position in the display spinners. Fahrenheit offers 14 to
     * 104 and Celsius -10 to 40, one step per degree.
     */
    private fun initTemperatureSpinner() {
        val displayList: MutableList<String>
        if (GlobalInfo.sTempertureFormat == "F") {
            displayList = ArrayList()
            for (i in 14..104) {
                displayList.add(i.toString() + getString(R.string.v2_degree_f))
            }
        } else {
            displayList = ArrayList()
            for (i in -10..40) {
                displayList.add(i.toString() + getString(R.string.v2_degree_c))
            }
        }
        val lowerboundAdapter: ArrayAdapter<String> = ArrayAdapter(
            context,
            R.layout.spinner_text, displayList
        )
        // Both spinners share one display list but have separate adapters, so each keeps its own
        // selection.
        lowerboundAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val upperboundAdapter: ArrayAdapter<String> = ArrayAdapter(
            context,
            R.layout.spinner_text, displayList
        )
        upperboundAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mTempLowerboundSpinner!!.adapter = lowerboundAdapter
        mTempUpperboundSpinner!!.adapter = upperboundAdapter

        // values as stored in the rule: hundredths of a degree Celsius
        val dataList: MutableList<String>
        if (GlobalInfo.sTempertureFormat == "F") {
            dataList = ArrayList()
            for (i in 14..104) {
                dataList.add(ThermostatController.convertFtoC(i * 100).toString())
            }
        } else {
            dataList = ArrayList()
            for (i in -10..40) {
                // For example, 21 becomes "2100". A saved minimum of "2100" therefore selects the
                // 21 entry at position 31, counting from -10 at position 0.
                dataList.add((i * 100).toString())
            }
        }



        // Saved bounds are looked up by exact string equality against the data list.
        if (!mCondition!!.mEmptyRuleCondition && mCondition!!.mTemperatureRangeMin != "") {
            dataList.indexOf(mCondition!!.mTemperatureRangeMin)
            mTempLowerboundSpinner!!.setSelection(dataList.indexOf(mCondition!!.mTemperatureRangeMin))
        } else {
            mTempLowerboundSpinner!!.setSelection(0)
        }

        if (!mCondition!!.mEmptyRuleCondition && mCondition!!.mTemperatureRangeMax != "") {
            dataList.indexOf(mCondition!!.mTemperatureRangeMax)
            mTempUpperboundSpinner!!.setSelection(dataList.indexOf(mCondition!!.mTemperatureRangeMax))
        } else {
            mTempUpperboundSpinner!!.setSelection(0)
        }
    }


    private fun initLuxRangeSpinner() {
        // The levels 0 to 16 are both what is shown and what is stored, so a saved "5" is found at
        // position 5.
        val displayList: List<String> = IntRange(0, 16).toMutableList().map { it.toString() }
        val lowerboundAdapter: ArrayAdapter<String> = ArrayAdapter(
            context,
            R.layout.spinner_text, displayList
        )
        lowerboundAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        val upperboundAdapter: ArrayAdapter<String> = ArrayAdapter(
            context,
            R.layout.spinner_text, displayList
        )
        upperboundAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mLuxLowerboundSpinner!!.adapter = lowerboundAdapter
        mLuxUpperboundSpinner!!.adapter = upperboundAdapter

        if (!mCondition!!.mEmptyRuleCondition && mCondition!!.mLuxRangeMin != "") {
            mLuxLowerboundSpinner!!.setSelection(displayList.indexOf(mCondition!!.mLuxRangeMin))
        } else {
            mLuxLowerboundSpinner!!.setSelection(0)
        }

        if (!mCondition!!.mEmptyRuleCondition && mCondition!!.mLuxRangeMax != "") {
            mLuxUpperboundSpinner!!.setSelection(displayList.indexOf(mCondition!!.mLuxRangeMax))
        } else {
            mLuxUpperboundSpinner!!.setSelection(0)
        }
    }


    private fun initWeekDateTypeSpinner() {
        mWeekDayBlock.visibility = View.VISIBLE
        // The index in this list is the weekday number used in selWeekList and in the condition
        // string.
        val toggles = arrayListOf(mSunday, mMonday, mTuesday, mWednesday, mThursday, mFriday, mSaturday)
        // Checking everyday checks all seven days. Unchecking it clears the days only while all
        // seven are still selected. When one day is turned off, the day listener below unchecks
        // everyday after the size has already dropped to 6, so the other days stay checked.
        mEveryday.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                for (toggle in toggles) {
                    toggle.isChecked = isChecked
                }
            } else if (selWeekList.size == 7) {
                for (toggle in toggles) {
                    toggle.isChecked = false
                }
            }
        }

        for (toggle in toggles) {
            // keep the selected weekdays in sync and mirror a full week on the everyday toggle
            toggle.setOnCheckedChangeListener { _, isChecked ->
                val day = toggles.indexOf(toggle)
                if (isChecked) {
                    if (!selWeekList.contains(day)) {
                        selWeekList.add(day)
                    }
                } else {
                    selWeekList.remove(day)
                }
                mEveryday.isChecked = selWeekList.size == 7
            }
        }

        if (!mCondition!!.mEmptyRuleCondition && !mCondition!!.mScheduleEveryWeekDays.isEmpty()) {
            val set = mCondition!!.mScheduleEveryWeekDays
            for (str in set) {
                val week = str.toInt()
                // Setting isChecked keeps a day checked even if it was already checked or is listed
                // twice, and its listener adds the restored day to selWeekList. Stored values are
                // used directly as indexes into toggles, where Sunday is 0 and Saturday is 6.
                toggles[week].isChecked = true
            }
        } else if (mCondition!!.type == RuleConditionParser.SCHEDULE_EVERYDAY) {
            for (toggle in toggles) {
                toggle.isChecked = true
            }
        }
    }


    private fun initAlarmSpinner() {
        val alarmTypeSpinnerAdapter: ArrayAdapter<CharSequence>
        // The alarm label array depends on the flavor. The saved alarm is matched by the label
        // that toAlarmString returns.
        if (FlavorFactory.getFlavorInstance().isRuleTriggerAlarm_Secom) {
            alarmTypeSpinnerAdapter = ArrayAdapter.createFromResource(
                context,
                R.array.alarm_type_spinner_secom,
                R.layout.spinner_text
            )
        } else if (FlavorFactory.getFlavorInstance().isRuleTriggerAlarm_SSAM) {
            alarmTypeSpinnerAdapter = ArrayAdapter.createFromResource(
                context,
                R.array.alarm_type_spinner_ssam,
                R.layout.spinner_text
            )
        } else {
            alarmTypeSpinnerAdapter = ArrayAdapter.createFromResource(
                context,
                R.array.alarm_type_spinner,
                R.layout.spinner_text
            )
        }

        alarmTypeSpinnerAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mAlarmSpinner!!.adapter = alarmTypeSpinnerAdapter

        if (!mCondition!!.mEmptyRuleCondition) {
            mAlarmSpinner!!.setSelection(
                alarmTypeSpinnerAdapter.getPosition(mCondition!!.mAlarm.toAlarmString())
            )
        } else {
            mAlarmSpinner!!.setSelection(0)
        }
    }


    private fun initTimeSpinner() {
        // Tapping the start or end row shows its own picker and makes the other one INVISIBLE.
        // INVISIBLE keeps its layout space, unlike the GONE used when sections are hidden.
        mStartTimeSpinner.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mStartTimePicker.visibility = View.VISIBLE
                mEndTimePicker.visibility = View.INVISIBLE
            }
        })

        mEndTimeSpinner.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mStartTimePicker.visibility = View.INVISIBLE
                mEndTimePicker.visibility = View.VISIBLE
            }
        })

        //start timer init
        mStartTimePicker.setIs24HourView(true)

        // Saved times are text split on the colon, and the hour and minute go straight into the
        // picker; "07:45" sets 7 and 45.
        if (!mCondition!!.mEmptyRuleCondition && mCondition!!.mScheduleTimeStart != "") {
            val startTime = mCondition!!.mScheduleTimeStart.split(":")
            mStartTimePicker.hour = startTime[0].toInt()
            mStartTimePicker.minute = startTime[1].toInt()
        }

        var startTimeTv: TextView = mStartTimeSpinner.findViewById(R.id.time_content)
        // The row label shows the picker time zero-padded, and the change listener below keeps it
        // current.
        startTimeTv.text = timeFix(mStartTimePicker.hour) + ":" + timeFix(mStartTimePicker.minute)

        mStartTimePicker.setOnTimeChangedListener(object : TimePicker.OnTimeChangedListener {
            override fun onTimeChanged(view: TimePicker?, hourOfDay: Int, minute: Int) {
                val startTimeTv: TextView = mStartTimeSpinner.findViewById(R.id.time_content)
                startTimeTv.text = "" + timeFix(hourOfDay) + ":" + timeFix(minute)
            }
        })


        //end timer init
        mEndTimePicker.setIs24HourView(true)

        if (!mCondition!!.mEmptyRuleCondition && mCondition!!.mScheduleTimeEnd != "") {
            val endTime = mCondition!!.mScheduleTimeEnd.split(":")
            mEndTimePicker.hour = endTime[0].toInt()
            mEndTimePicker.minute = endTime[1].toInt()
        }

        var endTimeTv: TextView = mEndTimeSpinner.findViewById(R.id.time_upperbound_content)
        endTimeTv.text = timeFix(mEndTimePicker.hour) + ":" + timeFix(mEndTimePicker.minute)

        mEndTimePicker.setOnTimeChangedListener(object : TimePicker.OnTimeChangedListener {
            override fun onTimeChanged(view: TimePicker?, hourOfDay: Int, minute: Int) {
                val endTimeTv: TextView = mEndTimeSpinner.findViewById(R.id.time_upperbound_content)
                endTimeTv.text = "" + timeFix(hourOfDay) + ":" + timeFix(minute)
            }
        })
    }

    /**
     * Pads to two digits: 5 becomes "05", and 12 stays "12".
     */
    private fun timeFix(c: Int): String {
        if (c < 10) return "0" + c.toString()
        else return c.toString()
    }


    /**
     * This runs on both condition and area changes, and it returns without showing a device list
     * when no area is selected.
     */
    private fun setDeviceSpinnerWithDevicesList() {
        // A null selection, such as when no area has devices, ends here without changing the
        // device sections.
        val selectedAreaSpinnerString = mAreaSpinner!!.selectedItem as String? ?: return
        val selectedArea = selectedAreaSpinnerString.toAreaValue()

        val selectedCondition = mConditionSpinner!!.selectedItem
        var herculesDeviceDataArrayList: ArrayList<Device>

        // Temperature candidates are matched by type string or by AQS type. Any other condition
        // yields an empty list, which leaves the device section hidden.
        if (selectedCondition == Conditions.TEMPERATURE_RANGE) {
            herculesDeviceDataArrayList = ArrayList(DevicesCenter.getInstace().devices
                .filter {
                    it.type == "device_type.room_sensor" ||
                            it.type == "device_type.temperature_sensor" ||
                            it.type == "device_type.thermostat" ||
                            it.type == "device_type.radiator" ||
                            it.type == "device_type.taiseia_hvac" ||
                            it.type == "device_type.lmht" ||
                            it.aqsType == Device.AQSType.AQS_1_ZW ||
                            it.aqsType == Device.AQSType.AQS_3_ZW
                })
        } else if (selectedCondition == Conditions.LUX_LEVEL_RANGE) {
            herculesDeviceDataArrayList = ArrayList(DevicesCenter.getInstace().devices
                .filter {
                    it.type == "device_type.light_meter" ||
                            it.type == "device_type.lmht" ||
                            it.type == "device_type.lmht"
                })
        } else {
            herculesDeviceDataArrayList = ArrayList<Device>()
        }

        // Device and range sections are hidden first, so an area without matching devices shows
        // none of them and leaves an empty list for produceConditionString.
        mCurrentShownDeviceList.clear()
        mDeviceSpinnerBlock.visibility = View.GONE
        mTemperatureSpinnerBlock.visibility = View.GONE
        mLuxSpinnerBlock.visibility = View.GONE


        if (!herculesDeviceDataArrayList.isEmpty()) {
            //get the specific area's sensors
            mCurrentShownDeviceList = ArrayList(herculesDeviceDataArrayList
                .filter { d: Device -> d.area == selectedArea.toString() })

            if (!mCurrentShownDeviceList.isEmpty()) {
                mDeviceSpinnerBlock.visibility = View.VISIBLE
                if (selectedCondition == Conditions.TEMPERATURE_RANGE) {
                    mTemperatureSpinnerBlock.visibility = View.VISIBLE
                } else if (selectedCondition == Conditions.LUX_LEVEL_RANGE) {
                    mLuxSpinnerBlock.visibility = View.VISIBLE
                }

                val areaNameStringList = mCurrentShownDeviceList.toAreaZoneDescriptionList()

                // The adapter gets both the label list and the device list, built from the same
                // mCurrentShownDeviceList, so its rows and positions line up.
                val deviceDataAdapter = DeviceListSpinnerAdapter(
                    context,
                    R.layout.device_list_row_action_spinner,
                    areaNameStringList
                )
                deviceDataAdapter.setDropDownViewResource(R.layout.device_list_row_action_spinner)
                deviceDataAdapter.setDevices(mCurrentShownDeviceList)
                mDeviceSpinner!!.adapter = deviceDataAdapter

                //select default zone in spinner
                if (!mCondition!!.mEmptyRuleCondition) {
                    // The saved device is reselected by its area and zone through findDeviceIndex.
                    val sensorAreaValueSpinnerString = mCondition!!.mArea
                    mDeviceSpinner!!.setSelection(
                        mCurrentShownDeviceList.findDeviceIndex(
                            sensorAreaValueSpinnerString,
                            mCondition!!.mZone
                        )
                    )
                } else {
                    mDeviceSpinner!!.setSelection(0)
                }
            }
        }
    }


    /**
     * Returns the rule expression for the chosen type, or null when a needed area or device cannot
     * be selected.
     */
    private fun produceConditionString(): String? {
        val result: String? = null
        val selectedCondition = mConditionSpinner!!.selectedItem
        if (selectedCondition == Conditions.MODE) {
            val selectedAreaSpinnerString = mAreaSpinner!!.selectedItem as String? ?: return null
            val area = selectedAreaSpinnerString.toAreaValue()

            // The mode digit is the spinner position; an area value of 2 with the third entry
            // gives "a2.mode==2".
            return "a$area.mode==" + mModeSpinner!!.selectedItemPosition.toString()
        } else if (selectedCondition == Conditions.TEMPERATURE_RANGE) {
            // Position -1 means no selection, and these two checks keep the list lookup in range.
            if (mCurrentShownDeviceList.size > mDeviceSpinner!!.selectedItemPosition) {
                if (mDeviceSpinner!!.selectedItemPosition != -1) {
                    val selectedAreaSpinnerString = mAreaSpinner!!.selectedItem as String
                    val area = selectedAreaSpinnerString.toAreaValue()
                    val zone: String =
                        mCurrentShownDeviceList.get(mDeviceSpinner!!.selectedItemPosition)!!.zone

                    var minTempStr = toTemperatureValue(mTempLowerboundSpinner!!.selectedItem.toString())
                    // A 0°C entry becomes "0" + "00" = "000", which is written as "0".
                    minTempStr = if (minTempStr == "000") "0" else minTempStr

                    var maxTempStr = toTemperatureValue(mTempUpperboundSpinner!!.selectedItem.toString())
                    maxTempStr = if (maxTempStr == "000") "0" else maxTempStr

                    // For example, area 1, zone 3 and 20°C to 25°C give
                    // "a1z3.temp>=2000&&a1z3.temp<=2500".
                    return "a" + area + "z" + zone + ".temp>=" + minTempStr + "&&a" + area + "z" + zone + ".temp<=" + maxTempStr
                }
            }
        } else if (selectedCondition == Conditions.LUX_LEVEL_RANGE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner!!.selectedItemPosition) {
                if (mDeviceSpinner!!.selectedItemPosition != -1) {
                    val selectedAreaSpinnerString = mAreaSpinner!!.selectedItem as String
                    val area = selectedAreaSpinnerString.toAreaValue()
                    val zone: String = mCurrentShownDeviceList.get(mDeviceSpinner!!.selectedItemPosition)!!.zone

                    // Lux levels are written exactly as shown, such as
                    // "a1z3.lux>=2&&a1z3.lux<=10".
                    return "a" + area + "z" + zone + ".lux>=" + mLuxLowerboundSpinner!!.selectedItem + "&&a" + area + "z" + zone + ".lux<=" + mLuxUpperboundSpinner!!.selectedItem
                }
            }
        } else if (selectedCondition == Conditions.TIME_PERIOD) {
            //weekly
            val startTime = toTimeValue(timeFix(mStartTimePicker.hour) + ":" + timeFix(mStartTimePicker.minute))
            val endTime = toTimeValue(timeFix(mEndTimePicker.hour) + ":" + timeFix(mEndTimePicker.minute))
            // With all seven days selected the daily form is used, so 08:30 to 17:00 gives
            // "HHMM_0830_1700".
            if (selWeekList.size == 7) {
                return "HHMM_" + startTime + "_" + endTime
            }

            var conditionString = ""
            var i = 0
            // Otherwise there is one clause per selected day, each with its day number in front of
            // both times, joined by "||". Monday then Wednesday from 08:30 to 17:00 gives
            // "(WHHMM_10830_11700||WHHMM_30830_31700)".
            while (i < selWeekList.size) {
                if (i == (selWeekList.size - 1)) {
                    conditionString += ("WHHMM_" + selWeekList.get(i) + startTime + "_" + selWeekList.get(i) + endTime)
                } else {
                    conditionString += ("WHHMM_" + selWeekList.get(i) + startTime + "_" + selWeekList.get(i) + endTime + "||")
                }
                i++
            }

            return "(" + conditionString + ")"
        } else if (selectedCondition == Conditions.ALARM) {
            val selectedAreaSpinnerString = mAreaSpinner!!.selectedItem as String? ?: return null
            val area = selectedAreaSpinnerString.toAreaValue()
            val selectedAlarmString = mAlarmSpinner!!.selectedItem as String
            val alarm = selectedAlarmString.toTriggerAlarmValue()

            // An alarm value of "0" is written as greater-than, which matches any alarm value
            // above it; other values must match exactly.
            if (alarm == "0") {
                return "a$area.alarm>$alarm"
            } else {
                return "a$area.alarm==$alarm"
            }
        }

        // Reached when no device is selected or the type matches no branch; result is always null
        // here.
        return result
    }

    /**
     * Drops the colon, so "08:30" becomes "0830".
     */
    private fun toTimeValue(timeValue: String): String {
        var setValue = timeValue.replace(":", "")
        return setValue
    }

    /**
     * Strips the unit and appends "00" to get hundredths: "21°C" becomes "2100" and "-5°C" becomes
     * "-500". Fahrenheit is scaled the same way and then passed through convertFtoC, as in
     * initTemperatureSpinner's data list.
     */
    private fun toTemperatureValue(temperatureValue: String): String {
        var setValue: String
        if (GlobalInfo.sTempertureFormat == "F") {
            setValue = temperatureValue.replace(getString(R.string.v2_degree_f), "")
            setValue = setValue + "00"
            setValue = ThermostatController.convertFtoC(setValue.toInt()).toString()
        } else {
            setValue = temperatureValue.replace(getString(R.string.v2_degree_c), "")
            setValue = setValue + "00"
        }
        return setValue
    }


    /**
     * Only the time period type is checked. The start must be strictly before the end, compared as
     * HHMM numbers, so 08:30 to 17:00 passes (830 < 1700). Equal times fail, and 22:00 to 02:00
     * fails because 2200 >= 200.
     */
    private fun getTimeValid(): Boolean {
        if (mConditionSpinner!!.selectedItem == Conditions.TIME_PERIOD) {
            val startTime = toTimeValue(timeFix(mStartTimePicker.hour) + ":" + timeFix(mStartTimePicker.minute))
            val endTime = toTimeValue(timeFix(mEndTimePicker.hour) + ":" + timeFix(mEndTimePicker.minute))

            if (startTime.toInt() >= endTime.toInt()) {
                return false
            }
        }
        return true
    }


    companion object {
        /**
         * Creates the fragment without arguments; its input comes from the host activity's intent
         * instead.
         */
        fun newInstance(): EditConditionFragment = EditConditionFragment()
    }
}
