/*
 * Charts one attribute's readings for one device over a range of whole days. `onCreateView` takes
 * the attribute and device ID from the activity's intent and hands date clicks to
 * `DateClickListener`. It ties Apply to `doGetHistory` and keeps its state in two LiveData values:
 * the single-day flag and the date range. When the flag is set, its observer hides the start field
 * and copies the end date into the start. The range observer prints both dates and enables Apply
 * only when start is not after end. `doGetHistory` widens the range to full days and sends the
 * request. `showHistory` turns the answer into chart points whose x is minutes after the first
 * reading, and the x-axis formatter adds `mReferenceMinutes` back to print date and time.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail.sensor

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.helpers.UIHelper
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import java.io.Serializable
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * History of one sensor attribute of one device (intent extras "history_attribute" and
 * "device_id"): the user picks a date range (or, with "specified date", one day) and the readings
 * of that range (DEVICE_HISTORY_GET) are drawn as a line chart, one point a reading.
 */
class SensorHistoryFragment : PollingCommandFragment() {

    /** The attributes a history can be shown for, with the name the history command takes. */
    enum class SensorAttributes(val key: String, val titleRes: Int) : Serializable {
        /**
         * `key` is the attribute name sent in the history request, and `titleRes` supplies both
         * the screen title and the chart's data set label.
         */
        LUX("lux", R.string.v2_de_lux),
        TEMPERATURE("temperature", R.string.v2_de_temperature),
        HUMIDITY("humidity", R.string.v2_de_humidity),
        PM2_5("pm2_5", R.string.v2_de_pm2_5),
        CO2("co2", R.string.v2_de_co2),
        ENERGY_CONSUMED("energy", R.string.v2_de_power_meter_total_usage)
    }

    /** A date range; either end is null until the user picks it. */
    class DateRange(var startDate: Date? = null, var endDate: Date? = null)

    /** The furthest back (in days) a history can be asked for. */
    val QUERY_DAYS_MAXIMUM: Int = 30

    internal lateinit var startDateTextView: TextView
    internal lateinit var endDateTextView: TextView
    private lateinit var mApplyButton: Button
    private lateinit var mEmptyTextView: TextView
    private lateinit var mChart: LineChart
    private lateinit var mAttribute: SensorAttributes
    private var mDeviceID: String = ""
    /**
     * Holds the minutes since the epoch of the first valid reading in the last answer charted;
     * every x value is an offset from it.
     */
    private var mReferenceMinutes: Long = 0L
    internal val dateRangeLiveData = MutableLiveData<DateRange>()
    internal val isSpecifiedDateLiveData = MutableLiveData<Boolean>()

    /**
     * A new formatter is built on every read and prints dates as year/month/day in the device's
     * locale.
     */
    private val mDateFormat: DateFormat
        get() = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val intent = requireActivity().intent
        // A missing extra, or one of another type, falls back to `TEMPERATURE`.
        mAttribute = intent.getSerializableExtra(EXTRA_HISTORY_ATTRIBUTE) as? SensorAttributes ?: SensorAttributes.TEMPERATURE
        mDeviceID = intent.getStringExtra(EXTRA_DEVICE_ID) ?: ""

        val v = inflater.inflate(R.layout.fragment_sensor_history, container, false)
        v.findViewById<TextView>(R.id.history_title_text_view).text = getString(mAttribute.titleRes)
        startDateTextView = v.findViewById(R.id.begin_date_text_view)
        endDateTextView = v.findViewById(R.id.end_date_text_view)
        val dateClickListener = DateClickListener(this)
        startDateTextView.setOnClickListener(dateClickListener)
        endDateTextView.setOnClickListener(dateClickListener)
        mApplyButton = v.findViewById(R.id.apply_button)
        mApplyButton.setOnClickListener { doGetHistory() }
        mEmptyTextView = v.findViewById(R.id.history_no_data)
        mChart = v.findViewById(R.id.history_chart)
        mChart.applyConfigs()
        mChart.legend.applyConfigs(requireContext())
        mChart.xAxis.applyConfigs(requireContext())
        mChart.xAxis.valueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                // The chart x value is minutes after the reference, so the reference is added back
                // before converting to milliseconds. With reference R and x 90, the label shows
                // the local date and time of minute R + 90.
                val date = Date(TimeUnit.MINUTES.toMillis(mReferenceMinutes + value.toLong()))
                return android.text.format.DateFormat.format("MM/dd\nHH:mm", date).toString()
            }
        }
        mChart.axisLeft.applyLeftConfigs(requireContext())
        mChart.axisRight.applyRightConfigs()
        v.findViewById<CheckBox>(R.id.specified_date_check_box).setOnCheckedChangeListener { _, checked ->
            isSpecifiedDateLiveData.value = checked
        }

        // Turning the flag on collapses the range to the end day. Turning it off leaves start
        // equal to end until a start is picked. Either way the same range object is set again,
        // which makes the range observer refresh the texts and Apply.
        isSpecifiedDateLiveData.observe(viewLifecycleOwner, Observer { specified ->
            startDateTextView.visibility = if (specified) View.GONE else View.VISIBLE
            val range = dateRangeLiveData.value ?: DateRange()
            if (specified) range.startDate = range.endDate
            dateRangeLiveData.value = range
        })
        dateRangeLiveData.observe(viewLifecycleOwner, Observer { range ->
            startDateTextView.text = range.startDate?.let { mDateFormat.format(it) } ?: getString(R.string.v2_de_select_date)
            endDateTextView.text = range.endDate?.let { mDateFormat.format(it) } ?: getString(R.string.v2_de_select_date)
            // Equal dates pass, so a single-day range can be applied. A start one day after the
            // end disables Apply.
            val valid = range.startDate != null && range.endDate != null && !range.startDate!!.after(range.endDate)
            mApplyButton.isEnabled = valid
            mApplyButton.alpha = if (valid) 1f else 0.3f
        })

        // The screen opens on the last day: yesterday's hour up to now.
        val now = Calendar.getInstance()
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        // Observers bound to `viewLifecycleOwner` get these values once the view lifecycle starts,
        // so the date texts and Apply state are filled in then rather than during `onCreateView`.
        isSpecifiedDateLiveData.value = false
        dateRangeLiveData.value = DateRange(yesterday.time, now.time)
        // This first request goes out without pressing Apply, using the default range.
        doGetHistory()
        return v
    }

    /**
     * The dialog opens on `now` and limits picking to `minDate..maxDate`. Calendar's month field
     * is 0-based like the picker's, so it is passed through unchanged.
     */
    internal fun showDatePickerDialog(now: Date, minDate: Date, maxDate: Date, onDateSetListener: DatePickerDialog.OnDateSetListener) {
        val calendar = Calendar.getInstance().also { it.time = now }
        val dialog = DatePickerDialog(requireContext(), onDateSetListener,
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        dialog.datePicker.minDate = minDate.time
        dialog.datePicker.maxDate = maxDate.time
        dialog.show()
    }

    /**
     * Asks for the readings from the start day's first minute to the end day's last minute:
     * {device_id, attribute, start_date, end_date} (yyyy-MM-dd HH:mm:ss); the answer's data is a
     * list of {datetime, value}.
     */
    private fun doGetHistory() {
        // Nothing is sent while the range or either of its dates is unset.
        val range = dateRangeLiveData.value ?: return
        val start = range.startDate ?: return
        val end = range.endDate ?: return
        // `Locale.US` keeps the request's digits and separators the same whatever the device
        // language.
        val format = SimpleDateFormat(HISTORY_DATE_FORMAT, Locale.US)
        // The start moves back to the first second of its day and the end forward to the last
        // second of its day. So the default yesterday-to-now range asks for two full calendar
        // days. Milliseconds are left as they are, but the format drops them.
        val from = Calendar.getInstance().apply { time = start; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }
        val to = Calendar.getInstance().apply { time = end; set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59) }
        val params = JSONObject()
            .put("device_id", mDeviceID)
            .put("attribute", mAttribute.key)
            .put("start_date", format.format(from.time))
            .put("end_date", format.format(to.time))
        ApiCommandSender(this).doGetDeviceHistory(params, true, object : ApiCommandSender.OnSendCommandListener {
            override fun onPreExecute() {}

            override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                // Only answers that pass the check are charted. Other answers, like network errors
                // below, leave the chart showing what it had.
                if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    (referencedFragment as? SensorHistoryFragment)?.showHistory(responseJsonObject)
                }
            }

            override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment, command: String) {}
        })
    }

    private fun showHistory(response: JSONObject) {
        // The answer can come back after the fragment has left its activity; nothing is drawn
        // then.
        if (!isAdded) return
        val data = response.optJSONArray("data")
        val format = SimpleDateFormat(HISTORY_DATE_FORMAT, Locale.US)
        val entries = ArrayList<Entry>()
        // A missing data array gives zero readings. Items that are not objects, or whose datetime
        // fails to parse, or whose value is not numeric, are skipped one by one.
        for (i in 0 until (data?.length() ?: 0)) {
            val item = data!!.optJSONObject(i) ?: continue
            val date = try { format.parse(item.optString("datetime")) } catch (e: Exception) { null } ?: continue
            // `optString` turns a JSON number into text too, so both numeric values and numeric
            // strings become points.
            val value = item.optString("value").toFloatOrNull() ?: continue
            // Converting to minutes drops the seconds, so readings within the same minute share
            // one x.
            val minutes = TimeUnit.MILLISECONDS.toMinutes(date.time)
            // The first valid reading becomes x 0. Readings at minute M and M + 15 give points at
            // 0 and 15, which keeps the float x values small.
            if (entries.isEmpty()) mReferenceMinutes = minutes
            entries.add(Entry((minutes - mReferenceMinutes).toFloat(), value))
        }
        // With no usable reading, the old chart data is cleared and the empty-data text takes the
        // chart's place.
        if (entries.isEmpty()) {
            mChart.clear()
            mChart.visibility = View.GONE
            mEmptyTextView.visibility = View.VISIBLE
            return
        }
        val dataSet = LineDataSet(entries, getString(mAttribute.titleRes))
        dataSet.applyConfigs(requireContext(), mAttribute)
        mChart.data = LineData(dataSet)
        mChart.visibility = View.VISIBLE
        mEmptyTextView.visibility = View.GONE
        // Redraw the chart with the new data.
        mChart.invalidate()
    }

    companion object {
        const val EXTRA_HISTORY_ATTRIBUTE = "history_attribute"
        const val EXTRA_DEVICE_ID = "device_id"
        /**
         * The same pattern formats the request dates and parses the answer's datetimes.
         */
        const val HISTORY_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"

        fun newInstance(): SensorHistoryFragment = SensorHistoryFragment()

        /** One month after the date, but not later than today. */
        fun nextMonthDate(date: Date, format: DateFormat): Date {
            // Adds one calendar month to the date. A result later than the current moment is
            // replaced by the current moment, time of day included.
            val next = Calendar.getInstance().apply { time = date; add(Calendar.MONTH, 1) }.time
            val today = Date()
            return if (next.after(today)) today else next
        }
    }
}
