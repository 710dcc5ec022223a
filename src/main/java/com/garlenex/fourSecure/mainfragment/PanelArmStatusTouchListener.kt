/*
 * Touch listener singleton that always returns false, so it never consumes touches.
 */
package com.garlenex.fourSecure.mainfragment

import android.view.MotionEvent
import android.view.View

object PanelArmStatusTouchListener : View.OnTouchListener{

    override fun onTouch(v : View, event : MotionEvent) : Boolean {
        return false
    }
}
