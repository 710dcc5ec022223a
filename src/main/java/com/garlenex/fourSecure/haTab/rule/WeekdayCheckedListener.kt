/*
 * Keeps the fragment's list of selected weekday indexes in sync with one day toggle. The index
 * comes from the toggle's position in dayButtons. The "everyday" box is ticked exactly when seven
 * entries are selected.
 */
package com.garlenex.fourSecure.haTab.rule

import android.widget.CompoundButton
import android.widget.ToggleButton

internal class WeekdayCheckedListener(private val toggle: ToggleButton, private val fragment: EditTriggerFragment, private val dayButtons: ArrayList<ToggleButton>) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked)
            fragment.selWeekList.add(dayButtons.indexOf(toggle))
        else
            fragment.selWeekList.remove(dayButtons.indexOf(toggle))

        // The box is checked only at a size of seven, so any other count unchecks it.
        fragment.mEveryday.isChecked = 7 == fragment.selWeekList.size
    }
}
