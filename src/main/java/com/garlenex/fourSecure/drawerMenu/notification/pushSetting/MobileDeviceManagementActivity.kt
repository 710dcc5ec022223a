/*
 * Hosts the mobile device management screen: it supplies MobileDeviceManagementFragment as its
 * single fragment and titles the toolbar with the device-management string.
 */
package com.garlenex.fourSecure.drawerMenu.notification.pushSetting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class MobileDeviceManagementActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return MobileDeviceManagementFragment.newInstance()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lookup runs after super.onCreate so the toolbar comes from the content view already
        // in place; the layout must contain R.id.toolbar.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.v2_hd_mobile_device_mgt)
        setSupportActionBar(toolbar)
    }
    companion object {
        /**
         * Callers start the screen with this intent, which carries no extras.
         */
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, MobileDeviceManagementActivity::class.java)
        }
    }
}
