package com.garlenex.fourSecure.healthcareTab

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUser
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUsersDatabaseHandler
import com.garlenex.fourSecure.models.MedicalsCenter
import com.github.mikephil.charting.data.Entry

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class HCDeviceDetailFragment : PollingCommandFragment() {
    private lateinit var mUserDB: HealthUsersDatabaseHandler

    private lateinit var mTrendHeadText: TextView
    private lateinit var mLastDateHead: TextView

    private lateinit var mBGLastDataBlock: View
    private lateinit var mBGLastType: TextView
    private lateinit var mBGLastValue: TextView
    private lateinit var mBGLastUnit: TextView
    private lateinit var mBGLastRecodDate: TextView

    private lateinit var mDeviceLastBlock: View
    private lateinit var mDeviceLastValue: TextView
    private lateinit var mDeviceLastUnit: TextView

    private lateinit var mPVTLastValue: TextView
    private lateinit var mPVTRecordDateBlock: View

    private var mType = ""

    /**
     * Lazy because resources are only available once the fragment is attached. Reading this before
     * that point throws.
     */
    private val options by lazy {
        resources.getStringArray(R.array.bp_trend_time_range).mapTo(ArrayList()) { it }
    }

    private var mCurUser: Int = 0

    private var mDeviceArea = ""
    private var mDeviceZone = ""

    private fun updateDeviceView() {
        // The user index is zero-based, but measure data is keyed by that index plus one as a
        // string, so user 0 reads key "1". A medical entry must exist for the area and zone. With
        // no measure data, both the date and the value are cleared and nothing else changes.
        val deviceDataUnit = MedicalsCenter.instace.getMedicalByAreaZone(mDeviceArea, mDeviceZone)!!.getMeasureData((mCurUser+1).toString())
                ?: run {
                    mBGLastRecodDate.text = ""
                    mDeviceLastValue.text = ""
                    return@updateDeviceView
                }
        // The quoted 'Z' is matched as literal text, so timestamps must end in exactly that
        // letter.
        val oldFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
        var newFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
        // Only 0, 1 and 2 pick a day, month and year order. Any other value keeps the year-first
        // pattern set just above.
        when (GlobalInfo.sUserInfo.mDateFormat) {
            0 -> newFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
            1 -> newFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
            2 -> newFormat = SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault())
        }
        when (mType) {
            "device_type.weight_scale" -> {
                val measureDate = deviceDataUnit.getmWeightLatestDate()
                var date = deviceDataUnit.getmWeight()
                // The stored weight is in kg and is only converted when the lb unit is selected.
                // That conversion requires a non-null weight.
                if (GlobalInfo.sWeightFormat == WEIGHT_UNIT_LB) {
                    date = ThermostatController.convertKGtoLB(date!!).toString()
                }
                val unit: String
                if (GlobalInfo.sWeightFormat == WEIGHT_UNIT_LB) {
                    unit = resources.getString(R.string.v2_de_weight_lb)
                } else {
                    unit = resources.getString(R.string.v2_de_weight_kg)
                }
                mDeviceLastUnit.text = unit
                // A null or empty date blanks the record date rather than being parsed.
                if (measureDate != null && measureDate.isNotEmpty()) {
                    val oldDate = oldFormat.parse(measureDate)
                    mBGLastRecodDate.text = newFormat.format(oldDate)
                } else {
                    mBGLastRecodDate.text = ""
                }
                if (date == null || date.isEmpty()) {
                    mDeviceLastValue.text = "-"
                } else {
                    mDeviceLastValue.text = date
                }
            }
            "device_type.ear_thermometer" -> {
                val measureDate = deviceDataUnit.getmTemperatureLatestDate()
                var temp = deviceDataUnit.getmTemperature()
                var temperatureUnit: String = resources.getString(R.string.v2_degree_c)
                // Only "F" switches to Fahrenheit. Every other setting keeps Celsius and the raw
                // value.
                if (GlobalInfo.sTempertureFormat == "F") {
                    temperatureUnit = resources.getString(R.string.v2_degree_f)
                    temp = ThermostatController.converCtoFregular(temp).toString()
                }
                mDeviceLastUnit.text = temperatureUnit

                if (measureDate != null && measureDate.isNotEmpty()) {
                    val oldDate = oldFormat.parse(measureDate)
                    mBGLastRecodDate.text = newFormat.format(oldDate)
                } else {
                    mBGLastRecodDate.text = ""
                }
                if (temp == null || temp.isEmpty()) {
                    mDeviceLastValue.text = "-"
                } else {
                    mDeviceLastValue.text = temp
                }
            }
            "device_type.pvt" -> {
                // The pill device reuses the BG block but hides every value and unit view. It
                // shows only the last intake date.
                mTrendHeadText.text = getString(R.string.v2_de_bp_records)

                mBGLastRecodDate.visibility = View.GONE
                mBGLastType.visibility = View.GONE
                mBGLastValue.visibility = View.GONE
                mBGLastUnit.visibility = View.GONE
                mDeviceLastUnit.visibility = View.GONE
                mDeviceLastBlock.visibility = View.GONE
                mBGLastDataBlock.visibility = View.VISIBLE

                mPVTLastValue.visibility = View.VISIBLE
                mPVTRecordDateBlock.visibility = View.GONE
                mLastDateHead.text = resources.getString(R.string.v2_de_pvt_last_pill_intake)

                val lastTakenDate = deviceDataUnit.getmTakenLatestDate()

                if (lastTakenDate == null || lastTakenDate.isEmpty() || lastTakenDate.length <= 0) {
                    mPVTLastValue.text = "-"
                } else {
                    // Only this branch catches a parse failure. The other device types let it
                    // propagate.
                    try {
                        val lastDate = oldFormat.parse(lastTakenDate)
                        mPVTLastValue.text = newFormat.format(lastDate)
                    } catch (e: ParseException) {
                        // Unparsable date: show the current time instead
                        val calendar = Calendar.getInstance()
                        val today = calendar.time
                        mPVTLastValue.text = newFormat.format(today)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SELECT_USER_ACTIVITY_REQUEST && resultCode == Activity.RESULT_OK) {
            if (data == null || !data.hasExtra(SELECT_USER_EXTRA)) {
                return
            }
            mCurUser  = data.getIntExtra(SELECT_USER_EXTRA,0)

            // The chosen user is stored against this device's area and zone.
            val user = HealthUser(mDeviceArea,mDeviceZone,mCurUser.toString())
            mUserDB.updateUser(user)

            // Data is reloaded so the views reflect the newly chosen user.
            queryUserData()
        }
    }

    private class BPResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            // This cast means the listener can only serve HCDeviceDetailFragment.
            val fragment = referencedFragment as HCDeviceDetailFragment
            // A reply without a "data" array throws here, before any view is touched.
            val data = responseJsonObject.getJSONArray("data")
            val localeFrFR = Locale.getDefault()
            val oldFormatFrFR = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", localeFrFR)
            val sys = ArrayList<Entry>()
            val dia = ArrayList<Entry>()
            val pul = ArrayList<Entry>()
            val dataLength = data.length()
            var min = 0
            var max = 0

            // An empty array keeps both blocks visible but swaps the chart and table for their
            // no-data texts.
            if (dataLength == 0) {
                fragment.mChartBlock.visibility = View.VISIBLE
                fragment.mBGRecordsBlock.visibility = View.VISIBLE
                fragment.mChartNoDataTetView.visibility = View.VISIBLE
                fragment.mTableNoDataTetView.visibility = View.VISIBLE
                fragment.mChart.visibility = View.GONE
                fragment.mTable.visibility = View.GONE
            } else {
                fragment.mChartBlock.visibility = View.VISIBLE
                fragment.mChartNoDataTetView.visibility = View.GONE
                fragment.mTableNoDataTetView.visibility = View.GONE
                fragment.mChart.visibility = View.VISIBLE
                fragment.mTable.visibility = View.VISIBLE
                fragment.mBGRecordsBlock.visibility = View.VISIBLE

                // The table gets the array in server order. Only the chart entries below are
                // reversed.
                fragment.updateBPTable(data)

                // Records are read from the last array element to the first
                for (index in 0..(dataLength - 1)) {
                    val value = data[dataLength - 1 - index] as JSONObject
                    val systolic = value.getString("systolic")
                    val diastolic = value.getString("diastolic")
                    val pulse = value.getString("pulse")
                    val date = oldFormatFrFR.parse(value.getString("datetime"))
                    // The x value is whole minutes since the epoch, so 3,600,000 ms becomes 60.
                    val feedMonth = TimeUnit.MILLISECONDS.toMinutes(date.time).toFloat()

                    sys.add(Entry(feedMonth, systolic.toFloat()))
                    dia.add(Entry(feedMonth, diastolic.toFloat()))
                    pul.add(Entry(feedMonth, pulse.toFloat()))
                    // The first record seeds the range with diastolic as min and systolic as max.
                    // Pulse widens it if it falls outside.
                    if (index == 0) {
                        max = systolic.toInt()
                        min = diastolic.toInt()

                        if (pulse.toInt() > systolic.toInt()) {
                            max = pulse.toInt()
                        }
                        if (pulse.toInt() < diastolic.toInt()) {
                            min = pulse.toInt()
                        }
                    } else {
                        // Max ends as the largest of the old max, systolic and pulse. For example,
                        // max 130, systolic 140 and pulse 150 give 150.
                        if (systolic.toInt() > max) {
                            if (pulse.toInt() > systolic.toInt()) {
                                max = pulse.toInt()
                            } else {
                                max = systolic.toInt()
                            }
                        } else {
                            if (pulse.toInt() > max) {
                                max = pulse.toInt()
                            }
                        }
                        // This mirrors the max logic: min ends as the smallest of the old min,
                        // diastolic and pulse.
                        if (diastolic.toInt() < min) {
                            if (pulse.toInt() < diastolic.toInt()) {
                                min = pulse.toInt()
                            } else {
                                min = diastolic.toInt()
                            }
                        } else {
                            if (pulse.toInt() < min) {
                                min = pulse.toInt()
                            }
                        }
                    }
                }

                // Min and max cover all three series, so the chart's value range fits every line.
                fragment.updateBPChart(sys, dia, pul, min, max)
            }
        }
    }

    private class BPErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        /**
         * Errors are ignored, so the views keep whatever they last showed.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    private fun isBPDevice(type: String): Boolean {
        // The comparison is case-insensitive, and "device_type.bgpm" counts as both BP and BG.
        return type.compareTo("device_type.bpm", true) == 0 || type.compareTo("device_type.bgpm", true) == 0
    }

    private fun isBGDevice(type: String): Boolean {
        return type.compareTo("device_type.bgm", true) == 0 || type.compareTo("device_type.bgpm", true) == 0
    }

    companion object {
        /**
         * This must match the code used when starting the user picker, or the result is ignored.
         */
        private val SELECT_USER_ACTIVITY_REQUEST = 0
        private var SELECT_USER_EXTRA = "select_user"
        private val WEIGHT_UNIT_LB = ""
    }
}
