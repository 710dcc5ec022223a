/*
 * Draws x-axis labels that contain a newline as stacked lines, one per segment, and hands
 * single-line labels to the library's default drawing. Each segment keeps the same x, anchor and
 * angle, and only its y moves down.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail.sensor

import android.graphics.Canvas
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler

/**
 * Custom X-axis renderer, which can handle multi-lines drawing.
 * e.g., some labels with text like "2021-08-23\n01:20:30"(date+newLine+time).
 */
class AQSXAxisRenderer(
    viewPortHandler: ViewPortHandler, xAxis: XAxis, trans: Transformer
) : XAxisRenderer(viewPortHandler, xAxis, trans) {

    override fun drawLabel(
        c: Canvas,
        formattedLabel: String,
        x: Float,
        y: Float,
        anchor: MPPointF,
        angleDegrees: Float
    ) {
        // A label is split only when it holds at least one newline, so plain labels keep the base
        // renderer's handling.
        if (isMultiLines(formattedLabel)) {
            // Segment i is drawn i text heights below y: with a text size of 20, "date\ntime" puts
            // "date" at y and "time" at y + 20.
            formattedLabel.split("\n").forEachIndexed { i, value ->
                Utils.drawXAxisValue(
                    c, /*drawText=*/ value, /*x=*/ x, /*y=*/ y + mAxisLabelPaint.textSize * i,
                    /*paintVar=*/ mAxisLabelPaint, /*anchor*/ anchor, /*angleDegrees*/ angleDegrees
                )
            }
        } else {
            super.drawLabel(c, formattedLabel, x, y, anchor, angleDegrees)
        }
    }

    private fun isMultiLines(label: String): Boolean {
        return label.isNotEmpty() && label.contains("\n")
    }
}
