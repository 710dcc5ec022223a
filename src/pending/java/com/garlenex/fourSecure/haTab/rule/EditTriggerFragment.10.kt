package com.garlenex.fourSecure.haTab.rule

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.helpers.UIHelper

class EditTriggerFragment : CommandFragment() {
    private lateinit var mTriggerTypeSpinner: Spinner
    private lateinit var mPowerEditText: EditText
    /**
     * Inclusive upper bound for the power value: 4500 passes, 4501 is rejected.
     */
    private val POWER_CONSUMPTION_MAXIMUM = 4500


    // Strips the degree suffix and scales by 100; Fahrenheit input is converted to Celsius
    fun String.toTriggerTemperatureValue(unit: String = "celcius"): String =
            if (GlobalInfo.sTempertureFormat == "F"){
                // "00" is appended before parsing, so "72°F" becomes 7200 before it is passed to
                // convertFtoC.
                ThermostatController.convertFtoC((this.replace(getString(R.string.v2_degree_f), "") + "00").toInt()).toString()
            }else{
                // Celsius is never parsed and only gains the "00" suffix, so "21°C" becomes
                // "2100".
                this.replace(MyApplication.instance.resources.getString(R.string.v2_degree_c), "") + "00"
            }

    /**
     * Pads to two characters, so 5 gives "05" and 12 stays "12".
     */
    private fun timeFix(c: Int): String = if (c >= 10) c.toString() else "0$c"

    /**
     * Only power-consumption triggers are checked, and every other trigger type passes. A failing
     * check shows a toast and returns false.
     */
    private fun isValid(): Boolean {
        return when {
            (mTriggerTypeSpinner.selectedItem == Triggers.POWER_CONSUMPTION) -> {
                // Blank input is rejected before toInt() runs, so an empty field never reaches the
                // parse.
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
     * Shows each label with an icon. Air-quality-index types use the PM2.5 icons and any other
     * type uses the CO2 icons. Only positions 0 to 2 get an icon, so later items keep the layout's
     * image.
     */
    private class AQSAdapter(context: Context, private val objects: List<String>, private val mType: String) : ArrayAdapter<String>(context, R.layout.spinner_aqs_text_left_aligned, objects) {
        private val mInflater: LayoutInflater = LayoutInflater.from(context)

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
         * The dropdown uses the left-aligned layout, while the closed spinner uses
         * spinner_aqs_text.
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

        override fun getItem(position: Int) = objects[position]
    }

    companion object {
        fun newInstance(): EditTriggerFragment {
            return EditTriggerFragment()
        }

    }
}
