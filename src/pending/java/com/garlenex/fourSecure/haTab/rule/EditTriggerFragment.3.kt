package com.garlenex.fourSecure.haTab.rule

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.models.DevicesCenter

class EditTriggerFragment : CommandFragment() {
    /**
     * This is lateinit, so it must be assigned before initTriggerTypeSpinner runs. Reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mCondition: ParsedRuleCondition
    private lateinit var mTriggerTypeSpinner: Spinner

    // Fills the trigger type spinner, shows the condition blocks that belong to the chosen trigger
    // and preselects the entry matching the current rule condition.
    private fun initTriggerTypeSpinner() {
        val adapter = ArrayAdapter(
                context,
                R.layout.spinner_text, android.R.id.text1, Triggers.triggers)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mTriggerTypeSpinner.adapter = adapter
        mTriggerTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Every block is hidden first. Otherwise, when the user switches triggers, blocks
                // from the previous trigger would stay visible next to the new ones.
                mModeBlock.visibility = View.GONE
                mScheduleBlock.visibility = View.GONE
                mDateBlock.visibility = View.GONE
                mAreaBlock.visibility = View.GONE
                mTimeBlock.visibility = View.GONE
                mTimePicker.visibility = View.GONE
                mDeviceSpinnerBlock.visibility = View.GONE
                mMonthDateBlock.visibility = View.GONE
                mWeekDayBlock.visibility = View.GONE
                mSceneButtonSpinnerBlock.visibility = View.GONE
                mAlarmBlock.visibility = View.GONE
                mTemperatureBlock.visibility = View.GONE
                mAQSBlock.visibility = View.GONE
                mHumidityBlock.visibility = View.GONE
                mPowerBlock.visibility = View.GONE
                mRegionBlock.visibility = View.GONE
                mLuxBlock.visibility = View.GONE
                mLuxnumberPicker.visibility = View.GONE
                mLuxnumberPickerBlock.visibility = View.GONE
                // This reads the entry at the selected position, so the order of Triggers.triggers
                // determines what each position means.
                val type = adapter.getItem(position) as String?
                if (type == Triggers.MODE_CHANGE || type == Triggers.MODE_CHANGE_EXIT || type == Triggers.MODE_CHANGE_ENTRY) {
                    mModeBlock.visibility = View.VISIBLE
                    mAreaBlock.visibility = View.VISIBLE
                    mModeBlock.visibility = View.VISIBLE
                    // The trigger name is passed on so the mode spinner can set itself up for
                    // change, exit or entry.
                    initModeSpinner(type!!)
                } else if (type == Triggers.DC_OPEN || type == Triggers.DC_CLOSE
                        || type == Triggers.NO_MOTION
                        || type == Triggers.DIDO_OPEN || type == Triggers.DIDO_CLOSE || type == Triggers.DIO52_DI_OPEN || type == Triggers.DIO52_DI_CLOSE) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                } else if (type == Triggers.DC_OPEN_For_Awhile
                        || type == Triggers.DC_CLOSE_For_Awhile) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mDCforaWhileactionBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                    // init DC for period spinner
                    initDCforAwhileTimePeriodSpinner()
                } else if (type == Triggers.AIR_QUALITY_INDEX
                        || type == Triggers.AIR_QUALITY_CO2) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mAQSBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                    // also init Spinner
                    initAQSSpinner(type!!)
                } else if (type == Triggers.SCENE_BUTTON || type == Triggers.VDP_BUTTON_PRESSED) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mSceneButtonSpinnerBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                } else if (type == Triggers.TRIGGER_ALARM) {
                    // An alarm trigger needs an area but no device, so the device spinner stays
                    // hidden.
                    mAreaBlock.visibility = View.VISIBLE
                    mAlarmBlock.visibility = View.VISIBLE
                } else if (type == Triggers.TEMP_ABOVE || type == Triggers.TEMP_BELOW) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mTemperatureBlock.visibility = View.VISIBLE
                    // The trigger name tells the spinner whether the threshold is an above or a
                    // below limit. The humidity and lux spinners get their trigger name for the
                    // same reason.
                    initTemperatureSpinner(type!!)
                    setDeviceSpinnerWithDevicesList()
                } else if (type == Triggers.HUMIDITY_ABOVE || type == Triggers.HUMIDITY_BELOW) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mHumidityBlock.visibility = View.VISIBLE
                    initHumiditySpinner(type!!)
                    setDeviceSpinnerWithDevicesList()
                } else if (type == Triggers.POWER_CONSUMPTION) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mPowerBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                } else if (type == Triggers.SCHEDULE) {
                    // A schedule does not belong to an area or a device, so only the schedule
                    // block is shown.
                    mScheduleBlock.visibility = View.VISIBLE
                    initScheduleTypeSpinner()
                } else if (type == Triggers.LUX_ABOVE || type == Triggers.LUX_BELOW) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mLuxBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                    initLuxSpinner(type!!)
                } else if (type == Triggers.MOTION) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mRegionBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                    initRegionSpinner()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // init spinner
        var index = 0
        // A new, empty condition always starts on the first trigger entry.
        if (!mCondition.mEmptyRuleCondition) {
            val type = mCondition.type
            if (type == RuleConditionParser.MODE_CHANGE) {
                index = adapter.getPosition(Triggers.MODE_CHANGE)
            } else if (type == RuleConditionParser.MODE_CHANGE_EXIT) {
                index = adapter.getPosition(Triggers.MODE_CHANGE_EXIT)
            } else if (type == RuleConditionParser.MODE_START_ENTRY) {
                index = adapter.getPosition(Triggers.MODE_CHANGE_ENTRY)
            } else if (type == RuleConditionParser.DC_OPEN) {
                // One parser type, DC_OPEN, covers three spinner entries. The device at the
                // condition's area and zone decides which one. A dido50 maps to DIDO_OPEN and a
                // dio52_di maps to DIO52_DI_OPEN. Any other device, or no device found, falls back
                // to DC_OPEN.
                val dev = DevicesCenter.getInstace().getDeviceByAreaZone(mCondition.mArea, mCondition.mZone)
                index = if (dev?.type == "device_type.dido50") {
                    adapter.getPosition(Triggers.DIDO_OPEN)
                } else if (dev?.type == "device_type.dio52_di") {
                    adapter.getPosition(Triggers.DIO52_DI_OPEN)
                } else {
                    adapter.getPosition(Triggers.DC_OPEN)
                }
            } else if (type == RuleConditionParser.DC_CLOSE) {
                // Same device-type split as the open case, but for the close entries.
                val dev = DevicesCenter.getInstace().getDeviceByAreaZone(mCondition.mArea, mCondition.mZone)
                index = if (dev?.type == "device_type.dido50") {
                    adapter.getPosition(Triggers.DIDO_CLOSE)
                } else if (dev?.type == "device_type.dio52_di") {
                    adapter.getPosition(Triggers.DIO52_DI_CLOSE)
                } else {
                    adapter.getPosition(Triggers.DC_CLOSE)
                }
            } else if (type == RuleConditionParser.DC_OPEN_FOR_AWHILE) {
                index = adapter.getPosition(Triggers.DC_OPEN_For_Awhile)
            } else if (type == RuleConditionParser.DC_CLOSE_FOR_AWHILE) {
                index = adapter.getPosition(Triggers.DC_CLOSE_For_Awhile)
            } else if (type == RuleConditionParser.MOTION_RESTORED) {
                index = adapter.getPosition(Triggers.NO_MOTION)
            } else if (type == RuleConditionParser.MOTION_DETECTED) {
                index = adapter.getPosition(Triggers.MOTION)
            } else if (type == RuleConditionParser.TRIGGER_ALARM) {
                index = adapter.getPosition(Triggers.TRIGGER_ALARM)
            } else if (type == RuleConditionParser.SCENE_PRESSED) {
                // Scene presses from a device of type "device_type.vdp" show as
                // VDP_BUTTON_PRESSED. Every other device, or a missing one, shows as SCENE_BUTTON.
                val dev = DevicesCenter.getInstace().getDeviceByAreaZone(mCondition.mArea, mCondition.mZone)
                index = if (dev?.type == "device_type.vdp") adapter.getPosition(Triggers.VDP_BUTTON_PRESSED)
                else adapter.getPosition(Triggers.SCENE_BUTTON)
            } else if (type == RuleConditionParser.AIR_QUALITY_INDEX
                    || type == RuleConditionParser.AIR_QUALITY_INDEX_FAIR) {
                index = adapter.getPosition(Triggers.AIR_QUALITY_INDEX)
            } else if (type == RuleConditionParser.AIR_QUALITY_CO2
                    || type == RuleConditionParser.AIR_QUALITY_CO2_FAIR) {
                index = adapter.getPosition(Triggers.AIR_QUALITY_CO2)
            } else if (type == RuleConditionParser.SCHEDULE_ONCE) {
                index = adapter.getPosition(Triggers.SCHEDULE)
            } else if (type == RuleConditionParser.SCHEDULE_EVERYMONTH
                    || type == RuleConditionParser.SCHEDULE_EVERYWEEK
                    || type == RuleConditionParser.SCHEDULE_EVERYDAY
                    || type == RuleConditionParser.SCHEDULE_EVERYHOUR
                    || type == RuleConditionParser.SCHEDULE_EVERY30MINS
                    || type == RuleConditionParser.SCHEDULE_EVERY20MINS
                    || type == RuleConditionParser.SCHEDULE_EVERY15MINS
                    || type == RuleConditionParser.SCHEDULE_EVERY10MINS) {
                index = adapter.getPosition(Triggers.SCHEDULE)
            } else if (type == RuleConditionParser.TEMPERATURE_ABOVE) {
                index = adapter.getPosition(Triggers.TEMP_ABOVE)
            } else if (type == RuleConditionParser.TEMPERATURE_BELOW) {
                index = adapter.getPosition(Triggers.TEMP_BELOW)
            } else if (type == RuleConditionParser.HUMIDITY_ABOVE) {
                index = adapter.getPosition(Triggers.HUMIDITY_ABOVE)
            } else if (type == RuleConditionParser.HUMIDITY_BELOW) {
                index = adapter.getPosition(Triggers.HUMIDITY_BELOW)
            } else if (type == RuleConditionParser.POWER_CONSUMPTION_ABOVE) {
                index = adapter.getPosition(Triggers.POWER_CONSUMPTION)
            } else if (type == RuleConditionParser.LUX_ABOVE) {
                index = adapter.getPosition(Triggers.LUX_ABOVE)
            } else if (type == RuleConditionParser.LUX_BELOW) {
                index = adapter.getPosition(Triggers.LUX_BELOW)
            }
            // Setting the selection here calls the listener attached above, which shows the blocks
            // for the chosen trigger. The listener therefore has to be attached before this call.
            mTriggerTypeSpinner.setSelection(index)
        } else {
            mTriggerTypeSpinner.setSelection(0)
        }
    }

}
