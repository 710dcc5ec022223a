package com.garlenex.fourSecure.healthcareTab

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUser
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUsersDatabaseHandler
import com.garlenex.fourSecure.models.MedicalsCenter
import com.github.mikephil.charting.charts.LineChart
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

// Healthcare device details: user selection, blood pressure and blood glucose views,
// trend charts and date range selection.
class HCDeviceDetailFragment : PollingCommandFragment() {
    private lateinit var mDeviceLastValue: TextView
    private lateinit var mDeviceLastUnit: TextView

    //pvt
    private lateinit var mPVTBeginDayText: TextView
    private lateinit var mPVTEndDayText: TextView
    private lateinit var mPVTSetDayButton: ImageView
    private lateinit var mPVTRecordDateBlock: View
    private lateinit var mPVTLastValue: TextView

    /*** headers ***/
    private lateinit var mUserBlock: View

    private lateinit var mUserName: TextView
    private lateinit var mUserSelect: ImageView
    private lateinit var mBPLastRecodDate: TextView
    private lateinit var mBGLastRecodDate: TextView
    private lateinit var mLastDateHead: TextView

    private lateinit var mBPButton: TextView
    private lateinit var mBGButton: TextView
    private lateinit var mTypeBlock: View

    private lateinit var mTrendHeadBlock: View
    private lateinit var mTrendHeadText: TextView
    private lateinit var mBGHeadBlock: View

    /*** BP View ***/
    private lateinit var mBPLastDataBlock: View

    /*** BG View ***/
    private lateinit var mBGLastDataBlock: View

    private lateinit var mBGHeadSeparator: View
    private lateinit var mBGTrendBlock: View

    /*** Device View ***/
    private lateinit var mDeviceLastBlock: View

    /*** Common ***/
    private lateinit var mChartBlock: View

    private lateinit var mChart: LineChart
    private lateinit var mChartNoDataTetView: TextView
    private lateinit var mTable: TableLayout
    private lateinit var mTableNoDataTetView: TextView

    private lateinit var mUserDB: HealthUsersDatabaseHandler

    private var mDeviceArea = ""
    private var mDeviceZone = ""
    private var mChoiceBP = true
    private var mCurUser = 0
    private var mBPCurDurationType = 0
    private var mBGCurDurationType = 0
    private var mBPStartDate: String = ""
    private var mBPEndDate: String = ""
    private var mBGStartDate: String = ""
    private var mBGEndDate: String = ""

    private var mDeviceStartDate: String = ""
    private var mDeviceEndDate: String = ""
    private var mType: String = ""
    private var mSetBeginDate: Boolean = true

    private var mSupportBP: Boolean = true
    private var mSupportBG: Boolean = true


    private var mDeviceSupportTypes: SupportTypes = SupportTypes.Both

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var curUser: HealthUser?
        mUserDB = HealthUsersDatabaseHandler(context)
        // Each MAC, area and zone gets a stored user, created here if missing, so mCurUser always
        // gets a user_id.
        curUser = mUserDB.getUser(GlobalInfo.sMacID, mDeviceArea, mDeviceZone)
        if (curUser == null) {
            curUser = HealthUser(GlobalInfo.sMacID, mDeviceArea, mDeviceZone)
            mUserDB.addUser(curUser)
        }
        mChoiceBP = true
        mCurUser = curUser.user_id.toInt()
        mBPCurDurationType = 0
        mBGCurDurationType = 0


        // BP and BG start and end dates are always kept as yyyy/MM/dd. The date pickers below
        // split them on "/" and read year, month and day in that order.
        val bloodPressureFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
        var deviceFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
        // Display format follows the user's date format setting
        when (GlobalInfo.sUserInfo.mDateFormat) {
            0 -> {
                deviceFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
            }
            1 -> {
                deviceFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            }
            2 -> {
                deviceFormat = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
            }
        }
        val deviceDataFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())

        val today = Date()

        mBPEndDate = bloodPressureFormat.format(today)
        val cal: Calendar = Calendar.getInstance()
        cal.time = today
        // Going back one week and then forward one day gives seven days counting today. If today
        // is day 10 of a month, the start is day 4.
        cal.add(Calendar.WEEK_OF_MONTH, -1)
        cal.add(Calendar.DAY_OF_MONTH, +1)
        val beginDay = cal.time
        mBPStartDate = bloodPressureFormat.format(beginDay)
        mBGEndDate = bloodPressureFormat.format(today)
        mBGStartDate = bloodPressureFormat.format(beginDay)

        mDeviceStartDate = deviceDataFormat.format(beginDay)
        mDeviceEndDate = deviceDataFormat.format(today)


        // Throws if no medical entry matches this area and zone.
        val medical =
            MedicalsCenter.instace.getMedicalByAreaZone(mDeviceArea, mDeviceZone)!!
        mSupportBP = isBPDevice(medical.type)
        mSupportBG = isBGDevice(medical.type)
        // mType is filled only when the device is neither BP nor BG. It stays empty otherwise, so
        // the ear thermometer check below can only match an Others device.
        if (mSupportBG && mSupportBP) {
            mDeviceSupportTypes = SupportTypes.Both
        } else if (mSupportBG && !mSupportBP) {
            mDeviceSupportTypes = SupportTypes.BG
        } else if (!mSupportBG && mSupportBP) {
            mDeviceSupportTypes = SupportTypes.BP
        } else {
            mDeviceSupportTypes = SupportTypes.Others
            mType = medical.type
        }

        // Per-user records are queried only for BP or BG devices.
        if (mSupportBP || mSupportBG) {
            queryUserData()
        }

        var deviceBeginDay = deviceFormat.format(beginDay)
        // Only the shown begin text moves to today. mBGStartDate keeps the week-back value.
        if (mType.equals("device_type.ear_thermometer")) {
            deviceBeginDay = deviceFormat.format(today)
        }

        val deviceEndDay = deviceFormat.format(today)

        val view: View = inflater.inflate(R.layout.fragment_healthcare_detail, container, false)

        mTypeBlock = view.findViewById(R.id.types) as View
        mUserBlock = view.findViewById<View>(R.id.user_block)
        mTrendHeadBlock = view.findViewById(R.id.trend_head_block)
        mTrendHeadText = view.findViewById(R.id.trend_head_text)

        mBGHeadBlock = view.findViewById<View>(R.id.bg_records_header)
        mBGHeadSeparator = view.findViewById<View>(R.id.separator_hc_record)

        mLastDateHead = view.findViewById<TextView>(R.id.last_date_head)
        mUserName = view.findViewById<TextView>(R.id.user_name_text)
        mUserSelect = view.findViewById<ImageView>(R.id.extend_image_view)

        mChart = view.findViewById<LineChart>(R.id.hc_chart)
        mTable = view.findViewById<TableLayout>(R.id.hc_records)
        mChartNoDataTetView = view.findViewById<TextView>(R.id.hc_chart_no_data)
        mTableNoDataTetView = view.findViewById<TextView>(R.id.hc_table_no_data)
        mChartBlock = view.findViewById<View>(R.id.hc_chart_block)

        mDeviceLastBlock = view.findViewById(R.id.device_last_value_block)
        mDeviceLastValue = view.findViewById(R.id.last_device_value)
        mDeviceLastUnit = view.findViewById(R.id.last_device_unit)
        mPVTLastValue = view.findViewById(R.id.last_pvt_value)
        mPVTRecordDateBlock = view.findViewById(R.id.pvt_days_block)
        mPVTBeginDayText = view.findViewById(R.id.pvt_begin_date)
        mPVTEndDayText = view.findViewById(R.id.pvt_end_date)
        mPVTSetDayButton = view.findViewById(R.id.pvt_date_search)

        // The when block below reads lateinit fields such as mBPButton and mBPLastRecodDate, which
        // are not assigned above. It must stay after these calls, or it throws
        // UninitializedPropertyAccessException.
        initBPView(view)
        initBGView(view)
        initBlocks(view)
        initImageViews(view)
        initChart()
        initTextViews(view)
        observeData()


        // The BP/BG toggle and the user picker make sense only when the device supports both.
        if (mSupportBP && mSupportBG) {
            mTypeBlock.visibility = View.VISIBLE
            mUserBlock.visibility = View.VISIBLE
        } else {
            mTypeBlock.visibility = View.GONE
            mUserBlock.visibility = View.GONE
        }


        when (mDeviceSupportTypes) {
            SupportTypes.BP -> {
                hideBGView()
                mBPButton.isSelected = true
                mBGButton.isSelected = false
            }

            SupportTypes.BG -> {
                hideBPView()
            }

            SupportTypes.Both -> {
                hideBGView()
                mBPButton.isSelected = true
                mBGButton.isSelected = false
            }

            SupportTypes.Others -> {
                mBPLastRecodDate.visibility = View.GONE
                mBGLastRecodDate.visibility = View.VISIBLE

                mBPLastDataBlock.visibility = View.GONE

                mBGLastDataBlock.visibility = View.GONE

                mDeviceLastBlock.visibility = View.VISIBLE

                mBGTrendBlock.visibility = View.VISIBLE
                mChartBlock.visibility = View.GONE
                // With mChoiceBP false, the date listener writes the BG dates and updates the
                // begin and end texts. The custom range search reads those same fields.
                mChoiceBP = false
                updateDeviceView()
            }
        }

        mPVTBeginDayText.setText(deviceBeginDay)
        mPVTEndDayText.setText(deviceEndDay)

        mBPButton.setOnClickListener {
            // Tapping the type that is already selected does nothing, so the trend data is not
            // cleared for no change.
            if (!mChoiceBP) {
                mBPButton.isSelected = true
                mBGButton.isSelected = false
                hideBGView()
                clearTrendData()
            }
        }

        mBGButton.setOnClickListener {
            if (mChoiceBP) {
                mBPButton.isSelected = false
                mBGButton.isSelected = true
                hideBPView()
                clearTrendData()
            }
        }

        mUserBlock.setOnClickListener {
            val i = HCUserSelectActivity.newIntent(
                context,
                mCurUser,
                mDeviceArea,
                mDeviceZone
            )
            startActivityForResult(i, SELECT_USER_ACTIVITY_REQUEST)
        }


        val dateSetListener = DatePickerDialog.OnDateSetListener {
                view,
                year,
                monthOfYear,
                dayOfMonth ->
            val dateStr: String = when (GlobalInfo.sUserInfo.mDateFormat) {
                // DatePickerDialog months are zero-based, hence the + 1. Only the displayed text
                // follows the user's format. The stored dates below are always yyyy/MM/dd.
                0 ->
                    String.format("%4d/%02d/%02d", year, monthOfYear + 1, dayOfMonth)

                1 ->
                    String.format("%2d/%02d/%04d", dayOfMonth, monthOfYear + 1, year)

                2 ->
                    String.format("%2d/%02d/%04d", monthOfYear + 1, dayOfMonth, year)

                else -> {
                    "%4d/%02d/%02d"
                }
            }

            // The BP branch stores the date but does not update the begin or end text.
            if (mChoiceBP) {
                if (mSetBeginDate) {
                    mBPStartDate = String.format("%4d/%02d/%02d", year, monthOfYear + 1, dayOfMonth)

                } else {
                    mBPEndDate = String.format("%4d/%02d/%02d", year, monthOfYear + 1, dayOfMonth)
                }
            } else {
                if (mSetBeginDate) {
                    mBGStartDate = String.format("%4d/%02d/%02d", year, monthOfYear + 1, dayOfMonth)
                    mPVTBeginDayText.setText(dateStr)
                } else {
                    mBGEndDate = String.format("%4d/%02d/%02d", year, monthOfYear + 1, dayOfMonth)
                    mPVTEndDayText.setText(dateStr)
                }
            }
        }

        mPVTBeginDayText.setOnClickListener {
            mSetBeginDate = true
            // The month is stored one-based, so it is made zero-based again for the picker.
            val st: List<String> = mBGStartDate.split("/")
            val statDatePickerDialog = DatePickerDialog(
                context,
                dateSetListener,
                st[0].toInt(),
                st[1].toInt() - 1,
                st[2].toInt()
            )
            statDatePickerDialog.show()
        }

        mPVTEndDayText.setOnClickListener {
            mSetBeginDate = false
            val et: List<String> = mBGEndDate.split("/")
            val endDatePickerDialog = DatePickerDialog(
                context,
                dateSetListener,
                et[0].toInt(),
                et[1].toInt() - 1,
                et[2].toInt()
            )
            endDatePickerDialog.show()
        }

        mPVTSetDayButton.setOnClickListener {
            // The stored strings are always written in this pattern, so parsing them back matches.
            val s = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
            val endDate = s.parse(mBGEndDate)
            val startDate = s.parse(mBGStartDate)
            val now = Date()
            // Start must not be after end, end not in the future, start at most 90 days
            // before the screen was opened, and the range at most 30 days
            if (startDate.after(endDate)) {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_date_start_should_be_earlier_then_end)

                builder.setPositiveButton(R.string.v2_ok) { dialog, which ->
                }
                val dialog: AlertDialog = builder.create()
                dialog.show()

            } else if (endDate.after(now)) {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_date_end_date_limit)

                builder.setPositiveButton(R.string.v2_ok) { dialog, which ->
                }
                val dialog: AlertDialog = builder.create()
                dialog.show()

            } else if (TimeUnit.DAYS.convert(today.time - startDate.time, TimeUnit.MILLISECONDS) > 90) {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_date_start_date_limit)

                builder.setPositiveButton(R.string.v2_ok) { dialog, which ->
                }
                val dialog: AlertDialog = builder.create()
                dialog.show()

            } else if (TimeUnit.DAYS.convert(endDate.time - startDate.time, TimeUnit.MILLISECONDS) > 30) {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_date_range_limit)

                builder.setPositiveButton(R.string.v2_ok) { dialog, which ->
                }
                val dialog: AlertDialog = builder.create()
                dialog.show()

            } else {
                // The duration type and the query change only after all four checks pass. An
                // invalid range leaves the previous data shown.
                mBGCurDurationType = 3
                // Devices without BG support still search with the BG start and end dates picked
                // here.
                if (mSupportBG) queryBGData() else queryDeviceData()
            }
        }

        return view
    }
}
