/*
 * Opens the healthcare detail screen for one device, named by an area string and a zone string
 * taken from the launching intent that newIntent builds. onCreate stores both values, and
 * createFragment passes them to HCDeviceDetailFragment. The action bar title then comes from the
 * device DevicesCenter finds for that area and zone.
 */
package com.garlenex.fourSecure.healthcareTab

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter

class HCDeviceDetailActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return HCDeviceDetailFragment.newInstance(mDeviceArea, mDeviceZone)
    }

    private var mDeviceZone = ""
    private var mDeviceArea = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        // A missing extra becomes an empty string, so the lookup and the fragment never get null.
        mDeviceArea = intent.getStringExtra(EXTRA_DEVICE_AREA) ?: ""
        mDeviceZone = intent.getStringExtra(EXTRA_DEVICE_ZONE) ?: ""
        // The fields are filled before super.onCreate, so createFragment has the area and zone
        // even if it is called from inside super.onCreate.
        super.onCreate(savedInstanceState)
        if (supportActionBar != null) {
            // Title choice: a device with a non-empty name shows that name. A device with a null
            // or empty name shows its type's readable name. No matching device shows the generic
            // healthcare title.
            val device = DevicesCenter.getInstace().getDeviceByAreaZone(mDeviceArea, mDeviceZone)
            if (device != null) {
                if (!device.name.isNullOrEmpty()) supportActionBar!!.title = device.name
                else supportActionBar!!.title = UIHelper.mapTypeToReadableTypeNameByType(device.type)
            }
            else
                supportActionBar!!.setTitle(R.string.v2_hd_healthcare)
        }

    }

    companion object {
        var EXTRA_DEVICE_AREA = "device_araa"
        var EXTRA_DEVICE_ZONE = "device_zone"
        /**
         * Create intent to this activity
         * @param packageContext context for creating the intent
         * @param deviceArea device area
         * @param deviceZone device zone
         * @return an intent
         */
        fun newIntent(packageContext : Context, deviceArea : String, deviceZone : String) : Intent
        {
            val intent = Intent(packageContext, HCDeviceDetailActivity::class.java)
            intent.putExtra(EXTRA_DEVICE_AREA,deviceArea)
            intent.putExtra(EXTRA_DEVICE_ZONE,deviceZone)
            return intent
        }

    }
}
