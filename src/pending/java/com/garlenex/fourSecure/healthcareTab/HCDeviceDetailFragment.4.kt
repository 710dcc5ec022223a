package com.garlenex.fourSecure.healthcareTab

import android.app.DatePickerDialog
import android.graphics.Color
import android.text.format.DateFormat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.device.deviceDetail.sensor.SensorHistoryFragment
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class HCDeviceDetailFragment : PollingCommandFragment() {

    private fun initTextViews(mRootView: View) {
        /* picker select */
        optionTextView = mRootView.findViewById(R.id.option_text_view)
        optionTextView.text = getString(R.string.v2_de_parameter_select)

        dashTextView = mRootView.findViewById(R.id.dash_text_view)

        /* begin / end date */
        val onDateClickListener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Any view other than startDateTextView is treated as the end date.
                val onDateSetListener = when (v) {
                    startDateTextView -> DateSetListener(this@HCDeviceDetailFragment, startDateTextView)
                    else -> DateSetListener(this@HCDeviceDetailFragment, endDateTextView)
                }
                // Throws if the view text does not match format; that text comes from the
                // dateRangeLiveData observer below.
                val date = when (v) {
                    startDateTextView -> format.parse(startDateTextView.text as String)
                    else -> format.parse(endDateTextView.text as String)
                }!!

                val calendar = Calendar.getInstance().run {
                    clear()
                    // Both pickers take their lower bound from the shown start date, not from the
                    // date being edited: measureDateRange months before it.
                    time = format.parse(startDateTextView.text as String)!!
                    add(Calendar.MONTH, -measureDateRange)
                    this
                }
                val minDate = calendar.time
                val maxDate = SensorHistoryFragment.nextMonthDate(date, format)
                showDatePickerDialog(
                    specifiedDate =  date,
                    minDate = minDate,
                    maxDate =  maxDate,
                    onDateSetListener =  onDateSetListener
                )
            }
        }
        startDateTextView = mRootView.findViewById(R.id.begin_date_text_view)
        startDateTextView.setOnClickListener(onDateClickListener)
        endDateTextView = mRootView.findViewById(R.id.end_date_text_view)
        endDateTextView.setOnClickListener(onDateClickListener)

        /* empty data tv */
        emptyDataTextView = mRootView.findViewById(R.id.hc_chart_no_data)
        emptyDataTextView.visibility = View.GONE
    }

    private fun observeData() {

        isSpecifiedDateLiveData.observe(viewLifecycleOwner, Observer {
            when(it) {
                true -> {
                    mChartBlock.visibility = View.GONE
                    dateBlock.visibility = View.VISIBLE
                    startDateTextView.visibility = View.GONE
                    dashTextView.visibility = View.GONE
                    applyImageView.visibility = View.VISIBLE
                    mBGRecordsBlock.visibility = View.GONE
                }
                else -> {
                    mChartBlock.visibility = View.GONE
                    dateBlock.visibility = View.VISIBLE
                    startDateTextView.visibility = View.VISIBLE
                    dashTextView.visibility = View.VISIBLE
                    applyImageView.visibility = View.VISIBLE
                    mBGRecordsBlock.visibility = View.GONE
                }
            }
            // Any mode change resets both dates to null. This greys out the apply button and shows
            // defaultDateFormat in both views until new dates are picked.
            dateRangeLiveData.postValue(SensorHistoryFragment.DateRange())
        })

        dateRangeLiveData.observe(viewLifecycleOwner, Observer { dateRange ->
            val startDate = dateRange.startDate
            val endDate = dateRange.endDate
            // Apply is enabled only when both dates are set. This holds in specified-date mode
            // too, even though the start view is hidden there.
            val isEnabled = startDate != null && endDate != null
            applyImageView.enableQueryHistory(isEnabled)
            startDateTextView.text = when (startDate) {
                null -> defaultDateFormat
                else -> DateFormat.format(userDateFormat, startDate).toString()
            }
            endDateTextView.text = when (endDate) {
                null -> defaultDateFormat
                else -> DateFormat.format(userDateFormat, endDate).toString()
            }
        })
    }

    private fun ImageView.enableQueryHistory(isEnabled: Boolean) {
        setEnabled(isEnabled)
        // A disabled button is dimmed to 30% so the user can see it cannot be pressed.
        alpha = if (isEnabled.not()) 0.3f else 1f
    }

    private fun removeObserveData() {
        isSpecifiedDateLiveData.removeObservers(this)
        dateRangeLiveData.removeObservers(this)
    }

    private var mBPStartDate: String = "" // start date
    private var mBPEndDate: String = "" // end date
    /**
     * The getter returns a new SimpleDateFormat on each read, so no instance is shared between
     * calls.
     */
    private val mBPDateFormat: SimpleDateFormat
        get() = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

    private lateinit var dashTextView: TextView
    private lateinit var optionTextView: TextView
    internal lateinit var startDateTextView: TextView
    internal lateinit var endDateTextView: TextView
    private lateinit var userDateFormat: String
    private lateinit var defaultDateFormat: String
    private lateinit var emptyDataTextView: TextView
    private lateinit var mChart: LineChart
    internal val isSpecifiedDateLiveData = MutableLiveData<Boolean>()
    internal val dateRangeLiveData = MutableLiveData<SensorHistoryFragment.DateRange>()

    /*
     * Options dialog
     */
    private fun showOptionsDialog() {
        val builder = AlertDialog.Builder(context, R.style.AlertDialogStyle_setting)

        val os = getOptions()
        val stringArray = os.toTypedArray()

        builder.setItems(stringArray) { dialogInterface, which ->
            dateBlock.visibility = View.GONE
            emptyDataTextView.visibility = View.GONE
            // Drops the previous result so an old chart is not shown under the newly chosen
            // option.
            mChart.clear()
            // The list is rebuilt here, so index `which` is only right if getOptions() returns the
            // same order as when the dialog was built.
            val s = getOptions()[which]
            optionTextView.text = s

            // Any other option leaves isSpecifiedDateLiveData unchanged, so dateBlock stays hidden
            // after the line above.
            when (s) {
                getString(R.string.v2_ha_date_specific) -> {
                    isSpecifiedDateLiveData.postValue(true)
                }
                getString(R.string.v2_ha_date_custom_range) -> {
                    isSpecifiedDateLiveData.postValue(false)
                }
            }
            dialogInterface.dismiss()
        }

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * @param specifiedDate : The selector will initialize to this day.
     * @param minDate : Earliest selectable day.
     * @param maxDate : Latest selectable day.
     * @param onDateSetListener : What needs to be done when selecting a date.
     */
    internal fun showDatePickerDialog(
        specifiedDate: Date,
        minDate: Date,
        maxDate: Date,
        onDateSetListener: DatePickerDialog.OnDateSetListener
    ) {

        val calendar = Calendar.getInstance().also {
            it.clear()
            it.time = specifiedDate
        }
        val year1 = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, and DatePickerDialog expects the same, so it is passed
        // unchanged.
        val month1 = calendar.get(Calendar.MONTH)
        val day1 = calendar.get(Calendar.DAY_OF_MONTH)

        // Pass year, month, day to display the date dialog
        val datePickerDialog = DatePickerDialog(
            context,
            android.R.style.Theme_DeviceDefault_Light_Dialog_Alert,
            onDateSetListener,
            year1,
            month1,
            day1
        )
        // Limit the dates that can be selected
        datePickerDialog.datePicker.minDate = minDate.time
        // Both bounds are epoch milliseconds; the picker will not scroll outside them.
        datePickerDialog.datePicker.maxDate = maxDate.time

        mDialogs.add(datePickerDialog)

        datePickerDialog.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        removeObserveData()
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onPause() {
        super.onPause()
    }


    /**
     * Update mChart
     */
    @Throws(ParseException::class)
    fun updateBPChart(sysValues: ArrayList<Entry>, diaValues: ArrayList<Entry>, pulseValues: ArrayList<Entry>, min: Int, max: Int) {

        val set1: LineDataSet
        val set2: LineDataSet
        val set3: LineDataSet

        // create a dataset and give it a type
        set1 = LineDataSet(sysValues, resources.getString(R.string.v2_de_bp_sys))
        set1.axisDependency = YAxis.AxisDependency.LEFT
        set1.color = ContextCompat.getColor(context, R.color.hc_chart_sys_color)
        set1.setValueTextColor(ColorTemplate.getHoloBlue())
        set1.setCircleColor(ContextCompat.getColor(context, R.color.hc_chart_sys_color))
        set1.lineWidth = 1.5f
        set1.circleRadius = 5f
        set1.setDrawCircles(true)
        set1.setDrawValues(false)
        set1.fillAlpha = 65
        set1.fillColor = ContextCompat.getColor(context, R.color.hc_chart_sys_color)
        set1.highLightColor = Color.rgb(244, 117, 117)
        set1.setDrawCircleHole(false)

        // create a dataset and give it a type
        set2 = LineDataSet(diaValues, resources.getString(R.string.v2_de_bp_dia))
        set2.axisDependency = YAxis.AxisDependency.LEFT
        set2.color = ContextCompat.getColor(context, R.color.hc_chart_dia_color)
        set2.setValueTextColor(ColorTemplate.getHoloBlue())
        set2.setCircleColor(ContextCompat.getColor(context, R.color.hc_chart_dia_color))
        set2.lineWidth = 1.5f
        set2.circleRadius = 5f
        set2.setDrawCircles(true)
        set2.setDrawValues(false)
        set2.fillAlpha = 65
        set2.fillColor = ContextCompat.getColor(context, R.color.hc_chart_dia_color)
        set2.highLightColor = Color.rgb(244, 177, 117)
        set2.setDrawCircleHole(false)

        // create a dataset and give it a type
        set3 = LineDataSet(pulseValues, resources.getString(R.string.v2_de_bp_pulse))
        set3.axisDependency = YAxis.AxisDependency.LEFT
        set3.color = ContextCompat.getColor(context, R.color.hc_chart_pulse_color)
        set3.setValueTextColor(ColorTemplate.getHoloBlue())
        set3.setCircleColor(ContextCompat.getColor(context, R.color.hc_chart_pulse_color))
        set3.lineWidth = 1.5f
        set3.circleRadius = 5f
        set3.setDrawCircles(true)
        set3.setDrawValues(false)
        set3.fillAlpha = 65
        set3.fillColor = ContextCompat.getColor(context, R.color.hc_chart_pulse_color)
        set3.highLightColor = Color.rgb(244, 177, 117)
        set3.setDrawCircleHole(false)

        // create a data object with the data sets
        val lineData = LineData(set1, set2, set3)
        lineData.setValueTextColor(Color.WHITE)
        lineData.setValueTextSize(9f)

        // round the maximum up to the next multiple of 50
        val maxValue = (max / 50 + 1) * 50

        // Set the attributes of the Y left axis.
        with(mChart.axisLeft) {
            granularity = 1f
            axisLineWidth = 1f
            gridLineWidth = 1f
            axisLineColor = ContextCompat.getColor(context, R.color.hc_chart_border_color)
            gridColor = ContextCompat.getColor(context, R.color.hc_chart_border_color)
            // Forcing 4 labels on a 0..maxValue axis spaces them evenly. With maxValue 150, the
            // labels fall at 0, 50, 100 and 150.
            setLabelCount(4, true)
            axisMaximum = maxValue.toFloat()
            axisMinimum = 0f
        }

        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        // mBPStartDate and mBPEndDate must be in yyyy/MM/dd form, or parse throws the declared
        // ParseException.
        val startDate = format.parse("$mBPStartDate 00:00:00")
        val endDate = format.parse("$mBPEndDate 23:59:59")
        // The x axis is in minutes since the epoch, so every entry's x value must use the same
        // unit.
        val beginMin: Long = TimeUnit.MILLISECONDS.toMinutes(startDate.time)
        // toMinutes truncates, so 23:59:59 becomes 23:59. Adding 60 extends the axis to 00:59 of
        // the next day, so points late in the last day are not drawn on the edge.
        val endMin: Long = TimeUnit.MILLISECONDS.toMinutes(endDate.time) + 60
        mChart.xAxis.let {
            it.axisMinimum = beginMin.toFloat()
            it.axisMaximum = endMin.toFloat()
        }
        with(mChart.xAxis) {
            this.axisLineWidth = 1f
            this.gridLineWidth = 1f
            this.axisLineColor = ContextCompat.getColor(context, R.color.hc_chart_border_color)
            this.gridColor = ContextCompat.getColor(context, R.color.hc_chart_border_color)
            val labelCount = measureLabelCount(startDate, endDate, this)
            mChart.xAxis.setLabelCount(labelCount, true)
            // Adjacent x labels are never closer than 5 minutes apart.
            this.granularity = 5f
        }

        // set data
        mChart.data = lineData
        // Must follow the data assignment so the chart recomputes its ranges before invalidate()
        // redraws it.
        mChart.notifyDataSetChanged() // let the chart know it's data has changed

        // redraw
        mChart.invalidate()
    }


}
