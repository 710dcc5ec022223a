/*
 * Drives a device scan screen that runs in one of two modes chosen by the hosting activity's
 * intent: learning, where the panel scans and newly found devices are offered for adding, and
 * exclusion, where devices the panel reports as excluded are matched against locally known Z-Wave
 * devices. onResume sends a start command, and when its response passes the check, two
 * TimerManager instances tick every 5 seconds, one spinning the refresh icon and one fetching the
 * list. onPause sends stop, and a successful stop halts the timers and closes the activity. Polled
 * learning results pass through addDevice and sortData into mGroupData and mChildData, which the
 * ExpandableListAdapter reads directly. Confirming a selection chains a POST, a PUT and a status
 * request before opening EditDeviceActivity, and any request error stops the timers and finishes
 * the activity.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONObject

/**
 * Requests go through CommandFragment's sendRESTCommand, and each of those callbacks here first
 * runs checkCommandResponseAndShowServerErrorToast before touching list or timer state.
 */
class DeviceListFragment : CommandFragment() {

    /**
     * Read once in onCreateView from the intent extra "panel_mode"; it selects the commands sent,
     * the row layouts, the button setup and which Device type the mGroupData entries are cast to.
     */
    enum class PanelMode {
        LEARNING_MODE, EXCLUSION_MODE
    }

    /**
     * Tick period for both timers and also the refresh icon's rotation duration, so one full turn
     * spans one poll interval.
     */
    private val UPDATE_PERIOD_IN_MS: Long = 5000
    /**
     * Only the update timer uses this: with a 5000 ms period it times out on its 61st tick, since
     * 61 × 5000 = 305000 exceeds 300000 while 60 × 5000 does not.
     */
    private val UPDATE_TIMEOUT_IN_MS: Long = 300000
    /**
     * Sid prefix that marks a locally known device as Z-Wave; exclusion mode only considers local
     * devices whose sid starts with it.
     */
    private val Z_WAVE_PREFIX: String = "ZW"

    companion object {
        fun instance(): DeviceListFragment {
            return DeviceListFragment()
        }
    }

    /**
     * Must be set before initHeader, initButtons or any adapter call, since all of them branch on
     * it and reading a lateinit before assignment throws.
     */
    internal lateinit var mPanelMode: PanelMode
    private lateinit var mExpandableListView: ExpandableListView
    private lateinit var mCancelButton: Button
    internal lateinit var mConfirmButton: Button
    internal lateinit var mRefreshButton: ImageView
    /**
     * Filled only by createDeviceInfos from the status response and then handed to
     * EditDeviceActivity; reading it before that response throws.
     */
    internal lateinit var mDeviceInfos: ArrayList<EditDeviceFragment.DeviceInfo>
    internal lateinit var mAdapter: ExpandableListAdapter
    /**
     * Local Z-Wave devices loaded only in exclusion mode, used to turn each polled device_id back
     * into a full model for display; stays null in learning mode.
     */
    internal var mTempData: ArrayList<com.garlenex.fourSecure.models.Device>? = null
    /**
     * Group rows for the adapter. In learning mode it holds the nested Device type, in exclusion
     * mode the models Device type, so every cast on it depends on mPanelMode.
     */
    internal val mGroupData = ArrayList<Any>()
    /**
     * Maps a group representative's sid to all devices sharing its 7-character sid prefix,
     * representative included; sortData rebuilds it and only learning mode reads it.
     */
    private val mChildData = HashMap<String, List<Device>>()

    /**
     * One learning scan result; every field keeps the raw string from the JSON object.
     */
    data class Device(val id: String, val sid: String, val rssi: String, val type: String, val mac: String)

    private val mConfirmDialog: AlertDialog by lazy {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(UIHelper.getResString(R.string.v2_wifi_wizard_learning_success) + "\n"
                + UIHelper.getResString(R.string.v2_mg_name_device))
        builder.setPositiveButton(R.string.v2_ok) { _, _ ->
            startNewActivity(false,
                EditDeviceActivity.newIntent(builder.context,
                    mDeviceInfos, EditDeviceFragment.EntryPointType.ADD_DEVICE))
        }
        val mDialog = builder.create()
        mDialog.setCancelable(false)
        mDialog.setCanceledOnTouchOutside(false)
        mDialog
    }

    private val mTimeoutDialog: AlertDialog by lazy {
        val builder = AlertDialog.Builder(context)
        val resID = when (mPanelMode) {
            PanelMode.LEARNING_MODE -> R.string.v2_mg_learning_timeout
            PanelMode.EXCLUSION_MODE -> R.string.v2_mg_exclusion_timeout
        }
        builder.setMessage(
            getString(resID)
        )
        builder.setPositiveButton(R.string.v2_ok) { dialogInterface, _ ->
            dialogInterface?.dismiss()
            finishCurrentActivity()
        }
        val mDialog = builder.create()
        mDialog.setCancelable(false)
        mDialog.setCanceledOnTouchOutside(false)
        mDialog
    }

    /**
     * Drives the spinning refresh icon. It uses the default timeout of 0, so TimerManager never
     * counts its ticks and onTimeout is never invoked.
     */
    internal val mRefreshAnimationTimer: TimerManager by lazy {
        val timerManager = TimerManager()

        timerManager.setOnTimerManagerListener(object : TimerManager.OnTimerManagerListener {
            override fun onSchedule() {
                activity?.runOnUiThread {
                    // TimerTask runs on the Timer's own thread, so the animation is posted to the
                    // UI thread; when the fragment has no activity the tick is simply dropped.
                    mRefreshButton.animate().rotationBy(360f).setDuration(UPDATE_PERIOD_IN_MS).start()
                }
            }

            override fun onTimeout() {
                // must not time out.
            }
        })

        timerManager
    }

    /**
     * Polls the device list on each tick until UPDATE_TIMEOUT_IN_MS has passed, then stops both
     * timers and shows a timeout dialog whose OK closes the activity.
     */
    internal val mUpdateTimer: TimerManager by lazy {
        val timerManager = TimerManager(UPDATE_TIMEOUT_IN_MS)

        timerManager.setOnTimerManagerListener(object : TimerManager.OnTimerManagerListener {
            // Lives on the listener, so only the very first poll of this lazily built timer sends
            // refresh_flag; later starts of the same timer do not reset it.
            private var mIsFirstTime = true

            override fun onSchedule() {
                activity?.runOnUiThread(
                    object : Runnable {
                        override fun run() {
                            when (mPanelMode) {
                                // Requests are issued from the UI thread because their responses
                                // update views and the adapter.
                                PanelMode.LEARNING_MODE -> getLearningDeviceList(mIsFirstTime)
                                PanelMode.EXCLUSION_MODE -> getExclusionDeviceList(mIsFirstTime)
                            }

                            if (mIsFirstTime) {
                                mIsFirstTime = false
                            }
                        }
                    }
                )
            }

            // Called on the timer thread; stopping both timers here keeps later ticks from polling
            // or firing the timeout again while the dialog is shown.
            override fun onTimeout() {
                activity?.let {
                    mRefreshAnimationTimer.stop()
                    mUpdateTimer.stop()

                    it.runOnUiThread(object : Runnable {
                        override fun run() {
                            val resID = when (mPanelMode) {
                                PanelMode.LEARNING_MODE -> R.string.v2_mg_learning_timeout
                                PanelMode.EXCLUSION_MODE -> R.string.v2_mg_exclusion_timeout
                            }

                            // Pressing OK in this dialog finishes the activity.
                            val dialog = DialogUtils.showCommonDialog(context, null,
                                getString(R.string.v2_ok), null,
                                getString(resID), {
                                    finishCurrentActivity()
                                }, null, null)
                        }
                    })
                }
            }
        })

        timerManager
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Precondition: the activity intent must carry extras with a PanelMode under "panel_mode";
        // missing extras throw at the !! and a missing or different value fails the cast.
        mPanelMode = requireActivity().intent.extras!!.getSerializable("panel_mode") as PanelMode

        val view = inflater.inflate(R.layout.fragment_add_device_scan_list, container, false)

        initHeader(view)
        initButtons(view)
        initExpandableListView(view)

        // Loaded once per view creation; getExclusionDeviceList matches each polled device_id
        // against this list by sid.
        if (mPanelMode == PanelMode.EXCLUSION_MODE) {
            mTempData = DevicesCenter.getInstace().getDevices(object : DevicesCenter.Predicate<com.garlenex.fourSecure.models.Device> {
                override fun apply(device: com.garlenex.fourSecure.models.Device): Boolean {
                    return device.sid.startsWith(Z_WAVE_PREFIX)
                }
            })
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Each resume asks the panel to start learning or exclusion; polling begins only after
        // that request's response passes the check.
        startOperation(true)
    }

    override fun onPause() {
        super.onPause()
        // Pausing sends stop, and a successful stop also finishes the activity, so leaving the
        // screen ends the scanning session.
        startOperation(false)
    }

    private fun initHeader(v: View) {
        val headerTextView = v.findViewById<TextView>(R.id.device_header_text_view)
        val headerText = when (mPanelMode) {
            PanelMode.LEARNING_MODE -> getString(R.string.v2_de_brpd_available)
            PanelMode.EXCLUSION_MODE -> getString(R.string.v2_setting_excluded_device)
        }
        headerTextView.text = headerText
    }

    private fun initButtons(v: View) {
        mRefreshButton = v.findViewById(R.id.device_refresh_image_view)
        mCancelButton = v.findViewById(R.id.cancel_button)
        mCancelButton.setOnClickListener {
            finishCurrentActivity()
        }
        mConfirmButton = v.findViewById(R.id.confirm_button)

        // In learning mode confirm sends the sids chosen in the adapter; getGroupView enables the
        // button on the first radio click.
        when (mPanelMode) {
            PanelMode.LEARNING_MODE -> {
                mConfirmButton.setOnClickListener {
                    val selectionSids = mAdapter.getSelectionSids()
                    addDeviceToPanel(selectionSids)
                }
            }

            // Exclusion has nothing to confirm, so a single enabled button finishes the activity;
            // its text starts as Cancel and becomes OK once a poll returns devices.
            PanelMode.EXCLUSION_MODE -> {
                val separator = v.findViewById<View>(R.id.button_separator)
                separator.visibility = View.GONE

                mCancelButton.visibility = View.GONE
                mConfirmButton.alpha = 1f
                mConfirmButton.isEnabled = true
                mConfirmButton.text = getString(R.string.v2_cancel)

                mConfirmButton.setOnClickListener {
                    finishCurrentActivity()
                }
            }
        }
    }

    private fun initExpandableListView(v: View) {
        mExpandableListView = v.findViewById(R.id.device_list)
        mExpandableListView.setGroupIndicator(null)
        mAdapter = ExpandableListAdapter()
        mExpandableListView.setAdapter(mAdapter)
    }

    /**
     * Builds the start or stop command for the current mode: learning sends "mode" and exclusion
     * sends "action", each set to "start" or "stop".
     */
    private fun startOperation(isActivated: Boolean) {
        val commandName: String
        val params = JSONObject()

        when (mPanelMode) {
            PanelMode.LEARNING_MODE -> {
                commandName = HomePortalCommands.POST_PANEL_LEARNING
                if (isActivated) {
                    params.put("mode", "start")
                }
                if (!isActivated) {
                    params.put("mode", "stop")
                }
            }

            PanelMode.EXCLUSION_MODE -> {
                commandName = HomePortalCommands.PANEL_EXCLUSION_POST
                if (isActivated) {
                    params.put("action", "start")
                }
                if (!isActivated) {
                    params.put("action", "stop")
                }
            }
        }

        sendRESTCommand(commandName, GlobalInfo.sToken, params,
            object : VolleyResponseListener(this, false) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        // Both timers tick immediately and then every UPDATE_PERIOD_IN_MS, so the
                        // first list request goes out right after start succeeds.
                        if (isActivated) {
                            mRefreshAnimationTimer.start(UPDATE_PERIOD_IN_MS)
                            mUpdateTimer.start(UPDATE_PERIOD_IN_MS)
                        } else if (!isActivated) {
                            // A successful stop is where the screen closes; if stop fails,
                            // ErrorListener stops the timers and finishes the activity instead.
                            mRefreshAnimationTimer.stop()
                            mUpdateTimer.stop()
                            (referencedFragment as DeviceListFragment).finishCurrentActivity()
                        }
                    }
                }
            },
            ErrorListener(false, commandName), false, null
        )
    }

    /**
     * Fetches the devices found so far; results build up across polls because addDevice only
     * appends new sids and never clears mGroupData.
     */
    internal fun getLearningDeviceList(isFirstTime: Boolean) {
        val commandName = HomePortalCommands.GET_PANEL_LEARNING
        val params = JSONObject()
        // refresh_flag "1" is sent only on the update timer's first poll.
        if (isFirstTime) {
            params.put("refresh_flag", "1")
        }

        sendRESTCommand(commandName, GlobalInfo.sToken, params, object : VolleyResponseListener(this, false) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    // Without "data" the rows stay as they are, but the adapter is still refreshed
                    // and the groups expanded.
                    if (responseJsonObject.has("data")) {
                        val data = responseJsonObject.getJSONArray("data")
                        for (i in 0 until data.length()) {
                            val deviceJSONObject = data.getJSONObject(i)
                            addDevice(deviceJSONObject)
                        }

                        // Runs after every merge, so a device that arrives in a later poll still
                        // joins its prefix group.
                        sortData()
                    }

                    mAdapter.notifyDataSetChanged()
                    // Groups are expanded after each refresh so multi-sensor children stay visible
                    // without a tap.
                    expandAllGroup()
                }
            }
        }, ErrorListener(false, commandName), false, null)
    }

    /**
     * Lists devices the panel reports as excluded and maps each one to a local Z-Wave device for
     * display.
     */
    internal fun getExclusionDeviceList(isFirstTime: Boolean) {
        val commandName = HomePortalCommands.PANEL_EXCLUSION_GET
        val params = JSONObject()
        if (isFirstTime) {
            params.put("refresh_flag", "1")
        }

        sendRESTCommand(commandName, GlobalInfo.sToken, params, object : VolleyResponseListener(this, false) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    var devices = responseJsonObject.getJSONArray("data")
                    // An empty array leaves the previous rows and button text unchanged; a
                    // non-empty one replaces mGroupData entirely, one row per entry in response
                    // order.
                    if (devices.length() > 0) {
                        mConfirmButton.text = getString(R.string.v2_ok)
                        mGroupData.clear()
                        for (i in 0 until (devices.length())) {
                            val obj = devices.getJSONObject(i)
                            // Match is by equality of the local sid with the response's device_id;
                            // the prefix test repeats the filter used when mTempData was loaded.
                            val d = mTempData?.firstOrNull { x->(x.sid.startsWith(Z_WAVE_PREFIX) ) && x.sid == obj.optString("device_id") }
                            if (d != null) {
                                mGroupData.add(d)
                            } else {
                                // Unmatched ids still get a row built from an empty JSONObject, so
                                // the row count equals the array length.
                                mGroupData.add(
                                    com.garlenex.fourSecure.models.Device(JSONObject())
                                )
                            }
                        }

                         // No expandAllGroup here, since exclusion rows have no children.
                         mAdapter.notifyDataSetChanged()

                    }
                }
            }
        }, ErrorListener(false, commandName), false, null)
    }

    /**
     * Sends the selected sids to the panel with its own Volley request rather than
     * sendRESTCommand, so the token header and retry policy are set here by hand.
     */
    private fun addDeviceToPanel(sids: ArrayList<String>) {
        // A new queue per call; the finished listener stops it once its single request completes,
        // whether it succeeded or failed.
        val queue = Volley.newRequestQueue(context)
        queue.addRequestFinishedListener<JSONObject> { queue.stop() }

        val commandName = HomePortalCommands.PANEL_DEVICE
        val url = UIHelper.getResString(R.string.base_url) + commandName

        val jsonBody = JSONObject()

        val sidArray = JSONArray()
        sids.forEach { sid ->
            sidArray.put(sid)
        }

        // Body shape: {"device_sids": ["sidA", "sidB"]}, in the order getSelectionSids returned
        // them.
        jsonBody.put("device_sids", sidArray)

        val jsonObjectRequest = object : JsonObjectRequest(Method.POST, url, jsonBody,
            // handle success scenario
            Response.Listener { response: JSONObject? ->
                clearCommandSentDialog()
                // Only code "000" with result "true" moves on to the PUT; any other code shows the
                // server message, and "000" without result "true" ends with no further action.
                if (response != null && response.has("code")) {
                    when (response.getString("code")) {
                        "000" -> {
                            if (response.has("result") && response.getString("result") == "true") {
                                doPutPanelDevice(sids)
                            }
                        }
                        else -> {
                            val message = response.getString("message")
                            UIHelper.showToast(message)
                        }
                    }
                }
            },
            // handle failure scenario
            ErrorListener(false, HomePortalCommands.POST_PANEL_DEVICE)
        ) {
            // The token is the only header this request sends.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["token"] = GlobalInfo.sToken
                return headers
            }
        }
        // Set the timeout to 30s with one retry
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(30000, 1, 1f)
        // The progress dialog is cleared in the success listener or by ErrorListener.
        showCommandSentDialog()
        queue.add(jsonObjectRequest)
    }

    /**
     * Second step after a successful POST: the PUT carries no parameters, and the sids are only
     * passed through to createDeviceInfos.
     */
    private fun doPutPanelDevice(sids: ArrayList<String>) {
        val commandName = HomePortalCommands.PANEL_DEVICE_PUT
        val params = JSONObject()

        showCommandSentDialog()
        sendRESTCommand(commandName, GlobalInfo.sToken, params,
            object : VolleyResponseListener(this, false) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    val checkResult = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                    clearCommandSentDialog()
                    if (checkResult) {
                        createDeviceInfos(sids)
                    }
                }
            },
            ErrorListener(false, commandName), false, null)
    }

    /**
     * Appends one scan result unless a row with the same sid is already in mGroupData. Sids that
     * sortData folded into a group are no longer rows, so each poll re-adds them and the next
     * sortData groups them again.
     */
    private fun addDevice(deviceJSONObject: JSONObject) {
        val sid = deviceJSONObject.getString("sid")
        var isDuplicated = false

        // prevent adding duplicated items via a polling process
        mGroupData.forEach { device ->
            if ((device as Device).sid == sid) {
                isDuplicated = true
                return@forEach // same as continue
            }
        }

        if (!isDuplicated) {
            val id = deviceJSONObject.getString("id")
            val rssi = deviceJSONObject.getString("rssi")
            val type = deviceJSONObject.getString("type")
            val mac = deviceJSONObject.getString("mac")
            val device = Device(id, sid, rssi, type, mac)

            mGroupData.add(device)
        }
    }

    /**
     * Collapses devices that share their first 7 sid characters into one group row. Example: sids
     * ABCDEFG1, ABCDEFG2 and XY give key ABCDEFG for the first two, so matchedMap[ABCDEFG1] =
     * [ABCDEFG1, ABCDEFG2] and ABCDEFG2 leaves the rows, leaving ABCDEFG1 and XY; XY matches only
     * itself and forms no group.
     */
    private fun sortData() {
        val set = mGroupData.map {
            it as Device
        }

        val cloneArray = ArrayList<Device>(set)
        val matchedMap = HashMap<String, List<Device>>()

        cloneArray
            .forEach { f ->
                val key = f.sid.take(7)
                val options = cloneArray.filter { x ->
                    x.sid.startsWith(key)
                }
                // The representative is the earliest device in list order with this prefix, so
                // every member of a group resolves to the same map key.
                val representative = cloneArray.first {
                    it.sid.startsWith(key)
                }

                // A lone device forms no group, and the keys check keeps a group from being
                // written again for each of its members.
                if (options.size > 1 && representative.sid !in matchedMap.keys) {
                    matchedMap[representative.sid] = options
                }
            }

        val duplicatedDevices = arrayListOf<Device>()
        cloneArray.forEach {
            // collect devices that belong to a group but are not its representative
            matchedMap.forEach { (s, list) ->
                if (it.sid.startsWith(s.take(7)) && it.sid != s) {
                    duplicatedDevices.add(it)
                }
            }
        }
        // Representatives stay, since their sid equals the map key; only the other members are
        // removed from the rows.
        cloneArray.removeAll(duplicatedDevices)

        // mGroupData and mChildData are replaced in the same call, so every mChildData key is the
        // sid of a current row.
        mGroupData.clear()
        mGroupData.addAll(cloneArray.toTypedArray())
        mChildData.clear()
        mChildData.putAll(matchedMap)
    }

    /**
     * Expands every current group; groups without children just show their header.
     */
    private fun expandAllGroup() {
        val groupCount = mAdapter.groupCount
        for (i in 0 until groupCount) {
            mExpandableListView.expandGroup(i)
        }
    }

    /**
     * Third step: requests the status of the added sids as one comma-joined string, builds
     * DeviceInfo entries and offers to open EditDeviceActivity.
     */
    internal fun createDeviceInfos(sids: ArrayList<String>) {
        val commandName = HomePortalCommands.PANEL_DEVICE_STATUS
        val ids = StringBuilder()
        sids.forEach { sid ->
            ids.append(sid + ",")
        }
        // Removes only the trailing comma, e.g. [A, B] builds "A,B," and becomes "A,B".
        ids.deleteCharAt(ids.lastIndexOf(","))
        val params = JSONObject()
        params.put("deviceId", ids.toString())

        showCommandSentDialog()
        sendRESTCommand(commandName, GlobalInfo.sToken, params,
            object : VolleyResponseListener(this, false) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    val checkResult = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                    clearCommandSentDialog()

                    if (checkResult && responseJsonObject.has("data")) {
                        val deviceArray = responseJsonObject.getJSONArray("data")
                        // A fresh list for each response, in the order of the "data" array.
                        mDeviceInfos = ArrayList<EditDeviceFragment.DeviceInfo>()

                        for (i in 0 until deviceArray.length()) {
                            val jsonObj = deviceArray.getJSONObject(i)
                            val id = jsonObj.getString("device_id")
                            val type = jsonObj.getString("type")
                            val area = jsonObj.getString("area")
                            val no = jsonObj.getString("no")
                            val name = jsonObj.getString("name")

                            val deviceInfo = EditDeviceFragment.DeviceInfo(id, type, area, no, name)
                            mDeviceInfos.add(deviceInfo)
                        }

                        // Pressing OK in this dialog opens EditDeviceActivity in ADD_DEVICE mode
                        // with the collected infos.
                        val message = UIHelper.getResString(R.string.v2_wifi_wizard_learning_success) + "\n" +
                                UIHelper.getResString(R.string.v2_mg_name_device)
                        DialogUtils.showCommonDialog(context, null,
                            getString(R.string.v2_ok), null, message, {
                                startNewActivity(
                                    false,
                                    EditDeviceActivity.newIntent(
                                        context,
                                        mDeviceInfos,
                                        EditDeviceFragment.EntryPointType.ADD_DEVICE
                                    )
                                )
                            }, null, null)
                    }
                }
            }, ErrorListener(false, commandName), false, null)
    }

    /**
     * Wraps a java.util.Timer that calls onSchedule every period; when timeout is positive, it
     * counts ticks and calls onTimeout in place of onSchedule once the counted time passes
     * timeout. Callbacks run on the timer thread, not the UI thread.
     */
    internal class TimerManager(val timeout: Long = 0) {
        private var mCount: Int = 0
        private val mTimer = Timer()
        private var mOnTimerManagerListener: OnTimerManagerListener? = null

        interface OnTimerManagerListener {
            fun onSchedule()
            fun onTimeout()
        }

        /**
         * The first tick fires with no delay, then one every period ms with fixed delay between
         * runs.
         */
        fun start(period: Long) {
            mTimer.schedule(object : TimerTask() {
                override fun run() {
                    if (TimerManager@ timeout > 0) {
                        // Counts ticks including the first: with period 5000 and timeout 300000,
                        // ticks 1 to 60 call onSchedule and tick 61 calls onTimeout, and later
                        // ticks keep calling onTimeout until stop.
                        mCount++
                        if (mCount * period > timeout) {
                            mOnTimerManagerListener?.onTimeout()
                            return
                        }
                    }

                    mOnTimerManagerListener?.onSchedule()
                }
            }, 0, period)
        }

        /**
         * Cancels the underlying Timer and resets the tick count.
         */
        fun stop() {
            mTimer.cancel()
            mCount = 0
        }

        fun setOnTimerManagerListener(listener: OnTimerManagerListener) {
            mOnTimerManagerListener = listener
        }
    }

    /**
     * An inner class, so it reads the fragment's mGroupData, mChildData and mPanelMode directly;
     * whoever changes them must call notifyDataSetChanged.
     */
    internal inner class ExpandableListAdapter : BaseExpandableListAdapter() {
        /**
         * Position of the chosen group row, or -1 when nothing is chosen; as a position it refers
         * to whichever row sits there after a later sortData.
         */
        var mCurrentSelectionIndex = -1
        private val mLayoutInflater by lazy {
            LayoutInflater.from(context)
        }

        override fun getGroupCount(): Int {
            return mGroupData.size
        }

        /**
         * Exclusion rows never have children.
         */
        override fun getChildrenCount(groupPosition: Int): Int {
            return when (mPanelMode) {
                PanelMode.LEARNING_MODE -> {
                    val sid = (mGroupData[groupPosition] as Device).sid
                    mChildData[sid]?.size ?: 0
                }
                else -> {
                    0
                }
            }
        }

        override fun getGroup(groupPosition: Int): Any {
            return mGroupData[groupPosition]
        }

        /**
         * Only reached for groups with children, which exist only in learning mode; the !! fails
         * if the group's sid has no entry.
         */
        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            val sid = (mGroupData[groupPosition] as Device).sid
            return mChildData[sid]?.get(childPosition)!!
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
            val rowView: View
            when (mPanelMode) {
                PanelMode.LEARNING_MODE -> {
                    rowView = convertView ?: mLayoutInflater.inflate(
                        R.layout.device_list_row_add_device_group,
                        parent,
                        false
                    )

                    val device = getGroup(groupPosition) as Device

                    val deviceImageView = rowView.findViewById<ImageView>(R.id.device_image_view)
                    deviceImageView.setImageResource(getDeviceIconResId(device.type))
                    // Visibility is reset on each bind because a recycled multi-sensor row may
                    // have hidden the icon.
                    deviceImageView.visibility = View.VISIBLE
                    val deviceTypeTextView = rowView.findViewById<TextView>(R.id.device_type_text_view)
                    deviceTypeTextView.text = UIHelper.mapTypeToReadableTypeNameByType(device.type)

                    val checkRadioButton = rowView.findViewById<RadioButton>(R.id.device_radio_button)
                    // Only the row at mCurrentSelectionIndex shows a checked radio.
                    checkRadioButton.isChecked = mCurrentSelectionIndex == groupPosition
                    // Clicking selects this row, enables confirm and rebinds every row so the
                    // previous radio unchecks.
                    checkRadioButton.setOnClickListener {
                        mCurrentSelectionIndex = groupPosition
                        mConfirmButton.alpha = 1f
                        mConfirmButton.isEnabled = true
                        mAdapter.notifyDataSetChanged()
                    }

                    // A group with children is shown as a multi sensor, with its type label
                    // replaced and its icon hidden.
                    if (mChildData.containsKey(device.sid)) {
                        deviceTypeTextView.text = UIHelper.getResString(R.string.v2_de_multi_sensor)
                        deviceImageView.visibility = View.GONE
                    }
                }

                // Rows here are the models Device entries built in getExclusionDeviceList.
                PanelMode.EXCLUSION_MODE -> {
                    rowView = convertView ?: mLayoutInflater.inflate(
                        R.layout.device_list_row_exclude_device_group,
                        parent,
                        false
                    )

                    val device = getGroup(groupPosition) as com.garlenex.fourSecure.models.Device

                    val deviceImageView = rowView.findViewById<ImageView>(R.id.device_image_view)
                    val deviceType=  device.type
                    deviceImageView.setImageResource(getDeviceIconResId(deviceType))

                    val deviceZoneTextView = rowView.findViewById<TextView>(R.id.device_zone_text_view)
                    val nameOrZone = UIHelper.getDeviceNameOrZone(device)
                    // A name-or-zone value of "0" hides the zone text.
                    if (nameOrZone == "0"){
                        deviceZoneTextView.visibility=View.GONE
                    } else {
                        deviceZoneTextView.visibility=View.VISIBLE
                    }
                    deviceZoneTextView.text = nameOrZone

                    val deviceAreaTypeTextView =
                        rowView.findViewById<TextView>(R.id.device_area_type_text_view)
                    // Area "0" shows the unknown label; any other area uses the helper's area
                    // name.
                    deviceAreaTypeTextView.text = when(device.area){
                        "0"-> getString(R.string.v2_unknown)
                        else->UIHelper.getAreaName(device)
                    }
                }
            }

            return rowView
        }

        /**
         * Children are the nested Device members of a learning group, shown with icon and type
         * only.
         */
        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
            val rowView = convertView ?: mLayoutInflater.inflate(
                R.layout.device_list_row_add_device_child,
                parent,
                false
            )

            val device = getChild(groupPosition, childPosition) as Device

            val deviceImageView = rowView.findViewById<ImageView>(R.id.device_image_view)
            deviceImageView.setImageResource(getDeviceIconResId(device.type))

            val deviceTypeTextView = rowView.findViewById<TextView>(R.id.device_type_text_view)
            deviceTypeTextView.text = UIHelper.mapTypeToReadableTypeNameByType(device.type)

            return rowView
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return false
        }

        private fun getDeviceIconResId(type: String): Int {
            return UIHelper.mapDeviceTypeToDeviceIconResourceID(type)
        }

        /**
         * Returns every member's sid when the chosen row is a multi sensor, otherwise its own sid,
         * and an empty list with no selection. Example: chosen row ABCDEFG1 with group [ABCDEFG1,
         * ABCDEFG2] returns both sids.
         */
        fun getSelectionSids(): ArrayList<String> {
            val sids = arrayListOf<String>()
            if (mCurrentSelectionIndex >= 0) {
                val device = getGroup(mCurrentSelectionIndex) as Device
                if (mChildData.containsKey(device.sid)) {
                    mChildData[device.sid]?.forEach {
                        sids.add(it.sid)
                    }
                } else {
                    sids.add(device.sid)
                }
            }
            return sids
        }
    }

    /**
     * Shared error handler for every request in this fragment; any failure ends the screen.
     */
    private inner class ErrorListener(
        mShowProgressDialog: Boolean,
        val mCommandName: String
    ) :
        VolleyErrorListener(this@DeviceListFragment, mShowProgressDialog, mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            var message = ""

            when {
                // When the error carries a response body, it is read as JSON with "code" and
                // "message" and code "996" swaps in the system-armed message; without a body,
                // handling goes to VolleyClient.handleVolleyClientError with the command name.
                volleyError.networkResponse?.data != null -> {
                    val jsonError = volleyError.networkResponse.data
                    val body = jsonError.toString(Charsets.UTF_8)
                    // Gson reads the body into a plain map. "code" is cast to String, so it must
                    // arrive as a JSON string; without "code", no toast is shown.
                    val errorResponse: Map<String, *>? = try {
                        Gson().fromJson(body, Map::class.java) as Map<String, *>?
                    } catch (e: JsonParseException) {
                        null
                    }
                    if (errorResponse != null && errorResponse.containsKey("code")) {
                        val errorCode = errorResponse["code"] as String
                        message = errorResponse["message"] as? String ?: ""
                        when (errorCode) {
                            "996" -> {
                                message = UIHelper.getResString(R.string.v2_mg_op_not_allowed_system_armed)
                            }
                        }
                        UIHelper.showToast(message)
                    }
                }

                else -> VolleyClient.handleVolleyClientError(mCommandName, volleyError)
            }

            // Whatever the error, polling stops, the progress dialog is cleared and the hosting
            // activity finishes.
            mRefreshAnimationTimer.stop()
            mUpdateTimer.stop()
            clearCommandSentDialog()
            requireActivity().finish()
        }
    }

}
