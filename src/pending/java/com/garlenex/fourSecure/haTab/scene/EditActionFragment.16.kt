package com.garlenex.fourSecure.haTab.scene

import android.view.View
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.ToggleButton
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import java.util.ArrayList

class EditActionFragment : CommandFragment() {
    private lateinit var mTaiseiaFanAutoBtn: RadioButton
    private lateinit var mTaiseiaFanFourBtn: RadioButton
    private lateinit var mTaiseiaFanOneBtn: RadioButton
    /**
     * Fan speed is 0 for auto, or 1 to 4.
     */
    private var mTaiseiaFanSpeed = 0
    private lateinit var mTaiseiaFanThreeBtn: RadioButton
    private lateinit var mTaiseiaFanTwoBtn: RadioButton
    private lateinit var mTaiseiaModeAuto: ToggleButton
    private lateinit var mTaiseiaModeCool: ToggleButton
    private lateinit var mTaiseiaModeDry: ToggleButton
    private lateinit var mTaiseiaModeFan: ToggleButton
    private lateinit var mTaiseiaModeHeat: ToggleButton
    private lateinit var mTaiseiaTempSeekbar: SeekBar
    private var mCurrentShownDeviceList = ArrayList<Device>()
    /**
     * Mode code of the toggle that is currently checked, starting at cool.
     */
    private var mTaiseiaCurMode = 0

    /**
     * Wires the mode toggles, speed buttons and temperature seekbar. All lateinit views must be
     * bound before this runs.
     */
    private fun setupTaiseiaData() {

        // btn listener
        mTaiseiaModeCool.setOnClickListener {
            // Only the previous mode's toggle is cleared, which keeps the five toggles acting as a
            // single choice; the mode codes are 0 cool, 1 dry, 2 fan, 3 auto, 4 heat.
            when (mTaiseiaCurMode) {
                0 -> {
                }
                1 -> mTaiseiaModeDry.isChecked = false
                2 -> mTaiseiaModeFan.isChecked = false
                3 -> mTaiseiaModeAuto.isChecked = false
                4 -> mTaiseiaModeHeat.isChecked = false
            }
            mTaiseiaCurMode = 0
            // Clicking a ToggleButton that is already on flips it off, so it is forced back on to
            // keep exactly one mode selected.
            mTaiseiaModeCool.isChecked = true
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

            // Dry mode offers only speeds one and two, so the stored speed is clamped into 1..2.
            // Setting isChecked does not fire the click listeners, so mTaiseiaFanSpeed is assigned
            // directly as well.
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
            // Fan mode takes no temperature, so the block is removed from the layout instead of
            // just hidden.
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.VISIBLE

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

            // Fan mode hides the auto button, so an auto speed of 0 is raised to 1.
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
            // Auto mode also takes no temperature.
            mTaiseiaTempBlock.visibility = View.GONE
            mTaiseiaFanBlock.visibility = View.VISIBLE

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

            // Auto mode hides and disables speeds three and four, so a stored 3 or 4 drops to 2.
            if (mTaiseiaFanSpeed > 2) {
                mTaiseiaFanSpeed = 2
                mTaiseiaFanTwoBtn.isChecked = true
            }

        }
        mTaiseiaModeHeat.setOnClickListener {

            // Heat needs no case 4, because clicking heat again leaves nothing else to clear.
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

        // Each speed is stored only while its button is checked; 0 means auto and 1 to 4 are fixed
        // speeds.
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
                // The spinner position is used as an index into mCurrentShownDeviceList, so the
                // list must match the spinner's entries or this lookup throws.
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
}
