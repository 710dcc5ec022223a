/*
 * Sets up the scanner's viewfinder frame. Both constructors call init, which makes PAINT white and
 * anti-aliased, gives it a text size converted from sp to pixels, and switches the frame to a
 * square shape.
 */
package com.garlenex.fourSecure.wifiSetup

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import me.dm7.barcodescanner.core.ViewFinderView

internal class CustomViewFinderView : ViewFinderView {

    val PAINT = Paint()

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        PAINT.color = Color.WHITE
        PAINT.isAntiAlias = true
        // The size is scaled by the device's density and font scale, so 40 sp at density 2 and
        // font scale 1 becomes 80 px.
        val textPixelSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            CustomViewFinderView.Companion.TRADE_MARK_TEXT_SIZE_SP.toFloat(), resources.displayMetrics
        )
        PAINT.textSize = textPixelSize
        setSquareViewFinder(true)
    }

    companion object {

        val TRADE_MARK_TEXT_SIZE_SP = 40
    }
}
