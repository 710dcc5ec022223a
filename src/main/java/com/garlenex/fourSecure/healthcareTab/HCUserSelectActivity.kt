/*
 * Hosts the user-selection fragment for one healthcare device, found by its area and zone, and
 * names the action bar after that device. newIntent packs the current user, area and zone as
 * extras. onCreate copies them into fields before calling super, because createFragment builds the
 * fragment from those fields. The title is the device's name when it is non-empty, otherwise a
 * readable name for its type. If no device matches, the title is left unchanged.
 */
package com.garlenex.fourSecure.healthcareTab

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.MedicalsCenter

class HCUserSelectActivity : SingleFragmentActivity() {
    /**
     * These defaults last only until onCreate overwrites them from the intent.
     */
    private var mCurrentUser: Int = 0
    private var mDeviceArea: String = ""
    private var mDeviceZone: String = ""
    companion object {
        var EXTRA_CURRENT_USER = "current_user"
        var EXTRA_AREA = "device_area"
        var EXTRA_ZONE = "device_zone"

        fun newIntent(packageContext: Context, current_user: Int, device_area: String, device_zone: String): Intent {
            return Intent(packageContext, HCUserSelectActivity::class.java).apply {
                putExtra(EXTRA_CURRENT_USER, current_user)
                putExtra(EXTRA_AREA, device_area)
                putExtra(EXTRA_ZONE, device_zone)
            }
        }
    }

    override fun createFragment(): Fragment {
        return HCUserSelectFragment.newInstance(mCurrentUser, mDeviceArea, mDeviceZone)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read extras before super.onCreate, which creates the fragment from them
        mCurrentUser = intent.getIntExtra(EXTRA_CURRENT_USER, 0)
        // A missing area or zone extra becomes an empty string rather than null.
        mDeviceArea = intent.getStringExtra(EXTRA_AREA) ?: ""
        mDeviceZone = intent.getStringExtra(EXTRA_ZONE) ?: ""

        super.onCreate(savedInstanceState)

        // When the activity has no action bar, the device lookup is skipped entirely.
        if(supportActionBar != null) {
            val medical = MedicalsCenter.getInstace().getMedicalByAreaZone(mDeviceArea, mDeviceZone)

            medical?.let {
                // A null or empty name falls through to the type-based title.
                if(it.name != null && it.name!!.isNotEmpty()) {
                    supportActionBar!!.setTitle(it.name)
                } else {
                    val typeStr = UIHelper.mapTypeToReadableTypeNameByType(it.type)
                    supportActionBar!!.setTitle(typeStr)
                }

            }
        }
    }
}
