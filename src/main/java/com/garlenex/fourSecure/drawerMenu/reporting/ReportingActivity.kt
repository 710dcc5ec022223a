/*
 * Hosts a ReportingFragment under a reporting toolbar title and starts LinphoneService on creation
 * when LinphoneService.isReady returns false. Back closes the activity directly, and newIntent
 * builds the explicit Intent that opens it.
 */
package com.garlenex.fourSecure.drawerMenu.reporting

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.drawerMenu.brpd.LinphoneService

class ReportingActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return ReportingFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar = findViewById<Toolbar>(R.id.toolbar);
        toolbar.setTitle(R.string.v2_setting_reporting);
        setSupportActionBar(toolbar);

        // Checked on each onCreate, including recreation, so startService is called only while the
        // service reports it is not ready.
        if(!LinphoneService.isReady()){
            var intent = Intent().setClass(this, LinphoneService::class.java)
            startService(intent)
        }
    }

    override fun onBackPressed() {
        // Finishes without calling super, so no fragment back stack is popped first.
        finish();
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {

        fun newIntent(packageContext: Context): Intent {
            val intent = Intent(packageContext, ReportingActivity::class.java)

            return intent
        }
    }

}
