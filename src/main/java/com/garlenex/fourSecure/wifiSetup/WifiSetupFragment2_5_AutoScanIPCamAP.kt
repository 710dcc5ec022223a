/*
 * Looks for nearby device access points by Wi‑Fi scanning. onResume starts the waiting animation
 * and autoScan. autoScan resets a countdown of five, turns Wi‑Fi on, registers the scan‑results
 * receiver once, and starts a Timer that requests a scan at once and then every 30 s. Each results
 * broadcast decrements the countdown and keeps the SSIDs with one of six prefixes. The first
 * non‑empty match list goes to WifiSetupFragment2_6_AutoScannedIPCamAPListShown. If the countdown
 * runs out first, a dialog offers a fresh scan or the manual path. onPause cancels the timer and
 * unregisters the receiver.
 */
package com.garlenex.fourSecure.wifiSetup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import java.util.Timer
import java.util.TimerTask

class WifiSetupFragment2_5_AutoScanIPCamAP : CommandFragment() {
    var mainWifi: WifiManager? = null
    private var mReceiver: BroadcastReceiver? = null
    private var mWaitingCursor: ImageView? = null
    /**
     * Guards registerReceiver, because autoScan can be called again from the dialog while the
     * receiver is still registered.
     */
    private var mReceiverRegistered = false
    private val AUTO_SCAM_TIMES = 5
    /**
     * Counts the broadcasts still allowed before giving up. With a 30 s period the fifth requested
     * scan is issued about two minutes in.
     */
    var mScannedTimes: Int = AUTO_SCAM_TIMES
    var mScannedResults: MutableList<ScanResult>? = ArrayList()
    var mScanTimer: Timer? = null

    companion object {
        fun newInstance(): WifiSetupFragment2_5_AutoScanIPCamAP {
            val fragment = WifiSetupFragment2_5_AutoScanIPCamAP()
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.fragment_wifi_setup3, container, false)

        mWaitingCursor = rootView.findViewById<View>(R.id.app_image_view) as ImageView
        mReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // mainWifi is assigned in autoScan before the receiver is registered, so it is set
                // by the time a broadcast arrives.
                mScannedResults = mainWifi!!.scanResults
                // Every results broadcast counts, including those from scans this fragment did not
                // request, so the countdown can end sooner than five timer ticks.
                mScannedTimes -= 1
                val foundResults: MutableList<ScanResult> = ArrayList<ScanResult>()

                LogUtils.d(
                    "climax.4secure",
                    "[WifiSetupFragment2_5_AutoScanIPCamAP] [autoScan] scan times remains: " + mScannedTimes
                )
                if (mScannedResults != null) {
                    for (scanResult in mScannedResults!!) {
                        LogUtils.d(
                            "climax.4secure",
                            "[WifiSetupFragment2_5_AutoScanIPCamAP] [autoScan] found: " + scanResult.SSID
                        )

                        when {
                            scanResult.SSID.startsWith("VDP_") -> {
                                foundResults.add(scanResult)
                            }
                            scanResult.SSID.startsWith("1818_") -> {
                                foundResults.add(scanResult)
                            }
                            scanResult.SSID.startsWith("1818EX_") -> {
                                foundResults.add(scanResult)
                            }
                            scanResult.SSID.startsWith("Z1_") -> {
                                foundResults.add(scanResult)
                            }
                            scanResult.SSID.startsWith("Gateway_") -> {
                                foundResults.add(scanResult)
                            }
                            scanResult.SSID.startsWith("VCP_") -> {
                                foundResults.add(scanResult)
                            }
                        }
                    }
                    // The return skips the countdown check, so no dialog appears. The replace
                    // pauses this fragment, and onPause then stops the timer and the receiver.
                    if (foundResults.size > 0) {
                        val nextFragment = WifiSetupFragment2_6_AutoScannedIPCamAPListShown.newInstance()
                        nextFragment.setsScanResultList(foundResults)
                        requireActivity().supportFragmentManager
                            .beginTransaction()
                            .setCustomAnimations(
                                R.anim.enter_from_right,
                                R.anim.exit_to_left
                            )
                            .replace(
                                R.id.fragment_container,
                                nextFragment,
                                WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_6_AUTO_SCAN_IP_CAM_AP_LIST_SHOWN
                            )
                            .commit()
                        return
                    }
                }
                // Uses <= because broadcasts that arrive after zero keep decrementing the counter.
                if (mScannedTimes <= 0) {
                    if (mScanTimer != null) {
                        mScanTimer!!.cancel()
                        mScanTimer = null
                    }
                    // The dialog is shown only while the fragment is attached and mDialogs is
                    // empty.
                    if (activity != null && mDialogs.isEmpty()) {
                        requireActivity().runOnUiThread(object : Runnable {
                            override fun run() {
                                DialogUtils.showCommonDialog(
                                    requireContext(), null,
                                    getString(R.string.v2_refresh), getString(R.string.v2_wifi_wizard_manually_connect),
                                    getString(R.string.v2_wifi_wizard_auto_scan_error),
                                    { autoScan() },
                                    {
                                        // Manual connect goes back to the leave‑app description,
                                        // with left/right animations for backward navigation.
                                        requireActivity().supportFragmentManager
                                            .beginTransaction()
                                            .setCustomAnimations(
                                                R.anim.enter_from_left,
                                                R.anim.exit_to_right
                                            )
                                            .replace(
                                                R.id.fragment_container,
                                                WifiSetupFragment2_LeaveAppDescription.newInstance(),
                                                WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION
                                            )
                                            .commit()
                                    }
                                )
                            }
                        })
                    }
                }
            }
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        UIHelper.startAnimation(mWaitingCursor)

        autoScan()
    }

    override fun onPause() {
        super.onPause()
        if (mScanTimer != null) {
            mScanTimer!!.cancel()
            mScanTimer = null
        }
        // This pairs with the registration that autoScan makes on every onResume. The flag is
        // cleared so the next autoScan registers again.
        requireActivity().unregisterReceiver(mReceiver)
        mReceiverRegistered = false
    }

    fun autoScan() {
        mScannedTimes = AUTO_SCAM_TIMES
        // Looked up on the application context.
        mainWifi = requireActivity().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Scans need Wi‑Fi on, so Wi‑Fi is switched on here when it is off.
        if (false == mainWifi!!.isWifiEnabled) {
            mainWifi!!.isWifiEnabled = true
        }
        if (!mReceiverRegistered) {
            requireActivity().registerReceiver(mReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            mReceiverRegistered = true
        }
        // Cancelling the old timer first means that only one timer is running after repeated
        // autoScan calls.
        if (mScanTimer != null) {
            mScanTimer!!.cancel()
            mScanTimer = null
        }
        mScanTimer = Timer()
        // A delay of 0 and a period of 30000 ms request the first scan at once. Requests then
        // follow every 30 s on the Timer's background thread.
        mScanTimer!!.schedule(object : TimerTask() {
            override fun run() {
                mainWifi!!.startScan()
            }
        }, 0, 30000L)
    }
}
