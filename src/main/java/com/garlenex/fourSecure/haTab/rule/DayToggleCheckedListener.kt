/*
 * Keeps the fragment's selWeekList of selected weekdays in step with one day toggle, identifying
 * the day by the toggle's position in dayButtons.
 */
package com.garlenex.fourSecure.haTab.rule

import android.widget.CompoundButton
import android.widget.ToggleButton
import java.util.ArrayList

internal class DayToggleCheckedListener(private val toggle: ToggleButton,
                               private val fragment: EditConditionFragment,
                               private val dayButtons: ArrayList<ToggleButton>) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            fragment.selWeekList.add(dayButtons.indexOf(toggle)) // Adds selected day to weekday list
        } else {
            fragment.selWeekList.remove(dayButtons.indexOf(toggle)) // Removes day from weekday list if deselected
        }
        // Everyday is checked exactly when the list holds seven entries; unchecking one day leaves
        // six and clears it.
        fragment.mEveryday.isChecked = fragment.selWeekList.size == 7
    }
}
