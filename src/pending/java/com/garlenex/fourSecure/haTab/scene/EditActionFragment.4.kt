package com.garlenex.fourSecure.haTab.scene

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.SceneAction
import com.skydoves.colorpickerpreference.ColorPickerView
import java.io.Serializable

/**
 * Screen for editing one scene action. Save returns the new action string together with the
 * original mSceneAction through the host activity's result, and Cancel closes the screen without
 * setting any result.
 */
class EditActionFragment : CommandFragment() {
    private var mSaveButton: Button? = null
    private var mCancelButton: Button? = null

    private var mGroupTypeSpinner: Spinner? = null
    private var mGroupSpinner: Spinner? = null
    private var mActionSpinner: Spinner? = null
    private var mModeSpinner: Spinner? = null
    private var mExtraAttributeSpinner: Spinner? = null
    private var mTimePicker: TimePicker? = null
    private var mSceneSpinner: Spinner? = null
    private var mAreaSpinner: Spinner? = null
    private var mDeviceSpinner: Spinner? = null
    private var mAlarmSpinner: Spinner? = null

    private var mGroupTypeSpinnerBlock: View? = null
    private var mGroupSpinnerBlock: View? = null
    private var mDeviceSpinnerBlock: View? = null
    private var mActionSpinnerBlock: View? = null
    private var mAreaSpinnerBlock: View? = null
    private var mExtraAttributeSpinnerBlock: View? = null
    private var mHueBlock: View? = null
    private var mSaturationBlock: View? = null
    private var mModeSpinnerBlock: View? = null
    private var mBrightnessBlock: View? = null
    private var mSceneSpinnerBlock: View? = null
    private var mAlarmSpinnerBlock: View? = null
    private var mTaiseiaModeBlock: View? = null
    private var mTaiseiaTempBlock: View? = null
    private var mTaiseiaFanBlock: View? = null
    private var mThermoModeBlock: View? = null
    private var mThermoCoolTempBlock: View? = null
    private var mThermoHeatTempBlock: View? = null
    private var mThermo15ModeBlock: View? = null
    private var mThermo15CoolTempBlock: View? = null
    private var mThermo15HeatTempBlock: View? = null

    private var mHueSeekbar: SeekBar? = null
    private var mSaturationSeekbar: SeekBar? = null
    private var mBrightnessSeekbar: SeekBar? = null
    private var mSaturationTextView: TextView? = null
    private var mBrightnessTextView: TextView? = null
    private var mBrightnessLabelTextView: TextView? = null
    private var mTaiseiaModeCool: ToggleButton? = null
    private var mTaiseiaModeDry: ToggleButton? = null
    private var mTaiseiaModeFan: ToggleButton? = null
    private var mTaiseiaModeAuto: ToggleButton? = null
    private var mTaiseiaModeHeat: ToggleButton? = null
    private var mTaiseiaTempSeekbar: SeekBar? = null
    private var mTaiseiaFanAutoBtn: RadioButton? = null
    private var mTaiseiaFanOneBtn: RadioButton? = null
    private var mTaiseiaFanTwoBtn: RadioButton? = null
    private var mTaiseiaFanThreeBtn: RadioButton? = null
    private var mTaiseiaFanFourBtn: RadioButton? = null
    private var mTaiseiaTempText: TextView? = null
    private var mExtraAttruibuteText: TextView? = null
    private var mThermoModeAuto: ToggleButton? = null
    private var mThermoModeCool: ToggleButton? = null
    private var mThermoModeHeat: ToggleButton? = null
    private var mThermoModeAway: ToggleButton? = null
    private var mThermoCoolTempSeekbar: SeekBar? = null
    private var mThermoHeatTempSeekbar: SeekBar? = null
    private var mThermoCoolTempText: TextView? = null
    private var mThermoHeatTempText: TextView? = null

    private var mThermo15HeatTempSeekbar: SeekBar? = null
    private var mThermo15CoolTempSeekbar: SeekBar? = null
    private var mThermo15HeatTempText: TextView? = null
    private var mThermo15CoolTempText: TextView? = null
    private var mThermo15ModeHeat: ToggleButton? = null
    private var mThermo15ModeCool: ToggleButton? = null

    private var mColorPickerView: ColorPickerView? = null
    private var mWhitesPickerView: ColorPickerView? = null
    private var mColorPresetBlock: View? = null
    private var mColorPickerBlock: View? = null
    private var mWhitesPickerBlock: View? = null
    private var mActualColorBlock: View? = null
    private var mActualColor: View? = null
    private var mCurrentColorDrawable: GradientDrawable? = null
    /**
     * Assigned in onCreateView. Any read before the view exists throws.
     */
    lateinit var mActionText: TextView
    lateinit var mUPICText: TextView
    /**
     * Every optional input block, collected in onCreateView in a fixed order so the blocks can be
     * handled as one list. It is filled once per view creation, so a second onCreateView on the
     * same instance appends a second set of views.
     */
    private val mSpinnerBlocks = ArrayList<View>()

    var mDevice: Device? = null
    var mGroup: Group? = null

    lateinit var mSceneAction: SceneAction


    var mShowApplyScene = false

    private var mActionTypeSpinner: Spinner? = null
    /**
     * Save reads this list at mDeviceSpinner's selected position, so it must hold the same items
     * in the same order as that spinner's adapter. While it is null, a device-type Save throws on
     * the !! at the bounds check.
     */
    private var mCurrentShownDeviceList: ArrayList<Device>? = null
    /**
     * Same rule as the device list. It is indexed by mGroupSpinner's selected position, and must
     * be non-null whenever a group-type Save runs.
     */
    private var mCurrentShownGroupList: ArrayList<Group>? = null
    /**
     * Starts at the brightness seekbar's progress as it stands when the view is built.
     */
    private var mBrightnessSeekLastPos: Int = 0
    /**
     * Save reads only two values here. Values 0 and 3 make Save require the cool setpoint to be at
     * least the heat setpoint before the action is accepted.
     */
    private var mThermoCurMode = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_edit_action, container, false)

        // Everything below relies on every id existing in fragment_edit_action. Each `as` cast and
        // each `!!` throws at once if a view is missing.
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
            // This assignment runs after the earlier "10%", so "50%" is the text shown before the
            // setup calls below run.
            mBrightnessTextView!!.text = "50%"
            // This captures the seekbar's initial progress. The value is read before
            // setupBrightnessSeekbar, so any progress that setup changes is not reflected here.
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

            // The `!!` makes a missing block fail here during view creation rather than later when
            // the list is used.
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

            // These setup calls read the view fields assigned above. They must stay after all
            // lookups and before the Save listener can fire.
            initActionTypeSpinner()
            initModeSpinner()
            initSceneSpinner()
            initAreaSpinner()
            setExtraSpinnerWithSwitchOnPeriods()
            setupSaturationSeekbar(mSaturationSeekbar!!)
            setupBrightnessSeekbar(mBrightnessSeekbar!!)
            setupTaiseiaData()
            setupThermoData()
            setupThermo15Data()
            // `as GradientDrawable?` leaves null as null, but it throws ClassCastException if the
            // light_color background is any other Drawable type.
            mCurrentColorDrawable = mActualColor?.background as GradientDrawable?
            initPresetColor(v)

            // Every accepted path below has the same shape. The result is set only when
            // produceActionString() is non-null, and the activity finishes either way. A null
            // string therefore closes the screen with whatever result was already set, which is
            // RESULT_CANCELED unless something set another.
            mSaveButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent()

                    // The selected spinner item is compared by equality with the DEVICE_ACTION
                    // constant, so the spinner's items must be exactly those constant values.
                    if (mActionTypeSpinner!!.selectedItem == DEVICE_ACTION) {
                        // -1 is the spinner's value for no selection. If the position is -1 or
                        // beyond the list, this branch does nothing at all: no result is set and
                        // the screen stays open.
                        if (mCurrentShownDeviceList!!.size > mDeviceSpinner!!.selectedItemPosition && mDeviceSpinner!!.selectedItemPosition != -1) {
                            val device: Device =
                                mCurrentShownDeviceList!!.get(mDeviceSpinner!!.selectedItemPosition)
                            // Only devices of this exact type string go through the setpoint
                            // check. Every other device type saves directly in the else branch.
                            if (device.type == "device_type.thermostat") {
                                // Thermostats with typeID "100" are exempt from the cool/heat
                                // check and save immediately.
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
                                    finishCurrentActivity()
                                } else {
                                    // Only the "on" action is validated. Any other action position
                                    // for a thermostat saves without checking setpoints.
                                    if (mActionSpinner!!.selectedItemPosition == ACTION_THERMO_ON_INDEX) {
                                        // In modes 0 and 3 both setpoints apply, so the cool
                                        // setpoint may not fall below the heat setpoint. In every
                                        // other mode the two seekbars are ignored here.
                                        if (mThermoCurMode == 0 || mThermoCurMode == 3) {
                                            // The comparison uses raw seekbar progress, so it
                                            // matches the temperatures only if both seekbars map
                                            // progress to temperature the same way. For example,
                                            // cool 20 and heat 22 shows the dialog; 22 and 22
                                            // passes.
                                            if (mThermoCoolTempSeekbar!!.progress < mThermoHeatTempSeekbar!!.progress) {
                                                val builder: AlertDialog.Builder =
                                                    AlertDialog.Builder(requireContext())
                                                builder.setTitle("")
                                                builder.setMessage(R.string.v2_mg_thermostat_heat_cool_apart)
                                                val dialog: AlertDialog = builder.create()
                                                // mDialogs comes from CommandFragment and must be
                                                // non-null here. Rejection only shows this dialog,
                                                // so the screen stays open for the user to correct
                                                // the setpoints.
                                                mDialogs!!.add(dialog)
                                                dialog.show()
                                                // Both settings take effect even though they are
                                                // applied after show(), so the message can be
                                                // dismissed by back or by an outside tap.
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
                        // Same bounds rule as the device branch, with one difference. Here an
                        // invalid or empty selection does not stop Save; it falls through to the
                        // unchecked save in the else branch below.
                        if (mCurrentShownGroupList!!.size > mGroupSpinner!!.selectedItemPosition && mGroupSpinner!!.selectedItemPosition != -1) {
                            val group: Group =
                                mCurrentShownGroupList!!.get(mGroupSpinner!!.selectedItemPosition)
                            // Groups are matched on "thermostat", not "device_type.thermostat" as
                            // devices are. Groups have no typeID exemption, so every thermostat
                            // group's "on" action is checked.
                            if (group.mType == "thermostat") {

                                if (mActionSpinner!!.selectedItemPosition == ACTION_THERMO_ON_INDEX) {
                                    // Same rule as for devices. In modes 0 and 3, cool progress
                                    // below heat progress is rejected with the dialog and nothing
                                    // is saved.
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
                            // This is reached when the group position is -1 or out of range.
                            // Unlike the device case, the action is still produced and the screen
                            // closes.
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
                        // Action types other than device and group are saved without any selection
                        // or setpoint check.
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

            // No setResult call is made here, so the caller receives whatever result the activity
            // already holds, which is RESULT_CANCELED unless something set another.
            mCancelButton!!.setOnClickListener {
                finishCurrentActivity()
            }
        }
        return v
    }
}
