package com.garlenex.fourSecure.haTab.rule

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TimePicker
import android.widget.ToggleButton
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.UIHelper

/**
 * Screen for editing one trigger condition of a rule. The result goes back to the caller as a
 * string in the activity result, not as a condition object.
 */
class EditTriggerFragment : CommandFragment() {

    private lateinit var mCondition: ParsedRuleCondition

    private lateinit var mAQSBlock: View
    private lateinit var mAQSSpinner: Spinner
    private lateinit var mAlarmBlock: View
    private lateinit var mAlarmSpinner: Spinner
    private lateinit var mAreaBlock: View
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mCancelButton: Button
    private lateinit var mDCforaWhileactionBlock: View
    private lateinit var mDCforaWhileactionSpinner: Spinner
    private lateinit var mDateBlock: View
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mDeviceSpinnerBlock: View
    private lateinit var mEveryday: ToggleButton
    private lateinit var mFriday: ToggleButton
    private lateinit var mHumidityBlock: View
    private lateinit var mHumiditySpinner: Spinner
    private lateinit var mLuxBlock: View
    private lateinit var mLuxSpinner: View
    private lateinit var mLuxnumberPicker: NumberPicker
    private lateinit var mLuxnumberPickerBlock: View
    private lateinit var mModeBlock: View
    private lateinit var mModeSpinner: Spinner
    private lateinit var mMonday: ToggleButton
    private lateinit var mMonthDateBlock: View
    private lateinit var mMonthDateSpinner: Spinner
    private lateinit var mPowerBlock: View
    private lateinit var mPowerEditText: EditText
    private lateinit var mRegionBlock: View
    private lateinit var mRegionSpinner: Spinner
    private lateinit var mSaturday: ToggleButton
    private lateinit var mSaveButton: Button
    private lateinit var mSceneButtonSpinner: Spinner
    private lateinit var mSceneButtonSpinnerBlock: View
    private lateinit var mScheduleBlock: View
    private lateinit var mScheduleSpinner: Spinner
    private lateinit var mSunday: ToggleButton
    private lateinit var mTemperatureBlock: View
    private lateinit var mTemperatureSpinner: Spinner
    private lateinit var mThursday: ToggleButton
    private lateinit var mTimeBlock: View
    private lateinit var mTimePicker: TimePicker
    private lateinit var mTimeSpinner: View
    private lateinit var mTriggerTypeSpinner: Spinner
    private lateinit var mTuesday: ToggleButton
    private lateinit var mWednesday: ToggleButton
    private lateinit var mWeekDayBlock: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Without a condition passed in, editing starts from a fresh one
        val extras = requireActivity().intent.getSerializableExtra(EditTriggerActivity.RULE_CONDITION_EXTRA)
        // The safe cast means an extra of any other type also falls back to a new condition
        // instead of throwing.
        mCondition = extras as? ParsedRuleCondition ?: ParsedRuleCondition(isNew = true)

        // Every lateinit view must be bound before the init calls below run, or reading it throws
        // UninitializedPropertyAccessException.
        val view = inflater.inflate(R.layout.fragment_rule_trigger, container, false)
        mTriggerTypeSpinner = view.findViewById(R.id.trigger_type_spinner)
        mAreaSpinner = view.findViewById(R.id.area_spinner)
        mModeSpinner = view.findViewById(R.id.mode_spinner)
        mPowerEditText = view.findViewById(R.id.power_edit_text)
        mRegionSpinner = view.findViewById(R.id.region_spinner)
        mTemperatureSpinner = view.findViewById(R.id.temperature_spinner)
        mAQSSpinner = view.findViewById(R.id.aqs_spinner)
        mHumiditySpinner = view.findViewById(R.id.humidity_spinner)
        mDeviceSpinner = view.findViewById(R.id.device_spinner)
        mScheduleSpinner = view.findViewById(R.id.schedule_spinner)
        mTimeSpinner = view.findViewById(R.id.time_spinner)
        mTimePicker = view.findViewById(R.id.timePicker)
        mMonthDateSpinner = view.findViewById(R.id.month_date_spinner)
        mSceneButtonSpinner = view.findViewById(R.id.scene_button_spinner)
        mAlarmSpinner = view.findViewById(R.id.alarm_spinner)
        mLuxSpinner = view.findViewById(R.id.lux_spinner)
        mLuxnumberPicker = view.findViewById(R.id.lux_numberpicker)
        mLuxnumberPickerBlock = view.findViewById(R.id.lux_numberpicker_block)
        mDCforaWhileactionSpinner = view.findViewById(R.id.action_spinner)
        mDCforaWhileactionBlock = view.findViewById(R.id.action_spinner_block)

        mAreaBlock = view.findViewById(R.id.area_spinner_block)
        mTemperatureBlock = view.findViewById(R.id.temperature_spinner_block)
        mAQSBlock = view.findViewById(R.id.aqs_spinner_block)
        mDeviceSpinnerBlock = view.findViewById(R.id.device_spinner_block)
        mModeBlock = view.findViewById(R.id.mode_spinner_block)
        mPowerBlock = view.findViewById(R.id.power_spinner_block)
        mRegionBlock = view.findViewById(R.id.region_spinner_block)
        mHumidityBlock = view.findViewById(R.id.humidity_spinner_block)
        mScheduleBlock = view.findViewById(R.id.schedule_spinner_block)
        mDateBlock = view.findViewById(R.id.date_block)
        mTimeBlock = view.findViewById(R.id.time_spinner_block)
        mMonthDateBlock = view.findViewById(R.id.month_date_spinner_block)
        mWeekDayBlock = view.findViewById(R.id.week_date_block)
        mSceneButtonSpinnerBlock = view.findViewById(R.id.scene_button_spinner_block)
        mAlarmBlock = view.findViewById(R.id.alarm_spinner_block)
        mLuxBlock = view.findViewById(R.id.lux_spinner_block)

        mEveryday = view.findViewById(R.id.everyday)
        // The week toggles are indexed from Sunday: week_0 is Sunday and week_6 is Saturday.
        mSunday = view.findViewById(R.id.week_0)
        mMonday = view.findViewById(R.id.week_1)
        mTuesday = view.findViewById(R.id.week_2)
        mWednesday = view.findViewById(R.id.week_3)
        mThursday = view.findViewById(R.id.week_4)
        mFriday = view.findViewById(R.id.week_5)
        mSaturday = view.findViewById(R.id.week_6)

        mSaveButton = view.findViewById(R.id.save_button)
        mCancelButton = view.findViewById(R.id.cancel_button)

        initTriggerTypeSpinner()
        initAreaSpinner()
        initModeSpinner()
        initAlarmSpinner()
        initSceneButtonsSpinner()
        initDateSelection()
        initPowerEditText()

        // Cancel sets no result, so the caller gets the default RESULT_CANCELED.
        mCancelButton.setOnClickListener { finishCurrentActivity() }
        mSaveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // When validation fails, nothing is returned and the screen stays open for
                // correction.
                if (isValid()) {
                    // The keyboard is hidden before the activity finishes.
                    UIHelper.hideSoftKeyboard(requireActivity())

                    // A null trigger string is reported as RESULT_CANCELED with an empty intent,
                    // so the caller never receives a half-built condition.
                    produceTriggerString()
                        ?.let { resultString ->
                            val intent = Intent().apply {
                                // The key is RuleDetailFragment's constant, which keeps it in step
                                // with the reader of this result.
                                putExtra(RuleDetailFragment.EDIT_CONDITION_RESULT_EXTRA, resultString)
                            }
                            requireActivity().setResult(Activity.RESULT_OK, intent)
                            finishCurrentActivity()

                        } ?: run {
                            requireActivity().setResult(Activity.RESULT_CANCELED, Intent())
                            finishCurrentActivity()
                    }
                }
            }
        })

        return view
    }

    companion object {
        /**
         * It takes no arguments because the condition is read from the host activity's intent
         * rather than from fragment arguments.
         */
        fun newInstance(): EditTriggerFragment {
            return EditTriggerFragment()
        }
    }
}
