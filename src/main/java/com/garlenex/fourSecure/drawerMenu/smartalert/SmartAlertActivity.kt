/*
 * Opens the smart alert screen, hosting the fragment from createFragment and titling the toolbar
 * in onCreate. The companion also holds a tag string for the geofence select fragment.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class SmartAlertActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return SmartAlertFragment.newInstance()
    }

    companion object {
        /**
         * Taken from the class's simple name at run time rather than written out, so it follows a
         * rename of the class.
         */
        val TAG_GEOFENCE_SELECT_FRAGMENT: String = GeofenceSelectFragment::class.java.simpleName

        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, SmartAlertActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.v2_hd_smart_alert)
        setSupportActionBar(toolbar)
    }
}
