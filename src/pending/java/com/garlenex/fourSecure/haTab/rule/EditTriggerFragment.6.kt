package com.garlenex.fourSecure.haTab.rule

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.helpers.toAlarmString

class EditTriggerFragment : CommandFragment() {

    private var SCENE_BUTTON_1_INDEX = 0
    private val SCENE_BUTTON_2_INDEX = 0
    private val SCENE_BUTTON_3_INDEX = 0
    private val SCENE_BUTTON_4_INDEX = 0

    private lateinit var mCondition: ParsedRuleCondition

    // UI
    private lateinit var mSceneButtonSpinner: Spinner
    private lateinit var mAlarmSpinner: Spinner
    private lateinit var mAQSSpinner: Spinner
    private lateinit var mTemperatureSpinner: Spinner


    // ------------------------------------------------------------------------------------------

    private fun initSceneButtonsSpinner() {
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


    private fun initAlarmSpinner() {
        val context = context
        val alarmTypes =
            when {
                // The Secom check runs before SSAM, so if both flags are set, the Secom array is
                // used.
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
            // Matching works only when the array entry text equals toAlarmString of the stored
            // alarm.
            mAlarmSpinner.setSelection(adapter.getPosition(mCondition.mAlarm.toAlarmString()))
        } else {
            mAlarmSpinner.setSelection(0)
        }
    }


    @Suppress("UNCHECKED_CAST")
    private fun initAQSSpinner(type: String?) {
        val AQSItems =
            ArrayList(listOf<String>(*resources.getStringArray(R.array.trigger_quality_spinner)))
        val adapter = AQSAdapter(context, AQSItems, type)

        mAQSSpinner.adapter = adapter

        if (type == Triggers.AIR_QUALITY_INDEX) {
            if (mCondition.mEmptyRuleCondition || mCondition.mAirQualityIndex == "") {
                // The middle entry is the default when nothing is stored. The stored threshold
                // "50" maps to position 0 and "100" maps to position 2.
                mAQSSpinner.setSelection(1)
            } else {
                if (mCondition.mAirQualityIndex == "50") {
                    mAQSSpinner.setSelection(0)
                } else if (mCondition.mAirQualityIndex == "100") {
                    mAQSSpinner.setSelection(2)
                }
            }
        } else if (type == Triggers.AIR_QUALITY_CO2) {
            if (mCondition.mEmptyRuleCondition || mCondition.mAirQualityCO2 == "") {
                mAQSSpinner.setSelection(1)
            } else {
                // CO2 uses the thresholds "800" and "1000" for positions 0 and 2. Any other stored
                // value leaves the selection unchanged.
                if (mCondition.mAirQualityCO2 == "800") {
                    mAQSSpinner.setSelection(0)
                } else if (mCondition.mAirQualityCO2 == "1000") {
                    mAQSSpinner.setSelection(2)
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun initTemperatureSpinner(type: String?) {
        var temperature: Array<String?>
        if (GlobalInfo.sTempertureFormat == "F") {
            temperature = arrayOfNulls<String>(91)
        } else {
            temperature = arrayOfNulls<String>(51)
        }
        // Fahrenheit gives 91 entries (14 to 104 °F) and Celsius gives 51 entries (-10 to 40 °C).
        // Both cover roughly the same span of temperatures.
        val tData: ArrayList<Unit> = ArrayList<Unit>(temperature.size)
        var i = 0

        var len: Int = temperature.size
        var index = 0
        var item: String?
        while (index < len) {
            item = temperature[index]
            val itemIndex = i++
            if (GlobalInfo.sTempertureFormat == "F") {
                // Each label is the start value plus the index. For example, index 0 reads "14"
                // plus the °F suffix, and index 90 reads "104".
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
        // This array must keep the same length and order as the label array, so a position found
        // here is also the position of the matching label.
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
                // Fahrenheit entries are stored as converted Celsius hundredths. For example, 14
                // °F is passed in as 1400, and whatever convertFtoC returns becomes the raw value.
                temperature_ex[itemIndex] =
                    ThermostatController.convertFtoC((14 + itemIndex) * 100).toString()
            } else {
                // For example, index 0 stores "-1000", which is -10.00 °C, and index 50 stores
                // "4000".
                temperature_ex[itemIndex] = ((-10 + itemIndex) * 100).toString()
            }

            tData_ex.add(Unit)
            index++
        }


        if (type == Triggers.TEMP_ABOVE) {
            if (mCondition.mEmptyRuleCondition || mCondition.mTemperatureRangeMin == "") {
                mTemperatureSpinner.setSelection(0)
            } else {
                // The stored minimum must exactly match one of the raw strings to find its label
                // position.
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


    // ==========================================================================================

    private class AQSAdapter(context: Context?, AQSItems: List<String>, val type: String?) :
        ArrayAdapter<String>(
            context!!, R.layout.spinner_text, AQSItems
        ) {

        /**
         * Only the collapsed spinner view is remapped here. The dropdown list still draws every
         * item at its own position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var position = position
            // When position 1 is selected, the collapsed view shows item 0 for air quality index
            // or other types, and item 1 for CO2.
            if (position == 1) {
                when (type) {
                    Triggers.AIR_QUALITY_INDEX -> {
                        position = 0
                    }
                    Triggers.AIR_QUALITY_CO2 -> {
                        position = 1
                    }
                    else -> {
                        position = 0
                    }
                }
            }

            return super.getView(position, convertView, parent)
        }
    }
}
