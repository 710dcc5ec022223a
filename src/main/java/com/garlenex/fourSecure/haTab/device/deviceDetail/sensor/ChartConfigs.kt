/*
 * Extension functions that style the sensor history LineChart, its legend, its two y-axes and each
 * line data set, with colors taken from resources through a private helper. The chart installs
 * AQSXAxisRenderer, which uses the left-axis transformer. The right axis is hidden and every data
 * set depends on the left axis, so all lines are plotted against the one visible left scale. The
 * data-set colors come from a choice made per SensorAttributes value.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail.sensor

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.device.deviceDetail.sensor.SensorHistoryFragment.SensorAttributes
import com.garlenex.fourSecure.haTab.device.deviceDetail.sensor.SensorHistoryFragment.SensorAttributes.*
import com.garlenex.fourSecure.helpers.UIHelper
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.ColorTemplate

/**
 * This file includes the configurations for [LineChart], [Legend], [XAxis], [YAxis] and [LineDataSet].
 */
fun LineChart.applyConfigs() {
    description.text = ""
    // With touch turned off, the drag and scale flags set below only take effect if touch is
    // enabled again.
    setTouchEnabled(false)

    isDragEnabled = true
    setScaleEnabled(true)

    setDrawGridBackground(false)
    isHighlightPerDragEnabled = false

    // An empty no-data text leaves the chart blank until entries arrive.
    setNoDataText("")

    setDrawBorders(true)
    setBorderColor(context.color(R.color.grid_line_color))
    setBorderWidth(1f)

    // The renderer gets the left-axis transformer, the same one the data sets use through their
    // LEFT axis dependency, so labels line up with the plotted points.
    setXAxisRenderer(AQSXAxisRenderer(viewPortHandler, xAxis, getTransformer(YAxis.AxisDependency.LEFT)))

    // Extra bottom room lets the second line of a multi-line x label fit under the chart.
    extraBottomOffset = 10f
}

fun Legend.applyConfigs(context: Context) {
    form = Legend.LegendForm.SQUARE
    verticalAlignment = Legend.LegendVerticalAlignment.TOP
    horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
    orientation = Legend.LegendOrientation.HORIZONTAL
    yOffset = -5f
    textSize = 11f
    textColor = context.color(R.color.legend_text_color)
    setDrawInside(false)
}

fun XAxis.applyConfigs(context: Context) {
    position = XAxis.XAxisPosition.BOTTOM
    gridColor = context.color(R.color.grid_line_color)
    textColor = context.color(R.color.xaxis_label_color)
    // The size passes through UIHelper.mapSpToDp rather than being used as a raw number.
    textSize = context.spToDp(7)
    axisLineWidth = 1f
    gridLineWidth = 1f
    setDrawAxisLine(true)
    setDrawGridLines(true)
    // With granularity on, zooming in cannot make label steps smaller than the axis granularity,
    // so the same label is not repeated.
    setGranularityEnabled(true)
}

fun YAxis.applyLeftConfigs(context: Context) {
    setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART)
    gridColor = context.color(R.color.grid_line_color)
    textColor = context.color(R.color.yaxis_left_label_color)
    textSize = context.spToDp(9)
    axisLineWidth = 1f
    gridLineWidth = 1f
    setDrawGridLines(true)
    setGranularityEnabled(true)
}

/**
 * Only the left axis shows values, which fits the LEFT dependency set on every data set.
 */
fun YAxis.applyRightConfigs() {
    setEnabled(false)   // hide it
}

/**
 * Only CO2, TEMPERATURE, PM2_5, HUMIDITY, LUX and ENERGY_CONSUMED get colors. Any other
 * SensorAttributes value throws a RuntimeException, so a new attribute needs its own branch here
 * before it can be charted.
 */
fun LineDataSet.applyConfigs(context: Context, attribute: SensorAttributes) {
    axisDependency = YAxis.AxisDependency.LEFT

    when (attribute) {
        CO2 -> {
            color = context.color(R.color.data_set_default_lines_color)
            setCircleColor(context.color(R.color.data_set_default_points_color))
        }
        TEMPERATURE -> {
            color = context.color(R.color.data_set_temperature_lines_color)
            setCircleColor(context.color(R.color.data_set_temperature_points_color))
        }
        PM2_5 -> {
            color = context.color(R.color.data_set_pm_2_5_lines_color)
            setCircleColor(context.color(R.color.data_set_pm_2_5_points_color))
        }
        HUMIDITY -> {
            color = context.color(R.color.data_set_humidity_lines_color)
            setCircleColor(context.color(R.color.data_set_humidity_points_color))
        }
        LUX -> {
            color = context.color(R.color.data_set_lux_lines_color)
            setCircleColor(context.color(R.color.data_set_lux_points_color))
        }
        ENERGY_CONSUMED -> {
            color = context.color(R.color.data_set_energy_lines_color)
            setCircleColor(context.color(R.color.data_set_energy_points_color))
        }
        else -> throw RuntimeException("[LineDataSet] Need to add color settings for SensorAttributes.")
    }

    lineWidth = 2f
    setDrawCircles(true)
    circleRadius = 5f
    setDrawCircleHole(false)

    // Point values are not drawn, so the value text color matters only if value drawing is turned
    // on later.
    setDrawValues(false)
    valueTextColor = ColorTemplate.getHoloBlue()
}

/**
 * Turns a color resource id into an ARGB int for the current context.
 */
@ColorInt
private fun Context.color(@ColorRes colorId: Int): Int {
    return ContextCompat.getColor(this, colorId)
}

private fun Context.spToDp(value: Int): Float {
    return UIHelper.mapSpToDp(value, this)
}
