/*
 * Hosts the notification settings screen and titles its toolbar. It picks the door fragment for
 * XML version 6 and the secure fragment for any other version.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class NotificationActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment = if(GlobalInfo.sXML_Version == 6) {
        NotificationFragment4Door.newInstance()
    } else {
        NotificationFragment4Secure.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs after super.onCreate and expects the layout to contain R.id.toolbar, which then
        // becomes the support action bar.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.v2_hd_notification)
        setSupportActionBar(toolbar)
    }

    companion object {
        fun newIntent(packageContext: Context) = Intent(packageContext, NotificationActivity::class.java)
    }
}
