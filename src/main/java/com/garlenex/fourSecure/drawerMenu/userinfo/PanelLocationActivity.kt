/*
 * Hosts the panel location screen. newIntent puts a PanelLocationInfo into the launch intent under
 * EXTRA_PANEL_LOCATION, and createFragment supplies PanelLocationFragment, which reads that extra
 * back. onCreate titles the toolbar and makes it the action bar.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class PanelLocationActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return PanelLocationFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.v2_geo_panel_loc)
        setSupportActionBar(toolbar)
    }

    companion object {

        const val EXTRA_PANEL_LOCATION = "panel_location"

        /**
         * Start the screen through this method, because the fragment casts the extra straight to a
         * non-null PanelLocationInfo.
         */
        fun newIntent(packageContext: Context, panelLocationInfo: PanelLocationInfo): Intent {
            val intent = Intent(packageContext, PanelLocationActivity::class.java)
            intent.putExtra(EXTRA_PANEL_LOCATION, panelLocationInfo)
            return intent
        }
    }
}
