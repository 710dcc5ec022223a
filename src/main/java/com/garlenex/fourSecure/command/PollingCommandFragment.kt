/*
 * Runs each poll on its own daemon Timer, but every tick hops to the main thread through
 * mMainHandler before it touches fragment state or sends a request. mPollingTimers maps a poll
 * name to its one live timer, and each tick first checks that it still belongs to the timer stored
 * under its name. The listener field is read at tick time, so it can be set or replaced after
 * polling starts. Subclasses call the public start methods once their listeners are ready.
 */
package com.garlenex.fourSecure.command

import android.os.Handler
import android.os.Looper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.EventUnreadCenter
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.models.MedicalsCenter
import com.garlenex.fourSecure.models.PanelOnlineCenter
import com.garlenex.fourSecure.models.PanelStatusCenter
import com.garlenex.fourSecure.models.RoomsCenter
import com.garlenex.fourSecure.models.ScenesCenter
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

/**
 * A CommandFragment that keeps data centers fresh: each startPolling…Periodically asks its center
 * for new data every PERIOD_IN_MILLISECS (the caller makes the first request itself), and the
 * center reports to the matching listener field. A poll is skipped while the fragment is not resumed or its listener is null.
 * Calling a start again restarts that poll; all polls stop when the view or fragment is destroyed.
 */
open class PollingCommandFragment : CommandFragment() {

    /**
     * Used as both the first delay and the interval: the first timed request goes out about 5000
     * ms after a start, then one every 5000 ms.
     */
    protected val PERIOD_IN_MILLISECS: Long = 5000L

    var mDevicesCenterListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mScenesCenterListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mGroupsCenterListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mRoomsCenterListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mRulesCenterListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mPanelStatusListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mPanelGSMListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mPanelOnlineListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mEventUreadOnlineListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mMedicalsCenterListener: DataCenter.OnDataCenterUpdatedListener? = null

    /**
     * Each key maps to the only timer whose ticks may still send requests; a stopped or replaced
     * timer has no entry under its key.
     */
    private val mPollingTimers = HashMap<String, Timer>()
    private val mMainHandler = Handler(Looper.getMainLooper())

    fun startPollingDevicesCenterPeriodically(params: JSONObject?) {
        // The lambda reads the field on each tick, so assigning mDevicesCenterListener later takes
        // effect without restarting the poll.
        startPolling("devices", { mDevicesCenterListener }) {
            DevicesCenter.getInstace().requestDataUpdate(params, this, it, false)
        }
    }

    fun startPollingScenesCenterPeriodically(params: JSONObject?) {
        startPolling("scenes", { mScenesCenterListener }) {
            ScenesCenter.getInstace().requestDataUpdate(params, this, it, false)
        }
    }

    fun startPollingRoomsCenterPeriodically(params: JSONObject?) {
        startPolling("rooms", { mRoomsCenterListener }) {
            RoomsCenter.getInstace().requestDataUpdate(params, this, it, false)
        }
    }

    fun startPollingGroupsCenterPeriodically(params: JSONObject?) {
        startPolling("groups", { mGroupsCenterListener }) {
            GroupsCenter.getInstace().requestDataUpdate(params, this, it, false)
        }
    }

    /**
     * Polls the panel status (GSM level) for mPanelGSMListener.
     */
    fun startPollingPanelStatusCenterPeriodically(params: JSONObject?) {
        startPolling("panelStatus", { mPanelGSMListener }) {
            PanelStatusCenter.getInstace().requestDataUpdate(params, this, it, false)
        }
    }

    fun startPollingPanelOnlineCenterPeriodically(params: JSONObject?) {
        startPolling("panelOnline", { mPanelOnlineListener }) {
            PanelOnlineCenter.getInstace().requestDataUpdate(params, this, it, false)
        }
    }

    fun startPollingEventUnreadCenterPeriodically(params: JSONObject?) {
        startPolling("eventUnread", { mEventUreadOnlineListener }) {
            EventUnreadCenter.getInstace().requestDataUpdate(params, this, it, false)
        }
    }

    /** Polls the medical devices' last records for mMedicalsCenterListener. */
    fun startPollingMedicalsCenterPeriodically(params: JSONObject?) {
        startPolling("medicals", { mMedicalsCenterListener }) {
            MedicalsCenter.getInstace().requestDataUpdate(params, this, it, false)
        }
    }

    /**
     * Only the event-unread poll can be stopped on its own; the others run until restarted or
     * until the view or fragment is destroyed.
     */
    fun stopPollingEventUnreadCenterPeriodically() {
        stopPolling("eventUnread")
    }

    private fun startPolling(key: String,
                             listener: () -> DataCenter.OnDataCenterUpdatedListener?,
                             request: (DataCenter.OnDataCenterUpdatedListener) -> Unit) {
        // Stopping first keeps at most one timer per key, so calling a start twice does not double
        // the request rate.
        stopPolling(key)
        // A daemon thread named after the poll and the subclass, e.g. "poll-devices-" followed by
        // the fragment's class name, so it does not keep the process alive by itself.
        val timer = Timer("poll-$key-${javaClass.simpleName}", true)
        mPollingTimers[key] = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Requests are sent from the main thread, where the fragment state is read.
                mMainHandler.post {
                    // Cancelling a Timer does not remove runnables already posted to the main
                    // thread, so a tick from a replaced or stopped timer finds a different timer
                    // or none under its key and returns; e.g. after a restart, the old timer's
                    // queued post sees the new timer and does nothing.
                    if (mPollingTimers[key] !== timer || !isResumed) return@post
                    // A null listener means nothing is sent on this tick; the timer keeps running.
                    listener()?.let { request(it) }
                }
            }
        }, PERIOD_IN_MILLISECS, PERIOD_IN_MILLISECS)
    }

    private fun stopPolling(key: String) {
        // remove returns null when no poll runs under that key, so stopping an idle poll does
        // nothing.
        mPollingTimers.remove(key)?.cancel()
    }

    private fun stopAllPolling() {
        for (timer in mPollingTimers.values) {
            timer.cancel()
        }
        // Emptying the map also makes ticks already posted to the main thread return on the
        // identity check.
        mPollingTimers.clear()
    }

    /**
     * Stops polls when the view goes away while the fragment lives on; anything started afterwards
     * is still stopped in onDestroy.
     */
    override fun onDestroyView() {
        stopAllPolling()
        super.onDestroyView()
    }

    override fun onDestroy() {
        stopAllPolling()
        super.onDestroy()
    }
}
