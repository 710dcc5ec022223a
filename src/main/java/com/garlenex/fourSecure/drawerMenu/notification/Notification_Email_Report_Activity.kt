package com.garlenex.fourSecure.drawerMenu.notification

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.SingleFragmentActivity

/**
 * Hosts Notification_Email_Report_Fragment: the e-mail report levels of this account, the panel's
 * other accounts and the extra addresses.
 */
class Notification_Email_Report_Activity : SingleFragmentActivity() {

    override fun createFragment(): Fragment = Notification_Email_Report_Fragment.newInstance()

    companion object {
        fun newIntent(packageContext: Context?): Intent = Intent(packageContext, Notification_Email_Report_Activity::class.java)
    }
}
