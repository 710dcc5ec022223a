/*
 * Hosts the panel rename screen and titles its toolbar the same way PanelManagementActivity does.
 * newIntent stores the current name and MAC under EXTRA_DEVICE_NAME and EXTRA_MAC_ADDRESS, and
 * SetPanelNameFragment reads them back from the activity's intent.
 */
package com.garlenex.fourSecure.drawerMenu.panelManagement

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class SetPanelNameActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return SetPanelNameFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = resources.getString(R.string.v2_setting_name)
        setSupportActionBar(toolbar)
    }

    companion object {
        /**
         * These keys are shared with SetPanelNameFragment. Changing either one breaks the lookup
         * there, which then yields null.
         */
        val EXTRA_DEVICE_NAME = "device_name"
        val EXTRA_MAC_ADDRESS = "mac_address"

        fun newIntent(packageContext: Context, deviceName: String, mac: String): Intent {
            val intent = Intent(packageContext, SetPanelNameActivity::class.java)
            intent.putExtra(EXTRA_DEVICE_NAME, deviceName)
            intent.putExtra(EXTRA_MAC_ADDRESS, mac)
            return intent
        }
    }
}
