/*
 * Hosts Notification_Email_Remove_Fragment in a SingleFragmentActivity. Callers start it with the
 * Intent from newIntent, which carries no extras, so the fragment receives no input through it.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

class Notification_Email_Remove_Activity : SingleFragmentActivity(){
    override fun createFragment(): Fragment {
        return  Notification_Email_Remove_Fragment.newInstance()
    }

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, Notification_Email_Remove_Activity::class.java)
        }


    }
}
