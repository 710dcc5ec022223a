package com.garlenex.fourSecure.haTab.scene

import android.graphics.Point
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton
import com.garlenex.fourSecure.command.CommandFragment
import com.skydoves.colorpickerpreference.ColorPickerView

/**
 * Every view field here is lateinit, so reading one before it is assigned throws
 * UninitializedPropertyAccessException. They must all be bound before any listener or update code
 * touches them.
 */
class EditActionFragment : CommandFragment() {
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mAreaSpinnerBlock: View
    private lateinit var mDeviceSpinnerBlock: View
    private lateinit var mModeSpinnerBlock: View
    private lateinit var mSceneSpinnerBlock: View
    private lateinit var mGroupSpinner: Spinner
    private lateinit var mGroupSpinnerBlock: View
    private lateinit var mGroupTypeSpinner: Spinner
    private lateinit var mGroupTypeSpinnerBlock: View

    /**
     * This is a plain Int starting at 0, not lateinit, so it can be read safely before any view is
     * bound.
     */
    private var mThermo15CurMode = 0

    private lateinit var mBrightnessBlock: View
    private lateinit var mBrightnessSeekbar: SeekBar
    private lateinit var mBrightnessTextView: TextView
    private lateinit var mHueBlock: View
    private lateinit var mSaturationBlock: View
    private lateinit var mSaturationTextView: TextView
    private lateinit var mColorPickerBlock: View
    private lateinit var mColorPickerView: ColorPickerView
    private lateinit var mColorPresetBlock: View
    /**
     * The nine presets are separate fields, not a list, so adding or removing a preset means
     * changing these declarations too.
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
    /**
     * This is also lateinit, so it has no default point. Reading it before the first assignment
     * throws instead of giving (0, 0).
     */
    private lateinit var mLastPoint: Point

    private lateinit var mThermoCoolTempBlock: View

    private lateinit var mTaiseiaModeBlock: View
    private lateinit var mTaiseiaModeAuto: ToggleButton
    private lateinit var mTaiseiaModeCool: ToggleButton
    private lateinit var mTaiseiaModeFan: ToggleButton
    private lateinit var mTaiseiaModeDry: ToggleButton
    private lateinit var mTaiseiaModeHeat: ToggleButton
    private lateinit var mTaiseiaFanBlock: View
    private lateinit var mTaiseiaFanAutoBtn: RadioButton
    private lateinit var mTaiseiaFanOneBtn: RadioButton
    private lateinit var mTaiseiaFanTwoBtn: RadioButton
    private lateinit var mTaiseiaFanThreeBtn: RadioButton
    private lateinit var mTaiseiaFanFourBtn: RadioButton
    private lateinit var mTaiseiaTempText: TextView
    private lateinit var mTaiseiaTempSeekbar: SeekBar
    private lateinit var mTaiseiaTempBlock: View

    private lateinit var mThermo15ModeBlock: View
    private lateinit var mThermo15ModeHeat: ToggleButton
    private lateinit var mThermo15HeatTempBlock: View
    private lateinit var mThermo15HeatTempText: TextView
    private lateinit var mThermo15HeatTempSeekbar: SeekBar
    private lateinit var mThermo15CoolTempBlock: View
    private lateinit var mThermo15CoolTempText: TextView
    private lateinit var mThermo15CoolTempSeekbar: SeekBar

    private lateinit var mAlarmSpinnerBlock: View
    private lateinit var mExtraAttruibuteText: TextView
    private lateinit var mExtraAttributeSpinnerBlock: View
}
