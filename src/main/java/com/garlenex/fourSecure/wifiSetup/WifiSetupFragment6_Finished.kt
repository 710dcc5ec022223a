package com.garlenex.fourSecure.wifiSetup

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.login.LoginActivity

/**
 * Last step of the wizard: the device is set up. OK leaves the wizard the way the QR code result
 * step does: back to a fresh login when the wizard was opened from the login screen of a
 * 4Secure or 4Both app, or in a 4Door app; otherwise the wizard just closes. A camera set up from
 * the camera tab (DH, HV and EZ setups) is announced to the camera list first.
 */
class WifiSetupFragment6_Finished : CommandFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_wifi_setup6, container, false)

        rootView.findViewById<TextView>(R.id.description).text = getString(R.string.v2_wifi_wizard_setup_finished)

        rootView.findViewById<Button>(R.id.ok_button).setOnClickListener {
            val source = (activity as WifiSetupActivity).mSource
            val startLoginFlow = when (AppType.current) {
                AppType._4Secure, AppType._4Both -> source == WifiSetupActivity.ENTER_SOURCE.LOGIN
                AppType._4Door -> true
                else -> false
            }
            if (startLoginFlow) {
                // in login flow, go back to a fresh login activity
                requireActivity().finishAffinity()
                UIHelper.logoutOrQuitCleanUpStaticItems()
                val intent = LoginActivity.newIntent(MyApplication.instance)
                MyApplication.instance.startActivity(intent)
            } else {
                when (GlobalInfo.sWifiSetupType) {
                    // tell the camera list that a camera was added
                    Constants.WIFI_SETUP_ITEM_DH, Constants.WIFI_SETUP_ITEM_HV, Constants.WIFI_SETUP_ITEM_EZ -> requireContext().sendBroadcast(Intent(Constants.DAHUA_ADD_DEVICE))
                }
                finishCurrentActivity()
            }
        }

        return rootView
    }

    companion object {
        fun newInstance(): WifiSetupFragment6_Finished {
            return WifiSetupFragment6_Finished()
        }
    }
}
