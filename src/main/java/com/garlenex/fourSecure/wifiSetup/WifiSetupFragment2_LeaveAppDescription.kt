/*
 * Shows a description screen whose Next button replaces the whole container with a new
 * WifiSetupFragment3_VDPScan, created with doOperation true and tagged with the VDP scan tag. The
 * step indicator is set from the app type and XML version.
 */
package com.garlenex.fourSecure.wifiSetup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.AppType

class WifiSetupFragment2_LeaveAppDescription : CommandFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_wifi_setup2, container, false)

        val mNextButton = view.findViewById<Button>(R.id.next_button)
        mNextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val fragment2 = WifiSetupFragment3_VDPScan.newInstance()
                // Unlike the hidden instance the auto-scan list screen attaches with doOperation
                // false, this instance is created with the flag true.
                fragment2.doOperation = true

                (requireActivity()).supportFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.exit_to_left
                    )
                    .replace(R.id.fragment_container, fragment2, WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_3_VDP_SCAN)
                    .commit()
            }
        })

        val stepdots: CircleIndicator = view.findViewById(R.id.steps_indicator)
        setStepDotsCount(stepdots)

        return view
    }

    /**
     * The table matches the one in WifiSetupFragment2_6_AutoScannedIPCamAPListShown entry for
     * entry. Changing one screen's counts leaves the other's as they are. For example, a
     * non-_4Both app on version 6 gets count 4 and current 0.
     */
    private fun setStepDotsCount(stepdots: CircleIndicator) = when (AppType.current) {
        AppType._4Both -> when (GlobalInfo.sXML_Version) {
            6 -> { stepdots.count = 5; stepdots.current = 1; }
            else -> { stepdots.count = 6; stepdots.current = 1; }
        }
        else -> when (GlobalInfo.sXML_Version) {
            6 -> { stepdots.count = 4; stepdots.current = 0; }
            else -> { stepdots.count = 5; stepdots.current = 0; }
        }
    }

    companion object {
        fun newInstance() = WifiSetupFragment2_LeaveAppDescription()
    }
}
