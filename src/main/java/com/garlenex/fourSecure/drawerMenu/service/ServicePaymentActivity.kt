/*
 * Opens the service payment screen. The activity hands ServicePaymentFragment.newInstance() to its
 * SingleFragmentActivity base as content, and onCreate titles the toolbar. Callers start it with
 * the explicit Intent that newIntent builds.
 */
package com.garlenex.fourSecure.drawerMenu.service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class ServicePaymentActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment = ServicePaymentFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This lookup relies on super.onCreate having set a layout that contains R.id.toolbar.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.v2_hd_service_payment)
        setSupportActionBar(toolbar)
    }

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, ServicePaymentActivity::class.java)
        }
    }
}
