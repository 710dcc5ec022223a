/*
 * Wraps a click action so that any click within one second of the last accepted click is dropped;
 * each instance keeps its own timestamp.
 */
package com.garlenex.fourSecure.ui

import android.os.SystemClock
import android.view.View

class OnSingleClickListener(private val block: (View) -> Unit): View.OnClickListener {
    companion object {
        private const val DURATION_CLICK_IN_MS = 1000
    }

    private var lastClickTime: Long = 0

    override fun onClick(v: View) {
        if (SystemClock.elapsedRealtime() - lastClickTime < DURATION_CLICK_IN_MS) return
        lastClickTime = SystemClock.elapsedRealtime()
        block.invoke(v)
    }
}
