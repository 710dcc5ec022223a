/*
 * Hosts the panel management screen: the base activity gets its single fragment from
 * createFragment, and onCreate titles the toolbar and installs it as the action bar. Other screens
 * open it through newIntent, which adds no extras.
 */
package com.garlenex.fourSecure.drawerMenu.panelManagement

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class PanelManagementActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return PanelManagementFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Looked up only after super.onCreate has run, because the current layout must already
        // contain R.id.toolbar or this lookup fails.
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = resources.getString(R.string.v2_hd_panel_mgt)
        setSupportActionBar(toolbar)
    }

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, PanelManagementActivity::class.java)
        }
    }
}
