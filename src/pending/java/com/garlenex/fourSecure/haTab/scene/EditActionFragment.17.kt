package com.garlenex.fourSecure.haTab.scene

import android.view.View
import android.widget.SeekBar
import android.widget.ToggleButton
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device

class EditActionFragment : CommandFragment() {

    /**
     * Selected mode, as set by the four toggle handlers: 0 auto, 1 cool, 2 heat, 3 away. Each
     * handler unchecks the toggle for the previous value, so only one toggle stays checked.
     */
    private var mThermoCurMode = 0

    private lateinit var mThermoModeAuto: ToggleButton
    private lateinit var mThermoModeCool: ToggleButton
    private lateinit var mThermoModeHeat: ToggleButton
    private lateinit var mThermoModeAway: ToggleButton

    private lateinit var mThermoCoolTempSeekbar: SeekBar
    private lateinit var mThermoHeatTempSeekbar: SeekBar

    private val mCurrentShownDeviceList = ArrayList<Device>()

    /**
     * Wires the mode toggles and the two temperature seek bars. Must run after the lateinit views
     * are assigned, or the first access throws.
     */
    private fun setupThermoData() {
        mThermoModeAuto.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Unchecks only the previously selected toggle. Any other value of mThermoCurMode
                // leaves every toggle as it is.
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
                // A ToggleButton flips its own state on click, so re-tapping the selected mode
                // would clear it. Forcing true keeps it checked.
                mThermoModeAuto.isChecked = true
                // Auto and away show both setpoints. Cool hides the heat block and heat hides the
                // cool block.
                mThermoCoolTempBlock.visibility = View.VISIBLE
                mThermoHeatTempBlock.visibility = View.VISIBLE
                if (GlobalInfo.sTempertureFormat == "F"){
                    // Max is set before progress is read because SeekBar clamps progress to the
                    // new max, so the label shows the clamped value.
                    mThermoCoolTempSeekbar.max = THERMOSTAT_INTERVAL_F
                    mThermoHeatTempSeekbar.max = THERMOSTAT_INTERVAL_F
                    mThermoCoolTempText.text = ((mThermoCoolTempSeekbar.progress+ THERMOSTAT_LOWER_BOUND_F_COOL).toString()+resources.getString(R.string.v2_degree_f))
                    mThermoHeatTempText.text = ((mThermoHeatTempSeekbar.progress+ THERMOSTAT_LOWER_BOUND_F_HEAT).toString()+resources.getString(R.string.v2_degree_f))
                }else{
                    // Celsius uses 22 steps (0..21). Cool adds 11, giving 11..32; heat adds 9,
                    // giving 9..30. For example, progress 10 shows cool 21 and heat 19.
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
            // Runs for programmatic changes too, since fromUser is ignored. This keeps the label
            // in sync when max clamps the progress.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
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
                // Device actions take the unit and radiator check from the selected device. Group
                // actions decide from the group type spinner instead.
                if (mActionTypeSpinner.selectedItem == DEVICE_ACTION){
                    // mCurrentShownDeviceList must hold the spinner's entries in the same order,
                    // because the spinner position is used as the list index.
                    val dev: Device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                    // In Celsius, radiators use half-degree steps from 5: progress/2 + 5. Progress
                    // 10 gives "10.0" and progress 11 gives "10.5", a decimal string unlike the
                    // integer thermostat values.
                    if (dev.type == "device_type.radiator"){
                        if (GlobalInfo.sTempertureFormat == "F"){
                            mThermoHeatTempText.text = UIHelper.getDegreeWithFahrenheit(seekBar.progress.toString(),resources, RADIATOR_LOWER_BOUND_F)
                        }else{
                            // Unlike the group branch, this formats through the device's own
                            // measurement unit rather than a fixed Celsius suffix.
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
                    // Radiator is detected by comparing the spinner item with the localized type
                    // label, so both must come from the same string resource.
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
}
