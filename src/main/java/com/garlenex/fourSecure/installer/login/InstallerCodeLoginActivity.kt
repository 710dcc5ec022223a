/*
 * Shows InstallerCodeLoginFragment under the login title, and is started through newIntent, which
 * passes along the chosen Panel.
 */
package com.garlenex.fourSecure.installer.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.installer.Panel

class InstallerCodeLoginActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return InstallerCodeLoginFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideToolbar(false)
        supportActionBar?.title = getString(R.string.v2_log_in)
    }

    companion object {
        const val EXTRA_KEY_INSTALLER_LOGIN_PANEL = "installer_login_panel"

        /**
         * Panel must be Parcelable or Serializable for this putExtra call to compile, and
         * receivers read it back with EXTRA_KEY_INSTALLER_LOGIN_PANEL.
         */
        fun newIntent(packageContext: Context, panel: Panel): Intent {
            return Intent(packageContext, InstallerCodeLoginActivity::class.java).apply {
                putExtra(EXTRA_KEY_INSTALLER_LOGIN_PANEL, panel)
            }
        }
    }
}
