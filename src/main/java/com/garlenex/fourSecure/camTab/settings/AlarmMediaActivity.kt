/*
 * Hosts the alarm media settings screen and sets the action bar title. The device id placed in the
 * intent by newIntent is read back by the hosted fragment under the same "device_id" key to find
 * the camera it edits.
 */
package com.garlenex.fourSecure.camTab.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class AlarmMediaActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment = AlarmMediaFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.title = getString(R.string.v2_cm_alarm_media)
    }

    companion object {
        const val EXTRA_KEY_DEVICE_ID = "device_id"

        /**
         * The caller passes the camera's sid. The fragment compares it with each known camera's
         * sid, and an empty id makes the fragment show defaults and send nothing.
         */
        fun newIntent(packageContext: Context, deviceId: String): Intent {
            return Intent(packageContext, AlarmMediaActivity::class.java).apply {
                putExtra(EXTRA_KEY_DEVICE_ID, deviceId)
            }
        }
    }
}
