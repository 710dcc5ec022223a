package com.garlenex.fourSecure.login

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

/**
 * Single activity for SecomInstallerLoginFragment
 */
class SecomInstallerLoginActivity : SingleFragmentActivity() {

    /**
     * return SecomInstallerLoginFragment instance
     *
     * @return Fragment
     */
    override fun createFragment(): Fragment {
        // Each call returns the fragment from instance().
        return SecomInstallerLoginFragment.instance()
    }

    /**
     * Hides the toolbar
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate on every creation, including recreation.
        hideToolbar(true)
    }

    companion object {

        /**
         * Return Intent for this class
         *
         * @param packageContext Context
         * @return Intent
         */
        fun newIntent(packageContext: Context): Intent {
            // An explicit intent with no extras or flags; callers add their own.
            return Intent(packageContext, SecomInstallerLoginActivity::class.java)
        }
    }

}
