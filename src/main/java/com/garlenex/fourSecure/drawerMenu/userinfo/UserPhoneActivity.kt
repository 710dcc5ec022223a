/*
 * Hosts UserPhoneFragment as the single fragment that SingleFragmentActivity obtains through
 * createFragment. It titles the toolbar with the mobile-phone string and installs it as the
 * support action bar. Callers start it with newIntent.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class UserPhoneActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return UserPhoneFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The lookup runs after super.onCreate. Because the type is non-null Toolbar, a layout
        // without R.id.toolbar fails here.
        val toolbar : Toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.v2_account_mobile_phone)
        setSupportActionBar(toolbar)
    }

    companion object {
        fun newIntent(packageContext : Context) : Intent {
            return Intent(packageContext, UserPhoneActivity::class.java)
        }
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
