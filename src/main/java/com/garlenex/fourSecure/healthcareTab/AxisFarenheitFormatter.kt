package com.garlenex.fourSecure.healthcareTab

import com.garlenex.fourSecure.GlobalInfo
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.DecimalFormat

@Suppress("DEPRECATION")
class AxisFarenheitFormatter : ValueFormatter() {

    /**
     * Pattern ###.0 always shows exactly one fractional digit, so 98.64 becomes 98.6.
     */
    private val mFormat = DecimalFormat("###.0")

    override fun getFormattedValue(value: Float): String {
        return if (GlobalInfo.sTempertureFormat == "F") {
            mFormat.format(value)
        }
        else {
            value.toString()
        }
    }

}
