/*
 * Lets the user choose between two setup routes, each of which swaps in a new fragment. The QR
 * code button goes through UIHelper.replaceFragmentWithAnimationNext to
 * WifiSetupFragment3_QRcodeGenerate. The manual button builds the transaction itself and replaces
 * the container with WifiSetupFragment2_5_AutoScanIPCamAP.
 */
package com.garlenex.fourSecure.wifiSetup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.UIHelper

class WifiSetupFragment2_SelectRouteToSetup : CommandFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_wifi_setup2_select, container, false)

        val qrcode_button = view.findViewById<Button>(R.id.qrcode_button)
        qrcode_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The host activity must be a SingleFragmentActivity. If it is not, or the
                // fragment is detached, the cast throws.
                UIHelper.replaceFragmentWithAnimationNext(
                    activity as SingleFragmentActivity,
                    WifiSetupFragment3_QRcodeGenerate.newInstance(),
                    WifiSetupActivity.TAG_WIFISETUPFRAGMENT3_QRCODEGENERATE
                )
            }
        })

        val manual_button = view.findViewById<Button>(R.id.manual_button)
        manual_button.setOnClickListener(object : View.OnClickListener {
            // Uses the same enter and exit animations as the other wizard steps. The new fragment
            // is tagged with the auto-scan tag so it can be found by that name.
            override fun onClick(p0: View?) {
                (requireActivity()).supportFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.exit_to_left
                    )
                    .replace(
                        R.id.fragment_container,
                        WifiSetupFragment2_5_AutoScanIPCamAP.newInstance(),
                        WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_5_AUTO_SCAN_IP_CAM_AP
                    )
                    .commit()
            }
        })

        return view
    }

    /**
     * Takes no arguments; the screen needs no data from the previous step.
     */
    companion object {
        fun newInstance() = WifiSetupFragment2_SelectRouteToSetup()
    }
}
