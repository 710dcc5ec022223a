/*
 * Hosts a ContactFragment for editing the emergency phone number, titles the toolbar and closes
 * outright on back; newIntent builds the explicit Intent that opens it.
 */
package com.garlenex.fourSecure.drawerMenu.reporting

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class ContactActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return ContactFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needs the layout set by super.onCreate to contain R.id.toolbar, or setTitle throws on
        // the null result.
        val toolbar = findViewById<Toolbar>(R.id.toolbar);
        toolbar.setTitle(R.string.v2_setting_reporting_emergency_contact);
        setSupportActionBar(toolbar);
    }

    override fun onBackPressed() {
        // Calls finish without super, so back never pops a fragment back stack first.
        finish();
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {

        fun newIntent(packageContext: Context): Intent {
            val intent = Intent(packageContext, ContactActivity::class.java)

            return intent
        }
    }

}
