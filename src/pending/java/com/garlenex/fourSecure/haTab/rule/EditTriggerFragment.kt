package com.garlenex.fourSecure.haTab.rule

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TimePicker
import android.widget.ToggleButton
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.models.Device
import java.util.ArrayList

// Fragment for building the trigger part of a rule. It holds the view references, the index
// constants used by the trigger, mode, schedule and air-quality pickers, and the companion factory.
class EditTriggerFragment : CommandFragment() {

    /**
     * Area numbers start at 1, unlike the zero-based picker positions elsewhere in this class.
     */
    private val AREA1: Int = 1
    private val AREA2: Int = 2
    private val AREA3: Int = 3
    private val AREA4: Int = 4
    private val AREA5: Int = 5

    /**
     * Main mode positions (disarm 0, full arm 1, home 2) and the exit-mode positions below both
     * use 0 and 1, so an index only has meaning next to the spinner it came from.
     */
    private val MODE_FULLARM_INDEX: Int = 1
    private val MODE_DISARM_INDEX: Int = 0
    private val MODE_HOME_INDEX: Int = 2
    private val MODE_EXIT_HOME_INDEX: Int = 1
    private val MODE_EXIT_ARM_INDEX: Int = 0

    /**
     * Trigger positions run from 0 to 23 with no gaps and must match the entry order of the
     * trigger spinner. Inserting or reordering an entry shifts every later constant.
     */
    private val TRIGGER_SPINNER_INDEX_MODE_CHANGE: Int = 0
    private val TRIGGER_SPINNER_INDEX_MODE_CHANGE_EXIT:Int = 1
    private val TRIGGER_SPINNER_INDEX_MODE_CHANGE_ENTRY:Int = 2
    private val TRIGGER_SPINNER_INDEX_DC_OPEN: Int = 3
    private val TRIGGER_SPINNER_INDEX_DC_CLOSE: Int = 4
    private val TRIGGER_SPINNER_INDEX_MOTION: Int = 5
    private val TRIGGER_SPINNER_INDEX_NO_MOTION: Int = 6
    private val TRIGGER_SPINNER_INDEX_SCENE_BUTTON: Int = 7
    private val TRIGGER_SPINNER_INDEX_TRIGGER_ALARM: Int = 8
    private val TRIGGER_SPINNER_INDEX_SCHEDULE: Int = 9

    private val TRIGGER_SPINNER_INDEX_TEMP_ABOVE: Int = 10
    private val TRIGGER_SPINNER_INDEX_TEMP_BELOW: Int = 11

    private val TRIGGER_SPINNER_INDEX_HUMID_ABOVE: Int = 12
    private val TRIGGER_SPINNER_INDEX_HUMID_BELOW: Int = 13
    private val TRIGGER_SPINNER_INDEX_POWER_CONSUMPTION: Int = 14

    private val TRIGGER_SPINNER_INDEX_AIR_QUALITY_INDEX: Int = 15
    private val TRIGGER_SPINNER_INDEX_AIR_QUALITY_CO2: Int = 16

    private val TRIGGER_SPINNER_INDEX_LUX_ABOVE: Int = 17
    private val TRIGGER_SPINNER_INDEX_LUX_BELOW: Int = 18
    private val TRIGGER_SPINNER_INDEX_DIDO_OPEN: Int = 19
    private val TRIGGER_SPINNER_INDEX_DIDO_CLOSE: Int = 20
    private val TRIGGER_SPINNER_INDEX_DIO52_DI_OPEN: Int = 21
    private val TRIGGER_SPINNER_INDEX_DIO52_DI_CLOSE: Int = 22
    private val TRIGGER_SPINNER_INDEX_VDP_BUTTON_PRESSED : Int = 23

    /**
     * Good, fair and poor hold 0, 1 and 2, so the values rise from good to poor even though they
     * are declared out of order.
     */
    private val AIR_QUALITY_FAIR: Int = 1
    private val AIR_QUALITY_POOR: Int = 2
    private val AIR_QUALITY_GOOD: Int = 0

    /**
     * Schedule positions are contiguous from 0 to 7.
     */
    private val SCHEDULE_ONCE_INDEX: Int = 0
    private val SCHEDULE_EVERY_WEEK_INDEX:Int = 1
    private val SCHEDULE_EVERY_MONTH_INDEX: Int = 2
    private val SCHEDULE_EVERY_HOUR_INDEX: Int = 3
    private val SCHEDULE_EVERY_30MINS_INDEX: Int = 4
    private val SCHEDULE_EVERY_20MINS_INDEX: Int = 5
    private val SCHEDULE_EVERY_15MINS_INDEX: Int = 6
    private val SCHEDULE_EVERY_10MINS_INDEX: Int = 7

    /**
     * Zero-based, so scene button 1 is position 0 and button 4 is position 3.
     */
    private val SCENE_BUTTON_1_INDEX: Int = 0
    private val SCENE_BUTTON_2_INDEX: Int = 1
    private val SCENE_BUTTON_3_INDEX: Int = 2
    private val SCENE_BUTTON_4_INDEX: Int = 3

    private val POWER_CONSUMPTION_MAXIMUM :Int = 6900


    private var strTime: String = ""
    /**
     * The reference is fixed, but callers can add and remove entries.
     */
    val selWeekList = arrayListOf<Int>()
    var mSelectedDate = ""
    private var mSelDayOfMonth = ""
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, unlike the
     * nullable day toggles below.
     */
    lateinit var mEveryday: ToggleButton


    /**
     * Each lateinit view below throws if it is read before it is assigned.
     */
    private lateinit var mTriggerTypeSpinner:Spinner
    private lateinit var mModeSpinner:Spinner
    private lateinit var mDeviceSpinner:Spinner
    private lateinit var mAreaSpinner:Spinner
    private lateinit var mScheduleSpinner:Spinner
    private lateinit var mAlarmSpinner:Spinner
    private lateinit var mSceneButtonSpinner:Spinner
    private lateinit var mWeekDayBlock:View
    private lateinit var mModeBlock:View
    private lateinit var mCondition : ParsedRuleCondition
    private lateinit var mDeviceSpinnerBlock:View
    private lateinit var mAreaBlock:View
    private lateinit var mSaveButton:Button
    private lateinit var mCancelButton:Button
    private lateinit var mScheduleBlock:View
    private lateinit var mAlarmBlock:View
    private lateinit var mDateBlock :View
    private lateinit var mTimeBlock:View
    private lateinit var mSceneButtonSpinnerBlock:View
    private lateinit var mDCforaWhileactionSpinner:Spinner
    private lateinit var mDCforaWhileactionBlock:View

    private lateinit var mTemperatureBlock : View
    private lateinit var mHumidityBlock : View

    private lateinit var mTemperatureSpinner : Spinner
    private lateinit var mHumiditySpinner : Spinner

    private lateinit var mPowerEditText : EditText
    private lateinit var mPowerBlock : View

    private lateinit var mLuxBlock : View
    private lateinit var mLuxSpinner : View
    private lateinit var mLuxnumberPicker : NumberPicker
    private lateinit var mLuxnumberPickerBlock : View


    private lateinit var mAQSBlock: View
    private lateinit var mAQSSpinner: Spinner

    private lateinit var mTimePicker :TimePicker

    private lateinit var mMonthDateBlock:View
    private lateinit var mMonthDateSpinner:Spinner


    private lateinit var mRegionBlock : View
    private lateinit var mRegionSpinner:Spinner

    private lateinit var mTimeSpinner :View


    private var mCurrentShownDeviceList : ArrayList<Device> = ArrayList()

    /**
     * These are nullable, so each day toggle needs a null check before use.
     */
    private var mFriday: ToggleButton? = null
    private var mTuesday: ToggleButton? = null
    private var mWednesday: ToggleButton? = null
    private var mThursday: ToggleButton? = null
    private var mSaturday: ToggleButton? = null
    private var mSunday: ToggleButton? = null
    private var mMonday: ToggleButton? = null
    private var mDeviceType: String = ""

    companion object {
        /**
         * Sets no arguments bundle on the new fragment.
         */
        fun newInstance() : EditTriggerFragment {
            return EditTriggerFragment()
        }
    }

}
