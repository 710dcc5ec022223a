/*
 * Hosts the area-name screen: the single-fragment base activity shows the fragment that
 * createFragment returns, onCreate sets the action bar title, and newIntent builds the intent that
 * opens this screen.
 */
package com.garlenex.fourSecure.drawerMenu.panelManagement.areaName

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

/**
 * Set area name activity
 *
 * Activity to set area name.
 *
 */
class SetAreaNameActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return SetAreaNameFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val actionBar = supportActionBar
        // supportActionBar is null when the theme has no action bar, so the title is set only when
        // one exists.
        actionBar?.title = getString(R.string.v2_area_name)
    }

    companion object {

        /**
         * New intent
         *
         * @param packageContext
         * @return correspond intent
         */
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, SetAreaNameActivity::class.java)
        }
    }
}
