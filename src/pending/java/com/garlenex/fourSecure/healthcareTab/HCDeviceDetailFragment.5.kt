package com.garlenex.fourSecure.healthcareTab

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class HCDeviceDetailFragment : PollingCommandFragment() {
    private lateinit var mChart: LineChart
    private lateinit var mTable: TableLayout

    private var mBGStartDate = ""
    private var mBGEndDate = ""

    fun updateBPTable(jsonData: JSONArray) {
        // Old rows are cleared first, so repeated polls replace the table instead of appending to
        // it.
        mTable.removeAllViews()

        val layoutParams = TableLayout.LayoutParams()
        val table = TableLayout(context).apply {
            setBackgroundColor(Color.BLACK)
        }
        val lp = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.setMargins(1, 1, 1, 1)

        var row = TableRow(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
        }

        var txtTime = TextView(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.hc_chart_label_background_color))
            setTextColor(Color.WHITE)
            textSize = 12F
            gravity = Gravity.LEFT
            text = resources.getString(R.string.v2_time)
            setPadding(10, 0, 10, 0)
        }
        row.addView(txtTime, lp)

        var txtSys = TextView(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.hc_chart_label_background_color))
            setTextColor(Color.WHITE)
            textSize = 12F
            gravity = Gravity.CENTER
            text = resources.getString(R.string.v2_de_bp_sys)
        }
        row.addView(txtSys, lp)

        var txtDia = TextView(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.hc_chart_label_background_color))
            setTextColor(Color.WHITE)
            textSize = 12F
            gravity = Gravity.CENTER
            text = resources.getString(R.string.v2_de_bp_dia)
        }
        row.addView(txtDia, lp)

        var txtPulse = TextView(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.hc_chart_label_background_color))
            setTextColor(Color.WHITE)
            textSize = 12F
            gravity = Gravity.CENTER
            text = resources.getString(R.string.v2_de_bp_pulse)
        }
        row.addView(txtPulse, lp)

        // The header row is always added, even for an empty array. Data rows follow in array
        // order, without sorting.
        mTable.addView(row, layoutParams)

        for (i in 0 until jsonData.length()) {
            // The trailing Z is matched as literal text, so the timestamp is read in the device's
            // default time zone.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())

            // A non-object element throws ClassCastException. A missing systolic, diastolic, pulse
            // or datetime key makes getString throw JSONException.
            val jsonObject = jsonData[i] as JSONObject
            val sys = jsonObject.getString("systolic")
            val dia = jsonObject.getString("diastolic")
            val pulse = jsonObject.getString("pulse")
            // A datetime that does not match inputFormat makes parse throw, which aborts the rest
            // of the table.
            val date = inputFormat.parse(jsonObject.getString("datetime"))

            // Rows show minute precision only, so readings within the same minute look identical
            // in the time column.
            val outputFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())

            row = TableRow(context).apply {
                setBackgroundColor(ContextCompat.getColor(context, R.color.hc_chart_label_background_color))
            }

            txtTime = TextView(context).apply {
                setBackgroundColor(ContextCompat.getColor(context, R.color.hc_chart_label_date_background_color))
                setTextColor(ContextCompat.getColor(context, R.color.hc_chart_label_date_text_color))
                textSize = 12F
                gravity = Gravity.LEFT
                // date is non-null here, because a failed parse has already thrown.
                text = outputFormat.format(date!!)
                setPadding(10, 0, 10, 0)
            }
            row.addView(txtTime, lp)

            txtSys = TextView(context).apply {
                setBackgroundColor(ContextCompat.getColor(context, R.color.hc_chart_label_date_background_color))
                setTextColor(ContextCompat.getColor(context, R.color.hc_chart_label_date_text_color))
                textSize = 12F
                gravity = Gravity.CENTER
                text = sys
            }
            row.addView(txtSys, lp)

            txtDia = TextView(context).apply {
                setBackgroundColor(ContextCompat.getColor(context, R.color.hc_chart_label_date_background_color))
                setTextColor(ContextCompat.getColor(context, R.color.hc_chart_label_date_text_color))
                textSize = 12F
                gravity = Gravity.CENTER
                text = dia
            }
            row.addView(txtDia, lp)

            txtPulse = TextView(context).apply {
                setBackgroundColor(ContextCompat.getColor(context, R.color.hc_chart_label_date_background_color))
                setTextColor(ContextCompat.getColor(context, R.color.hc_chart_label_date_text_color))
                textSize = 12F
                gravity = Gravity.CENTER
                text = pulse
            }
            row.addView(txtPulse, lp)

            mTable.addView(row, layoutParams)
        }
    }

    fun updateBGChart(genValues: ArrayList<Entry>, acValues: ArrayList<Entry>, pcValues: ArrayList<Entry>, qcValues: ArrayList<Entry>, min: Int, max: Int) {
        // create a dataset and give it a type
        var set1 = LineDataSet(acValues, resources.getString(R.string.v2_de_bg_ac))
        // All four series share the left axis, so the range set below must cover every series.
        set1.axisDependency = YAxis.AxisDependency.LEFT
        set1.color = ContextCompat.getColor(context, R.color.hc_chart_sys_color)
        set1.valueTextColor = ColorTemplate.getHoloBlue()
        set1.setCircleColor(ContextCompat.getColor(context, R.color.hc_chart_sys_color))
        set1.setLineWidth(1.5f)
        set1.setCircleRadius(5f)
        set1.setDrawCircles(true)
        set1.setDrawValues(false)
        set1.fillAlpha = 65
        set1.fillColor = ContextCompat.getColor(context, R.color.hc_chart_sys_color)
        set1.highLightColor = Color.rgb(244, 117, 117)
        set1.setDrawCircleHole(false)

        // create a dataset and give it a type
        var set2 = LineDataSet(pcValues, resources.getString(R.string.v2_de_bg_pc))
        set2.axisDependency = YAxis.AxisDependency.LEFT
        set2.color = ContextCompat.getColor(context, R.color.hc_chart_dia_color)
        set2.valueTextColor = ColorTemplate.getHoloBlue()
        set2.setCircleColor(ContextCompat.getColor(context, R.color.hc_chart_dia_color))
        set2.setLineWidth(1.5f)
        set2.setCircleRadius(5f)
        set2.setDrawCircles(true)
        set2.setDrawValues(false)
        set2.fillAlpha = 65
        set2.fillColor = ContextCompat.getColor(context, R.color.hc_chart_dia_color)
        set2.highLightColor = Color.rgb(244, 177, 117)
        set2.setDrawCircleHole(false)

        var set3 = LineDataSet(genValues, resources.getString(R.string.v2_de_bg_general))
        set3.axisDependency = YAxis.AxisDependency.LEFT
        set3.color = ContextCompat.getColor(context, R.color.hc_chart_pulse_color)
        set3.valueTextColor = ColorTemplate.getHoloBlue()
        set3.setCircleColor(ContextCompat.getColor(context, R.color.hc_chart_pulse_color))
        set3.setLineWidth(1.5f)
        set3.setCircleRadius(5f)
        set3.setDrawCircles(true)
        set3.setDrawValues(false)
        set3.fillAlpha = 65
        set3.fillColor = ContextCompat.getColor(context, R.color.hc_chart_pulse_color)
        set3.highLightColor = Color.rgb(244, 177, 117)
        set3.setDrawCircleHole(false)

        var set4 = LineDataSet(qcValues, resources.getString(R.string.v2_de_bg_qc))
        set4.axisDependency = YAxis.AxisDependency.LEFT
        set4.color = Color.YELLOW
        set4.valueTextColor = ColorTemplate.getHoloBlue()
        set4.setCircleColor(Color.YELLOW)
        set4.setLineWidth(1.5f)
        set4.setCircleRadius(5f)
        set4.setDrawCircles(true)
        set4.setDrawValues(false)
        set4.fillAlpha = 65
        set4.fillColor = Color.YELLOW
        set4.highLightColor = Color.rgb(244, 177, 117)
        set4.setDrawCircleHole(false)

        // create a data object with the data sets
        val data = LineData(set1, set2, set3, set4)
        data.setValueTextColor(Color.WHITE)
        data.setValueTextSize(9f)

        // Y
        val yMax = ((max / 50) + 1) * 50

        var yAxis = mChart.axisLeft
        yAxis.granularity = 1F
        yAxis.axisLineWidth = 1F
        yAxis.gridLineWidth = 1F
        yAxis.axisLineColor = ContextCompat.getColor(context, R.color.hc_chart_border_color)
        yAxis.gridColor = ContextCompat.getColor(context, R.color.hc_chart_border_color)
        // With force set to true, exactly four evenly spaced labels are drawn from 0 to yMax, even
        // if they are not whole numbers.
        yAxis.setLabelCount(4, true)
        // yMax is max rounded up to the next multiple of 50, and always strictly above it because
        // of integer division: max 120 gives 150, and max 150 gives 200. With four forced labels,
        // 150 gives ticks at 0, 50, 100 and 150.
        yAxis.setAxisMaxValue(yMax.toFloat()) // max
        yAxis.setAxisMinValue(0f) // min

        // X
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        // mBGStartDate and mBGEndDate must be in yyyy/MM/dd form to match sdf. Otherwise parse
        // throws ParseException and the chart is not updated.
        val startDate = sdf.parse("$mBGStartDate 00:00:00")
        val endDate = sdf.parse("$mBGEndDate 23:59:59")
        // The X axis is in minutes since the epoch, not milliseconds. Entry x values must use the
        // same unit, or they fall outside the axis range.
        val startMillis = TimeUnit.MILLISECONDS.toMinutes(startDate!!.time)
        // This adds 60 minutes after 23:59:59 of the end day, so the last day's points are not
        // drawn against the right edge.
        val endMillis = TimeUnit.MILLISECONDS.toMinutes(endDate!!.time) + 60

        mChart.xAxis.axisMinimum = startMillis.toFloat()
        mChart.xAxis.axisMaximum = endMillis.toFloat()
        mChart.xAxis.axisLineWidth = 1F
        mChart.xAxis.gridLineWidth = 1F
        mChart.xAxis.axisLineColor = ContextCompat.getColor(context, R.color.hc_chart_border_color)
        mChart.xAxis.gridColor = ContextCompat.getColor(context, R.color.hc_chart_border_color)
        mChart.xAxis.setLabelCount(measureLabelCount(startDate, endDate, mChart.xAxis), true)
        mChart.xAxis.granularity = 5F // 5 minutes

        // Data is assigned after both axes are configured. notifyDataSetChanged then recomputes
        // ranges, and invalidate redraws with the new data.
        mChart.data = data
        mChart.notifyDataSetChanged()
        mChart.invalidate()
    }

}
