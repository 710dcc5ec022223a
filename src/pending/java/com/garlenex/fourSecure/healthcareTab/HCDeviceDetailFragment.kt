package com.garlenex.fourSecure.healthcareTab

import android.view.View
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.device.deviceDetail.sensor.SensorHistoryFragment
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUsersDatabaseHandler
import com.garlenex.fourSecure.models.MedicalUser
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer

class HCDeviceDetailFragment : PollingCommandFragment() {

    companion object {

        private var SELECT_USER_EXTRA = "select_user"
        private const val SELECT_USER_ACTIVITY_REQUEST = 500

        private const val WEIGHT_UNIT_KG = "kg"
        private const val WEIGHT_UNIT_LB = "lb"

        internal const val QUERY_DAYS_MAXIMUM = 89
    }


    private lateinit var dateBlock: View
    private lateinit var startDateTextView: TextView
    private lateinit var endDateTextView: TextView


    private lateinit var mBPButton:TextView
    private lateinit var mBGButton:TextView
    private lateinit var mPVTBeginDayText:TextView
    private lateinit var mPVTEndDayText:TextView


    private lateinit var mTable: TableLayout

    private lateinit var mChartBlock: View
    private lateinit var mChart: LineChart
    private lateinit var mChartNoDataTetView: TextView

    private lateinit var mTableNoDataTetView: TextView
    private lateinit var mBGHeadBlock:View
    private lateinit var mBGHeadSeparator:View
    private var mBGTrendBlock:View?=null
    private lateinit var mBGRecordsBlock:View



    private lateinit var mPVTRecordDateBlock: View

    private lateinit var emptyDataTextView: TextView



    /**
     * A new SimpleDateFormat is built on every call, so the label follows userDateFormat and the
     * current default locale.
     */
    private val axisValueFormatter = object : IAxisValueFormatter {
        override fun getFormattedValue(value: Float, axis: AxisBase?): String {
            // X values are epoch seconds, shown in the user's date format
            return SimpleDateFormat(userDateFormat, Locale.getDefault()).format(Date(value.toLong() * 1000))
        }
    }
    /**
     * Example: a value of 37 is labelled "98.6", since 37 * 9 / 5 + 32 = 98.6.
     */
    private val axisFarenheitFormatter = object : IAxisValueFormatter {
        override fun getFormattedValue(value: Float, axis: AxisBase?): String {
            // Celsius values are labelled in Fahrenheit
            return String.format(Locale.getDefault(), "%.1f", value * 9f / 5f + 32f)
        }
    }

    private lateinit var optionTextView: TextView
    private lateinit var applyImageView: ImageView

    private lateinit var dashTextView:TextView




    private var mTimer: Timer? = null

    private var mCurUser = 0

    private var mDeviceArea = ""
    private var mDeviceZone = ""

    private var mUserList: ArrayList<MedicalUser> = ArrayList()

    /**
     * BP and BG each keep their own start and end dates, so switching type does not overwrite the
     * other type's range.
     */
    private var mChoiceBP=true
    private var mBPStartDate = ""
    private var mBPEndDate = ""
    private var mBGStartDate=""
    private var mBGEndDate=""
    private var mDeviceStartDate = ""
    private var mDeviceEndDate = ""



    private var mType = ""

    private var mUserName: TextView?=null
    private var mUserSelect: ImageView?=null
    private var mLastDateHead:TextView?=null
    private var mPVTLastValue:TextView?=null
    private var mBPLastRecodDate:TextView?=null
    private var mBPLastSys:TextView?=null
    private var mBPLastDia:TextView?=null
    private var mBPLastPulse:TextView?=null

    private var mBGLastRecodDate:TextView?=null
    private var mBGLastValue:TextView?=null
    private var mBGLastType:TextView?=null
    private var mBGLastUnit:TextView?=null

    private var mBGLastDataBlock:View?=null
    private var mBPLastDataBlock:View?=null

    private var mDeviceLastBlock:View?=null
    private var mDeviceLastValue:TextView?=null
    private var mDeviceLastUnit:TextView?=null



    private var mUserBlock:View?=null
    private var mTypeBlock:View?=null
    private var optionsBlock:View?=null
    /**
     * Lazy because getString needs the fragment attached to a context; building this list at
     * construction would throw.
     */
    private val options by lazy {arrayListOf(
        getString(R.string.v2_ha_date_specific),
        getString(R.string.v2_ha_date_custom_range))}


    private var mTrendHeadBlock:View?=null
    private var mTrendHeadText:TextView?=null

    private var mSetBeginDate = true

    private var mUserDB: HealthUsersDatabaseHandler?=null

    private var mSupportBP=true
    private var mSupportBG = true
    private var mDeviceSupportTypes:SupportTypes = SupportTypes.Both

    /**
     * Read once when the fragment is created, so a later change to the user's date setting only
     * shows in a new instance. Codes other than 0, 1 and 2 fall back to year first.
     */
    private val userDateFormat = when(GlobalInfo.sUserInfo.mDateFormat) {
        0 -> "yyyy/MM/dd"
        1->"dd/MM/yyyy"
        2->"MM/dd/yyyy"
        else->"yyyy/MM/dd"
    }

    /**
     * Blank placeholder laid out like userDateFormat, with the same fallback: code 0 gives
     * "____/__/__", codes 1 and 2 give "__/__/____".
     */
    private val defaultDateFormat = if (GlobalInfo.sUserInfo.mDateFormat == 0) "____/__/__" else if (GlobalInfo.sUserInfo.mDateFormat == 1 || GlobalInfo.sUserInfo.mDateFormat == 2) "__/__/____" else "____/__/__"

    /**
     * Both LiveData start without a value, so observers get nothing until the first value is set.
     */
    internal val isSpecifiedDateLiveData = MutableLiveData<Boolean>()
    internal val dateRangeLiveData = MutableLiveData<SensorHistoryFragment.DateRange>()

    private lateinit var mPVTSetDayButton:ImageView

    private var mBPCurDurationType = 0
    private var mBGCurDurationType = 0


}
