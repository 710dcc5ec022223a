/*
 * Lets the user build or edit one scene action and returns the resulting command string to the
 * hosting activity. Choices cascade from one spinner to the next. The action type spinner's
 * listener hides every control block and fills the area, device, group or scene spinner it needs;
 * their listeners fill the action spinner, and the action spinner's listener shows the extra
 * controls for the chosen entry. mSceneAction must be assigned before the view is created, because
 * each init step reads it to preselect the saved area, device, group, action and values. On save,
 * produceActionString reads the positions and control values back and, through
 * actionSelectedByType or actionSelectedByGroupType, turns them into area, zone or tag parameters
 * joined by & and ;.
 */
package com.garlenex.fourSecure.haTab.scene

import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.SceneAction
import com.skydoves.colorpickerpreference.ColorPickerView
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import java.io.Serializable
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.filterByArea
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.models.PanelCenter
import com.garlenex.fourSecure.models.ScenesCenter
import com.garlenex.fourSecure.helpers.toFiveDigitSceneNumber
import com.garlenex.fourSecure.haTab.device.ThermostatController
import java.util.regex.Pattern
import android.graphics.drawable.Drawable
import android.widget.SpinnerAdapter
import com.garlenex.fourSecure.flavor.FlavorBase
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.findGroupIndex
import com.garlenex.fourSecure.helpers.toGroupNameList
import com.garlenex.fourSecure.helpers.findDeviceIndex
import com.garlenex.fourSecure.helpers.toAreaValue
import com.garlenex.fourSecure.helpers.toAreaZoneDescriptionList
import com.garlenex.fourSecure.helpers.toOneDigitSceneNumber
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.helpers.UIHelper
import java.util.ArrayList
import com.skydoves.colorpickerpreference.ColorEnvelope
import com.skydoves.colorpickerpreference.ColorListener
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.util.TypedValue
import com.garlenex.fourSecure.haTab.device.deviceDetail.HueDetailFragment

class EditActionFragment: CommandFragment() {

    /**
     * Read once when the fragment is constructed, so a later change to
     * GlobalInfo.sTempertureFormat is not seen by this instance. Only the exact string "F" selects
     * Fahrenheit.
     */
    private val mIsTemperatureF = GlobalInfo.sTempertureFormat == "F"
    /**
     * Group chosen in the group spinner. That spinner's listener assigns it from
     * mCurrentShownGroupList and at once passes its mType to setActionSpinnerWithGroupType. It
     * stays null until a group has been selected, and the listener dereferences it with !! right
     * after assigning it.
     */
    private var mGroup: Group? = null
    // For ColorPicker
    private lateinit var mLastPoint: Point
    /**
     * Starts false. The colour and whites picker listeners set it once a point other than the
     * centre is touched, and the hue device entries set it the first time one of them is chosen.
     * After that, choosing an on, timed or colour entry for a hue device sets the brightness seek
     * bar to 5, shown as 50%, instead of refilling the period spinner with the saved values.
     */
    private var mFirstTouch = false

    /**
     * The action being edited; it must be assigned before onCreateView because nearly every init
     * step reads it. When mEmptyAction is true nothing is restored and the spinners start at
     * position 0; otherwise mActionResult and mRawActionString supply the values to preselect.
     * Save also sends it back unchanged under ORIGINAL_SCENE_ACTION_EXTRA so the caller can tell
     * which action was edited.
     */
    lateinit var mSceneAction: SceneAction
    /**
     * When false, initActionTypeSpinner leaves out both the alarm and the apply-scene entries. It
     * is read only while the view is being created, so it must be set before that, and changing it
     * afterwards does not change the list already shown.
     */
    var mShowApplyScene = true

    /**
     * Device picked in the device spinner, assigned by that spinner's listener before the action
     * or alarm spinner is filled for it. Several device-type branches dereference it with !!, so
     * they depend on that listener having run for the current list.
     */
    private var mDevice: Device? = null
    private lateinit var mAlarmSpinner: Spinner
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mModeSpinner: Spinner
    private lateinit var mActionSpinner: Spinner
    /**
     * Root of the cascade. Its selected label, compared with the companion label constants,
     * decides which spinners are filled and which branch produceActionString and the save listener
     * take.
     */
    private lateinit var mActionTypeSpinner: Spinner
    private lateinit var mGroupSpinner: Spinner
    private lateinit var mAreaSpinner: Spinner
    /**
     * Holds one of three lists, depending on the action entry: switch-on periods, the same period
     * list reused for blinking, or a upic button list. Its position only means something together
     * with the list the current entry loaded into it.
     */
    private lateinit var mExtraAttributeSpinner: Spinner
    private lateinit var mSceneSpinner: Spinner
    private lateinit var mGroupTypeSpinner: Spinner
    /**
     * Filled in onCreateView with the spinner, seek bar and climate blocks this screen shows and
     * hides.
     */
    private val mSpinnerBlocks = arrayListOf<View>()

    private lateinit var mDeviceSpinnerBlock: View
    private lateinit var mModeSpinnerBlock: View
    private lateinit var mActionSpinnerBlock: View
    private lateinit var mAlarmSpinnerBlock: View
    private lateinit var mSceneSpinnerBlock: View

    private lateinit var mGroupSpinnerBlock: View
    private lateinit var mGroupTypeSpinnerBlock: View
    private lateinit var mAreaSpinnerBlock: View
    private lateinit var mExtraAttributeSpinnerBlock: View

    /**
     * Shown in place of mActionText only while a upic device is selected, because then the action
     * spinner lists appliances rather than actions.
     */
    lateinit var mUPICText: TextView
    private lateinit var mTimePicker: TimePicker
    private lateinit var mCancelButton: Button
    private lateinit var mSaveButton: Button

    lateinit var mActionText: TextView
    /**
     * Title above the extra spinner. The period entries hide it, and the upic branch shows it
     * above the button list.
     */
    private lateinit var mExtraAttruibuteText: TextView

    private lateinit var mCurrentSelected:TextView

    /**
     * Shared level control. Dimmers and hue lights read progress times 10 as a brightness percent,
     * and shutters read it as the open level. Its listener refuses progress 0 and puts back the
     * last non-zero position.
     */
    private lateinit var mBrightnessSeekbar: SeekBar
    private lateinit var mHueSeekbar: SeekBar
    private lateinit var mSaturationSeekbar: SeekBar
    private lateinit var mBrightnessBlock: View
    private lateinit var mHueBlock: View
    private lateinit var mSaturationBlock: View
    private lateinit var mBrightnessLabelTextView: TextView
    private lateinit var mBrightnessTextView: TextView
    private lateinit var mSaturationTextView: TextView
    private lateinit var mColorPickerBlock: View
    private lateinit var mColorPresetBlock: View
    private lateinit var mPresetColor1: Button
    private lateinit var mPresetColor2: Button
    private lateinit var mPresetColor3: Button
    private lateinit var mPresetColor4: Button
    private lateinit var mPresetColor5: Button
    private lateinit var mPresetColor6: Button
    private lateinit var mPresetColor7: Button
    private lateinit var mPresetColor8: Button
    private lateinit var mPresetColor9: Button
    private lateinit var mColorPickerView: ColorPickerView
    /**
     * Colour chosen by a preset or the colour picker, or 0 when nothing has been picked. Choosing
     * a colour, whites or preset entry resets it to 0, and both builders treat 0 as white and send
     * a colour temperature instead of hue and saturation.
     */
    private var mLastColor: Int = 0
    /**
     * RGB components that the builders turn into a colour temperature through
     * UIHelper.testRGBtoTemp. Only the whites picker and presets 8 and 9 write it; the other
     * presets and the colour picker leave the last value in place.
     */
    private var mLastColorRGB: IntArray = IntArray(3)

    // For whites
    private lateinit var mWhitesPickerBlock: View
    private lateinit var mWhitesPickerView: ColorPickerView

    /**
     * Background of the actual colour swatch, cast to GradientDrawable in onCreateView. The picker
     * listeners do nothing while it is null, and the preset listener dereferences it with !!.
     */
    private var currentColorDrawable: GradientDrawable? = null
    private lateinit var mActualColor: View
    private lateinit var mActualColorBlock: View
    /**
     * Last non-zero brightness position. The invalid-level dialog restores it when the bar reaches
     * 0, and onStopTrackingTouch refreshes it only for positions other than 0.
     */
    private var mBrightnessSeekLastPos = 0

    /**
     * Area numbers for the labels tested in getAreaFromSpinnerSelectedItem; only areas one to five
     * have a label test there.
     */
    private val AREA1 = 1
    private val AREA2 = 2
    private val AREA3 = 3
    private val AREA4 = 4
    private val AREA5 = 5

    /**
     * Loop bounds in initGroupTypeSpinner. The values 0 to 5 are positions in its label array, so
     * switch, dimmer, hue, shutter, radiator and thermostat must keep that order in both that
     * array and the when branches.
     */
    private var GROUP1 = 0
    private val GROUP2 = 1
    private val GROUP3 = 2
    private val GROUP4 = 3
    private val GROUP5 = 4
    private val GROUP6 = 5

    /**
     * Devices in the selected area that suit the action type. Device spinner positions index it
     * directly in the save listener, produceActionString and the thermostat seek bar listeners, so
     * it must change together with the device adapter.
     */
    private var mCurrentShownDeviceList = ArrayList<Device>()
    /**
     * Groups of the selected group type. Group spinner positions index it directly, so it is
     * replaced whenever the group adapter is replaced.
     */
    private var mCurrentShownGroupList = ArrayList<Group>()

    companion object {
        // Returns a bare instance. The caller still has to assign mSceneAction, and may set
        // mShowApplyScene, before the fragment's view is created.
        fun newInstance(): EditActionFragment {
            return EditActionFragment()
        }

        // Each label is both a displayed action type and the key that selections are compared
        // against with ==. They are read once from the application resources, when the companion
        // is first initialised, so they keep the locale that was active then.
        val DEVICE_ACTION = MyApplication.instance.getString(R.string.v2_ha_scene_device_action)
        val GROUP_ACTION = MyApplication.instance.getString(R.string.v2_ha_group_control)
        val MODE_CHANGE = MyApplication.instance.getString(R.string.v2_ha_scene_change_mode)
        val ALARM = MyApplication.instance.getString(R.string.v2_alarm)
        val APPLY_SCENE = MyApplication.instance.getString(R.string.v2_ha_apply_scene)
        val REQUEST_VIDEO = MyApplication.instance.getString(R.string.v2_et_request_video)
        val REQUEST_VIDEO_ALL = MyApplication.instance.getString(R.string.v2_ha_action_request_video_all)
        val REQUEST_IMAGE = MyApplication.instance.getString(R.string.v2_et_request_image)
        val REQUEST_IMAGE_ALL = MyApplication.instance.getString(R.string.v2_ha_action_request_image_all)
        val REQUEST_IMAGE_NO_FLASH = MyApplication.instance.getString(R.string.v2_ha_action_request_image_nf)
        val REQUEST_IMAGE_ALL_NO_FLASH = MyApplication.instance.getString(R.string.v2_ha_action_request_image_all_nf)
        val DOOR_LOCK_RULE = MyApplication.instance.getString(R.string.v2_ha_action_to_lock)
        val EXTERNAL_OUTPUT = MyApplication.instance.getString(R.string.v2_ha_action_external_output)

        // Positions in the action spinner. What each one means depends on the list the current
        // device or group type loaded, which is why several names share the value 0.
        val ACTION_TOGGLE_INDEX = 0

        val ACTION_DISARM = 0

        // Open at 0 and close at 1 in the shutter and window covering lists. On restore, a saved
        // action index equal to ACTION_SWITCH_ON_INDEX selects open, and any other value selects
        // close.
        val ACTION_SHUTTER_ON_INDEX = 0
        val ACTION_SHUTTER_OFF_INDEX = 1

        // Positions in the five-entry switch list, after toggle at 0. The on-for entry shows the
        // period spinner, and the on-until entry shows the time picker.
        val ACTION_SWITCH_ON_INDEX = 1
        val ACTION_SWITCH_ON_FOR_INDEX = 2
        val ACTION_SWITCH_ON_UNTIL_INDEX = 3
        val ACTION_SWITCH_OFF_INDEX = 4

        // HUE
        val ACTION_HUE_TOGGLE_INDEX = 0
        // Hue list positions. The first five match the switch list, then come blink, colour,
        // whites and preset; for the last three, produceActionString sends a brightness command
        // before the colour command.
        val ACTION_HUE_SWITCH_ON_INDEX = 1
        val ACTION_HUE_SWITCH_ON_FOR_INDEX = 2
        val ACTION_HUE_SWITCH_ON_UNTIL_INDEX = 3
        val ACTION_HUE_SWITCH_OFF_INDEX = 4
        val ACTION_HUE_BLINK_FOR_INDEX = 5
        val ACTION_HUE_CONTROL_INDEX = 6
        val ACTION_WHITES_CONTROL_INDEX = 7
        val ACTION_PRESET_CONTROL_INDEX = 8

        // UPIC
        val UPIC_APPLIANCE_BUTTON1_INDEX = 0
        // Appliance positions in the upic action spinner. setExtraSpinnerWithUPICButtons uses them
        // to choose a button list only when isSecomUPIC is true.
        val UPIC_APPLIANCE1_INDEX = 0
        val UPIC_APPLIANCE2_INDEX = 1
        val UPIC_APPLIANCE3_INDEX = 2
        val UPIC_APPLIANCE4_INDEX = 3
        val UPIC_APPLIANCE5_INDEX = 4

        // Positions in the two-entry lists for locks, taiseia_hvac units, thermostats, radiators
        // and external outputs. The first entry is the on or lock action, and the second is the
        // off or unlock one.
        val ACTION_DOOR_LOCK_INDEX = 0
        val ACTION_DOOR_UNLOCK_INDEX = 1
        val ACTION_TAISEIA_ON_INDEX = 0
        val ACTION_TAISEIA_OFF_INDEX = 1
        val ACTION_THERMO_ON_INDEX = 0
        val ACTION_THERMO_OFF_INDEX = 1
        val ACTION_EXTERNAL_OUTPUT_ON_INDEX = 0
        val ACTION_EXTERNAL_OUTPUT_OFF_INDEX = 1

        // Positions of IR alert on and off in the vdp list. actionSelectedByType decides by
        // comparing the selected label, not these indices.
        val ACTION_IR_ALERT_ON_INDEX = 0
        val ACTION_IR_ALERT_OFF_INDEX = 1

        // In Fahrenheit the shown temperature is seek bar progress plus the lower bound, and the
        // bar's max is the interval. Radiators therefore span 41 to 86, thermostat heat 49 to 85
        // and thermostat cool 53 to 89 degrees.
        private val RADIATOR_LOWER_BOUND_F = 41
        private val RADIATOR_INTERVAL_F = 45
        private val THERMOSTAT_LOWER_BOUND_F_HEAT = 49
        private val THERMOSTAT_LOWER_BOUND_F_COOL = 53
        private val THERMOSTAT_INTERVAL_F = 36
    }

    /**
     * Selected taiseia_hvac mode: -1 for none, 0 cool, 1 dry, 2 fan, 3 auto, 4 heat. Restore sets
     * it from the saved codes "00" to "04", the mode buttons' click listeners update it, and the
     * builder picks a command layout from it.
     */
    private var mTaiseiaCurMode = -1
    private lateinit var mTaiseiaModeBlock: View
    private lateinit var mTaiseiaTempBlock: View
    private lateinit var mTaiseiaModeAuto: ToggleButton
    private lateinit var mTaiseiaModeCool: ToggleButton
    private lateinit var mTaiseiaModeDry: ToggleButton
    private lateinit var mTaiseiaModeFan: ToggleButton
    private lateinit var mTaiseiaModeHeat: ToggleButton
    private lateinit var mTaiseiaTempSeekbar: SeekBar
    private lateinit var mTaiseiaTempText: TextView

    private lateinit var mTaiseiaFanBlock: View
    private lateinit var mTaiseiaFanAutoBtn: RadioButton
    private lateinit var mTaiseiaFanOneBtn: RadioButton
    private lateinit var mTaiseiaFanTwoBtn: RadioButton
    private lateinit var mTaiseiaFanThreeBtn: RadioButton
    private lateinit var mTaiseiaFanFourBtn: RadioButton
    /**
     * Fan speed 0 to 4, where 0 belongs to the auto button. The builder writes it as one hex digit
     * after a literal 0, so 3 becomes 03.
     */
    private var mTaiseiaFanSpeed = 0

    private var mThermoPower = false

    /**
     * Mode for standard thermostats and thermostat groups: -1 off or none, 0 auto, 1 cool, 2 heat,
     * 3 away. Restore maps the saved codes 1, 3, 4 and 240 onto these values, and the builders map
     * them back.
     */
    private var mThermoCurMode = -1
    private lateinit var mThermoModeBlock: View
    private lateinit var mThermoHeatTempBlock: View
    private lateinit var mThermoCoolTempBlock: View
    private lateinit var mThermoModeAuto: ToggleButton
    private lateinit var mThermoModeHeat: ToggleButton
    private lateinit var mThermoModeCool: ToggleButton
    private lateinit var mThermoModeAway: ToggleButton

    private lateinit var mThermoHeatTempSeekbar: SeekBar
    private lateinit var mThermoHeatTempText: TextView
    private lateinit var mThermoCoolTempSeekbar: SeekBar
    private lateinit var mThermoCoolTempText: TextView

    /**
     * Mode for typeID 100 thermostats: 0 cool, 1 heat and -1 before any choice. It decides whether
     * the cool or the heat setpoint is sent.
     */
    private var mThermo15CurMode = -1

    private lateinit var mThermo15ModeBlock: View
    private lateinit var mThermo15HeatTempBlock: View
    private lateinit var mThermo15CoolTempBlock: View
    private lateinit var mThermo15ModeHeat: ToggleButton
    private lateinit var mThermo15ModeCool: ToggleButton

    private lateinit var mThermo15HeatTempSeekbar: SeekBar
    private lateinit var mThermo15HeatTempText: TextView
    private lateinit var mThermo15CoolTempSeekbar: SeekBar
    private lateinit var mThermo15CoolTempText: TextView

    private var mTaiseiaCPower = false

    /**
     * Each preset marks itself as the only selected preset, paints the swatch and stores its
     * colour in mLastColor. The builders then send hue and saturation, except for presets 8 and 9,
     * which are sent as a colour temperature.
     */
    private val presetColorBtnListener = View.OnClickListener {
        when (it.id) {
            R.id.color_preset_1 -> {
                updatePresetColorChecked(mPresetColor1)
                currentColorDrawable!!.setColor(Color.parseColor("#d900ff"))
                mLastColor = Color.parseColor("#d900ff")
            }
            R.id.color_preset_2 -> {
                updatePresetColorChecked(mPresetColor2)
                currentColorDrawable!!.setColor(Color.parseColor("#ff0080"))
                mLastColor = Color.parseColor("#ff0080")
            }
            R.id.color_preset_3 -> {  // Orange
                updatePresetColorChecked(mPresetColor3)
                currentColorDrawable!!.setColor(Color.parseColor("#ff6a00"))
                mLastColor = Color.parseColor("#ff6a00")
            }
            R.id.color_preset_4 -> {
                updatePresetColorChecked(mPresetColor4)
                currentColorDrawable!!.setColor(Color.parseColor("#fff700"))
                mLastColor = Color.parseColor("#fff700")
            }
            R.id.color_preset_5 -> {  // Green
                updatePresetColorChecked(mPresetColor5)
                currentColorDrawable!!.setColor(Color.parseColor("#26ff00"))
                mLastColor = Color.parseColor("#26ff00")
            }
            R.id.color_preset_6 -> {  // Blue
                updatePresetColorChecked(mPresetColor6)
                currentColorDrawable!!.setColor(Color.parseColor("#0d00ff"))
                mLastColor = Color.parseColor("#0d00ff")
            }
            R.id.color_preset_7 -> {
                updatePresetColorChecked(mPresetColor7)
                currentColorDrawable!!.setColor(Color.parseColor("#00f7ff"))
                mLastColor = Color.parseColor("#00f7ff")
            }
            R.id.color_preset_8 -> {  // Warm White
                updatePresetColorChecked(mPresetColor8)
                currentColorDrawable!!.setColor(Color.parseColor("#fcecdc"))
                mLastColor = Color.parseColor("#fcecdc")
                // Only the two preset whites fill mLastColorRGB. The builders derive a colour
                // temperature from these components when preset 8 or 9 is the selected one.
                mLastColorRGB[0] = Color.red(mLastColor)
                mLastColorRGB[1] = Color.green(mLastColor)
                mLastColorRGB[2] = Color.blue(mLastColor)
            }
            R.id.color_preset_9 -> {
                updatePresetColorChecked(mPresetColor9)
                currentColorDrawable!!.setColor(Color.parseColor("#f1a253"))
                mLastColor = Color.parseColor("#f1a253")
                mLastColorRGB[0] = Color.red(mLastColor)
                mLastColorRGB[1] = Color.green(mLastColor)
                mLastColorRGB[2] = Color.blue(mLastColor)
            }
        }
    }


    /**
     * Binds every view, runs the init steps that fill spinners and install listeners, and then
     * wires the save and cancel buttons.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_edit_action, container, false)

        if (v != null) {
            mActionTypeSpinner = v.findViewById<View>(R.id.action_type_spinner) as Spinner
            mAreaSpinner = v.findViewById<View>(R.id.area_spinner) as Spinner
            mGroupTypeSpinner = v.findViewById<View>(R.id.group_type_spinner) as Spinner
            mGroupSpinner = v.findViewById<View>(R.id.group_spinner) as Spinner
            mDeviceSpinner = v.findViewById<View>(R.id.device_spinner) as Spinner
            mActionSpinner = v.findViewById<View>(R.id.action_spinner) as Spinner
            mModeSpinner = v.findViewById<View>(R.id.mode_spinner) as Spinner
            mExtraAttributeSpinner = v.findViewById<View>(R.id.extra_spinner) as Spinner
            mTimePicker = v.findViewById<View>(R.id.timePicker) as TimePicker
            mSceneSpinner = v.findViewById<View>(R.id.scene_spinner) as Spinner
            mSceneSpinner = v.findViewById<View>(R.id.scene_spinner) as Spinner
            mAlarmSpinner = v.findViewById<View>(R.id.alarm_spinner) as Spinner

            mSaveButton = v.findViewById<View>(R.id.save_button) as Button
            mCancelButton = v.findViewById<View>(R.id.cancel_button) as Button

            mGroupTypeSpinnerBlock = v.findViewById(R.id.group_type_spinner_block)
            mGroupSpinnerBlock = v.findViewById(R.id.group_spinner_block)
            mDeviceSpinnerBlock = v.findViewById(R.id.device_spinner_block)
            mActionSpinnerBlock = v.findViewById(R.id.action_spinner_block)
            mExtraAttributeSpinnerBlock = v.findViewById(R.id.extra_spinner_block)
            mHueBlock = v.findViewById(R.id.hue_block)
            mSaturationBlock = v.findViewById(R.id.saturation_block)
            mBrightnessBlock = v.findViewById(R.id.brightness_block)
            mModeSpinnerBlock = v.findViewById(R.id.mode_spinner_block)
            mAreaSpinnerBlock = v.findViewById(R.id.area_spinner_block)
            mSceneSpinnerBlock = v.findViewById(R.id.scene_spinner_block)
            mAlarmSpinnerBlock = v.findViewById(R.id.alarm_spinner_block)

            mHueSeekbar = v.findViewById<View>(R.id.hue_seekBar) as SeekBar

            mSaturationSeekbar = v.findViewById<View>(R.id.saturation_seekBar) as SeekBar

            mSaturationTextView = v.findViewById<View>(R.id.saturation_value) as TextView
            mSaturationTextView!!.text = "0%"

            mBrightnessSeekbar = v.findViewById<View>(R.id.brightness_seekBar) as SeekBar

            mBrightnessTextView = v.findViewById<View>(R.id.brightness_value) as TextView
            mBrightnessLabelTextView = v.findViewById<View>(R.id.brightness_label) as TextView
            mBrightnessTextView!!.text = "10%"

            // Set view:
            mColorPickerView = v.findViewById<View>(R.id.colorPickerView) as ColorPickerView
            mWhitesPickerView = v.findViewById<View>(R.id.whitesPickerView) as ColorPickerView
            mColorPresetBlock = v.findViewById(R.id.preset_block)
            mColorPickerBlock = v.findViewById(R.id.color_block)
            mWhitesPickerBlock = v.findViewById(R.id.whites_block)
            mActualColorBlock = v.findViewById(R.id.actualcolor_block)
            mActualColor = v.findViewById(R.id.light_color)

            mBrightnessSeekbar = v.findViewById<View>(R.id.brightness_seekBar) as SeekBar

            mBrightnessTextView = v.findViewById<View>(R.id.brightness_value) as TextView
            mBrightnessLabelTextView = v.findViewById<View>(R.id.brightness_label) as TextView
            mBrightnessTextView!!.text = "50%"
            // Starts from the layout's initial progress so the zero-level dialog has a position to
            // go back to, even before the user has dragged the bar.
            mBrightnessSeekLastPos = mBrightnessSeekbar!!.progress

            mTaiseiaModeBlock = v.findViewById(R.id.taiseia_mode_block)
            mTaiseiaTempBlock = v.findViewById(R.id.taiseia_setpoint_block)
            mTaiseiaFanBlock = v.findViewById(R.id.taiseia_fan_block)
            mTaiseiaModeCool = v.findViewById(R.id.cool)
            mTaiseiaModeDry = v.findViewById(R.id.dry)
            mTaiseiaModeFan = v.findViewById(R.id.fan)
            mTaiseiaModeAuto = v.findViewById(R.id.auto)
            mTaiseiaModeHeat = v.findViewById(R.id.heat)
            mTaiseiaTempSeekbar = v.findViewById(R.id.taiseia_setpoint_seekBar)
            mTaiseiaFanAutoBtn = v.findViewById(R.id.fan_auto_btn)
            mTaiseiaFanOneBtn = v.findViewById(R.id.fan_one_btn)
            mTaiseiaFanTwoBtn = v.findViewById(R.id.fan_two_btn)
            mTaiseiaFanThreeBtn = v.findViewById(R.id.fan_three_btn)
            mTaiseiaFanFourBtn = v.findViewById(R.id.fan_four_btn)
            mTaiseiaTempText = v.findViewById(R.id.taiseia_setpoint_value)

            mThermoModeBlock = v.findViewById(R.id.thermo_mode_block)
            mThermoCoolTempBlock = v.findViewById(R.id.thermo_cool_setpoint_block)
            mThermoHeatTempBlock = v.findViewById(R.id.thermo_heat_setpoint_block)
            mThermoModeAuto = v.findViewById(R.id.thermo_auto)
            mThermoModeCool = v.findViewById(R.id.thermo_cool)
            mThermoModeHeat = v.findViewById(R.id.thermo_heat)
            mThermoModeAway = v.findViewById(R.id.thermo_away)
            mThermoCoolTempSeekbar = v.findViewById(R.id.thermo_cool_setpoint_seekBar)
            mThermoHeatTempSeekbar = v.findViewById(R.id.thermo_heat_setpoint_seekBar)
            mThermoCoolTempText = v.findViewById(R.id.thermo_cool_setpoint_value)
            mThermoHeatTempText = v.findViewById(R.id.thermo_heat_setpoint_value)

            mThermo15ModeBlock = v.findViewById(R.id.thermo_15_mode_block)
            mThermo15CoolTempBlock = v.findViewById(R.id.thermo_15_cool_setpoint_block)
            mThermo15HeatTempBlock = v.findViewById(R.id.thermo_15_heat_setpoint_block)
            mThermo15ModeCool = v.findViewById(R.id.thermo_15_cool)
            mThermo15ModeHeat = v.findViewById(R.id.thermo_15_heat)
            mThermo15CoolTempSeekbar = v.findViewById(R.id.thermo_15_cool_setpoint_seekBar)
            mThermo15HeatTempSeekbar = v.findViewById(R.id.thermo_15_heat_setpoint_seekBar)
            mThermo15CoolTempText = v.findViewById(R.id.thermo_15_cool_setpoint_value)
            mThermo15HeatTempText = v.findViewById(R.id.thermo_15_heat_setpoint_value)

            mExtraAttruibuteText = v.findViewById(R.id.extra_title)
            mUPICText = v.findViewById(R.id.upic_title)
            mActionText = v.findViewById(R.id.action_title)

            // Collects the blocks whose visibility this screen switches.
            mSpinnerBlocks.add(mGroupTypeSpinnerBlock!!)
            mSpinnerBlocks.add(mGroupSpinnerBlock!!)
            mSpinnerBlocks.add(mDeviceSpinnerBlock!!)
            mSpinnerBlocks.add(mActionSpinnerBlock!!)
            mSpinnerBlocks.add(mExtraAttributeSpinnerBlock!!)
            mSpinnerBlocks.add(mHueBlock!!)
            mSpinnerBlocks.add(mSaturationBlock!!)
            mSpinnerBlocks.add(mBrightnessBlock!!)
            mSpinnerBlocks.add(mModeSpinnerBlock!!)

            mSpinnerBlocks.add(mSceneSpinnerBlock!!)
            mSpinnerBlocks.add(mAreaSpinnerBlock!!)
            mSpinnerBlocks.add(mAlarmSpinnerBlock!!)

            mSpinnerBlocks.add(mTaiseiaModeBlock!!)
            mSpinnerBlocks.add(mTaiseiaTempBlock!!)
            mSpinnerBlocks.add(mTaiseiaFanBlock!!)
            mSpinnerBlocks.add(mThermoModeBlock!!)
            mSpinnerBlocks.add(mThermoCoolTempBlock!!)
            mSpinnerBlocks.add(mThermoHeatTempBlock!!)

            mSpinnerBlocks.add(mThermo15ModeBlock!!)
            mSpinnerBlocks.add(mThermo15CoolTempBlock!!)
            mSpinnerBlocks.add(mThermo15HeatTempBlock!!)

            // Each of these steps reads mSceneAction to preselect saved values, which is why it
            // has to be set before the view exists.
            initActionTypeSpinner()
            initModeSpinner()
            initSceneSpinner()
            initAreaSpinner()
            // Fills the period spinner once and restores the saved period and brightness. The
            // action listeners call it again whenever a timed entry is chosen.
            setExtraSpinnerWithSwitchOnPeriods()
            setupSaturationSeekbar(mSaturationSeekbar!!)
            setupBrightnessSeekbar(mBrightnessSeekbar!!)
            setupTaiseiaData()
            setupThermoData()
            setupThermo15Data()
            // Must be set before any preset is clicked, because the preset listener uses it with
            // !!.
            currentColorDrawable = mActualColor?.background as GradientDrawable?
            initPresetColor(v)

            // Every branch builds the string with produceActionString. If the string is non-null,
            // it stores the string and the original action and sets RESULT_OK, and then it
            // finishes. The branches differ only in that thermostat actions are checked first, so
            // that the cool setpoint is not below the heat setpoint.
            mSaveButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent()

                    if (mActionTypeSpinner!!.selectedItem == DEVICE_ACTION) {
                        // Guards against a missing or stale device position. When the check fails,
                        // for example when the area has no matching device, nothing happens and
                        // the screen stays open.
                        if (mCurrentShownDeviceList!!.size > mDeviceSpinner!!.selectedItemPosition && mDeviceSpinner!!.selectedItemPosition != -1) {
                            val device: Device =
                                mCurrentShownDeviceList!!.get(mDeviceSpinner!!.selectedItemPosition)
                            if (device.type == "device_type.thermostat") {
                                // typeID 100 thermostats use separate cool and heat lists with one
                                // setpoint each, so there is no pair to cross-check.
                                if (device.typeID == "100") {
                                    val actionValue: String? = produceActionString()
                                    if (actionValue != null) {
                                        intent.putExtra(
                                            SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA,
                                            actionValue
                                        )
                                        intent.putExtra(
                                            SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                            mSceneAction as Serializable
                                        )
                                        requireActivity().setResult(Activity.RESULT_OK, intent)
                                    }
                                    // Finishes even when produceActionString returned null; the
                                    // caller then gets no RESULT_OK and no result extras.
                                    finishCurrentActivity()
                                } else {
                                    if (mActionSpinner!!.selectedItemPosition == ACTION_THERMO_ON_INDEX) {
                                        // Only auto (0) and away (3) send both setpoints, so only
                                        // these modes need the cross-check.
                                        if (mThermoCurMode == 0 || mThermoCurMode == 3) {
                                            // Compares raw seek positions. In Celsius, cool
                                            // progress 2 means 13 degrees and heat progress 8
                                            // means 17; 2 < 8, so the dialog is shown and nothing
                                            // is saved.
                                            if (mThermoCoolTempSeekbar!!.progress < mThermoHeatTempSeekbar!!.progress) {
                                                val builder: AlertDialog.Builder =
                                                    AlertDialog.Builder(requireContext())
                                                builder.setTitle("")
                                                builder.setMessage(R.string.v2_mg_thermostat_heat_cool_apart)
                                                val dialog: AlertDialog = builder.create()
                                                // The dialog is kept in mDialogs, which comes from
                                                // CommandFragment. The screen stays open so the user
                                                // can move the setpoints.
                                                mDialogs!!.add(dialog)
                                                dialog.show()
                                                dialog.setCancelable(true)
                                                dialog.setCanceledOnTouchOutside(true)
                                            } else {
                                                val actionValue: String? = produceActionString()
                                                if (actionValue != null) {
                                                    intent.putExtra(
                                                        SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA,
                                                        actionValue
                                                    )
                                                    intent.putExtra(
                                                        SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                                        mSceneAction as Serializable
                                                    )
                                                    requireActivity().setResult(
                                                        Activity.RESULT_OK,
                                                        intent
                                                    )
                                                }
                                                finishCurrentActivity()
                                            }
                                        } else {
                                            val actionValue: String? = produceActionString()
                                            if (actionValue != null) {
                                                intent.putExtra(
                                                    SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA,
                                                    actionValue
                                                )
                                                intent.putExtra(
                                                    SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                                    mSceneAction as Serializable
                                                )
                                                requireActivity().setResult(
                                                    Activity.RESULT_OK,
                                                    intent
                                                )
                                            }
                                            finishCurrentActivity()
                                        }
                                    } else {
                                        val actionValue: String? = produceActionString()
                                        if (actionValue != null) {
                                            intent.putExtra(
                                                SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA,
                                                actionValue
                                            )
                                            intent.putExtra(
                                                SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                                mSceneAction as Serializable
                                            )
                                            requireActivity().setResult(Activity.RESULT_OK, intent)
                                        }
                                        finishCurrentActivity()
                                    }
                                }
                            } else {
                                val actionValue: String? = produceActionString()
                                if (actionValue != null) {
                                    intent.putExtra(
                                        SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA,
                                        actionValue
                                    )
                                    intent.putExtra(
                                        SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                        mSceneAction as Serializable
                                    )
                                    requireActivity().setResult(Activity.RESULT_OK, intent)
                                }
                                finishCurrentActivity()
                            }
                        }

                    } else if (mActionTypeSpinner!!.selectedItem == GROUP_ACTION) {
                        if (mCurrentShownGroupList!!.size > mGroupSpinner!!.selectedItemPosition && mGroupSpinner!!.selectedItemPosition != -1) {
                            val group: Group =
                                mCurrentShownGroupList!!.get(mGroupSpinner!!.selectedItemPosition)
                            // Groups have no typeID split, so every thermostat group gets the
                            // auto/away cross-check.
                            if (group.mType == "thermostat") {

                                if (mActionSpinner!!.selectedItemPosition == ACTION_THERMO_ON_INDEX) {
                                    if (mThermoCurMode == 0 || mThermoCurMode == 3) {
                                        if (mThermoCoolTempSeekbar!!.progress < mThermoHeatTempSeekbar!!.progress) {
                                            val builder: AlertDialog.Builder =
                                                AlertDialog.Builder(requireContext())
                                            builder.setTitle("")
                                            builder.setMessage(R.string.v2_mg_thermostat_heat_cool_apart)
                                            val dialog: AlertDialog = builder.create()
                                            mDialogs!!.add(dialog)
                                            dialog.show()
                                            dialog.setCancelable(true)
                                            dialog.setCanceledOnTouchOutside(true)
                                        } else {
                                            val actionValue: String? = produceActionString()
                                            if (actionValue != null) {
                                                intent.putExtra(
                                                    SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA,
                                                    actionValue
                                                )
                                                intent.putExtra(
                                                    SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                                    mSceneAction as Serializable
                                                )
                                                requireActivity().setResult(
                                                    Activity.RESULT_OK,
                                                    intent
                                                )
                                            }
                                            finishCurrentActivity()
                                        }
                                    } else {
                                        val actionValue: String? = produceActionString()
                                        if (actionValue != null) {
                                            intent.putExtra(
                                                SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA,
                                                actionValue
                                            )
                                            intent.putExtra(
                                                SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                                mSceneAction as Serializable
                                            )
                                            requireActivity().setResult(Activity.RESULT_OK, intent)
                                        }
                                        finishCurrentActivity()
                                    }
                                } else {
                                    val actionValue: String? = produceActionString()
                                    if (actionValue != null) {
                                        intent.putExtra(
                                            SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA,
                                            actionValue
                                        )
                                        intent.putExtra(
                                            SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                            mSceneAction as Serializable
                                        )
                                        requireActivity().setResult(Activity.RESULT_OK, intent)
                                    }
                                    finishCurrentActivity()
                                }
                            } else {
                                val actionValue: String? = produceActionString()
                                if (actionValue != null) {
                                    intent.putExtra(
                                        SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA,
                                        actionValue
                                    )
                                    intent.putExtra(
                                        SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                        mSceneAction as Serializable
                                    )
                                    requireActivity().setResult(Activity.RESULT_OK, intent)
                                }
                                finishCurrentActivity()
                            }
                        } else {
                            // Reached when the group position is not valid. produceActionString
                            // then returns null, so the screen closes without a result, whereas
                            // the device branch stays open in the same situation.
                            val actionValue: String? = produceActionString()
                            if (actionValue != null) {
                                intent.putExtra(
                                    SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA,
                                    actionValue
                                )
                                intent.putExtra(
                                    SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA,
                                    mSceneAction as Serializable
                                )
                                requireActivity().setResult(Activity.RESULT_OK, intent)
                            }
                            finishCurrentActivity()
                        }
                    } else {
                        // Mode changes, alarms, scenes and requests need no cross-check. If no
                        // device or scene could be resolved the string is null, and the screen
                        // closes without a result.
                        val actionValue: String? = produceActionString()
                        if (actionValue != null) {
                            intent.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, actionValue)
                            intent.putExtra(SceneDetailFragment.ORIGINAL_SCENE_ACTION_EXTRA, mSceneAction as Serializable)
                            requireActivity().setResult(Activity.RESULT_OK, intent)
                        }
                        finishCurrentActivity()
                    }
                }
            })

            // Leaves the activity result untouched, so the caller sees whatever result the
            // activity already had.
            mCancelButton!!.setOnClickListener {
                finishCurrentActivity()
            }
        }
        return v
    }

    /**
     * Which entries the list holds depends on flavor flags and mShowApplyScene, so positions are
     * not fixed. The saved type is therefore restored by looking up its label, not by index.
     */
    private fun initActionTypeSpinner() {

        val actionTypeList = ArrayList<String>()
        actionTypeList.add(DEVICE_ACTION)

        // Group actions are offered only when the flavor reports tag group data.
        if (FlavorFactory.getFlavorInstance().doGetTagGroupData()) {
            actionTypeList.add(GROUP_ACTION)
        }

        if (FlavorFactory.getFlavorInstance().isSupportModeChange) {
            actionTypeList.add(MODE_CHANGE)
        }
        // Alarm triggers are tied to the same flag as apply-scene, so both disappear together.
        if(mShowApplyScene){
            actionTypeList.add(ALARM)
        }

        if (mShowApplyScene) {
            actionTypeList.add(APPLY_SCENE)
        }

        // Request entries are always present and come after the flag-dependent ones.
        actionTypeList.add(REQUEST_VIDEO)

        actionTypeList.add(REQUEST_VIDEO_ALL)

        actionTypeList.add(REQUEST_IMAGE)

        actionTypeList.add(REQUEST_IMAGE_ALL)

        actionTypeList.add(REQUEST_IMAGE_NO_FLASH)

        actionTypeList.add(REQUEST_IMAGE_ALL_NO_FLASH)

        val actionTypeArray = actionTypeList.toTypedArray()

        val arrayAdapter = ArrayAdapter(context, R.layout.spinner_text, actionTypeArray)
        arrayAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mActionTypeSpinner.adapter = arrayAdapter

        mActionTypeSpinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {

                    // Hides every block first, so each branch below only shows the blocks its
                    // action type needs and nothing stays visible from the previous type.
                    listOf(
                        mDeviceSpinnerBlock,
                        mActionSpinnerBlock,
                        mExtraAttributeSpinnerBlock,
                        mHueBlock,
                        mSaturationBlock,
                        mBrightnessBlock,
                        mModeSpinnerBlock,
                        mSceneSpinnerBlock,
                        mAreaSpinnerBlock,
                        mAlarmSpinnerBlock,
                        mTimePicker,
                        mTaiseiaModeBlock,
                        mTaiseiaTempBlock,
                        mTaiseiaFanBlock,
                        mThermoModeBlock,
                        mThermoCoolTempBlock,
                        mThermoHeatTempBlock,
                        mThermo15ModeBlock,
                        mThermo15CoolTempBlock,
                        mThermo15HeatTempBlock,
                        mGroupTypeSpinnerBlock,
                        mGroupSpinnerBlock
                    ).forEach {
                        it.visibility = View.GONE
                    }

                    val currentAction = arrayAdapter.getItem(position).toString()

                    if (currentAction == DEVICE_ACTION) {
                        mAreaSpinnerBlock.visibility = View.VISIBLE
                        // Rebuilds mCurrentShownDeviceList for the selected area and this action
                        // type. The action block below is then shown only if that list is
                        // non-empty.
                        setDeviceSpinnerWithDevicesList()
                        mActionSpinnerBlock.visibility =
                            if (mCurrentShownDeviceList.isEmpty()) View.GONE else View.VISIBLE
                    }
                    else if (currentAction == GROUP_ACTION) {
                        // Rebuilds the group type list each time. The action block is shown from
                        // the group list as it is at this moment, before the group type listener
                        // refreshes it.
                        initGroupTypeSpinner()
                        mGroupTypeSpinnerBlock.visibility = View.VISIBLE
                        mActionSpinnerBlock.visibility =
                            if (mCurrentShownGroupList.isEmpty()) View.GONE else View.VISIBLE
                    }
                    else if(currentAction == ALARM){
                        // Alarm triggers need an area and an alarm-capable device. The alarm block
                        // itself is filled later by the device spinner's listener through
                        // setAlarmSpinner.
                        mAreaSpinnerBlock.visibility = View.VISIBLE
                        setDeviceSpinnerWithDevicesList()
                        mAlarmSpinnerBlock.visibility =
                            if (mCurrentShownDeviceList.isEmpty()) View.GONE else View.VISIBLE
                    }
                    else if (currentAction == MODE_CHANGE) {
                        mAreaSpinnerBlock.visibility = View.VISIBLE
                        // A mode change needs only an area and one of the three modes.
                        mModeSpinnerBlock.visibility = View.VISIBLE
                    }
                    else if (currentAction == APPLY_SCENE) {
                        // Scenes are global, so no area is shown; produceActionString writes area
                        // 1 for them.
                        mSceneSpinnerBlock.visibility =
                            if (ScenesCenter.instace.scenes.isEmpty()) View.GONE else View.VISIBLE
                    }
                    else if (currentAction == REQUEST_VIDEO
                        || currentAction == REQUEST_IMAGE
                        || currentAction == REQUEST_IMAGE_NO_FLASH) {
                        // Per-device requests need a camera in the chosen area;
                        // setDeviceSpinnerWithDevicesList filters by the current action type.
                        mAreaSpinnerBlock.visibility = View.VISIBLE
                        setDeviceSpinnerWithDevicesList()
                    }
                    else if (currentAction == REQUEST_VIDEO_ALL
                        || currentAction == REQUEST_IMAGE_ALL
                        || currentAction == REQUEST_IMAGE_ALL_NO_FLASH ) {
                        // The all-device requests need only the area.
                        mAreaSpinnerBlock.visibility = View.VISIBLE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }

        // If the saved label is not in the list, for example because its entry was left out,
        // indexOf yields -1, and that value is passed straight to setSelection.
        if (!mSceneAction.mEmptyAction) {
            mActionTypeSpinner.setSelection(
                actionTypeArray.indexOf(mSceneAction.mActionResult.actionType)
            )
        } else {
            mActionTypeSpinner.setSelection(0)
        }
    }

    /**
     * Offers only areas that have at least one device. With devices only in areas 1 and 3, the
     * labels are the area string followed by 1 and by 3, so positions do not equal area numbers
     * and the number is read back from the label text.
     */
    private fun initAreaSpinner() {

        val areaList = ArrayList<String>()

        // The range is empty when the panel reports no areas, leaving the spinner without an
        // adapter.
        for (areaNumber in AREA1..PanelCenter.instace.panel.mNumberOfAreas) {

            if (DevicesCenter.getInstace().devices.filterByArea(areaNumber.toString()).isNotEmpty()) {
                areaList.add(String.format("%s %s",
                    getString(R.string.v2_area),
                    areaNumber.toString()))
            }
        }

        // With no labels the spinner has no selected item, and setDeviceSpinnerWithDevicesList
        // then returns at once.
        if (areaList.isNotEmpty()) {

            val arrayAdapter = ArrayAdapter(context, R.layout.spinner_text, areaList)
            arrayAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mAreaSpinner.adapter = arrayAdapter

            mAreaSpinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // Changing the area rebuilds the device list, which in turn resets the
                        // action controls.
                        setDeviceSpinnerWithDevicesList()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {

                    }
                }

            // Picks the first label that ends with the saved area. A saved area of "3" matches the
            // label ending in 3; an empty saved area matches the first label, and no match gives
            // -1.
            mAreaSpinner.setSelection(areaList.indexOfFirst { it.endsWith(mSceneAction.mActionResult.area) })
        }
    }

    /**
     * Builds two parallel lists that share positions: the labels shown, and the mType of the first
     * group in each non-empty GroupsCenter list, which is used to restore the saved group's type.
     */
    private fun initGroupTypeSpinner() {

        val groupList = ArrayList<String>()
        val groupTypeList = ArrayList<String>()
        val groupStringArray = arrayOf(
            getString(R.string.v2_filter_switch)
            , getString(R.string.v2_de_type_dimmer)
            , getString(R.string.v2_de_type_hue)
            , getString(R.string.v2_de_type_shutter)
            , getString(R.string.v2_de_type_radiator)
            , getString(R.string.v2_de_type_thermostat)
        )

        // Iterates the six positions of groupStringArray; a type whose GroupsCenter list is empty
        // is skipped in both lists.
        for (i in GROUP1..GROUP6) {

            when (i) {
                0 -> {
                    GroupsCenter.instace.switchList.run {
                        if (this.isNotEmpty()) {
                            groupList.add(groupStringArray[i])
                            // The first group's mType stands for the whole list, so every group in
                            // a list is assumed to share it.
                            groupTypeList.add(this[0].mType)
                        }
                    }
                }
                1 -> {
                    GroupsCenter.instace.dimmerList.run {
                        if (this.isNotEmpty()) {
                            groupList.add(groupStringArray[i])
                            groupTypeList.add(this[0].mType)
                        }
                    }
                }
                2 -> {
                    GroupsCenter.instace.hueList.run {
                        if (this.isNotEmpty()) {
                            groupList.add(groupStringArray[i])
                            groupTypeList.add(this[0].mType)
                        }
                    }
                }
                3 -> {
                    GroupsCenter.instace.shutterList.run {
                        if (this.isNotEmpty()) {
                            groupList.add(groupStringArray[i])
                            groupTypeList.add(this[0].mType)
                        }
                    }
                }
                4 -> {
                    GroupsCenter.instace.radiatorList.run {
                        if (this.isNotEmpty()) {
                            groupList.add(groupStringArray[i])
                            groupTypeList.add(this[0].mType)
                        }
                    }
                }
                5 -> {
                    GroupsCenter.instace.thermostaList.run {
                        if (this.isNotEmpty()) {
                            groupList.add(groupStringArray[i])
                            groupTypeList.add(this[0].mType)
                        }
                    }
                }
            }
        }

        // With no groups of any type, no adapter is installed and the group spinner is never
        // filled.
        if (groupList.isNotEmpty()) {

            val arrayAdapter = ArrayAdapter(context, R.layout.spinner_text, groupList)
            arrayAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mGroupTypeSpinner.adapter = arrayAdapter

            mGroupTypeSpinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        setGroupSpinnerWithGroupsList()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {

                    }
                }

            // An empty saved group ID means nothing to restore. An ID that GroupsCenter no longer
            // knows also falls back to the first type.
            if (mSceneAction.mActionResult.mGroupID != "") {

                // find its group
                GroupsCenter.instace.getGroupByID(mSceneAction.mActionResult.mGroupID)?.let { group ->

                    val groupTypePosition =
                        groupTypeList.indexOfFirst { group.mType == it }

                    mGroupTypeSpinner.setSelection(
                        if (groupTypePosition in 0..groupStringArray.size) groupTypePosition else 0
                    )

                } ?: run {
                    mGroupTypeSpinner.setSelection(0)
                }

            } else {
                mGroupTypeSpinner.setSelection(0)
            }
        }
    }

    /**
     * Disarm, away and home sit at positions 0, 1 and 2, and produceActionString sends the
     * position itself as m, so this order defines the values sent.
     */
    private fun initModeSpinner() {

        val modeList = arrayOf(
            getString(R.string.v2_security_mode_disarm)
            , getString(R.string.v2_security_mode_away)
            , getString(R.string.v2_security_mode_home)
        )

        val arrayAdapter = ArrayAdapter(context, R.layout.spinner_text, modeList)
        arrayAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mModeSpinner.adapter = arrayAdapter

        if (!mSceneAction.mEmptyAction) {
            // The saved mode number is used directly as a spinner position.
            mModeSpinner.setSelection(mSceneAction.mActionResult.mode)
        } else {
            mModeSpinner.setSelection(0)
        }
    }

    /**
     * Labels follow ScenesCenter order, so a spinner position equals the index into
     * ScenesCenter.instace.scenes.
     */
    private fun initSceneSpinner() {
        val scenelist = mutableListOf<String>()
        for (scene in ScenesCenter.instace.scenes) {
            scenelist.add(scene.mName)
        }
        // With no scenes the spinner gets no adapter; the action type listener also hides its
        // block in that case.
        if (!scenelist.isNullOrEmpty()) {
            val spinner_strings = scenelist.toTypedArray()
            val spinnerArrayAdapter =
                ArrayAdapter<String>(context, R.layout.spinner_text, spinner_strings)
            spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mSceneSpinner.adapter = spinnerArrayAdapter

            // Restores only when a scene number is saved; the saved number is widened with
            // toFiveDigitSceneNumber to compare with mNo.
            if (!mSceneAction.mEmptyAction && mSceneAction.mActionResult.sceneNo != "") {
                val scene = ScenesCenter.instace.scenes.find {
                    it.mNo == mSceneAction.mActionResult.sceneNo.toFiveDigitSceneNumber()
                }
                if (scene != null)
                    // An unknown number falls back to the first scene.
                    mSceneSpinner.setSelection(ScenesCenter.instace.scenes.indexOf(scene))
                else
                    mSceneSpinner.setSelection(0)
            } else
                mSceneSpinner.setSelection(0)
        }
    }

    /**
     * Fills the alarm spinner with the conditions the device type can report. produceActionString
     * maps the label back to a trigger code, so both label variants of a position map to the same
     * code.
     */
    private fun setAlarmSpinner(deviceType: String) {
        mAlarmSpinnerBlock.visibility = View.VISIBLE

        when (deviceType) {
            "device_type.temperature_sensor",
            "device_type.radiator",
            "device_type.thermostat",
            "device_type.taiseia_hvac" -> {
                var spinner_strings: Array<String>? = null
                spinner_strings = arrayOf(
                    getString(R.string.v2_cid_1158),
                    getString(R.string.v2_cid_1159)
                )
                val flavorInstance = FlavorFactory.getFlavorInstance()
                // The flavor swaps the first two labels for another wording at the same positions;
                // the saved codes TSH and TSL still select positions 0 and 1.
                if (flavorInstance.isRuleTriggerAlarm_Secom())
                    spinner_strings = arrayOf(
                        getString(R.string.v2_cid_1173),
                        getString(R.string.v2_cid_1174)
                    )
                val spinnerArrayAdapter =
                    ArrayAdapter<String>(context, R.layout.spinner_text, spinner_strings)
                spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mAlarmSpinner.adapter = spinnerArrayAdapter
                when (mSceneAction.mActionResult.alarm) {
                    "TSH" -> mAlarmSpinner.setSelection(0)
                    "TSL" -> mAlarmSpinner.setSelection(1)
                    else -> mAlarmSpinner.setSelection(0)
                }
            }
            "device_type.lmht",
            "device_type.room_sensor",
            "device_type.aqs" -> {
                var spinner_strings: Array<String>? = null
                spinner_strings = arrayOf(
                    getString(R.string.v2_cid_1158),
                    getString(R.string.v2_cid_1159),
                    getString(R.string.v2_cid_1171),
                    getString(R.string.v2_cid_1172)
                )
                val flavorInstance = FlavorFactory.getFlavorInstance()
                if (flavorInstance.isRuleTriggerAlarm_Secom())
                    spinner_strings = arrayOf(
                        getString(R.string.v2_cid_1173),
                        getString(R.string.v2_cid_1174),
                        getString(R.string.v2_cid_1171),
                        getString(R.string.v2_cid_1172)
                    )
                val spinnerArrayAdapter =
                    ArrayAdapter<String>(context, R.layout.spinner_text, spinner_strings)
                spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mAlarmSpinner.adapter = spinnerArrayAdapter
                // Saved codes choose positions: TSH 0, TSL 1, HMH 2, HML 3, and anything else 0.
                when (mSceneAction.mActionResult.alarm) {
                    "TSH" -> mAlarmSpinner.setSelection(0)
                    "TSL" -> mAlarmSpinner.setSelection(1)
                    "HMH" -> mAlarmSpinner.setSelection(2)
                    "HML" -> mAlarmSpinner.setSelection(3)
                    else -> mAlarmSpinner.setSelection(0)
                }
            }
            "device_type.power_meter",
            "device_type.power_switch_meter",
            "device_type.dimmer_meter" -> {
                var spinner_strings: Array<String>? = null
                // Meter devices offer one condition, which produceActionString sends as PCH.
                spinner_strings = arrayOf(getString(R.string.v2_cid_1170))
                val spinnerArrayAdapter =
                    ArrayAdapter<String>(context, R.layout.spinner_text, spinner_strings)
                spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mAlarmSpinner.adapter = spinnerArrayAdapter
                mAlarmSpinner.setSelection(0)
            }
            else -> {
                // Other device types have no alarm choices
            }
        }
    }

    /**
     * Each label joins a number from periods_numbs and a unit from action_switch_on_periods at the
     * same index, so periods_numbs needs at least as many entries as the unit array.
     */
    private fun setExtraSpinnerWithSwitchOnPeriods() {
        val numnerSize = resources.getStringArray(R.array.action_switch_on_periods).size
        var spinner_strings =
            Array(numnerSize) { "${resources.getIntArray(R.array.periods_numbs)[it]} ${resources.getStringArray(R.array.action_switch_on_periods)[it]}" }
        var spinnerArrayAdapter =
            ArrayAdapter<String>(context, R.layout.spinner_text, spinner_strings)
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mExtraAttributeSpinner.adapter = spinnerArrayAdapter

        // Restores saved values on every call, so picking a timed entry again puts the period and
        // brightness back to the saved ones.
        if (!mSceneAction.mEmptyAction) {
            val switchOnTime = mSceneAction.mActionResult.switchOnTime
            val blinkforTime = mSceneAction.mActionResult.blinkForTime

            // Period strings are converted to positions by getSwitchOnTimeIndex; for example ":30"
            // selects position 3.
            if (switchOnTime != "")
                mExtraAttributeSpinner.setSelection(getSwitchOnTimeIndex(switchOnTime))

            if (blinkforTime != "")
                // Applied after the switch-on period, so a saved blink period wins. getBinkForTime
                // returns -1 for a value not in blink_periods_numbs.
                mExtraAttributeSpinner.setSelection(getBinkForTime(blinkforTime))

            // Saved brightness is a percent and the bar holds tenths: "70" sets progress 7 and the
            // text 70%. A non-numeric value leaves the bar untouched.
            val brightness = mSceneAction.mActionResult.hueBrightnessLevel.toIntOrNull()
            if (brightness != null) {
                mBrightnessSeekbar.progress = brightness / 10
                mBrightnessSeekLastPos = mBrightnessSeekbar.progress
                mBrightnessTextView.text =
                    "${mSceneAction.mActionResult.hueBrightnessLevel}%"
            }
        } else {
            mExtraAttributeSpinner.setSelection(0)
        }
    }

    /**
     * Shows a 24-hour time picker and, when an until time is saved, restores it.
     */
    private fun setExtraSpinnerWithSwitchUntilPeriods() {
        mTimePicker.visibility = View.VISIBLE
        mTimePicker.setIs24HourView(true)
        if (mSceneAction.mActionResult != null) {
            if (mSceneAction.mActionResult.switchOnUntilTime != "") {
                // Stored as HHmm
                val time: String = mSceneAction.mActionResult.switchOnUntilTime
                // For "0730" the minute is 30 and the hour is 7; a saved value shorter than two
                // characters makes substring throw.
                mTimePicker.setMinute(Integer.parseInt(time.substring(2)))
                mTimePicker.setHour(Integer.parseInt(time.substring(0, 2)))
            }
        }

        // The listener does nothing; the builders read hour and minute from the picker directly at
        // save time.
        mTimePicker.setOnTimeChangedListener { _, _, _ -> }
    }

    /**
     * Chooses which button list the extra spinner shows for the selected appliance, then restores
     * the saved button index when the same appliance is selected.
     */
    private fun setExtraSpinnerWithUPICButtons(type: ArrayList<Char>, actionindex: Int) {
        val int_index: Int = mActionSpinner.selectedItemPosition
        val flavorInstance = FlavorFactory.getFlavorInstance()
        var array_int: Int = R.array.action_upic_appliance_tv_setopbox_buttons
        // Under isSecomUPIC the list comes from the appliance position; otherwise it comes from
        // the appliance type letter the device reports at that position.
        if (flavorInstance.isSecomUPIC()) {
            if (int_index == UPIC_APPLIANCE1_INDEX || int_index == UPIC_APPLIANCE4_INDEX) {
                array_int =
                    R.array.action_upic_appliance_tv_setopbox_buttons_secom
            } else if (int_index == UPIC_APPLIANCE3_INDEX) {
                array_int =
                    R.array.action_upic_appliance_audioplayer_buttons_secom
            } else if (int_index == UPIC_APPLIANCE2_INDEX) {
                array_int =
                    R.array.action_upic_appliance_ac_buttons_secom
            } else if (int_index == UPIC_APPLIANCE5_INDEX) {
                array_int =
                    R.array.action_upic_appliance_ac_fan_buttons_secom
            } else {
                array_int = UPIC_APPLIANCE1_INDEX
            }
        } else {
            // type must have an entry for every position of the action spinner, or indexing
            // throws.
            when (type[int_index]) {
                'A' -> {
                    array_int = R.array.action_upic_appliance_tv_setopbox_buttons
                }
                'B' -> {
                    array_int = R.array.action_upic_appliance_tv_setopbox_buttons
                }
                'C' -> {
                    array_int = R.array.action_upic_appliance_audioplayer_buttons
                }
                'D' -> {
                    array_int = R.array.action_upic_appliance_ac_buttons
                }
                'E' -> {
                    array_int = R.array.action_upic_appliance_ac_fan_buttons
                }
                else -> {
                    array_int = R.array.action_upic_appliance_tv_setopbox_buttons
                }
            }
        }
        val adapter = ArrayAdapter.createFromResource(
            context,
            array_int,
            R.layout.spinner_text
        )
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)

        mExtraAttributeSpinner.adapter = adapter

        // actionindex is the saved action captured when the listener was installed. Only the saved
        // appliance gets the saved button; other appliances start at the first button.
        if (!mSceneAction.mEmptyAction) {
            if (mActionSpinner.selectedItemPosition == actionindex) {
                mExtraAttributeSpinner.setSelection(mSceneAction.mActionResult.upicApplianceButtonIndex)
            } else
                mExtraAttributeSpinner.setSelection(0)
        } else {
            mExtraAttributeSpinner.setSelection(0)
        }
    }

    // Fills the action spinner for the device group, shows the matching control blocks
    // and then restores the saved action and its values.
    private fun setActionSpinnerWithGroupType(groupType: String) {
        // Each branch installs a fresh adapter and listener, so a listener left from another group
        // type never interprets this list's positions.
        mActionSpinnerBlock.visibility = View.VISIBLE

        // Switch groups: five entries matching the ACTION_SWITCH_* positions, with no level
        // control.
        if (groupType == "switch") {
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            mThermoModeBlock.visibility = View.GONE
            mThermoCoolTempBlock.visibility = View.GONE
            mThermoHeatTempBlock.visibility = View.GONE

            var tempActionArray = arrayOf(
                getString(R.string.v2_ha_action_toggle),
                getString(R.string.v2_ha_action_switch_on),
                getString(R.string.v2_ha_action_switch_on_for),
                getString(R.string.v2_ha_action_switch_on_until),
                getString(R.string.v2_ha_action_switch_off)
            )
            // context!! throws if the fragment is no longer attached when this runs.
            val adapter = ArrayAdapter<String>(context!!, R.layout.spinner_text, tempActionArray)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)


            mActionSpinner.adapter = adapter


            mActionSpinner.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    if (position == ACTION_TOGGLE_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_ON_FOR_INDEX) {
                        // Reloads the period list and the saved period before showing it, and
                        // hides the extra title above it.
                        setExtraSpinnerWithSwitchOnPeriods()
                        mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                        mExtraAttruibuteText.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_ON_UNTIL_INDEX) {
                        // Restores the saved until time into the picker, which the builder reads
                        // as HHmm.
                        setExtraSpinnerWithSwitchUntilPeriods()
                        mTimePicker.visibility = View.VISIBLE
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }

            // Switch groups never use the level bar.
            mBrightnessBlock.visibility = View.GONE

            hideAllHueControls()
        } else if (groupType == "dimmer") {
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            mThermoModeBlock.visibility = View.GONE
            mThermoCoolTempBlock.visibility = View.GONE
            mThermoHeatTempBlock.visibility = View.GONE

            // Dimmer groups reuse the level bar as brightness, shown for on, on-for and on-until.
            mBrightnessLabelTextView.visibility = View.VISIBLE
            mBrightnessLabelTextView.text = getString(R.string.v2_de_hue_brightness)

            var tempActionArray = arrayOf(
                getString(R.string.v2_ha_action_toggle),
                getString(R.string.v2_ha_action_switch_on),
                getString(R.string.v2_ha_action_switch_on_for),
                getString(R.string.v2_ha_action_switch_on_until),
                getString(R.string.v2_ha_action_switch_off)
            )
            val adapter = ArrayAdapter<String>(context!!, R.layout.spinner_text, tempActionArray)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)


            mActionSpinner.adapter = adapter


            mActionSpinner.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    if (position == ACTION_TOGGLE_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_ON_FOR_INDEX) {
                        setExtraSpinnerWithSwitchOnPeriods()
                        mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                        mExtraAttruibuteText.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_SWITCH_ON_UNTIL_INDEX) {
                        setExtraSpinnerWithSwitchUntilPeriods()
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.VISIBLE
                    } else if (position == ACTION_SWITCH_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }

            hideAllHueControls()
        } else if (groupType == "shutter") {
            mBrightnessBlock.visibility = View.GONE
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            mThermoModeBlock.visibility = View.GONE
            mThermoCoolTempBlock.visibility = View.GONE
            mThermoHeatTempBlock.visibility = View.GONE

            mBrightnessLabelTextView.visibility = View.VISIBLE
            // Shutter groups reuse the level bar as the open level, shown only for the open entry.
            mBrightnessLabelTextView.text = getString(R.string.v2_ha_shutter_level)

            var tempActionArray = arrayOf(
                getString(R.string.v2_ha_action_open),
                getString(R.string.v2_ha_action_close)
            )
            val adapter = ArrayAdapter<String>(context!!, R.layout.spinner_text, tempActionArray)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)


            mActionSpinner.adapter = adapter


            mActionSpinner.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Open shows the level bar, and the builder sends the level as a percent.
                    if (position == ACTION_SHUTTER_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                    } else if (position == ACTION_SHUTTER_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }

            hideAllHueControls()
        } else if (groupType == "hue") {
            mBrightnessBlock.visibility = View.GONE
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            mThermoModeBlock.visibility = View.GONE
            mThermoCoolTempBlock.visibility = View.GONE
            mThermoHeatTempBlock.visibility = View.GONE

            mBrightnessLabelTextView.visibility = View.VISIBLE
            mBrightnessLabelTextView.text = getString(R.string.v2_de_hue_brightness)

            // Same nine entries as the hue device list, in the ACTION_HUE_* order.
            var tempActionArray = arrayOf(
                getString(R.string.v2_ha_action_toggle),
                getString(R.string.v2_ha_action_switch_on),
                getString(R.string.v2_ha_action_switch_on_for),
                getString(R.string.v2_ha_action_switch_on_until),
                getString(R.string.v2_ha_action_switch_off),
                getString(R.string.v2_ha_action_blink_for),
                getString(R.string.v2_de_hue_color),
                getString(R.string.v2_de_hue_whites),
                getString(R.string.v2_de_hue_preset)
            )
            val adapter = ArrayAdapter<String>(context!!, R.layout.spinner_text, tempActionArray)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)


            mActionSpinner.adapter = adapter

            mActionSpinner.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    if (position == ACTION_HUE_TOGGLE_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE

                        // Non-colour entries hide the pickers again, since showAllHueControls may
                        // have shown them for an earlier choice.
                        hideAllHueControls()
                    } else if (position == ACTION_HUE_SWITCH_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE

                        hideAllHueControls()
                    } else if (position == ACTION_HUE_SWITCH_ON_FOR_INDEX) {
                        setExtraSpinnerWithSwitchOnPeriods()
                        mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                        mExtraAttruibuteText.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE

                        hideAllHueControls()
                    } else if (position == ACTION_HUE_SWITCH_ON_UNTIL_INDEX) {
                        setExtraSpinnerWithSwitchUntilPeriods()
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.VISIBLE

                        hideAllHueControls()
                    } else if (position == ACTION_HUE_SWITCH_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mBrightnessBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE

                        hideAllHueControls()
                    } else if (position == ACTION_HUE_BLINK_FOR_INDEX) {
                        // Blink reuses the extra spinner, refilled with the switch-on period list;
                        // the builder reads its position as an index into the blink period
                        // numbers.
                        setExtraSpinnerWithSwitchOnPeriods()
                        mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                        mExtraAttruibuteText.visibility = View.GONE
                        mBrightnessBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE

                        hideAllHueControls()
                    } else if (position == ACTION_HUE_CONTROL_INDEX) {
                        // showAllHueControls hides the brightness, period and time controls, so
                        // brightness is shown again only after that call.
                        showAllHueControls()

                        mColorPickerBlock.visibility = View.VISIBLE
                        mColorPresetBlock.visibility = View.GONE
                        mWhitesPickerBlock.visibility = View.GONE
                        mActualColorBlock.visibility = View.GONE

                        // Returns the picker to its centre with a colourless selector; the picker
                        // listener ignores the centre point, so mLastColor stays 0 until the user
                        // touches a colour.
                        mColorPickerView.selectCenter()
                        mColorPickerView.setSelectorDrawable(
                            reDrawColorPickerSelector(
                                0,
                                0
                            )
                        )
                        // 0 makes the builder send a colour temperature until a colour is chosen.
                        mLastColor = 0

                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_WHITES_CONTROL_INDEX) {
                        showAllHueControls()

                        mColorPickerBlock.visibility = View.GONE
                        mColorPresetBlock.visibility = View.GONE
                        mWhitesPickerBlock.visibility = View.VISIBLE
                        mActualColorBlock.visibility = View.GONE

                        // The whites picker starts from the centre, and mLastColor 0 makes the
                        // builder reuse the saved value or fall back to 2700 K.
                        mWhitesPickerView.selectCenter()
                        mWhitesPickerView.setSelectorDrawable(
                            reDrawColorPickerSelector(
                                0,
                                0
                            )
                        )
                        mLastColor = 0

                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                    } else if (position == ACTION_PRESET_CONTROL_INDEX) {
                        showAllHueControls()

                        mColorPickerBlock.visibility = View.GONE
                        mColorPresetBlock.visibility = View.VISIBLE
                        mWhitesPickerBlock.visibility = View.GONE
                        mActualColorBlock.visibility = View.GONE

                        // Until a preset is clicked, the builder treats the choice as white.
                        mLastColor = 0

                        mBrightnessBlock.visibility = View.VISIBLE
                        mTimePicker.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
        } else if (groupType == "thermostat") {
            // Thermostat groups: on and off only; the mode block appears under on.
            mBrightnessLabelTextView.visibility = View.GONE
            mBrightnessBlock.visibility = View.GONE
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            val tempActionArray = arrayOf(
                getString(R.string.v2_de_status_on),
                getString(R.string.v2_de_status_off)
            )
            val adapter = ArrayAdapter<String>(context!!, R.layout.spinner_text, tempActionArray)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.adapter = adapter

            mActionSpinner.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    if (position == ACTION_THERMO_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE

                        mThermoModeBlock.visibility = View.VISIBLE
                        // Clears all four mode buttons, then clicks one through performClick so
                        // its click listener from setupThermoData updates mThermoCurMode, the
                        // setpoint blocks, the bar maxima and the texts. A mode of -1 clicks auto.
                        mThermoModeAuto.isChecked = false
                        mThermoModeCool.isChecked = false
                        mThermoModeHeat.isChecked = false
                        mThermoModeAway.isChecked = false

                        when (mThermoCurMode) {
                            1 -> mThermoModeCool.performClick()
                            2 -> mThermoModeHeat.performClick()
                            3 -> mThermoModeAway.performClick()
                            0 -> mThermoModeAuto.performClick()
                            else -> mThermoModeAuto.performClick()
                        }
                    } else if (position == ACTION_THERMO_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE

                        mThermoModeBlock.visibility = View.GONE
                        mThermoCoolTempBlock.visibility = View.GONE
                        mThermoHeatTempBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE

                        // -1 marks off, so a later on defaults to auto.
                        mThermoCurMode = -1
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }

            // Sets the range for the current unit and starts both bars at their lowest setpoint.
            if (GlobalInfo.sTempertureFormat == "F") {
                mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
            } else {
                mThermoCoolTempSeekbar.max = 21
                mThermoHeatTempSeekbar.max = 21
            }

            mThermoCoolTempSeekbar.progress = 0
            mThermoHeatTempSeekbar.progress = 0

            hideAllHueControls()
        } else if (groupType == "radiator") {
            mBrightnessLabelTextView.visibility = View.GONE
            mBrightnessBlock.visibility = View.GONE
            mTaiseiaModeBlock.visibility = View.GONE
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.GONE

            mThermoModeBlock.visibility = View.GONE
            // Radiator groups use only the heat bar.
            mThermoCoolTempBlock.visibility = View.GONE

            val tempActionArray = arrayOf(
                getString(R.string.v2_de_status_on),
                getString(R.string.v2_de_status_off)
            )
            val adapter = ArrayAdapter<String>(context!!, R.layout.spinner_text, tempActionArray)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mActionSpinner.adapter = adapter

            mActionSpinner.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    if (position == ACTION_THERMO_ON_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE

                        mThermoHeatTempBlock.visibility = View.VISIBLE
                    } else if (position == ACTION_THERMO_OFF_INDEX) {
                        mExtraAttributeSpinnerBlock.visibility = View.GONE

                        mThermoHeatTempBlock.visibility = View.GONE
                        mTimePicker.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }

            // In Celsius 50 half-degree steps cover 5 to 30 degrees: the builder sends progress
            // times 50 plus 500, so progress 30 sends 2000.
            if (GlobalInfo.sTempertureFormat == "F") {
                mThermoHeatTempSeekbar.max = RADIATOR_INTERVAL_F
            } else {
                mThermoHeatTempSeekbar.max = 50
            }

            mThermoHeatTempSeekbar.progress = 0

            hideAllHueControls()
        } else {
            return
        }

        // Restores the saved action for the group type just filled.
        if (mSceneAction.mEmptyAction == false) {
            var savedActionIndex = mSceneAction.mActionResult.action

            if (groupType == "shutter") {
                // Shutters store open as the switch-on index.
                if (savedActionIndex == ACTION_SWITCH_ON_INDEX) {
                    mActionSpinner.setSelection(ACTION_SHUTTER_ON_INDEX)
                } else {
                    mActionSpinner.setSelection(ACTION_SHUTTER_OFF_INDEX)
                }
            } else if (groupType == "thermostat") {
                val matchString = mSceneAction.mRawActionString

                // Thermostat settings are restored only when the raw action contains tmst=, in any
                // letter case.
                val matchStart = matchString.indexOf("tmst=", 0, true)

                if (matchStart >= 0) {

                    if (mSceneAction.mThermoPower == false) {
                        mActionSpinner.setSelection(ACTION_THERMO_OFF_INDEX)
                    } else {
                        mActionSpinner.setSelection(ACTION_THERMO_ON_INDEX)

                        // Saved modes 1, 3, 4 and 240 map to auto, cool, heat and away, the same
                        // codes the builder writes.
                        when (mSceneAction.mActionResult.mThermoMode) {
                            "1" -> {
                                mThermoCurMode = 0

                                mThermoModeAuto.isChecked = true

                                mThermoCoolTempBlock.visibility = View.VISIBLE
                                mThermoHeatTempBlock.visibility = View.VISIBLE

                                if (GlobalInfo.sTempertureFormat == "F") {
                                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F

                                    // Converts the saved Celsius value to Fahrenheit and subtracts
                                    // the lower bound to get a seek position.
                                    mThermoCoolTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp) - THERMOSTAT_LOWER_BOUND_F_COOL
                                    mThermoHeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                } else {
                                    // Saved values are degrees times 100: "2400" / 100 - 11 gives
                                    // progress 13, shown as 24 degrees.
                                    mThermoCoolTempSeekbar.progress =
                                        mSceneAction.mActionResult.mThermoCoolTemp.toInt() / 100 - 11
                                    // Heat uses offset 9: "2000" / 100 - 9 gives progress 11,
                                    // shown as 20 degrees.
                                    mThermoHeatTempSeekbar.progress =
                                        mSceneAction.mActionResult.mThermoHeatTemp.toInt() / 100 - 9
                                }
                            }
                            "3" -> {
                                mThermoCurMode = 1

                                mThermoModeCool.isChecked = true

                                mThermoCoolTempBlock.visibility = View.VISIBLE

                                if (GlobalInfo.sTempertureFormat == "F") {
                                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F

                                    mThermoCoolTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp) - THERMOSTAT_LOWER_BOUND_F_COOL
                                } else {
                                    mThermoCoolTempSeekbar.max = 21
                                    mThermoCoolTempSeekbar.progress =
                                        mSceneAction.mActionResult.mThermoCoolTemp.toInt() / 100 - 11
                                }
                            }
                            "4" -> {
                                mThermoCurMode = 2

                                mThermoModeHeat.isChecked = true

                                mThermoHeatTempBlock.visibility = View.VISIBLE

                                if (GlobalInfo.sTempertureFormat == "F") {
                                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                    mThermoHeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                } else {
                                    mThermoHeatTempSeekbar.max = 21
                                    mThermoHeatTempSeekbar.progress =
                                        mSceneAction.mActionResult.mThermoHeatTemp.toInt() / 100 - 9
                                }
                            }
                            "240" -> {
                                mThermoCurMode = 3

                                mThermoModeAway.isChecked = true

                                mThermoCoolTempBlock.visibility = View.VISIBLE
                                mThermoHeatTempBlock.visibility = View.VISIBLE

                                if (GlobalInfo.sTempertureFormat == "F") {
                                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F

                                    mThermoCoolTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp) - THERMOSTAT_LOWER_BOUND_F_COOL
                                    mThermoHeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                } else {
                                    mThermoCoolTempSeekbar.max = 21
                                    mThermoHeatTempSeekbar.max = 21
                                    mThermoCoolTempSeekbar.progress =
                                        mSceneAction.mActionResult.mThermoCoolTemp.toInt() / 100 - 11
                                    mThermoHeatTempSeekbar.progress =
                                        mSceneAction.mActionResult.mThermoHeatTemp.toInt() / 100 - 9
                                }
                            }
                        }
                    }
                }
            } else if (groupType == "radiator") {
                val matchString = mSceneAction.mRawActionString

                val matchStart = matchString.indexOf("tmst=", 0, true)

                if (matchStart >= 0) {

                    if (mSceneAction.mActionResult.mThermoPower == false) {
                        mActionSpinner.setSelection(ACTION_THERMO_OFF_INDEX)
                    } else {
                        mActionSpinner.setSelection(ACTION_THERMO_ON_INDEX)

                        mThermoHeatTempBlock.visibility = View.VISIBLE

                        if (GlobalInfo.sTempertureFormat == "F") {
                            mThermoHeatTempSeekbar.max = RADIATOR_INTERVAL_F

                            // Matches only a string of digits; a digits-only value is converted to
                            // Fahrenheit and offset by the radiator lower bound.
                            val pattern = Pattern.compile("[0-9]*")
                            val matcher = pattern.matcher(mSceneAction.mActionResult.mThermoHeatTemp)

                            var progress = 0

                            if (matcher.matches()) {
                                // a non-numeric temperature leaves the progress at 0
                                progress = ThermostatController.converCtoF(mSceneAction.mActionResult.mThermoHeatTemp) - RADIATOR_LOWER_BOUND_F
                            }
                            mThermoHeatTempSeekbar.progress = progress
                        } else {
                            mThermoHeatTempSeekbar.max = 50
                            // Inverts the builder's mapping: "2000" gives (2000 - 500) / 50 = 30.
                            mThermoHeatTempSeekbar.progress =
                                ((((java.lang.Float.parseFloat(mSceneAction.mActionResult.mThermoHeatTemp) - 500) / 50).toInt()))
                        }
                    }
                }
            } else {
                // Other group types restore the saved position, clamped to 0 when the list is
                // shorter.
                val adapter = mActionSpinner.adapter

                if (savedActionIndex >= adapter.count) {
                    savedActionIndex = 0
                }
                mActionSpinner.setSelection(savedActionIndex)
            }
        } else {
            mActionSpinner.setSelection(0)
        }
    }

    // Fills the action spinner and its controls for the device type, then selects the saved action.
    private fun setActionSpinnerWithDeviceType(deviceType: String) {
        val lActions: Array<String>

        // Resets the typeID 100 thermostat blocks, hides the group controls and shows the regular
        // action title before any type-specific setup.
        mActionSpinnerBlock.visibility = View.VISIBLE
        mThermo15ModeBlock.visibility = View.GONE
        mThermo15CoolTempBlock.visibility = View.GONE
        mThermo15HeatTempBlock.visibility = View.GONE
        mGroupSpinnerBlock.visibility = View.GONE
        mGroupTypeSpinnerBlock.visibility = View.GONE
        mUPICText.visibility = View.GONE
        mActionText.visibility = View.VISIBLE


        when (deviceType) {
            "device_type.power_switch_sensor", "device_type.power_switch_meter", "device_type.dido50", "device_type.dio52_do", "device_type.vcm" -> {

                // Switch-like devices share one list and listener, with dio52_do using its own
                // labels.
                mTaiseiaModeBlock.visibility = View.GONE
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.GONE
                mThermoModeBlock.visibility = View.GONE
                mThermoCoolTempBlock.visibility = View.GONE
                mThermoHeatTempBlock.visibility = View.GONE

                // dio52_do has four entries: toggle, its on label, its on label with the word for,
                // and its off label. The positions differ from ACTION_SWITCH_*, so its listener
                // and builder branch use literal 0 to 3.
                if ("device_type.dio52_do" == deviceType) {
                    lActions = Array<String>(4) { "" }
                    lActions[0] = getString(R.string.v2_ha_action_toggle)
                    // A null device yields empty labels rather than a crash.
                    lActions[1] = mDevice?.getDIO52Str1() ?: ""
                    lActions[2] = (mDevice?.getDIO52Str1() ?: "") + " " + getString(R.string.v2_for)
                    lActions[3] = mDevice?.getDIO52Str0() ?: ""
                } else {
                    lActions = arrayOf(getString(R.string.v2_ha_action_toggle), getString(R.string.v2_ha_action_switch_on), getString(R.string.v2_ha_action_switch_on_for), getString(R.string.v2_ha_action_switch_on_until), getString(R.string.v2_ha_action_switch_off))
                }

                var lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.adapter = lAdapter as SpinnerAdapter
                mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                        when (deviceType) {
                            "device_type.dio52_do" -> {
                                if (position == 0) {
                                    mExtraAttributeSpinnerBlock.visibility = View.GONE
                                    mTimePicker.visibility = View.GONE
                                } else if (position == 1) {
                                    mExtraAttributeSpinnerBlock.visibility = View.GONE
                                    mTimePicker.visibility = View.GONE
                                } else if (position == 2) {
                                    // Position 2 is the timed on entry for dio52_do and loads the
                                    // period list.
                                    setExtraSpinnerWithSwitchOnPeriods()
                                    mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                                    mExtraAttruibuteText.visibility = View.GONE

                                    mTimePicker.visibility = View.GONE
                                } else if (position == 3) {
                                    mExtraAttributeSpinnerBlock.visibility = View.GONE
                                    mTimePicker.visibility = View.GONE
                                }
                            }

                            else -> {
                                // Other switch-like devices follow the five ACTION_SWITCH_*
                                // positions.
                                if (position == ACTION_TOGGLE_INDEX) {
                                mExtraAttributeSpinnerBlock.visibility = View.GONE
                                mTimePicker.visibility = View.GONE
                            } else if (position == ACTION_SWITCH_ON_INDEX) {
                                mExtraAttributeSpinnerBlock.visibility = View.GONE
                                mTimePicker.visibility = View.GONE
                            } else if (position == ACTION_SWITCH_ON_FOR_INDEX) {
                                setExtraSpinnerWithSwitchOnPeriods()
                                mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                                mExtraAttruibuteText.visibility = View.GONE
                                mTimePicker.visibility = View.GONE
                            } else if (position == ACTION_SWITCH_ON_UNTIL_INDEX) {
                                setExtraSpinnerWithSwitchUntilPeriods()
                                mTimePicker.visibility = View.VISIBLE
                                mExtraAttributeSpinnerBlock.visibility = View.GONE
                            } else if (position == ACTION_SWITCH_OFF_INDEX) {
                                mExtraAttributeSpinnerBlock.visibility = View.GONE
                                mTimePicker.visibility = View.GONE
                            }
                            }
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
                mBrightnessBlock.visibility = View.GONE
                hideAllHueControls()
            }
            "device_type.dimmer", "device_type.dimmer_meter" -> {
                mTaiseiaModeBlock.visibility = View.GONE
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.GONE
                mThermoModeBlock.visibility = View.GONE
                mThermoCoolTempBlock.visibility = View.GONE
                mThermoHeatTempBlock.visibility = View.GONE
                // Dimmers use the same five entries, plus the brightness bar for the on entries.
                lActions = arrayOf(getString(R.string.v2_ha_action_toggle), getString(R.string.v2_ha_action_switch_on), getString(R.string.v2_ha_action_switch_on_for), getString(R.string.v2_ha_action_switch_on_until), getString(R.string.v2_ha_action_switch_off))
                val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.adapter = lAdapter as SpinnerAdapter
                mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                        if (position == ACTION_TOGGLE_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                        } else if (position == ACTION_SWITCH_ON_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.VISIBLE
                            mTimePicker.visibility = View.GONE
                        } else if (position == ACTION_SWITCH_ON_FOR_INDEX) {
                            setExtraSpinnerWithSwitchOnPeriods()
                            mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                            mExtraAttruibuteText.visibility = View.GONE
                            mBrightnessBlock.visibility = View.VISIBLE
                            mTimePicker.visibility = View.GONE
                        } else if (position == ACTION_SWITCH_ON_UNTIL_INDEX) {
                            setExtraSpinnerWithSwitchUntilPeriods()
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.VISIBLE
                            mTimePicker.visibility = View.VISIBLE
                        } else if (position == ACTION_SWITCH_OFF_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
                hideAllHueControls()
            }
            "device_type.shutter" -> {
                // Shutters reuse the level bar as the open level, shown only for the open entry.
                mBrightnessLabelTextView.visibility = View.VISIBLE
                mBrightnessLabelTextView.text = getString(R.string.v2_ha_shutter_level)
                mBrightnessBlock.visibility = View.GONE
                mTaiseiaModeBlock.visibility = View.GONE
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.GONE
                mThermoModeBlock.visibility = View.GONE
                mThermoCoolTempBlock.visibility = View.GONE
                mThermoHeatTempBlock.visibility = View.GONE
                lActions = arrayOf(getString(R.string.v2_ha_action_open), getString(R.string.v2_ha_action_close))
                val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.adapter = lAdapter as SpinnerAdapter
                mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                        if (position == ACTION_SHUTTER_ON_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                            mBrightnessBlock.visibility = View.VISIBLE
                        } else if (position == ACTION_SHUTTER_OFF_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
                hideAllHueControls()
            }
            "device_type.window_covering" -> {
                // Window coverings send only on or off, so no level bar is shown.
                mBrightnessLabelTextView.visibility = View.GONE
                mBrightnessBlock.visibility = View.GONE
                mTaiseiaModeBlock.visibility = View.GONE
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.GONE
                mThermoModeBlock.visibility = View.GONE
                mThermoCoolTempBlock.visibility = View.GONE
                mThermoHeatTempBlock.visibility = View.GONE
                lActions = arrayOf(getString(R.string.v2_ha_action_open), getString(R.string.v2_ha_action_close))
                val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.adapter = lAdapter as SpinnerAdapter
                mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                        if (position == ACTION_SHUTTER_ON_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                        } else if (position == ACTION_SHUTTER_OFF_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
                hideAllHueControls()
            }
            "device_type.hue" -> {
                mTaiseiaModeBlock.visibility = View.GONE
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.GONE
                mThermoModeBlock.visibility = View.GONE
                mThermoCoolTempBlock.visibility = View.GONE
                mThermoHeatTempBlock.visibility = View.GONE
                mBrightnessBlock.visibility = View.VISIBLE
                mBrightnessLabelTextView.visibility = View.VISIBLE
                // Hue lights get nine entries in ACTION_HUE_* order.
                lActions = arrayOf(getString(R.string.v2_ha_action_toggle), getString(R.string.v2_ha_action_switch_on), getString(R.string.v2_ha_action_switch_on_for), getString(R.string.v2_ha_action_switch_on_until), getString(R.string.v2_ha_action_switch_off), getString(R.string.v2_ha_action_blink_for), getString(R.string.v2_de_hue_color), getString(R.string.v2_de_hue_whites), getString(R.string.v2_de_hue_preset))
                val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.adapter = lAdapter as SpinnerAdapter
                mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                        if (position == ACTION_HUE_TOGGLE_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                            hideAllHueControls()
                        } else if (position == ACTION_HUE_SWITCH_ON_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.VISIBLE
                            // On the first on-type choice, the period spinner is refilled with the
                            // saved values. Later choices, or any after a picker touch, set
                            // brightness to 5, that is 50%.
                            if (mFirstTouch) {
                                mBrightnessSeekbar.progress = 5
                            } else {
                                mFirstTouch = true
                                setExtraSpinnerWithSwitchOnPeriods()
                            }
                            mTimePicker.visibility = View.GONE
                            hideAllHueControls()
                        } else if (position == ACTION_HUE_SWITCH_ON_FOR_INDEX) {
                            setExtraSpinnerWithSwitchOnPeriods()
                            mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                            mExtraAttruibuteText.visibility = View.GONE
                            mBrightnessBlock.visibility = View.VISIBLE
                            if (mFirstTouch) {
                                mBrightnessSeekbar.progress = 5
                            } else {
                                mFirstTouch = true
                                setExtraSpinnerWithSwitchOnPeriods()
                            }
                            mTimePicker.visibility = View.GONE
                            hideAllHueControls()
                        } else if (position == ACTION_HUE_SWITCH_ON_UNTIL_INDEX) {
                            setExtraSpinnerWithSwitchUntilPeriods()
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.VISIBLE
                            if (mFirstTouch) {
                                mBrightnessSeekbar.progress = 5
                            } else {
                                mFirstTouch = true
                                setExtraSpinnerWithSwitchOnPeriods()
                            }
                            mTimePicker.visibility = View.VISIBLE
                            hideAllHueControls()
                        } else if (position == ACTION_HUE_SWITCH_OFF_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                            hideAllHueControls()
                        } else if (position == ACTION_HUE_BLINK_FOR_INDEX) {
                            // Blink has no brightness; its period position indexes the blink
                            // numbers.
                            setExtraSpinnerWithSwitchOnPeriods()
                            mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                            mExtraAttruibuteText.visibility = View.GONE
                            mBrightnessBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                            hideAllHueControls()
                        } else if (position == ACTION_HUE_CONTROL_INDEX) {
                            // Shows only the colour picker, reset to the centre, so mLastColor 0
                            // means white until the user touches a colour.
                            showAllHueControls()
                            mColorPickerBlock.visibility = View.VISIBLE
                            mColorPresetBlock.visibility = View.GONE
                            mWhitesPickerBlock.visibility = View.GONE
                            mActualColorBlock.visibility = View.GONE

                            if (mFirstTouch) {
                                mBrightnessSeekbar.progress = 5
                            } else {
                                mFirstTouch = true
                                setExtraSpinnerWithSwitchOnPeriods()
                            }
                            mColorPickerView.selectCenter()
                            mColorPickerView.setSelectorDrawable(reDrawColorPickerSelector(0, 0) as Drawable?)
                            mLastColor = 0
                            mBrightnessBlock.visibility = View.VISIBLE
                            mTimePicker.visibility = View.GONE

                        } else if (position == ACTION_WHITES_CONTROL_INDEX) {
                            showAllHueControls()
                            mColorPickerBlock.visibility = View.GONE
                            mColorPresetBlock.visibility = View.GONE
                            mWhitesPickerBlock.visibility = View.VISIBLE
                            mActualColorBlock.visibility = View.GONE

                            if (mFirstTouch) {
                                mBrightnessSeekbar.progress = 5
                            } else {
                                mFirstTouch = true
                                setExtraSpinnerWithSwitchOnPeriods()
                            }
                            mWhitesPickerView.selectCenter()
                            mWhitesPickerView.setSelectorDrawable(reDrawColorPickerSelector(0, 0) as Drawable?)
                            mLastColor = 0
                            mBrightnessBlock.visibility = View.VISIBLE
                            mTimePicker.visibility = View.GONE

                        } else if (position == ACTION_PRESET_CONTROL_INDEX) {
                            // Shows only the presets; mLastColor is reset until a preset is
                            // clicked.
                            showAllHueControls()
                            mColorPickerBlock.visibility = View.GONE
                            mColorPresetBlock.visibility = View.VISIBLE
                            mWhitesPickerBlock.visibility = View.GONE
                            mActualColorBlock.visibility = View.GONE
                            if (mFirstTouch) {
                                mBrightnessSeekbar.progress = 5
                            } else {
                                mFirstTouch = true
                                setExtraSpinnerWithSwitchOnPeriods()
                            }
                            mLastColor = 0
                            mBrightnessBlock.visibility = View.VISIBLE
                            mTimePicker.visibility = View.GONE

                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
            }
            "device_type.taiseia_hvac" -> {
                // taiseia_hvac: on and off; the mode, setpoint and fan blocks appear under on.
                mBrightnessLabelTextView.visibility = View.GONE
                mBrightnessBlock.visibility = View.GONE
                mThermoModeBlock.visibility = View.GONE
                mThermoCoolTempBlock.visibility = View.GONE
                mThermoHeatTempBlock.visibility = View.GONE
                lActions = arrayOf(getString(R.string.v2_ha_action_switch_on), getString(R.string.v2_ha_action_switch_off))
                val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.adapter = lAdapter as SpinnerAdapter
                mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                        if (position == ACTION_TAISEIA_ON_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE

                            mTimePicker.visibility = View.GONE

                            mTaiseiaModeBlock.visibility = View.VISIBLE
                            mTaiseiaModeCool.isChecked = false
                            mTaiseiaModeDry.isChecked = false
                            mTaiseiaModeFan.isChecked = false
                            mTaiseiaModeAuto.isChecked = false
                            mTaiseiaModeHeat.isChecked = false
                            // Checks the button for the current mode directly, without running its
                            // click listener, so the fan and setpoint blocks keep their current
                            // visibility.
                            when (mTaiseiaCurMode) {
                                0 -> mTaiseiaModeCool.isChecked = true
                                1 -> mTaiseiaModeDry.isChecked = true
                                2 -> mTaiseiaModeFan.isChecked = true
                                3 -> mTaiseiaModeAuto.isChecked = true
                                4 -> mTaiseiaModeHeat.isChecked = true
                            }
                            // With no mode yet, defaults to setpoint progress 9, shown as 25
                            // degrees, and fan speed 1.
                            if (mTaiseiaCurMode == -1) {
                                mTaiseiaTempSeekbar.progress = 9
                                mTaiseiaFanSpeed = 1
                            }
                        } else if (position == ACTION_TAISEIA_OFF_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mTaiseiaModeBlock.visibility = View.GONE
                            mTaiseiaFanBlock.visibility = View.GONE
                            mTaiseiaTempBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                            // Off clears the mode so a later on starts from the defaults again.
                            mTaiseiaCurMode = -1
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
                hideAllHueControls()
            }
            "device_type.thermostat" -> {
                mBrightnessLabelTextView.visibility = View.GONE
                mBrightnessBlock.visibility = View.GONE
                mTaiseiaModeBlock.visibility = View.GONE
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.GONE
                // typeID 100 thermostats use a cool/heat list with their own setpoint bars instead
                // of the mode buttons.
                if (mDevice!!.getTypeID() == "100") {
                    mThermoModeBlock.visibility = View.GONE
                    mExtraAttributeSpinnerBlock.visibility = View.GONE
                    mThermoModeBlock.visibility = View.GONE
                    mThermoCoolTempBlock.visibility = View.GONE
                    mThermoHeatTempBlock.visibility = View.GONE
                    mTimePicker.visibility = View.GONE
                    mThermo15ModeCool.isChecked = false
                    mThermo15ModeHeat.isChecked = false
                    lActions = arrayOf(getString(R.string.v2_ha_thermostat_cool), getString(R.string.v2_ha_thermostat_heat))
                    val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                    lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                    mActionSpinner.adapter = lAdapter as SpinnerAdapter
                    mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                            // In this list, position 0 is cool and 1 is heat, reusing the on and
                            // off constants as positions.
                            if (position == ACTION_THERMO_ON_INDEX) {
                                mThermo15CoolTempBlock.visibility = View.VISIBLE
                                mThermo15HeatTempBlock.visibility = View.GONE
                                mThermo15CurMode = 0
                                mThermoModeCool.isChecked = true
                                mThermo15ModeHeat.isChecked = false

                                // Rebuilds the setpoint text from the current progress: Celsius
                                // cool shows progress plus 11 degrees.
                                if (GlobalInfo.sTempertureFormat == "F") {
                                    mThermo15CoolTempText.text = (mThermo15CoolTempSeekbar.progress
                                            + THERMOSTAT_LOWER_BOUND_F_COOL).toString() + resources.getString(R.string.v2_degree_f)
                                } else {
                                    mThermo15CoolTempText.text = (mThermo15CoolTempSeekbar.progress
                                            + 11).toString() + resources.getString(R.string.v2_degree_c)
                                }
                            } else if (position == ACTION_THERMO_OFF_INDEX) {
                                mThermo15CoolTempBlock.visibility = View.GONE
                                mThermo15HeatTempBlock.visibility = View.VISIBLE
                                mThermo15CurMode = 1
                                mThermoModeCool.isChecked = false
                                mThermoModeHeat.isChecked = true

                                if (GlobalInfo.sTempertureFormat == "F") {
                                    mThermo15HeatTempText.text = (mThermo15HeatTempSeekbar.progress
                                            + THERMOSTAT_LOWER_BOUND_F_HEAT).toString() + resources.getString(R.string.v2_degree_f)
                                } else {
                                    mThermo15HeatTempText.text = (mThermo15HeatTempSeekbar.progress
                                            + 9).toString() + resources.getString(R.string.v2_degree_c)
                                }
                            }
                        }

                        override fun onNothingSelected(parent: AdapterView<*>) {}
                    }
                    hideAllHueControls()
                } else {
                    // Standard thermostats: on shows the mode buttons, off hides every thermostat
                    // block.
                    lActions = arrayOf(getString(R.string.v2_de_status_on), getString(R.string.v2_de_status_off))
                    val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                    lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                    mActionSpinner.adapter = lAdapter as SpinnerAdapter
                    mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                            if (position == ACTION_THERMO_ON_INDEX) {
                                mExtraAttributeSpinnerBlock.visibility = View.GONE

                                mTimePicker.visibility = View.GONE

                                mThermoModeBlock.visibility = View.VISIBLE
                                mThermoModeAuto.isChecked = false
                                mThermoModeCool.isChecked = false
                                mThermoModeHeat.isChecked = false
                                mThermoModeAway.isChecked = false
                                // Clicks the remembered mode so its listener restores the setpoint
                                // blocks; -1 falls back to auto.
                                when (mThermoCurMode) {
                                    0 -> mThermoModeAuto.performClick()
                                    1 -> mThermoModeCool.performClick()
                                    2 -> mThermoModeHeat.performClick()
                                    3 -> mThermoModeAway.performClick()
                                    else -> mThermoModeAuto.performClick()
                                }
                            } else if (position == ACTION_THERMO_OFF_INDEX) {
                                mExtraAttributeSpinnerBlock.visibility = View.GONE
                                mThermoModeBlock.visibility = View.GONE
                                mThermoCoolTempBlock.visibility = View.GONE
                                mThermoHeatTempBlock.visibility = View.GONE
                                mTimePicker.visibility = View.GONE
                                mThermoCurMode = -1
                            }
                        }

                        override fun onNothingSelected(parent: AdapterView<*>) {}
                    }
                    // Uses the unit read when the fragment was created and starts both bars at
                    // their lowest setpoint.
                    if (mIsTemperatureF) {
                        mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                        mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                    } else {
                        mThermoCoolTempSeekbar.max = 21
                        mThermoHeatTempSeekbar.max = 21
                    }

                    mThermoCoolTempSeekbar.progress = 0
                    mThermoHeatTempSeekbar.progress = 0
                    hideAllHueControls()
                }
            }
            "device_type.radiator" -> {
                // Radiators: on shows only the heat bar.
                mBrightnessLabelTextView.visibility = View.GONE
                mBrightnessBlock.visibility = View.GONE
                mTaiseiaModeBlock.visibility = View.GONE
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.GONE
                mThermoModeBlock.visibility = View.GONE
                mThermoCoolTempBlock.visibility = View.GONE
                lActions = arrayOf(getString(R.string.v2_de_status_on), getString(R.string.v2_de_status_off))
                val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.adapter = lAdapter as SpinnerAdapter
                mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                        if (position == ACTION_THERMO_ON_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE

                            mTimePicker.visibility = View.GONE

                            mThermoHeatTempBlock.visibility = View.VISIBLE
                        } else if (position == ACTION_THERMO_OFF_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mThermoHeatTempBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }

                // 45 Fahrenheit steps or 50 half-degree Celsius steps.
                if (mIsTemperatureF) {
                    mThermoHeatTempSeekbar.max = RADIATOR_INTERVAL_F
                } else {
                    mThermoHeatTempSeekbar.max = 50
                }
                hideAllHueControls()
            }
            "device_type.vdp" -> {
                // Only VDP3 cameras on a flavor that supports IR alert get actions; otherwise the
                // method returns before the restore step.
                val vdpDevice = mDevice
                if (vdpDevice == null || !vdpDevice.isVDP3Cam()) {
                    return
                }

                val instance = FlavorFactory.getFlavorInstance()
                if (!instance.isSupportIRAlert()) {
                    return
                }

                // The listener does nothing; the builder compares the selected label.
                lActions = arrayOf(getString(R.string.v2_ha_action_ir_alert_on), getString(R.string.v2_ha_action_ir_alert_off))
                val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.adapter = lAdapter as SpinnerAdapter
                mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {}

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
            }
            "device_type.upic" -> {
                // Appliance names come from the device and are logged one by one.
                var lActionName: ArrayList<String> = mDevice!!.getUPICName()
                for (item in lActionName) {
                    LogUtils.e("acme.homeapp", "name = $item")
                }
                val lActionType = mDevice!!.getUPICType()

                val instance: FlavorBase = FlavorFactory.getFlavorInstance()
                // Blank names become the appliance label plus a 1-based number, so the third blank
                // entry shows number 3.
                if (!instance.isSecomUPIC()) {
                    for (i in lActionName.indices) {
                        if (lActionName[i].toString() == "") {
                            lActionName[i] = getString(R.string.v2_ha_upic_appliance) + " " + (i + 1)
                        }
                    }
                } else {
                    // Under isSecomUPIC, five fixed appliance labels replace the device's names.
                    lActionName = arrayListOf(
                        getString(R.string.v2_de_upic_tv),
                        getString(R.string.v2_de_upic_ac),
                        getString(R.string.v2_de_upic_audio),
                        getString(R.string.v2_de_upic_box),
                        getString(R.string.v2_de_upic_fan)
                    )
                }
                val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActionName)
                lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.adapter = lAdapter as SpinnerAdapter
                // Captured once, so the listener always compares against the saved appliance.
                val lActionIndex = mSceneAction.mActionResult.action
                mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                        // Each appliance choice reloads the button list for that appliance.
                        setExtraSpinnerWithUPICButtons(lActionType, lActionIndex)
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }

                hideAllHueControls()
                // Swaps the action title for the upic title and shows the button spinner with its
                // own title.
                mUPICText.visibility = View.VISIBLE
                mActionText.visibility = View.GONE
                mExtraAttributeSpinnerBlock.visibility = View.VISIBLE
                mExtraAttruibuteText.visibility = View.VISIBLE
                mBrightnessBlock.visibility = View.GONE
                mTimePicker.visibility = View.GONE

                mTaiseiaModeBlock.visibility = View.GONE
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.GONE
                mThermoModeBlock.visibility = View.GONE
                mThermoCoolTempBlock.visibility = View.GONE
                mThermoHeatTempBlock.visibility = View.GONE
            }
            "device_type.door_lock" -> {
                mBrightnessLabelTextView.visibility = View.GONE
                mBrightnessBlock.visibility = View.GONE
                mTaiseiaModeBlock.visibility = View.GONE
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.GONE
                mThermoModeBlock.visibility = View.GONE
                mThermoCoolTempBlock.visibility = View.GONE
                mThermoHeatTempBlock.visibility = View.GONE
                // Lock is position 0 and unlock 1; the builder sends them as sw=on and sw=off.
                lActions = arrayOf(getString(R.string.v2_ha_action_to_lock), getString(R.string.v2_ha_action_to_unlock))
                val lAdapter = ArrayAdapter<String>(context, R.layout.spinner_text, lActions)
                lAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
                mActionSpinner.adapter = lAdapter as SpinnerAdapter
                mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                        if (position == ACTION_DOOR_LOCK_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                        } else if (position == ACTION_DOOR_UNLOCK_INDEX) {
                            mExtraAttributeSpinnerBlock.visibility = View.GONE
                            mBrightnessBlock.visibility = View.GONE
                            mTimePicker.visibility = View.GONE
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
                hideAllHueControls()
            }

            else -> return
        }

        // Restores the saved action for the device type just filled.
        if (mSceneAction.mEmptyAction) {
            mActionSpinner.setSelection(0)
        } else {
            // Shutters and window coverings store open as the switch-on index.
            if (deviceType == "device_type.shutter") {
                val action = mSceneAction.mActionResult.action
                mActionSpinner.setSelection(if (action == ACTION_SWITCH_ON_INDEX) ACTION_SHUTTER_ON_INDEX else ACTION_SHUTTER_OFF_INDEX)
            } else if (deviceType == "device_type.window_covering") {
                val action = mSceneAction.mActionResult.action
                mActionSpinner.setSelection(if (action == ACTION_SWITCH_ON_INDEX) ACTION_SHUTTER_ON_INDEX else ACTION_SHUTTER_OFF_INDEX)
            } else if (deviceType == "device_type.taiseia_hvac") {
                // taiseia_hvac settings are restored only when the raw action contains saanet=.
                val lActionAcP = mSceneAction.mRawActionString.indexOf("saanet=", 0, true)
                if (lActionAcP >= 0) {
                    val lPower = mSceneAction.mTaiseiaPower

                    // Power "00" selects off; any other value selects on and restores the mode.
                    if (lPower == "00") {
                        mActionSpinner.setSelection(ACTION_TAISEIA_OFF_INDEX)
                    } else {

                        mActionSpinner.setSelection(ACTION_TAISEIA_ON_INDEX)
                        val lMode = mSceneAction.mTaiseiaMode
                        // Saved mode codes "00" to "04" select cool, dry, fan, auto and heat, each
                        // showing the fan buttons that mode allows.
                        when (lMode) {
                            "00" -> {
                                mTaiseiaCurMode = 0
                                mTaiseiaModeCool.isChecked = true
                                mTaiseiaTempBlock.visibility = View.VISIBLE

                                mTaiseiaFanBlock.visibility = View.VISIBLE


                                when (mSceneAction.mTaiseiaFanspeed) {
                                    "00" -> mTaiseiaFanAutoBtn.isChecked = true
                                    "01" -> mTaiseiaFanOneBtn.isChecked = true
                                    "02" -> mTaiseiaFanTwoBtn.isChecked = true
                                    "03" -> mTaiseiaFanThreeBtn.isChecked = true
                                    "04" -> mTaiseiaFanFourBtn.isChecked = true
                                    else -> mTaiseiaFanOneBtn.isChecked = true
                                }

                                // The setpoint is hex: "19" parses to 25, minus 16 gives progress
                                // 9, the inverse of the builder's progress plus 16 in hex.
                                mTaiseiaTempSeekbar.progress = Integer.parseInt(mSceneAction.mTaiseiaSetpoint, 16) - 16
                            }
                            "01" -> {
                                mTaiseiaCurMode = 1
                                mTaiseiaTempBlock.visibility = View.VISIBLE
                                mTaiseiaFanBlock.visibility = View.VISIBLE
                                // Dry mode hides the auto, three and four fan buttons, leaving
                                // speeds 1 and 2.
                                mTaiseiaFanAutoBtn.visibility = View.INVISIBLE
                                mTaiseiaModeDry.isChecked = true
                                mTaiseiaFanAutoBtn.visibility = View.INVISIBLE
                                mTaiseiaFanThreeBtn.visibility = View.INVISIBLE
                                mTaiseiaFanFourBtn.visibility = View.INVISIBLE
                                when (mSceneAction.mTaiseiaFanspeed) {
                                    "01" -> mTaiseiaFanOneBtn.isChecked = true
                                    "02" -> mTaiseiaFanTwoBtn.isChecked = true
                                    else -> mTaiseiaFanOneBtn.isChecked = true
                                }

                                mTaiseiaTempSeekbar.progress = Integer.parseInt(mSceneAction.mTaiseiaSetpoint, 16) - 16
                            }
                            "02" -> {
                                // Fan mode has no setpoint and no auto fan.
                                mTaiseiaCurMode = 2
                                mTaiseiaTempBlock.visibility = View.GONE
                                mTaiseiaFanBlock.visibility = View.VISIBLE
                                mTaiseiaFanAutoBtn.visibility = View.INVISIBLE
                                mTaiseiaModeFan.isChecked = true
                                mTaiseiaFanAutoBtn.visibility = View.INVISIBLE
                                when (mSceneAction.mTaiseiaFanspeed) {
                                    "01" -> mTaiseiaFanOneBtn.isChecked = true
                                    "02" -> mTaiseiaFanTwoBtn.isChecked = true
                                    "03" -> mTaiseiaFanThreeBtn.isChecked = true
                                    "04" -> mTaiseiaFanFourBtn.isChecked = true
                                    else -> mTaiseiaFanOneBtn.isChecked = true
                                }
                            }
                            "03" -> {
                                // Auto mode has no setpoint and allows fan speeds auto, 1 and 2.
                                mTaiseiaCurMode = 3
                                mTaiseiaTempBlock.visibility = View.GONE
                                mTaiseiaFanBlock.visibility = View.VISIBLE
                                mTaiseiaModeAuto.isChecked = true
                                mTaiseiaFanThreeBtn.visibility = View.INVISIBLE
                                mTaiseiaFanFourBtn.visibility = View.INVISIBLE
                                when (mSceneAction.mTaiseiaFanspeed) {
                                    "00" -> mTaiseiaFanAutoBtn.isChecked = true
                                    "01" -> mTaiseiaFanOneBtn.isChecked = true
                                    "02" -> mTaiseiaFanTwoBtn.isChecked = true
                                    else -> mTaiseiaFanOneBtn.isChecked = true
                                }
                            }
                            "04" -> {
                                mTaiseiaCurMode = 4
                                mTaiseiaTempBlock.visibility = View.VISIBLE
                                mTaiseiaFanBlock.visibility = View.VISIBLE
                                mTaiseiaModeHeat.isChecked = true

                                when (mSceneAction.mTaiseiaFanspeed) {
                                    "00" -> mTaiseiaFanAutoBtn.isChecked = true
                                    "01" -> mTaiseiaFanOneBtn.isChecked = true
                                    "02" -> mTaiseiaFanTwoBtn.isChecked = true
                                    "03" -> mTaiseiaFanThreeBtn.isChecked = true
                                    "04" -> mTaiseiaFanFourBtn.isChecked = true
                                    else -> mTaiseiaFanOneBtn.isChecked = true
                                }
                                mTaiseiaTempSeekbar.progress = Integer.parseInt(mSceneAction.mTaiseiaSetpoint, 16) - 16
                            }
                        }
                    }
                }
            } else if (deviceType == "device_type.thermostat") {
                // Restores only when the raw action contains tmst=, and only for the device the
                // action was saved for.
                val lActionTmstP = mSceneAction.mRawActionString.indexOf("tmst=", 0, true)
                if (lActionTmstP >= 0) {

                    // Selecting a different device in the same list leaves the defaults, because
                    // area and zone must both match.
                    if (mSceneAction.mArea == mDevice!!.getArea() && mSceneAction.mZone == mDevice!!.getZone()) {
                        if (!mSceneAction.mThermoPower) {
                            mActionSpinner.setSelection(ACTION_THERMO_OFF_INDEX)
                        } else {
                            val `val` = mDevice!!.getTypeID()
                            val ret = `val` == "100"
                            // typeID 100: saved mode "3" selects the cool entry at position 0, "4"
                            // the heat entry at position 1.
                            if (ret) {
                                when (mSceneAction.mThermoMode) {
                                    "3" -> {
                                        // This list's first position is cool, the second heat.
                                        mActionSpinner.setSelection(ACTION_THERMO_ON_INDEX)
                                        mThermo15CurMode = 0
                                        mThermo15CoolTempBlock.visibility = View.VISIBLE
                                        if (mIsTemperatureF) {
                                            mThermo15CoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                            mThermo15CoolTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp) - THERMOSTAT_LOWER_BOUND_F_COOL
                                        } else {
                                            mThermo15CoolTempSeekbar.max = 21
                                            // Celsius cool: "2400" / 100 - 11 = 13.
                                            mThermo15CoolTempSeekbar.progress = Integer.parseInt(mSceneAction.mThermoCoolTemp) / 100 - 11
                                        }
                                    }
                                    "4" -> {
                                        mActionSpinner.setSelection(ACTION_THERMO_OFF_INDEX)
                                        mThermo15CurMode = 1
                                        mThermo15HeatTempBlock.visibility = View.VISIBLE
                                        if (mIsTemperatureF) {
                                            mThermo15HeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                            mThermo15HeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                        } else {
                                            mThermo15HeatTempSeekbar.max = 21
                                            mThermo15HeatTempSeekbar.progress = Integer.parseInt(mSceneAction.mThermoHeatTemp) / 100 - 9
                                        }
                                    }
                                }

                            } else {
                                // Other thermostats always select on here, then restore mode, bars
                                // and texts.
                                mActionSpinner.setSelection(ACTION_THERMO_ON_INDEX)
                                when (mSceneAction.mThermoMode) {
                                    "1" -> {
                                        mThermoCurMode = 0
                                        mThermoModeAuto.isChecked = true
                                        mThermoCoolTempBlock.visibility = View.VISIBLE
                                        mThermoHeatTempBlock.visibility = View.VISIBLE
                                        if (mIsTemperatureF) {
                                            mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                            mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                            mThermoCoolTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp) - THERMOSTAT_LOWER_BOUND_F_COOL
                                            mThermoHeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                            // In Fahrenheit the text is the converted saved value
                                            // itself.
                                            mThermoCoolTempText.text = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp).toString() + resources.getString(R.string.v2_degree_f)
                                            mThermoHeatTempText.text = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp).toString() + resources.getString(R.string.v2_degree_f)
                                        } else {
                                            mThermoCoolTempSeekbar.max = 21
                                            mThermoHeatTempSeekbar.max = 21
                                            // Cool and heat use offsets 11 and 9, matching the
                                            // builder's progress plus 11 or 9, times 100.
                                            mThermoCoolTempSeekbar.progress = Integer.parseInt(mSceneAction.mThermoCoolTemp) / 100 - 11
                                            mThermoHeatTempSeekbar.progress = Integer.parseInt(mSceneAction.mThermoHeatTemp) / 100 - 9
                                            mThermoCoolTempText.text = (mThermoCoolTempSeekbar.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
                                            mThermoHeatTempText.text = (mThermoHeatTempSeekbar.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
                                        }
                                    }
                                    "3" -> {
                                        mThermoCurMode = 1
                                        mThermoModeCool.isChecked = true
                                        mThermoCoolTempBlock.visibility = View.VISIBLE
                                        if (mIsTemperatureF) {
                                            mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                            mThermoCoolTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp) - THERMOSTAT_LOWER_BOUND_F_COOL
                                            mThermoCoolTempText.text = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp).toString() + resources.getString(R.string.v2_degree_f)
                                        } else {
                                            mThermoCoolTempSeekbar.max = 21
                                            mThermoCoolTempSeekbar.progress = Integer.parseInt(mSceneAction.mThermoCoolTemp) / 100 - 11
                                            mThermoCoolTempText.text = (mThermoCoolTempSeekbar.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
                                        }
                                    }
                                    "4" -> {
                                        mThermoCurMode = 2
                                        mThermoModeHeat.isChecked = true
                                        mThermoHeatTempBlock.visibility = View.VISIBLE
                                        if (mIsTemperatureF) {
                                            mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                            mThermoHeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                            mThermoHeatTempText.text = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp).toString() + resources.getString(R.string.v2_degree_f)
                                        } else {
                                            mThermoHeatTempSeekbar.max = 21
                                            mThermoHeatTempSeekbar.progress = Integer.parseInt(mSceneAction.mThermoHeatTemp) / 100 - 9
                                            mThermoHeatTempText.text = (mThermoHeatTempSeekbar.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
                                        }
                                    }
                                    "240" -> {
                                        mThermoCurMode = 3
                                        mThermoModeAway.isChecked = true
                                        mThermoCoolTempBlock.visibility = View.VISIBLE
                                        mThermoHeatTempBlock.visibility = View.VISIBLE
                                        if (mIsTemperatureF) {
                                            mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                            mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                                            mThermoCoolTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp) - THERMOSTAT_LOWER_BOUND_F_COOL
                                            mThermoHeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - THERMOSTAT_LOWER_BOUND_F_HEAT
                                            mThermoCoolTempText.text = ThermostatController.converCtoF(mSceneAction.mThermoCoolTemp).toString() + resources.getString(R.string.v2_degree_f)
                                            mThermoHeatTempText.text = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp).toString() + resources.getString(R.string.v2_degree_f)
                                        } else {
                                            mThermoCoolTempSeekbar.max = 21
                                            mThermoHeatTempSeekbar.max = 21
                                            mThermoCoolTempSeekbar.progress = Integer.parseInt(mSceneAction.mThermoCoolTemp) / 100 - 11
                                            mThermoHeatTempSeekbar.progress = Integer.parseInt(mSceneAction.mThermoHeatTemp) / 100 - 9
                                            mThermoCoolTempText.text = (mThermoCoolTempSeekbar.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
                                            mThermoHeatTempText.text = (mThermoHeatTempSeekbar.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (deviceType == "device_type.radiator") {
                // Radiators restore under the same tmst= and area/zone conditions.
                val lActionTmstP = mSceneAction.mRawActionString.indexOf("tmst=", 0, true)
                if (lActionTmstP >= 0) {
                    if (mSceneAction.mArea == mDevice!!.getArea() && mSceneAction.mZone == mDevice!!.getZone()) {
                        if (!mSceneAction.mThermoPower) {
                            mActionSpinner.setSelection(ACTION_THERMO_OFF_INDEX)
                        } else {
                            mActionSpinner.setSelection(ACTION_THERMO_ON_INDEX)
                            mThermoHeatTempBlock.visibility = View.VISIBLE
                            if (mIsTemperatureF) {
                                mThermoHeatTempSeekbar.max = RADIATOR_INTERVAL_F
                                // Fahrenheit: converted value minus the radiator lower bound.
                                mThermoHeatTempSeekbar.progress = ThermostatController.converCtoF(mSceneAction.mThermoHeatTemp) - RADIATOR_LOWER_BOUND_F
                            } else {
                                mThermoHeatTempSeekbar.max = 50
                                // Celsius: "2000" becomes (2000 - 500) / 50 = 30.
                                mThermoHeatTempSeekbar.progress = ((java.lang.Float.parseFloat(mSceneAction.mThermoHeatTemp) - 500) / 50).toInt()
                            }
                        }
                    }
                }
            } else {
                // Every other type restores the saved position, clamped to 0 when the list is
                // shorter.
                val lActionIndex = mSceneAction.mActionResult.action
                // default
                val adapter = mActionSpinner.adapter
                mActionSpinner.setSelection(if (lActionIndex >= adapter.count) 0 else lActionIndex)
            }
        }
    }


    // --------------------------------------------------
    // basic fun
    // --------------------------------------------------

    private fun setGroupSpinnerWithGroupsList() {
        // Chooses the GroupsCenter list by comparing the selected label with the same six strings
        // initGroupTypeSpinner shows, so both arrays must keep the same labels.
        var groupList:ArrayList<Group> = ArrayList<Group>()

        val selectedItem = mGroupTypeSpinner.selectedItem

        val groupTypeArray:Array<String> = arrayOf(
            getString(R.string.v2_filter_switch),
            getString(R.string.v2_de_type_dimmer),
            getString(R.string.v2_de_type_hue),
            getString(R.string.v2_de_type_shutter),
            getString(R.string.v2_de_type_radiator),
            getString(R.string.v2_de_type_thermostat))

        if (selectedItem == groupTypeArray[0]) {
            groupList = GroupsCenter.getInstace().switchList
        }
        else if (selectedItem == groupTypeArray[1]) {
            groupList = GroupsCenter.getInstace().dimmerList
        }
        else if (selectedItem == groupTypeArray[2]) {
            groupList = GroupsCenter.getInstace().hueList
        }
        else if (selectedItem == groupTypeArray[3]) {
            groupList = GroupsCenter.getInstace().shutterList
        }
        else if (selectedItem == groupTypeArray[4]) {
            groupList = GroupsCenter.getInstace().radiatorList
        }
        else if (selectedItem == groupTypeArray[5]) {
            groupList = GroupsCenter.getInstace().thermostaList
        }

        // Clears the shown list before choosing; the block hiding below then removes the previous
        // device, group and action controls.
        mCurrentShownGroupList.clear()

        arrayOf(mDeviceSpinnerBlock, mGroupSpinnerBlock, mActionSpinnerBlock, mExtraAttributeSpinnerBlock,
            mHueBlock, mSaturationBlock, mBrightnessBlock, mAlarmSpinnerBlock)
            .forEach { it.visibility = View.GONE }

        // Shows the group spinner only when the type has groups.
        if (groupList.isNotEmpty()) {
            mCurrentShownGroupList = groupList
            mGroupSpinnerBlock.visibility = View.VISIBLE
            // The adapter gets both the names and the groups themselves.
            val listString = mCurrentShownGroupList.toGroupNameList()
            val adapter = GroupListSpinnerAdapter(context, R.layout.group_list_row_action_spinner, listString)
            adapter.setDropDownViewResource(R.layout.group_list_row_action_spinner)
            adapter.setGroups(mCurrentShownGroupList)
            mGroupSpinner.adapter = adapter
            mGroupSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Selecting a group stores it and rebuilds the action list for its type.
                    mGroup = mCurrentShownGroupList[position]
                    LogUtils.d("demo.app", "[EditActionFragment][setGroupSpinnerWithGroupsList] onItemSelected group = $mGroup")
                    setActionSpinnerWithGroupType(mGroup!!.mType)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            })
            // Restores the saved group by ID through findGroupIndex.
            if (!mSceneAction.mEmptyAction) {
                mGroupSpinner.setSelection(mCurrentShownGroupList.findGroupIndex(mSceneAction.mActionResult.mGroupID))
            } else {
                mGroupSpinner.setSelection(0)
            }
        }
    }

    private fun setDeviceSpinnerWithDevicesList() {
        // No area lists a device yet (the area spinner is empty): there is no device to pick.
        val area = (mAreaSpinner.selectedItem as String?)?.toAreaValue() ?: return
        // Collects the devices that suit the current action type before filtering by area.
        val allDevices: ArrayList<Device> = ArrayList()
        // Collect the devices that can be used with the selected action type
        when (mActionTypeSpinner.selectedItem) {
            DEVICE_ACTION -> {
                for (device in DevicesCenter.getInstace().getDevices()) {
                    // && binds tighter than ||, so dio52_do counts only when its mode is not "3",
                    // and vdp only when isVDP3Cam is true.
                    if (device.getType() == "device_type.power_switch_sensor"
                            || device.getType() == "device_type.power_switch_meter"
                            || device.getType() == "device_type.dimmer"
                            || device.getType() == "device_type.dimmer_meter"
                            || device.getType() == "device_type.shutter"
                            || device.getType() == "device_type.window_covering"
                            || device.getType() == "device_type.upic"
                            || device.getType() == "device_type.hue"
                            || device.getType() == "device_type.door_lock"
                            || device.getType() == "device_type.dido50"
                            || device.getType() == "device_type.dio52_do" && device.getDIO52Mode() != "3"
                            || device.getType() == "device_type.taiseia_hvac"
                            || device.getType() == "device_type.thermostat"
                            || device.getType() == "device_type.radiator"
                            || device.getType() == "device_type.vcm"
                            || device.getType() == "device_type.vdp"
                            && device.isVDP3Cam()) {
                        allDevices.add(device)
                    }
                }
            }
            // Alarm-capable devices; the two AQS types are included whatever their type string.
            ALARM -> {
                for (device in DevicesCenter.getInstace().getDevices()) {
                    if (device.getType() == "device_type.thermostat"
                            || device.getType() == "device_type.radiator"
                            || device.getType() == "device_type.temperature_sensor"
                            || device.getType() == "device_type.room_sensor"
                            || device.getType() == "device_type.power_switch_meter"
                            || device.getType() == "device_type.dimmer_meter"
                            || device.getType() == "device_type.power_meter"
                            || device.getType() == "device_type.taiseia_hvac"
                            || device.getType() == "device_type.lmht"
                            || device.getAQSType() == Device.AQSType.AQS_1_ZW
                            || device.getAQSType() == Device.AQSType.AQS_3_ZW) {
                        allDevices.add(device)
                    }
                }
            }
            REQUEST_VIDEO -> {
                for (device in DevicesCenter.getInstace().getDevices()) {
                    // Video requests go to IP cameras and vdp devices.
                    if (device.getType() == "device_type.ipcam" || device.getType() == "device_type.vdp") {
                        allDevices.add(device)
                    }
                }
            }
            REQUEST_IMAGE, REQUEST_IMAGE_NO_FLASH -> {
                for (device in DevicesCenter.getInstace().getDevices()) {
                    // Image requests go to the three camera types.
                    if (device.getType() == "device_type.ir_camera" || device.getType() == "device_type.ir_camcoder" || device.getType() == "device_type.out_view") {
                        allDevices.add(device)
                    }
                }
            }
            else -> {}
        }
        // Clears the list and hides the device, group, action, extra, hue, saturation, brightness
        // and alarm blocks before rebuilding.
        mCurrentShownDeviceList.clear()
        val views = arrayOf(mDeviceSpinnerBlock, mGroupSpinnerBlock,
                mActionSpinnerBlock, mExtraAttributeSpinnerBlock,
                mHueBlock, mSaturationBlock, mBrightnessBlock, mAlarmSpinnerBlock)
        for (v in views) {
            v.visibility = View.GONE
        }
        if (allDevices.isNotEmpty()) {
            mCurrentShownDeviceList = ArrayList()
            for (device in allDevices) {
                // Area is compared as text with each device's area.
                if (device.getArea() == area.toString()) {
                    mCurrentShownDeviceList.add(device)
                }
            }
            // The device spinner is shown only when the area has a matching device.
            if (mCurrentShownDeviceList.isNotEmpty()) {
                mDeviceSpinnerBlock.visibility = View.VISIBLE
                val deviceAdapter = DeviceListSpinnerAdapter(context, R.layout.device_list_row_action_spinner,
                        mCurrentShownDeviceList.toAreaZoneDescriptionList())
                deviceAdapter.setDropDownViewResource(R.layout.device_list_row_action_spinner)
                deviceAdapter.setDevices(mCurrentShownDeviceList)
                mDeviceSpinner.adapter = deviceAdapter
                mDeviceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                        // The chosen device drives the next step by action type: DEVICE_ACTION
                        // fills actions and ALARM fills alarm choices; request types need nothing
                        // more.
                        mDevice = mCurrentShownDeviceList[i]
                        LogUtils.d("climax.4secure", "[EditActionFragment][setDeviceSpinnerWithDevicesList] " + "onItemSelected device = " + mDevice)
                        if (mActionTypeSpinner.selectedItem == DEVICE_ACTION) {
                            setActionSpinnerWithDeviceType(mDevice!!.getType())
                        }else if(mActionTypeSpinner.selectedItem == ALARM){
                            setAlarmSpinner(mDevice!!.getType())
                        }
                    }

                    override fun onNothingSelected(adapterView: AdapterView<*>) {

                    }
                }
                // Restores the saved device by area and zone through findDeviceIndex.
                if (!mSceneAction.getMEmptyAction()) {
                    mDeviceSpinner.setSelection(mCurrentShownDeviceList.findDeviceIndex(
                            mSceneAction.getMActionResult().area,
                            mSceneAction.getMActionResult().zone))
                } else {
                    mDeviceSpinner.setSelection(0)
                }
            }
        }
    }

    /**
     * Maps a stored period to its extra spinner position, the inverse of the builders' position
     * table: ":30" gives 3, "10" gives 15, and anything unknown gives 0.
     */
    private fun getSwitchOnTimeIndex(timeInitial: String): Int {
        var time = timeInitial
        when (time) {
            ":5" -> time = "0"
            ":10" -> time = "1"
            ":20" -> time = "2"
            ":30" -> time = "3"
            ":40" -> time = "4"
            ":50" -> time = "5"
            ":60" -> time = "6"
            ":70" -> time = "7"
            ":80" -> time = "8"
            ":90" -> time = "9"
            ":100" -> time = "10"
            "2" -> time = "11"
            "3" -> time = "12"
            "4" -> time = "13"
            "5" -> time = "14"
            "10" -> time = "15"
            "15" -> time = "16"
            "20" -> time = "17"
            "25" -> time = "18"
            "30" -> time = "19"
            else -> time = "0"
        }
        return java.lang.Integer.parseInt(time)
    }

    /**
     * Returns the index of the value in blink_periods_numbs, or -1 when absent; a non-numeric
     * value makes toInt throw.
     */
    private fun getBinkForTime(time: String): Int {
        val intArray: kotlin.IntArray = resources.getIntArray(R.array.blink_periods_numbs)
        return intArray.indexOf(time.toInt())
    }

    /**
     * Finds the until-period entry whose text without colons equals the receiver, so "0730"
     * matches "07:30"; 0 when none matches.
     */
    private fun String.toSwitchOnUntilTimeIndex(): Int {
        val timeArray = resources.getStringArray(R.array.internal_action_switch_until_periods)
        return timeArray.indices.firstOrNull { this == timeArray[it].replace(":", "") }
                ?: 0
    }

    // Builds the action command string from the selected action type and the chosen
    // device, group, alarm or scene; returns null when nothing valid is selected.
    private fun produceActionString(): String? {
        // Stays null, and is returned as null, when the selected type lacks a valid device, group
        // or scene.
        var action: String? = null
        val selectedItem = mActionTypeSpinner.getSelectedItem()
        if (selectedItem == MODE_CHANGE) {
            // For area 2 and the away entry this gives a=2&m=1.
            action = "a=" + getAreaFromSpinnerSelectedItem() + "&" +
                    "m=" + mModeSpinner.getSelectedItemPosition().toString()
        } else if (selectedItem == REQUEST_VIDEO) {
            // Logs and returns null for a missing or stale device position.
            if (mCurrentShownDeviceList.size <= mDeviceSpinner.getSelectedItemPosition()) {
                LogUtils.e("climax.4secure", "[EditActionFragment][produceActionString] REQUEST_VIDEO error")
            } else if (mDeviceSpinner.getSelectedItemPosition() == -1) {
                LogUtils.e("climax.4secure", "[EditActionFragment][produceActionString] REQUEST_VIDEO error")
            } else {
                val device = mCurrentShownDeviceList.get(mDeviceSpinner.getSelectedItemPosition())
                // Example: a=1&z=5&req=vid.
                action = "a=" + getAreaFromSpinnerSelectedItem() + "&" +
                        "z=" + device.zone + "&" + "req=vid"
            }
        } else if (selectedItem == REQUEST_VIDEO_ALL) {
            action = "a=" + getAreaFromSpinnerSelectedItem() + "&" +
                    "req=vid_all"
        } else if (selectedItem == REQUEST_IMAGE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.getSelectedItemPosition() &&
                    mDeviceSpinner.getSelectedItemPosition() != -1
            ) {
                val device = mCurrentShownDeviceList.get(mDeviceSpinner.getSelectedItemPosition())
                action = "a=" + getAreaFromSpinnerSelectedItem() + "&" +
                        "z=" + device.zone + "&" + "req=img"
            }
        } else if (selectedItem == REQUEST_IMAGE_ALL) {
            action = "a=" + getAreaFromSpinnerSelectedItem() + "&" +
                    "req=img_all"
        } else if (selectedItem == REQUEST_IMAGE_NO_FLASH) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.getSelectedItemPosition() &&
                    mDeviceSpinner.getSelectedItemPosition() != -1
            ) {
                val device = mCurrentShownDeviceList.get(mDeviceSpinner.getSelectedItemPosition())
                action = "a=" + getAreaFromSpinnerSelectedItem() + "&" +
                        "z=" + device.zone + "&" +
                        "req=img_nf"
            }
        } else if (selectedItem == REQUEST_IMAGE_ALL_NO_FLASH) {
            action = "a=" + getAreaFromSpinnerSelectedItem() + "&" +
                    "req=img_all_nf"
        } else if (selectedItem == APPLY_SCENE) {
            // Looks up the scene by its displayed name, so with duplicate names the first scene in
            // the list is used.
            val scene: Scene? = ScenesCenter.getInstace().scenes.find { s -> s.mName == mSceneSpinner.getSelectedItem() }
            if (scene != null) {
                // Scene triggers always carry area 1.
                action = "a=" + "1" +
                        "&" +
                        "trigger=" + "USR" + scene.mNo.toOneDigitSceneNumber()
            }
        } else if (selectedItem == DEVICE_ACTION) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.getSelectedItemPosition() &&
                    mDeviceSpinner.getSelectedItemPosition() != -1
            ) {
                val device = mCurrentShownDeviceList.get(mDeviceSpinner.getSelectedItemPosition())
                val areaNum = getAreaFromSpinnerSelectedItem()
                val zone = device.zone
                // actionSelectedByType returns "" for unknown types, leaving only the area and
                // zone.
                val deviceActionString = actionSelectedByType(device.type)
                // Brightness percent is progress times 10.
                val brightnessLevel = mBrightnessSeekbar.getProgress() * 10

                if (device.type == "device_type.hue") {
                    val actionIndex = mActionSpinner.getSelectedItemPosition()
                    // Colour entries send two commands split by ;: area 1, zone 3, progress 6 and
                    // hue 169, saturation 254 give a=1&z=3&sw=60;a=1&z=3&hue=169,254.
                    if (actionIndex == ACTION_HUE_CONTROL_INDEX || actionIndex == ACTION_WHITES_CONTROL_INDEX ||
                            actionIndex == ACTION_PRESET_CONTROL_INDEX
                    ) {
                        action = "a=" + areaNum + "&" + "z=" + zone + "&" + "sw=" + brightnessLevel + ";" +
                                "a=" + areaNum + "&" + "z=" + zone + deviceActionString
                    } else {
                        action = "a=" + areaNum + "&" + "z=" + zone + deviceActionString
                    }
                } else {
                    action = "a=" + areaNum + "&" + "z=" + zone + deviceActionString
                }
            }
        } else if (selectedItem == GROUP_ACTION) {
            if (mCurrentShownGroupList.size > mGroupSpinner.getSelectedItemPosition() &&
                    mGroupSpinner.getSelectedItemPosition() != -1
            ) {
                val group = mCurrentShownGroupList.get(mGroupSpinner.getSelectedItemPosition())
                val groupId = group.mId
                val groupActionString = actionSelectedByGroupType(group.mType)
                val brightnessLevel = mBrightnessSeekbar.getProgress() * 10

                if (group.mType == "hue") {
                    val actionIndex = mActionSpinner.getSelectedItemPosition()
                    if (actionIndex == ACTION_HUE_CONTROL_INDEX || actionIndex == ACTION_WHITES_CONTROL_INDEX ||
                            actionIndex == ACTION_PRESET_CONTROL_INDEX
                    ) {
                        // Groups address by tag and use the same two-command form for colour
                        // entries.
                        action = "tag=" + groupId + "&" + "sw=" + brightnessLevel + ";" +
                                "tag=" + groupId + groupActionString
                    } else {
                        action = "tag=" + groupId + groupActionString
                    }
                } else {
                    action = "tag=" + groupId + groupActionString
                }
            }
        } else if (selectedItem == ALARM) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.getSelectedItemPosition() &&
                    mDeviceSpinner.getSelectedItemPosition() != -1
            ) {
                val areaNum = getAreaFromSpinnerSelectedItem()
                val device = mCurrentShownDeviceList.get(mDeviceSpinner.getSelectedItemPosition())
                val zone = device.zone
                // Maps the selected label back to its code; the else branch covers the last
                // humidity label and any unknown label, which give HML.
                action = "a=" + areaNum + "&" +
                        "z=" + zone + "&" + "trigger=" +
                        when (mAlarmSpinner.getSelectedItem()) {
                            getString(R.string.v2_cid_1170) -> "PCH"
                            getString(R.string.v2_cid_1158), getString(R.string.v2_cid_1173) -> "TSH"
                            getString(R.string.v2_cid_1159), getString(R.string.v2_cid_1174) -> "TSL"
                            getString(R.string.v2_cid_1171) -> "HMH"
                            else -> {
                                "HML"
                            }
                        }
            }
        }
        return action
    }

    // Builds the action command string for the selected group type.
    private fun actionSelectedByGroupType(groupType: String): String {
        // Returns "" for an unknown type or a position no branch handles.
        var retCommand: String = ""

        if (groupType == "switch") {

            // Switch groups mirror the switch device commands.
            if (ACTION_TOGGLE_INDEX == mActionSpinner.selectedItemPosition) {
                retCommand = "&sw=toggle"
            }
            else if (ACTION_SWITCH_ON_INDEX == mActionSpinner.selectedItemPosition) {
                retCommand = "&sw=on"
            }
            else if (ACTION_SWITCH_ON_FOR_INDEX == mActionSpinner.selectedItemPosition) {
                // Positions 0 to 10 send colon-prefixed periods, 11 to 19 plain numbers, the
                // inverse of getSwitchOnTimeIndex.
                when(mExtraAttributeSpinner.selectedItemPosition){

                    0 -> retCommand = "&sw=on&pd=:5"
                    1 -> retCommand = "&sw=on&pd=:10"
                    2 -> retCommand = "&sw=on&pd=:20"
                    3 -> retCommand = "&sw=on&pd=:30"
                    4 -> retCommand = "&sw=on&pd=:40"
                    5 -> retCommand = "&sw=on&pd=:50"
                    6 -> retCommand = "&sw=on&pd=:60"
                    7 -> retCommand = "&sw=on&pd=:70"
                    8 -> retCommand = "&sw=on&pd=:80"
                    9 -> retCommand = "&sw=on&pd=:90"
                    10 -> retCommand = "&sw=on&pd=:100"

                    11 -> {
                        retCommand = "&sw=on&pd=2"
                    }
                    12 -> {
                        retCommand = "&sw=on&pd=3"
                    }
                    13 -> {
                        retCommand = "&sw=on&pd=4"
                    }
                    14 -> {
                        retCommand = "&sw=on&pd=5"
                    }
                    15 -> {
                        retCommand = "&sw=on&pd=10"
                    }
                    16 -> {
                        retCommand = "&sw=on&pd=15"
                    }
                    17 -> {
                        retCommand = "&sw=on&pd=20"
                    }
                    18 -> {
                        retCommand = "&sw=on&pd=25"
                    }
                    19 -> {
                        retCommand = "&sw=on&pd=30"
                    }
                }
            }
            else if (ACTION_SWITCH_ON_UNTIL_INDEX == mActionSpinner.selectedItemPosition) {
                var switchOptional1: Array<String> = resources.getStringArray(R.array.internal_action_switch_until_periods)

                // timeFix pads to two digits, so 7:05 becomes ut=0705.
                var switchOptionalValue1 = "&ut=" + timeFix(mTimePicker.hour) + timeFix(mTimePicker.minute)

                retCommand = "&sw=on$switchOptionalValue1"
            }
            else if (ACTION_SWITCH_OFF_INDEX == mActionSpinner.selectedItemPosition) {
                retCommand = "&sw=off"
            }
        }
        else if (groupType == "dimmer") {

            var brightness: Int = mBrightnessSeekbar.progress * 10
            // Indexes the shown group list with the group spinner position, so a valid group must
            // be selected.
            var dgroup: Group = mCurrentShownGroupList.get(mGroupSpinner.selectedItemPosition)

            if (ACTION_TOGGLE_INDEX == mActionSpinner.selectedItemPosition) {
                // Dimmer commands are repeated after ;tag= with the group ID, with an extra hue
                // parameter appended to the repeat.
                retCommand = "&sw=toggle;tag=" + dgroup.mId + "&hue=ctemp,370"
            }
            else if (ACTION_SWITCH_ON_INDEX == mActionSpinner.selectedItemPosition) {
                retCommand = "&sw=$brightness;tag=" + dgroup.mId + "&sw=$brightness" + "&hue=ctemp,370"
            }
            else if (ACTION_SWITCH_ON_FOR_INDEX == mActionSpinner.selectedItemPosition) {
                when(mExtraAttributeSpinner.selectedItemPosition){

                    0 -> retCommand = "&sw=$brightness&pd=:5;tag=" + dgroup.mId + "&sw=$brightness&pd=:5" + "&hue=ctemp,370"
                    1 -> retCommand = "&sw=$brightness&pd=:10;tag=" + dgroup.mId + "&sw=$brightness&pd=:10" + "&hue=ctemp,370"
                    2 -> retCommand = "&sw=$brightness&pd=:20;tag=" + dgroup.mId + "&sw=$brightness&pd=:20" + "&hue=ctemp,370"
                    3 -> retCommand = "&sw=$brightness&pd=:30;tag=" + dgroup.mId + "&sw=$brightness&pd=:30" + "&hue=ctemp,370"
                    4 -> retCommand = "&sw=$brightness&pd=:40;tag=" + dgroup.mId + "&sw=$brightness&pd=:40" + "&hue=ctemp,370"
                    5 -> retCommand = "&sw=$brightness&pd=:50;tag=" + dgroup.mId + "&sw=$brightness&pd=:50" + "&hue=ctemp,370"
                    6 -> retCommand = "&sw=$brightness&pd=:60;tag=" + dgroup.mId + "&sw=$brightness&pd=:60" + "&hue=ctemp,370"
                    7 -> retCommand = "&sw=$brightness&pd=:70;tag=" + dgroup.mId + "&sw=$brightness&pd=:70" + "&hue=ctemp,370"
                    8 -> retCommand = "&sw=$brightness&pd=:80;tag=" + dgroup.mId + "&sw=$brightness&pd=:80" + "&hue=ctemp,370"
                    9 -> retCommand = "&sw=$brightness&pd=:90;tag=" + dgroup.mId + "&sw=$brightness&pd=:90" + "&hue=ctemp,370"
                    10 -> retCommand = "&sw=$brightness&pd=:100;tag=" + dgroup.mId + "&sw=$brightness&pd=:100" + "&hue=ctemp,370"

                    11 -> retCommand = "&sw=$brightness&pd=2;tag=" + dgroup.mId + "&sw=$brightness&pd=2" + "&hue=ctemp,370"

                    12 -> retCommand = "&sw=$brightness&pd=3;tag=" + dgroup.mId + "&sw=$brightness&pd=3" + "&hue=ctemp,370"

                    13 -> retCommand = "&sw=$brightness&pd=4;tag=" + dgroup.mId + "&sw=$brightness&pd=4" + "&hue=ctemp,370"

                    14 -> retCommand = "&sw=$brightness&pd=5;tag=" + dgroup.mId + "&sw=$brightness&pd=5" + "&hue=ctemp,370"

                    15 -> retCommand = "&sw=$brightness&pd=10;tag=" + dgroup.mId + "&sw=$brightness&pd=10" + "&hue=ctemp,370"

                    16 -> retCommand = "&sw=$brightness&pd=15;tag=" + dgroup.mId + "&sw=$brightness&pd=15" + "&hue=ctemp,370"

                    17 -> retCommand = "&sw=$brightness&pd=20;tag=" + dgroup.mId + "&sw=$brightness&pd=20" + "&hue=ctemp,370"

                    18 -> retCommand = "&sw=$brightness&pd=25;tag=" + dgroup.mId + "&sw=$brightness&pd=25" + "&hue=ctemp,370"

                    19 -> retCommand = "&sw=$brightness&pd=30;tag=" + dgroup.mId + "&sw=$brightness&pd=30" + "&hue=ctemp,370"
                }
            }
            else if (ACTION_SWITCH_ON_UNTIL_INDEX == mActionSpinner.selectedItemPosition) {
                var switchOptional1: Array<String> = resources.getStringArray(R.array.internal_action_switch_until_periods)

                var switchOptionalValue1 = "&ut=" + timeFix(mTimePicker.hour) + timeFix(mTimePicker.minute)

                retCommand = "&sw=$brightness$switchOptionalValue1;tag=" + dgroup.mId + "&sw=$brightness$switchOptionalValue1" + "&hue=ctemp,370"
            }
            else if (ACTION_SWITCH_OFF_INDEX == mActionSpinner.selectedItemPosition) {
                // Off is sent once, without the repeated tag part.
                retCommand = "&sw=off"
            }
        }
        else if (groupType == "shutter") {

            // Shutter open sends the level as a percent.
            var shutters: Int = mBrightnessSeekbar.progress * 10

            if (ACTION_SHUTTER_ON_INDEX == mActionSpinner.selectedItemPosition) {
                retCommand = "&sw=$shutters"
            }
            else if (ACTION_SHUTTER_OFF_INDEX == mActionSpinner.selectedItemPosition) {
                retCommand = "&sw=off"
            }
        }
        else if (groupType == "hue") {

            var brightness: Int = mBrightnessSeekbar.progress * 10

            if (ACTION_TOGGLE_INDEX == mActionSpinner.selectedItemPosition) {
                retCommand = "&sw=toggle"
            }
            else if (ACTION_SWITCH_ON_INDEX == mActionSpinner.selectedItemPosition) {
                retCommand = "&sw=$brightness"
            }
            else if (ACTION_SWITCH_ON_FOR_INDEX == mActionSpinner.selectedItemPosition) {
                when(mExtraAttributeSpinner.selectedItemPosition){
                    0 -> retCommand = "&sw=$brightness&pd=:5"
                    1 -> retCommand = "&sw=$brightness&pd=:10"
                    2 -> retCommand = "&sw=$brightness&pd=:20"
                    3 -> retCommand = "&sw=$brightness&pd=:30"
                    4 -> retCommand = "&sw=$brightness&pd=:40"
                    5 -> retCommand = "&sw=$brightness&pd=:50"
                    6 -> retCommand = "&sw=$brightness&pd=:60"
                    7 -> retCommand = "&sw=$brightness&pd=:70"
                    8 -> retCommand = "&sw=$brightness&pd=:80"
                    9 -> retCommand = "&sw=$brightness&pd=:90"
                    10 -> retCommand = "&sw=$brightness&pd=:100"

                    11 -> {
                        retCommand = "&sw=$brightness&pd=2"
                    }
                    12 -> {
                        retCommand = "&sw=$brightness&pd=3"
                    }
                    13 -> {
                        retCommand = "&sw=$brightness&pd=4"
                    }
                    14 -> {
                        retCommand = "&sw=$brightness&pd=5"
                    }
                    15 -> {
                        retCommand = "&sw=$brightness&pd=10"
                    }
                    16 -> {
                        retCommand = "&sw=$brightness&pd=15"
                    }
                    17 -> {
                        retCommand = "&sw=$brightness&pd=20"
                    }
                    18 -> {
                        retCommand = "&sw=$brightness&pd=25"
                    }
                    19 -> {
                        retCommand = "&sw=$brightness&pd=30"
                    }
                }
            }
            else if (ACTION_SWITCH_ON_UNTIL_INDEX == mActionSpinner.selectedItemPosition) {
                var switchOptional1: Array<String> = resources.getStringArray(R.array.internal_action_switch_until_periods)

                var switchOptionalValue1 = "&ut=" + timeFix(mTimePicker.hour) + timeFix(mTimePicker.minute)

                retCommand = "&sw=$brightness$switchOptionalValue1"
            }
            else if (ACTION_SWITCH_OFF_INDEX == mActionSpinner.selectedItemPosition) {
                retCommand = "&sw=off"
            }
            else if (ACTION_HUE_BLINK_FOR_INDEX == mActionSpinner.selectedItemPosition) {

                // The extra spinner position indexes blink_periods_numbs and throws if it is past
                // the end.
                var switchOptionalValues: IntArray = resources.getIntArray(R.array.blink_periods_numbs)
                retCommand = "&identify=" + switchOptionalValues[mExtraAttributeSpinner.selectedItemPosition]
            }
            else if (ACTION_HUE_CONTROL_INDEX == mActionSpinner.selectedItemPosition
                || ACTION_PRESET_CONTROL_INDEX == mActionSpinner.selectedItemPosition) {

                var isWhite = false
                var mHue = 0
                var mSaturation = 0
                var mColHSV = FloatArray(3)

                // mLastColor == 0 if it's white lights.
                if (mLastColor == 0) {
                    isWhite = true
                }
                else {
                    // Scales hue from 0..360 and saturation from 0..1 to 0..254: pure blue, hue
                    // 240, gives 169 and saturation 254.
                    Color.colorToHSV(mLastColor, mColHSV)
                    mHue = (mColHSV[0] / 360.0f * 254.0f).toInt()
                    mSaturation = (mColHSV[1] * 254.0f).toInt()
                }

                var colorTemperature = 2700.0
                // The preset whites and an unpicked colour are sent as a colour temperature
                // instead of hue and saturation.
                if (mPresetColor8.isSelected || mPresetColor9.isSelected || isWhite) {
                    if (!isWhite) {
                        colorTemperature = UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1], mLastColorRGB[2])
                    }
                    // Kelvin to mired: 1,000,000 / 2700 rounds to 370.
                    var MIRED = Math.pow(10.0,6.0) / colorTemperature
                    MIRED = Math.round(MIRED).toDouble()
                    // sXML version 2 separates values with a dot, others with a comma.
                    if (GlobalInfo.sXML_Version.toInt() == 2) {
                        retCommand = "&hue=ctemp" + "." + MIRED.toInt()
                    } else {
                        retCommand = "&hue=ctemp" + "," + MIRED.toInt()
                    }
                }
                else {
                    // convert hue (0-360) and saturation (0-1) to hue (0-254) and saturation (0-254) values
                    if (GlobalInfo.sXML_Version.toInt() == 2) {
                        retCommand = "&hue=$mHue.$mSaturation"
                    }
                    else {
                        retCommand = "&hue=$mHue,$mSaturation"
                    }
                }
            }
            else if (ACTION_WHITES_CONTROL_INDEX == mActionSpinner.selectedItemPosition) {

                var isWhite = false
                // mLastColor == 0 if it's white lights.
                if (mLastColor == 0) {
                    isWhite = true
                }
                var MIRED = 0
                if (isWhite) {
                    // An unpicked white reuses the saved value as the mired number, or falls back
                    // to 2700 K.
                    if (mSceneAction.mActionResult.hueSaturationLevel != "") {
                        MIRED = mSceneAction.mActionResult.hueSaturationLevel.toInt()
                    } else {
                        MIRED = Math.pow(10.0, 6.0).div(2700.0).let { Math.round(it).toInt() }
                    }
                } else {

                    // A picked white is converted from its RGB components to kelvin and then to
                    // mired.
                    val colorTemperature = UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1], mLastColorRGB[2])
                    MIRED = Math.pow(10.0, 6.0).div(colorTemperature).let { Math.round(it) }.toInt()
                }

                if (GlobalInfo.sXML_Version.toInt() == 2) {
                    retCommand = "&hue=ctemp" + "." + MIRED.toInt()
                }
                else {
                    retCommand = "&hue=ctemp" + "," + MIRED.toInt()
                }
            }
        }
        else if (groupType == "thermostat") {
            if (GlobalInfo.sXML_Version.toInt() == 2) {

                if (ACTION_THERMO_OFF_INDEX == mActionSpinner.selectedItemPosition) {
                    // Off sends mode 0 with every field x.
                    retCommand = "&tmst=0.x.x.x.x.x"
                }
                else {
                    // Get Cool Temperature
                    var coolTemp = ""
                    // The cool setpoint is left out in heat mode and the heat setpoint in cool
                    // mode.
                    if (mThermoCurMode != 2) {
                        if ( mIsTemperatureF ) {
                            // Fahrenheit: seek position plus the cool lower bound, times 100,
                            // converted to Celsius before sending.
                            coolTemp = ThermostatController.mapRadiatorValuetoCelsius((mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100).toString()
                        } else {
                            // Celsius: progress 13 sends (13 + 11) * 100 = 2400.
                            coolTemp = ((mThermoCoolTempSeekbar.progress + 11) * 100).toString()
                        }
                    }

                    // Get Heat Temperature
                    var heatTemp = ""
                    if (mThermoCurMode != 1) {
                        if ( mIsTemperatureF ) {
                            heatTemp = ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100).toString()
                        } else {
                            heatTemp = ((mThermoHeatTempSeekbar.progress + 9) * 100).toString()
                        }
                    }

                    // Get Current Mode
                    retCommand = when (mThermoCurMode) {
                        // Auto sends heat before cool: 1.2000.2400.x.x.x.
                        0 -> "&tmst=1.$heatTemp.$coolTemp.x.x.x"
                        1 -> "&tmst=3.x.$coolTemp.x.x.x"
                        2 -> "&tmst=4.$heatTemp.x.x.x.x"
                        3 -> "&tmst=240.$heatTemp.$coolTemp.x.x.x"
                        else -> ""
                    }
                }
            }
            else {
                if (ACTION_THERMO_OFF_INDEX == mActionSpinner.selectedItemPosition) {
                    retCommand = "&tmst=0,x,x,x,x,x"
                }
                else {
                    // Get Cool Temperature
                    var coolTemp = ""
                    if (mThermoCurMode != 2) {
                        // This branch reads the unit from GlobalInfo.sTempertureFormat, while the
                        // SXML version 2 branch above reads mIsTemperatureF.
                        if ( GlobalInfo.sTempertureFormat == "F" ) {
                            coolTemp = ThermostatController.mapRadiatorValuetoCelsius((mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100).toString()
                        } else {
                            coolTemp = ((mThermoCoolTempSeekbar.progress + 11) * 100).toString()
                        }
                    }

                    // Get Heat Temperature
                    var heatTemp = ""
                    if (mThermoCurMode != 1) {
                        if ( GlobalInfo.sTempertureFormat == "F" ) {
                            heatTemp = ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100).toString()
                        } else {
                            heatTemp = ((mThermoHeatTempSeekbar.progress + 9) * 100).toString()
                        }
                    }

                    // Get Current Mode
                    retCommand = when (mThermoCurMode) {
                        0 -> "&tmst=1,$heatTemp,$coolTemp,x,x,x"
                        1 -> "&tmst=3,x,$coolTemp,x,x,x"
                        2 -> "&tmst=4,$heatTemp,x,x,x,x"
                        3 -> "&tmst=240,$heatTemp,$coolTemp,x,x,x"
                        else -> ""
                    }
                }
            }
        }
        else if (groupType == "radiator") {
            // Radiator groups send heat mode 4 with one setpoint.
            if (GlobalInfo.sXML_Version.toInt() == 2) {
                if (ACTION_THERMO_OFF_INDEX == mActionSpinner.selectedItemPosition) {
                    retCommand = "&tmst=0.x.x.x.x.x"
                }
                else {
                    //Get Heat Temperature
                    var heatTemp = ""
                    if ( GlobalInfo.sTempertureFormat == "F" ) {
                        heatTemp = ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + RADIATOR_LOWER_BOUND_F) * 100).toString()
                    } else {
                        // Celsius: progress 30 sends 30 * 50 + 500 = 2000.
                        heatTemp = ((mThermoHeatTempSeekbar.progress * 50) + 500).toString()
                    }
                    retCommand = "&tmst=4.$heatTemp.x.x.x.x"
                }
            }
            else {
                if (ACTION_THERMO_OFF_INDEX == mActionSpinner.selectedItemPosition) {
                    retCommand = "&tmst=0,x,x,x,x,x"
                }
                else {
                    //Get Heat Temperature
                    var heatTemp = ""
                    if ( GlobalInfo.sTempertureFormat == "F" ) {
                        heatTemp = ThermostatController.mapRadiatorValuetoCelsius((mThermoHeatTempSeekbar.progress + RADIATOR_LOWER_BOUND_F) * 100).toString()
                    } else {
                        heatTemp = ((mThermoHeatTempSeekbar.progress * 50) + 500).toString()
                    }
                    retCommand = "&tmst=4,$heatTemp,x,x,x,x"
                }
            }
        }
        else {
            LogUtils.e("climax.4secure", "[EditActionFragment][actionSelectedByType] unsupported type = $groupType")
        }

        return retCommand
    }


    // Builds the action command parameters for the given device type from the current control values.
    private fun actionSelectedByType(type: String): String {
        // Each branch returns the parameter part after area and zone, or "" for an unhandled
        // position.
        if (type == "device_type.power_switch_sensor" || type == "device_type.power_switch_meter" || type == "device_type.dido50" || type == "device_type.dio52_do" || type == "device_type.vcm") {
            when {
                // dio52_do uses its own four positions: toggle, on, on for a period, off.
                type == "device_type.dio52_do" -> when {
                    mActionSpinner.selectedItemPosition == 0 -> return "&sw=toggle"
                    mActionSpinner.selectedItemPosition == 1 -> return "&sw=on"
                    mActionSpinner.selectedItemPosition == 2 -> when {
                        // Same period table as the switch groups.
                        mExtraAttributeSpinner.selectedItemPosition == 0 -> return "&sw=on&pd=:5"
                        mExtraAttributeSpinner.selectedItemPosition == 1 -> return "&sw=on&pd=:10"
                        mExtraAttributeSpinner.selectedItemPosition == 2 -> return "&sw=on&pd=:20"
                        mExtraAttributeSpinner.selectedItemPosition == 3 -> return "&sw=on&pd=:30"
                        mExtraAttributeSpinner.selectedItemPosition == 4 -> return "&sw=on&pd=:40"
                        mExtraAttributeSpinner.selectedItemPosition == 5 -> return "&sw=on&pd=:50"
                        mExtraAttributeSpinner.selectedItemPosition == 6 -> return "&sw=on&pd=:60"
                        mExtraAttributeSpinner.selectedItemPosition == 7 -> return "&sw=on&pd=:70"
                        mExtraAttributeSpinner.selectedItemPosition == 8 -> return "&sw=on&pd=:80"
                        mExtraAttributeSpinner.selectedItemPosition == 9 -> return "&sw=on&pd=:90"
                        mExtraAttributeSpinner.selectedItemPosition == 10 -> return "&sw=on&pd=:100"
                        mExtraAttributeSpinner.selectedItemPosition == 11 -> return "&sw=on&pd=2"
                        mExtraAttributeSpinner.selectedItemPosition == 12 -> return "&sw=on&pd=3"
                        mExtraAttributeSpinner.selectedItemPosition == 13 -> return "&sw=on&pd=4"
                        mExtraAttributeSpinner.selectedItemPosition == 14 -> return "&sw=on&pd=5"
                        mExtraAttributeSpinner.selectedItemPosition == 15 -> return "&sw=on&pd=10"
                        mExtraAttributeSpinner.selectedItemPosition == 16 -> return "&sw=on&pd=15"
                        mExtraAttributeSpinner.selectedItemPosition == 17 -> return "&sw=on&pd=20"
                        mExtraAttributeSpinner.selectedItemPosition == 18 -> return "&sw=on&pd=25"
                        mExtraAttributeSpinner.selectedItemPosition == 19 -> return "&sw=on&pd=30"
                        else -> return ""
                    }
                    mActionSpinner.selectedItemPosition == 3 -> return "&sw=off"
                    else -> return ""
                }
                else -> when {
                    mActionSpinner.selectedItemPosition == ACTION_TOGGLE_INDEX -> return "&sw=toggle"
                    mActionSpinner.selectedItemPosition == ACTION_SWITCH_ON_INDEX -> return "&sw=on"
                    mActionSpinner.selectedItemPosition == ACTION_SWITCH_ON_FOR_INDEX -> when {
                        mExtraAttributeSpinner.selectedItemPosition == 0 -> return "&sw=on&pd=:5"
                        mExtraAttributeSpinner.selectedItemPosition == 1 -> return "&sw=on&pd=:10"
                        mExtraAttributeSpinner.selectedItemPosition == 2 -> return "&sw=on&pd=:20"
                        mExtraAttributeSpinner.selectedItemPosition == 3 -> return "&sw=on&pd=:30"
                        mExtraAttributeSpinner.selectedItemPosition == 4 -> return "&sw=on&pd=:40"
                        mExtraAttributeSpinner.selectedItemPosition == 5 -> return "&sw=on&pd=:50"
                        mExtraAttributeSpinner.selectedItemPosition == 6 -> return "&sw=on&pd=:60"
                        mExtraAttributeSpinner.selectedItemPosition == 7 -> return "&sw=on&pd=:70"
                        mExtraAttributeSpinner.selectedItemPosition == 8 -> return "&sw=on&pd=:80"
                        mExtraAttributeSpinner.selectedItemPosition == 9 -> return "&sw=on&pd=:90"
                        mExtraAttributeSpinner.selectedItemPosition == 10 -> return "&sw=on&pd=:100"
                        mExtraAttributeSpinner.selectedItemPosition == 11 -> return "&sw=on&pd=2"
                        mExtraAttributeSpinner.selectedItemPosition == 12 -> return "&sw=on&pd=3"
                        mExtraAttributeSpinner.selectedItemPosition == 13 -> return "&sw=on&pd=4"
                        mExtraAttributeSpinner.selectedItemPosition == 14 -> return "&sw=on&pd=5"
                        mExtraAttributeSpinner.selectedItemPosition == 15 -> return "&sw=on&pd=10"
                        mExtraAttributeSpinner.selectedItemPosition == 16 -> return "&sw=on&pd=15"
                        mExtraAttributeSpinner.selectedItemPosition == 17 -> return "&sw=on&pd=20"
                        mExtraAttributeSpinner.selectedItemPosition == 18 -> return "&sw=on&pd=25"
                        mExtraAttributeSpinner.selectedItemPosition == 19 -> return "&sw=on&pd=30"
                        else -> return ""
                    }
                    mActionSpinner.selectedItemPosition == ACTION_SWITCH_ON_UNTIL_INDEX -> {
                        val periodsArray = resources
                                .getStringArray(R.array.internal_action_switch_until_periods)
                        // Until times are sent as HHmm built by timeFix.
                        return "&sw=on&ut=" + timeFix(mTimePicker!!.hour) + timeFix(mTimePicker!!.minute)
                    }
                    mActionSpinner.selectedItemPosition == ACTION_SWITCH_OFF_INDEX -> return "&sw=off"
                    else -> return ""
                }
            }
        } else if (type == "device_type.dimmer" || type == "device_type.dimmer_meter") {
            // Dimmers send the brightness percent as the on value.
            val brightness = mBrightnessSeekbar!!.progress * 10
            when {
                mActionSpinner.selectedItemPosition == ACTION_TOGGLE_INDEX -> return "&sw=toggle"
                mActionSpinner.selectedItemPosition == ACTION_SWITCH_ON_INDEX -> return "&sw=$brightness"
                mActionSpinner.selectedItemPosition == ACTION_SWITCH_ON_FOR_INDEX -> when {
                    mExtraAttributeSpinner.selectedItemPosition == 0 -> return "&sw=$brightness&pd=:5"
                    mExtraAttributeSpinner.selectedItemPosition == 1 -> return "&sw=$brightness&pd=:10"
                    mExtraAttributeSpinner.selectedItemPosition == 2 -> return "&sw=$brightness&pd=:20"
                    mExtraAttributeSpinner.selectedItemPosition == 3 -> return "&sw=$brightness&pd=:30"
                    mExtraAttributeSpinner.selectedItemPosition == 4 -> return "&sw=$brightness&pd=:40"
                    mExtraAttributeSpinner.selectedItemPosition == 5 -> return "&sw=$brightness&pd=:50"
                    mExtraAttributeSpinner.selectedItemPosition == 6 -> return "&sw=$brightness&pd=:60"
                    mExtraAttributeSpinner.selectedItemPosition == 7 -> return "&sw=$brightness&pd=:70"
                    mExtraAttributeSpinner.selectedItemPosition == 8 -> return "&sw=$brightness&pd=:80"
                    mExtraAttributeSpinner.selectedItemPosition == 9 -> return "&sw=$brightness&pd=:90"
                    mExtraAttributeSpinner.selectedItemPosition == 10 -> return "&sw=$brightness&pd=:100"
                    mExtraAttributeSpinner.selectedItemPosition == 11 -> return "&sw=$brightness&pd=2"
                    mExtraAttributeSpinner.selectedItemPosition == 12 -> return "&sw=$brightness&pd=3"
                    mExtraAttributeSpinner.selectedItemPosition == 13 -> return "&sw=$brightness&pd=4"
                    mExtraAttributeSpinner.selectedItemPosition == 14 -> return "&sw=$brightness&pd=5"
                    mExtraAttributeSpinner.selectedItemPosition == 15 -> return "&sw=$brightness&pd=10"
                    mExtraAttributeSpinner.selectedItemPosition == 16 -> return "&sw=$brightness&pd=15"
                    mExtraAttributeSpinner.selectedItemPosition == 17 -> return "&sw=$brightness&pd=20"
                    mExtraAttributeSpinner.selectedItemPosition == 18 -> return "&sw=$brightness&pd=25"
                    mExtraAttributeSpinner.selectedItemPosition == 19 -> return "&sw=$brightness&pd=30"
                    else -> return ""
                }
                mActionSpinner.selectedItemPosition == ACTION_SWITCH_ON_UNTIL_INDEX -> {
                    val periodsArray = resources
                            .getStringArray(R.array.internal_action_switch_until_periods)
                    return "&sw=$brightness&ut=" + timeFix(mTimePicker!!.hour) + timeFix(mTimePicker!!.minute)
                }
                mActionSpinner.selectedItemPosition == ACTION_SWITCH_OFF_INDEX -> return "&sw=off"
                else -> return ""
            }
        } else if (type == "device_type.hue") {
            // Hue lights use the nine ACTION_HUE_* positions.
            val brightness = mBrightnessSeekbar!!.progress * 10
            when {
                mActionSpinner.selectedItemPosition == ACTION_TOGGLE_INDEX -> return "&sw=toggle"
                mActionSpinner.selectedItemPosition == ACTION_SWITCH_ON_INDEX -> return "&sw=$brightness"
                mActionSpinner.selectedItemPosition == ACTION_SWITCH_ON_FOR_INDEX -> when {
                    mExtraAttributeSpinner.selectedItemPosition == 0 -> return "&sw=$brightness&pd=:5"
                    mExtraAttributeSpinner.selectedItemPosition == 1 -> return "&sw=$brightness&pd=:10"
                    mExtraAttributeSpinner.selectedItemPosition == 2 -> return "&sw=$brightness&pd=:20"
                    mExtraAttributeSpinner.selectedItemPosition == 3 -> return "&sw=$brightness&pd=:30"
                    mExtraAttributeSpinner.selectedItemPosition == 4 -> return "&sw=$brightness&pd=:40"
                    mExtraAttributeSpinner.selectedItemPosition == 5 -> return "&sw=$brightness&pd=:50"
                    mExtraAttributeSpinner.selectedItemPosition == 6 -> return "&sw=$brightness&pd=:60"
                    mExtraAttributeSpinner.selectedItemPosition == 7 -> return "&sw=$brightness&pd=:70"
                    mExtraAttributeSpinner.selectedItemPosition == 8 -> return "&sw=$brightness&pd=:80"
                    mExtraAttributeSpinner.selectedItemPosition == 9 -> return "&sw=$brightness&pd=:90"
                    mExtraAttributeSpinner.selectedItemPosition == 10 -> return "&sw=$brightness&pd=:100"
                    mExtraAttributeSpinner.selectedItemPosition == 11 -> return "&sw=$brightness&pd=2"
                    mExtraAttributeSpinner.selectedItemPosition == 12 -> return "&sw=$brightness&pd=3"
                    mExtraAttributeSpinner.selectedItemPosition == 13 -> return "&sw=$brightness&pd=4"
                    mExtraAttributeSpinner.selectedItemPosition == 14 -> return "&sw=$brightness&pd=5"
                    mExtraAttributeSpinner.selectedItemPosition == 15 -> return "&sw=$brightness&pd=10"
                    mExtraAttributeSpinner.selectedItemPosition == 16 -> return "&sw=$brightness&pd=15"
                    mExtraAttributeSpinner.selectedItemPosition == 17 -> return "&sw=$brightness&pd=20"
                    mExtraAttributeSpinner.selectedItemPosition == 18 -> return "&sw=$brightness&pd=25"
                    mExtraAttributeSpinner.selectedItemPosition == 19 -> return "&sw=$brightness&pd=30"
                    else -> return ""
                }
                mActionSpinner.selectedItemPosition == ACTION_SWITCH_ON_UNTIL_INDEX -> {
                    val periodsArray = resources
                            .getStringArray(R.array.internal_action_switch_until_periods)
                    return "&sw=$brightness&ut=" + timeFix(mTimePicker!!.hour) + timeFix(mTimePicker!!.minute)
                }
                mActionSpinner.selectedItemPosition == ACTION_SWITCH_OFF_INDEX -> return "&sw=off"
                // The period position indexes the blink numbers.
                mActionSpinner.selectedItemPosition == ACTION_HUE_BLINK_FOR_INDEX -> {
                    val periods_numb = resources.getIntArray(R.array.blink_periods_numbs)
                    return "&identify=" + periods_numb[mExtraAttributeSpinner
                            .selectedItemPosition]
                }
                mActionSpinner.selectedItemPosition == ACTION_HUE_CONTROL_INDEX || mActionSpinner.selectedItemPosition == ACTION_PRESET_CONTROL_INDEX -> {
                    var hue = 0
                    var sat = 0
                    var pickedWhiteTemp = false
                    var pickedWhiteTempValue = 0.0
                    // mLastColor 0 means no colour was picked and a white temperature of 2700 K is
                    // sent.
                    if (mLastColor == 0) {
                        pickedWhiteTemp = true
                    } else {
                        val hsv = FloatArray(3)
                        Color.colorToHSV(mLastColor, hsv)
                        sat = (hsv[1] * 254).toInt()
                        hue = (hsv[0] / 360 * 254).toInt()
                    }

                    // Preset whites use their RGB components; other picks use hue and saturation.
                    if (mPresetColor8!!.isSelected || mPresetColor9!!.isSelected || pickedWhiteTemp) {
                        if (pickedWhiteTemp) {
                            pickedWhiteTempValue = 2700.0
                        } else {
                            pickedWhiteTempValue = UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1],
                                    mLastColorRGB[2])
                        }
                        // Kelvin to mired: 2700 gives 370.
                        pickedWhiteTempValue = Math.round(Math.pow(10.0, 6.0) / pickedWhiteTempValue).toDouble()

                        return if (GlobalInfo.sXML_Version == 2) {
                            "&hue=ctemp." + pickedWhiteTempValue.toInt()
                        } else {
                            "&hue=ctemp," + pickedWhiteTempValue.toInt()
                        }
                    } else {
                        return if (GlobalInfo.sXML_Version == 2) {
                            "&hue=$hue.$sat"
                        } else {
                            "&hue=$hue,$sat"
                        }
                    }
                }
                // Whites reuse the saved mired value when nothing was picked, otherwise derive it
                // from the picked RGB.
                mActionSpinner.selectedItemPosition == ACTION_WHITES_CONTROL_INDEX -> {
                    var whiteTempValue = 0
                    if (mLastColor == 0) {
                        if (mSceneAction!!.mActionResult.hueSaturationLevel != "") {
                            whiteTempValue = Integer.valueOf(mSceneAction!!.mActionResult.hueSaturationLevel)
                        } else {
                            whiteTempValue = Math.round(Math.pow(10.0, 6.0) / 2700).toInt()
                        }
                    } else {
                        whiteTempValue = Math.round(Math.pow(10.0,
                                6.0) / UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1], mLastColorRGB[2])).toInt()
                    }

                    return if (GlobalInfo.sXML_Version == 2) {
                        "&hue=ctemp.$whiteTempValue"
                    } else {
                        "&hue=ctemp,$whiteTempValue"
                    }
                }
                else -> return ""
            }
        } else if (type == "device_type.upic") {
            // Packs appliance and button into one number: appliance 1 and button 2 give (2) * 16 +
            // 3 = 35.
            return "&upic=" +
                    ((mActionSpinner.selectedItemPosition+1)*16+(mExtraAttributeSpinner.selectedItemPosition+1)).toString()
        } else if (type == "device_type.door_lock") {
            // Lock is sent as sw=on and unlock as sw=off.
            when {
                mActionSpinner.selectedItemPosition == ACTION_DOOR_LOCK_INDEX -> return "&sw=on"
                mActionSpinner.selectedItemPosition == ACTION_DOOR_UNLOCK_INDEX -> return "&sw=off"
                else -> return ""
            }
        } else if (type == "device_type.window_covering") {
            when {
                mActionSpinner.selectedItemPosition == ACTION_SHUTTER_ON_INDEX -> return "&sw=on"
                mActionSpinner.selectedItemPosition == ACTION_SHUTTER_OFF_INDEX -> return "&sw=off"
                else -> return ""
            }
        } else if (type == "device_type.shutter") {
            // Shutter open sends the level as a percent.
            val value = mBrightnessSeekbar.progress * 10
            when {
                mActionSpinner.selectedItemPosition == ACTION_SHUTTER_ON_INDEX -> return "&sw=$value"
                mActionSpinner.selectedItemPosition == ACTION_SHUTTER_OFF_INDEX -> return "&sw=off"
                else -> return ""
            }
        } else if (type == "device_type.taiseia_hvac") {
            // Off sends one fixed command with no mode data.
            if (mActionSpinner.selectedItemPosition == ACTION_TAISEIA_OFF_INDEX)
                return "&saanet=01800000"
            var actionMode: String
            // Temperature is progress plus 16 in hex: progress 9 gives 25, written as 19.
            val temperature = (mTaiseiaTempSeekbar.progress + 16).toString(16)
            val fanspeed = "0" + mTaiseiaFanSpeed.toString(16)
            // Fan and auto modes omit the temperature, matching the hidden setpoint block.
            when (mTaiseiaCurMode) {
                0 ->
                    actionMode = "&saanet=01800001,01810000,018200$fanspeed,018300$temperature"
                1 ->
                    actionMode = "&saanet=01800001,01810001,018200$fanspeed,018300$temperature"
                2 ->
                    actionMode = "&saanet=01800001,01810002,018200$fanspeed"
                3 ->
                    actionMode = "&saanet=01800001,01810003,018200$fanspeed"
                4 ->
                    actionMode = "&saanet=01800001,01810004,018200$fanspeed,018300$temperature"
                else -> actionMode = ""
            }
            // With no mode chosen the parameter part is empty.
            return actionMode
        } else if (type == "device_type.thermostat") {
            var actionMode: String

            // typeID 100 thermostats send only the setpoint of the chosen mode.
            if (mDevice!!.typeID == "100") {
                // 1.5 Thermostat
                val heatpointFh =
                        if (mThermo15CurMode == 0) ""
                        else if (mIsTemperatureF) ThermostatController.mapRadiatorValuetoCelsius(
                                (mThermo15HeatTempSeekbar!!.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100).toString()
                        else ((mThermo15HeatTempSeekbar!!.progress + 9) * 100).toString()

                // The cool setpoint is filled only in cool mode, the heat setpoint only otherwise.
                val coolpointFh =
                        if (mThermo15CurMode == 0) if (mIsTemperatureF) ThermostatController.mapRadiatorValuetoCelsius(
                                (mThermo15CoolTempSeekbar!!.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100).toString()
                        else ((mThermo15CoolTempSeekbar!!.progress + 11) * 100).toString()
                        else ""

                if (GlobalInfo.sXML_Version == 2) {
                    actionMode = when (mThermo15CurMode) {
                        0//cooling
                        -> "&tmst=3.x.$coolpointFh.x.x.x"
                        1 //heating
                        -> "&tmst=4.$heatpointFh.x.x.x.x"
                        else -> ""
                    }

                } else {
                    actionMode = when (mThermo15CurMode) {
                        0//cooling
                        -> "&tmst=3,x,$coolpointFh,x,x,x"
                        1 //heating
                        -> "&tmst=4,$heatpointFh,x,x,x,x"
                        else -> ""
                    }
                }

                return actionMode
            } else if (GlobalInfo.sXML_Version == 2) {
                when {
                    mActionSpinner.selectedItemPosition == ACTION_THERMO_OFF_INDEX ->
                        // OFF
                        return "&tmst=0.x.x.x.x.x"
                }
                val temp1 = if (mThermoCurMode != 2) {
                    if (mIsTemperatureF) ThermostatController.mapRadiatorValuetoCelsius(
                            (mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100).toString()
                    else ((mThermoCoolTempSeekbar.progress + 11) * 100).toString()
                } else ""
                val temp2 = if (mThermoCurMode != 1) {
                    if (mIsTemperatureF) ThermostatController.mapRadiatorValuetoCelsius(
                            (mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100).toString()
                    else ((mThermoHeatTempSeekbar.progress + 9) * 100).toString()
                } else ""
                // The heat setpoint comes before the cool one in auto and away.
                return when (mThermoCurMode) {
                    0 -> "&tmst=1.$temp2.$temp1.x.x.x"
                    1 -> "&tmst=3.x.$temp1.x.x.x"
                    2 -> "&tmst=4.$temp2.x.x.x.x"
                    3 -> "&tmst=240.$temp2.$temp1.x.x.x"
                    else -> ""
                }
            } else {
                // Non-version-2 commands use commas.
                when {
                    mActionSpinner.selectedItemPosition == ACTION_THERMO_OFF_INDEX ->
                        // OFF
                        return "&tmst=0,x,x,x,x,x"
                }

                val temp1 = if (mThermoCurMode != 2) {
                    if (mIsTemperatureF) ThermostatController.mapRadiatorValuetoCelsius(
                            (mThermoCoolTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_COOL) * 100).toString()
                    else ((mThermoCoolTempSeekbar.progress + 11) * 100).toString()
                } else ""
                val temp2 = if (mThermoCurMode != 1) {
                    if (mIsTemperatureF) ThermostatController.mapRadiatorValuetoCelsius(
                            (mThermoHeatTempSeekbar.progress + THERMOSTAT_LOWER_BOUND_F_HEAT) * 100).toString()
                    else ((mThermoHeatTempSeekbar.progress + 9) * 100).toString()
                } else ""

                return when (mThermoCurMode) {
                    0 -> "&tmst=1,$temp2,$temp1,x,x,x"
                    1 -> "&tmst=3,x,$temp1,x,x,x"
                    2 -> "&tmst=4,$temp2,x,x,x,x"
                    3 -> "&tmst=240,$temp2,$temp1,x,x,x"
                    else -> ""
                }
            }
        } else if (type == "device_type.radiator") {
            var actionMode: String

            // Radiators send heat mode 4 with one setpoint.
            actionMode = if (GlobalInfo.sXML_Version == 2) {
                when {
                    mActionSpinner.selectedItemPosition == ACTION_THERMO_OFF_INDEX ->
                        // OFF
                        return "&tmst=0.x.x.x.x.x"
                }
                val temp: String
                if (mIsTemperatureF) {
                    // Fahrenheit: lower bound plus progress, times 100, converted to Celsius.
                    val tempInFahren = (RADIATOR_LOWER_BOUND_F + mThermoHeatTempSeekbar.progress).toString()
                    val tempInCels = ThermostatController.mapRadiatorValuetoCelsius(tempInFahren.toInt() * 100).toString()
                    temp = tempInCels// Celsius
                } else {
                    // Celsius: 500 plus progress times 50.
                    temp = (500 + mThermoHeatTempSeekbar.progress * 50).toString()// Celsius

                }
                "&tmst=4.$temp.x.x.x.x"

            } else {
                when {
                    mActionSpinner.selectedItemPosition == ACTION_THERMO_OFF_INDEX ->
                        // OFF
                        return "&tmst=0,x,x,x,x,x"
                }

                val temp: String
                if (mIsTemperatureF) {
                    val tempInFahren = (RADIATOR_LOWER_BOUND_F + mThermoHeatTempSeekbar.progress).toString()
                    val tempInCels = ThermostatController.mapRadiatorValuetoCelsius(tempInFahren.toInt() * 100).toString()
                    temp = tempInCels// Celsius
                } else {
                    temp = (500 + mThermoHeatTempSeekbar.progress * 50).toString()// Celsius

                }
                "&tmst=4,$temp,x,x,x,x"

            }
            return actionMode
        } else if (type == "device_type.vdp") {
            // Compares the selected label with the IR alert on label.
            if (mDevice != null && mDevice!!.isVDP3Cam) {
                return if (mActionSpinner!!.getSelectedItem() == getString(R.string.v2_ha_action_ir_alert_on))
                    "&scmd=pr=1"
                else
                    "&scmd=pr=0"
            }
        }

        // Logs types with no branch and returns ""; vdp devices that are not VDP3 cameras also end
        // up here.
        LogUtils.e("climax.4secure", "[EditActionFragment][actionSelectedByType] unsupported type = $type")
        return ""
    }

    /**
     * Pads single digits: 7 becomes 07 and 12 stays 12.
     */
    private fun timeFix(c: Int): String {
        return if (c >= 10) c.toString()+"" else "0" + c.toString() + ""
    }

    //Added scene areas
    private fun getAreaFromSpinnerSelectedItem(): String {
        // Matches the label against areas 1 to 5; any other label, or no selection, gives 1.
        return if (mAreaSpinner.selectedItem == getString(R.string.v2_area)+" 1") {
            AREA1.toString() + ""
        } else if (mAreaSpinner.selectedItem == getString(R.string.v2_area)+" 2") {
            AREA2.toString() + ""
        } else if (mAreaSpinner.selectedItem == getString(R.string.v2_area)+" 3") {
            AREA3.toString() + ""
        } else if (mAreaSpinner.selectedItem == getString(R.string.v2_area)+" 4") {
            AREA4.toString() + ""
        } else if (mAreaSpinner.selectedItem == getString(R.string.v2_area)+" 5") {
            AREA5.toString() + ""
        } else AREA1.toString() + ""
    }

    /**
     * Hides the hue, saturation, extra, brightness and time blocks so callers show only the parts
     * they need, and installs the picker listeners.
     */
    private fun showAllHueControls() {
        mHueBlock.visibility = View.GONE
        mSaturationBlock.visibility = View.GONE
        mExtraAttributeSpinnerBlock.visibility = View.GONE
        mBrightnessBlock.visibility = View.GONE
        mTimePicker.visibility = View.GONE
        initColorPicker()
        mSceneAction.mEmptyAction
    }

    private fun hideAllHueControls() {
        // Hides every colour control, including both pickers, the presets and the swatch.
        mHueBlock.visibility = View.GONE
        mSaturationBlock.visibility = View.GONE
        mColorPickerBlock.visibility = View.GONE
        mColorPresetBlock.visibility = View.GONE
        mWhitesPickerBlock.visibility = View.GONE
        mActualColorBlock.visibility = View.GONE
    }

    private fun initColorPicker() {
        // Ignores the callback for the untouched centre point, so choosing an entry and calling
        // selectCenter does not record a colour.
        mColorPickerView.setColorListener(ColorListener { envelope: ColorEnvelope ->
            val center = Point(mColorPickerView.measuredWidth / 2,
                    mColorPickerView.measuredHeight / 2)
            // ignore the callback fired for the untouched centre position
            if (currentColorDrawable != null &&
                    mColorPickerView.selectedPoint != center) {
                // Records that a real colour was touched.
                mFirstTouch = true
                currentColorDrawable!!.setColor(envelope.color)
                mColorPickerView.setSelectorDrawable(reDrawColorPickerSelector(envelope.color, Color.parseColor("#eeeeee")))
                mLastPoint = mColorPickerView.selectedPoint
                // Picked colours are sent as hue and saturation.
                mLastColor = mColorPickerView.color
                // A picked colour replaces a chosen preset, so the white presets 8 and 9 no longer
                // decide how it is sent.
                updatePresetColorChecked(mColorPickerView)
            }
        })
        // The whites picker follows the same centre rule.
        mWhitesPickerView.setColorListener(ColorListener { envelope: ColorEnvelope ->
            val center = Point(mWhitesPickerView.measuredWidth / 2,
                    mWhitesPickerView.measuredHeight / 2)
            // ignore the callback fired for the untouched centre position
            if (currentColorDrawable != null &&
                    mWhitesPickerView.selectedPoint != center) {
                mFirstTouch = true
                currentColorDrawable!!.setColor(envelope.color)
                mWhitesPickerView.setSelectorDrawable(reDrawColorPickerSelector(envelope.color, Color.parseColor("#eeeeee")))
                mLastPoint = mWhitesPickerView.selectedPoint
                mLastColor = mWhitesPickerView.color
                // Stores the RGB components that the builders convert to a colour temperature.
                mLastColorRGB = mWhitesPickerView.colorRGB
            }
        })
    }

    private fun reDrawColorPickerSelector(fillcolor: Int, strokecolor: Int): GradientDrawable {
        // Draws a 40 dp oval with a 2 dp stroke; at density 2 that is 80 pixels with a 4-pixel
        // stroke.
        val lineThickness = 2 * this.resources.displayMetrics.density
        val off: Float = 40 * this.resources.displayMetrics.density
        val gd = GradientDrawable()
        gd.shape = GradientDrawable.OVAL
        gd.setColor(fillcolor)
        gd.setSize(off.toInt(), off.toInt())
        gd.setStroke(lineThickness.toInt(), strokecolor)
        return gd
    }

    private fun initPresetColor(view: View) {
        // Binds the nine presets and gives them the shared listener.
        mPresetColor1 = view.findViewById(R.id.color_preset_1)
        mPresetColor2 = view.findViewById(R.id.color_preset_2)
        mPresetColor3 = view.findViewById(R.id.color_preset_3)
        mPresetColor4 = view.findViewById(R.id.color_preset_4)
        mPresetColor5 = view.findViewById(R.id.color_preset_5)
        mPresetColor6 = view.findViewById(R.id.color_preset_6)
        mPresetColor7 = view.findViewById(R.id.color_preset_7)
        mPresetColor8 = view.findViewById(R.id.color_preset_8)
        mPresetColor9 = view.findViewById(R.id.color_preset_9)
        mPresetColor1.setOnClickListener(presetColorBtnListener)
        mPresetColor2.setOnClickListener(presetColorBtnListener)
        mPresetColor3.setOnClickListener(presetColorBtnListener)
        mPresetColor4.setOnClickListener(presetColorBtnListener)
        mPresetColor5.setOnClickListener(presetColorBtnListener)
        mPresetColor6.setOnClickListener(presetColorBtnListener)
        mPresetColor7.setOnClickListener(presetColorBtnListener)
        mPresetColor8.setOnClickListener(presetColorBtnListener)
        mPresetColor9.setOnClickListener(presetColorBtnListener)
    }

    private fun updatePresetColorChecked(view: View) {
        // Clears every preset, then selects the one passed; a view that is not a preset leaves all
        // nine cleared.
        mPresetColor1.isSelected = false
        mPresetColor2.isSelected = false
        mPresetColor3.isSelected = false
        mPresetColor4.isSelected = false
        mPresetColor5.isSelected = false
        mPresetColor6.isSelected = false
        mPresetColor7.isSelected = false
        mPresetColor8.isSelected = false
        mPresetColor9.isSelected = false
        if (view == mPresetColor1) mPresetColor1.isSelected = true else if (view == mPresetColor2) mPresetColor2.isSelected = true else if (view == mPresetColor3) mPresetColor3.isSelected = true else if (view == mPresetColor4) mPresetColor4.isSelected = true else if (view == mPresetColor5) mPresetColor5.isSelected = true else if (view == mPresetColor6) mPresetColor6.isSelected = true else if (view == mPresetColor7) mPresetColor7.isSelected = true else if (view == mPresetColor8) mPresetColor8.isSelected = true else if (view == mPresetColor9) mPresetColor9.isSelected = true
    }

    private fun mapHueValueToProgress(value: Int): Int {
        // Scales 0..254 to 0..1535: 127 gives 767; results above 1535 are clamped.
        val progress = value * 1535 / 254
        return if (progress > 1535) {
            1535
        } else progress
    }

    private fun mapProgressToHueValue(progress: Int): Int {
        // Scales 0..1535 back to 0..254: 768 gives 127; results above 254 are clamped.
        val hue = progress * 254 / 1535
        return if (hue > 254) {
            254
        } else hue
    }

    private fun drawHueSeekbar() {
        // The gradient spans the bar's current width.
        val xGradientPos = mHueSeekbar.width.toFloat()
        val hueGradient = LinearGradient(0f, 0f, xGradientPos, 0f, HueDetailFragment.MGRADIENT_COLORS, null, Shader.TileMode.CLAMP)
        val shape = RectShape()

        val shapeDrawable = ShapeDrawable(shape)
        val paint = shapeDrawable.paint
        paint.shader = hueGradient

        // 3 dp inset at the top and bottom.
        val dp = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            3f, // this is value in DP
            resources.displayMetrics
        ).toInt()

        val insetDrawable = InsetDrawable(shapeDrawable, 0, dp, 0, dp)
        mHueSeekbar.progressDrawable = insetDrawable
    }

    private fun setupHueSeekbar(seekBar: SeekBar) {
        drawHueSeekbar()

        // Max 1535 matches the hue mapping functions.
        seekBar.max = 1535
    }

    private fun setupSaturationSeekbar(seekbar: SeekBar) {
        val seekListener = object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Saturation text shows progress times 10 as a percent.
                val dimLevel = progress * 10
                mSaturationTextView.text = "$dimLevel%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        }

        seekbar.setOnSeekBarChangeListener(seekListener)
    }

    // Maps a saturation value (0..254) to a seek bar level (0..10), rounding half up
    private fun mapSaturationValueToProgressLevel(saturationValue: Int): Int {
        // 127 gives 50.0% and level 5; 140 gives 55% and level 6.
        val percentage = saturationValue / 254f * 100
        val remain= percentage.toInt() % 10
        val quotient = percentage.toInt() / 10
        val level = if (remain >= 5) quotient +1 else quotient

        return level
    }

    private fun setupBrightnessSeekbar(seekbar: SeekBar) {
        val seekListener = object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, index: Int, fromUser: Boolean) {
                // fromUser is not checked, so setting progress to 0 in code also opens the dialog;
                // a saved brightness below 10 gives progress 0.
                if (index == 0) {
                    seekBar.isEnabled = false
                    showInvalidRequesDialog()
                }
                val dimLevel = index*10
                mBrightnessTextView.text = "$dimLevel%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Remembers only non-zero positions, for the dialog to restore.
                if (seekBar.progress != 0) {
                    mBrightnessSeekLastPos = seekBar.progress
                }
            }
        }

        seekbar.setOnSeekBarChangeListener(seekListener)
    }

    private fun showInvalidRequesDialog() {
        // Not cancelable, so only OK restores the last position and re-enables the bar.
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.v2_mg_dim_leve_cannot_be_zero)
        builder.setPositiveButton(R.string.v2_ok) { _, _ ->
            mBrightnessSeekbar.progress = mBrightnessSeekLastPos
            mBrightnessSeekbar.isEnabled = true
        }
        val alert: AlertDialog = builder.create()
        alert.setCancelable(false)
        alert.setCanceledOnTouchOutside(false)
        mDialogs.add(alert)
        alert.show()
    }

    /**
     * Each mode button unchecks the previous mode, sets mTaiseiaCurMode, shows the setpoint and
     * fan blocks the mode allows, and clamps the fan speed to the allowed range.
     */
    private fun setupTaiseiaData() {

        // btn listener
        mTaiseiaModeCool.setOnClickListener {
            when (mTaiseiaCurMode) {
                0 -> {
                }
                1 -> mTaiseiaModeDry.isChecked = false
                2 -> mTaiseiaModeFan.isChecked = false
                3 -> mTaiseiaModeAuto.isChecked = false
                4 -> mTaiseiaModeHeat.isChecked = false
            }
            mTaiseiaCurMode = 0
            mTaiseiaModeCool.isChecked = true
            mTaiseiaTempBlock.visibility = View.VISIBLE
            mTaiseiaFanBlock.visibility = View.VISIBLE

            mTaiseiaFanAutoBtn.visibility = View.VISIBLE
            mTaiseiaFanOneBtn.visibility = View.VISIBLE
            mTaiseiaFanTwoBtn.visibility = View.VISIBLE
            mTaiseiaFanThreeBtn.visibility = View.VISIBLE
            mTaiseiaFanFourBtn.visibility = View.VISIBLE
            // Cool and heat allow every fan speed.
            mTaiseiaFanAutoBtn.isEnabled = true
            mTaiseiaFanOneBtn.isEnabled = true
            mTaiseiaFanTwoBtn.isEnabled = true
            mTaiseiaFanThreeBtn.isEnabled = true
            mTaiseiaFanFourBtn.isEnabled = true

        }
        mTaiseiaModeDry.setOnClickListener {
            when (mTaiseiaCurMode) {
                0 -> mTaiseiaModeCool.isChecked = false
                1 -> {
                }
                2 -> mTaiseiaModeFan.isChecked = false
                3 -> mTaiseiaModeAuto.isChecked = false
                4 -> mTaiseiaModeHeat.isChecked = false
            }

            mTaiseiaCurMode = 1
            mTaiseiaModeDry.isChecked = true
            mTaiseiaTempBlock.visibility = View.VISIBLE
            mTaiseiaFanBlock.visibility = View.VISIBLE

            mTaiseiaFanAutoBtn.visibility = View.INVISIBLE
            mTaiseiaFanThreeBtn.visibility = View.INVISIBLE
            mTaiseiaFanFourBtn.visibility = View.INVISIBLE

            mTaiseiaFanOneBtn.visibility = View.VISIBLE
            mTaiseiaFanTwoBtn.visibility = View.VISIBLE
            mTaiseiaFanAutoBtn.isEnabled = false
            mTaiseiaFanOneBtn.isEnabled = true
            mTaiseiaFanTwoBtn.isEnabled = true
            mTaiseiaFanThreeBtn.isEnabled = true
            mTaiseiaFanFourBtn.isEnabled = true

            // Dry allows fan speeds 1 and 2 only.
            if (mTaiseiaFanSpeed < 1) {
                mTaiseiaFanSpeed = 1
                mTaiseiaFanOneBtn.isChecked = true
            }
            if (mTaiseiaFanSpeed > 2) {
                mTaiseiaFanSpeed = 2
                mTaiseiaFanTwoBtn.isChecked = true
            }
        }
        mTaiseiaModeFan.setOnClickListener {

            when (mTaiseiaCurMode) {
                0 -> mTaiseiaModeCool.isChecked = false
                1 -> mTaiseiaModeDry.isChecked = false
                2 -> {
                }
                3 -> mTaiseiaModeAuto.isChecked = false
                4 -> mTaiseiaModeHeat.isChecked = false
            }

            mTaiseiaCurMode = 2
            mTaiseiaModeFan.isChecked = true
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.VISIBLE

            // Fan mode hides the setpoint and the auto fan.
            mTaiseiaFanAutoBtn.visibility = View.INVISIBLE

            mTaiseiaFanOneBtn.visibility = View.VISIBLE
            mTaiseiaFanTwoBtn.visibility = View.VISIBLE
            mTaiseiaFanThreeBtn.visibility = View.VISIBLE
            mTaiseiaFanFourBtn.visibility = View.VISIBLE
            mTaiseiaFanAutoBtn.isEnabled = false
            mTaiseiaFanOneBtn.isEnabled = true
            mTaiseiaFanTwoBtn.isEnabled = true
            mTaiseiaFanThreeBtn.isEnabled = true
            mTaiseiaFanFourBtn.isEnabled = true

            // Fan mode needs at least speed 1.
            if (mTaiseiaFanSpeed < 1) {
                mTaiseiaFanSpeed = 1
                mTaiseiaFanOneBtn.isChecked = true
            }

        }
        mTaiseiaModeAuto.setOnClickListener {
            when (mTaiseiaCurMode) {
                0 -> mTaiseiaModeCool.isChecked = false
                1 -> mTaiseiaModeDry.isChecked = false
                2 -> mTaiseiaModeFan.isChecked = false
                3 -> {
                }
                4 -> mTaiseiaModeHeat.isChecked = false
            }

            mTaiseiaCurMode = 3
            mTaiseiaModeAuto.isChecked = true
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.VISIBLE

            // Auto hides speeds three and four.
            mTaiseiaFanThreeBtn.visibility = View.INVISIBLE
            mTaiseiaFanFourBtn.visibility = View.INVISIBLE

            mTaiseiaFanAutoBtn.visibility = View.VISIBLE
            mTaiseiaFanOneBtn.visibility = View.VISIBLE
            mTaiseiaFanTwoBtn.visibility = View.VISIBLE

            mTaiseiaFanAutoBtn.isEnabled = true
            mTaiseiaFanOneBtn.isEnabled = true
            mTaiseiaFanTwoBtn.isEnabled = true
            mTaiseiaFanThreeBtn.isEnabled = false
            mTaiseiaFanFourBtn.isEnabled = false

            // Auto caps the fan speed at 2.
            if (mTaiseiaFanSpeed > 2) {
                mTaiseiaFanSpeed = 2
                mTaiseiaFanTwoBtn.isChecked = true
            }

        }
        mTaiseiaModeHeat.setOnClickListener {

            when (mTaiseiaCurMode) {
                0 -> mTaiseiaModeCool.isChecked = false
                1 -> mTaiseiaModeDry.isChecked = false
                2 -> mTaiseiaModeFan.isChecked = false
                3 -> mTaiseiaModeAuto.isChecked = false
            }

            mTaiseiaCurMode = 4
            mTaiseiaModeHeat.isChecked = true
            mTaiseiaTempBlock.visibility = View.VISIBLE
            mTaiseiaFanBlock.visibility = View.VISIBLE

            mTaiseiaFanAutoBtn.visibility = View.VISIBLE
            mTaiseiaFanOneBtn.visibility = View.VISIBLE
            mTaiseiaFanTwoBtn.visibility = View.VISIBLE
            mTaiseiaFanThreeBtn.visibility = View.VISIBLE
            mTaiseiaFanFourBtn.visibility = View.VISIBLE
            mTaiseiaFanAutoBtn.isEnabled = true
            mTaiseiaFanOneBtn.isEnabled = true
            mTaiseiaFanTwoBtn.isEnabled = true
            mTaiseiaFanThreeBtn.isEnabled = true
            mTaiseiaFanFourBtn.isEnabled = true
        }

        // Each fan button sets the speed only when it ends up checked.
        mTaiseiaFanAutoBtn.setOnClickListener {
            if (mTaiseiaFanAutoBtn.isChecked) {
                mTaiseiaFanSpeed = 0
            }
        }

        mTaiseiaFanOneBtn.setOnClickListener {
            if (mTaiseiaFanOneBtn.isChecked) {
                mTaiseiaFanSpeed = 1
            }
        }

        mTaiseiaFanTwoBtn.setOnClickListener {
            if (mTaiseiaFanTwoBtn.isChecked) {
                mTaiseiaFanSpeed = 2
            }
        }

        mTaiseiaFanThreeBtn.setOnClickListener {
            if (mTaiseiaFanThreeBtn.isChecked) {
                mTaiseiaFanSpeed = 3
            }
        }

        mTaiseiaFanFourBtn.setOnClickListener {
            if (mTaiseiaFanFourBtn.isChecked) {
                mTaiseiaFanSpeed = 4
            }
        }


        // seekbar
        mTaiseiaTempSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Reads the selected device to format the temperature in its unit; progress 9
                // shows 25 degrees.
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                // seek bar progress 0 stands for 16 degrees
                mTaiseiaTempText.text = UIHelper.getDegreeWithCurrentMeasurementUnit(device, (seekBar.progress + 16).toString(), resources)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
    }

    /**
     * Mode buttons set mThermoCurMode, show the setpoint blocks for that mode, set the bar range
     * and refresh the texts; performClick from the action listeners runs the same code.
     */
    private fun setupThermoData() {
        mThermoModeAuto.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                when(mThermoCurMode){
                    0 -> {}
                    1 -> {mThermoModeCool.isChecked = false
                    }
                    2 -> { mThermoModeHeat.isChecked = false
                    }
                    3 -> { mThermoModeAway.isChecked = false
                    }
                }
                mThermoCurMode = 0
                mThermoModeAuto.isChecked = true
                mThermoCoolTempBlock.visibility = View.VISIBLE
                mThermoHeatTempBlock.visibility = View.VISIBLE
                // Auto shows both setpoints.
                if (GlobalInfo.sTempertureFormat == "F"){
                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                    mThermoCoolTempText.text = ((mThermoCoolTempSeekbar.progress+ THERMOSTAT_LOWER_BOUND_F_COOL).toString()+resources.getString(R.string.v2_degree_f))
                    mThermoHeatTempText.text = ((mThermoHeatTempSeekbar.progress+ THERMOSTAT_LOWER_BOUND_F_HEAT).toString()+resources.getString(R.string.v2_degree_f))
                }else{
                    mThermoCoolTempSeekbar.max = 21
                    mThermoHeatTempSeekbar.max = 21
                    mThermoCoolTempText.text = ((mThermoCoolTempSeekbar.progress+ 11).toString()+resources.getString(R.string.v2_degree_c))
                    mThermoHeatTempText.text = ((mThermoHeatTempSeekbar.progress+ 9).toString()+resources.getString(R.string.v2_degree_c))
                }
            }
        })
        mThermoModeCool.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                when(mThermoCurMode){
                    0 -> {mThermoModeAuto.isChecked = false
                    }
                    1 -> {
                    }
                    2 -> { mThermoModeHeat.isChecked = false
                    }
                    3 -> { mThermoModeAway.isChecked = false
                    }
                }
                mThermoCurMode = 1
                mThermoModeCool.isChecked = true
                mThermoCoolTempBlock.visibility = View.VISIBLE
                // Cool shows only the cool setpoint.
                mThermoHeatTempBlock.visibility = View.GONE
                if (GlobalInfo.sTempertureFormat == "F"){
                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                    mThermoCoolTempText.text = ((mThermoCoolTempSeekbar.progress+ THERMOSTAT_LOWER_BOUND_F_COOL).toString()+resources.getString(R.string.v2_degree_f))
                }else{
                    mThermoCoolTempSeekbar.max = 21
                    mThermoCoolTempText.text = ((mThermoCoolTempSeekbar.progress+ 11).toString()+resources.getString(R.string.v2_degree_c))
                }
            }
        })
        mThermoModeHeat.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                when(mThermoCurMode){
                    0 -> {mThermoModeAuto.isChecked = false
                    }
                    1 -> { mThermoModeCool.isChecked = false
                    }
                    2 -> {
                    }
                    3 -> { mThermoModeAway.isChecked = false
                    }
                }
                mThermoCurMode = 2
                mThermoModeHeat.isChecked = true
                // Heat shows only the heat setpoint.
                mThermoCoolTempBlock.visibility = View.GONE
                mThermoHeatTempBlock.visibility = View.VISIBLE
                if (GlobalInfo.sTempertureFormat == "F"){
                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                    mThermoHeatTempText.text = ((mThermoHeatTempSeekbar.progress+ THERMOSTAT_LOWER_BOUND_F_HEAT).toString()+resources.getString(R.string.v2_degree_f))
                }else{
                    mThermoHeatTempSeekbar.max = 21
                    mThermoHeatTempText.text = ((mThermoHeatTempSeekbar.progress+ 9).toString()+resources.getString(R.string.v2_degree_c))
                }
            }
        })
        mThermoModeAway.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                when(mThermoCurMode){
                    0 -> {mThermoModeAuto.isChecked = false
                    }
                    1 -> { mThermoModeCool.isChecked = false
                    }
                    2 -> { mThermoModeHeat.isChecked = false
                    }
                    3 -> {
                    }
                }
                mThermoCurMode = 3
                mThermoModeAway.isChecked = true
                // Away shows both setpoints, like auto.
                mThermoCoolTempBlock.visibility = View.VISIBLE
                mThermoHeatTempBlock.visibility = View.VISIBLE
                if (GlobalInfo.sTempertureFormat == "F"){
                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                    mThermoCoolTempText.text = ((mThermoCoolTempSeekbar.progress+ THERMOSTAT_LOWER_BOUND_F_COOL).toString()+resources.getString(R.string.v2_degree_f))
                    mThermoHeatTempText.text = ((mThermoHeatTempSeekbar.progress+ THERMOSTAT_LOWER_BOUND_F_HEAT).toString()+resources.getString(R.string.v2_degree_f))
                }else{
                    mThermoCoolTempSeekbar.max = 21
                    mThermoHeatTempSeekbar.max = 21
                    mThermoCoolTempText.text = ((mThermoCoolTempSeekbar.progress+ 11).toString()+resources.getString(R.string.v2_degree_c))
                    mThermoHeatTempText.text = ((mThermoHeatTempSeekbar.progress+ 9).toString()+resources.getString(R.string.v2_degree_c))
                }

            }
        })
        mThermoCoolTempSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Cool text: Fahrenheit uses the cool lower bound, Celsius shows progress plus 11.
                if (GlobalInfo.sTempertureFormat == "F"){
                    mThermoCoolTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(),resources, THERMOSTAT_LOWER_BOUND_F_COOL)
                }else{
                    mThermoCoolTempText.text = ((seekBar.progress+ 11).toString()+resources.getString(R.string.v2_degree_c))
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
        mThermoHeatTempSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Device actions read the selected device; radiators in Celsius show half degrees,
                // so progress 30 shows 20.0.
                if (mActionTypeSpinner.selectedItem == DEVICE_ACTION){
                    val dev: Device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                    if (dev.type == "device_type.radiator"){
                        if (GlobalInfo.sTempertureFormat == "F"){
                            mThermoHeatTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(),resources, RADIATOR_LOWER_BOUND_F)
                        }else{
                            mThermoHeatTempText.text = UIHelper.getDegreeWithCurrentMeasurementUnit(
                                dev,
                                (seekBar.progress.toFloat()/2+5).toString()
                                ,resources
                            )
                        }
                    }else{
                        if (GlobalInfo.sTempertureFormat == "F"){
                            mThermoHeatTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(),resources, THERMOSTAT_LOWER_BOUND_F_HEAT)
                        }else{
                            mThermoHeatTempText.text = UIHelper.getDegreeWithCurrentMeasurementUnit(
                                dev,
                                (seekBar.progress+ 9).toString(),resources
                            )
                        }
                    }
                }else{
                    // Group actions decide radiator or thermostat from the group type label.
                    if (mGroupTypeSpinner.selectedItem == getString(R.string.v2_de_type_radiator)){
                        if (GlobalInfo.sTempertureFormat == "F"){
                            mThermoHeatTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(),resources, RADIATOR_LOWER_BOUND_F)
                        }else{
                            mThermoHeatTempText.text = ((seekBar.progress.toFloat()/2+5).toString()+resources.getString(R.string.v2_degree_c))
                        }
                    }else{
                        if (GlobalInfo.sTempertureFormat == "F"){
                            mThermoHeatTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(),resources, THERMOSTAT_LOWER_BOUND_F_HEAT)
                        }else{
                            mThermoHeatTempText.text = ((seekBar.progress+ 9).toString()+resources.getString(R.string.v2_degree_c))
                        }
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    /**
     * typeID 100 bars format the text with each device's own temperature unit instead of the
     * global one.
     */
    private fun setupThermo15Data() {
        mThermo15CoolTempSeekbar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                val selectedDevice =
                    mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                // Fahrenheit cool uses the cool lower bound; Celsius shows progress plus 11.
                if (selectedDevice.tempFormat == "F") {
                    mThermo15CoolTempText.text = UIHelper.getDegreeWithFahrenheit(
                        seekBar.progress.toString(), resources, THERMOSTAT_LOWER_BOUND_F_COOL
                    )
                } else {
                    mThermo15CoolTempText.text = (seekBar.progress + 11).toString() +
                            resources.getString(R.string.v2_degree_c)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        mThermo15HeatTempSeekbar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                val selectedDevice = mCurrentShownDeviceList[
                        mDeviceSpinner.selectedItemPosition
                ]
                // Heat text follows the device unit, with the radiator lower bound for radiators.
                if (selectedDevice.tempFormat == "F") {
                    if (selectedDevice.type == "device_type.radiator") {
                        mThermo15HeatTempText.text = UIHelper.getDegreeWithFahrenheit(
                            seekBar.progress.toString(),
                            resources,
                            RADIATOR_LOWER_BOUND_F
                        )
                    } else {
                        mThermo15HeatTempText.text = UIHelper.getDegreeWithFahrenheit(
                            seekBar.progress.toString(), resources, THERMOSTAT_LOWER_BOUND_F_HEAT
                        )
                    }
                } else if (selectedDevice.type == "device_type.radiator") {
                    // Radiators step in half degrees from 5
                    mThermo15HeatTempText.text = UIHelper.getDegreeWithCurrentMeasurementUnit(
                        selectedDevice, (seekBar.progress.toFloat() / 2 + 5).toString(), resources
                    )
                } else {
                    mThermo15HeatTempText.text = UIHelper.getDegreeWithCurrentMeasurementUnit(
                        selectedDevice, (seekBar.progress + 9).toString(), resources
                    )
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    // Maps a 0-10 progress level onto the 0-254 saturation range
    private fun mapProgressLevelToSaturationValue(progressLevel: Int): Int {
        // Scales 0..10 to 0..254: 5 gives 127 and 10 gives 254.
        return (progressLevel / 10f * 254).toInt()
    }
}
