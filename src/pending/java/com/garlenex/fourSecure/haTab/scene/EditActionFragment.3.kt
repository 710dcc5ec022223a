package com.garlenex.fourSecure.haTab.scene

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.Group
import com.skydoves.colorpickerpreference.ColorPickerView

// Fragment for editing a scene action; holds the widgets and shown-item lists of the action editor.
class EditActionFragment: CommandFragment() {

    // UI Components
    private lateinit var mSceneSpinnerBlock: View

    // Block and source spinners
    private lateinit var mActionTypeSpinner: Spinner
    /**
     * Like every lateinit widget field here, reading this before it is assigned throws
     * UninitializedPropertyAccessException, and no null state exists to test for instead.
     */
    private lateinit var mDeviceSpinnerBlock: View
    private lateinit var mGroupTypeSpinnerBlock: View
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mGroupSpinner: Spinner
    private lateinit var mGroupTypeSpinner: Spinner
    private lateinit var mAreaSpinnerBlock: View
    private lateinit var mModeSpinnerBlock: View
    private lateinit var mAlarmSpinnerBlock: View

    // RGB Block

    private lateinit var mColorPickerBlock: View
    private lateinit var mColorPickerView: ColorPickerView

    // HUE Block
    private lateinit var mHueBlock: View
    private lateinit var mBrightnessBlock: View
    private lateinit var mBrightnessSeekbar: SeekBar
    private lateinit var mBrightnessTextView: TextView
    private lateinit var mSaturationBlock: View
    private lateinit var mSaturationTextView: TextView

    // Presets
    private lateinit var mColorPresetBlock: View
    /**
     * The nine presets are separate fields rather than a collection, so code that treats them
     * alike has to name each one.
     */
    private lateinit var mPresetColor1: Button
    private lateinit var mPresetColor2: Button
    private lateinit var mPresetColor3: Button
    private lateinit var mPresetColor4: Button
    private lateinit var mPresetColor5: Button
    private lateinit var mPresetColor6: Button
    private lateinit var mPresetColor7: Button
    private lateinit var mPresetColor8: Button
    private lateinit var mPresetColor9: Button

    // Actual Color
    private lateinit var mActualColorBlock: View
    /**
     * Nullable rather than lateinit, so null is a valid resting state and every read has to handle
     * it.
     */
    private var currentColorDrawable: GradientDrawable? = null

    // WhitesPicker
    private lateinit var mWhitesPickerBlock: View
    private lateinit var mWhitesPickerView: ColorPickerView

    // Device Spinner & General Fan Mode Block
    private lateinit var mActionSpinnerBlock: View // General block where all other blocks are visible aside from device spinner

    // THERMOSTAT GENERAL BLock
    private lateinit var mThermoModeBlock: View
    private lateinit var mThermoCoolTempBlock: View
    private lateinit var mThermoHeatTempBlock: View

    // THERMOSTAT Sliders and Input
    private lateinit var mThermoCoolTempSeekbar: SeekBar
    private lateinit var mThermoHeatTempSeekbar: SeekBar
    private lateinit var mThermoCoolTempText: TextView
    private lateinit var mThermoHeatTempText: TextView

    // THERMOSTAT Toggles
    private lateinit var mThermoModeAway: ToggleButton
    private lateinit var mThermoModeAuto: ToggleButton
    private lateinit var mThermoModeHeat: ToggleButton
    private lateinit var mThermoModeCool: ToggleButton

    // TAISEIA FAN Block
    private lateinit var mTaiseiaFanBlock: View
    private lateinit var mTaiseiaModeBlock: View
    private lateinit var mTaiseiaTempBlock: View

    // TAISEIA FAN Toggles
    private lateinit var mTaiseiaModeAuto: ToggleButton
    private lateinit var mTaiseiaModeCool: ToggleButton
    private lateinit var mTaiseiaModeDry: ToggleButton
    private lateinit var mTaiseiaModeFan: ToggleButton
    private lateinit var mTaiseiaModeHeat: ToggleButton
    private lateinit var mTaiseiaFanOneBtn: RadioButton
    private lateinit var mTaiseiaFanTwoBtn: RadioButton
    private lateinit var mTaiseiaFanThreeBtn: RadioButton
    private lateinit var mTaiseiaFanFourBtn: RadioButton
    private lateinit var mTaiseiaFanAutoBtn: RadioButton
    private lateinit var mTaiseiaTempSeekbar: SeekBar
    private lateinit var mTaiseiaTempText: TextView

    // Sections
    private lateinit var mActionSpinner: Spinner
    private lateinit var mExtraAttributeSpinnerBlock: View
    private lateinit var mExtraAttruibuteText: TextView
    // THERMOSTAT Sliders and Input
    private lateinit var mThermo15CoolTempSeekbar: SeekBar
    private lateinit var mThermo15HeatTempSeekbar: SeekBar
    private lateinit var mThermo15CoolTempText: TextView
    private lateinit var mThermo15HeatTempText: TextView
    // THERMOSTAT 1.5 Blocks
    private lateinit var mThermo15ModeBlock: View
    private lateinit var mThermo15CoolTempBlock: View
    private lateinit var mThermo15HeatTempBlock: View
    // THERMOSTAT Toggles
    private lateinit var mThermo15ModeHeat: ToggleButton
    private lateinit var mTimePicker: TimePicker

    // other
    private var mCurrentShownDeviceList: ArrayList<Device>? = null
    /**
     * Both shown lists are nullable, so null (not set) and an empty list are distinct states, and
     * callers must check for null before iterating.
     */
    private var mCurrentShownGroupList: ArrayList<Group>? = null

}
