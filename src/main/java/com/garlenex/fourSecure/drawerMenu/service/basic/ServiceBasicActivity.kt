/*
 * Opens the basic service level screen, whose content fragment comes from the current flavor
 * instance rather than a fixed class, so each flavor can supply its own page. onCreate titles and
 * installs the toolbar, and newIntent builds the launching Intent.
 */
package com.garlenex.fourSecure.drawerMenu.service.basic

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.flavor.FlavorFactory

class ServiceBasicActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        // The fragment the flavor exposes is used as it is; createFragment adds no arguments to
        // it.
        return FlavorFactory.getFlavorInstance().serviceBasicFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.v2_service_level_basic)
        setSupportActionBar(toolbar)
    }


    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, ServiceBasicActivity::class.java)
        }
    }
}
