/*
 * Runs the wizard step that joins the phone to the device's own Wi-Fi access point and then asks
 * the device for the Wi-Fi networks it can see. If an auto-scanned AP was passed in, onResume
 * saves a fresh open config for that SSID, and a one-second timer polls until the phone is on it
 * with a connected network. Otherwise, when doOperation is true, it goes straight to the survey
 * request. The survey request goes through a tagged Volley client, and failed requests are retried
 * on a main-thread handler up to a limit before a retry/cancel dialog appears. onPause drops
 * tagged requests, pending retries and timers, so each resume starts the step over.
 */
package com.garlenex.fourSecure.wifiSetup

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VDPCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter

import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WifiSetupFragment3_VDPScan : CommandFragment() {
    /**
     * When set before the fragment resumes, the phone first joins this AP and only then asks for
     * the survey list.
     */
    private var mAutoScannedWifiAP: WifiAP? = null
    /**
     * Only read when no auto-scanned AP is set: false makes onResume send no request at all.
     */
    private var mDoOperation = true
    private var mWaitingCursor: ImageView? = null
    /**
     * An empty value keeps the description text that the layout already has.
     */
    private var mDescription: String = ""

    /**
     * Holds the polling timer for the phone's reconnection; it is set back to null whenever it is
     * cancelled, so a later call never cancels a stale timer twice.
     */
    var mWaitForPhoneReconnectionTimer: Timer? = null
    private var mWaitForPhoneWifiFunctionalTimer: Timer? = null


    /**
     * Number of one-second polls before giving up, so the phone has about 20 seconds to join the
     * AP.
     */
    private val PHONE_CONNECTION_AVAIBLE_WAIT_TIMES = 20
    /**
     * Counted down by each timer tick and reset to the full count on every call to
     * connectPhoneWifiToVDP_AP.
     */
    var mPhoneReconnectionWaitTimes = PHONE_CONNECTION_AVAIBLE_WAIT_TIMES

    /**
     * Two retries after the first attempt, so at most three survey requests go out before the
     * failure dialog.
     */
    private val GET_WIFI_SCANNED_RESULT_RETRY_LIMIT = 2
    private val GET_WIFI_SCANNED_RESULT_DELAY_TIME = 5000L
    /**
     * Counts the retries scheduled so far; it is cleared only when the limit is reached.
     */
    private var mRetryCount = 0
    private val mRetryHandler = Handler(Looper.getMainLooper())
    private lateinit var mVolleyClient: VolleyClient
    private val HTTP_POST_RETRY_TIMES = 1

    var doOperation: Boolean
        get() = mDoOperation
        set(`do`) { this.mDoOperation = `do` }

    fun setmAutoScannedWifiAP(ap: WifiAP) {
        this.mAutoScannedWifiAP = ap
    }

    var description: String
        get() = mDescription
        set(description) { this.mDescription = description }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Every request queued through this client gets a 15 s timeout, one Volley-level retry and
        // no caching. With multiplier 1 the retry's timeout doubles to 30 s, so one failed request
        // can take about 45 s to reach the error listener.
        mVolleyClient = object : VolleyClient(context) {
            override fun <T> addToRequestQueue(req: Request<T>) {
                req.setRetryPolicy(
                    DefaultRetryPolicy(
                        15000,
                        HTTP_POST_RETRY_TIMES,
                        1f
                    )
                )
                req.setShouldCache(false)
                // The fragment tag lets onPause cancel everything this fragment queued with one
                // call.
                req.setTag(mTagString)

                requestQueue.add(req)
            }
        }

        // Inflate the layout for this fragment
        val view: View =
            inflater.inflate(R.layout.fragment_wifi_setup3, container, false)

        mWaitingCursor = view.findViewById(R.id.app_image_view)
        val tvDescription = view.findViewById<TextView>(R.id.description)
        if (mDescription != "") tvDescription.text = mDescription

        return view
    }

    override fun onResume() {
        super.onResume()

        UIHelper.startAnimation(mWaitingCursor)

        // invalidate the cached IP cameras
        DevicesCenter.getInstace().invalidateIPCams()

        // An auto-scanned AP takes priority. The survey request is then sent from the timer once
        // the phone is connected, not from here.
        if (mAutoScannedWifiAP != null) connectPhoneWifiToVDP_AP()
        else if (mDoOperation) doGetWifiScannedResult()
    }

    override fun onPause() {
        super.onPause()

        // Cancel all requests at this stage.
        mVolleyClient.cancelAllRequests(mTagString)
        mRetryHandler.removeCallbacksAndMessages(null)
        if (mWaitForPhoneReconnectionTimer != null) {
            mWaitForPhoneReconnectionTimer!!.cancel()
            mWaitForPhoneReconnectionTimer = null
        }

        if (mWaitForPhoneWifiFunctionalTimer != null) {
            mWaitForPhoneWifiFunctionalTimer!!.cancel()
            mWaitForPhoneWifiFunctionalTimer = null
        }
    }

    /**
     * Pointing the phone at the AP is asynchronous, so this method only starts it and then polls
     * for the result. The dialog's retry button calls this method again, which resets the counter
     * and replaces any running timer.
     */
    internal fun connectPhoneWifiToVDP_AP() {
        if (mAutoScannedWifiAP != null) {
            // auto scan VDP AP
            mPhoneReconnectionWaitTimes = PHONE_CONNECTION_AVAIBLE_WAIT_TIMES

            val filter = IntentFilter()
            filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)

            val ssid = mAutoScannedWifiAP!!.ssid as String
            setVDPAp(ssid)

            // Cancelling here stops a second timer from running alongside the first when retry is
            // pressed.
            if (mWaitForPhoneReconnectionTimer != null) {
                mWaitForPhoneReconnectionTimer!!.cancel()
                mWaitForPhoneReconnectionTimer = null
            }

            // poll once a second until the phone is connected to the VDP AP or the wait times run out
            mWaitForPhoneReconnectionTimer = Timer()
            mWaitForPhoneReconnectionTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    // Example: the first tick at time 0 leaves 19; the twentieth tick, about 19 s
                    // later, brings it to 0 and ends the wait if the phone is still not connected.
                    mPhoneReconnectionWaitTimes--
                    val wifiManager = requireActivity().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    val wi = wifiManager.connectionInfo
                    LogUtils.d("climax.4secure",
                        "[WifiSetupFragment3_VDPScan][mWaitForPhoneReconnectionTimer] check WifiInfo, ssid = " + wi.ssid
                    )

                    // WifiInfo reports the SSID wrapped in double quotes, for example "\"VDP\"",
                    // so the quotes are stripped before comparing with the plain SSID. All three
                    // checks must pass, so merely associating without a working network is not
                    // enough.
                    if (wi.ssid.replace("\"", "") == mAutoScannedWifiAP!!.ssid
                        && wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED
                        && isNetworkAvailable()
                    ) {
                        // the phone is now connected to the VDP AP
                        mWaitForPhoneReconnectionTimer?.cancel()
                        mWaitForPhoneReconnectionTimer = null

                        LogUtils.d("climax.4secure",
                            "[WifiSetupFragment3_VDPScan][connectPhoneWifiToVDP_AP] wait for 15 secs to actually  new wifi connection functional " + wi.ssid
                        )

                        // The survey request is sent directly from the timer thread once the
                        // connection is confirmed.
                        doGetWifiScannedResult()
                        return
                    }

                    // Only reached on ticks where the phone is not yet connected, so a connection
                    // on the last tick still wins.
                    if (mPhoneReconnectionWaitTimes <= 0) {
                        if (mWaitForPhoneReconnectionTimer != null) {
                            mWaitForPhoneReconnectionTimer!!.cancel()
                            mWaitForPhoneReconnectionTimer = null
                        }

                        // The timer runs off the UI thread, so the dialog is posted to the UI
                        // thread, and only while the fragment still has an activity.
                        if (activity != null) {
                            requireActivity().runOnUiThread {
                                val errorText = getString(
                                        R.string.v2_wifi_wizard_device_connect_to_wifi_error)
                                DialogUtils.showCommonDialog(
                                    context, null, getString(R.string.v2_retry),
                                    getString(R.string.v2_cancel), errorText,
                                    { connectPhoneWifiToVDP_AP() },
                                    {
                                        // Cancel goes back to the description step with the
                                        // backward animation. Replacing this fragment triggers
                                        // onPause, which clears the timers and requests.
                                        requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(
                                            R.anim.enter_from_left, R.anim.exit_to_right).replace(
                                            R.id.fragment_container,
                                            WifiSetupFragment2_LeaveAppDescription.newInstance(),
                                            WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION
                                        ).commit()
                                    })
                            }
                        }
                    }
                }
            }, 0, 1000)
        }
    }

    /**
     * Checks whatever network is currently active, not the AP in particular; the caller pairs it
     * with the SSID check.
     */
    internal fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            (MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE)) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Removes any saved config with the same SSID, then adds an open config and makes it the only
     * enabled network so the phone switches to it.
     */
    private fun setVDPAp(ssid: String) {
        // Configure an access point.
        val wifiManager = requireActivity().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        var oldWifiAp: WifiConfiguration? = null
        run {
            // A null list from WifiManager is treated as no saved networks.
            val networks = wifiManager.configuredNetworks ?: emptyList<WifiConfiguration>()
            for (i in networks.indices) {
                val network = networks[i]
                // Saved configs store the SSID in double quotes, so the plain SSID is quoted
                // before comparing; only the first match is removed.
                if (network.SSID != null && network.SSID == "\"" + ssid + "\"") {
                    oldWifiAp = network
                    break
                }
            }
        }

        if (oldWifiAp != null) {
            //if found duplicated ap old one, remove it
            wifiManager.disableNetwork(oldWifiAp!!.networkId)
            wifiManager.disconnect()
            wifiManager.removeNetwork(oldWifiAp!!.networkId)
            wifiManager.saveConfiguration()
        }

        val wifiConfig = WifiConfiguration()
        wifiConfig.SSID = "\"" + ssid + "\""
        // The config is added as disabled; enableNetwork below is what turns it on.
        wifiConfig.status = WifiConfiguration.Status.DISABLED
        wifiConfig.priority = 100

        // Key management NONE marks the network as open, so no passphrase is set anywhere in this
        // config.
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE) //for NETWORK_TYPE_OPEN
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
        wifiConfig.allowedAuthAlgorithms.clear()
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)

        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
        wifiConfig.allowedAuthAlgorithms.clear()
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)

        // addNetwork returns -1 on failure, and in that case the phone's current connection is
        // left alone.
        val networkId = wifiManager.addNetwork(wifiConfig)
        wifiManager.saveConfiguration()
        if (networkId != -1) {
            wifiManager.disconnect()
            // The true argument disables all other saved networks, so reconnect can only join this
            // AP.
            wifiManager.enableNetwork(networkId, true)
            wifiManager.reconnect()
        }
    }

        /**
         * Asks the device through the VDP command prefix for its site-survey list, with an empty
         * JSON body. It runs after the phone joins the AP, from onResume, from a scheduled retry
         * or from the failure dialog.
         */
        internal fun doGetWifiScannedResult() {
            val param = JSONObject()
            val volleyRequest = Command.makeCommandRequest(WifiSetupActivity.vdpCommandPrefix, VDPCommands.ACTION_WLSITESURVEYLIST, null, param,
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        LogUtils.d("climax.4secure", "Command response: $response")
                        // Stays null on every failure path, so the next step is shown only when a
                        // list was actually parsed.
                        var wfList: JSONArray? = null
                        try {
                            // Only result 1 carries the "aps" list. Any other result schedules a
                            // retry, as does a reply missing the "result" field or the "aps" array.
                            if (response.getInt("result") == 1)
                                try {
                                    wfList = response.getJSONArray("aps")
                                } catch (e: JSONException) {
                                    Helper.logExecptionStackTrace(e)
                                    retryGetWifiScannedResult()
                                }
                            else {
                                retryGetWifiScannedResult()
                            }
                        } catch (e: JSONException) {
                            Helper.logExecptionStackTrace(e)
                            retryGetWifiScannedResult()
                        }

                        if (wfList != null) {
                            val fragment = WifiSetupFragment4_ScannedListShown.newInstance()
                            // The list is handed over before the transaction, so the next fragment
                            // has it when it is created.
                            fragment.setsWifiList(wfList)
                            requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(
                                R.anim.enter_from_right, R.anim.exit_to_left).replace(
                                R.id.fragment_container,
                                fragment,
                                WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_4_SCANNED_LIST_SHOWN
                            ).commit()
                        }
                        // Runs after every response, so the waiting animation stops even when a
                        // retry has just been scheduled.
                        UIHelper.stopAnimation(mWaitingCursor)
                    }
                }, object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        // Network errors and timeouts, after Volley's own retry, go through the
                        // same retry path as bad replies.
                        retryGetWifiScannedResult()
                    }
                })
            // add the request object to the queue to be executed
            mVolleyClient.addToRequestQueue(volleyRequest)
        }


        /**
         * Example: the first failure schedules a retry with count 0 → 1, the second failure
         * schedules another with 1 → 2, and the third failure sees 2, which is not below the
         * limit, so the dialog appears about 10 s of delay later.
         */
        private fun retryGetWifiScannedResult() {
            if (mRetryCount < GET_WIFI_SCANNED_RESULT_RETRY_LIMIT) {
                // The retry handler uses the main looper, so the retry runs on the main thread.
                // Pending retries are dropped in onPause and onResume starts the step again.
                mRetryHandler.postDelayed({
                    mRetryCount++
                    doGetWifiScannedResult()
                    LogUtils.d("climax.4secure", "[WifiSetupFragment3_VDPScan] Retry counts = $mRetryCount")
                }, GET_WIFI_SCANNED_RESULT_DELAY_TIME)

            } else {
                // Clearing the count here gives the dialog's retry button the full set of retries
                // again.
                mRetryCount = 0
                failToGetWifiScannedResult()
            }
        }

        /**
         * Retry restarts only the survey request and keeps the current Wi-Fi connection. Cancel
         * goes back to the description step, as the reconnection timeout does.
         */
        private fun failToGetWifiScannedResult() {
            DialogUtils.showCommonDialog(context, null, getString(R.string.v2_retry), getString(R.string.v2_cancel),
                getString(R.string.v2_wifi_wizard_device_connect_to_wifi_error),
                { doGetWifiScannedResult() },
                {
                    requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(
                        R.anim.enter_from_left, R.anim.exit_to_right).replace(
                        R.id.fragment_container,
                        WifiSetupFragment2_LeaveAppDescription.newInstance(),
                        WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION
                    ).commit()
                })
        }

    companion object {
        /**
         * Callers set the AP, doOperation or description on the returned instance before it is
         * shown, because onCreateView and onResume read them.
         */
        fun newInstance(): WifiSetupFragment3_VDPScan {
            return WifiSetupFragment3_VDPScan()
        }
    }
}
