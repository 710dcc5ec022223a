/*
 * Shows a ThermostatBindingFragment for one device id. newIntent stores the id under
 * EXTRA_DEVICE_ID, and onCreate copies it into mDeviceID before the base onCreate, so
 * createFragment hands that id to the fragment.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class ThermostatBindingActivity : SingleFragmentActivity() {

    /**
     * Empty until onCreate reads the intent, and stays empty if the extra is absent.
     */
    private var mDeviceID: String = ""
    override fun createFragment(): Fragment {
        return ThermostatBindingFragment.newInstance(mDeviceID)
    }

    companion object {
        /**
         * Being a var, reassigning it changes the key for both newIntent and onCreate.
         */
        var EXTRA_DEVICE_ID = "device_id"

        fun newIntent(packageContext: Context, deviceID: String): Intent {
            var intent = Intent(packageContext, ThermostatBindingActivity::class.java)
            intent.putExtra(EXTRA_DEVICE_ID, deviceID)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The device id must be read before the base class creates the fragment
        mDeviceID = intent.getStringExtra(EXTRA_DEVICE_ID) ?: ""
        super.onCreate(savedInstanceState)

        supportActionBar?.run {
            setTitle(R.string.v2_hd_automation_device)
        }

        hideToolbarLogo(true)

    }
}
