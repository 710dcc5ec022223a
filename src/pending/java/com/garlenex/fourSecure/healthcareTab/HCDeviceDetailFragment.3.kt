package com.garlenex.fourSecure.healthcareTab

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.device.deviceDetail.sensor.SensorHistoryFragment
import com.garlenex.fourSecure.helpers.DialogUtils
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.SimpleDateFormat
import java.util.Locale

class HCDeviceDetailFragment : PollingCommandFragment() {
    private lateinit var mChart: LineChart
    private lateinit var mChartNoDataTetView: TextView
    private lateinit var mTableNoDataTetView: TextView
    private lateinit var mBPButton: TextView
    private lateinit var mBGButton: TextView
    private lateinit var mBPLastRecodDate: TextView
    private lateinit var mBGLastRecodDate: TextView
    private lateinit var mBPLastDataBlock: View
    private lateinit var mBGLastDataBlock: View
    private lateinit var mBPLastSys: TextView
    private lateinit var mBPLastDia: TextView
    private lateinit var mBPLastPulse: TextView
    private lateinit var mBGLastType: TextView
    private lateinit var mBGLastValue: TextView
    private lateinit var mBGLastUnit: TextView
    private lateinit var mBGRecordsBlock: View
    private lateinit var optionsBlock: View
    private lateinit var optionTextView: TextView
    private lateinit var dateBlock: View
    private lateinit var applyImageView: ImageView
    private lateinit var mBGTrendBlock: View
    /**
     * True while the BP view is the active one. hideBPView sets it false and hideBGView sets it
     * true, which steers the next apply.
     */
    private var mChoiceBP = true
    private var mBPStartDate = ""
    private var mBPEndDate = ""
    private var mBGStartDate = ""
    private var mBGEndDate = ""


    /**
     * Nothing is overridden, so the x-axis labels use ValueFormatter's default formatting.
     */
    private val axisValueFormatter = object : ValueFormatter() {}

    private var mDeviceSupportTypes = SupportTypes.Both

    internal val isSpecifiedDateLiveData = MutableLiveData<Boolean>()
    internal val dateRangeLiveData = MutableLiveData<SensorHistoryFragment.DateRange>()

    private fun initBlocks(v: View) {
        optionsBlock = v.findViewById(R.id.options_block)
        optionsBlock.setOnClickListener {
            showOptionsDialog()
        }

        dateBlock = v.findViewById(R.id.date_block)
        dateBlock.visibility = View.GONE
    }

    private fun initImageViews(v: View) {
        applyImageView = v.findViewById(R.id.apply_image_view)
        applyImageView.setOnClickListener {
            // Both values are read with !!, so dateRangeLiveData must hold a range before apply
            // can be tapped, or the click throws. isSpecifiedDateLiveData is also read with !! and
            // needs a value too.
            val startDate = dateRangeLiveData.value!!.startDate
            val endDate = dateRangeLiveData.value!!.endDate
            // If either end of the range is null, the tap does nothing: no dialog and no query.
            if (startDate != null && endDate != null) {
                // A specified single date may have equal start and end
                if (!isSpecifiedDateLiveData.value!! && startDate >= endDate) {
                    DialogUtils.showCommonDialog(context,
                        getString(R.string.v2_mg_date_start_should_be_earlier_than_end))
                    return@setOnClickListener
                }

                // The BP and BG queries receive dates as four-digit year, month and day, separated
                // by slashes.
                val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

                // For BP, BG and Both, mChoiceBP decides which range is stored and queried, not
                // the device type itself.
                when (mDeviceSupportTypes) {
                    SupportTypes.BP,
                    SupportTypes.BG,
                    SupportTypes.Both -> {
                        if (mChoiceBP) {
                            mBPStartDate = simpleDateFormat.format(startDate)
                            mBPEndDate = simpleDateFormat.format(endDate)
                            queryBPData()
                        } else {
                            mBGStartDate = simpleDateFormat.format(startDate)
                            mBGEndDate = simpleDateFormat.format(endDate)
                            queryBGData()
                        }
                    }

                    // Other device types keep their range in the BG fields, formatted with dashes
                    // rather than slashes, and are read through queryDeviceData.
                    SupportTypes.Others -> {
                        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                        mBGStartDate = sdf.format(startDate)
                        mBGEndDate = sdf.format(endDate)
                        queryDeviceData()
                    }
                }
            }
        }
    }

    private fun initBPView(v: View) {
        mBPButton = v.findViewById(R.id.bp_text_view)
        mBPLastRecodDate = v.findViewById(R.id.bp_date_text)
        mBPLastDataBlock = v.findViewById(R.id.bp_last_value_block)
        mBPLastSys = v.findViewById(R.id.bp_sys_text)
        mBPLastDia = v.findViewById(R.id.bp_dia_text)
        mBPLastPulse = v.findViewById(R.id.bp_pulse_text)
    }

    private fun initBGView(v: View) {
        mBGButton = v.findViewById(R.id.bg_text_view)
        mBGRecordsBlock = v.findViewById(R.id.bg_records_block)
        mBGLastRecodDate = v.findViewById(R.id.bg_date_text)
        mBGLastDataBlock = v.findViewById(R.id.bg_last_value_block)
        mBGLastType = v.findViewById(R.id.last_bg_type)
        mBGLastValue = v.findViewById(R.id.last_bg_value)
        mBGLastUnit = v.findViewById(R.id.last_bg_unit)
        mBGTrendBlock = v.findViewById(R.id.bg_trend_block)
    }

    /**
     * This hides both no-data messages and resets the option label to the select prompt. Chart
     * visibility is left unchanged.
     */
    private fun clearTrendData() {
        mChartNoDataTetView.visibility = View.GONE
        mTableNoDataTetView.visibility = View.GONE

        mBGRecordsBlock.visibility = View.GONE
        dateBlock.visibility = View.GONE
        optionTextView.text = getString(R.string.v2_de_parameter_select)
    }

    /**
     * This switches to BG: BG's last record shows, and the chart, records and date picker hide
     * until data is queried again.
     */
    private fun hideBPView() {
        mBPLastRecodDate.visibility = View.GONE
        mBGLastRecodDate.visibility = View.VISIBLE

        mBPLastDataBlock.visibility = View.GONE
        mBGLastDataBlock.visibility = View.VISIBLE

        mChart.visibility = View.GONE
        mBGRecordsBlock.visibility = View.GONE
        dateBlock.visibility = View.GONE

        mChoiceBP = false
    }

    /**
     * This switches to BP. Unlike hideBPView, it leaves the BG records block and the date block as
     * they are.
     */
    private fun hideBGView() {
        mBPLastRecodDate.visibility = View.VISIBLE
        mBGLastRecodDate.visibility = View.GONE

        mBPLastDataBlock.visibility = View.VISIBLE
        mBGLastDataBlock.visibility = View.GONE

        mChart.visibility = View.GONE

        mChoiceBP = true
    }

    /**
     * mChart must already be assigned and the fragment attached, since context is read with !!.
     */
    private fun initChart() {
        val description: Description = mChart.description
        description.text = ""

        // With touch disabled, the drag and scale flags below have no effect unless touch is
        // enabled later.
        mChart.setTouchEnabled(false)
        mChart.isDragEnabled = true
        mChart.setScaleEnabled(true)
        mChart.setDrawGridBackground(false)
        mChart.isHighlightPerDragEnabled = false

        mChart.setDrawBorders(true)
        mChart.setBorderColor(ContextCompat.getColor(context!!,
            R.color.hc_chart_border_color))
        mChart.setBorderWidth(1f)
        mChart.setBackgroundColor(Color.TRANSPARENT)

        val legend = mChart.legend
        legend.form = Legend.LegendForm.SQUARE
        legend.yOffset = -5f
        legend.textSize = 11f
        legend.textColor = Color.WHITE
        legend.setDrawInside(false)

        val xAxis = mChart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.textSize = 10f
        xAxis.textColor = ContextCompat.getColor(context!!,
            R.color.hc_chart_xAxis_text_color)
        xAxis.setDrawAxisLine(true)
        xAxis.setDrawGridLines(true)
        xAxis.isGranularityEnabled = true
        xAxis.valueFormatter = axisValueFormatter

        val leftAxis = mChart.axisLeft
        leftAxis.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
        leftAxis.textColor =
            ContextCompat.getColor(context!!, R.color.hc_chart_yAxis_text_color)
        leftAxis.setDrawAxisLine(true)
        leftAxis.setDrawGridLines(true)
        leftAxis.setDrawZeroLine(false)
        leftAxis.isGranularityEnabled = true
        // Left-axis labels step by at least one whole unit.
        leftAxis.granularity = 1f

        val rightAxis = mChart.axisRight
        // Only the left axis carries values.
        rightAxis.isEnabled = false
        rightAxis.setDrawLabels(false)
    }

    companion object {
        enum class SupportTypes {
            BP,
            BG,
            Both,
            Others
        }
    }
}
