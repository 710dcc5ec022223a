/*
 * Declares the screen that hosts TimeZoneFragment, plus two intent builders that say which
 * device's time zone to edit. newIntentFromPanel carries the current zone name, and
 * newIntentFromIPCam carries a camera MAC instead. The fragment reads these extras straight from
 * this activity's intent.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class TimeZoneActivity : SingleFragmentActivity() {
    companion object {
        const val EXTRA_TIME_ZONE_TARGET = "time_zone_target"
        const val EXTRA_TIME_ZONE = "time_zone"
        const val EXTRA_IP_CAM_MAC = "ip_cam_mac"
        /**
         * TimeZoneFragment uses these target codes to pick which save request to send. Any other
         * value, including a missing extra, makes Save send nothing.
         */
        const val TARGET_PANEL = 1
        const val TARGET_IP_CAM = 2
        fun newIntentFromPanel(packageContext: Context, timeZone: String): Intent {
            val intent = Intent(packageContext, TimeZoneActivity::class.java)
            intent.putExtra(EXTRA_TIME_ZONE_TARGET, TARGET_PANEL)
            intent.putExtra(EXTRA_TIME_ZONE, timeZone)
            return intent
        }

        fun newIntentFromIPCam(packageContext: Context, ipCamMac: String): Intent {
            val intent = Intent(packageContext, TimeZoneActivity::class.java)
            intent.putExtra(EXTRA_TIME_ZONE_TARGET, TARGET_IP_CAM)
            intent.putExtra(EXTRA_IP_CAM_MAC, ipCamMac)
            return intent
        }
    }

    override fun createFragment(): Fragment {
        return TimeZoneFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No layout is set here, so the toolbar lookup depends on the view that super.onCreate
        // installs and must come after it.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.v2_hd_timezone)
        setSupportActionBar(toolbar)
    }
}
