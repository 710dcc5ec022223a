/*
 * Shows the last 24 hours of an IP camera's recordings on a draggable time ruler and plays the
 * chosen moment over a P2P session. onCreateView finds the camera in DevicesCenter by area and
 * zone and asks the portal for its record list. The response listener turns each begin/end pair
 * into seconds within the 24-hour window and loads them into the ruler. When a fling stops inside
 * a recorded segment, checkP2PConnection starts a one-second status poller and either opens a new
 * session or sends a "play" control with the selected time in UTC. A successful play starts a
 * second timer that pauses playback once the allowed viewing time has passed. The ruler selection
 * (mCurrentValue), the last acknowledged selection (mLastControlValue), mCount, mStatus and the
 * single mAlertDialog reference are shared by all of these steps.
 */
package com.garlenex.fourSecure.camTab

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter
import com.otaliastudios.zoom.ZoomLayout
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the ruler selection and P2P playback state for one camera. Callers must set mDeviceArea
 * and mDeviceZone before the view is created, because onCreateView uses them to find the camera,
 * and the host must forward back presses to backKeyPressed.
 */
class PlayBackDetailFragment : PollingCommandFragment() {
    /**
     * Period in milliseconds of the status poller started by startUpdateP2PStatusTimer.
     */
    private val P2P_STATUS_REFRESH_PERIOD = 1000
    /**
     * Tick of the playback timer in milliseconds; each tick also adds this amount to
     * mTotalSessionTimeMilliSecs. It is internal so the nested response listener can read it.
     */
    internal val SEC_PERIODIC_CHECK_PERIOD = 1000

    /**
     * Read once when the fragment object is built. The playback timer multiplies it by 1000, so it
     * is treated as a number of seconds.
     */
    internal var SEC_MAX_SESSION_TIMEOUT = Helper.getIPCamViewTime()

    /**
     * The ruler spans 86400 seconds (24 hours). Ruler value 86400 is the instant held in
     * mCurrentTimeCalendar, and 0 is exactly 24 hours earlier.
     */
    private val TIME_RULE_RANGE_IN_SECOND = 86400
    /**
     * Command strings are sent in the "command" field of IPCAM_RECORD_VIDEO_CONTROL, and the one
     * that last succeeded is copied into mStatus.
     */
    private val P2P_RECORDED_VIDEO_CONTROL_PLAY = "play"
    private val P2P_RECORDED_VIDEO_CONTROL_STOP = "stop"
    private val P2P_RECORDED_VIDEO_CONTROL_PAUSE = "pause"


    private val P2P_RECORDED_VIDEO_CONTROL_RESUME = "resume"

    private lateinit var mRuleView: TimeRuleView
    private lateinit var mLeftTimeDateTV: TextView
    private lateinit var mRightTimeDateTV: TextView
    private lateinit var mLeftTimeTV: TextView
    private lateinit var mRightTimeTV: TextView
    private lateinit var mCurrentTimeTV: TextView

    private lateinit var mQuarterLeftTimeTV: TextView
    private lateinit var mQuarterRightTimeTV: TextView
    private lateinit var mSurfaceView: SurfaceView
    private lateinit var mCamStreamZoomLayout: ZoomLayout
    private var mLoadingView: ImageView? = null
    private lateinit var mRecordImageView: ImageView
    /**
     * Set by findIPCam. While it is null no record list is requested, the record button does
     * nothing and a fling stop never starts playback.
     */
    private var mDevice : IPCamDevice? = null

    var mVDPMac : String? = null
    /**
     * Latest ruler value from onTimeChanged, in seconds within the 24-hour window. Fling handling,
     * play commands and export all read it.
     */
    private var mCurrentValue : Int = 0
    /**
     * Copy of mCurrentValue taken when a control command succeeds. Play is sent only when the
     * selection differs from it, so stopping on the same spot twice does not replay.
     */
    private var mLastControlValue : Int = 0
    /**
     * Segments in window seconds. parseRecordList replaces the whole list, and only when the
     * server returned at least one usable entry.
     */
    private var mRecordList = ArrayList<TimeRuleView.TimePart>()
    /**
     * Seconds since midnight in the calendar's zone; for example, 14:30:15 gives 14*3600 + 30*60 +
     * 15 = 52215.
     */
    private var mCurrentTimeValue : Int = 0
    /**
     * Zone ID from the record list response. formatCurrentTime formats through it before
     * converting the selection to UTC.
     */
    private var mTimeZone : String = ""
    /**
     * Captured once, so it is the fixed "now" anchor for the ruler, the dates and every time
     * conversion. The record list response later replaces its time zone, but not its instant.
     */
    private val mCurrentTimeCalendar: Calendar = Calendar.getInstance()

    private var isPlayed = false

    var mDeviceArea: String ?= null
    var mDeviceZone: String ?= null
    private var mUpdateTimer: Timer? = null
    private lateinit var mAlertDialog : AlertDialog
    /**
     * Number of play commands the status poller has sent since the last new session. Only the
     * new-session branch of checkP2PConnection resets it to 0.
     */
    private var mCount = 0
    /**
     * Last command the portal accepted. backKeyPressed asks for confirmation only while it is
     * "play".
     */
    private var mStatus = ""

    private var videoTimer: Timer? = null
    /**
     * Milliseconds of playback since the last successful play, counted in 1000 ms steps by
     * videoTimer. Export adds it to the selection so the clip starts near what is on screen.
     */
    var mTotalSessionTimeMilliSecs = 0
    /**
     * Set by the playback timer when the viewing limit is reached; showVideoDone acts only while
     * it is true.
     */
    var mIsVideoEnd = false


    /**
     * In landscape this sizes the SurfaceView to the ZoomLayout's current size and then
     * unregisters itself, so the resize happens once. In portrait it stays registered and does
     * nothing, which is why onDestroy removes it as well.
     */
    private val mCamStreamZoomLayoutGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {
            val orientation = resources.getConfiguration().orientation

            Log.d("climax.4secure", "[onGlobalLayout] orientation = " + orientation)

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Log.d("climax.4secure", "[onGlobalLayout] width = " + mCamStreamZoomLayout.getWidth()
                        + " height = " + mCamStreamZoomLayout.getHeight())

                val params = FrameLayout.LayoutParams(mCamStreamZoomLayout.getWidth(), mCamStreamZoomLayout.getHeight())
                mSurfaceView.layoutParams = params
                mCamStreamZoomLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this)
            }
        }
    }


    /**
     * The record list request is sent before the ruler is set up below. Its response arrives later
     * and sets the ruler's start and labels again using the camera's time zone.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast together with !! means the host must be a SingleFragmentActivity.
        val singleFragmentActivity = activity as SingleFragmentActivity?
        singleFragmentActivity!!.hideToolbar(true)

        val view = inflater.inflate(R.layout.fragment_p2p_playback, container, false)
        mRuleView = view.findViewById<View>(R.id.trv_time) as TimeRuleView
        mLeftTimeDateTV = view.findViewById(R.id.text_left_date)
        mRightTimeDateTV = view.findViewById(R.id.text_right_date)
        // Both date labels start at today's date until setDayChange updates them on the first
        // ruler move.
        val format = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
        mLeftTimeDateTV.text = format.format(mCurrentTimeCalendar.time)
        mRightTimeDateTV.text = format.format(mCurrentTimeCalendar.time)

        mLeftTimeTV = view.findViewById(R.id.text_left_time)
        mRightTimeTV = view.findViewById(R.id.text_right_time)
        mCurrentTimeTV = view.findViewById(R.id.tv_time)
        mQuarterLeftTimeTV = view.findViewById<View>(R.id.tv_time_left) as TextView
        mQuarterRightTimeTV = view.findViewById<View>(R.id.tv_time_right) as TextView
        mCamStreamZoomLayout = view.findViewById(R.id.zoomlayout_cam_stream)
        mSurfaceView = view.findViewById<View>(R.id.surface_view) as SurfaceView
        mLoadingView = view.findViewById(R.id.loadingAnimation)
        mRecordImageView = view.findViewById<View>(R.id.record_image_view) as ImageView
        // If the camera's status is the localized "busy" string, a failure dialog is shown instead
        // of sending the export request.
        mRecordImageView.setOnClickListener {
            if (mDevice != null) {
                if (mDevice!!.mCurrentStatus == getString(R.string.v2_cm_busy)) {
                    showAlertDialog(R.string.v2_mg_cm_record_failed)

                } else {
                    doPostIPCamExportRecordVideo()
                }
            }
        }

        // The record list is fetched only when both area and zone are set and DevicesCenter holds
        // at least one camera. Even then, findIPCam may find no match and leave mDevice null.
        if (mDeviceArea != null && mDeviceZone != null) {
            if (DevicesCenter.getInstace().iPCamDevices.size != 0) {
                findIPCam()
                if (mDevice != null)
                    getRecordVideoTime()
            }
        }

        mCurrentTimeValue = mCurrentTimeCalendar[Calendar.HOUR_OF_DAY] * 60 * 60 +
                mCurrentTimeCalendar[Calendar.MINUTE] * 60 +
                mCurrentTimeCalendar[Calendar.SECOND]

        // A clone is used so that subtracting 86400 seconds gives the ruler's left edge without
        // moving the "now" anchor.
        val startTimeCalendar = mCurrentTimeCalendar.clone() as Calendar
        startTimeCalendar.add(Calendar.SECOND, -TIME_RULE_RANGE_IN_SECOND)
        mRuleView.setStartTimeCalendar(startTimeCalendar)
        mRuleView.enterTime = mCurrentTimeValue
        mRuleView.setEnterSec(mCurrentTimeCalendar.get(Calendar.SECOND))
        mRuleView.setEnterMin(mCurrentTimeCalendar.get(Calendar.MINUTE))

        // Initial labels assume the selection sits at the right edge, value 86400. The
        // quarter-left label is half a border time earlier, the left label a full border time
        // earlier, and both right-hand labels are fixed at 86400.
        mCurrentTimeTV.text = TimeRuleView.formatTimeHHmmss(TIME_RULE_RANGE_IN_SECOND)
        mQuarterLeftTimeTV.text = TimeRuleView.formatTimeHHmmss(
            TIME_RULE_RANGE_IN_SECOND - (0.5 * mRuleView.getmBorderTime()).toInt()
        )
        mQuarterRightTimeTV.text = TimeRuleView.formatTimeHHmmss(TIME_RULE_RANGE_IN_SECOND)
        mLeftTimeTV.text = TimeRuleView.formatTimeHHmmss(TIME_RULE_RANGE_IN_SECOND - mRuleView.getmBorderTime().toInt())
        mRightTimeTV.text = TimeRuleView.formatTimeHHmmss(TIME_RULE_RANGE_IN_SECOND)

        // Each label is the selection shifted by a full or half border time and clamped to
        // 0..86400. For example, if getmBorderTime returned 3600 and time were 1800, the left
        // label is 0, the quarter-left label is 0 (1800 is not above 1800), the quarter-right
        // label is 3600 and the right label is 5400.
        mRuleView.setOnTimeChangedListener(object : TimeRuleView.OnTimeChangedListener {
            override fun onTimeChanged(time: Int) {

                mCurrentTimeTV.text = TimeRuleView.formatTimeHHmmss(time)
                if (time > mRuleView.getmBorderTime().toInt()) {
                    mLeftTimeTV.text =
                        TimeRuleView.formatTimeHHmmss(time - mRuleView.getmBorderTime().toInt())
                } else {
                    mLeftTimeTV.text = TimeRuleView.formatTimeHHmmss(0)
                }

                if (time < TIME_RULE_RANGE_IN_SECOND - mRuleView.getmBorderTime().toInt()) {
                    mRightTimeTV.text =
                        TimeRuleView.formatTimeHHmmss(time + mRuleView.getmBorderTime().toInt())
                } else {
                    mRightTimeTV.text = TimeRuleView.formatTimeHHmmss(TIME_RULE_RANGE_IN_SECOND)
                }

                if (time.toDouble() > 0.5 * mRuleView.getmBorderTime().toInt()) {
                    mQuarterLeftTimeTV.text =
                        TimeRuleView.formatTimeHHmmss(time - (0.5 * mRuleView.getmBorderTime()).toInt())
                } else {
                    mQuarterLeftTimeTV.text = TimeRuleView.formatTimeHHmmss(0)
                }

                if (time.toDouble() < TIME_RULE_RANGE_IN_SECOND - 0.5 * mRuleView.getmBorderTime().toInt()) {
                    mQuarterRightTimeTV.text =
                        TimeRuleView.formatTimeHHmmss(time + (0.5 * mRuleView.getmBorderTime()).toInt())
                } else {
                    mQuarterRightTimeTV.text = TimeRuleView.formatTimeHHmmss(TIME_RULE_RANGE_IN_SECOND)
                }
                // Only this listener writes mCurrentValue, so every later play or export uses the
                // ruler's latest position.
                mCurrentValue = time
                setDayChange(time)
            }
        })

        // Segments are checked in order with inclusive bounds. The first match starts or reuses
        // the P2P session and returns. The no-video path runs only on the last index, that is,
        // after no earlier segment matched. With an empty list the loop body never runs and
        // nothing happens.
        mRuleView.setOnFlingStopListener(object : TimeRuleView.OnFlingStopListener {
            override fun onFlingStopped() {

                run {
                    var i = 0
                    val n = mRecordList.size
                    while (i < n) {
                        // Bounds are inclusive. For a segment 3600..4200, a selection of exactly
                        // 4200 counts as recorded.
                        if (mRecordList[i].startTime <= mCurrentValue && mRecordList[i].endTime >= mCurrentValue) {
                            if (mDevice != null) {
                                checkP2PConnection()
                                return
                            }
                        } else if (i == mRecordList.size - 1) {
                            if (mDevice!!.mSession != null) {
                                doRecordedVideoControl(P2P_RECORDED_VIDEO_CONTROL_PAUSE, "")
                            }
                            // isShowing checks only the most recently created dialog, since each
                            // showAlertDialog replaces mAlertDialog.
                            if (!mAlertDialog.isShowing) {
                                showAlertDialog(R.string.v2_cm_sdplayback_no_video)
                            }
                        }
                        i++
                    }
                }
            }
        })

        mCamStreamZoomLayout.getViewTreeObserver().addOnGlobalLayoutListener(mCamStreamZoomLayoutGlobalLayoutListener)

        // Zoom limits come from the build flavor and are applied once the view is inflated.
        val flavor = FlavorFactory.getFlavorInstance()
        val camStreamViewMinZoomScale = flavor.getCamStreamViewMinZoomScale()
        val camStreamViewMaxZoomScale = flavor.getCamStreamViewMaxZoomScale()
        mCamStreamZoomLayout.setMinZoom(camStreamViewMinZoomScale)
        mCamStreamZoomLayout.setMaxZoom(camStreamViewMaxZoomScale)


        return view
    }

    /**
     * Called from the playback timer's thread. It hops to the UI thread because both the control
     * request and the dialog touch views, then pauses the stream and shows the time-limit dialog.
     */
    fun showVideoDone(){
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                if (mIsVideoEnd == true) {
                    if (mDevice!!.mSession != null) {
                        doRecordedVideoControl(P2P_RECORDED_VIDEO_CONTROL_PAUSE, "")
                    }
                    showAlertDialog(R.string.v2_cm_sdplayback_time_limit_reached)
                }
            }
        })
    }

    /**
     * Stops the elapsed-time count. The control response listener calls this after any accepted
     * command other than play.
     */
    private fun cancelPlayVideoTimer() {
        if (videoTimer != null) {
            videoTimer!!.cancel()
            videoTimer = null
            LogUtils.d(
                "climax.4secure",
                "[PlayBackDetailFragment] videoTimer canceled"
            )
        }
    }

    /**
     * Turns a ruler value into an absolute time as now - (86400 - value), then shows the dates 900
     * seconds before and after it. For example, with now at 00:10 and value 85200, the selection
     * is 23:50 of the previous day, so the left label shows that day (23:35) and the right label
     * shows today (00:05).
     */
    private fun setDayChange(value: Int) {


        val calendar = Calendar.getInstance()
        calendar.time = mCurrentTimeCalendar.time
        calendar.add(Calendar.SECOND, -(TIME_RULE_RANGE_IN_SECOND - value))

        val leftTimeCalendar = Calendar.getInstance()
        leftTimeCalendar.time = calendar.time
        leftTimeCalendar.add(Calendar.SECOND, -900)
        val rightTimeCalendar = Calendar.getInstance()
        rightTimeCalendar.time = calendar.time
        rightTimeCalendar.add(Calendar.SECOND, 900)

        // The date format uses the device's default time zone, not the zone set on
        // mCurrentTimeCalendar.
        val format = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
        mLeftTimeDateTV.text = format.format(leftTimeCalendar.time)
        mRightTimeDateTV.text = format.format(rightTimeCalendar.time)


    }

    /**
     * Neither timer is recreated on resume. checkP2PConnection starts the status poller again, and
     * the next successful play restarts the playback timer.
     */
    override fun onPause() {
        super.onPause()

        LogUtils.i("climax.4secure", "[PlayBackDetailFragment][onPause]")

        if (mUpdateTimer != null) {
            mUpdateTimer!!.cancel()
            mUpdateTimer = null
        }
        if (videoTimer != null) {
            videoTimer!!.cancel()
            videoTimer = null
        }
        if (mDevice != null) {
            mDevice!!.setTurnOnAudio(false)
        }
    }

    /**
     * Removing the layout listener here covers the portrait case, where it never removed itself.
     */
    override fun onDestroy() {
        super.onDestroy()
        LogUtils.i("climax.4secure", "[PlayBackDetailFragment][onDestroy]")
        mCamStreamZoomLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mCamStreamZoomLayoutGlobalLayoutListener)
        mRuleView.setStartTimeCalendar(null)
    }

    private val statusBarHeight: Int
        get() {
            var statusBarHeight = 0
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                statusBarHeight = resources.getDimensionPixelSize(resourceId)
            }

            return statusBarHeight
        }

    /**
     * Any running poller is cancelled first, so only one ever runs. The first run is immediate
     * (delay 0) and later runs come every 1000 ms, each posting its work to the UI thread.
     */
    private fun startUpdateP2PStatusTimer() {
        if (mUpdateTimer != null) {
            mUpdateTimer!!.cancel()
            mUpdateTimer = null
        }
        mUpdateTimer = Timer()
        mUpdateTimer!!.schedule(object : TimerTask() {
            override fun run() {
                setUIStatusTextOnMainThread()
            }
        }, 0, P2P_STATUS_REFRESH_PERIOD.toLong())
    }

    /**
     * Takes the first camera whose zone and area both equal the requested values, using Kotlin ==
     * so nulls compare without throwing. If none matches, mDevice keeps its previous value.
     */
    private fun findIPCam(){
        val ipcams = DevicesCenter.getInstace().iPCamDevices
        LogUtils.w("climax.4secure", "[PlayBackDetailFragment][findIPCam] ipcams size = " + ipcams.size)
        for (device in ipcams) {
            if (device.deviceData.zone != mDeviceZone) {
                continue
            }
            if (device.deviceData.area == mDeviceArea) {
                mDevice = device
                LogUtils.i(
                    "climax.4secure",
                    "[PlayBackDetailFragment][onCreateView] found IPCAM device for area " + mDeviceArea + ", zone " +
                            mDeviceZone
                )
                break
            }
        }
    }

    /**
     * Sends the camera MAC with the session token and shows the spinner; both listeners hide it
     * again. It is called from onCreateView and from the Retry button. A JSONException is only
     * logged, and the request is still sent.
     */
    private fun getRecordVideoTime(){
        val request = JSONObject()
        try {
            request.put("ipcam_mac", mDevice!!.p2PMACID)
        } catch (e: JSONException) {
            LogUtils.d("climax.4secure", e.message!!)
        }
        mLoadingView!!.visibility = View.VISIBLE
        mLoadingView!!.startAnimation(UIHelper.getRotateAnimation())

        this.sendRESTCommand(HomePortalCommands.IPCAM_RECORD_VIDEO,
            GlobalInfo.sToken,
            request,
            RecordVideoTimeResponseListener(
                this,
                false
            ),
            RecordVideoTimeErrorListener(
                this,
                false),
            false,
            null)
    }

    /**
     * Converts a ruler value to the UTC "yyyy-MM-dd HH-mm-ss" string the camera expects. The
     * instant is now - (86400 - timeValue). Each round trip formats and parses with the same zone,
     * so the instant is kept, and the final step writes it in UTC. For example, in a UTC+8 device
     * zone, a local 14:00:00 comes out as 06:00:00.
     */
    private fun formatCurrentTime(timeValue: Int): String {

        val calendar = Calendar.getInstance()
        calendar.time = mCurrentTimeCalendar.time
        calendar.add(Calendar.SECOND, -(TIME_RULE_RANGE_IN_SECOND - timeValue))

        // Calendar.MONTH is zero-based, hence the + 1.
        var time = String.format(
            "%d-%02d-%02d %02d-%02d-%02d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND)
        )


        val fromDate = SimpleDateFormat(
            "yyyy-MM-dd HH-mm-ss", Locale.getDefault()
        )
        var date: Date? = null
        try {
            date = fromDate.parse(time)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        val format = SimpleDateFormat(
            "yyyy-MM-dd HH-mm-ss", Locale.getDefault()
        )
        // mTimeZone is set by the record list response; before that it is still "".
        format.timeZone = TimeZone.getTimeZone(mTimeZone)
        val dateStr = format.format(date)
        val toDate = format.parse(dateStr)

        val formatUTC = SimpleDateFormat(
            "yyyy-MM-dd HH-mm-ss", Locale.getDefault()
        )
        // UTC is also the zone convertStringToTimeValue reads server times in, so sent and
        // received times share one reference.
        formatUTC.timeZone = TimeZone.getTimeZone("UTC")
        time = formatUTC.format(toDate)

        return time
    }

    // Maps a UTC "yyyy-MM-dd HH-mm-ss" time to seconds into the last 24 hours; later times map to the end.
    @Throws(ParseException::class)
    private fun convertStringToTimeValue(date: String): Int {
        val format = SimpleDateFormat(
            "yyyy-MM-dd HH-mm-ss", Locale.getDefault()
        )
        format.timeZone = TimeZone.getTimeZone("UTC")
        var timeOutput = 0
        val cal = Calendar.getInstance()
        cal.time = format.parse(date)
        val pastCalendar = Calendar.getInstance()
        pastCalendar.time = mCurrentTimeCalendar.time
        // The window start is the "now" anchor moved back 24 hours; results are seconds from this
        // point.
        pastCalendar.add(Calendar.HOUR_OF_DAY, -24)
        val pastTime = pastCalendar.timeInMillis
        val currentTime = mCurrentTimeCalendar.timeInMillis
        val recordVideoTime = cal.timeInMillis

        // A time earlier than the window start falls through both checks and stays 0; a time after
        // now gives 86399, the last second of the ruler.
        if (pastTime > recordVideoTime || currentTime < recordVideoTime) {
            if (cal.timeInMillis >= pastTime
                && cal.timeInMillis > currentTime
            )
                timeOutput = 86399
        } else {
            // Example: a recording that began 2 hours before now gives (86400000 - 7200000) / 1000
            // = 79200.
            timeOutput = ((cal.timeInMillis - pastCalendar.timeInMillis) / 1000).toInt()
        }

        return timeOutput
    }

    /**
     * Entries missing "begin" or "end" are skipped. Each end is converted on its own, so a segment
     * that started before the window gets start 0. A non-empty result replaces mRecordList,
     * updates the ruler and shows the drag-to-play hint; an empty one shows the list error with
     * Retry. Parse failures propagate to the response listener, which shows the same error.
     */
    @Throws(ParseException::class, JSONException::class)
    private fun parseRecordList(jsonArray: JSONArray) {

        val partList = ArrayList<TimeRuleView.TimePart>()

        for (i in 0 until jsonArray.length()) {
            val data = jsonArray.getJSONObject(i)
            if (data.has("begin") && data.has("end")) {
                val begin = data.getString("begin")
                val beginTime = convertStringToTimeValue(begin)
                val end = data.getString("end")
                val endTime = convertStringToTimeValue(end)

                val timePart = TimeRuleView.TimePart()
                timePart.startTime = beginTime
                timePart.endTime = endTime
                partList.add(timePart)
            }
        }

        if (partList.size > 0) {
            mRecordList = partList
            mRuleView.setTimePartList(mRecordList)
            showAlertDialog(R.string.v2_cm_sdplayback_drag_to_play)
        } else
            showAlertDialog(R.string.v2_cm_sdplayback_get_list_error)
    }

    /**
     * The poller starts first so every branch's outcome is seen. With no ICE link and no
     * connection attempt under way, old channels are killed and a new session is created with the
     * spinner shown. If an attempt is already running, it just waits, and the poller will send
     * play once connected. If connected, play is sent directly when the selection has changed.
     */
    private fun checkP2PConnection() {
        startUpdateP2PStatusTimer()
        mDevice!!.setTurnOnAudio(true)
        if (!mDevice!!.isP2PIceVideoConnected && !mDevice!!.isP2PIceAllConnected
            && mDevice!!.mCurrentStatus != UIHelper.getResString(R.string.v2_p2p_channel_creation_starts)
            && mDevice!!.mCurrentStatus != UIHelper.getResString(R.string.v2_p2p_channel_ice_audio_starts_connecting)
            && mDevice!!.mCurrentStatus != UIHelper.getResString(R.string.v2_p2p_channel_ice_video_starts_connecting)
        ) {
            // Resetting mCount lets the poller send exactly one play when this new session
            // connects.
            mCount = 0
            LogUtils.d("climax.4secure", "[PlayBackDetailFragment][connectToDevice] onResume start new createNewP2PSession")
            mDevice!!.killChannels()
            // Status is compared against localized strings here and in the poller, so the
            // creation-starts string also marks an attempt as under way for the next call.
            mDevice!!.mCurrentStatus = ""
            mDevice!!.setP2PDeviceBad(false)
            mDevice!!.mCurrentStatus = UIHelper.getResString(R.string.v2_p2p_channel_creation_starts)
            mDevice!!.createNewP2PSessionWithoutListener(this, mSurfaceView, mDevice!!)

            mLoadingView!!.visibility = View.VISIBLE
            mLoadingView!!.startAnimation(UIHelper.getRotateAnimation())
        } else if (!mDevice!!.isP2PIceVideoConnected && !mDevice!!.isP2PIceAllConnected) {
            LogUtils.d("climax.4secure", "[PlayBackDetailFragment][connectToDevice] trying connect to p2p ")
        } else {

            LogUtils.d("climax.4secure", "[PlayBackDetailFragment] onResume using original P2P session")
            if (mLastControlValue != mCurrentValue) {
                val time = formatCurrentTime(mCurrentValue)
                LogUtils.d("[PlayBackDeatilFragment] current select time = ", time)
                doRecordedVideoControl(P2P_RECORDED_VIDEO_CONTROL_PLAY, time)
                // Restarts the session's own time count together with the new playback position.
                mDevice!!.mSession.resetTotalSessionTimeToZero()
            }
        }
    }

    /**
     * Runs once a second while the poller lives. Failure, disconnect, stopped and private-mode
     * statuses show the lost-connection dialog, whose OK hangs up. Busy shows the no-connection
     * dialog, whose OK finishes the activity. A connected status sends one play (guarded by
     * mCount) when the selection changed. Any other status does nothing, and the isShowing checks
     * stop a new dialog from being stacked on every tick.
     */
    private fun setUIStatusTextOnMainThread() {

        // After the fragment detaches, activity is null and the tick is skipped, though the timer
        // keeps running until onPause cancels it.
        if (activity != null) {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    if (mDevice!!.mCurrentStatus == UIHelper.getResString(R.string.v2_p2p_channel_creation_failed)
                        || mDevice!!.mCurrentStatus == UIHelper.getResString(
                            R.string.v2_p2p_channel_ice_video_audio_disconnected
                        )
                        || mDevice!!.mCurrentStatus == UIHelper.getResString(
                            R.string.v2_p2p_channel_ice_video_fail_connected
                        )
                        || mDevice!!.mCurrentStatus == UIHelper.getResString(
                            R.string.v2_p2p_channel_ice_video_audio_disconnected
                        )
                        || mDevice!!.mCurrentStatus == UIHelper.getResString(
                            R.string.v2_p2p_channel_session_stopped
                        )
                        || mDevice!!.mCurrentStatus == UIHelper.getResString(R.string.v2_cm_private_mode)
                    ) {
                        if(!mAlertDialog.isShowing)
                            showAlertDialog(R.string.v2_mg_cm_lost_connection_message)

                    } else if (mDevice!!.mCurrentStatus == UIHelper.getResString(R.string.v2_cm_busy)) {
                        if(!mAlertDialog.isShowing)
                            showAlertDialog(R.string.v2_mg_no_connection_error)
                    } else if (mDevice!!.mCurrentStatus == UIHelper.getResString(R.string.v2_p2p_channel_ice_video_audio_connected)
                        ||mDevice!!.mCurrentStatus == UIHelper.getResString(R.string.v2_p2p_channel_ice_video_connected)) {
                        if(mCount == 0&&mLastControlValue != mCurrentValue) {
                            val time = formatCurrentTime(mCurrentValue)
                            LogUtils.d("[PlayBackDeatilFragment] current select time = ", time)
                            doRecordedVideoControl(P2P_RECORDED_VIDEO_CONTROL_PLAY, time)
                            mCount++

                        }

                    }


                }
            })
        }

    }

    /**
     * Builds a warning dialog that shows only the message block. It cannot be dismissed by back or
     * by touching outside, so one of its buttons must be used. Each call replaces mAlertDialog, so
     * only the newest dialog is tracked for isShowing and dismiss.
     */
    private fun showAlertDialog(messageResId : Int) {
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_warning_message, null)

        val builder = AlertDialog.Builder(requireContext())
        builder.setView(dialogView)

        val okButton = dialogView.findViewById<Button>(R.id.ok_button)
        val cancelButton = dialogView.findViewById<Button>(R.id.cancel_button)
        val titleLine = dialogView.findViewById<View>(R.id.separator_title)
        val cancelLine = dialogView.findViewById<View>(R.id.separator_cancel)
        val textView3Block = dialogView.findViewById<View>(R.id.text3_block)
        val textView3 = dialogView.findViewById<TextView>(R.id.text3)
        textView3Block.visibility = View.VISIBLE

        //set long message text View with message param
        textView3.text = resources.getString(messageResId)

        //hide title
        val title = dialogView.findViewById<TextView>(R.id.title)
        val textView2Block = dialogView.findViewById<View>(R.id.text2_block)
        //hide second text block
        textView2Block.visibility = View.GONE
        title.visibility = View.GONE
        titleLine.visibility = View.GONE
        // Only the exit confirmation and the list error show a Cancel button; for the list error
        // it is relabelled Retry.
        if(messageResId == R.string.v2_cm_sdplayback_exit) {
            cancelButton.visibility = View.VISIBLE
            cancelLine.visibility = View.VISIBLE
        }
        if (messageResId == R.string.v2_cm_sdplayback_get_list_error) {

            cancelButton.text = resources.getString(R.string.v2_retry)
            cancelButton.visibility = View.VISIBLE
            cancelLine.visibility = View.VISIBLE
        }


        mAlertDialog = builder.create()
        mAlertDialog.setCancelable(false)
        mAlertDialog.setCanceledOnTouchOutside(false)
        // The dialog is also added to mDialogs from the base class.
        mDialogs.add(mAlertDialog)

        // OK on lost connection or exit hangs up and closes the screen. OK on no connection or
        // list error just closes the screen. Every other message only dismisses the dialog.
        okButton.setOnClickListener {
            when (messageResId) {
                R.string.v2_mg_cm_lost_connection_message -> {

                    afterSendingHangup()
                }
                R.string.v2_mg_no_connection_error -> {
                    finishCurrentActivity()
                }
                R.string.v2_cm_sdplayback_exit -> {
                    afterSendingHangup()
                }
                R.string.v2_cm_sdplayback_get_list_error -> {
                    finishCurrentActivity()
                }
                R.string.v2_cm_sdplayback_no_video -> {
                    mAlertDialog.dismiss()
                }
                else -> {
                    mAlertDialog.dismiss()
                }
            }
        }
        cancelButton.setOnClickListener{
            // Retry sends the record list request again before closing this dialog, and the result
            // then opens a new dialog.
            if (messageResId == R.string.v2_cm_sdplayback_get_list_error) {
                getRecordVideoTime()
                mAlertDialog.dismiss()
            } else{
                mAlertDialog.dismiss()
            }
        }
        mAlertDialog.show()
    }

    /**
     * The listener is a nested class, so it reaches the fragment only through the
     * referencedFragment argument and casts it. A response without "result" is ignored and leaves
     * the spinner running. A false result, or any exception while handling it, hides the spinner
     * and shows the list error with Retry.
     */
    private class RecordVideoTimeResponseListener internal constructor(
        outerclass: CommandFragment, showProgressDialog: Boolean
    ) :
        VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {

            val currentFragment = referencedFragment as PlayBackDetailFragment

            if (responseJsonObject.has("result")) {
                try {
                    if (responseJsonObject.getBoolean("result")) {
                        if (responseJsonObject.has("data")) {
                            val data = responseJsonObject.getJSONObject("data")
                            LogUtils.d("[PlaBackDetailFragment] data =", data.toString())

                            if (data != null) {
                                UIHelper.stopAnimation(currentFragment.mLoadingView)
                                currentFragment.mLoadingView!!.visibility = View.INVISIBLE
                                val video = data.getJSONArray("video")
                                // The segments are parsed before the zone changes below. That is
                                // fine because their values come from UTC instants measured
                                // against the same anchor instant.
                                currentFragment.parseRecordList(video)


                                // optString returns "" when "timezone" is missing, which selects
                                // the device default zone below.
                                currentFragment.mTimeZone = data.optString("timezone")


                                if (currentFragment.mTimeZone != "") {
                                    currentFragment.mCurrentTimeCalendar.timeZone = TimeZone.getTimeZone(
                                        currentFragment.mTimeZone
                                    )
                                } else {
                                    currentFragment.mCurrentTimeCalendar.timeZone = TimeZone.getDefault()
                                }




                                // Recomputed because the calendar's fields are now read in the
                                // camera's zone. For example, the same instant at 06:00 UTC gives
                                // 21600 in a UTC zone but 50400 in UTC+8.
                                currentFragment.mCurrentTimeValue = currentFragment.mCurrentTimeCalendar[Calendar.HOUR_OF_DAY] * 60 * 60 +
                                        currentFragment.mCurrentTimeCalendar[Calendar.MINUTE] * 60 +
                                        currentFragment.mCurrentTimeCalendar[Calendar.SECOND]
                                // The clone keeps the new zone, so the ruler's start is shown in
                                // camera time.
                                val startTimeCalendar = currentFragment.mCurrentTimeCalendar.clone() as Calendar
                                startTimeCalendar.add(Calendar.SECOND, -currentFragment.TIME_RULE_RANGE_IN_SECOND)
                                currentFragment.mRuleView.setStartTimeCalendar(startTimeCalendar)

                                currentFragment.mRuleView.enterTime = currentFragment.mCurrentTimeValue
                                currentFragment.mRuleView.setEnterSec(currentFragment.mCurrentTimeCalendar.get(Calendar.SECOND))
                                currentFragment.mRuleView.setEnterMin(currentFragment.mCurrentTimeCalendar.get(Calendar.MINUTE))

                                // Same label reset as in onCreateView, because the ruler was
                                // anchored again.
                                currentFragment.mCurrentTimeTV.text = TimeRuleView.formatTimeHHmmss(currentFragment.TIME_RULE_RANGE_IN_SECOND)
                                currentFragment.mQuarterLeftTimeTV.text = TimeRuleView.formatTimeHHmmss(
                                    currentFragment.TIME_RULE_RANGE_IN_SECOND - (0.5 * currentFragment.mRuleView.getmBorderTime()).toInt()
                                )
                                currentFragment.mQuarterRightTimeTV.text = TimeRuleView.formatTimeHHmmss(currentFragment.TIME_RULE_RANGE_IN_SECOND)
                                currentFragment.mLeftTimeTV.text = TimeRuleView.formatTimeHHmmss(
                                    currentFragment.TIME_RULE_RANGE_IN_SECOND - currentFragment.mRuleView.getmBorderTime().toInt()
                                )
                                currentFragment.mRightTimeTV.text = TimeRuleView.formatTimeHHmmss(currentFragment.TIME_RULE_RANGE_IN_SECOND)
                            }
                        }
                    } else {
                        UIHelper.stopAnimation(currentFragment.mLoadingView)
                        currentFragment.mLoadingView!!.visibility = View.INVISIBLE
                        currentFragment.showAlertDialog(R.string.v2_cm_sdplayback_get_list_error)
                    }

                } catch (e: Exception) {
                    Helper.logExecptionStackTrace(e)
                    UIHelper.stopAnimation(currentFragment.mLoadingView)
                    currentFragment.mLoadingView!!.visibility = View.INVISIBLE
                    currentFragment.showAlertDialog(R.string.v2_cm_sdplayback_get_list_error)
                }
            }
        }
    }

    private class RecordVideoTimeErrorListener internal constructor(
        outerclass: CommandFragment, showProgressDialog: Boolean
    ) :
        VolleyErrorListener(
            outerclass, showProgressDialog,
            HomePortalCommands.IPCAM_RECORD_VIDEO
        ) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

            val currentFragment = referencedFragment as PlayBackDetailFragment

            VolleyClient.handleVolleyClientError(HomePortalCommands.IPCAM_RECORD_VIDEO, volleyError)
            UIHelper.stopAnimation(currentFragment.mLoadingView)
            currentFragment.mLoadingView!!.visibility = View.INVISIBLE
            currentFragment.showAlertDialog(R.string.v2_cm_sdplayback_get_list_error)
        }
    }

    /**
     * Requires mDevice to be set and takes the channel from its current session. date_time is only
     * sent for play, and its value comes from formatCurrentTime. The response listener receives
     * the command so it knows which state to apply.
     */
    fun doRecordedVideoControl(command: String, date: String) {
        // isPlayed is set before the request, whether or not the request later succeeds.
        isPlayed = true
        val request = JSONObject()
        try {
            request.put("ipcam_mac", mDevice!!.p2PMACID)
            request.put("p2p_channel", mDevice!!.mSession.mChannel)
            request.put("command", command)
            if(command == P2P_RECORDED_VIDEO_CONTROL_PLAY){
                request.put("date_time", date)
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        this.sendRESTCommand(
            HomePortalCommands.IPCAM_RECORD_VIDEO_CONTROL,
            GlobalInfo.sToken, request, RecordedVideoControlResponseListener(
                this, false, command
            ), RecordedVideoControlErrorListener(
                this, false
            ), false, null
        )
    }

    /**
     * On an accepted command, mLastControlValue takes mCurrentValue as of when the response
     * arrives, not when the request was sent. mStatus takes the command name. Play resets and
     * restarts the viewing-time count, and any other command stops it.
     */
    private class RecordedVideoControlResponseListener internal constructor(
        outerclass: CommandFragment, showProgressDialog: Boolean, command: String
    ) :
        VolleyResponseListener(outerclass, showProgressDialog) {
        var mCommand: String

        init {
            mCommand = command
        }

        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {

            // A rejected command changes no fragment state, so the next fling or poll can try the
            // same play again.
            val success = checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            val currentFragment = referencedFragment as PlayBackDetailFragment

            if (success) {
                currentFragment.mLastControlValue = currentFragment.mCurrentValue

                if (mCommand == currentFragment.P2P_RECORDED_VIDEO_CONTROL_PLAY) {
                    currentFragment.mStatus = currentFragment.P2P_RECORDED_VIDEO_CONTROL_PLAY
                } else if (mCommand == currentFragment.P2P_RECORDED_VIDEO_CONTROL_PAUSE) {
                    currentFragment.mStatus = currentFragment.P2P_RECORDED_VIDEO_CONTROL_PAUSE
                } else if (mCommand == currentFragment.P2P_RECORDED_VIDEO_CONTROL_RESUME) {
                    currentFragment.mStatus = currentFragment.P2P_RECORDED_VIDEO_CONTROL_RESUME
                } else if (mCommand == currentFragment.P2P_RECORDED_VIDEO_CONTROL_STOP) {
                    currentFragment.mStatus = currentFragment.P2P_RECORDED_VIDEO_CONTROL_STOP
                }

                // The spinner is hidden and the export button shown (when the flavor supports
                // export) only once video ICE is connected.
                if (currentFragment.mDevice!!.isP2PIceVideoConnected) {
                    UIHelper.stopAnimation(currentFragment.mLoadingView)
                    currentFragment.mLoadingView!!.visibility = View.INVISIBLE
                    currentFragment.mRecordImageView.visibility =
                        if (FlavorFactory.getFlavorInstance().isSupportExportRecordVideo) View.VISIBLE else View.GONE
                }

                if (mCommand == currentFragment.P2P_RECORDED_VIDEO_CONTROL_PLAY) {
                    currentFragment.mTotalSessionTimeMilliSecs = 0
                    if (currentFragment.mDevice!!.mSession != null) {
                        currentFragment.mDevice!!.mSession.resetTotalSessionTimeToZero()
                    }
                    // Any previous timer is cancelled first, so each play has exactly one counter
                    // starting from zero.
                    if (currentFragment.videoTimer != null) {
                        currentFragment.videoTimer!!.cancel()
                        currentFragment.videoTimer = null
                    }
                    if (currentFragment.videoTimer == null) {
                        currentFragment.videoTimer = Timer()

                        LogUtils.d(
                            "climax.4secure",
                            "[PlayBackDetailFragment] videoTimer will start in " + currentFragment.SEC_PERIODIC_CHECK_PERIOD + " secs"
                        )

                        // The delay is 0, so the first tick adds 1000 at once. With a 60-second
                        // limit, the 60th tick, about 59 seconds after play, reaches 60000 and
                        // calls showVideoDone.
                        currentFragment.videoTimer!!.schedule(
                            object : TimerTask() {
                                override fun run() {
                                    // stop playback once the allowed viewing time has elapsed
                                    currentFragment.mTotalSessionTimeMilliSecs += currentFragment.SEC_PERIODIC_CHECK_PERIOD
                                    if (currentFragment.mTotalSessionTimeMilliSecs >= currentFragment.SEC_MAX_SESSION_TIMEOUT * 1000) {
                                        currentFragment.mIsVideoEnd = true
                                        currentFragment.showVideoDone()
                                    }
                                }
                            }, 0,
                            currentFragment.SEC_PERIODIC_CHECK_PERIOD.toLong()
                        )
                    }
                } else {
                    currentFragment.cancelPlayVideoTimer()
                }
            }
        }
    }

    /**
     * Only the spinner is reset and no dialog appears. mStatus and mLastControlValue stay as they
     * were, so a later poll or fling can send play again.
     */
    private class RecordedVideoControlErrorListener internal constructor(
        outerclass: CommandFragment, showProgressDialog: Boolean
    ) :
        VolleyErrorListener(
            outerclass, showProgressDialog,
            HomePortalCommands.IPCAM_RECORD_VIDEO_CONTROL
        ) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val currentFragment = referencedFragment as PlayBackDetailFragment

            VolleyClient.handleVolleyClientError(
                HomePortalCommands.IPCAM_RECORD_VIDEO_CONTROL,
                volleyError
            )
            UIHelper.stopAnimation(currentFragment.mLoadingView)
            currentFragment.mLoadingView!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Resets the camera's session flags and sets its status to "" so the next screen starts a
     * fresh session, then finishes the activity. The playback timer is left to onPause, which runs
     * as the activity finishes.
     */
    private fun afterSendingHangup() {
        stopP2PupdateTimerAndMJPG()
        mDevice!!.killChannels()
        mDevice!!.setP2PDeviceBad(false)
        mDevice!!.setEnterFullView(false)
        mDevice!!.mCurrentStatus = ""


        finishCurrentActivity()
    }

    /**
     * Cancels only mUpdateTimer.
     */
    private fun stopP2PupdateTimerAndMJPG() {
        if (mUpdateTimer != null) {
            mUpdateTimer!!.cancel()
            mUpdateTimer = null
        }
    }

    /**
     * The clip start is the selection plus whole seconds of playback. For example, mCurrentValue
     * 80000 and 12500 ms elapsed give 80000 + 12 = 80012, converted to UTC. An accepted response
     * shows the record-to-event dialog; a network error shows the record-failed dialog.
     */
    private fun doPostIPCamExportRecordVideo() {

            if (mDevice != null) {
                val recordTime = formatCurrentTime(mCurrentValue + mTotalSessionTimeMilliSecs/1000)
                ApiCommandSender(this).doPostIPCamExportRecordVideo(mDevice!!.p2PMACID,
                    recordTime,
                    "30",
                    false, object
                        : ApiCommandSender.OnSendCommandListener {
                        override fun onResponse(
                            responseJsonObject: JSONObject,
                            referencedFragment: CommandFragment
                        ) {
                            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {

                                showAlertDialog(R.string.v2_cm_sdplayback_record_video_to_event)
                            }
                        }

                        override fun onErrorResponse(
                            volleyError: VolleyError,
                            referencedFragment: CommandFragment,
                            command: String
                        ) {
                            showAlertDialog(R.string.v2_mg_cm_record_failed)
                        }

                        override fun onPreExecute() {}
                    })
            }

    }

    /**
     * While the last accepted command was play, the user confirms first: OK hangs up and Cancel
     * dismisses. Otherwise the fragment hangs up and closes at once.
     */
    fun backKeyPressed() {
        if(mStatus == P2P_RECORDED_VIDEO_CONTROL_PLAY)
            showAlertDialog(R.string.v2_cm_sdplayback_exit)
        else
            afterSendingHangup()

    }

    companion object {
        /**
         * Returns a bare fragment; set mDeviceArea and mDeviceZone on it before it is shown.
         */
        fun newInstance(): PlayBackDetailFragment {
            return PlayBackDetailFragment()
        }
    }
}
