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

class EditActionFragment: CommandFragment() {

    /**
     * Read once when the fragment is constructed, so a later change to
     * GlobalInfo.sTempertureFormat is not seen by this instance. Only the exact string "F" selects
     * Fahrenheit.
     */
    private val mIsTemperatureF = GlobalInfo.sTempertureFormat == "F"
    private var mGroup: Group? = null
    // For ColorPicker
    private lateinit var mLastPoint: Point
    private var mFirstTouch = false

    lateinit var mSceneAction: SceneAction
    private var mShowApplyScene = true

    private var mDevice: Device? = null
    private lateinit var mAlarmSpinner: Spinner
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mModeSpinner: Spinner
    private lateinit var mActionSpinner: Spinner
    private lateinit var mActionTypeSpinner: Spinner
    private lateinit var mGroupSpinner: Spinner
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mExtraAttributeSpinner: Spinner
    private lateinit var mSceneSpinner: Spinner
    private lateinit var mGroupTypeSpinner: Spinner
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

    lateinit var mUPICText: TextView
    private lateinit var mTimePicker: TimePicker
    private lateinit var mCancelButton: Button
    private lateinit var mSaveButton: Button

    lateinit var mActionText: TextView
    private lateinit var mExtraAttruibuteText: TextView

    private lateinit var mCurrentSelected:TextView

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
     * 0 is fully transparent black until a color is picked.
     */
    private var mLastColor: Int = 0
    private var mLastColorRGB: IntArray = IntArray(3)

    // For whites
    private lateinit var mWhitesPickerBlock: View
    private lateinit var mWhitesPickerView: ColorPickerView

    private var currentColorDrawable: GradientDrawable? = null
    private lateinit var mActualColor: View
    private lateinit var mActualColorBlock: View
    private var mBrightnessSeekLastPos = 0

    /**
     * Area numbers start at 1, while the GROUP values below start at 0.
     */
    private val AREA1 = 1
    private val AREA2 = 2
    private val AREA3 = 3
    private val AREA4 = 4
    private val AREA5 = 5

    /**
     * Unlike the other GROUP values, GROUP1 is a var, so it can be reassigned while the others
     * cannot.
     */
    private var GROUP1 = 0
    private val GROUP2 = 1
    private val GROUP3 = 2
    private val GROUP4 = 3
    private val GROUP5 = 4
    private val GROUP6 = 5

    private var mCurrentShownDeviceList = ArrayList<Device>()
    private var mCurrentShownGroupList = ArrayList<Group>()

    companion object {

        // These labels are read once, when the companion object is first touched.
        // MyApplication.instance must already exist by then, and a later locale change will not
        // refresh them.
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

        // The index constants overlap between groups (several equal 0), so each one is only
        // meaningful against the action list it is named for.
        val ACTION_TOGGLE_INDEX = 0

        val ACTION_DISARM = 0

        val ACTION_SHUTTER_ON_INDEX = 0
        val ACTION_SHUTTER_OFF_INDEX = 1

        // Switch indices 1 to 4 line up with ACTION_HUE_SWITCH_ON_INDEX to
        // ACTION_HUE_SWITCH_OFF_INDEX, and both groups put toggle at 0.
        val ACTION_SWITCH_ON_INDEX = 1
        val ACTION_SWITCH_ON_FOR_INDEX = 2
        val ACTION_SWITCH_ON_UNTIL_INDEX = 3
        val ACTION_SWITCH_OFF_INDEX = 4

        // HUE
        val ACTION_HUE_TOGGLE_INDEX = 0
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
        // Shares the value 0 with UPIC_APPLIANCE_BUTTON1_INDEX.
        val UPIC_APPLIANCE1_INDEX = 0
        val UPIC_APPLIANCE2_INDEX = 1
        val UPIC_APPLIANCE3_INDEX = 2
        val UPIC_APPLIANCE4_INDEX = 3
        val UPIC_APPLIANCE5_INDEX = 4

        val ACTION_DOOR_LOCK_INDEX = 0
        val ACTION_DOOR_UNLOCK_INDEX = 1
        val ACTION_TAISEIA_ON_INDEX = 0
        val ACTION_TAISEIA_OFF_INDEX = 1
        val ACTION_THERMO_ON_INDEX = 0
        val ACTION_THERMO_OFF_INDEX = 1
        val ACTION_EXTERNAL_OUTPUT_ON_INDEX = 0
        val ACTION_EXTERNAL_OUTPUT_OFF_INDEX = 1

        val ACTION_IR_ALERT_ON_INDEX = 0
        val ACTION_IR_ALERT_OFF_INDEX = 1

        private val RADIATOR_LOWER_BOUND_F = 41
        private val RADIATOR_INTERVAL_F = 45
        // Heat and cool share THERMOSTAT_INTERVAL_F, but the cool floor starts 4 degrees higher
        // (53 against 49).
        private val THERMOSTAT_LOWER_BOUND_F_HEAT = 49
        private val THERMOSTAT_LOWER_BOUND_F_COOL = 53
        private val THERMOSTAT_INTERVAL_F = 36
    }

    /**
     * -1 is outside every mode index, so it means no Taiseia mode is selected yet.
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
    private var mTaiseiaFanSpeed = 0

    private var mThermoPower = false

    /**
     * -1 means no thermostat mode is selected yet; mThermo15CurMode uses the same convention.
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
     * Each preset dereferences currentColorDrawable with !!, so it must be assigned before any
     * preset button can be clicked, or the click throws NullPointerException. Clicks from any
     * other view id fall through and change nothing.
     */
    private val presetColorBtnListener = View.OnClickListener {
        when (it.id) {
            R.id.color_preset_1 -> {
                updatePresetColorChecked(mPresetColor1)
                // parseColor turns "#rrggbb" into an opaque ARGB int; the same string is parsed
                // again for mLastColor, so the swatch and the stored value match.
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
                // Only the two white presets copy the parsed color into mLastColorRGB here; the
                // other seven presets leave the previous RGB values in place. Channels are 0..255,
                // so "#fcecdc" stores 252, 236, 220.
                mLastColorRGB[0] = Color.red(mLastColor)
                mLastColorRGB[1] = Color.green(mLastColor)
                mLastColorRGB[2] = Color.blue(mLastColor)
            }
            R.id.color_preset_9 -> {
                updatePresetColorChecked(mPresetColor9)
                currentColorDrawable!!.setColor(Color.parseColor("#f1a253"))
                mLastColor = Color.parseColor("#f1a253")
                // "#f1a253" splits into 241, 162, 83.
                mLastColorRGB[0] = Color.red(mLastColor)
                mLastColorRGB[1] = Color.green(mLastColor)
                mLastColorRGB[2] = Color.blue(mLastColor)
            }
        }
    }

}
