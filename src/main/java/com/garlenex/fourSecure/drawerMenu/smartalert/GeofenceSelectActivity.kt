/*
 * Hosts the geofence selection fragment under the geofencing title and keeps a reference to it
 * from createFragment. Activity results with the fragment's REQUEST_LOCATION code go straight to
 * that fragment, and every other code goes to the default handling.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class GeofenceSelectActivity : SingleFragmentActivity() {

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, GeofenceSelectActivity::class.java)
        }
        const val TAG_GEOFENCESELECT_ENTER = "geo_fence_fragment_enter"
        const val TAG_GEOFENCESELECT_EXIT = "geo_fence_fragment_exit"
    }

    /**
     * Set only in createFragment; onActivityResult relies on it being set before a
     * REQUEST_LOCATION result arrives.
     */
    lateinit var mFragmnet: GeofenceSelectFragment
    override fun createFragment(): Fragment {
        mFragmnet = GeofenceSelectFragment.newInstance()
        return mFragmnet
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.v2_setting_geofencing)
        setSupportActionBar(toolbar)
    }

    //put here for detected the activity to pickup scene
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes skip the fragment and go to the superclass's handling.
        if (requestCode == GeofenceSelectFragment.REQUEST_LOCATION) {
            mFragmnet.onActivityResult(requestCode, resultCode, data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
