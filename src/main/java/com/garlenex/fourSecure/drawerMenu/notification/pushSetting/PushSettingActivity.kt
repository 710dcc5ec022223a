/*
 * Provides the screen for push settings. SingleFragmentActivity hosts the fragment that
 * createFragment returns, and onCreate then titles the toolbar and makes it the action bar.
 */
package com.garlenex.fourSecure.drawerMenu.notification.pushSetting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class PushSettingActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return PushSettingFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        with(toolbar) {
            title = resources.getString(R.string.v2_push_setting)
            setSupportActionBar(this)
        }
    }

    companion object {

        /**
         * Callers launch the screen with this intent. It carries no extras.
         */
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, PushSettingActivity::class.java)
        }
    }
}
