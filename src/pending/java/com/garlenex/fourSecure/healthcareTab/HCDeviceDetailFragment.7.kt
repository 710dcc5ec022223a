package com.garlenex.fourSecure.healthcareTab

import android.graphics.Color
import android.view.Gravity
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.device.deviceDetail.sensor.SensorHistoryFragment
import com.github.mikephil.charting.components.XAxis

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Fragment that lists a healthcare device's recorded readings in a two-column table (time, value)
 * and requests history data for the device identified by mDeviceArea and mDeviceZone.
 */
class HCDeviceDetailFragment : PollingCommandFragment() {

    /**
     * Zero-based user index; requests send it as mCurUser + 1, so index 0 goes out as "1".
     */
    private var mCurUser: Int = 0
    private lateinit var mTable: TableLayout
    private var mDeviceArea: String = ""
    private var mDeviceZone: String = ""
    private var mBPStartDate: String = ""
    private var mBPEndDate: String = ""
    private var mBGStartDate: String = ""
    private var mBGEndDate: String = ""
    private var mType: String = ""

    val dateRangeLiveData = MutableLiveData<SensorHistoryFragment.DateRange>()

    /**
     * Rebuilds the whole table from jsonData: one header row, then one row per record that has a
     * reading. Throws JSONException when a record lacks the keys its device type reads.
     */
    @Throws(JSONException::class)
    fun updateDeviceTable(jsonData: JSONArray) {
        // Cleared first, so repeated calls replace the table instead of appending to it.
        mTable.removeAllViews()
        val params: TableLayout.LayoutParams =
            TableLayout.LayoutParams()
        TableLayout(requireContext()).apply {
            setBackgroundColor(0)
        }
        // All cells share these params. The 1-pixel margins leave a gap around each cell where the
        // row background shows through, forming the grid lines.
        val rowParams: TableRow.LayoutParams =
            TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
            )
        rowParams.apply {
            setMargins(1, 1, 1, 1)
        }
        // Header row. It uses the same left and right width dimensions as the data rows so the two
        // columns line up.
        TableRow(requireContext()).apply {
            setBackgroundColor(0)
        }
            .also {
                TextView(
                    requireContext()
                )
                    .apply {
                        setBackgroundColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.hc_chart_label_background_color
                            )
                        )
                        setTextColor(Color.WHITE)
                        textSize = 12f
                        text
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        height =
                            resources.getDimensionPixelSize(
                                R.dimen.hc_title_text_view_height
                            )
                        width =
                            resources.getDimensionPixelSize(
                                R.dimen.hc_title_left_width
                            )
                        text = resources.getString(R.string.v2_time)
                        setPadding(20, 0, 0, 0)
                    }
                    .also { tv ->
                        it.addView(tv, rowParams)
                    }
            }
            .also {
                TextView(
                    requireContext()
                )
                    .apply {
                        var devtitle = ""
                        var curDeviceType = mType
                        // Picks the value column title from the device type. Any other type leaves
                        // the title empty.
                        when (curDeviceType) {
                            "device_type.weight_scale" -> {
                                var scaleUnit: String = resources.getString(R.string.v2_de_weight_kg)
                                if (GlobalInfo.sWeightFormat == WEIGHT_UNIT_LB) {
                                    scaleUnit =
                                        resources.getString(R.string.v2_de_weight_lb)
                                }
                                devtitle = resources.getString(R.string.v2_de_weight) + " (" + scaleUnit + ")"
                            }
                            "device_type.pvt" -> {
                                devtitle = resources.getString(R.string.v2_hd_event)
                            }
                            "device_type.ear_thermometer" -> {
                                var scaleUnit: String =
                                    resources.getString(R.string.v2_degree_c)
                                if (GlobalInfo.sTempertureFormat == "F") {
                                    scaleUnit =
                                        resources.getString(R.string.v2_degree_f)
                                }
                                devtitle = resources.getString(R.string.v2_temperature) + " (" + scaleUnit + ")"
                            }
                        }
                        setBackgroundColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.hc_chart_label_background_color
                            )
                        )
                        setTextColor(Color.WHITE)
                        textSize = 12f
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        height =
                            resources.getDimensionPixelSize(
                                R.dimen.hc_title_text_view_height
                            )
                        width =
                            resources.getDimensionPixelSize(
                                R.dimen.hc_title_right_width
                            )
                        text = devtitle
                        setPadding(20, 0, 0, 0)
                    }
                    .also { tv ->
                        it.addView(tv, rowParams)
                    }
            }
            .also { tr ->
                mTable.addView(tr, params)
            }

        // An empty array gives 0..-1, which runs no iterations, so only the header row is shown.
        val jsonCount = jsonData.length() - 1
        for (i in 0..jsonCount) {
            // The quoted 'Z' is matched as a literal, so the timestamp is read in the device's
            // default time zone.
            val df: SimpleDateFormat =
                SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    Locale.getDefault()
                )
            // Every element must be a JSONObject; anything else fails the cast.
            val jsonObject = jsonData.get(i) as JSONObject

            //get temperature & date time
            var strTemp: String
            var strDateTime: String
            // Each device type stores its value and time under different keys. For unknown types
            // both stay empty, so no data rows are added.
            when (mType) {
                "device_type.ear_thermometer" -> {
                    strTemp = jsonObject.getString("body_temperature")
                    strDateTime = jsonObject.getString("datetime")
                    if (GlobalInfo.sTempertureFormat == "F") {
                        // Readings arrive in Celsius and kilograms and are converted only for
                        // display, per the global unit settings.
                        strTemp = ThermostatController.converCtoFregular(strTemp).toString()
                    }
                }
                "device_type.pvt" -> {
                    strTemp = jsonObject.getString("cid_trans")
                    strDateTime = jsonObject.getString("event_time")
                }
                "device_type.weight_scale" -> {
                    strTemp = jsonObject.getString("weight")
                    strDateTime = jsonObject.getString("datetime")
                    if (GlobalInfo.sWeightFormat == WEIGHT_UNIT_LB) {
                        strTemp = ThermostatController.convertKGtoLB(strTemp).toString()
                    }
                }
                else -> {
                    strTemp = ""
                    strDateTime = ""
                }
            }
            // A record with no reading gets no row. On the last index the loop ends whether it
            // continues or breaks.
            if (strTemp == "" || strTemp.isEmpty()) {
                if (i != jsonCount) continue
                break
            }

            // Year-first default. It is also used when mDateFormat is not 0, 1 or 2.
            var formatter = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
            var strFormatDate: String
            try {
                val oldDate = df.parse(strDateTime)
                when (GlobalInfo.sUserInfo.mDateFormat) {
                    0 ->
                        formatter = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
                    1 ->
                        formatter = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                    2 ->
                        formatter = SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault())
                }
                strFormatDate = formatter.format(oldDate)
            } catch (e: ParseException) {
                e.printStackTrace()
                val calendar = Calendar.getInstance()
                strFormatDate = formatter.format(calendar.time)
            }


            TableRow(requireContext()).apply {
                setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.hc_chart_label_background_color
                    )
                )
            }.also {
                TextView(
                    requireContext()
                )
                    .apply {
                        setBackgroundColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.hc_chart_label_device_background_color
                            )
                        )
                        setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.hc_chart_label_date_text_color
                            )
                        )
                        textSize = 12f
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        height =
                            resources.getDimensionPixelSize(
                                R.dimen.hc_object_text_view_height
                            )
                        width =
                            resources.getDimensionPixelSize(
                                R.dimen.hc_title_left_width
                            )
                        text = strFormatDate
                        setPadding(20, 0, 20, 0)
                    }
                    .also { tv ->
                        it.addView(tv, rowParams)
                    }
            }.also {
                TextView(
                    requireContext()
                )
                    .apply {
                        setBackgroundColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.hc_chart_label_device_background_color
                            )
                        )
                        setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.hc_chart_label_date_text_color
                            )
                        )
                        textSize = 12f
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        height =
                            resources.getDimensionPixelSize(
                                R.dimen.hc_object_text_view_height
                            )
                        width =
                            resources.getDimensionPixelSize(
                                R.dimen.hc_title_right_width
                            )
                        text = strTemp
                        setPadding(20, 0, 20, 0)
                    }
                    .also { tv ->
                        it.addView(tv, rowParams)
                    }
            }.also { tr ->
                mTable.addView(tr, params)
            }
        }
    }

    private class QueryDeviceErrorListener(
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean,
        mCommandName: String
    ) : VolleyErrorListener(
        outerclass,
        mShowProgressDialog, mCommandName
    ) {
        /**
         * Adds no handling of its own; only the VolleyErrorListener base behaviour runs for this
         * request.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    /**
     * Returns the x-axis label count for the range, and may move xAxis.mAxisMaximum out so the
     * range covers a whole number of label steps.
     */
    private fun measureLabelCount(startDate: Date, endDate: Date, xAxis: XAxis): Int {

        val diffDate = (endDate.time - startDate.time).toFloat()
        // 86,400,000 ms per day. The result is fractional, e.g. 36 hours gives 1.5.
        val diffDay = (diffDate / (24 * 60 * 60 * 1000)) //day
        // Under 7 days the step is 1 day. For example, 3.5 days gives 3 + 2 = 5 labels.
        var count = when {
            // The three ranges cover every other float value, so the else branch is reached only
            // for NaN.
            diffDay < 7.0 -> //short range setting (integer day label)
            {
                (diffDay.toInt()) / 1
            }
            diffDay >= 7.0 && diffDay <= 14.0 -> //middle range setting (integer 2day label)
            {
                // Checks whether the inclusive day count (diffDay + 1) is a multiple of 2. For 10
                // days, 11 % 2 = 1, so the end is moved 1 day later to make 12. The count is then
                // 10 / 2 + 2 = 7.
                val remainder = (diffDay.toInt() + 1) % 2
                if (remainder != 0) {
                    val calendar = Calendar.getInstance()
                    calendar.time = endDate
                    calendar.add(Calendar.DAY_OF_MONTH, 2 - remainder)
                    val endTime = calendar.timeInMillis
                    val minute = TimeUnit.MILLISECONDS.toMinutes(endTime)
                    // The axis maximum is set in minutes since the epoch, plus 60 minutes. When
                    // the remainder is 0 the axis maximum is left unchanged.
                    xAxis.mAxisMaximum = (minute + 60).toFloat()

                }
                (diffDay.toInt()) / 2
            }
            diffDay > 14.0 -> //long range setting (integer week label)
            {
                // Same rounding with a 7-day step. For 30 days, 31 % 7 = 3, so the end is moved 4
                // days later to make 35 (5 weeks), and the count is 30 / 7 + 2 = 6. For 20 days,
                // 21 % 7 = 0, so nothing moves and the count is 2 + 2 = 4.
                val remainder = (diffDay.toInt() + 1) % 7
                if (remainder != 0) {
                    val calendar = Calendar.getInstance()
                    calendar.time = endDate
                    calendar.add(Calendar.DAY_OF_MONTH, 7 - remainder)
                    val endTime = calendar.timeInMillis
                    val minute = TimeUnit.MILLISECONDS.toMinutes(endTime)
                    xAxis.mAxisMaximum = (minute + 60).toFloat()

                }
                (diffDay.toInt()) / 7
            }
            else -> {
                return 0
            }
        }
        count += 2

        return count
    }

    /**
     * Requests the user data for this device's area and zone. The errorListener adds no handling
     * of its own.
     */
    private fun queryUserData() {

        // parameter
        val params =
            JSONObject()
        params.put("area", mDeviceArea)
        params.put("zone", mDeviceZone)

        sendRESTCommand(
            cmd = HomePortalCommands.MEDICAL_GET_USER,
            session = GlobalInfo.sToken,
            args = params,
            listener = userResponseListener(this, true),
            errorListener = userErrorListener(this, true, HomePortalCommands.MEDICAL_GET_USER),
            checkResult = true,
            null
        )
    }

    /**
     * Requires dateRangeLiveData to hold a value with non-null startDate and endDate; otherwise
     * the !! operators throw. It also stores the formatted range in mBPStartDate and mBPEndDate.
     */
    private fun queryBPData() {
        //para
        val params = JSONObject()
        val df: SimpleDateFormat =
            SimpleDateFormat(
                "yyyy/MM/dd",
                Locale.getDefault()
            )
        mBPStartDate = df.format(dateRangeLiveData.value!!.startDate!!)
        mBPEndDate = df.format(dateRangeLiveData.value!!.endDate!!)

        params.put("area", mDeviceArea)
        params.put("zone", mDeviceZone)
        params.put("user", (mCurUser + 1).toString())
        params.put("type", "bp")
        // Times from 00:00:00 to 23:59:59 make both the first and the last day inclusive.
        params.put("start_time", mBPStartDate + " 00:00:00")
        params.put("end_time", mBPEndDate + " 23:59:59")


        //send request
        sendRESTCommand(
            cmd = HomePortalCommands.MEDICAL_GET_HISTORY,
            session = GlobalInfo.sToken,
            args = params,
            listener = BPResponseListener(this, true),
            errorListener = BPErrorListener(this, true, HomePortalCommands.MEDICAL_GET_HISTORY),
            checkResult = true,
            null
        )
    }

    /**
     * Reads mBGStartDate and mBGEndDate as they are; this method does not set them, so they must
     * be assigned before the call.
     */
    private fun queryBGData() {

        // request arguments

        val params =
            JSONObject()
        params.put("area", mDeviceArea)
        params.put("zone", mDeviceZone)
        params.put("user", (mCurUser + 1).toString())
        params.put("type", "bs")
        params.put("start_time", mBGStartDate + " 00:00:00")
        params.put("end_time", mBGEndDate + " 23:59:59")

        sendRESTCommand(
            cmd = HomePortalCommands.MEDICAL_GET_HISTORY,
            session = GlobalInfo.sToken,
            args = params,
            listener = BGResponseListener(this, true),
            errorListener = BGErrorListener(this, true, HomePortalCommands.MEDICAL_GET_HISTORY),
            checkResult = true,
            null
        )
    }

    /**
     * Requests history for the thermometer, pvt or weight scale types. The short type code is
     * passed both in the request and to the response listener.
     */
    private fun queryDeviceData() {
        var deviceType = ""
        // request arguments

        val params =
            JSONObject()
        // Any other mType leaves deviceType empty, and that empty value is what gets sent as
        // "type".
        when (mType) {
            "device_type.ear_thermometer" -> { //ear-thermometer
                deviceType = "tp"
            }
            "device_type.pvt" -> { //pvt
                deviceType = "pvt"
            }
            "device_type.weight_scale" -> { //weight-scale
                deviceType = "wh"
            }
        }
        params.put("area", mDeviceArea)
        params.put("zone", mDeviceZone)
        // The times are appended in ISO form ("T...Z") here, unlike the space-separated times in
        // queryBPData and queryBGData.
        params.put("start_time", mBGStartDate + "T00:00:00.000Z")
        params.put("end_time", mBGEndDate + "T23:59:59.000Z")
        params.put("type", deviceType)

        sendRESTCommand(
            cmd = HomePortalCommands.MEDICAL_GET_HISTORY,
            session = GlobalInfo.sToken,
            args = params,
            listener = QueryDeviceResponseListener(this, true, deviceType),
            errorListener = QueryDeviceErrorListener(
                this,
                true,
                HomePortalCommands.MEDICAL_GET_HISTORY
            ),
            checkResult = true,
            null
        )
    }

    /**
     * Adds no handling of its own for MEDICAL_GET_USER failures.
     */
    private class userErrorListener(
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean,
        mCommandName: String
    ) : VolleyErrorListener(
        outerclass,
        mShowProgressDialog, mCommandName
    ) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    companion object {
        private lateinit var WEIGHT_UNIT_LB: String
    }

    /**
     * Adds no handling of its own for blood-pressure history failures.
     */
    private class BPErrorListener(
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean,
        mCommandName: String
    ) : VolleyErrorListener(
        outerclass,
        mShowProgressDialog, mCommandName
    ) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    /**
     * Adds no handling of its own for blood-sugar history failures.
     */
    private class BGErrorListener(
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean,
        mCommandName: String
    ) : VolleyErrorListener(
        outerclass,
        mShowProgressDialog, mCommandName
    ) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

}
