package com.garlenex.fourSecure.haTab.scene

import android.widget.TimePicker

/**
 * Time-change listener that ignores every change, shared as a single object instance.
 */
internal object NoOpTimeChangedListener : TimePicker.OnTimeChangedListener {
    override fun onTimeChanged(view: TimePicker?, hourOfDay: Int, minute: Int) {
        /** nothing */
    }
}
