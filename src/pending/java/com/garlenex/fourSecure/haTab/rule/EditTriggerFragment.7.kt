package com.garlenex.fourSecure.haTab.rule

import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment

// Sets up the lux, humidity, power and region controls of the rule editor and fills them
// from the parsed rule condition.
class EditTriggerFragment : CommandFragment() {

    private lateinit var mHumiditySpinner: Spinner
    private lateinit var mLuxSpinner: View
    private lateinit var mLuxnumberPicker: NumberPicker

    private lateinit var mRegionSpinner: Spinner
    private lateinit var mPowerEditText: EditText
    private lateinit var mCondition: ParsedRuleCondition




    private fun initLuxSpinner(type : String) {

        mLuxSpinner.setOnClickListener {
            mLuxnumberPicker.visibility = View.VISIBLE
            mLuxnumberPickerBlock.visibility = View.VISIBLE
        }

        val content = mLuxSpinner.findViewById<TextView>(R.id.lux_content)

        // Labels are cleared before the range is set, so the picker shows plain numbers from 0 to
        // 16.
        mLuxnumberPicker.displayedValues = null
        mLuxnumberPicker.minValue = 0
        mLuxnumberPicker.maxValue = 16
        // Wrapping is turned off before a value is set, so a stored value outside 0..16 is clamped
        // rather than wrapped.
        mLuxnumberPicker.wrapSelectorWheel = false

        if(type == Triggers.LUX_ABOVE) {
            // "Above" starts from the range minimum and "below" starts from the range maximum.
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


    private fun initHumiditySpinner(type : String) {

        // This builds 21 labels, from "0%" to "100%" in steps of 5.
        val humidity: MutableList<String> = listOf(0..100 step 5).flatten().map{i -> i.toString()+"%"}.toTypedArray().toMutableList()

        val humiditySpinner = ArrayAdapter<String>(context, R.layout.spinner_text, humidity.toTypedArray())
        humiditySpinner.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mHumiditySpinner.adapter = humiditySpinner

        val percentArrayString: MutableList<String> = listOf(0..100 step 5).flatten().map{i -> i.toString()}.toTypedArray().toMutableList()

        if(type == Triggers.HUMIDITY_ABOVE) {
            if(mCondition.mEmptyRuleCondition || mCondition.mHumidityRangeMin =="") {
                mHumiditySpinner.setSelection(0)
            }else {
                // The stored percent is matched as text against "0", "5" … "100", so "35" selects
                // index 7.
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

    private fun initPowerEditText(){

        var powerRangeMin = ""

        if(!mCondition.mEmptyRuleCondition && mCondition.mPowerConsumptionRangeMin != "") {
            // The stored minimum is ten times the value shown and is cut by integer division, so
            // "250" shows 25 and "255" also shows 25.
            powerRangeMin = (mCondition.mPowerConsumptionRangeMin.toInt() / 10).toString()
        }

        mPowerEditText.setText(powerRangeMin)

    }


    private fun initRegionSpinner() {
        val regions: Array<String> = arrayOf(
            getString(R.string.v2_cm_region) + ' ' +1,
            resources.getString(R.string.v2_cm_region) + ' ' + 2,
            getString(R.string.v2_de_parameter_any)
        )

        val regionSpinner = ArrayAdapter<String>(context, R.layout.spinner_text, regions)
        regionSpinner.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mRegionSpinner.adapter = regionSpinner

        if(mCondition.mEmptyRuleCondition || mCondition.mMotionRegion =="" || mCondition.mMotionRegion == "9") {
            mRegionSpinner.setSelection(0)
        }else {
            // A stored region n selects entry n-1, so "1" selects index 0 and "2" selects index 1.
            // An empty value or "9" selects the first entry, as on a new rule.
            mRegionSpinner.setSelection(Integer.valueOf(mCondition.mMotionRegion) - 1)
        }

    }



}
