/*
 * Shows the account list screen. createFragment supplies a new AccountListFragment as the single
 * fragment, and onCreate sets the action bar title after the base setup runs.
 */
package com.garlenex.fourSecure.drawerMenu.accountList

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class AccountListActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment = AccountListFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ?. call skips the title when the activity has no action bar.
        supportActionBar?.setTitle(getString(R.string.v2_account_list))
    }

    companion object {
        /**
         * Explicit intent with no extras, so callers need only a context to open this screen.
         */
        fun newIntent(packageContext: Context): Intent = Intent(packageContext, AccountListActivity::class.java)
    }
}
