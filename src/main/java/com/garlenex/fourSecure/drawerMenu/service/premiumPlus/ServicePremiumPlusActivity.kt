/*
 * Hosts the flavor-supplied Premium Plus service fragment in a single-fragment activity and gives
 * it a titled toolbar. Callers start it through the intent from newIntent, createFragment takes
 * the fragment from the current flavor instance, and onCreate titles the toolbar before installing
 * it as the support action bar.
 */
package com.garlenex.fourSecure.drawerMenu.service.premiumPlus

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.flavor.FlavorFactory

class ServicePremiumPlusActivity : SingleFragmentActivity() {
    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, ServicePremiumPlusActivity::class.java)
        }
    }

    override fun createFragment(): Fragment {
        return FlavorFactory.getFlavorInstance().servicePremiumPlusFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate, which must already have set a layout containing R.id.toolbar,
        // or this lookup fails.
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = resources.getString(R.string.v2_service_level_premium_plus)
        setSupportActionBar(toolbar)
    }
}
