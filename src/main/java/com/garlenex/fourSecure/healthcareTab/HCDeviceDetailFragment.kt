/*
 * Shows one health-measurement device, found by area and zone, as its latest readings plus a
 * history chart and table for a chosen date range. onCreateView classifies the device's type into
 * SupportTypes, seeds seven-day ranges, wires the views and, for blood pressure or glucose
 * devices, requests the user list so updateView can show that user's latest values. Picking a mode
 * in the options dialog drives two LiveData observers that show the date pickers; the apply button
 * or the PVT search button copies the range into the BP or BG date fields and sends a history
 * request. Each response listener turns the JSON records into chart Entries whose x is epoch
 * minutes, then fills the table, the chart and the latest-value views. mChoiceBP, the yyyy/MM/dd
 * date strings, mCurUser and mType are the state these steps share, and newInstance must set area
 * and zone before the view is created.
 */
package com.garlenex.fourSecure.healthcareTab

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.device.deviceDetail.sensor.SensorHistoryFragment
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUser
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUsersDatabaseHandler
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.models.MedicalUser
import com.garlenex.fourSecure.models.MedicalsCenter
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.utils.ColorTemplate
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Requests go through sendRESTCommand and dialogs are kept in mDialogs, both taken from the
 * PollingCommandFragment base; every listener class below casts the fragment it is handed back to
 * this class.
 */
class HCDeviceDetailFragment : PollingCommandFragment() {

    companion object {

        /**
         * Key of the Int extra that onActivityResult reads as the newly chosen zero-based user
         * index.
         */
        var SELECT_USER_EXTRA = "select_user"
        /**
         * Request code passed to startActivityForResult by the user block and checked again in
         * onActivityResult, so only that screen's result changes the user.
         */
        const val SELECT_USER_ACTIVITY_REQUEST = 500

        /**
         * Compared with GlobalInfo.sWeightFormat: KG keeps weights as received, LB makes the
         * table, latest value and chart convert through ThermostatController.convertKGtoLB.
         */
        const val WEIGHT_UNIT_KG = "kg"
        const val WEIGHT_UNIT_LB = "lb"

        internal const val QUERY_DAYS_MAXIMUM = 89

        /**
         * Area and zone are stored straight into fields; onCreateView uses them for the
         * stored-user lookup, the MedicalsCenter lookup and every request, so the fragment should
         * be built only through this method.
         */
        fun newInstance(deviceArea: String, deviceZone: String): HCDeviceDetailFragment {
            var fragment = HCDeviceDetailFragment()
            fragment.mDeviceArea=deviceArea
            fragment.mDeviceZone=deviceZone
            return fragment
        }

        /**
         * Chosen once in onCreateView from isBPDevice and isBGDevice; a type that matches neither
         * becomes Others, and only then is the raw type kept in mType for the device-specific
         * branches.
         */
        enum class SupportTypes {
            BP,
            BG,
            Both,
            Others
        }
    }

    private lateinit var dateBlock: View
    internal lateinit var startDateTextView: TextView
    internal lateinit var endDateTextView: TextView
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
    private lateinit var mBGTrendBlock: View
    private lateinit var mBGRecordsBlock:View
    private lateinit var mPVTRecordDateBlock: View
    private lateinit var emptyDataTextView: TextView
    private lateinit var optionTextView: TextView
    private lateinit var applyImageView: ImageView
    private lateinit var dashTextView:TextView
    private var mTimer: Timer? = null
    /**
     * Zero-based position in mUserList; every request and measure-data lookup sends it plus one,
     * so index 0 goes out as "1".
     */
    private var mCurUser = 0
    /**
     * Area and zone identify the device both in MedicalsCenter and in request parameters; both
     * stay empty unless newInstance set them.
     */
    private var mDeviceArea = ""
    private var mDeviceZone = ""
    /**
     * Rebuilt in server order by userResponseListener; updateView reads position mCurUser from it.
     */
    private var mUserList: ArrayList<MedicalUser> = ArrayList()
    /**
     * True while the blood-pressure view is shown. hideBGView and hideBPView set it, and the
     * pickers and the apply button use it to decide whether the BP or the BG date fields receive
     * the range.
     */
    private var mChoiceBP=true
    /**
     * Both BP fields hold yyyy/MM/dd text; queryBPData appends " 00:00:00" and " 23:59:59", and
     * updateBPChart parses the same strings back to fix the x-axis ends.
     */
    private var mBPStartDate = ""
    private var mBPEndDate = ""
    /**
     * Also hold the range for Others devices and for the PVT pickers, always as yyyy/MM/dd;
     * queryDeviceData turns the slashes into dashes.
     */
    private var mBGStartDate=""
    private var mBGEndDate=""
    /**
     * ISO-style strings made with deviceDataFormat when the view is created, unlike the slashed BP
     * and BG fields.
     */
    private var mDeviceStartDate = ""
    private var mDeviceEndDate = ""
    /**
     * Stays empty for blood pressure and glucose devices; onCreateView sets it only in the Others
     * branch, and the table, chart and latest-value code match it against the device_type strings.
     */
    private var mType = ""
    private lateinit var mUserName: TextView
    private lateinit var mUserSelect: ImageView
    private lateinit var mLastDateHead: TextView
    private lateinit var mPVTLastValue: TextView
    private lateinit var mBPLastRecodDate: TextView
    private lateinit var mBPLastSys: TextView
    private lateinit var mBPLastDia: TextView
    private lateinit var mBPLastPulse: TextView
    private lateinit var mBGLastRecodDate: TextView
    private lateinit var mBGLastValue: TextView
    private lateinit var mBGLastType: TextView
    private lateinit var mBGLastUnit: TextView
    /*** BG View ***/
    private lateinit var mBGLastDataBlock: View
    /*** BP View ***/
    private lateinit var mBPLastDataBlock: View
    /*** Device View ***/
    private lateinit var mDeviceLastBlock: View
    private lateinit var mDeviceLastValue: TextView
    private lateinit var mDeviceLastUnit: TextView
    /*** headers ***/
    private lateinit var mUserBlock: View
    private lateinit var mTypeBlock: View
    private lateinit var optionsBlock: View
    /**
     * Lazy, so getString runs on first use from showOptionsDialog, when the fragment is attached;
     * the dialog's click index maps back into this list, so its order is the order shown.
     */
    private val options by lazy {arrayListOf(
        getString(R.string.v2_ha_date_specific),
        getString(R.string.v2_ha_date_custom_range))}
    private lateinit var mTrendHeadBlock: View
    private lateinit var mTrendHeadText: TextView
    /**
     * Set by the PVT begin and end text clicks just before each picker opens; dateSetListener
     * reads it to know which BG field and which text view the picked day goes to.
     */
    private var mSetBeginDate = true
    private lateinit var mUserDB: HealthUsersDatabaseHandler
    /**
     * Both flags come from the device type; when both are true the BP/BG switch and the user
     * picker are shown.
     */
    private var mSupportBP=true
    private var mSupportBG = true
    /**
     * Defaults to Both until onCreateView classifies the device; the response listeners branch on
     * it to decide whether a chart is shown.
     */
    private var mDeviceSupportTypes:SupportTypes = SupportTypes.Both
    /**
     * Pattern for the user's date-format setting: 0, 1 and 2 select year-, day- and month-first
     * orders, and any other value falls back to year-first.
     */
    private val userDateFormat = when(GlobalInfo.sUserInfo.mDateFormat) {
        0 -> "yyyy/MM/dd"
        1->"dd/MM/yyyy"
        2->"MM/dd/yyyy"
        else->"yyyy/MM/dd"
    }
    /**
     * Blank placeholder whose layout matches userDateFormat: "____/__/__" for setting 0 or any
     * unknown value, "__/__/____" for settings 1 and 2. The range observer shows it for a date
     * that is null.
     */
    private val defaultDateFormat = if (GlobalInfo.sUserInfo.mDateFormat == 0) "____/__/__" else if (GlobalInfo.sUserInfo.mDateFormat == 1 || GlobalInfo.sUserInfo.mDateFormat == 2) "__/__/____" else "____/__/__"
    /**
     * True for the single-date option, false for the custom range; its observer hides or shows the
     * start date and dash and resets the range.
     */
    internal val isSpecifiedDateLiveData = MutableLiveData<Boolean>()
    /**
     * The picked start and end Dates; its observer writes them into the date views and enables the
     * apply button only when both are set, and queryBPData reads it directly.
     */
    internal val dateRangeLiveData = MutableLiveData<SensorHistoryFragment.DateRange>()
    private lateinit var mPVTSetDayButton:ImageView
    /**
     * mBGCurDurationType is set to 3 when the PVT search passes its checks; neither field is read
     * elsewhere in this class.
     */
    private var mBPCurDurationType = 0
    private var mBGCurDurationType = 0
    private val mBPDateFormat: SimpleDateFormat
        get() = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

    /** X values are minutes since the epoch (as every chart writes them), shown as MM/dd or dd/MM. */
    private val axisValueFormatter = AxisValueFormatter()
    /** Temperature values arrive already converted to the user's unit. */
    private val axisFarenheitFormatter = AxisFarenheitFormatter()

    /** The date TextViews hold dates in userDateFormat. */
    private val format get() = SimpleDateFormat(userDateFormat, Locale.getDefault())

    /** How many months before the shown start date the date pickers reach back. */
    private val measureDateRange = 3

    /**
     * Returns the same lazily built list each time, so the dialog labels and the index looked up
     * on click always agree.
     */
    private fun getOptions(): List<String> = options

    /**
     * The steps before inflation need no views; the view lookups and init calls must finish before
     * the SupportTypes switch and the click listeners, which touch those views.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A device with no stored user record gets a default one added, so mCurUser has a row that
        // onActivityResult can later update.
        var curUser: HealthUser?
        mUserDB = HealthUsersDatabaseHandler(context)
        curUser = mUserDB.getUser(GlobalInfo.sMacID, mDeviceArea, mDeviceZone)
        if (curUser == null) {
            curUser = HealthUser(GlobalInfo.sMacID, mDeviceArea, mDeviceZone)
            mUserDB.addUser(curUser)
        }
        mChoiceBP = true
        // user_id is text in the database; toInt() throws NumberFormatException unless it holds an
        // integer.
        mCurUser = curUser.user_id.toInt()
        mBPCurDurationType = 0
        mBGCurDurationType = 0


        // bloodPressureFormat writes the internal yyyy/MM/dd fields; deviceFormat only builds the
        // PVT display text in the user's chosen order.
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
        // The quoted 'Z' is literal text, so this writes local time in ISO layout with no
        // conversion to UTC.
        val deviceDataFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())

        val today = Date()

        mBPEndDate = bloodPressureFormat.format(today)
        // Going back one week and forward one day gives a seven-day window that includes today: if
        // today is day 15 the window starts on day 9, and days 9 to 15 are seven days.
        val cal: Calendar = Calendar.getInstance()
        cal.time = today
        cal.add(Calendar.WEEK_OF_MONTH, -1)
        cal.add(Calendar.DAY_OF_MONTH, +1)
        val beginDay = cal.time
        mBPStartDate = bloodPressureFormat.format(beginDay)
        mBGEndDate = bloodPressureFormat.format(today)
        mBGStartDate = bloodPressureFormat.format(beginDay)

        // These two fields are filled from the same begin day and today as the BP and BG fields,
        // but in the ISO layout.
        mDeviceStartDate = deviceDataFormat.format(beginDay)
        mDeviceEndDate = deviceDataFormat.format(today)


        // The !! throws if MedicalsCenter has no device for this area and zone; the type string it
        // holds decides the whole layout.
        val medical =
            MedicalsCenter.instace.getMedicalByAreaZone(mDeviceArea, mDeviceZone)!!
        // Matching ignores case: a "device_type.bgpm" device sets both flags and becomes Both,
        // "device_type.bpm" only BP, "device_type.bgm" only BG.
        mSupportBP = isBPDevice(medical.type)
        mSupportBG = isBGDevice(medical.type)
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

        // Only BP and BG devices have users; the user response calls updateView to fill the latest
        // readings, while Others devices fill theirs from updateDeviceView below.
        if (mSupportBP || mSupportBG) {
            queryUserData()
        }

        var deviceBeginDay = deviceFormat.format(beginDay)
        // The shown begin text and mBGStartDate both move to today.
        if (mType.equals("device_type.ear_thermometer")) {
            deviceBeginDay = deviceFormat.format(today)
            mBGStartDate = bloodPressureFormat.format(today)
        }

        // Both PVT texts use the user's date order here, while the BG fields behind them keep
        // yyyy/MM/dd.
        val deviceEndDay = deviceFormat.format(today)

        // Inflated after the date setup but before any view field is read; every lateinit view
        // below comes from this layout.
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

        // Order matters: initBPView and initBGView set the buttons and latest-value views the
        // switch below uses, initBlocks sets dateBlock for clearTrendData, and initTextViews must
        // run before observeData because the observers write the date views.
        initBPView(view)
        initBGView(view)
        initBlocks(view)
        initImageViews(view)
        initChart()
        initTextViews(view)
        observeData()


        // The type switch and the user picker are shown only for a device measuring both kinds.
        if (mSupportBP && mSupportBG) {
            mTypeBlock.visibility = View.VISIBLE
            mUserBlock.visibility = View.VISIBLE
        } else {
            mTypeBlock.visibility = View.GONE
            mUserBlock.visibility = View.GONE
        }


        // BP and Both start on the blood-pressure view, BG on the glucose view; Others shows the
        // single latest-value block instead of either.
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

            // For Others the BG record date line and trend block are reused, the chart block is
            // hidden, and mChoiceBP becomes false so the pickers and the apply button write the BG
            // fields that queryDeviceData sends.
            SupportTypes.Others -> {
                mBPLastRecodDate.visibility = View.GONE
                mBGLastRecodDate.visibility = View.VISIBLE

                mBPLastDataBlock.visibility = View.GONE

                mBGLastDataBlock.visibility = View.GONE

                mDeviceLastBlock.visibility = View.VISIBLE

                mBGTrendBlock.visibility = View.VISIBLE
                mChartBlock.visibility = View.GONE
                mChoiceBP = false
                updateDeviceView()
            }
        }

        // Set after the switch so an ear thermometer shows today as both its begin and end.
        mPVTBeginDayText.setText(deviceBeginDay)
        mPVTEndDayText.setText(deviceEndDay)

        // Acts only when switching away from glucose; clearTrendData then hides the old records
        // and resets the option label, so a new range must be chosen.
        mBPButton.setOnClickListener {
            if (!mChoiceBP) {
                mBPButton.isSelected = true
                mBGButton.isSelected = false
                hideBGView()
                clearTrendData()
            }
        }

        // Mirror of the BP handler: only when leaving blood pressure does it switch views and
        // clear the trend area.
        mBGButton.setOnClickListener {
            if (mChoiceBP) {
                mBPButton.isSelected = false
                mBGButton.isSelected = true
                hideBPView()
                clearTrendData()
            }
        }

        // The chosen user returns through onActivityResult under SELECT_USER_ACTIVITY_REQUEST.
        mUserBlock.setOnClickListener {
            val i = HCUserSelectActivity.newIntent(
                context,
                mCurUser,
                mDeviceArea,
                mDeviceZone
            )
            startActivityForResult(i, SELECT_USER_ACTIVITY_REQUEST)
        }


        // The picker's month is zero-based, so month index 2 becomes "03". dateStr follows the
        // user's setting for display, while the stored field is always year/month/day so it can be
        // split and parsed later.
        val dateSetListener = DatePickerDialog.OnDateSetListener {
                view,
                year,
                monthOfYear,
                dayOfMonth ->
            val dateStr: String = when (GlobalInfo.sUserInfo.mDateFormat) {
                0 ->
                    String.format("%4d/%02d/%02d", year, monthOfYear + 1, dayOfMonth)

                1 ->
                    String.format("%02d/%02d/%04d", dayOfMonth, monthOfYear + 1, year)

                2 ->
                    String.format("%02d/%02d/%04d", monthOfYear + 1, dayOfMonth, year)

                else -> {
                    String.format("%4d/%02d/%02d", year, monthOfYear + 1, dayOfMonth)
                }
            }

            // In BP mode only the BP field changes and no text is updated; in BG mode the matching
            // PVT text shows the new day as well.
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

        // Opens on the day in mBGStartDate by splitting on "/" into year, month and day, which
        // works only because the field is stored as yyyy/MM/dd; the month is lowered by one for
        // the picker.
        mPVTBeginDayText.setOnClickListener {
            mSetBeginDate = true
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

        // Same as the begin picker but seeded from mBGEndDate and with mSetBeginDate false, so the
        // listener writes the end field.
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

        // Both fields parse to midnight, so the day differences below are whole days;
        // TimeUnit.DAYS.convert truncates, which makes the 30-day check accept a start on day 1
        // with an end on day 31 and reject an end on day 32.
        mPVTSetDayButton.setOnClickListener {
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
                // A glucose device queries its own history; any other device, including a BP-only
                // one, goes through queryDeviceData.
                mBGCurDurationType = 3
                if (mSupportBG) queryBGData() else queryDeviceData()
            }
        }

        return view
    }

    /**
     * The date block stays hidden until an option is picked; the options row opens the mode
     * dialog.
     */
    private fun initBlocks(v: View) {
        optionsBlock = v.findViewById(R.id.options_block)
        optionsBlock.setOnClickListener {
            showOptionsDialog()
        }

        dateBlock = v.findViewById(R.id.date_block)
        dateBlock.visibility = View.GONE
    }

    /**
     * The apply view sits inside dateBlock, which is shown only after a mode is picked, and that
     * pick posts a DateRange; the !! reads rely on that.
     */
    private fun initImageViews(v: View) {
        applyImageView = v.findViewById(R.id.apply_image_view)
        applyImageView.setOnClickListener {
            val startDate = dateRangeLiveData.value!!.startDate
            val endDate = dateRangeLiveData.value!!.endDate
            // The button is disabled while either date is null, and this check repeats that rule.
            if (startDate != null && endDate != null) {
                // A specified single date may have equal start and end
                if (!isSpecifiedDateLiveData.value!! && startDate >= endDate) {
                    DialogUtils.showCommonDialog(context,
                        getString(R.string.v2_mg_date_start_should_be_earlier_than_end))
                    return@setOnClickListener
                }

                // Dates are copied into the slashed fields because the query and chart methods
                // append times to them and parse them back.
                val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

                // For BP, queryBPData reads dateRangeLiveData again and overwrites the two fields
                // with the same values.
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

                    // Other device types keep their range in the BG fields, in the same slashed
                    // form, and are read through queryDeviceData.
                    SupportTypes.Others -> {
                        mBGStartDate = simpleDateFormat.format(startDate)
                        mBGEndDate = simpleDateFormat.format(endDate)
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
     * Resets the trend area to its start state: no-data texts, records and date block hidden, and
     * the option label back to its prompt, so a new mode must be chosen.
     */
    private fun clearTrendData() {
        mChartNoDataTetView.visibility = View.GONE
        mTableNoDataTetView.visibility = View.GONE

        mBGRecordsBlock.visibility = View.GONE
        dateBlock.visibility = View.GONE
        optionTextView.text = getString(R.string.v2_de_parameter_select)
    }

    /**
     * Shows the glucose latest-value views, hides the chart, records and date block, and switches
     * the shared mode flag to glucose.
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
     * Hides only the chart among the trend views; the BP button's click handler calls
     * clearTrendData to hide the records and date block.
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
     * Every data set uses the left axis, so the right axis is switched off; update*Chart later
     * sets both axes' ranges for each result.
     */
    private fun initChart() {
        val description: Description = mChart.description
        description.text = ""

        // With touch disabled the chart ignores gestures, so the drag and scale flags below have
        // no gesture to act on.
        mChart.setTouchEnabled(false)
        mChart.isDragEnabled = true
        mChart.setScaleEnabled(true)
        mChart.setDrawGridBackground(false)
        mChart.isHighlightPerDragEnabled = false

        mChart.setDrawBorders(true)
        // context!! throws if the fragment is not attached; this runs from onCreateView, where it
        // is.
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
        // The formatter turns x values, which are minutes since the epoch, into date labels.
        xAxis.valueFormatter = axisValueFormatter

        val leftAxis = mChart.axisLeft
        leftAxis.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
        leftAxis.textColor =
            ContextCompat.getColor(context!!, R.color.hc_chart_yAxis_text_color)
        leftAxis.setDrawAxisLine(true)
        leftAxis.setDrawGridLines(true)
        leftAxis.setDrawZeroLine(false)
        leftAxis.isGranularityEnabled = true
        leftAxis.granularity = 1f

        val rightAxis = mChart.axisRight
        rightAxis.isEnabled = false
        rightAxis.setDrawLabels(false)
    }

    /**
     * Both date views share one click listener that tells them apart by identity and builds the
     * matching DateSetListener for the view to update.
     */
    private fun initTextViews(mRootView: View) {
        /* picker select */
        optionTextView = mRootView.findViewById(R.id.option_text_view)
        optionTextView.text = getString(R.string.v2_de_parameter_select)

        dashTextView = mRootView.findViewById(R.id.dash_text_view)

        /* begin / end date */
        val onDateClickListener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                val onDateSetListener = when (v) {
                    startDateTextView -> DateSetListener(this@HCDeviceDetailFragment, startDateTextView)
                    else -> DateSetListener(this@HCDeviceDetailFragment, endDateTextView)
                }
                // A date not picked yet (the view shows the blank placeholder) opens on today.
                val range = dateRangeLiveData.value
                // For the end view the picker opens on the end date, falling back to today when
                // none is set.
                val date = (if (v == startDateTextView) range?.startDate else range?.endDate) ?: Date()

                // Example: a start date in month 5 puts the lower bound in month 2, three months
                // (measureDateRange) earlier; with no start date set the bound comes from the date
                // being edited.
                val calendar = Calendar.getInstance().run {
                    clear()
                    // Both pickers take their lower bound from the start date, not from the
                    // date being edited: measureDateRange months before it.
                    time = range?.startDate ?: date
                    add(Calendar.MONTH, -measureDateRange)
                    this
                }
                val minDate = calendar.time
                // maxDate comes from SensorHistoryFragment.nextMonthDate using this fragment's
                // display format.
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

    /**
     * Both observers follow viewLifecycleOwner, so they stop with the view; showOptionsDialog
     * posts the mode and this code turns it into visible controls.
     */
    private fun observeData() {

        // Either mode hides the chart and records and shows the date block with the apply view;
        // single-date mode also hides the start view and dash, leaving only the end date visible.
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
            // Posting an empty DateRange clears both texts to the placeholder and disables apply,
            // so switching modes never keeps an old range.
            dateRangeLiveData.postValue(SensorHistoryFragment.DateRange())
        })

        dateRangeLiveData.observe(viewLifecycleOwner, Observer { dateRange ->
            val startDate = dateRange.startDate
            val endDate = dateRange.endDate
            // Apply is enabled only when both dates are set, even in single-date mode where the
            // start view is hidden.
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

    /**
     * Disabled looks faded at 0.3 alpha and ignores clicks; enabled goes back to full alpha.
     */
    private fun ImageView.enableQueryHistory(isEnabled: Boolean) {
        setEnabled(isEnabled)
        alpha = if (isEnabled.not()) 0.3f else 1f
    }

    /**
     * Called from onDestroyView after the base class has run.
     */
    private fun removeObserveData() {
        isSpecifiedDateLiveData.removeObservers(this)
        dateRangeLiveData.removeObservers(this)
    }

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
            mChart.clear()
            // The clicked index is looked up in the same list the dialog showed, and the string is
            // then matched against the two option resources.
            val s = getOptions()[which]
            optionTextView.text = s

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
        // Stored in mDialogs from the base class along with every other dialog this fragment
        // opens.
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

        // The calendar is cleared and then set to the given date so year, month and day come from
        // it alone; the month stays zero-based as DatePickerDialog expects.
        val calendar = Calendar.getInstance().also {
            it.clear()
            it.time = specifiedDate
        }
        val year1 = calendar.get(Calendar.YEAR)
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
        // Limits are in epoch milliseconds; the picker will not move outside minDate..maxDate.
        datePickerDialog.datePicker.maxDate = maxDate.time

        // The picker is stored in mDialogs before it is shown.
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

        // Three series share the left axis, differing only in label and colour: systolic,
        // diastolic and pulse, in that order of drawing.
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
            setLabelCount(4, true)
            axisMaximum = maxValue.toFloat()
            axisMinimum = 0f
        }

        // x values are minutes since the epoch, like the Entries from BPResponseListener; the end
        // is 23:59:59 on the last day plus 60 minutes of margin.
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        val startDate = format.parse("$mBPStartDate 00:00:00")
        val endDate = format.parse("$mBPEndDate 23:59:59")
        val beginMin: Long = TimeUnit.MILLISECONDS.toMinutes(startDate.time)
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
            // measureLabelCount may write mAxisMaximum itself to extend the axis to a whole label
            // step, replacing the end set just above.
            val labelCount = measureLabelCount(startDate, endDate, this)
            mChart.xAxis.setLabelCount(labelCount, true)
            this.granularity = 5f
        }

        // set data
        mChart.data = lineData
        // The chart caches its data bounds; notifyDataSetChanged makes it recompute them before
        // invalidate redraws.
        mChart.notifyDataSetChanged() // let the chart know it's data has changed

        // redraw
        mChart.invalidate()
    }

    /**
     * Rebuilds mTable from scratch: a header row of time, systolic, diastolic and pulse, then one
     * row per record in the order of jsonData.
     */
    fun updateBPTable(jsonData: JSONArray) {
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

        mTable.addView(row, layoutParams)

        // getString throws JSONException when a record lacks a key, so every record needs
        // systolic, diastolic, pulse and datetime.
        for (i in 0 until jsonData.length()) {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())

            val jsonObject = jsonData[i] as JSONObject
            val sys = jsonObject.getString("systolic")
            val dia = jsonObject.getString("diastolic")
            val pulse = jsonObject.getString("pulse")
            // datetime must match yyyy-MM-dd'T'HH:mm:ss.SSS'Z'; the row shows it as yyyy/MM/dd
            // HH:mm whatever the user's date setting.
            val date = inputFormat.parse(jsonObject.getString("datetime"))

            val outputFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())

            row = TableRow(context).apply {
                setBackgroundColor(ContextCompat.getColor(context, R.color.hc_chart_label_background_color))
            }

            txtTime = TextView(context).apply {
                setBackgroundColor(ContextCompat.getColor(context, R.color.hc_chart_label_date_background_color))
                setTextColor(ContextCompat.getColor(context, R.color.hc_chart_label_date_text_color))
                textSize = 12F
                gravity = Gravity.LEFT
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

    /**
     * Four series share the left axis: before-meal, after-meal, general and fasting, with fasting
     * drawn in yellow. As in updateBPChart, the maximum is rounded up to the next multiple of 50,
     * so a highest value of 180 gives an axis top of 200.
     */
    fun updateBGChart(genValues: ArrayList<Entry>, acValues: ArrayList<Entry>, pcValues: ArrayList<Entry>, qcValues: ArrayList<Entry>, min: Int, max: Int) {
        // create a dataset and give it a type
        var set1 = LineDataSet(acValues, resources.getString(R.string.v2_de_bg_ac))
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

        // The y axis always starts at 0 with four labels spread evenly up to yMax.
        var yAxis = mChart.axisLeft
        yAxis.granularity = 1F
        yAxis.axisLineWidth = 1F
        yAxis.gridLineWidth = 1F
        yAxis.axisLineColor = ContextCompat.getColor(context, R.color.hc_chart_border_color)
        yAxis.gridColor = ContextCompat.getColor(context, R.color.hc_chart_border_color)
        yAxis.setLabelCount(4, true)
        yAxis.setAxisMaxValue(yMax.toFloat()) // max
        yAxis.setAxisMinValue(0f) // min

        // X
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        // The x range comes from the BG fields rather than the BP ones, with the same midnight
        // start and the same 60-minute margin after the end.
        val startDate = sdf.parse("$mBGStartDate 00:00:00")
        val endDate = sdf.parse("$mBGEndDate 23:59:59")
        val startMillis = TimeUnit.MILLISECONDS.toMinutes(startDate!!.time)
        val endMillis = TimeUnit.MILLISECONDS.toMinutes(endDate!!.time) + 60

        mChart.xAxis.axisMinimum = startMillis.toFloat()
        mChart.xAxis.axisMaximum = endMillis.toFloat()
        mChart.xAxis.axisLineWidth = 1F
        mChart.xAxis.gridLineWidth = 1F
        mChart.xAxis.axisLineColor = ContextCompat.getColor(context, R.color.hc_chart_border_color)
        mChart.xAxis.gridColor = ContextCompat.getColor(context, R.color.hc_chart_border_color)
        // Same label logic as the BP chart; measureLabelCount may push the axis end out to a whole
        // two-day or seven-day step.
        mChart.xAxis.setLabelCount(measureLabelCount(startDate, endDate, mChart.xAxis), true)
        mChart.xAxis.granularity = 5F // 5 minutes

        mChart.data = data
        mChart.notifyDataSetChanged()
        mChart.invalidate()
    }

    /**
     * Rebuilds mTable with a time, check-type and value column; rows follow the order of jsonData.
     */
    fun updateBGTable(jsonData : JSONArray)
    {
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
        // Each record needs glucose_ty, glucose and datetime; the time column uses yyyy/MM/dd
        // HH:mm whatever the user's date setting.
        for (i in 0 until jsonData.length()) {
            val glucoseFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            var date_jsonObject = jsonData.get(i) as JSONObject

            var glucose_ty = date_jsonObject.getString("glucose_ty")
            var glucose = date_jsonObject.getString("glucose")
            val tempResultTime = date_jsonObject.getString("datetime")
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

            // Codes "0" to "3" map to general, before meal, after meal and fasting; any other code
            // shows as general.
            var bgTypeString : String? = null
            var bgType = glucose_ty
            if(bgType != null) {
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

    /**
     * Plots one series for a weight scale or an ear thermometer; unlike the BP and BG charts, the
     * y range is exactly the min and max the caller passes in, with no rounding.
     */
    fun updateDeviceChart(deviceValue : ArrayList<Entry>, min : Int, max : Int)
    {
        // The series label stays empty for any other device type.
        var unitString = ""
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

        leftAxis.setLabelCount(4, true)
        // QueryDeviceResponseListener computes these: a fixed 32–44 or 89–110 for temperature, or
        // about five kg or ten lb around the readings for weight.
        leftAxis.axisMaximum = max.toFloat()
        leftAxis.axisMinimum = min.toFloat()

        // The formatter is only ever set here, so once a thermometer result is drawn it stays on
        // this chart's left axis.
        if(mType == "device_type.ear_thermometer") {
            leftAxis.valueFormatter = axisFarenheitFormatter
        }

        val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        // toDate holds the range start (mBGStartDate at midnight) and fromDate the range end
        // (mBGEndDate at 23:59:59).
        val toDate = dateFormat.parse(mBGStartDate + " 00:00:00")
        val fromDate = dateFormat.parse(mBGEndDate + " 23:59:59")

        // Both ends are converted to epoch minutes to match the Entry x values, with 60 minutes of
        // margin after the end.
        var toDateMinutes = TimeUnit.MILLISECONDS.toMinutes(toDate.time)
        var fromDateMinutes = TimeUnit.MILLISECONDS.toMinutes(fromDate.time) + 60

        var fullDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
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

        mChart.data = data

        mChart.notifyDataSetChanged()
        mChart.invalidate()
    }

    /**
     * Builds a two-column table: time and a value column titled by device type, with the unit
     * taken from the weight or temperature setting.
     */
    @Throws(JSONException::class)
    fun updateDeviceTable(jsonData: JSONArray) {
        mTable.removeAllViews()
        val params: TableLayout.LayoutParams =
            TableLayout.LayoutParams()
        TableLayout(requireContext()).apply {
            setBackgroundColor(0)
        }
        val rowParams: TableRow.LayoutParams =
            TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
            )
        rowParams.apply {
            setMargins(1, 1, 1, 1)
        }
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
                        // The header shows kg or lb for a weight scale, an event title for PVT,
                        // and °C or °F for an ear thermometer; any other type leaves the title
                        // empty.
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

        // For an empty array this is -1, and 0..-1 is an empty range, so only the header row is
        // added.
        val jsonCount = jsonData.length() - 1
        for (i in 0..jsonCount) {
            val df: SimpleDateFormat =
                SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    Locale.getDefault()
                )
            val jsonObject = jsonData.get(i) as JSONObject

            //get temperature & date time
            var strTemp: String
            var strDateTime: String
            // Each type reads its own keys: thermometer body_temperature and datetime, PVT
            // cid_trans and event_time, scale weight and datetime; values are converted to °F or
            // lb when those units are set.
            when (mType) {
                "device_type.ear_thermometer" -> {
                    strTemp = jsonObject.getString("body_temperature")
                    strDateTime = jsonObject.getString("datetime")
                    if (GlobalInfo.sTempertureFormat == "F") {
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
            // Records with an empty value get no row; for the last record break and continue both
            // end the loop.
            if (strTemp == "" || strTemp.isEmpty()) {
                if (i != jsonCount) continue
                break
            }

            // The user's pattern is picked only after the parse succeeds, so the fallback below
            // formats with yyyy/MM/dd HH:mm whatever the setting.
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
                // An unparsable date is logged and the row shows the current time instead.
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

    /**
     * The override body is empty, so a failed device history request gets no fragment-specific
     * handling here.
     */
    private class QueryDeviceErrorListener(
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
     * Returns the x label count for a range and, for ranges of seven days or more, may move the
     * axis end out so labels fall on whole two-day or seven-day steps. The result is always the
     * step count plus 2.
     */
    private fun measureLabelCount(startDate: Date, endDate: Date, xAxis: XAxis): Int {

        // The callers pass midnight to 23:59:59, so the difference is just under a whole number of
        // days: a seven-day window gives about 6.99999.
        val diffDate = (endDate.time - startDate.time).toFloat()
        val diffDay = (diffDate / (24 * 60 * 60 * 1000)) //day
        // A seven-day window lands here: 6.99999 truncates to 6, plus 2 gives 8 labels.
        var count = when {
            diffDay < 7.0 -> //short range setting (integer day label)
            {
                (diffDay.toInt()) / 1
            }
            // For a nine-day window 8.99999 truncates to 8, and (8+1) % 2 = 1, so the end moves
            // one day later; 8/2 + 2 gives 6 labels.
            diffDay >= 7.0 && diffDay <= 14.0 -> //middle range setting (integer 2day label)
            {
                val remainder = (diffDay.toInt() + 1) % 2
                if (remainder != 0) {
                    val calendar = Calendar.getInstance()
                    calendar.time = endDate
                    calendar.add(Calendar.DAY_OF_MONTH, 2 - remainder)
                    val endTime = calendar.timeInMillis
                    val minute = TimeUnit.MILLISECONDS.toMinutes(endTime)
                    // Written straight to the field after the caller's axisMaximum setter ran, so
                    // this extended end (plus the usual 60 minutes) replaces it.
                    xAxis.mAxisMaximum = (minute + 60).toFloat()

                }
                (diffDay.toInt()) / 2
            }
            // For a 30-day window 29.99999 truncates to 29, and (29+1) % 7 = 2, so the end moves 5
            // days later; 29/7 + 2 gives 6 labels.
            diffDay > 14.0 -> //long range setting (integer week label)
            {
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
     * Posts area and zone to MEDICAL_GET_USER; userResponseListener rebuilds mUserList and then
     * calls updateView.
     */
    private fun queryUserData() {

        // parameter
        val params =
            JSONObject()
        params.put("area", mDeviceArea)
        params.put("zone", mDeviceZone)

        // The progress dialog is shown for this request, and the listeners are built with the same
        // flag.
        sendRESTCommand(
            command = HomePortalCommands.MEDICAL_GET_USER,
            token = GlobalInfo.sToken,
            params = params,
            responseListener = userResponseListener(this, true),
            errorListener = userErrorListener(this, true, HomePortalCommands.MEDICAL_GET_USER),
            showProgressDialog = true,
            tag = null
        )
    }

    /**
     * Takes its range from dateRangeLiveData, not from the BP fields; the !! reads throw if either
     * date is unset, which the disabled apply button guards against.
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
        // The server numbers users from 1, so index 0 goes out as "1"; the times are the slashed
        // date plus a space-separated time.
        params.put("user", (mCurUser + 1).toString())
        params.put("type", "bp")
        params.put("start_time", mBPStartDate + " 00:00:00")
        params.put("end_time", mBPEndDate + " 23:59:59")


        //send request
        sendRESTCommand(
            command = HomePortalCommands.MEDICAL_GET_HISTORY,
            token = GlobalInfo.sToken,
            params = params,
            responseListener = BPResponseListener(this, true),
            errorListener = BPErrorListener(this, true, HomePortalCommands.MEDICAL_GET_HISTORY),
            showProgressDialog = true,
            tag = null
        )
    }

    /**
     * Sends the BG fields as they stand, whether they came from the defaults, the PVT pickers or
     * the apply button, with type "bs".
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
            command = HomePortalCommands.MEDICAL_GET_HISTORY,
            token = GlobalInfo.sToken,
            params = params,
            responseListener = BGResponseListener(this, true),
            errorListener = BGErrorListener(this, true, HomePortalCommands.MEDICAL_GET_HISTORY),
            showProgressDialog = true,
            tag = null
        )
    }

    private fun queryDeviceData() {
        var deviceType = ""
        // request arguments

        val params =
            JSONObject()
        // Any other mType leaves deviceType empty; the response listener then adds no chart
        // entries.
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
        // queryBPData and queryBGData; the PVT pickers store yyyy/MM/dd, so the date is dashed.
        params.put("start_time", mBGStartDate.replace('/', '-') + "T00:00:00.000Z")
        params.put("end_time", mBGEndDate.replace('/', '-') + "T23:59:59.000Z")
        // The same deviceType goes to QueryDeviceResponseListener, which uses it to pick the JSON
        // keys to read.
        params.put("type", deviceType)

        sendRESTCommand(
            command = HomePortalCommands.MEDICAL_GET_HISTORY,
            token = GlobalInfo.sToken,
            params = params,
            responseListener = QueryDeviceResponseListener(this, true, deviceType),
            errorListener = QueryDeviceErrorListener(
                this,
                true,
                HomePortalCommands.MEDICAL_GET_HISTORY
            ),
            showProgressDialog = true,
            tag = null
        )
    }

    /**
     * The empty override means a failed user request leaves mUserList and the latest-value views
     * unchanged.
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

    /**
     * The BP and BG error listeners below also have empty bodies, so a failed history request
     * leaves the chart and table as they were.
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

    // Shows the latest blood pressure and blood glucose readings of the selected user.
    @Throws(ParseException::class)
    private fun updateView(){

        // The !! throws if the device is no longer in MedicalsCenter; its measure data is looked
        // up by the one-based user number.
        val mm =
            MedicalsCenter.instace.getMedicalByAreaZone(mDeviceArea, mDeviceZone)!!
        val mmData = mm.getMeasureData((mCurUser+1).toString())
        // Throws IndexOutOfBoundsException if the server returned fewer users than mCurUser + 1.
        val ui = mUserList[mCurUser]

        val name = ui.getmName()
        // A user with no name shows as the user label plus the one-based number, such as "User 1"
        // for index 0.
        if(!name.isNullOrEmpty()) mUserName.text = name
        else mUserName.text = resources.getString(R.string.v2_user) + " " + (mCurUser + 1).toString()

        // With no measure data every latest value shows "-" and the dates are blanked.
        if( mmData == null ){
            mBPLastSys.text = "-"
            mBPLastDia.text = "-"
            mBPLastPulse.text = "-"
            mBPLastRecodDate.text = ""
            mBGLastType.text = ""
            mBGLastValue.text = "-"
            mBGLastRecodDate.text = ""
        } else {
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())

            //桌機格式Default
            var dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())

            // The default pattern with seconds is kept only when the date setting is outside 0–2.
            when (GlobalInfo.sUserInfo.mDateFormat) {
                0 -> dateFormat = SimpleDateFormat(
                    "yyyy/MM/dd HH:mm",
                    Locale.getDefault()
                )  //切換格式YYYY/MM/DD HH:mm
                1 -> dateFormat = SimpleDateFormat(
                    "dd/MM/yyyy HH:mm",
                    Locale.getDefault()
                )  //切換格式DD/MM/YYYY HH:mm
                2 -> dateFormat = SimpleDateFormat(
                    "MM/dd/yyyy HH:mm",
                    Locale.getDefault()
                )  //切換格式MM/DD/YYYY HH:mm
            }

            mmData.getmSystolic()?.takeIf { it.isNotEmpty() }?.let { mBPLastSys.text = it }?:run{ mBPLastSys.text = "-"}
            mmData.getmDiastolic()?.takeIf { it.isNotEmpty() }?.let { mBPLastDia.text = it }?:run{ mBPLastDia.text = "-"}

            mmData.getmPulse()?.takeIf { it.isNotEmpty() }?.let { mBPLastPulse.text = it }?:run{ mBPLastPulse.text = "-"}

            // Latest-reading dates arrive in the ISO layout and are shown in the user's date order
            // without seconds.
            if( !mmData.getmBp_Data().isNullOrEmpty()){
                val date: Date = formatter.parse(mmData.getmBp_Data()!!)
                mBPLastRecodDate.text =  dateFormat.format(date)
            }else{
                mBPLastRecodDate.text = ""
            }

            // Unlike the table, an unknown glucose code shows a blank type here rather than
            // "general".
            if( !mmData.getmGlucose_type().isNullOrEmpty() ){
                when (mmData.getmGlucose_type()) {
                    "0" -> mBGLastType.text = resources.getString(R.string.v2_de_bg_general)
                    "1" -> mBGLastType.text = resources.getString(R.string.v2_de_bg_ac)
                    "2" -> mBGLastType.text = resources.getString(R.string.v2_de_bg_pc)
                    "3" -> mBGLastType.text = resources.getString(R.string.v2_de_bg_qc)
                    else -> mBGLastType.text = ""
                }
            } else{
                mBGLastType.text = ""
            }

            mmData.getmGlucose()?.takeIf { it.isNotEmpty() }?.let {  mBGLastValue.text = it }?:run{ mBGLastValue.text = "-"}
            if( mmData.getmBg_Data().isNullOrEmpty() == false ){
                val date: Date = formatter.parse(mmData.getmBg_Data()!!)
                mBGLastRecodDate.text =  dateFormat.format(date)
            }else{
                mBGLastRecodDate.text = ""
            }

        }
    }

    /**
     * Fills the latest-value block for Others devices from cached MedicalsCenter data; with no
     * data for this user it blanks the date and value and returns.
     */
    private fun updateDeviceView() {
        // The !! throws if the device is gone; the ?: run exits the method when the user has no
        // measure data.
        val deviceDataUnit = MedicalsCenter.instace.getMedicalByAreaZone(mDeviceArea, mDeviceZone)!!.getMeasureData((mCurUser+1).toString())
                ?: run {
                    mBGLastRecodDate.text = ""
                    mDeviceLastValue.text = ""
                    return@updateDeviceView
                }
        // Both formats work as in updateView: the ISO layout is parsed and shown in the user's
        // date order.
        val oldFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
        var newFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
        when (GlobalInfo.sUserInfo.mDateFormat) {
            0 -> newFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
            1 -> newFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
            2 -> newFormat = SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault())
        }
        when (mType) {
            "device_type.weight_scale" -> {
                val measureDate = deviceDataUnit.getmWeightLatestDate()
                var date = deviceDataUnit.getmWeight()
                // Weight is stored in kg and converted only when the setting is lb and a value
                // exists; the unit text follows the same setting.
                if (GlobalInfo.sWeightFormat == WEIGHT_UNIT_LB && !date.isNullOrEmpty()) {
                    date = ThermostatController.convertKGtoLB(date!!).toString()
                }
                val unit: String
                if (GlobalInfo.sWeightFormat == WEIGHT_UNIT_LB) {
                    unit = resources.getString(R.string.v2_de_weight_lb)
                } else {
                    unit = resources.getString(R.string.v2_de_weight_kg)
                }
                mDeviceLastUnit.text = unit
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
                // With the F setting the unit switches to °F and the latest value is converted
                // before it is shown.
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
                // PVT hides every value and unit view and shows only the last pill-intake time,
                // under its own heading.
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

                // A missing date shows "-"; an unparsable one shows the current time.
                if (lastTakenDate == null || lastTakenDate.isEmpty() || lastTakenDate.length <= 0) {
                    mPVTLastValue.text = "-"
                } else {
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

    /**
     * Only a successful result from the user-select screen is handled; anything else is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SELECT_USER_ACTIVITY_REQUEST && resultCode == Activity.RESULT_OK) {
            // A result without the extra leaves the current user unchanged.
            if (data == null || !data.hasExtra(SELECT_USER_EXTRA)) {
                return
            }
            // The extra's default of 0 applies only if the value has a different type, since its
            // presence was checked above.
            mCurUser  = data.getIntExtra(SELECT_USER_EXTRA,0)

            // The new index is saved as text for this mac, area and zone, so the next visit starts
            // on the same user.
            val user = HealthUser(GlobalInfo.sMacID, mDeviceArea, mDeviceZone, mCurUser.toString())
            mUserDB.updateUser(user)

            // Reloads the user list, whose response calls updateView with the new index.
            queryUserData()
        }
    }

    /**
     * Turns a BP history response into table rows and three chart series; an empty data array
     * shows both no-data texts and hides the chart and table.
     */
    private class BPResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            val fragment = referencedFragment as HCDeviceDetailFragment
            val data = responseJsonObject.getJSONArray("data")
            val localeFrFR = Locale.getDefault()
            val oldFormatFrFR = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", localeFrFR)
            val sys = ArrayList<Entry>()
            val dia = ArrayList<Entry>()
            val pul = ArrayList<Entry>()
            val dataLength = data.length()
            var min = 0
            var max = 0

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

                // The table gets the records in array order; the loop below reverses them for the
                // chart.
                fragment.updateBPTable(data)

                // Records are read from the last array element to the first
                for (index in 0..(dataLength - 1)) {
                    val value = data[dataLength - 1 - index] as JSONObject
                    val systolic = value.getString("systolic")
                    val diastolic = value.getString("diastolic")
                    val pulse = value.getString("pulse")
                    val date = oldFormatFrFR.parse(value.getString("datetime"))
                    // Despite its name this is minutes since the epoch, the unit the x axis uses.
                    val feedMonth = TimeUnit.MILLISECONDS.toMinutes(date.time).toFloat()

                    sys.add(Entry(feedMonth, systolic.toFloat()))
                    dia.add(Entry(feedMonth, diastolic.toFloat()))
                    pul.add(Entry(feedMonth, pulse.toFloat()))
                    // The first record sets max from systolic and min from diastolic, and pulse
                    // widens either: systolic 120, diastolic 80 and pulse 130 give max 130 and min
                    // 80.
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
                        // A later systolic of 140 with pulse 90 raises max to 140; a systolic of
                        // 125 with pulse 150 leaves systolic behind but pulse raises max to 150.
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
                        // min follows the same pattern using diastolic and pulse, so it ends as
                        // the lowest of those two values across all records.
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

                // updateBPChart rounds max up to a multiple of 50, so a max of 150 gives an axis
                // top of 200.
                fragment.updateBPChart(sys, dia, pul, min, max)
            }
        }
    }

    /**
     * Ignores case; "device_type.bgpm" counts as both a BP and a BG device.
     */
    private fun isBPDevice(type: String): Boolean {
        return type.compareTo("device_type.bpm", true) == 0 || type.compareTo("device_type.bgpm", true) == 0
    }

    /**
     * Same case-insensitive match as isBPDevice, but on the glucose types.
     */
    private fun isBGDevice(type: String): Boolean {
        return type.compareTo("device_type.bgm", true) == 0 || type.compareTo("device_type.bgpm", true) == 0
    }

    //*************UserResponseListener*****************************************************************************
    private class userResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        /**
         * Replaces the whole user list with the response's entries in server order, then shows the
         * selected user's latest readings.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val tempFragment = referencedFragment as HCDeviceDetailFragment
            val jsonDataArray = responseJsonObject.getJSONArray("data")
            // Clearing first means a repeated response never leaves duplicate users.
            tempFragment.mUserList.clear()
            for (index in 0 until jsonDataArray.length()) {

                (jsonDataArray.get(index) as JSONObject).let {
                    val user = MedicalUser(it)
                    tempFragment.mUserList.add(user)
                }
            }

            // updateView indexes this list by mCurUser right after it is filled.
            tempFragment.updateView()
        }
    }

    //*************BGResponseListener*****************************************************************************
    private class BGResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        /**
         * Splits a glucose history response by check type into four series; the table gets the
         * records in array order and the chart gets them reversed.
         */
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

            // An empty array shows both no-data texts and hides the chart and table, leaving the
            // old Entries undrawn.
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
                tempFragment.updateBGTable(jsonDataArray)
                for (index in 0 until jsonDataArray.length()) {

                    (jsonDataArray.get(jsonDataArray.length() - 1 - index) as JSONObject).let {
                         val bgType = it.getString("glucose_ty")
                         val bgvalue = it.getString("glucose")
                         val bgDate = bg_date_format.parse(it.getString("datetime"))
                         val hours = TimeUnit.MILLISECONDS.toMinutes(bgDate.time)

                         // A code other than "0" to "3" adds no point to any series, but its value
                         // still counts toward min and max below.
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

                         // glucose must be integer text, since toInt() throws
                         // NumberFormatException for a value such as "5.6".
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

                // updateBGChart rounds maxValue up to a multiple of 50 and starts the axis at 0,
                // so minValue does not change the drawn range.
                tempFragment.updateBGChart(genValues, acValues, pcValues, qcValues, minValue, maxValue)
            }
        }
    }

    //*************QueryDeviceResponseListener********************************************************************************
    private class QueryDeviceResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, type: String) :
            VolleyResponseListener(outerclass, mShowProgressDialog) {
        /**
         * deviceType is the short code chosen in queryDeviceData ("tp", "pvt", "wh" or empty) and
         * decides which keys each record is read from.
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

            // With no records an Others device also hides the glucose headers, chart and PVT date
            // block, then refreshes its latest value from cached data.
            if (jsonDataArray.length() == 0) {
                tempFragment.mBGRecordsBlock.visibility = View.VISIBLE
                tempFragment.mChartNoDataTetView.visibility = View.VISIBLE
                tempFragment.mTableNoDataTetView.visibility = View.VISIBLE
                tempFragment.mTable.visibility = View.GONE
                // For BP, BG and Both only the chart view is hidden and its block stays visible to
                // show the no-data text.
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
                // Both paths end by refreshing the latest-value block, so it matches the cached
                // data even when the range is empty.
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
                // Reads from the last record to the first, like the BP and BG listeners.
                for (index in 0 until jsonDataArray.length()) {
                    (jsonDataArray.get(jsonDataArray.length() - 1 - index) as JSONObject).let {
                        var deviceValueVar = ""
                        var deviceDate = Date()
                        // For "pvt" or an empty type no keys are read, deviceDate stays the
                        // current time, and no Entry is added.
                        when (deviceType) {
                            "tp" -> {
                                deviceValueVar = it.getString("body_temperature")
                                deviceDate = device_date_format.parse(it.getString("datetime"))
                            }
                            "wh" -> {
                                // kg
                                deviceValueVar = it.getString("weight")
                                // The bmi value is not used, but getString throws JSONException if
                                // the key is missing, which stops parsing that response.
                                it.getString("bmi")
                                deviceDate = device_date_format.parse(it.getString("datetime"))
                            }
                        }
                        val hours = TimeUnit.MILLISECONDS.toMinutes(deviceDate.time)

                        when (deviceType) {
                            "tp" -> {
                                // The temperature range is fixed by unit, 32–44 for C and 89–110
                                // for F; with any other setting min and max stay 0.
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
                                // Weight ranges are rounded up to whole units and padded: five kg
                                // either side with the kg setting, ten lb otherwise.
                                if (GlobalInfo.sWeightFormat == WEIGHT_UNIT_KG) {
                                    if (index == 0) {
                                        // First reading 70.2 kg rounds up to 71, giving max 76 and
                                        // min 66.
                                        maxValue = Math.ceil(deviceValueVar.toDouble()).toInt() + 5
                                        minValue = Math.ceil(deviceValueVar.toDouble()).toInt() - 5
                                    } else {
                                        // The test reduces to value > max − 5 and value < min + 5:
                                        // after 71, a reading of 72 gives max 77, and a later 68
                                        // is below 66 + 5, so min becomes 63.
                                        if (Math.ceil(deviceValueVar.toDouble()).toInt() > maxValue + 5 - 10)
                                            maxValue = Math.ceil(deviceValueVar.toDouble()).toInt() + 5
                                        if (Math.ceil(deviceValueVar.toDouble()).toInt() < minValue - 5 + 10)
                                            minValue = Math.ceil(deviceValueVar.toDouble()).toInt() - 5
                                    }
                                } else {
                                    // Weight arrives in kg and is converted before both the range
                                    // and the Entry use it, so the chart and the lb axis agree.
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
                // Others devices get the table and latest value but no chart, since their chart
                // block stays hidden.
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

}
