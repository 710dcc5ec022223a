package com.garlenex.fourSecure.websocket

import android.os.Handler
import android.os.Looper
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.PanelCenter
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONException
import org.json.JSONObject
import java.net.URI

/**
 * Real-time refresh. After login the server gives a topic (ws_topic); init() opens a websocket to
 * websocket_url + topic, and the server sends a JSON text {"topic": "...", "key": "..."} whenever
 * data of that kind changed (keys in use: "MODE_CHANGE", "DEVICE_STATUS", "REPORT").
 *
 * Screens register a listener under a key and an owner (normally their class name; one listener
 * per key and owner). On a message for that key:
 * - an OnDataChangeListener is told directly;
 * - a DataCenter listener gets the matching center refreshed first (MODE_CHANGE: PanelCenter,
 *   DEVICE_STATUS: DevicesCenter) and is then called by that center as on a poll.
 * Listeners are called on the main thread. A dropped connection is reopened while the receiver is
 * initialised; deInit() (logout) closes it for good.
 */
class WebsocketReceiver private constructor() {
    @set:JvmName("setTopicValue")
    var topic: String = ""

    /** Same as assigning topic (callers use both forms). */
    fun setTopic(topic: String) {
        this.topic = topic
    }

    private val mDataCenterListeners = HashMap<String, HashMap<String, DataCenter.OnDataCenterUpdatedListener>>()
    private val mDataChangeListeners = HashMap<String, HashMap<String, OnDataChangeListener>>()
    private val mMainHandler = Handler(Looper.getMainLooper())
    private var mClient: WebSocketClient? = null
    private var mInitialised = false

    @Synchronized
    fun init() {
        mInitialised = true
        if (mClient != null || topic.isEmpty()) {
            return
        }
        connect()
    }

    @Synchronized
    fun deInit() {
        mInitialised = false
        mMainHandler.removeCallbacksAndMessages(null)
        mClient?.close()
        mClient = null
        topic = ""
    }

    @Synchronized
    fun setOnDataChangeListener(key: String, owner: String, listener: DataCenter.OnDataCenterUpdatedListener?) {
        mDataChangeListeners[key]?.remove(owner)
        if (listener == null) {
            mDataCenterListeners[key]?.remove(owner)
            return
        }
        mDataCenterListeners.getOrPut(key) { HashMap() }[owner] = listener
    }

    @Synchronized
    fun setOnDataChangeListener(key: String, owner: String, listener: OnDataChangeListener) {
        mDataCenterListeners[key]?.remove(owner)
        mDataChangeListeners.getOrPut(key) { HashMap() }[owner] = listener
    }

    @Synchronized
    fun removeOnDataChangeListener(key: String, owner: String) {
        mDataCenterListeners[key]?.remove(owner)
        mDataChangeListeners[key]?.remove(owner)
    }

    private fun connect() {
        val uri = URI(UIHelper.getResString(R.string.websocket_url) + topic)
        val client = object : WebSocketClient(uri) {
            override fun onOpen(handshakedata: ServerHandshake?) {
                LogUtils.d(TAG, "[WebsocketReceiver] connected to $uri")
            }

            override fun onMessage(message: String?) {
                if (message != null) {
                    mMainHandler.post { dispatch(message) }
                }
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                LogUtils.d(TAG, "[WebsocketReceiver] closed ($code) $reason")
                onConnectionLost(this)
            }

            override fun onError(ex: Exception?) {
                LogUtils.d(TAG, "[WebsocketReceiver] error: ${ex?.message}")
            }
        }
        mClient = client
        client.connect()
    }

    @Synchronized
    private fun onConnectionLost(client: WebSocketClient) {
        if (mClient !== client) {
            return
        }
        mClient = null
        if (mInitialised && topic.isNotEmpty()) {
            mMainHandler.postDelayed({ init() }, RECONNECT_DELAY_MS)
        }
    }

    private fun dispatch(message: String) {
        val key: String
        try {
            val json = JSONObject(message)
            val messageTopic = json.optString("topic", "")
            if (messageTopic.isNotEmpty() && messageTopic != topic) {
                return
            }
            key = json.getString("key")
        } catch (e: JSONException) {
            LogUtils.d(TAG, "[WebsocketReceiver] ignored message: $message")
            return
        }

        val dataCenterListeners: List<DataCenter.OnDataCenterUpdatedListener>
        val dataChangeListeners: List<OnDataChangeListener>
        synchronized(this) {
            dataCenterListeners = mDataCenterListeners[key]?.values?.toList() ?: emptyList()
            dataChangeListeners = mDataChangeListeners[key]?.values?.toList() ?: emptyList()
        }
        for (listener in dataChangeListeners) {
            listener.onDataChanged()
        }
        for (listener in dataCenterListeners) {
            when (key) {
                KEY_MODE_CHANGE -> PanelCenter.getInstace().requestDataUpdate(null, listener)
                KEY_DEVICE_STATUS -> DevicesCenter.getInstace().requestDataUpdate(null, listener)
                else -> listener.onDataUpdatedSuccessful()
            }
        }
    }

    companion object {
        private const val TAG = "climax.4secure"
        private const val RECONNECT_DELAY_MS = 5000L
        const val KEY_MODE_CHANGE = "MODE_CHANGE"
        const val KEY_DEVICE_STATUS = "DEVICE_STATUS"

        private var sInstance: WebsocketReceiver? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): WebsocketReceiver {
            if (sInstance == null) {
                sInstance = WebsocketReceiver()
            }
            return sInstance as WebsocketReceiver
        }
    }
}
