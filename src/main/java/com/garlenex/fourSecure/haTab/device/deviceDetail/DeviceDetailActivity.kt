package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

/**
 * Hosts DeviceDetailFragment for one device; opened by a tap on a device row
 * (DeviceListAdapterDelegate).
 */
class DeviceDetailActivity : SingleFragmentActivity() {

    private var mDeviceID: String = ""

    override fun createFragment(): Fragment {
        return DeviceDetailFragment.newInstance(mDeviceID)
    }

    companion object {
        const val EXTRA_DEVICE_ID = "device_id"

        fun newIntent(packageContext: Context, deviceID: String): Intent {
            val intent = Intent(packageContext, DeviceDetailActivity::class.java)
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
