package com.garlenex.fourSecure.healthcareTab

import android.graphics.Color
import android.view.Gravity
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.utils.ColorTemplate
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows healthcare device readings. Blood glucose readings go in a table, and weight or
 * temperature readings go on a line chart.
 */
class HCDeviceDetailFragment : PollingCommandFragment() {

    private lateinit var mTable : TableLayout
    private var mType = ""
    private lateinit var mChart : LineChart
    private var mBGStartDate = ""
    private var mBGEndDate = ""
    private val axisFarenheitFormatter = object : ValueFormatter() {
    }


    fun updateBGTable(jsonData : JSONArray)
    {
        // Removes the previous header and rows so repeated calls do not stack tables.
        mTable.removeAllViews()

        var trParam = TableLayout.LayoutParams()
        var tableLayout: TableLayout
        tableLayout = TableLayout(requireContext())
        tableLayout.setBackgroundColor(Color.TRANSPARENT)

        var tbr: TableRow.LayoutParams
        tbr = TableRow.LayoutParams(
            TableRow.LayoutParams.WRAP_CONTENT,
            TableRow.LayoutParams.WRAP_CONTENT
        )
        // This one LayoutParams is shared by every cell. The 1px margin lets the row background
        // show between cells.
        tbr.setMargins(1, 1, 1, 1)
        var tableRow = TableRow(requireContext())
        tableRow.setBackgroundColor(Color.TRANSPARENT)
        var labelText = TextView(requireContext())
        labelText.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.hc_chart_label_background_color
            )
        )
        labelText.setTextColor(Color.WHITE)
        labelText.textSize = 12F
        labelText.gravity = Gravity.LEFT
        labelText.text = resources.getString(R.string.v2_time)
        labelText.setPadding(10, 0, 10, 0)
        tableRow.addView(labelText, tbr)
        labelText = TextView(requireContext())
        labelText.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.hc_chart_label_background_color
            )
        )
        labelText.setTextColor(Color.WHITE)
        labelText.textSize = 12F
        labelText.gravity = Gravity.CENTER
        labelText.text = resources.getString(R.string.v2_de_bg_time_to_check)
        tableRow.addView(labelText, tbr)
        labelText = TextView(requireContext())
        labelText.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.hc_chart_label_background_color
            )
        )
        labelText.setTextColor(Color.WHITE)
        labelText.textSize = 12F
        labelText.gravity = Gravity.CENTER
        labelText.text = resources.getString(R.string.v2_de_bg_unit)
        tableRow.addView(labelText, tbr)
        mTable.addView(tableRow, trParam)
        // Adds one row per reading under the header. An empty array leaves only the header.
        for (i in 0 until jsonData.length()) {
            // The quoted 'Z' is matched as literal text, so the timestamp is read in the device's
            // default time zone rather than as UTC. A new formatter is made per row because
            // SimpleDateFormat keeps parse state.
            val glucoseFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            var date_jsonObject = jsonData.get(i) as JSONObject

            // getString throws JSONException when glucose_ty, glucose or datetime is missing,
            // which aborts the rest of the table.
            var glucose_ty = date_jsonObject.getString("glucose_ty")
            var glucose = date_jsonObject.getString("glucose")
            val tempResultTime = date_jsonObject.getString("datetime")
            // parse throws ParseException when the text does not match the pattern.
            val tempResultDate = glucoseFmt.parse(tempResultTime)!!

            var timeString = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(tempResultDate)

            tableRow = TableRow(requireContext())
            tableRow.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.hc_chart_label_background_color
                )
            )

            labelText = TextView(requireContext())
            labelText.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.hc_chart_label_date_background_color
                )
            )
            labelText.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.hc_chart_label_date_text_color
                )
            )
            labelText.textSize = 12F
            labelText.gravity = Gravity.LEFT
            labelText.text = timeString
            labelText.setPadding(10, 0, 10, 0)
            tableRow.addView(labelText, tbr)

            labelText = TextView(requireContext())
            labelText.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.hc_chart_label_date_background_color
                )
            )
            labelText.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.hc_chart_label_date_text_color
                )
            )
            labelText.textSize = 12F
            labelText.gravity = Gravity.CENTER

            var bgTypeString : String? = null
            var bgType = glucose_ty
            if(bgType != null) {
                // Codes "0" to "3" pick their own label. Any other code is shown as general.
                when (bgType) {
                    "0" -> bgTypeString = resources.getString(R.string.v2_de_bg_general)
                    "1" -> bgTypeString = resources.getString(R.string.v2_de_bg_ac)
                    "2" -> bgTypeString = resources.getString(R.string.v2_de_bg_pc)
                    "3" -> bgTypeString = resources.getString(R.string.v2_de_bg_qc)
                    else -> bgTypeString = resources.getString(R.string.v2_de_bg_general)
                }
            }
            else
                bgTypeString = resources.getString(R.string.v2_de_bg_general)


            labelText.text = bgTypeString


            tableRow.addView(labelText, tbr)
            labelText = TextView(requireContext())
            labelText.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.hc_chart_label_date_background_color
                )
            )
            labelText.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.hc_chart_label_date_text_color
                )
            )
            labelText.textSize = 12F
            labelText.gravity = Gravity.CENTER

            labelText.text = glucose


            tableRow.addView(labelText, tbr)
            mTable.addView(tableRow, trParam)
        }
    }

    fun updateDeviceChart(deviceValue : ArrayList<Entry>, min : Int, max : Int)
    {
        var unitString = ""
        // Only weight scales and ear thermometers get a legend label. Other types keep an empty
        // one.
        when(mType) {
            "device_type.weight_scale" -> unitString = resources.getString(R.string.v2_de_weight)
            "device_type.ear_thermometer" -> unitString = resources.getString(R.string.v2_temperature)
        }


        var set1 = LineDataSet(deviceValue, unitString)
        set1.setAxisDependency(YAxis.AxisDependency.LEFT)
        set1.color = ContextCompat.getColor(
                requireContext(),
                R.color.hc_chart_pulse_color
        )
        set1.setValueTextColor(ColorTemplate.getHoloBlue())
        set1.setCircleColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.hc_chart_pulse_color
            ))
        set1.setLineWidth(1f)
        set1.setCircleRadius(6f)
        set1.setDrawCircles(true)
        set1.setDrawValues(false)
        set1.setFillAlpha(65)
        set1.setFillColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.hc_chart_pulse_color
            ))
        set1.setHighLightColor(Color.rgb(244, 177, 117))
        set1.setDrawCircleHole(false)

        // create a data object with the data set
        var data = LineData(set1)
        data.setValueTextColor(Color.WHITE)
        data.setValueTextSize(9f)

        var leftAxis = mChart.axisLeft
        leftAxis.granularity = 1f
        leftAxis.axisLineWidth = 1f
        leftAxis.gridLineWidth = 1f
        leftAxis.axisLineColor = ContextCompat.getColor(requireContext(), R.color.hc_chart_border_color)
        leftAxis.gridColor = ContextCompat.getColor(requireContext(), R.color.hc_chart_border_color)

        // With force set to true, exactly 4 labels are spread evenly from min to max. For example,
        // min 30 and max 45 gives 30, 35, 40 and 45.
        leftAxis.setLabelCount(4, true)
        leftAxis.axisMaximum = max.toFloat()
        leftAxis.axisMinimum = min.toFloat()

        // Only ear thermometer readings get the custom axis label formatter.
        if(mType == "device_type.ear_thermometer") {
            leftAxis.valueFormatter = axisFarenheitFormatter
        }

        val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        // toDate holds the start of mBGStartDate and fromDate the end of mBGEndDate. Both fields
        // must be yyyy/MM/dd, or parse throws ParseException.
        val toDate = dateFormat.parse(mBGStartDate + " 00:00:00")
        val fromDate = dateFormat.parse(mBGEndDate + " 23:59:59")

        // The X axis is in whole minutes since the epoch. Entry x values must use the same unit,
        // or they fall outside the min/max set below.
        var toDateMinutes = TimeUnit.MILLISECONDS.toMinutes(toDate.time)
        // The end of the last day is pushed out by 60 minutes, so points logged near 23:59 are not
        // drawn on the right edge.
        var fromDateMinutes = TimeUnit.MILLISECONDS.toMinutes(fromDate.time) + 60

        var fullDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
        // Values 0, 1 and 2 choose the day order. Any other value keeps yyyy/MM/dd.
        when(GlobalInfo.sUserInfo.mDateFormat) {
            0 -> fullDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
            1 -> fullDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            2 -> fullDateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
        }
        // set the calender time
        var time = Calendar.getInstance()
        time.setTime(toDate)
        time.setTime(fromDate)

        mChart.getXAxis().setAxisMinimum(toDateMinutes.toFloat())
        mChart.getXAxis().setAxisMaximum(fromDateMinutes.toFloat())

        mChart.getXAxis().setAxisLineWidth(1f)
        mChart.getXAxis().setGridLineWidth(1f)
        mChart.getXAxis().setAxisLineColor(ContextCompat.getColor(requireContext(), R.color.hc_chart_border_color))
        mChart.getXAxis().setGridColor(ContextCompat.getColor(requireContext(), R.color.hc_chart_border_color))

        var labelCount = measureLabelCount(toDate, fromDate, mChart.getXAxis())
        mChart.getXAxis().setLabelCount(labelCount, true)
        mChart.getXAxis().setGranularity(5f)

        // notifyDataSetChanged must follow setting data so the chart recomputes its bounds before
        // invalidate redraws it.
        mChart.data = data

        mChart.notifyDataSetChanged()
        mChart.invalidate()
    }


}
