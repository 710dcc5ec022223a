/*
 * Lets the user build or edit the trigger part of an automation rule and hands the result back to
 * the calling activity as a trigger expression string. onCreateView reads a ParsedRuleCondition
 * from the host activity's intent, or starts from an empty one, binds every view and runs the init
 * methods; each init method fills one picker and preselects the value stored in that condition.
 * Choosing a trigger type shows the blocks that type needs and calls
 * setDeviceSpinnerWithDevicesList. That method filters DevicesCenter by device type and by the
 * selected area and keeps the result in mCurrentShownDeviceList, whose order matches the device
 * spinner rows. Schedule input is kept in strTime, selWeekList, mSelectedDate and mSelDayOfMonth
 * as the pickers change. On save, isValid checks the power field and produceTriggerString reads
 * the current selections into an expression such as a1z3.open, which goes into the result intent
 * under RuleDetailFragment.EDIT_CONDITION_RESULT_EXTRA.
 */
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
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.models.PanelCenter
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import android.content.Context
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.helpers.toAlarmString
import com.garlenex.fourSecure.haTab.scene.DeviceListSpinnerAdapter
import com.garlenex.fourSecure.helpers.findDeviceIndex
import com.garlenex.fourSecure.helpers.toAreaValue
import com.garlenex.fourSecure.helpers.toAreaZoneDescriptionList
import com.garlenex.fourSecure.helpers.toTriggerAlarmValue
import android.widget.ImageView
import com.garlenex.fourSecure.MyApplication

// Fragment for building the trigger part of a rule. It holds the view references, the index
// constants used by the trigger, mode, schedule and air-quality pickers, and the companion factory.
class EditTriggerFragment : CommandFragment() {

    /**
     * Lowest area number. initAreaSpinner counts from here up to the panel's area count, so areas
     * are numbered from 1, not 0.
     */
    private val AREA1: Int = 1
    private val AREA2: Int = 2
    private val AREA3: Int = 3
    private val AREA4: Int = 4
    private val AREA5: Int = 5

    /**
     * Positions in the plain mode-change spinner. initModeSpinner maps stored mode "0" to DISARM,
     * "1" to FULLARM and anything else to HOME. produceTriggerString writes the chosen position
     * straight back as the mode value, so position 2 is saved as mode 2.
     */
    private val MODE_FULLARM_INDEX: Int = 1
    private val MODE_DISARM_INDEX: Int = 0
    private val MODE_HOME_INDEX: Int = 2
    /**
     * Positions in the shorter exit/entry mode spinner. Position 0 (arm) is saved as mode "1" and
     * position 1 (home) as mode "2". On load a stored "1" selects position 0 and any other value
     * selects position 1.
     */
    private val MODE_EXIT_HOME_INDEX: Int = 1
    private val MODE_EXIT_ARM_INDEX: Int = 0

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
     * Positions in the air-quality band spinner: 0 good, 1 fair, 2 poor. produceTriggerString
     * turns them into ranges split at 50 and 100 for the PM2.5 index and at 800 and 1000 for CO2.
     */
    private val AIR_QUALITY_FAIR: Int = 1
    private val AIR_QUALITY_POOR: Int = 2
    private val AIR_QUALITY_GOOD: Int = 0

    /**
     * Positions in the schedule spinner, in the order initScheduleTypeSpinner adds its entries:
     * once, weekly, monthly, then the hourly and minute intervals. Positions 3 to 7 exist only
     * when the flavor and XML-version checks there add the interval entries.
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
     * Positions in the scene button spinner. A stored button "1" to "3" selects 0 to 2 and any
     * other value selects 3. The saved button number is the position + 1.
     */
    private val SCENE_BUTTON_1_INDEX: Int = 0
    private val SCENE_BUTTON_2_INDEX: Int = 1
    private val SCENE_BUTTON_3_INDEX: Int = 2
    private val SCENE_BUTTON_4_INDEX: Int = 3

    /**
     * Upper limit that isValid checks against the number typed in mPowerEditText. The check
     * happens before produceTriggerString multiplies that number by 10, so the stored bound can
     * reach 69000.
     */
    private val POWER_CONSUMPTION_MAXIMUM :Int = 6900


    /**
     * Chosen time as four digits HHMM, for example 07:05 becomes "0705". It is set by
     * initTimeTypeSpinner and its time listener and is used in every once, weekly and monthly
     * schedule expression.
     */
    private var strTime: String = ""
    /**
     * Weekday values that produceTriggerString reads for weekly schedules. Seven entries produce a
     * plain daily time window, and fewer produce one weekday clause per entry. This class only
     * reads and counts it; the day toggles are given a WeekdayCheckedListener that receives this
     * fragment.
     */
    val selWeekList = arrayListOf<Int>()
    /**
     * Date for a one-time schedule, kept in the user's chosen date format. showDateBlock sets it
     * to today or to the stored date, and produceTriggerString converts it back to yyyy/MM/dd
     * before building the expression.
     */
    var mSelectedDate = ""
    /**
     * Day of the month as a string, equal to the month date spinner position + 1, so the first
     * entry gives "1".
     */
    private var mSelDayOfMonth = ""
    /**
     * Toggle that checks all seven day toggles at once. Its listener is set in
     * initWeekDateTypeSpinner, not in onCreateView.
     */
    lateinit var mEveryday: ToggleButton


    private lateinit var mTriggerTypeSpinner:Spinner
    private lateinit var mModeSpinner:Spinner
    private lateinit var mDeviceSpinner:Spinner
    private lateinit var mAreaSpinner:Spinner
    private lateinit var mScheduleSpinner:Spinner
    private lateinit var mAlarmSpinner:Spinner
    private lateinit var mSceneButtonSpinner:Spinner
    private lateinit var mWeekDayBlock:View
    private lateinit var mModeBlock:View
    /**
     * Condition being edited, taken from the intent extra in onCreateView. When
     * mEmptyRuleCondition is true, every init method falls back to its first entry or default and
     * does not read the stored fields.
     */
    private lateinit var mCondition : ParsedRuleCondition
    private lateinit var mDeviceSpinnerBlock:View
    private lateinit var mAreaBlock:View
    private lateinit var mSaveButton:Button
    private lateinit var mCancelButton:Button
    private lateinit var mScheduleBlock:View
    private lateinit var mAlarmBlock:View
    lateinit var mDateBlock :View
    private lateinit var mTimeBlock:View
    private lateinit var mSceneButtonSpinnerBlock:View
    /**
     * Duration picker for the open-for-a-while and close-for-a-while triggers. Its positions must
     * match getSwitchOnTimeIndex and the two timer tables in produceTriggerString.
     */
    private lateinit var mDCforaWhileactionSpinner:Spinner
    private lateinit var mDCforaWhileactionBlock:View

    private lateinit var mTemperatureBlock : View
    private lateinit var mHumidityBlock : View

    private lateinit var mTemperatureSpinner : Spinner
    private lateinit var mHumiditySpinner : Spinner

    private lateinit var mPowerEditText : EditText
    private lateinit var mPowerBlock : View

    private lateinit var mLuxBlock : View
    /**
     * A plain View showing the lux value in its lux_content text. Tapping it reveals
     * mLuxnumberPicker, and the saved value is read from that picker.
     */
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

    /**
     * A View holding the time_content text, which mirrors mTimePicker as HH:MM.
     */
    private lateinit var mTimeSpinner :View


    /**
     * Devices shown in the device spinner, in the same order as its rows, so a spinner position
     * indexes this list directly. setDeviceSpinnerWithDevicesList rebuilds it on each trigger or
     * area change.
     */
    private var mCurrentShownDeviceList : ArrayList<Device> = ArrayList()

    /**
     * The day toggles, bound in onCreateView.
     */
    private lateinit var mFriday: ToggleButton
    private lateinit var mTuesday: ToggleButton
    private lateinit var mWednesday: ToggleButton
    private lateinit var mThursday: ToggleButton
    private lateinit var mSaturday: ToggleButton
    private lateinit var mSunday: ToggleButton
    private lateinit var mMonday: ToggleButton
    private var mDeviceType: String = ""

    companion object {
        /**
         * Takes no arguments. The rule condition is read later from the host activity's intent in
         * onCreateView.
         */
        fun newInstance() : EditTriggerFragment {
            return EditTriggerFragment()
        }
    }


    /**
     * Builds the view, binds every field, fills the pickers from mCondition and wires Save and
     * Cancel. Every lateinit view is assigned before the first init call, because the init methods
     * and the listeners they install read those views.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Without a condition passed in, editing starts from a fresh one
        val extras = requireActivity().intent.getSerializableExtra(EditTriggerActivity.RULE_CONDITION_EXTRA)
        // The as? cast also turns an extra of any other type into a fresh condition, so mCondition
        // is set before any init method reads it.
        mCondition = extras as? ParsedRuleCondition ?: ParsedRuleCondition(mEmptyRuleCondition = true)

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
        mSunday = view.findViewById(R.id.week_0)
        mMonday = view.findViewById(R.id.week_1)
        mTuesday = view.findViewById(R.id.week_2)
        mWednesday = view.findViewById(R.id.week_3)
        mThursday = view.findViewById(R.id.week_4)
        mFriday = view.findViewById(R.id.week_5)
        mSaturday = view.findViewById(R.id.week_6)

        mSaveButton = view.findViewById(R.id.save_button)
        mCancelButton = view.findViewById(R.id.cancel_button)

        // The trigger spinner's listener reads mAreaSpinner and the detail pickers once a type is
        // selected. initModeSpinner runs here with its default choice, so the mode spinner holds
        // the plain mode-change list until a trigger type reloads it.
        initTriggerTypeSpinner()
        initAreaSpinner()
        initModeSpinner()
        initAlarmSpinner()
        initSceneButtonsSpinner()
        initDateSelection()
        initPowerEditText()

        // Cancel calls finishCurrentActivity without setting a result here.
        mCancelButton.setOnClickListener { finishCurrentActivity() }
        mSaveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Only the power trigger can fail validation. On failure isValid has already shown
                // a toast, and nothing else happens, so the screen stays open.
                if (isValid()) {
                    UIHelper.hideSoftKeyboard(requireActivity())

                    // A non-null expression is returned with RESULT_OK under
                    // EDIT_CONDITION_RESULT_EXTRA. A null result, for example a device trigger
                    // with no device in the chosen area, is reported as RESULT_CANCELED with an
                    // empty intent.
                    produceTriggerString()
                        ?.let { resultString ->
                            val intent = Intent().apply {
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

    // Fills the trigger type spinner, shows the condition blocks that belong to the chosen trigger
    // and preselects the entry matching the current rule condition.
    private fun initTriggerTypeSpinner() {
        // Entries come from Triggers.getTriggers(). All later code compares the selected item with
        // Triggers labels, so the label text, not a fixed position, decides each branch.
        val adapter = ArrayAdapter(
                context,
                R.layout.spinner_text, android.R.id.text1, Triggers.getTriggers())
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mTriggerTypeSpinner.adapter = adapter
        mTriggerTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Each selection first hides the optional blocks listed here and then shows only those
            // the new type needs, so blocks from the previous type are cleared.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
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
                // Labels, not positions, pick the branch below, so the order of
                // Triggers.getTriggers() does not affect which blocks appear.
                val type = adapter.getItem(position) as String?
                if (type == Triggers.MODE_CHANGE || type == Triggers.MODE_CHANGE_EXIT || type == Triggers.MODE_CHANGE_ENTRY) {
                    mModeBlock.visibility = View.VISIBLE
                    mAreaBlock.visibility = View.VISIBLE
                    mModeBlock.visibility = View.VISIBLE
                    initModeSpinner(type!!)
                } else if (type == Triggers.DC_OPEN || type == Triggers.DC_CLOSE
                        || type == Triggers.NO_MOTION
                        || type == Triggers.DIDO_OPEN || type == Triggers.DIDO_CLOSE || type == Triggers.DIO52_DI_OPEN || type == Triggers.DIO52_DI_CLOSE) {
                    // Door contact, no-motion and DI triggers need only a device in an area.
                    // setDeviceSpinnerWithDevicesList chooses the device types that fit the
                    // selected trigger.
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                } else if (type == Triggers.DC_OPEN_For_Awhile
                        || type == Triggers.DC_CLOSE_For_Awhile) {
                    // Open or closed for a while also needs the duration picker, which is filled
                    // after the device list has been built.
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mDCforaWhileactionBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                    // init DC for period spinner
                    initDCforAwhileTimePeriodSpinner()
                } else if (type == Triggers.AIR_QUALITY_INDEX
                        || type == Triggers.AIR_QUALITY_CO2) {
                    // Air-quality triggers refill the band spinner, with icons that depend on
                    // whether the type is the PM2.5 index or CO2.
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mAQSBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                    // also init Spinner
                    initAQSSpinner(type!!)
                } else if (type == Triggers.SCENE_BUTTON || type == Triggers.VDP_BUTTON_PRESSED) {
                    // Scene and VDP button triggers both list devices.
                    // setDeviceSpinnerWithDevicesList shows the button picker only for the scene
                    // button, because the VDP branch of produceTriggerString writes button 1 in
                    // every case.
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mSceneButtonSpinnerBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                } else if (type == Triggers.TRIGGER_ALARM) {
                    // An alarm trigger applies to a whole area, so no device is chosen and
                    // setDeviceSpinnerWithDevicesList is not called.
                    mAreaBlock.visibility = View.VISIBLE
                    mAlarmBlock.visibility = View.VISIBLE
                } else if (type == Triggers.TEMP_ABOVE || type == Triggers.TEMP_BELOW) {
                    // The temperature list is built before the device list.
                    // setDeviceSpinnerWithDevicesList hides the temperature block again if the
                    // area has no matching device.
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mTemperatureBlock.visibility = View.VISIBLE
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
                    // Schedules show neither area nor device. The schedule spinner's own listener
                    // decides which date and time inputs appear.
                    mScheduleBlock.visibility = View.VISIBLE
                    initScheduleTypeSpinner()
                } else if (type == Triggers.LUX_ABOVE || type == Triggers.LUX_BELOW) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mLuxBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                    initLuxSpinner(type!!)
                } else if (type == Triggers.MOTION) {
                    // Motion also offers a region picker. The device spinner listener hides it
                    // again unless the selected device is an IP camera and motion detection is
                    // enabled in the flavor.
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
        // Preselects the trigger entry that matches the stored condition type. index stays 0 for
        // any type not listed here.
        if (!mCondition.mEmptyRuleCondition) {
            val type = mCondition.type
            if (type == RuleConditionParser.MODE_CHANGE) {
                index = adapter.getPosition(Triggers.MODE_CHANGE)
            } else if (type == RuleConditionParser.MODE_CHANGE_EXIT) {
                index = adapter.getPosition(Triggers.MODE_CHANGE_EXIT)
            } else if (type == RuleConditionParser.MODE_START_ENTRY) {
                index = adapter.getPosition(Triggers.MODE_CHANGE_ENTRY)
            } else if (type == RuleConditionParser.DC_OPEN) {
                // The parser reports one open type for several kinds of device, so the device at
                // the stored area and zone decides between the DIDO, DIO52 DI and door contact
                // entries. When no device is found, dev is null and the door contact entry is
                // used.
                val dev = DevicesCenter.getInstace().getDeviceByAreaZone(mCondition.mArea, mCondition.mZone)
                index = if (dev?.type == "device_type.dido50") {
                    adapter.getPosition(Triggers.DIDO_OPEN)
                } else if (dev?.type == "device_type.dio52_di") {
                    adapter.getPosition(Triggers.DIO52_DI_OPEN)
                } else {
                    adapter.getPosition(Triggers.DC_OPEN)
                }
            } else if (type == RuleConditionParser.DC_CLOSE) {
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
                val dev = DevicesCenter.getInstace().getDeviceByAreaZone(mCondition.mArea, mCondition.mZone)
                // A button press on a VDP device maps to the VDP entry. Any other device, or none,
                // maps to the scene button entry.
                index = if (dev?.type == "device_type.vdp") adapter.getPosition(Triggers.VDP_BUTTON_PRESSED)
                else adapter.getPosition(Triggers.SCENE_BUTTON)
            } else if (type == RuleConditionParser.AIR_QUALITY_INDEX
                    || type == RuleConditionParser.AIR_QUALITY_INDEX_FAIR) {
                // Both the plain and the fair variant of an air-quality type open the same trigger
                // entry. initAQSSpinner then restores the band.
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
                // Every repeating schedule, every day included, opens the single schedule entry.
                // initScheduleTypeSpinner then picks the kind of schedule.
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
            // Setting the selection makes the spinner report it to onItemSelected above, which
            // shows the blocks and fills the detail pickers for this type.
            mTriggerTypeSpinner.setSelection(index)
        } else {
            mTriggerTypeSpinner.setSelection(0)
        }
    }

    /**
     * Fills the mode spinner for the given trigger and preselects the stored mode. Any other
     * choice leaves the spinner unchanged.
     */
    private fun initModeSpinner(choice: String? = Triggers.MODE_CHANGE) {
        if (choice == Triggers.MODE_CHANGE) {
            val modeAdapter = ArrayAdapter.createFromResource(context, R.array.trigger_mode_spinner, R.layout.spinner_text)
            modeAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mModeSpinner.setAdapter(modeAdapter)
            if (!mCondition.mEmptyRuleCondition) {
                // For example, a stored mode "2", or any value other than "0" and "1", selects
                // HOME at position 2.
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
                val index = if (mCondition.mMode == "1") MODE_EXIT_ARM_INDEX else MODE_EXIT_HOME_INDEX
                mModeSpinner.setSelection(index)
            } else {
                mModeSpinner.setSelection(0)
            }
        }
    }

    /**
     * Lists only the areas that hold at least one device, labelled with the v2_area string and the
     * area number. Area changes are hooked so that the device list is refreshed.
     */
    private fun initAreaSpinner() {
        val areaList = ArrayList<String>()
        // Areas run from 1 to the panel's area count inclusive. With three areas and devices only
        // in areas 1 and 3, the list holds the labels for 1 and 3, so spinner positions do not
        // equal area numbers.
        for (i in AREA1..PanelCenter.instace.panel.mNumberOfAreas) {
            if (DevicesCenter.getInstace().getDevicesByArea(i.toString()).size > 0) {
                areaList.add(java.lang.String.format("%s %s", getString(R.string.v2_area), i.toString()))
            }
        }
        // When no area qualifies, no adapter or listener is set, so the area spinner stays empty.
        if (areaList.size > 0) {
            val areasAdapter = ArrayAdapter(context, R.layout.spinner_text, areaList)
            areasAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mAreaSpinner.setAdapter(areasAdapter)
            // Any area change rebuilds the device list for the current trigger type, which also
            // re-shows or hides its detail block.
            mAreaSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    setDeviceSpinnerWithDevicesList()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }
        if (!mCondition.mEmptyRuleCondition) {
            // This is a suffix match that includes the space before the number, so a stored area
            // "1" matches "Area 1" but never "Area 11". A condition without an area, such as a
            // schedule, keeps the first area as before.
            val index = areaList.indexOfFirst { mCondition.mArea.isEmpty() || it.endsWith(" " + mCondition.mArea) }
            mAreaSpinner.setSelection(index)
        } else {
            mAreaSpinner.setSelection(0)
        }
    }

    /**
     * Builds the list of schedule kinds, shows the date and time inputs each kind needs, and
     * preselects the stored kind.
     */
    private fun initScheduleTypeSpinner() {
        val scheduleAdapter = ArrayList<String>()
        scheduleAdapter.add(getString(R.string.v2_schedule_once))
        scheduleAdapter.add(getString(R.string.v2_schedule_weekly))
        scheduleAdapter.add(getString(R.string.v2_schedule_monthly))
        // Interval entries are added only when the flavor enables hourly schedules. When they are
        // added, positions 3 to 7 line up with the interval index constants.
        if (FlavorFactory.getFlavorInstance().isShowScheduleHourly) {
            // On XML version 2 the interval entries also need the tag-group flavor flag. On other
            // versions the first flag alone is enough.
            if (GlobalInfo.sXML_Version == 2) {
                if (FlavorFactory.getFlavorInstance().isShowTagGroup) {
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
        // Inputs for the previous kind are hidden first. Once, weekly and monthly then show their
        // date, weekday or month-day input together with the time picker, and the interval kinds
        // show nothing more.
        mScheduleSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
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
            // Stored schedule types map to positions. Anything else, every day included, goes to
            // the weekly position, where initWeekDateTypeSpinner checks all seven days for an
            // every-day condition whose weekday list is empty.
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


    /**
     * Shows the one-time date, set to today for a new condition or to the stored date, in the date
     * format from the user's settings.
     */
    private fun showDateBlock() {
        mDateBlock.visibility = View.VISIBLE

        val displayDate = Calendar.getInstance()
        var date = SimpleDateFormat("yyyy/MM/dd")
        val date_TextView: TextView = mDateBlock.findViewById(R.id.schedule_date)
        // 0, 1 and 2 select year-first, day-first and month-first layouts. Any other value keeps
        // yyyy/MM/dd.
        when (GlobalInfo.sUserInfo.mDateFormat) {
            0 -> date = SimpleDateFormat("yyyy/MM/dd")
            1 -> date = SimpleDateFormat("dd/MM/yyyy")
            2 -> date = SimpleDateFormat("MM/dd/yyyy")
        }

        // An empty stored date also falls back to today.
        if (mCondition.mEmptyRuleCondition || mCondition.mScheduleOnceDate == "") {
            mSelectedDate = date.format(displayDate.time)
            date_TextView.text = mSelectedDate
        } else {
            // Stored dates are in yyyy/MM/dd and are reformatted for display here.
            // produceTriggerString reverses this when saving.
            val oldformat = SimpleDateFormat("yyyy/MM/dd")
            mSelectedDate = date.format(oldformat.parse(mCondition.mScheduleOnceDate))
            date_TextView.text = mSelectedDate
        }

    }


    /**
     * Taps on the date block go to a DateSelectClickListener, which is given this fragment.
     */
    private fun initDateSelection() {
        mDateBlock.setOnClickListener(DateSelectClickListener(this))
    }

    /**
     * Shows the time picker in 24-hour mode and loads a stored HH:MM time. It keeps the HH:MM
     * label and strTime in step with every change.
     */
    private fun initTimeTypeSpinner() {
        mTimeBlock.visibility = View.VISIBLE
        mTimePicker.visibility = View.VISIBLE

        //do not support 12 hour
        mTimePicker.setIs24HourView(true)

        // A stored "07:05" splits into hour 7 and minute 5. With no stored time, the picker keeps
        // the time it already shows.
        if (!mCondition.mEmptyRuleCondition && mCondition.mScheduleTimeStart != "") {
            val time = mCondition.mScheduleTimeStart.split(":")
            mTimePicker.hour = time[0].toInt()
            mTimePicker.minute = time[1].toInt()
        }
        mTimeSpinner.findViewById<TextView>(R.id.time_content).text = timeFix(mTimePicker.hour) + ":" +
                timeFix(mTimePicker.minute)
        // strTime is set here as well as in the listener, so saving without touching the picker
        // still uses the time that is shown.
        strTime = timeFix(mTimePicker.hour) + timeFix(mTimePicker.minute)
        mTimePicker.setOnTimeChangedListener(TimePicker.OnTimeChangedListener { view, hourOfDay, minute ->
            mTimeSpinner.findViewById<TextView>(R.id.time_content).text = timeFix(hourOfDay) +
                    ":" + timeFix(minute)

            strTime = timeFix(hourOfDay) + timeFix(minute)
        })
    }

    /**
     * Fills the duration picker with labels that join, index by index, the periods_numbs numbers
     * and the action_switch_on_periods words, then selects the stored duration.
     */
    private fun initDCforAwhileTimePeriodSpinner() {
        // The label count follows action_switch_on_periods, so periods_numbs needs at least as
        // many entries.
        val strings = Array(resources.getStringArray(R.array.action_switch_on_periods).size) { "" }
        for (i in strings.indices) {
            val num = resources.getIntArray(R.array.periods_numbs)[i]
            val word = resources.getStringArray(R.array.action_switch_on_periods)[i]

            strings[i] = "$num $word"
        }
        val adapter = ArrayAdapter(context, R.layout.spinner_text, strings)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mDCforaWhileactionSpinner.adapter = adapter

        // New conditions and those without a stored duration start at position 0.
        if (mCondition.mEmptyRuleCondition || mCondition.mDCforAwhaleTimePeriod == "") {
            mDCforaWhileactionSpinner.setSelection(0)
        } else {
            val config = mCondition.mDCforAwhaleTimePeriod
            mDCforaWhileactionSpinner.setSelection(getSwitchOnTimeIndex(config))
        }

    }

    /**
     * Maps a stored duration string to its picker position, for example "30" to 3 and "1800" to
     * 19. This table and the two timer tables in produceTriggerString must list the same durations
     * in the same order, or a reloaded rule shows a different duration.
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
        // Durations not in the table select position 0.
        return 0
    }

    /**
     * Shows the month-day picker, records its position + 1 as mSelDayOfMonth and selects the
     * stored day.
     */
    private fun initMonthDateTypeSpinner() {
        val adapter = ArrayAdapter.createFromResource(context,
                R.array.month_date_type_spinner, R.layout.spinner_text)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mMonthDateBlock.visibility = View.VISIBLE

        mMonthDateSpinner.adapter = adapter
        mMonthDateSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Position 0 is day 1, so picking the fifteenth entry stores "15".
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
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
            // A stored "15" selects position 14. A non-numeric value keeps position 0.
            var selectDay = 0
            try {
                selectDay = mCondition.mScheduleEveryMonthDate.toInt() - 1
            } catch (e: NumberFormatException) {
            }

            mMonthDateSpinner.setSelection(selectDay)
        }
    }

    /**
     * Shows the weekday toggles, links them to the Everyday toggle and checks the days stored in
     * the condition.
     */
    private fun initWeekDateTypeSpinner() {
        mWeekDayBlock.visibility = View.VISIBLE

        val toggleButtons = arrayOf(mSunday, mMonday, mTuesday, mWednesday, mThursday, mFriday,
                mSaturday)
        val dayButtons = arrayListOf(*toggleButtons)
        // Checking Everyday checks all seven day toggles.
        mEveryday.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                for (button in dayButtons) {
                    button.isChecked = isChecked
                }
            } else {
                // Unchecking Everyday clears the days only while selWeekList counts all seven.
                // With fewer entries the day toggles are left as they are.
                if (selWeekList.size == dayButtons.size) {
                    for (button in dayButtons) {
                        button.isChecked = false
                    }
                } else {
                    // do nothing
                }
            }
        }

        // Each day toggle gets its own WeekdayCheckedListener, built with the button, this
        // fragment and the full list of day toggles.
        for (button in dayButtons) {
            button.setOnCheckedChangeListener(WeekdayCheckedListener(button, this, dayButtons))
        }

        // The listeners are attached before the stored days are checked, so a restored check goes
        // through the same listeners as a tap.
        if (mCondition.mEmptyRuleCondition ||
                mCondition.mScheduleEveryWeekDays.size <= 0) {
            // An every-day condition carries no weekday list, so all seven toggles are checked
            // instead.
            if (mCondition.type == RuleConditionParser.SCHEDULE_EVERYDAY) {
                for (button in dayButtons) {
                    button.isChecked = true
                }
            } else {
                // do nothing
            }
        } else {
            for (s in mCondition.mScheduleEveryWeekDays) {
                // Setting isChecked keeps a day checked even if it was already checked or is listed twice.
                // Each entry indexes dayButtons, so "0" is Sunday and "6" is Saturday. Anything
                // outside 0..6 throws.
                dayButtons.get(s.toInt()).isChecked = true
            }
        }
    }


    // ------------------------------------------------------------------------------------------

    private fun initSceneButtonsSpinner() {
        // The flavor supplies the button labels.
        val sceneOptions = FlavorFactory.getFlavorInstance().getSceneButtonPressedArray(context)
        val adapter = ArrayAdapter(context, R.layout.spinner_text, sceneOptions)

        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mSceneButtonSpinner.adapter = adapter

        if (mCondition.mEmptyRuleCondition.not()) {
            val pos = when (mCondition.mSceneButtonPressed) {
                "1" -> SCENE_BUTTON_1_INDEX
                "2" -> SCENE_BUTTON_2_INDEX
                "3" -> SCENE_BUTTON_3_INDEX
                else -> SCENE_BUTTON_4_INDEX
            }
            mSceneButtonSpinner.setSelection(pos)
        } else {
            mSceneButtonSpinner.setSelection(0)
        }
    }


    /**
     * Loads the alarm-type list chosen by the flavor and selects the stored alarm by its label.
     */
    private fun initAlarmSpinner() {
        val context = context
        val alarmTypes =
            when {
                // The first flavor check that matches wins. Without either flag the general list
                // is used.
                FlavorFactory.getFlavorInstance().isRuleTriggerAlarm_Secom() -> {
                    R.array.alarm_type_spinner_secom
                }
                FlavorFactory.getFlavorInstance().isRuleTriggerAlarm_SSAM() -> {
                    R.array.alarm_type_spinner_ssam
                }
                else -> {
                    R.array.alarm_type_spinner
                }
            }

        val adapter = ArrayAdapter.createFromResource(
            context,
            alarmTypes,
            R.layout.spinner_text
        )

        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mAlarmSpinner.adapter = adapter

        if (mCondition.mEmptyRuleCondition.not()) {
            // toAlarmString turns the stored alarm value into its label, which is then looked up
            // by text in the adapter.
            mAlarmSpinner.setSelection(adapter.getPosition(mCondition.mAlarm.toAlarmString()))
        } else {
            mAlarmSpinner.setSelection(0)
        }
    }


    /**
     * Fills the air-quality band spinner from trigger_quality_spinner, with icons for the given
     * type, and selects the stored band.
     */
    @Suppress("UNCHECKED_CAST")
    private fun initAQSSpinner(type: String?) {
        val AQSItems =
            ArrayList(listOf<String>(*resources.getStringArray(R.array.trigger_quality_spinner)))
        val adapter = AQSAdapter(context, AQSItems, type)

        mAQSSpinner.adapter = adapter

        // New or empty conditions start on fair at position 1. Stored thresholds "50" and "100"
        // select good and poor.
        if (type == Triggers.AIR_QUALITY_INDEX) {
            if (mCondition.mEmptyRuleCondition || mCondition.mAirQualityIndex == "") {
                mAQSSpinner.setSelection(1)
            } else {
                if (mCondition.mAirQualityIndex == "50") {
                    mAQSSpinner.setSelection(0)
                } else if (mCondition.mAirQualityIndex == "100") {
                    mAQSSpinner.setSelection(2)
                }
            }
        } else if (type == Triggers.AIR_QUALITY_CO2) {
            // CO2 follows the same rule, with thresholds "800" and "1000".
            if (mCondition.mEmptyRuleCondition || mCondition.mAirQualityCO2 == "") {
                mAQSSpinner.setSelection(1)
            } else {
                if (mCondition.mAirQualityCO2 == "800") {
                    mAQSSpinner.setSelection(0)
                } else if (mCondition.mAirQualityCO2 == "1000") {
                    mAQSSpinner.setSelection(2)
                }
            }
        }
    }

    /**
     * Fills the temperature spinner with labels in the user's unit and builds a parallel array of
     * stored values. It then selects the stored minimum or maximum by its position in that array.
     */
    @Suppress("UNCHECKED_CAST")
    private fun initTemperatureSpinner(type: String?) {
        var temperature: Array<String?>
        // Fahrenheit has 91 steps from 14 to 104 and Celsius has 51 steps from -10 to 40, one
        // degree apart.
        if (GlobalInfo.sTempertureFormat == "F") {
            temperature = arrayOfNulls<String>(91)
        } else {
            temperature = arrayOfNulls<String>(51)
        }
        val tData: ArrayList<Unit> = ArrayList<Unit>(temperature.size)
        var i = 0

        var len: Int = temperature.size
        var index = 0
        var item: String?
        while (index < len) {
            item = temperature[index]
            val itemIndex = i++
            if (GlobalInfo.sTempertureFormat == "F") {
                // Position 0 is 14 in Fahrenheit or -10 in Celsius, so position 30 reads 44 or 20,
                // followed by the degree suffix.
                temperature[itemIndex] = (14 + itemIndex).toString() + getString(R.string.v2_degree_f)
            } else {
                temperature[itemIndex] = (-10 + itemIndex).toString() + getString(R.string.v2_degree_c)
            }

            tData.add(Unit)
            index++
        }


        val adapter = ArrayAdapter(context, R.layout.spinner_text, temperature)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mTemperatureSpinner.adapter = adapter

        // Raw values (hundredths of a degree Celsius) matching the displayed entries
        val temperature_ex: Array<String?>
        if (GlobalInfo.sTempertureFormat == "F") {
            temperature_ex = arrayOfNulls(91)

        } else {
            temperature_ex = arrayOfNulls(51)
        }
        val tData_ex: ArrayList<Unit> = ArrayList<Unit>(temperature_ex.size)
        len = temperature_ex.size
        index = 0
        i = 0
        while (index < len) {
            item = temperature_ex[index]
            val itemIndex = i++
            if (GlobalInfo.sTempertureFormat == "F") {
                // Fahrenheit entries are stored as a converted value, so 68 is passed to
                // convertFtoC as 6800.
                temperature_ex[itemIndex] =
                    ThermostatController.convertFtoC((14 + itemIndex) * 100).toString()
            } else {
                temperature_ex[itemIndex] = ((-10 + itemIndex) * 100).toString()
            }

            tData_ex.add(Unit)
            index++
        }


        // The above type restores from the range minimum and the below type from the range
        // maximum.
        if (type == Triggers.TEMP_ABOVE) {
            if (mCondition.mEmptyRuleCondition || mCondition.mTemperatureRangeMin == "") {
                mTemperatureSpinner.setSelection(0)
            } else {
                // The stored string must equal an entry exactly. In Celsius, "2000" selects
                // position 30.
                val position = temperature_ex.indexOf(mCondition.mTemperatureRangeMin)
                mTemperatureSpinner.setSelection(position)
            }
        } else if (type == Triggers.TEMP_BELOW) {
            if (mCondition.mEmptyRuleCondition || mCondition.mTemperatureRangeMax == "") {
                mTemperatureSpinner.setSelection(0)
            } else {
                val position = temperature_ex.indexOf(mCondition.mTemperatureRangeMax)
                mTemperatureSpinner.setSelection(position)
            }
        }
    }




    /**
     * Sets up the 0 to 16 lux picker behind the lux view, restores the stored bound and mirrors
     * each change into the lux_content text.
     */
    private fun initLuxSpinner(type : String) {

        // The picker stays hidden until the lux view is tapped.
        mLuxSpinner.setOnClickListener {
            mLuxnumberPicker.visibility = View.VISIBLE
            mLuxnumberPickerBlock.visibility = View.VISIBLE
        }

        val content = mLuxSpinner.findViewById<TextView>(R.id.lux_content)

        // Displayed values are cleared first, so the picker shows plain numbers for the new 0 to
        // 16 range.
        mLuxnumberPicker.displayedValues = null
        mLuxnumberPicker.minValue = 0
        mLuxnumberPicker.maxValue = 16
        mLuxnumberPicker.wrapSelectorWheel = false

        // Lux above restores the range minimum and lux below the maximum. The stored string is
        // read as a whole number, so "12" selects 12.
        if(type == Triggers.LUX_ABOVE) {
            if(mCondition.mEmptyRuleCondition || mCondition.mLuxRangeMin=="") {
                mLuxnumberPicker.value = 0
                content.text = mLuxnumberPicker.value.toString()
            }else {
                mLuxnumberPicker.value = Integer.valueOf(mCondition.mLuxRangeMin)
                content.text = mLuxnumberPicker.value.toString()
            }
        }else if(type == Triggers.LUX_BELOW) {
            if(mCondition.mEmptyRuleCondition || mCondition.mLuxRangeMax=="") {
                mLuxnumberPicker.value = 0
                content.text = mLuxnumberPicker.value.toString()
            }else {
                mLuxnumberPicker.value = Integer.valueOf(mCondition.mLuxRangeMax)
                content.text = mLuxnumberPicker.value.toString()
            }
        }


        mLuxnumberPicker.setOnValueChangedListener { _, _, newVal ->
            content.text = newVal.toString()
        }

    }


    /**
     * Offers 0% to 100% in steps of 5 and selects the stored humidity bound.
     */
    private fun initHumiditySpinner(type : String) {

        // This gives 21 labels, from "0%" to "100%".
        val humidity: MutableList<String> = listOf(0..100 step 5).flatten().map{i -> i.toString()+"%"}.toTypedArray().toMutableList()

        val humiditySpinner = ArrayAdapter<String>(context, R.layout.spinner_text, humidity.toTypedArray())
        humiditySpinner.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mHumiditySpinner.adapter = humiditySpinner

        // The same steps without the percent sign, matching the stored form, so "35" is found at
        // position 7.
        val percentArrayString: MutableList<String> = listOf(0..100 step 5).flatten().map{i -> i.toString()}.toTypedArray().toMutableList()

        if(type == Triggers.HUMIDITY_ABOVE) {
            if(mCondition.mEmptyRuleCondition || mCondition.mHumidityRangeMin =="") {
                mHumiditySpinner.setSelection(0)
            }else {
                mHumiditySpinner.setSelection(percentArrayString.indexOf(mCondition.mHumidityRangeMin))
            }
        }else if(type == Triggers.HUMIDITY_BELOW){
            if(mCondition.mEmptyRuleCondition || mCondition.mHumidityRangeMax =="") {
                mHumiditySpinner.setSelection(0)
            }else {
                mHumiditySpinner.setSelection(percentArrayString.indexOf(mCondition.mHumidityRangeMax))
            }
        }


    }

    /**
     * Shows the stored power bound divided by 10, or an empty field for a new condition.
     */
    private fun initPowerEditText(){

        var powerRangeMin = ""

        if(!mCondition.mEmptyRuleCondition && mCondition.mPowerConsumptionRangeMin != "") {
            // This is integer division, so "1500" and "1505" both show 150. produceTriggerString
            // multiplies the typed value by 10 again.
            powerRangeMin = (mCondition.mPowerConsumptionRangeMin.toInt() / 10).toString()
        }

        mPowerEditText.setText(powerRangeMin)

    }


    /**
     * Offers region 1, region 2 and an entry for any region, then selects the stored region.
     */
    private fun initRegionSpinner() {
        val regions: Array<String> = arrayOf(
            getString(R.string.v2_cm_region) + ' ' +1,
            resources.getString(R.string.v2_cm_region) + ' ' + 2,
            getString(R.string.v2_de_parameter_any)
        )

        val regionSpinner = ArrayAdapter<String>(context, R.layout.spinner_text, regions)
        regionSpinner.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mRegionSpinner.adapter = regionSpinner

        // An empty region or "9" selects region 1 at position 0.
        if(mCondition.mEmptyRuleCondition || mCondition.mMotionRegion =="" || mCondition.mMotionRegion == "9") {
            mRegionSpinner.setSelection(0)
        }else {
            // Other stored regions select position value - 1, so "2" selects region 2.
            mRegionSpinner.setSelection(Integer.valueOf(mCondition.mMotionRegion) - 1)
        }

    }

   /**
    * Finds the devices that fit the selected trigger type, narrows them to the selected area and,
    * when any remain, shows the device spinner and the trigger's detail block. With no fitting
    * device in the area, the device and detail blocks stay hidden and mCurrentShownDeviceList is
    * empty, so produceTriggerString returns null for device triggers.
    */
   private fun setDeviceSpinnerWithDevicesList() {

        var haDevices: MutableList<Device> = mutableListOf()

        // Trigger types with no case here, such as mode, alarm and schedule, leave the list empty.
        when (mTriggerTypeSpinner.selectedItem) {

            // All four door-contact triggers list only door contacts.
            Triggers.DC_OPEN, Triggers.DC_CLOSE , Triggers.DC_OPEN_For_Awhile, Triggers.DC_CLOSE_For_Awhile ->
                haDevices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.door_contact" }.toMutableList()

            // CO2 accepts two AQS hardware kinds and CO2 detectors. The PM2.5 index below accepts
            // only the plain AQS type.
            Triggers.AIR_QUALITY_CO2 ->
                haDevices = DevicesCenter.getInstace().devices.filter {
                    it.getAQSType() == Device.AQSType.AQS_ZB ||
                        it.getAQSType() == Device.AQSType.AQS_3_ZW ||
                        it.type == "device_type.co2_detector"
                }.toMutableList()

                Triggers.AIR_QUALITY_INDEX ->
                haDevices = DevicesCenter.getInstace().devices.filter {
                    it.type == "device_type.aqs"
                }.toMutableList()

            // The flavor decides the motion sources. One flag adds the ir_camera, ir_camcoder and
            // out_view types. Motion detection adds IP cameras, VDP3 hardware and occupancy
            // sensors. Without either, only PIR, SVGS and glass devices are listed.
            Triggers.MOTION ->

                if (FlavorFactory.getFlavorInstance().isFilterBlaupunktMotionDevice) {

                    // for Blaupunkt
                    haDevices = DevicesCenter.getInstace().devices.filter {
                        it.type == "device_type.pir" ||
                                it.type == "device_type.svgs" ||
                                it.type == "device_type.glass" ||
                                it.type == "device_type.ir_camera" ||
                                it.type == "device_type.ir_camcoder" ||
                                it.type == "device_type.out_view"
                    }.toMutableList()

                } else {

                    if(FlavorFactory.getFlavorInstance().isEnableMotionDetected) {
                        haDevices = DevicesCenter.getInstace().devices.filter {
                            it.type == "device_type.pir" ||
                                    it.type == "device_type.svgs" ||
                                    it.type == "device_type.glass" ||
                                    it.type == "device_type.ipcam" ||
                                    it.getmHwver() == "VDP3" ||
                                    it.type == "device_type.occupancy_sensor"
                        }.toMutableList()
                    } else {
                        haDevices = DevicesCenter.getInstace().devices.filter {
                            it.type == "device_type.pir" ||
                                    it.type == "device_type.svgs" ||
                                    it.type == "device_type.glass"
                        }.toMutableList()
                    }
                }
            Triggers.NO_MOTION ->
                haDevices = DevicesCenter.getInstace().devices.filter {
                    it.type == "device_type.pir" ||
                            it.type == "device_type.occupancy_sensor"
                }.toMutableList()

            Triggers.SCENE_BUTTON ->
                haDevices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.wss" }.toMutableList()

            Triggers.VDP_BUTTON_PRESSED ->
                haDevices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.vdp" }.toMutableList()

            // Temperature accepts sensors, thermostats, radiators, HVAC units and two AQS kinds.
            // The humidity case below accepts a smaller set.
            Triggers.TEMP_ABOVE , Triggers.TEMP_BELOW  ->
                haDevices = DevicesCenter.getInstace().devices.filter {
                    it.type == "device_type.temperature_sensor" ||
                            it.type == "device_type.room_sensor" ||
                            it.type == "device_type.radiator" ||
                            it.type == "device_type.thermostat" ||
                            it.type == "device_type.taiseia_hvac" ||
                            it.type == "device_type.lmht" ||
                            it.getAQSType() == Device.AQSType.AQS_1_ZW ||
                            it.getAQSType() == Device.AQSType.AQS_3_ZW
                }.toMutableList()

            Triggers.HUMIDITY_ABOVE , Triggers.HUMIDITY_BELOW  ->
                haDevices = DevicesCenter.getInstace().devices.filter {
                    it.type == "device_type.room_sensor" ||
                            it.type == "device_type.lmht" ||
                            it.getAQSType() == Device.AQSType.AQS_1_ZW ||
                            it.getAQSType() == Device.AQSType.AQS_3_ZW
                }.toMutableList()

            Triggers.POWER_CONSUMPTION ->
                haDevices = DevicesCenter.getInstace().devices.filter {
                    it.type == "device_type.power_meter" ||
                            it.type == "device_type.power_switch_meter"   ||
                            it.type == "device_type.dimmer_meter"
                }.toMutableList()

            Triggers.LUX_ABOVE , Triggers.LUX_BELOW ->
                haDevices = DevicesCenter.getInstace().devices.filter {
                    it.type == "device_type.light_meter" ||
                            it.type == "device_type.lmht" ||
                            it.type == "device_type.lmht" }.toMutableList()

            Triggers.DIDO_OPEN , Triggers.DIDO_CLOSE ->
                haDevices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.dido50" }.toMutableList()

            Triggers.DIO52_DI_OPEN, Triggers.DIO52_DI_CLOSE -> {
                var DIO52Devices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.dio52_di" }.toMutableList()

                // A DI is offered only when its paired DO (same sid without the last two characters) is in mode "2" or "1"
                for (dio52 in DIO52Devices) {

                    // The paired DO's sid prefix is the DI's sid without its last two characters,
                    // so a DI sid "ab12" is matched against DO sids that start with "ab".
                    var id = dio52.sid.dropLast(2)

                    var DoDevices = DevicesCenter.getInstace().getDevices(DevicesCenter.HAPredicate).filter { it.type == "device_type.dio52_do" && it.sid.startsWith(id) }.toMutableList()

                    // Only the first matching DO is checked. When there is no DO, the DI is left
                    // out.
                    if (DoDevices.firstOrNull()?.getDIO52Mode() == "2" || DoDevices.firstOrNull()?.getDIO52Mode() == "1") {
                        haDevices.add(dio52)
                    }
                }

            }

        }

       // The list is cleared first so that, when no devices fit, it is empty and does not hold the
       // previous trigger's devices.
       mCurrentShownDeviceList.clear()

        // Hides the device block and every detail block. The second when below shows the right
        // ones again only if devices remain. mModeBlock, mAlarmBlock and mScheduleBlock are not
        // touched here.
        mDeviceSpinnerBlock.setVisibility(View.GONE)
        mSceneButtonSpinnerBlock.setVisibility(View.GONE)
        mTemperatureBlock.setVisibility(View.GONE)
        mHumidityBlock.setVisibility(View.GONE)
        mPowerBlock.setVisibility(View.GONE)
        mRegionBlock.setVisibility(View.GONE)
        mLuxBlock.setVisibility(View.GONE)
        mAQSBlock.setVisibility(View.GONE)
        mDCforaWhileactionBlock.setVisibility(View.GONE)


        // With no type match the area is not read, so the device block stays hidden.
        if (haDevices.isNotEmpty()) {

            // The area number is parsed from the selected label, so a label ending in 3 gives 3.
            var areaName = mAreaSpinner.selectedItem as String
            var areaInt = areaName.toAreaValue()
            // Areas are compared as text, so a device whose area is "3" matches the selected area
            // 3.
            mCurrentShownDeviceList = haDevices.filter { it.area == areaInt.toString() }.toMutableList().toCollection(ArrayList())

           if (mCurrentShownDeviceList.isNotEmpty()) {

               mDeviceSpinnerBlock.setVisibility(View.VISIBLE)

               // VDP button is not listed, so a VDP trigger shows the device but no button picker.
               when (mTriggerTypeSpinner.selectedItem) {

                   Triggers.SCENE_BUTTON ->
                       mSceneButtonSpinnerBlock.setVisibility(View.VISIBLE)

                   Triggers.TEMP_ABOVE , Triggers.TEMP_BELOW ->
                       mTemperatureBlock.setVisibility(View.VISIBLE)

                   Triggers.HUMIDITY_ABOVE , Triggers.HUMIDITY_BELOW ->
                       mHumidityBlock.setVisibility(View.VISIBLE)

                   Triggers.POWER_CONSUMPTION ->
                       mPowerBlock.setVisibility(View.VISIBLE)

                   Triggers.LUX_ABOVE , Triggers.LUX_BELOW ->
                       mLuxBlock.setVisibility(View.VISIBLE)

                   Triggers.AIR_QUALITY_INDEX , Triggers.AIR_QUALITY_CO2 ->
                       mAQSBlock.setVisibility(View.VISIBLE)

                   Triggers.MOTION ->
                       mRegionBlock.setVisibility(View.VISIBLE)

                   Triggers.DC_OPEN_For_Awhile, Triggers.DC_CLOSE_For_Awhile -> {
                       mDCforaWhileactionBlock.setVisibility(View.VISIBLE)
                   }
               }

               // Rows are area/zone descriptions built from the same list, so row i is device i.
               val zonlist = mCurrentShownDeviceList.toAreaZoneDescriptionList()

               var adapter = DeviceListSpinnerAdapter(
                       context,
                       R.layout.device_list_row_action_spinner,
                       zonlist)

               adapter.setDropDownViewResource(R.layout.device_list_row_action_spinner)
               adapter.setDevices(mCurrentShownDeviceList)
               mDeviceSpinner.adapter = adapter

               // For an existing condition, findDeviceIndex uses the stored area and zone to pick
               // the row.
               if (!mCondition.mEmptyRuleCondition) {
                   mDeviceSpinner.setSelection(mCurrentShownDeviceList.findDeviceIndex(mCondition.mArea , mCondition.mZone))
               } else {
                   mDeviceSpinner.setSelection(0);
               }

               // Runs on each device choice to show or hide the region picker.
               mDeviceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                   override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {

                       // Regions apply only to IP cameras when motion detection is enabled. For
                       // any other device the region block is hidden.
                       if (mTriggerTypeSpinner.selectedItem == Triggers.MOTION && FlavorFactory.getFlavorInstance().isEnableMotionDetected && mCurrentShownDeviceList[i].type == "device_type.ipcam") {

                           mRegionBlock.setVisibility(View.VISIBLE)

                           // The stored region is restored only when the selected row is the
                           // condition's own device. Choosing a different camera starts at region
                           // 1.
                           var currentSelectIsCondition = i == mCurrentShownDeviceList.findDeviceIndex(mCondition.mArea , mCondition.mZone)

                           if (!mCondition.mEmptyRuleCondition ){
                               if (mCondition.mMotionRegion != "" && currentSelectIsCondition) {
                                   mRegionSpinner.setSelection(mCondition.mMotionRegion.toInt() - 1)
                               } else {
                                   mRegionSpinner.setSelection(0)
                               }
                           } else {
                               mRegionSpinner.setSelection(0)
                           }


                       } else {
                           mRegionBlock.setVisibility(View.GONE)
                       }
                   }
                   override fun onNothingSelected(adapterView: AdapterView<*>) {
                   }
               }

           }

        }

    }

    /**
     * Builds the trigger expression from the values chosen in the spinners and pickers.
     * Returns null when no fitting device, trigger type or schedule is selected.
     */
    private fun produceTriggerString(): String? {
        // Stays null when a device trigger has no valid selection or the type matches no case.
        var triggerString: String? = null

        // The selected item is a Triggers label, compared with each case by equality.
        val triggerType = mTriggerTypeSpinner.selectedItem
        when (triggerType) {
            Triggers.DC_CLOSE -> {
                // Both checks keep the position inside mCurrentShownDeviceList: it must be below
                // the list size and not -1, which means nothing is selected.
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        // Each device branch takes the area from the area label, not from the
                        // device, and writes area and zone as a<area>z<zone>.
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        triggerString = "a${area}z${device.zone}.close"
                    }
                }
            }
            Triggers.DC_CLOSE_For_Awhile -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone

                        var timerValue = ""
                        // Maps a position to its duration string, the reverse of
                        // getSwitchOnTimeIndex.
                        when (mDCforaWhileactionSpinner.selectedItemPosition) {
                            0  -> timerValue = "5"
                            1  -> timerValue = "10"
                            2  -> timerValue = "20"
                            3  -> timerValue = "30"
                            4  -> timerValue = "40"
                            5  -> timerValue = "50"
                            6  -> timerValue = "60"
                            7  -> timerValue = "70"
                            8  -> timerValue = "80"
                            9  -> timerValue = "90"
                            10  -> timerValue = "100"
                            11  -> timerValue = "120"
                            12  -> timerValue = "180"
                            13  -> timerValue = "240"
                            14  -> timerValue = "300"
                            15  -> timerValue = "600"
                            16  -> timerValue = "900"
                            17  -> timerValue = "1200"
                            18  -> timerValue = "1500"
                            19  -> timerValue = "1800"
                            // unknown duration gives an empty trigger
                            else -> return ""
                        }
                        // Area 1, zone 4 and duration position 3 give "{a1z4.close}>=30".
                        triggerString = "{a${area}z${zone}.close}>=" + timerValue

                    }
                }
            }
            Triggers.DC_OPEN -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        triggerString = "a${area}z${device.zone}.open"
                    }
                }
            }

            Triggers.DC_OPEN_For_Awhile -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone
                        var timerValue = ""
                        when (mDCforaWhileactionSpinner.selectedItemPosition) {
                            0  -> timerValue = "5"
                            1  -> timerValue = "10"
                            2  -> timerValue = "20"
                            3  -> timerValue = "30"
                            4  -> timerValue = "40"
                            5  -> timerValue = "50"
                            6  -> timerValue = "60"
                            7  -> timerValue = "70"
                            8  -> timerValue = "80"
                            9  -> timerValue = "90"
                            10  -> timerValue = "100"
                            11  -> timerValue = "120"
                            12  -> timerValue = "180"
                            13  -> timerValue = "240"
                            14  -> timerValue = "300"
                            15  -> timerValue = "600"
                            16  -> timerValue = "900"
                            17  -> timerValue = "1200"
                            18  -> timerValue = "1500"
                            19  -> timerValue = "1800"
                            // unknown duration gives an empty trigger
                            else -> return ""
                        }

                        // Open uses the same form, for example "{a1z4.open}>=30".
                        triggerString = "{a${area}z${zone}.open}>=" + timerValue
                    }
                }
            }
            Triggers.DIDO_OPEN -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        // DIDO and DIO52 DI inputs use the same open and close expressions as door
                        // contacts. initTriggerTypeSpinner tells them apart by device type when a
                        // rule is loaded.
                        triggerString = "a${area}z${device.zone}.open"
                    }
                }
            }
            Triggers.DIDO_CLOSE -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        triggerString = "a${area}z${device.zone}.close"
                    }
                }
            }
            Triggers.DIO52_DI_CLOSE -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        triggerString = "a${area}z${device.zone}.close"
                    }
                }
            }
            Triggers.DIO52_DI_OPEN -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        triggerString = "a${area}z${device.zone}.open"
                    }
                }
            }
            Triggers.MOTION -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone
                        // The device is looked up again by area and zone so its type can choose
                        // the motion form.
                        val targetDevice = DevicesCenter.getInstace().getDeviceByAreaZone(area.toString(), zone)
                        when {
                            // SVGS and glass devices fire .trigger instead of .motion.
                            targetDevice.type == "device_type.svgs" || targetDevice.type == "device_type.glass" -> {
                                triggerString = "a${area}z${zone}.trigger"
                            }
                            targetDevice.type == "device_type.ipcam" -> {
                                // camera motion trigger
                                val triggerRegion = mRegionSpinner.selectedItemPosition + 1
                                // Region positions 0 and 1 give motion==1 and motion==2. The any
                                // entry at position 2 gives 3, so the plain .motion form is used.
                                if (triggerRegion <= 2)
                                    triggerString = "a${area}z${zone}.motion==${triggerRegion}"
                                else
                                    triggerString = "a${area}z${zone}.motion"
                            }
                            else -> {
                                // VDP motion trigger
                                if (targetDevice.getmBindDeviceTag() == "VDP3")
                                    // A device bound to VDP3 uses region 9, which
                                    // initRegionSpinner treats like an empty region when loading.
                                    triggerString = "a${area}z${zone}.motion==9"
                                else
                                    triggerString = "a${area}z${zone}.motion"
                            }
                        }
                    }
                }
            }
            Triggers.NO_MOTION -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        triggerString = "a${area}z${device.zone}.no_motion"
                    }
                }
            }
            Triggers.SCENE_BUTTON -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone
                        // The scene button at position 2 gives "a1z4.button==3".
                        triggerString =
                            "a${area}z${zone}.button==${mSceneButtonSpinner.selectedItemPosition + 1}"
                    }
                }
            }
            Triggers.VDP_BUTTON_PRESSED -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone
                        triggerString = "a${area}z${zone}.button==1"
                    }
                }
            }
            Triggers.TRIGGER_ALARM -> {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                // toTriggerAlarmValue turns the alarm label back into its value.
                val alarmValue = (mAlarmSpinner.selectedItem as String).toTriggerAlarmValue()
                // "0" stands for any alarm
                if (alarmValue == "0")
                    triggerString = "a${area}.alarm>${alarmValue}"
                else
                    triggerString = "a${area}.alarm==${alarmValue}"
            }
            Triggers.TEMP_ABOVE -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone
                        // A Celsius entry of 20 becomes "2000", which gives "a1z4.temp>=2000".
                        triggerString =
                            "a${area}z${zone}.temp>=${(mTemperatureSpinner.selectedItem as String).toTriggerTemperatureValue()}"
                    }
                }
            }
            Triggers.AIR_QUALITY_INDEX -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone
                        // Good is at most 50, fair is above 50 and up to 100, and poor is above
                        // 100. Any other position falls back to good.
                        when (mAQSSpinner.selectedItemPosition) {
                            AIR_QUALITY_GOOD -> {
                                triggerString = "a${area}z${zone}.pm2_5_aqi<=50"
                            }
                            AIR_QUALITY_FAIR -> {
                                triggerString =
                                    "a${area}z${zone}.pm2_5_aqi>50&&a${area}z${zone}.pm2_5_aqi<=100"
                            }
                            AIR_QUALITY_POOR -> {
                                triggerString = "a${area}z${zone}.pm2_5_aqi>100"
                            }
                            else -> {
                                triggerString = "a${area}z${zone}.pm2_5_aqi<=50"
                            }
                        }
                    }
                }
            }
            Triggers.AIR_QUALITY_CO2 -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone
                        // CO2 bands split at 800 and 1000 in the same way.
                        when (mAQSSpinner.selectedItemPosition) {
                            AIR_QUALITY_GOOD -> {
                                triggerString = "a${area}z${zone}.co2<=800"
                            }
                            AIR_QUALITY_FAIR -> {
                                triggerString =
                                    "a${area}z${zone}.co2>800&&a${area}z${zone}.co2<=1000"
                            }
                            AIR_QUALITY_POOR -> {
                                triggerString = "a${area}z${zone}.co2>1000"
                            }
                            else -> {
                                triggerString = "a${area}z${zone}.co2<=800"
                            }
                        }
                    }
                }
            }
            Triggers.TEMP_BELOW -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone
                        triggerString =
                            "a${area}z${zone}.temp<=${(mTemperatureSpinner.selectedItem as String).toTriggerTemperatureValue()}"
                    }
                }
            }
            Triggers.HUMIDITY_ABOVE -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone

                        // The percent sign is removed, so "35%" gives humi>=35.
                        val triggerHumidity = (mHumiditySpinner.selectedItem as String).replace("%", "")

                        triggerString = "a${area}z${zone}.humi>=${triggerHumidity}"
                    }
                }
            }
            Triggers.LUX_ABOVE -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone

                        // The picker value is used as it is, so a value of 12 gives lux>=12.
                        val triggerLux = mLuxnumberPicker.value.toString().replace("level ", "")

                        triggerString = "a${area}z${zone}.lux>=${triggerLux}"
                    }
                }
            }
            Triggers.LUX_BELOW -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone

                        val triggerLux = mLuxnumberPicker.value.toString().replace("level ", "")

                        triggerString = "a${area}z${zone}.lux<=${triggerLux}"
                    }
                }
            }
            Triggers.HUMIDITY_BELOW -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone

                        val triggerHumidity = (mHumiditySpinner.selectedItem as String).replace("%", "")

                        triggerString = "a${area}z${zone}.humi<=${triggerHumidity}"
                    }
                }
            }
            Triggers.POWER_CONSUMPTION -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone

                        // The typed value is scaled by 10, so 150 gives power>=1500, the inverse
                        // of initPowerEditText.
                        val triggerPower = mPowerEditText.text.toString().toInt() * 10

                        triggerString = "a${area}z${zone}.power>=${triggerPower}"
                    }
                }
            }

            Triggers.MODE_CHANGE -> {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                // The mode spinner position is the mode value, so area 2 with position 1 gives
                // "a2.mode==1".
                triggerString = "a${area}.mode==${mModeSpinner.selectedItemPosition}"
            }

            Triggers.MODE_CHANGE_EXIT -> {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                // Arm saves 1 and home saves 2, joined with the exit flag, for example
                // "a1.mode==1&&a1.exit==1".
                val m = if (mModeSpinner.selectedItemPosition == MODE_EXIT_ARM_INDEX) "1" else "2"
                triggerString = "a${area}.mode==${m}&&a$area.exit==${m}"
            }

            Triggers.MODE_CHANGE_ENTRY -> {
                val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                val m = if (mModeSpinner.selectedItemPosition == MODE_EXIT_ARM_INDEX) "1" else "2"
                // Entry uses the same values with the entry flag.
                triggerString = "a${area}.mode==${m}&&a$area.entry==${m}"
            }

            Triggers.SCHEDULE -> {
                // day-first and month-first dates are brought into yyyy/MM/dd order
                val ed =
                    if (mSelectedDate.isEmpty()) mSelectedDate else when (GlobalInfo.sUserInfo.mDateFormat) {
                        // Empty text skips parsing and gives an empty date. Any format other than
                        // 1 or 2 is taken to be yyyy/MM/dd already.
                        1 -> SimpleDateFormat("yyyy/MM/dd").format(SimpleDateFormat("dd/MM/yyyy").parse(mSelectedDate))
                        2 -> SimpleDateFormat("yyyy/MM/dd").format(SimpleDateFormat("MM/dd/yyyy").parse(mSelectedDate))
                        else -> mSelectedDate
                    }

                // Slashes are removed, so yyyy/MM/dd becomes yyyyMMdd for the YYYYMMDD clause.
                val newDateString = ed.replace("/", "")

                when (mScheduleSpinner.selectedItemPosition) {
                    SCHEDULE_EVERY_WEEK_INDEX -> {
                        // Seven selected days need no weekday clause, so strTime 0705 gives
                        // "HHMM_0705_0705".
                        if (selWeekList.size == 7) {
                            triggerString = "HHMM_$strTime"+"_"+strTime
                        } else {
                            // Otherwise each entry becomes WHHMM_<day><time>_<day><time>, the
                            // clauses are joined by || and the whole is wrapped in parentheses.
                            // Entries 1 and 3 with 0705 give
                            // "(WHHMM_10705_10705||WHHMM_30705_30705)", and an empty list gives
                            // "()".
                            var strResult = ""
                            for (i in 0 until selWeekList.size) {
                                if (i == (selWeekList.size - 1)) strResult += "WHHMM_${selWeekList[i]}${strTime}_${selWeekList[i]}${strTime}"
                                else strResult += "WHHMM_${selWeekList[i]}${strTime}_${selWeekList[i]}${strTime}||"
                            }
                            triggerString = "($strResult)"
                        }
                    }

                    SCHEDULE_EVERY_MONTH_INDEX -> {
                        // Day 15 at 0705 gives "day==15&&HHMM_0705_0705".
                        triggerString = "day==${mSelDayOfMonth}&&HHMM_$strTime"+"_"+strTime
                    }

                    SCHEDULE_ONCE_INDEX -> {
                        // Combines a date range of a single day with a time window of a single
                        // minute.
                        triggerString = "YYYYMMDD_${newDateString}_${newDateString}&&HHMM_$strTime"+"_"+strTime
                    }

                    // Interval schedules list the matching minutes and allow the whole day with
                    // HHMM_0000_2359. They read neither strTime nor the date.
                    SCHEDULE_EVERY_10MINS_INDEX -> {
                        triggerString ="(min==0||min==10||min==20||min==30||min==40||min==50)&&HHMM_0000_2359"
                    }

                    SCHEDULE_EVERY_15MINS_INDEX -> {
                        triggerString = "(min==0||min==15||min==30||min==45)&&HHMM_0000_2359"
                    }

                    SCHEDULE_EVERY_20MINS_INDEX -> {
                        triggerString = "(min==0||min==20||min==40)&&HHMM_0000_2359"
                    }

                    SCHEDULE_EVERY_30MINS_INDEX -> {
                        triggerString = "(min==0||min==30)&&HHMM_0000_2359"
                    }

                    SCHEDULE_EVERY_HOUR_INDEX -> {
                        // Hourly schedules fire at minute 0 of every hour.
                        triggerString = "min==0&&HHMM_0000_2359"
                    }

                }
            }
        }



        return triggerString
    }


    // Strips the degree suffix and scales by 100; Fahrenheit input is converted to Celsius
    fun String.toTriggerTemperatureValue(unit: String = "celcius"): String =
            if (GlobalInfo.sTempertureFormat == "F"){
                // In Fahrenheit the number is extended with "00", so 68 gives 6800, which
                // convertFtoC turns into the stored form.
                ThermostatController.convertFtoC((this.replace(getString(R.string.v2_degree_f), "") + "00").toInt()).toString()
            }else{
                // In Celsius "-5" becomes "-500", matching the raw values built in
                // initTemperatureSpinner.
                this.replace(MyApplication.instance.resources.getString(R.string.v2_degree_c), "") + "00"
            }

    /**
     * Pads to two digits, so 5 gives "05" and 12 stays "12".
     */
    private fun timeFix(c: Int): String = if (c >= 10) c.toString() else "0$c"

    /**
     * Only the power trigger is checked. Blank input and values above POWER_CONSUMPTION_MAXIMUM
     * each show a toast and return false, and every other type passes.
     */
    private fun isValid(): Boolean {
        return when {
            (mTriggerTypeSpinner.selectedItem == Triggers.POWER_CONSUMPTION) -> {
                if (mPowerEditText.text.isBlank()) {
                    UIHelper.showToast(getString(R.string.v2_mg_required_cannot_be_blank))
                    false
                } else if (mPowerEditText.text.toString().toInt() > POWER_CONSUMPTION_MAXIMUM) {
                    UIHelper.showToast(getString(R.string.v2_mg_invalid_power_consumption_value))
                    false
                } else {
                    true
                }
            }
            else -> {
                true
            }
        }
    }


    /**
     * Spinner adapter for the air-quality bands that shows a text and an icon in each row. mType
     * picks the icon set: PM2.5 icons for the index type and CO2 icons for anything else.
     */
    private class AQSAdapter(context: Context, private val objects: List<String>, private val mType: String?) : ArrayAdapter<String>(context, R.layout.spinner_aqs_text_left_aligned, objects) {
        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        /**
         * A new row is inflated on every call. Positions 0 to 2 get the good, fair and poor icons,
         * and any further position gets no icon.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = mInflater.inflate(R.layout.spinner_aqs_text, parent, false)
            val aqsText = view.findViewById<TextView>(R.id.aqs_text)
            val aqsImg = view.findViewById<ImageView>(R.id.aqs_img)
            aqsText.text = getItem(position)
            if (mType == Triggers.AIR_QUALITY_INDEX) {
                when (position) {
                    0 -> aqsImg.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_1)
                    1 -> aqsImg.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_2)
                    2 -> aqsImg.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_3)
                }
            } else {
                when (position) {
                    0 -> aqsImg.setImageResource(R.drawable.sensor_co_2_icon_co_2_oval_green)
                    1 -> aqsImg.setImageResource(R.drawable.sensor_co_2_icon_co_2_oval_yellow)
                    2 -> aqsImg.setImageResource(R.drawable.sensor_co_2_icon_co_2_oval_red)
                }
            }
            return view
        }

        /**
         * The drop-down row uses the left-aligned layout but the same text and icon choice.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = mInflater.inflate(R.layout.spinner_aqs_text_left_aligned, parent, false)
            val aqsText = view.findViewById<TextView>(R.id.aqs_text)
            val aqsImg = view.findViewById<ImageView>(R.id.aqs_img)
            aqsText.text = getItem(position)
            if (mType == Triggers.AIR_QUALITY_INDEX) {
                when (position) {
                    0 -> aqsImg.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_1)
                    1 -> aqsImg.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_2)
                    2 -> aqsImg.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_3)
                }
            } else {
                when (position) {
                    0 -> aqsImg.setImageResource(R.drawable.sensor_co_2_icon_co_2_oval_green)
                    1 -> aqsImg.setImageResource(R.drawable.sensor_co_2_icon_co_2_oval_yellow)
                    2 -> aqsImg.setImageResource(R.drawable.sensor_co_2_icon_co_2_oval_red)
                }
            }
            return view
        }

        /**
         * Reads from the list given to the constructor.
         */
        override fun getItem(position: Int) = objects[position]
    }
}
