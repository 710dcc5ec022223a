package com.garlenex.fourSecure.healthcareTab

import android.view.View
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.models.MedicalUser
import com.github.mikephil.charting.data.Entry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class HCDeviceDetailFragment : PollingCommandFragment() {
    private var mDeviceArea: String = ""
    private var mDeviceZone: String = ""
    private var mUserList: ArrayList<MedicalUser> = ArrayList<MedicalUser>()
    /**
     * Both is used until the device's supported types are set.
     */
    private var mDeviceSupportTypes: SupportTypes = SupportTypes.Both

    //*************UserResponseListener*****************************************************************************
    private class userResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

            // The return value is ignored, so parsing continues after a server error. getJSONArray
            // then throws if "data" is missing.
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val tempFragment = referencedFragment as HCDeviceDetailFragment
            val jsonDataArray = responseJsonObject.getJSONArray("data")
            // The list is cleared first so it holds only this response's users, with no duplicates
            // from earlier polls.
            tempFragment.mUserList.clear()
            for (index in 0 until jsonDataArray.length()) {

                (jsonDataArray.get(index) as JSONObject).let {
                    val user = MedicalUser(it)
                    tempFragment.mUserList.add(user)
                }
            }

            // The view is refreshed only after the whole list has been rebuilt.
            tempFragment.updateView()
        }
    }

    //*************userErrorListener*********************************************************************************
    private class userErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) :
            VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    //*************BGResponseListener*****************************************************************************
    private class BGResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val tempFragment = referencedFragment as HCDeviceDetailFragment
            val jsonDataArray = responseJsonObject.getJSONArray("data")
            var minValue: Int = 0
            var maxValue: Int = 0
            var locale = Locale.getDefault()
            val bg_date_format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", locale)
            val genValues = ArrayList<Entry>()
            val acValues = ArrayList<Entry>()
            val pcValues = ArrayList<Entry>()
            val qcValues = ArrayList<Entry>()

            // An empty array shows both no-data labels and hides the chart and table.
            // updateBGChart is not called, so the chart is left as it was.
            if (jsonDataArray.length() == 0) {
                tempFragment.mChartBlock.visibility = View.VISIBLE
                tempFragment.mBGRecordsBlock.visibility = View.VISIBLE
                tempFragment.mChartNoDataTetView.visibility = View.VISIBLE
                tempFragment.mTableNoDataTetView.visibility = View.VISIBLE
                tempFragment.mChart.visibility = View.GONE
                tempFragment.mTable.visibility = View.GONE
            } else {
                tempFragment.mChartBlock.visibility = View.VISIBLE
                tempFragment.mChartNoDataTetView.visibility = View.GONE
                tempFragment.mTableNoDataTetView.visibility = View.GONE
                tempFragment.mChart.visibility = View.VISIBLE
                tempFragment.mTable.visibility = View.VISIBLE
                tempFragment.mBGRecordsBlock.visibility = View.VISIBLE
                // The table gets the array in server order, before the reversed pass that builds
                // the chart.
                tempFragment.updateBGTable(jsonDataArray)
                for (index in 0 until jsonDataArray.length()) {

                    (jsonDataArray.get(jsonDataArray.length() - 1 - index) as JSONObject).let {
                         val bgType = it.getString("glucose_ty")
                         val bgvalue = it.getString("glucose")
                         // The quoted 'Z' is matched as literal text. The string must have exactly
                         // this shape, with three fractional digits, or parse throws
                         // ParseException.
                         val bgDate = bg_date_format.parse(it.getString("datetime"))
                         // This holds minutes since the epoch, not hours. For example, a time of
                         // 7,200,000 ms gives 120. These minutes become the chart's x value.
                         val hours = TimeUnit.MILLISECONDS.toMinutes(bgDate.time)

                         when (bgType) {
                          //General  生活模式
                             "0" -> {
                                 genValues.add(Entry(hours.toFloat(), bgvalue.toFloat()))
                             }
                          //Before dinner  餐前
                             "1" -> {
                                 acValues.add(Entry(hours.toFloat(), bgvalue.toFloat()))
                             }
                          //After dinner 餐后
                             "2" -> {
                                 pcValues.add(Entry(hours.toFloat(), bgvalue.toFloat()))
                             }
                          //Fast  空腹
                             "3" -> {
                                 qcValues.add(Entry(hours.toFloat(), bgvalue.toFloat()))
                             }
                         }

                         // Min and max run over every reading, whatever its type. That includes
                         // types outside 0 to 3, which are not plotted. The glucose string must be
                         // a whole number: toInt throws on "5.6", though toFloat above would
                         // accept it.
                         if (index == 0) {
                            minValue = bgvalue.toInt()
                            maxValue = bgvalue.toInt()
                         } else {
                            if (bgvalue.toInt() > maxValue)
                                maxValue = bgvalue.toInt()
                            if (bgvalue.toInt() < minValue)
                                minValue = bgvalue.toInt()
                         }
                    }
                }

                tempFragment.updateBGChart(genValues, acValues, pcValues, qcValues, minValue, maxValue)
            }
        }
    }

    //*************BGErrorListener*********************************************************************************
    private class BGErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) :
            VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    //*************QueryDeviceResponseListener********************************************************************************
    private class QueryDeviceResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, type: String) :
            VolleyResponseListener(outerclass, mShowProgressDialog) {
        /**
         * The device type selects the JSON fields read: "tp" reads body_temperature and "wh" reads
         * weight.
         */
        val deviceType: String = type
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val tempFragment = referencedFragment as HCDeviceDetailFragment
            val jsonDataArray = responseJsonObject.getJSONArray("data")
            var minValue: Int = 0
            var maxValue: Int = 0
            var locale = Locale.getDefault()
            val device_date_format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", locale)
            val deviceValue = ArrayList<Entry>()

            if (jsonDataArray.length() == 0) {
                tempFragment.mBGRecordsBlock.visibility = View.VISIBLE
                tempFragment.mChartNoDataTetView.visibility = View.VISIBLE
                tempFragment.mTableNoDataTetView.visibility = View.VISIBLE
                tempFragment.mTable.visibility = View.GONE
                // For Others, an empty result also hides the heading, the separator, the chart
                // block and the record date block. The other types keep the chart block and hide
                // only the chart.
                when (tempFragment.mDeviceSupportTypes) {
                    SupportTypes.BG,
                    SupportTypes.BP,
                    SupportTypes.Both-> {
                        tempFragment.mChartBlock.visibility = View.VISIBLE
                        tempFragment.mChart.visibility = View.GONE
                    }
                    SupportTypes.Others -> {
                        tempFragment.mBGHeadBlock.visibility = View.GONE
                        tempFragment.mBGHeadSeparator.visibility = View.GONE
                        tempFragment.mChartBlock.visibility = View.GONE
                        tempFragment.mChart.visibility = View.GONE
                        tempFragment.mPVTRecordDateBlock.visibility = View.GONE
                    }
                }
                // updateDeviceView still runs on an empty result, but updateDeviceTable does not.
                tempFragment.updateDeviceView()
            } else {
                tempFragment.mChartNoDataTetView.visibility = View.GONE
                tempFragment.mTableNoDataTetView.visibility = View.GONE
                tempFragment.mTable.visibility = View.VISIBLE
                tempFragment.mBGRecordsBlock.visibility = View.VISIBLE
                when (tempFragment.mDeviceSupportTypes) {
                    SupportTypes.BG,
                    SupportTypes.BP,
                    SupportTypes.Both-> {
                        tempFragment.mChartBlock.visibility = View.VISIBLE
                        tempFragment.mChart.visibility = View.VISIBLE
                    }
                    SupportTypes.Others -> {
                        tempFragment.mBGHeadBlock.visibility = View.GONE
                        tempFragment.mBGHeadSeparator.visibility = View.GONE
                        tempFragment.mChartBlock.visibility = View.GONE
                        tempFragment.mChart.visibility = View.GONE
                    }
                }
                for (index in 0 until jsonDataArray.length()) {
                    (jsonDataArray.get(jsonDataArray.length() - 1 - index) as JSONObject).let {
                        var deviceValueVar = ""
                        // For device types other than "tp" and "wh", nothing is read or plotted.
                        // This default only keeps the minute conversion below from failing.
                        var deviceDate = Date()
                        when (deviceType) {
                            "tp" -> {
                                deviceValueVar = it.getString("body_temperature")
                                deviceDate = device_date_format.parse(it.getString("datetime"))
                            }
                            "wh" -> {
                                // kg
                                deviceValueVar = it.getString("weight")
                                it.getString("bmi")
                                deviceDate = device_date_format.parse(it.getString("datetime"))
                            }
                        }
                        val hours = TimeUnit.MILLISECONDS.toMinutes(deviceDate.time)

                        when (deviceType) {
                            "tp" -> {
                                // Temperature uses a fixed axis range for each unit, rewritten on
                                // every reading. Only "F" converts, so the stored value is taken
                                // as Celsius. Any other format leaves min and max at 0.
                                when (GlobalInfo.sTempertureFormat) {
                                    "C" -> {
                                        minValue = 32
                                        maxValue = 44
                                    }
                                    "F" -> {
                                        minValue = 89
                                        maxValue = 110
                                        deviceValueVar = ThermostatController.converCtoFregular(deviceValueVar).toString()
                                    }
                                }
                                deviceValue.add(Entry(hours.toFloat(), deviceValueVar.toFloat()))
                            }
                            "wh" -> {
                                if (GlobalInfo.sWeightFormat == WEIGHT_UNIT_KG) {
                                    if (index == 0) {
                                        maxValue = Math.ceil(deviceValueVar.toDouble()).toInt() + 5
                                        minValue = Math.ceil(deviceValueVar.toDouble()).toInt() - 5
                                    } else {
                                        // `maxValue + 5 - 10` is the previous highest rounded-up
                                        // reading, so max only moves when a reading beats it. For
                                        // example, 70.2, 72.6 and 68.1 kg round up to 71, 73 and
                                        // 69. That gives max 76, then 78, and min 66, then 64. The
                                        // result is a 5 kg margin around the extremes.
                                        if (Math.ceil(deviceValueVar.toDouble()).toInt() > maxValue + 5 - 10)
                                            maxValue = Math.ceil(deviceValueVar.toDouble()).toInt() + 5
                                        // `minValue - 5 + 10` is the previous lowest rounded-up
                                        // reading.
                                        if (Math.ceil(deviceValueVar.toDouble()).toInt() < minValue - 5 + 10)
                                            minValue = Math.ceil(deviceValueVar.toDouble()).toInt() - 5
                                    }
                                } else {
                                    // Any weight format other than "kg" converts the value to
                                    // pounds and uses a 10 lb margin. The extremes are tracked the
                                    // same way as for kg.
                                    deviceValueVar = ThermostatController.convertKGtoLB(deviceValueVar).toString()
                                    if (index == 0) {
                                        maxValue = Math.ceil(deviceValueVar.toDouble()).toInt() + 10
                                        minValue = Math.ceil(deviceValueVar.toDouble()).toInt() - 10
                                    } else {
                                        if (Math.ceil(deviceValueVar.toDouble()).toInt() > maxValue + 10 - 20)
                                            maxValue = Math.ceil(deviceValueVar.toDouble()).toInt() + 10
                                        if (Math.ceil(deviceValueVar.toDouble()).toInt() < minValue - 10 + 20)
                                            minValue = Math.ceil(deviceValueVar.toDouble()).toInt() - 10
                                    }

                                }
                                deviceValue.add(Entry(hours.toFloat(), deviceValueVar.toFloat()))
                            }
                        }
                    }
                }
                // Every type fills the table and refreshes the view, but only BG, BP and Both draw
                // the chart. For Others, the entries built above go unused.
                when (tempFragment.mDeviceSupportTypes) {
                    SupportTypes.BG,
                    SupportTypes.BP,
                    SupportTypes.Both-> {
                        tempFragment.updateDeviceTable(jsonDataArray)
                        tempFragment.updateDeviceView()
                        tempFragment.updateDeviceChart(deviceValue, minValue, maxValue)
                    }
                    SupportTypes.Others -> {
                        tempFragment.updateDeviceTable(jsonDataArray)
                        tempFragment.updateDeviceView()
                    }
                }

            }

        }
    }

    //*************QueryDeviceErrorListener*********************************************************************************
    private class QueryDeviceErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) :
            VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    companion object {
        val SELECT_USER_ACTIVITY_REQUEST = 0
        var SELECT_USER_EXTRA = "select_user"
        val WEIGHT_UNIT_KG = "kg"
        val WEIGHT_UNIT_LB = "lb"
        /**
         * Area and zone are set directly on the new instance.
         */
        fun newInstance(deviceArea: String, deviceZone: String): HCDeviceDetailFragment {
            var fragment = HCDeviceDetailFragment()
            fragment.mDeviceArea=deviceArea
            fragment.mDeviceZone=deviceZone
            return fragment
        }

        enum class SupportTypes {
            BG,
            BP,
            Both,
            Others
        }
    }
}
