/*
 * Opens the geofencing screen: the base activity hosts the fragment from createFragment, and
 * onCreate titles the toolbar with the geofencing string and sets it as the action bar.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class GeoFencingActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return GeoFencingFragment.newInstance()
    }

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, GeoFencingActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs the layout set in super.onCreate to include R.id.toolbar.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.v2_setting_geofencing)
        setSupportActionBar(toolbar)
    }
}
