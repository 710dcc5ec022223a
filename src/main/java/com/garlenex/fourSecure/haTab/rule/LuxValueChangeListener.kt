/*
 * Copies the lux number picker's current value into a text view whenever the value changes.
 */
package com.garlenex.fourSecure.haTab.rule

import android.widget.NumberPicker
import android.widget.TextView

internal class LuxValueChangeListener(private val luxNumber: TextView) : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        //Display the newly selected lux value
        luxNumber.text = picker.value.toString()
    }
}
