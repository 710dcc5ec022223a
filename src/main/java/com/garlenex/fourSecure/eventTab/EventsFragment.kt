/*
 * Shows the panel's event history as a date-sectioned list. The user can filter it to all, media,
 * alarm or single-day events, and can pull, scroll or long-press to refresh, load more or delete.
 * Every fetch goes through doGetEvents, which posts an EVENT REST command. A successful response
 * replaces mEvents wholesale, rebuilds the date sections and redraws the list. The selected
 * segment TextView is the shared state that refresh, websocket updates and paging read to decide
 * what to request again. For one app type and XML version, onResume also binds a Bluetooth LE
 * service and listens for broadcasts that drive a connection icon and a battery icon.
 */
package com.garlenex.fourSecure.eventTab

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Typeface
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.drawerMenu.brpd.BluetoothLeService
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.toCheckEnable
import com.garlenex.fourSecure.models.Event
import com.garlenex.fourSecure.websocket.OnDataChangeListener
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A Fragment that keeps one flat list of events, shown through an adapter wrapped in a sectioning
 * adapter that adds date headers.
 */
class EventsFragment : CommandFragment() {
    /**
     * Selects the request filter. ALL and DATE both send an empty type, and DATE also adds an
     * event_date field.
     */
    enum class EventType {
        ALL, ALARM, MEDIA, DATE
    }

    private val LIST_NAME = "NAME"
    private val LIST_UUID = "UUID"
    /**
     * Set when the service connection delivers the binder, and cleared when the service
     * disconnects.
     */
    private var mBluetoothLeService: BluetoothLeService? = null
    /**
     * The page size. Paging asks for multiples of it, so page 1 requests 100 records and page 2
     * requests 150.
     */
    internal val NUMBER_OF_RECORDS_TO_FETCH = 50
    /**
     * With a page size of 50 this is 500. Once the list holds more items than this, onLoadMore
     * stops asking for more.
     */
    private val MAXIMUM_DISPLAYED_RECORDS = NUMBER_OF_RECORDS_TO_FETCH * 10
    /**
     * Name of the preferences file. It holds one boolean per device address, which decides the
     * connection icon in onResume.
     */
    private val SHARED_PREFERENCES = "brpdsharedpreferences"
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mEmptyListView: View
    /**
     * Reads mEvents directly. The sectioned adapter wraps it and inserts the date headers.
     */
    private val mAdapter = EventListAdapter()
    private lateinit var mSectionedAdapter: SimpleSectionedRecyclerViewAdapter
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    /**
     * Cleared and refilled on each successful response, so a request for N records replaces the
     * list rather than appending to it.
     */
    private var mEvents = ArrayList<Event>()
    private lateinit var mEventStatusListener: OnDataChangeListener
    internal lateinit var mAllTextview: TextView
    internal lateinit var mMediaTextview: TextView
    internal lateinit var mAlarmTextview: TextView
    internal lateinit var mDateTextview: TextView
    /**
     * Set by the segment click handlers. For DATE it is set only when the response or error
     * callback runs.
     */
    internal lateinit var mCurrentSelected: TextView

    //for brpd
    private lateinit var mDeviceName: TextView
    private lateinit var mConnectIcon: ImageView
    private lateinit var mLowBateryIcon: ImageView
    private lateinit var mAreaTypeText: TextView
    /**
     * Kept so the previous listener can be removed before a new one is added when the segment
     * changes.
     */
    private var mEndlessRecyclerViewScrollListener: EndlessRecyclerViewScrollListener? = null
    /**
     * Holds a yyyy-MM-dd day string, and is re-sent on every refresh, update or page load while
     * the date segment is selected.
     */
    internal var mDateChosen = ""
    private var mGattCharacteristics = ArrayList<ArrayList<BluetoothGattCharacteristic>>()
    /**
     * Non-empty only after onResume has bound the service and registered the receiver, so onPause
     * knows it has something to undo.
     */
    private var mBlueDeviceAddress = ""         //for BRPD
    /**
     * Picks the layout, finds the views, hides segments the feature plan disables, wires the
     * segment handlers and selects the all segment. The sectioned adapter is set only after that
     * first click has issued its request, so this relies on the response arriving after this
     * method returns.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View
        // Only this app type with XML version 10 gets the layout that has the Bluetooth device
        // header. The same test guards every Bluetooth step below.
        if (AppType.current == AppType._GX && GlobalInfo.sXML_Version == 10) {
            rootView = inflater.inflate(R.layout.fragment_events_brpd, container, false)
        } else {
            rootView = inflater.inflate(R.layout.fragment_events, container, false)
        }
        mRecyclerView = rootView.findViewById<RecyclerView>(R.id.events_recycler_view)
        mRecyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(context)
        mRecyclerView.setLayoutManager(layoutManager)
        mEmptyListView = rootView.findViewById<View>(R.id.list_empty)
        mAllTextview = rootView.findViewById<TextView>(R.id.all_text_view)
        mMediaTextview = rootView.findViewById<TextView>(R.id.media_text_view)
        mAlarmTextview = rootView.findViewById<TextView>(R.id.alarm_text_view)
        mDateTextview = rootView.findViewById<TextView>(R.id.date_text_view)
        /**for BRPD :  find views from layout */
        if (AppType.current == AppType._GX && GlobalInfo.sXML_Version == 10) {
            // These views exist only in the Bluetooth layout. They stay uninitialised otherwise,
            // so only code behind the same test may touch them.
            mDeviceName = rootView.findViewById(R.id.device_name)
            mAreaTypeText = rootView.findViewById(R.id.area_type_text_view)
            mConnectIcon = rootView.findViewById(R.id.br_connect_icon)
            mLowBateryIcon = rootView.findViewById(R.id.status_low_battery_image_view)
        }
        // The media and alarm segments appear only when the flavor allows them and the XML version
        // is not 6. Even then, each one also needs its feature-plan flag.
        if (FlavorFactory.getFlavorInstance().shouldShowAlarmEventSegment() && GlobalInfo.sXML_Version != 6) {
            if (!GlobalInfo.sFeaturePlan.mediaEvent.toCheckEnable()) {
                mMediaTextview.setVisibility(View.GONE)
            }
            if (!GlobalInfo.sFeaturePlan.alarmEvent.toCheckEnable()) {
                mAlarmTextview.setVisibility(View.GONE)
            }
        } else {
            mAlarmTextview.setVisibility(View.GONE)
            mMediaTextview.setVisibility(View.GONE)
        }
        // set listener
        mAllTextview.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mAllTextview.setSelected(true)
                mMediaTextview.setSelected(false)
                mAlarmTextview.setSelected(false)
                mDateTextview.setSelected(false)
                mCurrentSelected = mAllTextview
                doGetEvents(EventType.ALL, NUMBER_OF_RECORDS_TO_FETCH)
                addEndlessRecyclerViewScrollListener()
                val lm = mRecyclerView.getLayoutManager() as LinearLayoutManager
                lm.scrollToPositionWithOffset(0, 0)
            }
        })
        mMediaTextview.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mAllTextview.setSelected(false)
                mMediaTextview.setSelected(true)
                mAlarmTextview.setSelected(false)
                mDateTextview.setSelected(false)
                mCurrentSelected = mMediaTextview
                doGetEvents(EventType.MEDIA, NUMBER_OF_RECORDS_TO_FETCH)
                addEndlessRecyclerViewScrollListener()
                val lm = mRecyclerView.getLayoutManager() as LinearLayoutManager
                lm.scrollToPositionWithOffset(0, 0)
            }
        })
        mAlarmTextview.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mAllTextview.setSelected(false)
                mMediaTextview.setSelected(false)
                mAlarmTextview.setSelected(true)
                mDateTextview.setSelected(false)
                mCurrentSelected = mAlarmTextview
                doGetEvents(EventType.ALARM, NUMBER_OF_RECORDS_TO_FETCH)
                addEndlessRecyclerViewScrollListener()
                val lm = mRecyclerView.getLayoutManager() as LinearLayoutManager
                lm.scrollToPositionWithOffset(0, 0)
            }
        })
        // pick a date and load the events of that day
        mDateTextview.setOnClickListener {
            val calendar = Calendar.getInstance()
            // The picker opens on today's date. The segment switches only after a date is
            // confirmed, so cancelling leaves the current segment and list as they were.
            DatePickerDialog(requireContext(), { _, year, month, dayOfMonth ->
                mDateChosen = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth)
                mAllTextview.setSelected(false)
                mMediaTextview.setSelected(false)
                mAlarmTextview.setSelected(false)
                mDateTextview.setSelected(true)
                doGetEvents(EventType.DATE, NUMBER_OF_RECORDS_TO_FETCH, date = mDateChosen)
                addEndlessRecyclerViewScrollListener()
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }
        // Triggers the all segment's handler so that the first load and the paging listener start
        // without user input.
        mAllTextview.performClick()
        mSectionedAdapter = SimpleSectionedRecyclerViewAdapter(context, R.layout.event_list_section,
                R.id.section_text, mAdapter)
        mRecyclerView.setAdapter(mSectionedAdapter)
        mSwipeRefreshLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // The swipe spinner is stopped at once, and doGetEvents shows its own progress. With no
        // segment selected the pull does nothing.
        mSwipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                mSwipeRefreshLayout.setRefreshing(false)
                if (mAllTextview.isSelected()) {
                    doGetEvents(EventType.ALL, NUMBER_OF_RECORDS_TO_FETCH)
                } else if (mMediaTextview.isSelected()) {
                    doGetEvents(EventType.MEDIA, NUMBER_OF_RECORDS_TO_FETCH)
                } else if (mAlarmTextview.isSelected()) {
                    doGetEvents(EventType.ALARM, NUMBER_OF_RECORDS_TO_FETCH)
                } else if (mDateTextview.isSelected()) {
                    doGetEvents(EventType.DATE, NUMBER_OF_RECORDS_TO_FETCH, date = mDateChosen)
                }
            }
        })
        // Built here but registered only in onResume and removed in onPause, so websocket pushes
        // refresh the list only while the fragment is resumed.
        mEventStatusListener = EventStatusListener(this)
        return rootView
    }

    /**
     * Holds the fragment weakly so the long-lived websocket receiver does not keep a destroyed
     * fragment alive. Updates are dropped once the fragment is gone or detached.
     */
    private class EventStatusListener(fragment: EventsFragment) : OnDataChangeListener {
        var mFragmentWeakReference: WeakReference<EventsFragment>

        init {
            mFragmentWeakReference = WeakReference(fragment)
        }

        override fun onDataChanged() {
            val fragment = mFragmentWeakReference.get()
            if (fragment != null && fragment.isAdded()) {
                fragment.updateEvent()
            }
        }
    }

    /**for BRPD :  BLE characteristic intent filter */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_LOW_BATTERY")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_NORMAL_BATTERY")
        return intentFilter
    }

    /** for BRPD : BLE service connection */
    private val mServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            mBluetoothLeService = (service as BluetoothLeService.LocalBinder).getService()
            mBluetoothLeService!!.initialize()
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            mBluetoothLeService = null
        }
    }

    /** for BRPD : BLE icon connection status update */
    private val mGattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            when {
                "com.example.bluetooth.le.ACTION_GATT_CONNECTED" == action ->
                    mConnectIcon.setImageResource(R.drawable.icon_ble_connected)
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" == action ->
                    mConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
                "com.example.bluetooth.le.ACTION_LOW_BATTERY" == action -> mLowBateryIcon.visibility = View.VISIBLE
                "com.example.bluetooth.le.ACTION_NORMAL_BATTERY" == action -> mLowBateryIcon.visibility = View.GONE
            }
        }
    }

    /**
     * Registers the websocket listener, refetches the selected segment, and for the Bluetooth
     * layout restores the icons from stored state before binding the service.
     */
    override fun onResume() {
        super.onResume()
        // The listener is keyed by the class name under REPORT, and onPause removes it with the
        // same pair.
        WebsocketReceiver.getInstance().setOnDataChangeListener("REPORT", javaClass
                .toString(), mEventStatusListener)
        // Refetches because events may have changed while the fragment was paused. This also drops
        // any extra pages that were loaded, back to the first 50.
        updateEvent()
        if (AppType.current == AppType._GX && GlobalInfo.sXML_Version == 10) {
            /* for BRPD : show battery and connection state of the bound device */
            val userId = GlobalInfo.sUserID
            // Looks up the Bluetooth device bound to the current user and MAC ID. Without one,
            // both icons are reset in the else branch.
            val brpdHandler = BRPDDatabaseHandler(context)
            val brpdInfo = brpdHandler.getBindByUserID(GlobalInfo.sMacID, userId)
            if (brpdInfo != null) {
                // A stored lowB of 0 hides the low-battery icon, and any other value shows it.
                if (brpdInfo!!.lowB == 0) {
                    mLowBateryIcon.visibility = View.GONE
                } else {
                    mLowBateryIcon.visibility = View.VISIBLE
                }
                val bluetoothManager = requireActivity().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val bluetoothAdapter = bluetoothManager.getAdapter()
                val devices = bluetoothAdapter.getBondedDevices()
                // With no bonded devices the icon is set to disconnected. Otherwise it changes
                // only if a bonded device named BRPD- with the stored address is found, and keeps
                // its previous image if none matches.
                if (devices.size == 0) {
                    mConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
                }
                for (device in devices) {
                    val address = device.getAddress()
                    val name = device.getName()
                    if (name != null && !name.isEmpty()) {
                        if (name.startsWith("BRPD-") && address == brpdInfo!!.mac) {
                            val preferences = requireActivity().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
                            // A missing or false flag for this address means disconnected. Only a
                            // stored true shows the connected icon.
                            if (preferences == null || !preferences.getBoolean(address, false)) {
                                mConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
                            } else {
                                mConnectIcon.setImageResource(R.drawable.icon_ble_connected)
                            }
                        }
                    }
                }
                // Recording the address here is what makes onPause unbind and unregister later.
                // Both steps that follow always happen together.
                mBlueDeviceAddress = brpdInfo!!.mac
                val gattServiceIntent = Intent(context, BluetoothLeService::class.java)
                requireActivity().bindService(gattServiceIntent, mServiceConnection, Context
                        .BIND_AUTO_CREATE)
                requireActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter())
            } else {
                mLowBateryIcon.visibility = View.GONE
                mConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
            }
        }
    }

    /**
     * Undoes what onResume set up, in the same pairing. The address is then cleared so a later
     * pause does not unbind twice.
     */
    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("REPORT", javaClass
                .toString())
        if (mBlueDeviceAddress.isNotEmpty()) {
            requireActivity().unbindService(mServiceConnection)
            requireActivity().unregisterReceiver(mGattUpdateReceiver)
        }
        mBlueDeviceAddress = ""
    }

    /**
     * Re-requests the first page for whichever segment is selected. If none is selected, it sends
     * nothing.
     */
    internal fun updateEvent() {
        if (mAllTextview.isSelected()) {
            doGetEvents(EventType.ALL, NUMBER_OF_RECORDS_TO_FETCH)
        } else if (mMediaTextview.isSelected()) {
            doGetEvents(EventType.MEDIA, NUMBER_OF_RECORDS_TO_FETCH)
        } else if (mAlarmTextview.isSelected()) {
            doGetEvents(EventType.ALARM, NUMBER_OF_RECORDS_TO_FETCH)
        } else if (mDateTextview.isSelected()) {
            doGetEvents(EventType.DATE, NUMBER_OF_RECORDS_TO_FETCH, date = mDateChosen)
        }
    }

    /**
     * Replaces any earlier listener so the last segment's listener stops firing. Only one paging
     * listener is attached at a time.
     */
    internal fun addEndlessRecyclerViewScrollListener() {
        if (mEndlessRecyclerViewScrollListener != null) {
            mRecyclerView.removeOnScrollListener(mEndlessRecyclerViewScrollListener!!)
            mEndlessRecyclerViewScrollListener = null
        }
        val layoutManager = mRecyclerView.getLayoutManager() as LinearLayoutManager
        mEndlessRecyclerViewScrollListener = object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                LogUtils.d(TAG, "[EventsFragment] onLoadMore page = " + page + ", totalItemsCount = " + totalItemsCount)
                // Each load asks for the whole list up to the next page and replaces it. For
                // example, page 3 requests 200 records. No more requests are made once more than
                // 500 items are shown.
                if (totalItemsCount <= MAXIMUM_DISPLAYED_RECORDS) {
                    if (mAllTextview.isSelected()) {
                        doGetEvents(EventType.ALL, NUMBER_OF_RECORDS_TO_FETCH * (page + 1))
                    } else if (mMediaTextview.isSelected()) {
                        doGetEvents(EventType.MEDIA, NUMBER_OF_RECORDS_TO_FETCH * (page + 1))
                    } else if (mAlarmTextview.isSelected()) {
                        doGetEvents(EventType.ALARM, NUMBER_OF_RECORDS_TO_FETCH * (page + 1))
                    } else if (mDateTextview.isSelected()) {
                        doGetEvents(EventType.DATE, NUMBER_OF_RECORDS_TO_FETCH * (page + 1), date = mDateChosen)
                    }
                }
            }
        }
        if (mEndlessRecyclerViewScrollListener != null) {
            mRecyclerView.addOnScrollListener(mEndlessRecyclerViewScrollListener!!)
        }
    }


    /**
     * Builds a body such as num 50, an empty type and an event_date, then sends the EVENT command
     * with the stored token. A successful reply replaces the list, and a failed one goes to
     * handleDataNotFound. For DATE requests, the date segment becomes current on both success and
     * error.
     */
    private fun doGetEvents(eventType: EventType, count: Int, showProgress: Boolean = true, date: String? = null) {
        val data = JSONObject()
        try {
            data.put("num", count)
            when (eventType) {
                EventType.ALL -> data.put("type", "")
                EventType.ALARM -> data.put("type", "alarm")
                EventType.MEDIA -> data.put("type", "media")
                EventType.DATE -> {
                    data.put("type", "")
                    if (date != null) {
                        data.put("event_date", date)
                    }
                }
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        val eCommand = HomePortalCommands.EVENT
        // The listeners receive the fragment back as referencedFragment and cast it, so they
        // update the fragment through it rather than through captured state.
        sendRESTCommand(eCommand, GlobalInfo.sToken, data, object : VolleyResponseListener(this, showProgress) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val ret = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                val fragment = referencedFragment as EventsFragment
                if (ret) {
                    fragment.parseGetAllEventResponse(responseJsonObject)
                } else {
                    fragment.handleDataNotFound(responseJsonObject)
                }
                if (eventType == EventType.DATE) {
                    fragment.mCurrentSelected = fragment.mDateTextview
                }
            }
        }, object : VolleyErrorListener(this@EventsFragment, showProgress, eCommand) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                if (eventType == EventType.DATE) {
                    val fragment = referencedFragment as EventsFragment
                    fragment.mCurrentSelected = fragment.mDateTextview
                }
            }
        }, showProgress, null)
    }

    /**
     * Does nothing if data is missing. Otherwise it rebuilds mEvents from every entry. An entry
     * missing event_type, time or area, which are read with getString, throws and is skipped,
     * while the other entries are still added.
     */
    private fun parseGetAllEventResponse(jsonObject: JSONObject) {
        var dataArray: JSONArray? = null
        try {
            dataArray = jsonObject.getJSONArray("data")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        if (dataArray != null) {
            mEvents.clear()
            for (i in 0..dataArray.length() - 1) {
                try {
                    val eventObject = dataArray.getJSONObject(i)

                    // Stays null when jpg_list is missing or empty, so an Event never holds an
                    // empty image array. The same applies to videos below.
                    var imageStringArray: Array<String>? = null
                    if (eventObject.has("jpg_list")) {
                        val imageArray = eventObject.getJSONArray("jpg_list")
                        if (imageArray != null && imageArray.length() > 0) {
                            imageStringArray = Array<String>(imageArray.length(), { imageArray.getString(it) })
                        }
                    }

                    var videoStringArray: Array<String>? = null
                    if (eventObject.has("video_list")) {
                        val videoArray = eventObject.getJSONArray("video_list")
                        if (videoArray != null && videoArray.length() > 0) {
                            videoStringArray = Array<String>(videoArray.length(), { videoArray.getString(it) })
                        }
                    }

                    val mediaType = if (eventObject.has("media_type")) eventObject.getString("media_type") else ""
                    // Missing fields get defaults: an ipcam device type, a request type of 0, and
                    // read as true.
                    val deviceType = if (eventObject.has("type")) eventObject.getString("type") else "device_type.ipcam"
                    val mediaRequestType = if (eventObject.has("request_type")) eventObject.getString("request_type") else "0"
                    val isUnread = if (eventObject.has("read")) eventObject.getString("read") else "true"
                    var isBase = false
                    var eventId = ""
                    if (eventObject.has("id") && eventObject.getString("id") != "") {
                        eventId = eventObject.getString("id")
                    } else {
                        LogUtils.e(TAG, "[EventsFragment][parseGetAllEventResponse] no event id found!")
                    }
                    var captureId = ""
                    // A non-empty capture_id marks the event as a base event. Delete later sends
                    // this ID as captureId.
                    if (eventObject.has("capture_id") && eventObject.getString("capture_id") != "") {
                        captureId = eventObject.getString("capture_id")
                        isBase = true
                    }
                    var baseId = ""
                    if (eventObject.has("base_id") && eventObject.getString("base_id") != "") {
                        baseId = eventObject.getString("base_id")
                    }
                    val isAlarm = if (eventObject.has("is_alarm")) eventObject.getBoolean("is_alarm") else false
                    if (eventId == "4800457") {
                        LogUtils.e(TAG, "[EventsFragment][parseGetAllEventResponse] no event id found!");
                    }
                    val cidCode = if (eventObject.has("cid_code")) eventObject.getString("cid_code") else ""
                    val userCode = if (eventObject.has("user")) eventObject.getString("user") else ""
                    val eventType = eventObject.getString("event_type")
                    val time = eventObject.getString("time")
                    val eventTime = eventObject.optString("event_time", "")
                    val areaCode = eventObject.getString("area")
                    val zone = eventObject.optString("zone", "")
                    val name = eventObject.optString("name", "")
                    val cidSource = eventObject.optString("cid_source", "")
                    val userTrans = if (eventObject.has("user_trans")) eventObject.getString("user_trans") else ""
                    val cidTrans = if (eventObject.has("cid_trans")) eventObject.getString("cid_trans") else ""
                    val areaTrans = if (eventObject.has("area_trans")) eventObject.getString("area_trans") else ""
                    val errorTrans = eventObject.optString("error_trans", "")
                    val latitude = if (eventObject.has("latitude")) eventObject.getString("latitude") else ""
                    val longitude = if (eventObject.has("longitude")) eventObject.getString("longitude") else ""

                    val event = Event(eventType, time, eventTime, mediaType, deviceType, imageStringArray, videoStringArray, areaCode, zone, name, cidSource,
                            mediaRequestType, isUnread, eventId, captureId, isBase, baseId, cidCode, userCode, userTrans, cidTrans, areaTrans, errorTrans, latitude,
                            longitude, isAlarm)

                    // Added in response order. createSections relies on events for the same day
                    // being next to each other.
                    mEvents.add(event)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

            }
            // Hands the list to the detail screen, which is opened later with only the event ID.
            EventDetailActivity.rememberEvents(mEvents)
            refreshRecyclerView()
        }
    }

    /**
     * Only code 998 empties the list and shows the empty view. Any other failure code leaves the
     * current list on screen.
     */
    internal fun handleDataNotFound(response: JSONObject) {
        try {
            if (response.has("code")) {
                if (response.getString("code") == "998") {
                    mEvents.clear()
                    mAdapter.notifyDataSetChanged()
                    mEmptyListView.setVisibility(View.VISIBLE)
                }
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

    }

    /**
     * Sections must be set before the adapter is notified so headers and rows line up. The empty
     * view is hidden even when data held zero events, since only code 998 shows it.
     */
    private fun refreshRecyclerView() {
        LogUtils.d(TAG, "[EventsFragment] parseGetAllEventResponse with " + mEvents.size + " events")
        createSections(mEvents)
        mAdapter.notifyDataSetChanged()
        mEmptyListView.setVisibility(View.GONE)
    }

    /**
     * Records where each new date begins in the flat list. For dates A, A, B, C, C, the sections
     * are A at 0, B at 2 and C at 3. An empty list clears all sections.
     */
    private fun createSections(events: ArrayList<Event>) {
        val sections = ArrayList<SimpleSectionedRecyclerViewAdapter.Section>()
        if (events.size > 0) {
            var lastSectionName = ""
            val countingHelperArray = ArrayList<CountingHelperPair>()
            var count = 0
            for (event in events) {
                val eventDate = event.date()
                if (eventDate != lastSectionName) {
                    val pair = CountingHelperPair(eventDate, count)
                    countingHelperArray.add(pair)
                    lastSectionName = eventDate
                }
                count++
            }

            for (pair in countingHelperArray) {
                val section = SimpleSectionedRecyclerViewAdapter.Section(pair.mIndex, pair.mDate)
                sections.add(section)
            }
        }

        mSectionedAdapter.setSections(sections.toTypedArray())
    }

    /**
     * Pairs a date label with the index of its first event, for building one section.
     */
    private class CountingHelperPair(name: String, index: Int) {
        var mDate: String
        var mIndex: Int

        init {
            mDate = name
            mIndex = index
        }
    }

    /**
     * Caches the row's child views so each bind avoids repeated lookups. The root view is kept as
     * the click target.
     */
    internal class EventListRowViewHolder(val mClickableView: View) : RecyclerView.ViewHolder(mClickableView) {
        val mEventDateTextView: TextView
        val mEventTitleTextView: TextView
        val mEventIconImageView: ImageView
        val mEventIconBackground: ImageView
        val mDeviceNameTextView: TextView
        val mAreaNameTextView: TextView
        val mExtendImageView: ImageView
        val mUreadDot: ImageView

        init {
            mEventDateTextView = mClickableView.findViewById<TextView>(R.id.event_time_text_view)
            mEventTitleTextView = mClickableView.findViewById<TextView>(R.id.event_description_text_view)
            mEventIconImageView = mClickableView.findViewById<ImageView>(R.id.event_icon_image_view)
            mEventIconBackground = mClickableView.findViewById<ImageView>(R.id.event_icon_background)
            mDeviceNameTextView = mClickableView.findViewById<TextView>(R.id.device_name_text_view)
            mAreaNameTextView = mClickableView.findViewById<TextView>(R.id.event_area_text_view)
            mExtendImageView = mClickableView.findViewById<ImageView>(R.id.extend_image_view)
            mUreadDot = mClickableView.findViewById<ImageView>(R.id.unread_dot)
        }
    }

    private fun isMediaEventEmergency(event: Event): Boolean {
        if (event.mEventType == "media") {
            if (event.hasImage() && event.getImageCount() > 1) {
                return true
            } else if (event.hasVideo()) {
                try {
                    val type = Integer.valueOf(event.mMediaRequestType).toInt()

                    if (type == Event.MEDIA_REQUEST_TYPE_ALARM_VIDEO) {
                        return true
                    } else if (type == Event.MEDIA_REQUEST_TYPE_REQ_VIDEO) {

                    }
                } catch (e: Exception) {
                }
            }
        }

        return false
    }

    /**
     * Only the is_alarm flag decides the red emergency styling.
     */
    private fun isEmergency(event: Event): Boolean {
        return event.mIsAlarm
    }

    /**
     * Positions here are indices into mEvents. The sectioned adapter wrapping it accounts for the
     * header rows.
     */
    internal inner class EventListAdapter : RecyclerView.Adapter<EventListRowViewHolder>() {
        private val isInstaller: Boolean

        init {
            isInstaller = GlobalInfo.sLoginIdentity == Constants.LOGIN_IDENTITY_INSTALLER
        }

        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): EventListRowViewHolder {
            // create a new view
            val inflater = LayoutInflater.from(getActivity())
            val clickableView = inflater.inflate(R.layout.event_list_row, parent, false)
            val vh = EventListRowViewHolder(clickableView)
            return vh
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: EventListRowViewHolder, position: Int) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            val event = mEvents.get(position)
            // Rows show the time, while the section header shows the date.
            val eventDate = event.time()

            holder.mEventDateTextView.setText(eventDate)
            holder.mEventTitleTextView.setText(event.mCidTrans)
            holder.mDeviceNameTextView.setText(event.mUserTrans)
            holder.mAreaNameTextView.setText(event.mAreaTrans)
            // The area line is hidden rather than left blank when there is no area name.
            holder.mAreaNameTextView.setVisibility(if (event.mAreaTrans == "") View.GONE else View.VISIBLE)
            holder.mEventIconImageView.setImageResource(getEventIcon(event))

            var isEmergency = isEmergency(event)

            if (GlobalInfo.sXML_Version == 6) {// just marry only event image for vdp
                // This changes the stored Event itself, so the vdp type stays in mEvents. It also
                // changes which IDs the delete request sends.
                event.mDeviceType = "device_type.vdp"
                holder.mEventIconImageView.setImageResource(UIHelper.mapTypeToEventIconResourceID(event.mDeviceType))
                isEmergency = false
            }

            // Because rows are recycled, every branch sets all four colours and the background, so
            // no styling is left over from the previous event.
            if (isEmergency) {
                holder.mEventIconBackground.setImageResource(R.drawable.event_bg_r)
                holder.mEventDateTextView.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.faultColor))
                holder.mEventTitleTextView.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.faultColor))
                holder.mDeviceNameTextView.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.faultColor))
                holder.mAreaNameTextView.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.faultColor))
            } else {
                holder.mEventIconBackground.setImageResource(R.drawable.event_bg_y)
                // A read event and an unread event differ only in the title colour. The bold type
                // and the dot are set further down.
                if (event.isRead) {
                    holder.mEventDateTextView.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.eventContextTextColor))
                    holder.mEventTitleTextView.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.eventTextColor))
                    holder.mDeviceNameTextView.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.eventContextTextColor))
                    holder.mAreaNameTextView.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.eventContextTextColor))
                } else {
                    holder.mEventDateTextView.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.eventContextTextColor))
                    holder.mEventTitleTextView.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.eventUnreadTextColor))
                    holder.mDeviceNameTextView.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.eventContextTextColor))
                    holder.mAreaNameTextView.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.eventContextTextColor))
                }
            }

            // Events whose details are hidden get no arrow and a disabled row, so they cannot open
            // the detail screen.
            holder.mExtendImageView.setVisibility(if (event.isHideDetail()) View.INVISIBLE else View.VISIBLE)

            val clickableView = holder.mClickableView
            if (!event.isHideDetail()) {
                clickableView.setEnabled(true)
                clickableView.setOnClickListener {
                    // Hides the dot only on this row. The event's read state is not changed here.
                    holder.mUreadDot.setVisibility(View.INVISIBLE)
                    val intent = Intent(getActivity(), EventDetailActivity::class.java)
                    intent.putExtra("event_id", event.mID)
                    startActivity(intent)
                }
                val flavorInstance = FlavorFactory.getFlavorInstance()
                // Long-press delete is offered only when the flavor enables it.
                if (flavorInstance.isEnableDeleteEvents()) {
                    clickableView.setOnLongClickListener {
                        showDeleteDialog(event)
                        true
                    }
                }
            } else {
                clickableView.setEnabled(false)
            }

            // Unread events are shown in bold with a dot, and read events in normal type without
            // one.
            if (event.isRead) {
                holder.mEventDateTextView.setTypeface(null, Typeface.NORMAL)
                holder.mEventTitleTextView.setTypeface(null, Typeface.NORMAL)
                holder.mDeviceNameTextView.setTypeface(null, Typeface.NORMAL)
                holder.mAreaNameTextView.setTypeface(null, Typeface.NORMAL)
                holder.mUreadDot.setVisibility(View.INVISIBLE)
            } else {
                holder.mEventDateTextView.setTypeface(null, Typeface.BOLD)
                holder.mEventTitleTextView.setTypeface(null, Typeface.BOLD)
                holder.mDeviceNameTextView.setTypeface(null, Typeface.BOLD)
                holder.mAreaNameTextView.setTypeface(null, Typeface.BOLD)
                holder.mUreadDot.setVisibility(View.VISIBLE)
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount(): Int {
            return mEvents.size
        }

        /**
         * Splits the device type on dots. For example, mode_type.arm maps to the arm icon, and
         * system_type.voice_activated gets its own icon. Other system types use the generic system
         * icon, and any other value is mapped by UIHelper from the whole string.
         */
        private fun getEventIcon(event: Event): Int {
            var eventIconResourceId: Int
            val soruceAndType = event.mDeviceType.split(".")
            if (soruceAndType[0].startsWith("mode_type")) {
                when (soruceAndType[1]) {
                    "disarm" -> return R.drawable.event_disarm
                    "arm" -> return R.drawable.event_arm
                    "home" -> return R.drawable.event_home
                    "default" -> return R.drawable.event_remote_keypad
                    "kp" -> return R.drawable.event_remote_keypad
                    "rc" -> return R.drawable.event_r_c_15
                    else -> return R.drawable.event_user
                }
            } else if (soruceAndType[0].startsWith("system_type")) {
                when (soruceAndType[1]) {
                    "voice_activated" -> return R.drawable.event_voice_activated
                }
                eventIconResourceId = R.drawable.event_system
            } else {
                eventIconResourceId = UIHelper.mapTypeToEventIconResourceID(event.mDeviceType)
            }

            return eventIconResourceId
        }

        /**
         * Shows a one-item menu. Choosing delete leads to a confirmation dialog rather than
         * deleting at once. The dialog is added to mDialogs.
         */
        internal fun showDeleteDialog(event: Event) {
            val builder = AlertDialog.Builder(getContext(), R.style.AlertDialogStyle_setting)
            val items = arrayOf<CharSequence>(UIHelper.getResString(R.string.v2_delete))
            builder.setItems(items, DialogInterface.OnClickListener { _, _ -> showConfirmDeleteDialog(event) })
            val deleteDialog = builder.create()
            deleteDialog.setCancelable(true)
            deleteDialog.setCanceledOnTouchOutside(true)
            mDialogs.add(deleteDialog)
            deleteDialog.show()
        }

        /**
         * Only the positive button runs the delete, and the dialog has no title.
         */
        internal fun showConfirmDeleteDialog(event: Event) {
            val context = getContext()

            val title: String? = null
            val positiveLabel = getString(R.string.v2_ok)
            val negativeLabel = getString(R.string.v2_cancel)
            val description = getString(R.string.v2_mg_confirm_delete)
            val positiveAction = { doDeleteEventEvent(event) }

            DialogUtils.showCommonDialog(context, title, positiveLabel, negativeLabel, description, positiveAction)
        }

        /**
         * Sends nothing if the event has no ID. With ID 12, a vdp base ID 34 and a capture ID 56,
         * the URL ends in ?eventId[]=12&eventId[]=34&captureId[]=56. The request is sent as DELETE
         * with the token header, on a queue created just for it.
         */
        internal fun doDeleteEventEvent(event: Event) {
            val id = event.mID
            if (id.length > 0) {
                val builder = StringBuilder(UIHelper.getResString(R.string.base_url) + HomePortalCommands.EVENT_EVENT)
                builder.append("?eventId[]=" + id)
                if (event.mDeviceType == "device_type.vdp") {
                    val baseId = event.mBaseID
                    if (baseId.length > 0) {
                        builder.append("&eventId[]=" + baseId)
                    }
                }

                val captureId = event.mCaptureID
                if (captureId.length > 0) {
                    builder.append("&captureId[]=" + captureId)
                }

                val url = builder.toString()
                val queue = Volley.newRequestQueue(getContext())
                // Success refetches the selected segment so the deleted row disappears. Failure is
                // only logged. Either way the progress dialog shown below is cleared.
                val request = object : StringRequest(Request.Method.DELETE, url,
                        Response.Listener<String> { clearCommandSentDialog(); queue.stop(); updateEvent() },
                        Response.ErrorListener { error -> clearCommandSentDialog(); queue.stop(); Helper.logExecptionStackTrace(error) }) {
                    // The server reads the session token from a header, not from the URL.
                    override fun getHeaders(): MutableMap<String, String> = hashMapOf("token" to GlobalInfo.sToken)
                }

                // Shown before the request is queued. Both the success and error callbacks clear
                // it.
                showCommandSentDialog()

                queue.add(request)
            }
        }
    }

    companion object {
        private const val TAG = "sample.events"

        /**
         * Creates the fragment with no arguments, since it reads everything it needs from
         * GlobalInfo.
         */
        fun newInstance(): EventsFragment {
            return EventsFragment()

        }
    }
}
