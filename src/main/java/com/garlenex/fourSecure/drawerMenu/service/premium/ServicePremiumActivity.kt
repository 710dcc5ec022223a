/*
 * Opens the premium service level screen, using the fragment exposed by the current flavor
 * instance as its content, so the page varies by flavor. onCreate sets the premium title on the
 * toolbar and makes it the action bar, and newIntent builds the launching Intent.
 */
package com.garlenex.fourSecure.drawerMenu.service.premium

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.flavor.FlavorFactory

class ServicePremiumActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return FlavorFactory.getFlavorInstance().servicePremiumFragment
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs the layout set by super.onCreate to contain R.id.toolbar.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.v2_service_level_premium)
        setSupportActionBar(toolbar)
    }
    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, ServicePremiumActivity::class.java)
        }
    }
}
