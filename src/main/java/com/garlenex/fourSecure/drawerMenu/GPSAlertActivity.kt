/*
 * Opens a single-fragment screen for the GPS alert page. newIntent stores an auth token and a URL
 * as string extras, and the fragment made by createFragment reads them back from this activity's
 * intent.
 */
package com.garlenex.fourSecure.drawerMenu

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class GPSAlertActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return GPSAlertfragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The toolbar is installed as the action bar and then hideToolbar(true) is called, so the
        // page gets the screen without a visible bar.
        hideToolbar(true)
    }

    companion object {
        /**
         * These keys are shared with GPSAlertfragment, which reads the token and URL back from the
         * intent with the same constants.
         */
        val MY_GPS_ALERT_TOKEN = "my_gps_alert_token"
        val MY_GPS_ALERT_URL = "my_gps_alert_url"
        fun newIntent(packageContext: Context?, token: String, url: String): Intent {
            val intent = Intent(packageContext, GPSAlertActivity::class.java)
            intent.putExtra(MY_GPS_ALERT_TOKEN, token)
            intent.putExtra(MY_GPS_ALERT_URL, url)
            return intent
        }
    }
}
